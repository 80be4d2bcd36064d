/*
 * Gives the child screen tests one MainActivity and small steps that act like a user: start the
 * activity, tap views and rows, answer dialogs, find the top fragment, and read or write
 * childConfig.plist. start must run before anything that touches activity. Every tap ends with
 * idle, so posted work has run before the next assertion.
 */
package jp.selmetia.app.Selmetia0245.Child;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

/** Starts the app and drives the child screens the way a user would. */
abstract class ChildTestBase {

	/**
	 * Null until start() builds it, and each test instance gets its own.
	 */
	MainActivity activity;

	void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	/** Runs what is due, and lets the screens' 500 ms tap locks expire. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	void click(View view) {
		view.performClick();
		idle();
	}

	/** The top screen of the given class, modal or main. */
	<T extends Fragment> T top(Class<T> type) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// Scans from the end, so the most recently added fragment of the type wins. It returns
		// null when there is none, which tests use to check that a screen has closed.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (type.isInstance(fragments.get(i))) return type.cast(fragments.get(i));
		}
		return null;
	}

	View cell(ListView list, int position) {
		// Passes a null convertView, so each call inflates a new row bound to the adapter's
		// current data rather than returning the row on screen.
		return list.getAdapter().getView(position, null, list);
	}

	void clickRow(ListView list, int position) {
		// The position doubles as the item id.
		list.performItemClick(cell(list, position), position, position);
		idle();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog (an alert or a picker). */
	void answer(int button) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// DatePickerDialog and TimePickerDialog are AlertDialog subclasses, so the cast above also
		// covers pickers.
		idle();
	}

	static Date daysFromNow(int days) {
		Calendar calendar = Calendar.getInstance();
		// Moves by calendar days and keeps the current time of day; negative values give past
		// dates.
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	static HashMap<String, Object> child(String name, int sex, Date birthday) {
		HashMap<String, Object> child = new HashMap<String, Object>();
		child.put("name", name);
		child.put("sex", sex);
		child.put("birthday", birthday);
		return child;
	}

	void writeChildren(HashMap<String, Object>... children) {
		// Writes the given maps, in argument order, as the whole stored child list.
		new PlistWriter().write(activity, new ArrayList<Object>(Arrays.asList(children)), "childConfig.plist");
	}

	ArrayList<Object> children() throws Exception {
		return (ArrayList<Object>)new PlistParser().parse(new FileInputStream(activity.getFilesDir() + "/childConfig.plist"));
	}

	HashMap<String, Object> storedChild(int index) throws Exception {
		return (HashMap<String, Object>)children().get(index);
	}

	/** The child's map stored under key, then id (e.g. alert → "1" → periods). */
	HashMap<String, Object> stored(String key, String id) throws Exception {
		// Only the first child is read. If key is missing, the outer get returns null and the
		// inner get throws NullPointerException.
		return (HashMap<String, Object>)((HashMap<String, Object>)storedChild(0).get(key)).get(id);
	}
}
