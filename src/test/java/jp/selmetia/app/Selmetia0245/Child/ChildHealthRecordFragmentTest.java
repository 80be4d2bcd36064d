/*
 * Covers the per-child health record screen. It adds weight, height and memo records through the
 * inline date form and checks their newest-first order in the list and in childConfig.plist. It
 * also tests the input rules for the save button, editing and cancelling, removal with
 * confirmation, the lines the graph screen draws, and the storage error when the plist can't be
 * written. setUp writes a one-child plist and opens its records from the health menu's child list,
 * and every helper works through the view it captures.
 */
package jp.selmetia.app.Selmetia0245.Child;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChildHealthRecordFragmentTest {

	/**
	 * view is the record screen's root, taken once in setUp. Helpers query it after every save and
	 * dialog, so the screen must keep this root throughout a test.
	 */
	private MainActivity activity;
	private View view;

	/** Opens the health records of a one-child childConfig.plist from the menu's child list. */
	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		HashMap<String, Object> child = new HashMap<String, Object>();
		child.put("name", "はなこ");
		child.put("sex", 2);
		Calendar birthday = Calendar.getInstance();
		// Calendar months are zero-based, so month 3 is April, which the label shows as
		// 2023/04/01.
		birthday.set(2023, 3, 1);
		child.put("birthday", birthday.getTime());
		ArrayList<Object> children = new ArrayList<Object>();
		children.add(child);
		// PlistWriter reports failure with false, and asserting on it stops the test here rather
		// than later on a missing child.
		assertTrue(new PlistWriter().write(activity, children, "childConfig.plist"));
		activity.changeMainFragment("2/health");
		idle();
		ListView list = (ListView)activity.findViewById(R.id.child_list_view);
		// A fresh row view for child 0 is handed to performItemClick so the list's item handler
		// runs as it would for a tap.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// The last fragment in the manager is the record screen pushed by that row click.
		view = fragments.get(fragments.size() - 1).getView();
	}

	private void idle() {
		// Runs everything posted on the main looper within 600 ms, long enough for a 500 ms tap
		// lock to lapse so the next click counts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private void click(View v) {
		v.performClick();
		idle();
	}

	private void type(int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	private void pickDate(int year, int month, int day) {
		click(view.findViewById(R.id.dateButton));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Callers pass a one-based month, and DatePickerDialog wants zero-based, hence month - 1.
		dialog.updateDate(year, month - 1, day);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private void add(int year, int month, int day, String weight, String height, String memo) {
		// Opens an empty form, picks the date, sets the three fields as given (an empty string
		// leaves a field blank) and saves.
		click(view.findViewById(R.id.add_alert_button));
		pickDate(year, month, day);
		type(R.id.weightTextField, weight);
		type(R.id.heightTextField, height);
		type(R.id.memoTextField, memo);
		click(view.findViewById(R.id.saveButton));
	}

	private View row(int position) {
		ListView list = (ListView) view.findViewById(R.id.child_health_list_view);
		// Inflates a new row each call instead of reading the one on screen, so it always reflects
		// the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<Object> stored() throws Exception {
		// Reads the file back from disk, so the assertions check what was written and not the
		// adapter's copy. Only the first child's health list is read.
		ArrayList<Object> children = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(new File(activity.getFilesDir(), "childConfig.plist")));
		return (List<Object>) ((HashMap<String, Object>) children.get(0)).get("health");
	}

	private String stored(int position, String key) throws Exception {
		return (String) ((HashMap<String, Object>) stored().get(position)).get(key);
	}

	@Test
	public void addedRecordsAreListedNewestFirstAndDrawnByTheGraph() throws Exception {
		assertEquals("はなこ　女の子", ((TextView) view.findViewById(R.id.name_label)).getText().toString());
		assertEquals("2023/04/01生まれ", ((TextView) view.findViewById(R.id.birthday_label)).getText().toString());
		add(2024, 1, 10, "8", "70.5", "");
		add(2024, 5, 10, "9.5", "75", "健診");

		// After saving, the form panel is hidden but keeps its place (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, view.findViewById(R.id.date_picker_view).getVisibility());
		assertEquals(2, view.<ListView>findViewById(R.id.child_health_list_view).getAdapter().getCount());
		View first = row(0);
		// The May record, added second, is row 0 because the list is newest first. Labels add
		// units to the raw text, so 9.5 shows as 体重: 9.5kg.
		assertEquals("2024/05/10", label(first, R.id.date_label));
		assertEquals("体重: 9.5kg", label(first, R.id.weight_label));
		assertEquals("身長: 75cm", label(first, R.id.height_label));
		assertEquals("健診", label(first, R.id.memo_label));
		assertEquals("2024/01/10", label(row(1), R.id.date_label));
		// The stored list uses the same order: index 0 is the May record, and index 1 is the
		// January one with height 70.5.
		assertEquals("9.5", stored(0, "weight"));
		assertEquals("70.5", stored(1, "height"));

		click(view.findViewById(R.id.graph_button));
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		Fragment graph = fragments.get(fragments.size() - 1);
		assertTrue(graph instanceof ChildHealthGraphFragment);
		View graphView = ((ViewGroup) graph.getView().findViewById(R.id.graph_view)).getChildAt(0);
		// The graph view is given a 320×400 layout by hand and drawn into a bitmap. The class's
		// LEGACY graphics mode lets ShadowCanvas keep the drawn paths.
		graphView.layout(0, 0, 320, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		graphView.draw(canvas);
		ShadowCanvas shadowCanvas = shadowOf(canvas);
		// Two paths of two points each, since both records carry a weight and a height.
		assertEquals(2, shadowCanvas.getPathPaintHistoryCount());
		for (int i = 0; i < 2; i++) {
			// Each line runs from the older record (left, lower) to the newer (right, higher).
			List<ShadowPath.Point> points = shadowOf(shadowCanvas.getDrawnPath(i)).getPoints();
			assertEquals(2, points.size());
			assertTrue(points.get(0).getX() < points.get(1).getX());
			// Canvas Y grows downward, so the newer and larger values (8 to 9.5 kg, 70.5 to 75 cm)
			// sit at the smaller Y.
			assertTrue(points.get(0).getY() > points.get(1).getY());
		}

		// Back pops only the graph, leaving the record screen on top.
		click(graph.getView().findViewById(R.id.back_button));
		fragments = activity.getSupportFragmentManager().getFragments();
		assertTrue(fragments.get(fragments.size() - 1) instanceof ChildHealthRecordFragment);
	}

	@Test
	public void saveNeedsNumbersAndSomeValue() {
		click(view.findViewById(R.id.add_alert_button));
		View save = view.findViewById(R.id.saveButton);
		// With all three fields empty, save is disabled. "12." is rejected as an unfinished number
		// and "12.5" is accepted. A non-numeric height disables save even next to a valid weight,
		// and a memo alone is enough.
		assertFalse(save.isEnabled());
		type(R.id.weightTextField, "12.");
		assertFalse(save.isEnabled());
		type(R.id.weightTextField, "12.5");
		assertTrue(save.isEnabled());
		type(R.id.heightTextField, "abc");
		assertFalse(save.isEnabled());
		type(R.id.heightTextField, "");
		type(R.id.weightTextField, "");
		type(R.id.memoTextField, "メモ");
		assertTrue(save.isEnabled());
	}

	@Test
	public void editChangesTheRecordAndCancelKeepsIt() throws Exception {
		add(2024, 1, 10, "8", "70", "a");
		click(row(0).findViewById(R.id.set_button));
		assertEquals("8", ((TextView) view.findViewById(R.id.weightTextField)).getText().toString());
		type(R.id.weightTextField, "99");
		// Cancel drops the typed 99, so the row still shows 8.
		click(view.findViewById(R.id.cancelButton));
		assertEquals("体重: 8kg", label(row(0), R.id.weight_label));

		click(row(0).findViewById(R.id.set_button));
		type(R.id.weightTextField, "");
		click(view.findViewById(R.id.saveButton));
		// Saving an edit replaces the record instead of adding one. An emptied weight is stored as
		// an empty string and shown as 未記入.
		assertEquals(1, stored().size());
		assertEquals("", stored(0, "weight"));
		assertEquals("体重: 未記入", label(row(0), R.id.weight_label));
	}

	@Test
	public void removeAsksThenDeletesTheRecord() throws Exception {
		add(2024, 1, 10, "8", "70", "");
		click(row(0).findViewById(R.id.remove_button));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the record. Only the positive one deletes it, from both the
		// plist and the list.
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(1, stored().size());

		click(row(0).findViewById(R.id.remove_button));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, stored().size());
		assertEquals(0, view.<ListView>findViewById(R.id.child_health_list_view).getAdapter().getCount());
	}

	@Test
	public void failedWriteShowsTheStorageError() {
		File file = new File(activity.getFilesDir(), "childConfig.plist");
		// A directory now stands where the plist was, so the next write fails.
		assertTrue(file.delete() && file.mkdir());
		add(2024, 1, 10, "8", "", "");
		// The error dialog's title is the activity's storageErrorTitle parameter.
		assertEquals(activity.parameters.get("storageErrorTitle"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
