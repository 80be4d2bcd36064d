/*
 * Exercises the maternity checkup list for an expected child, whose stored birthday 250 days ahead
 * is read as the due date. The first test opens the list through the child picker and checks the
 * computed period labels. It then sets, completes and removes an alert while following
 * childConfig.plist and the alarm count, and finally opens a header's detail. The second test
 * drops the content file mapping and expects an error dialog instead of the screen.
 */
package jp.selmetia.app.Selmetia0245.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import jp.selmetia.app.Selmetia0245.R;

@RunWith(RobolectricTestRunner.class)
public class ChildMaternityTest extends ChildTestBase {

	@Test
	public void maternityPeriodsCountedInWeeksFromTheDueDate() throws Exception {
		start();
		// The birthday 250 days ahead is shown as the due date, and the periods are counted back
		// from it.
		writeChildren(child("あかちゃん", 0, daysFromNow(250)));
		activity.changeMainFragment("2/maternity2");
		idle();
		clickRow((ListView)top(ChildConfigFragment.class).getView().findViewById(R.id.child_list_view), 0);
		MaternityListFragment screen = top(MaternityListFragment.class);
		ListView list = (ListView)screen.getView().findViewById(R.id.maternity_list_view);
		// Checkup 1, 2 (the hidden spare left out); class 1; then the free entries.
		assertEquals(6, list.getAdapter().getCount());
		String due = new SimpleDateFormat("yyyy/MM/dd").format(daysFromNow(250));
		assertEquals(due + "出産予定", ((TextView)screen.getView().findViewById(R.id.birthday_label)).getText().toString());
		// Week 8 of 40 is 224 days before the due date; weeks 8 to 11 span 4 weeks.
		String start = new SimpleDateFormat("yyyy/MM/dd").format(daysFromNow(250 - 224));
		// 250 - 224 = 26, so the period starts 26 days from today.
		assertEquals("標準的な時期: " + start + "から4週間", ((TextView)cell(list, 1).findViewById(R.id.period_label)).getText().toString());
		// A period without a span shows one date followed by 頃. 196 days is 28 weeks before the
		// due date, which is 54 days from today.
		assertEquals("標準的な時期: " + new SimpleDateFormat("yyyy/MM/dd").format(daysFromNow(250 - 196)) + "頃",
				((TextView)cell(list, 2).findViewById(R.id.period_label)).getText().toString());

		click(cell(list, 1).findViewById(R.id.set_button));
		((EditText)screen.getView().findViewById(R.id.memoTextField)).setText("受診票");
		click(screen.getView().findViewById(R.id.saveButton));
		assertNotNull(stored("alert", "m1").get("1"));
		assertEquals("受診票", stored("memo", "m1").get("1"));
		// Saving stores both an alert time and the memo under m1 → 1, and schedules one alarm.
		assertEquals(1, shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		click(cell(list, 1).findViewById(R.id.status_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming the status dialog stores TRUE for m1 period 1, and the row's button then
		// reads 済.
		assertEquals(Boolean.TRUE, stored("status", "m1").get("1"));
		assertEquals("済", ((TextView)cell(list, 1).findViewById(R.id.status_button)).getText().toString());

		click(cell(list, 1).findViewById(R.id.remove_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(stored("alert", "m1").get("1"));
		// Remove deletes the alert entry and cancels its alarm, leaving none scheduled.
		assertEquals(0, shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		clickRow(list, 0);
		VaccineDetailFragment detail = top(VaccineDetailFragment.class);
		assertEquals("妊婦健康診査", ((TextView)detail.getView().findViewById(R.id.name_label)).getText().toString());
	}

	@Test
	public void unreadableContentClosesTheScreenWithAMessage() throws Exception {
		start();
		writeChildren(child("あかちゃん", 0, daysFromNow(250)));
		// Without the data:2/maternity2 file name, the screen has no content to load.
		activity.fileNames.remove("data:2/maternity2");
		activity.changeMainFragment("2/maternity2");
		idle();
		clickRow((ListView)top(ChildConfigFragment.class).getView().findViewById(R.id.child_list_view), 0);
		assertEquals("読み込めませんでした", shadowOf(dialog()).getTitle().toString());
		// The list screen is not left on the stack after the failure.
		assertNull(top(MaternityListFragment.class));
	}
}
