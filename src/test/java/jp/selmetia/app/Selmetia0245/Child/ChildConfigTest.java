/*
 * Walks the child settings screens end to end. It adds a child through the detail form, accepts
 * the privacy-policy dialog that gates the first save, edits the name, then removes the child.
 * After each step it reads childConfig.plist back and checks the list row. It also follows the
 * birthday value into the default SharedPreferences and into PushRegistration.values.
 */
package jp.selmetia.app.Selmetia0245.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.Push.PushRegistration;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class ChildConfigTest extends ChildTestBase {

	@Test
	public void registerEditAndRemoveChild() throws Exception {
		start();
		// Switches the main fragment by its code string, then idles so the transaction and the tap
		// lock settle before the list is looked up.
		activity.changeMainFragment("2/childConfig");
		idle();
		ChildConfigFragment list = top(ChildConfigFragment.class);
		ListView children = (ListView)list.getView().findViewById(R.id.child_list_view);
		assertEquals(0, children.getAdapter().getCount());

		click(list.getView().findViewById(R.id.add_button));
		ChildConfigDetailFragment form = top(ChildConfigDetailFragment.class);
		Button save = (Button)form.getView().findViewById(R.id.save_button);
		// Save is driven by the name field: empty keeps it disabled, and typing a name enables it
		// even before sex and birthday are set.
		assertFalse(save.isEnabled());
		((EditText)form.getView().findViewById(R.id.nameTextField)).setText("はなこ");
		assertTrue(save.isEnabled());
		((RadioGroup)form.getView().findViewById(R.id.sex_switch)).check(R.id.sex_switch_right);
		((DatePicker)form.getView().findViewById(R.id.birthdayPicker)).updateDate(2024, 0, 15);
		// updateDate takes a zero-based month, so (2024, 0, 15) is stored and shown as 2024/01/15
		// below.
		click(save);
		HashMap<String, Object> parameter = (HashMap<String, Object>)new PlistParser().parse(new FileInputStream(activity.getFilesDir() + "/" + activity.fileNames.get("data:parameter")));
		// The first save shows the privacy-policy text from the parameter plist, whose file name
		// the activity keeps under data:parameter.
		assertEquals(parameter.get("childConfigPrivacyPolicy"), shadowOf(dialog()).getMessage().toString());
		// Nothing is written until the dialog is accepted.
		assertTrue(children().isEmpty());
		answer(AlertDialog.BUTTON_POSITIVE);

		HashMap<String, Object> child = storedChild(0);
		assertEquals("はなこ", child.get("name"));
		assertEquals(2, child.get("sex"));
		assertEquals("2024/01/15", new SimpleDateFormat("yyyy/MM/dd").format((Date)child.get("birthday")));
		// The birthday is kept as birthday=yyyy/MM/dd both in preferences and in the push
		// registration values, next to the areaID and category keys.
		assertEquals("birthday=2024/01/15", PreferenceManager.getDefaultSharedPreferences(activity).getString("birthday", ""));
		assertEquals("birthday=2024/01/15", PushRegistration.values.get("birthday"));
		assertTrue(PushRegistration.values.containsKey("areaID"));
		assertTrue(PushRegistration.values.containsKey("category"));
		// Saving closes the form, and the list row shows the new child without the screen being
		// reopened.
		assertNull(top(ChildConfigDetailFragment.class));
		assertEquals("はなこ", ((TextView)cell(children, 0).findViewById(R.id.name_label)).getText().toString());

		// Editing saves without the privacy policy.
		clickRow(children, 0);
		form = top(ChildConfigDetailFragment.class);
		EditText name = (EditText)form.getView().findViewById(R.id.nameTextField);
		assertEquals("はなこ", name.getText().toString());
		name.setText("さくら");
		click(form.getView().findViewById(R.id.save_button));
		// An edit writes into the same stored entry, so index 0 now holds the new name and no
		// second child appears.
		assertEquals("さくら", storedChild(0).get("name"));
		assertEquals("さくら", ((TextView)cell(children, 0).findViewById(R.id.name_label)).getText().toString());

		clickRow(children, 0);
		click(top(ChildConfigDetailFragment.class).getView().findViewById(R.id.removeButton));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(children().isEmpty());
		assertEquals(0, children.getAdapter().getCount());
		// With no child left, the push value becomes an empty birthday= instead of being removed.
		assertEquals("birthday=", PushRegistration.values.get("birthday"));
	}
}
