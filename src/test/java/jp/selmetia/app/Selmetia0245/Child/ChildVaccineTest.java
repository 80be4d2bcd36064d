/*
 * Drives the vaccine list of a child born today. It covers row contents and period labels, setting
 * and clearing an alert with a date, time and memo, adding and editing free entries, toggling the
 * done status, the detail and schedule screens, and the storage error. openVaccines sets the
 * shared screen and list fields that the other helpers read, so every test calls it first. Stored
 * values are checked by reading childConfig.plist back, and alarms through the shadow
 * AlarmManager.
 */
package jp.selmetia.app.Selmetia0245.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.R;

@RunWith(RobolectricTestRunner.class)
public class ChildVaccineTest extends ChildTestBase {

	/**
	 * Set by openVaccines; text() and save() depend on both fields.
	 */
	private VaccineListFragment screen;
	private ListView list;

	private void openVaccines(int sex) {
		start();
		// A birthday of new Date() makes today the base from which the period dates are computed.
		writeChildren(child("たろう", sex, new Date()));
		activity.changeMainFragment("2/vaccine");
		idle();
		clickRow((ListView)top(ChildConfigFragment.class).getView().findViewById(R.id.child_list_view), 0);
		screen = top(VaccineListFragment.class);
		list = (ListView)screen.getView().findViewById(R.id.vaccine_list_view);
	}

	private String text(int position, int id) {
		return ((TextView)cell(list, position).findViewById(id)).getText().toString();
	}

	private int alarms() {
		return shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	private void save(String memo) {
		((EditText)screen.getView().findViewById(R.id.memoTextField)).setText(memo);
		click(screen.getView().findViewById(R.id.saveButton));
	}

	@Test
	public void vaccinesOfAChild() throws Exception {
		openVaccines(1);
		// Hib 1, 2; DTP-IPV 1 (no span given); the girls' vaccine is left out; then the free entries.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("ヒブ", text(0, R.id.text_label));
		assertEquals("その他", text(6, R.id.text_label));
		// Row 1, Hib's first period, starts two months after the birthday, which is two months
		// from today, and spans 5 months.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, 2);
		assertEquals("標準的な接種期間: " + new SimpleDateFormat("yyyy/MM/dd").format(start.getTime()) + "から5ヵ月", text(1, R.id.period_label));

		// An alert with a date, a time and a memo is stored and scheduled.
		click(cell(list, 1).findViewById(R.id.set_button));
		// The set button opens the inline date, time and memo form.
		assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.date_picker_view).getVisibility());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 10);
		click(screen.getView().findViewById(R.id.dateButton));
		((DatePickerDialog)ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		// Pickers are AlertDialogs, so answer confirms them too. The date 10 days ahead keeps the
		// alarm in the future.
		answer(AlertDialog.BUTTON_POSITIVE);
		click(screen.getView().findViewById(R.id.timeButton));
		((TimePickerDialog)ShadowDialog.getLatestDialog()).updateTime(10, 30);
		answer(AlertDialog.BUTTON_POSITIVE);
		save("小児科");
		// The alert label joins the picked date and 10:30. After saving, the form is hidden again.
		assertEquals("アラート: " + new SimpleDateFormat("yyyy/MM/dd").format(day.getTime()) + " 10:30", text(1, R.id.alert_label));
		assertEquals(View.INVISIBLE, screen.getView().findViewById(R.id.date_picker_view).getVisibility());
		assertNotNull(stored("alert", "1").get("1"));
		assertEquals("小児科", stored("memo", "1").get("1"));
		assertEquals("小児科", text(1, R.id.memo_label));
		// Exactly one alarm is scheduled, for the one future alert.
		assertEquals(1, alarms());

		// Remove clears the alert and the memo, and its alarm.
		click(cell(list, 1).findViewById(R.id.remove_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Remove deletes both the alert and the memo of vaccine 1 period 1 and cancels the alarm,
		// bringing the count back to zero.
		assertNull(stored("alert", "1").get("1"));
		assertNull(stored("memo", "1").get("1"));
		assertEquals(0, alarms());

		// A free entry is added, edited and removed.
		click(screen.getView().findViewById(R.id.add_alert_button));
		// A free entry saved without picking a date still gets an alert: it becomes row 7 of 8 and
		// schedules one alarm.
		save("歯科健診");
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("歯科健診", text(7, R.id.memo_label));
		assertEquals(1, alarms());
		click(cell(list, 7).findViewById(R.id.set_button));
		save("歯科");
		// Free entries live in the child's v0 list, and the edit changed element 0 in place.
		assertEquals("歯科", ((HashMap<String, Object>)((ArrayList<Object>)storedChild(0).get("v0")).get(0)).get("memo"));
		click(cell(list, 7).findViewById(R.id.remove_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(((ArrayList<Object>)storedChild(0).get("v0")).isEmpty());
		// Removing the entry empties v0, and the list returns to 7 rows.
		assertEquals(7, list.getAdapter().getCount());

		// A header opens its detail; back returns.
		clickRow(list, 0);
		VaccineDetailFragment detail = top(VaccineDetailFragment.class);
		assertEquals("ヒブ", ((TextView)detail.getView().findViewById(R.id.name_label)).getText().toString());
		// The detail lists the vaccine's periods one per line.
		assertEquals("・1回目\n・2回目", ((TextView)detail.getView().findViewById(R.id.periods_label)).getText().toString());
		click(detail.getView().findViewById(R.id.back_button));
		assertNull(top(VaccineDetailFragment.class));

		click(screen.getView().findViewById(R.id.schedule_button));
		VaccineScheduleFragment schedule = top(VaccineScheduleFragment.class);
		ListView rows = (ListView)schedule.getView().findViewById(R.id.schedule_list_view);
		// The schedule screen shows 4 rows for this boy.
		assertEquals(4, rows.getAdapter().getCount());
	}

	@Test
	public void girlsSeeTheirVaccine() {
		openVaccines(2);
		// For a girl the list has two more rows, and row 6 is the girls' vaccine where a boy's row
		// 6 is the free-entry row.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("子宮頸がん予防", text(6, R.id.text_label));
	}

	@Test
	public void statusTogglesAfterConfirming() throws Exception {
		openVaccines(1);
		// Row 2 is Hib period 2. cell gives a new view, so the held button is only clicked, and
		// its text is read again through text() after each change.
		Button status = (Button)cell(list, 2).findViewById(R.id.status_button);
		assertEquals("未", status.getText().toString());
		click(status);
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling writes nothing: the child has no status map at all.
		assertNull(storedChild(0).get("status"));
		assertEquals("未", text(2, R.id.status_button));
		click(status);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming stores TRUE under status → 1 → 2.
		assertEquals(Boolean.TRUE, stored("status", "1").get("2"));
		assertEquals("済", text(2, R.id.status_button));

		click(screen.getView().findViewById(R.id.schedule_button));
		ListView rows = (ListView)top(VaccineScheduleFragment.class).getView().findViewById(R.id.schedule_list_view);
		// The schedule follows the stored status: period 2's row reads 済, and period 1's still
		// reads 未.
		assertEquals("済", ((TextView)cell(rows, 1).findViewById(R.id.status_label)).getText().toString());
		assertEquals("未", ((TextView)cell(rows, 0).findViewById(R.id.status_label)).getText().toString());
		click(top(VaccineScheduleFragment.class).getView().findViewById(R.id.back_button));

		click(cell(list, 2).findViewById(R.id.status_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming again flips the status back and stores FALSE rather than removing the key.
		assertEquals(Boolean.FALSE, stored("status", "1").get("2"));
		assertEquals("未", text(2, R.id.status_button));
	}

	@Test
	public void failedWriteShowsStorageError() throws Exception {
		openVaccines(1);
		File file = new File(activity.getFilesDir(), "childConfig.plist");
		assertTrue(file.delete());
		// A non-empty directory now sits where the plist was, so the write caused by the status
		// change fails.
		assertTrue(new File(file, "locked").mkdirs());
		click(cell(list, 2).findViewById(R.id.status_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.parameters.get("storageErrorTitle"), shadowOf(dialog()).getTitle().toString());
		// Makes sure the title matched a real message and not two empty strings.
		assertFalse(activity.parameters.get("storageErrorTitle").isEmpty());
	}
}
