/*
 * These tests cover the top screen: the icons and links of the recent days, the paging week strip
 * and month calendar, taps on today, the legend, ad rotation, the top news bar, an itemID launch
 * extra, the new badge and the menu's way back home. Touches are built as MotionEvents and sent
 * either to the transparent touch views over the strips or to the window's decor view, so the
 * gesture handling runs as it would for a real finger. Each step idles the looper for 600 ms of
 * clock time so that delayed snaps and posted transactions finish. start may be called again
 * within a test, and it rebuilds the activity over preferences and files saved earlier.
 */
package jp.selmetia.app.Selmetia0245.Top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0245.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0245.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0245.Global.EventFragment;
import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {

	/**
	 * This is replaced by every call to start, so the helpers always read the newest activity.
	 */
	private MainActivity mainActivity;

	private MainActivity start(Intent intent) {
		mainActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return mainActivity;
	}

	private MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	private void idle() {
		// idleFor advances the clock and runs the delayed tasks that fall due, which a plain idle
		// would leave queued.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
	}

	private Fragment mainFragment() {
		return mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
	}

	/** The modal on top of the stack. */
	private Fragment topModal() {
		List<Fragment> fragments = mainActivity.getSupportFragmentManager().getFragments();
		return fragments.get(fragments.size() - 1);
	}

	private String text(int id) {
		return ((TextView)mainActivity.findViewById(id)).getText().toString();
	}

	private void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down and up events are 50 ms apart at the same point, in the target view's own
		// coordinates, so the view sees a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The middle one of the three week or month views of a strip. */
	private View middle(int contentId) {
		// Child 1 of the three pages is the one in view, between the previous and next page.
		return ((ViewGroup)mainActivity.findViewById(contentId)).getChildAt(1);
	}

	private DayView clickableDay(ViewGroup daysView) {
		for (int i = 0; i < daysView.getChildCount(); i++) {
			DayView day = (DayView)daysView.getChildAt(i);
			// A day counts only if it is clickable and its tag is today in yyyy.MM.dd form; the
			// search ends in an AssertionError when neither strip has such a day.
			if (day.isClickable && day.tag.equals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()))) return day;
		}
		throw new AssertionError("no clickable day today");
	}

	private void linkInRecentDay(int index, String href) {
		// The view id is resolved by name, so index 2, for example, finds day2_types_webview.
		WebView webView = (WebView)mainActivity.findViewById(mainActivity.getResources().getIdentifier("day" + index + "_types_webview", "id", mainActivity.getPackageName()));
		// The WebViewClient is called directly with dataPath followed by href, which stands in for
		// a tap on a link in the day's HTML without loading anything.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, mainActivity.parameters.get("dataPath") + href);
		idle();
	}

	private HashMap<String, String> article() {
		// The article reaches the fragment as a serialized string map in its arguments.
		return (HashMap<String, String>)topModal().getArguments().getSerializable("article");
	}

	@Test
	public void eventDaysOpenTheirEventsAndArticles() {
		start();
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		// Recent day: the icon and the link.
		ViewGroup icons = (ViewGroup)mainActivity.findViewById(R.id.day0_types_view);
		assertTrue(icons.getChildCount() > 0);
		icons.getChildAt(0).performClick();
		idle();
		assertTrue(topModal() instanceof EventFragment);
		// The events fragment is opened for the tapped day, keyed by today's date string.
		assertEquals(today, topModal().getArguments().getString("day"));
		ListView events = (ListView)topModal().getView().findViewById(R.id.event_list_view);
		// populateItems lays out the rows so the adapter's items and item clicks are available in
		// the test.
		shadowOf(events).populateItems();
		// The all-year event comes first; the one of another area is left out.
		for (int i = 0; i < events.getAdapter().getCount(); i++) assertTrue(!"2".equals(((HashMap<String, String>)events.getAdapter().getItem(i)).get("areaID")));
		shadowOf(events).performItemClick(0);
		idle();
		assertTrue(topModal() instanceof ArticleFragment);
		assertEquals("市民ギャラリー常設展", article().get("subject"));
		// Two back presses are needed: one closes the article and one closes the event list.
		mainActivity.onBackPressed();
		idle();
		mainActivity.onBackPressed();
		idle();
		assertTrue(topModal() instanceof TopFragment);

		// A link whose href is today's date opens that day's events.
		linkInRecentDay(0, today);
		assertTrue(topModal() instanceof EventFragment);
		mainActivity.onBackPressed();
		idle();

		// Week strip: a tap on today.
		WeekView week = (WeekView)middle(R.id.week_scroll_view_content);
		DayView day = clickableDay(week.daysView);
		// The overlay is tapped at the day's horizontal centre and 5 px down, which falls inside
		// the week strip's single row.
		tap(mainActivity.findViewById(R.id.touch_week_scroll_view), day.getLeft() + day.getWidth() / 2f, 5);
		assertTrue(topModal() instanceof EventFragment);
		mainActivity.onBackPressed();
		idle();

		// Month calendar: a tap on today once the cover is collapsed.
		collapseCover();
		CalendarView month = (CalendarView)middle(R.id.calendar_scroll_view_content);
		day = clickableDay(month.daysView);
		View touchView = mainActivity.findViewById(R.id.touch_view);
		// diffY shifts positions inside the days grid into the touch view's frame: the calendars'
		// top margin, minus the touch view's top margin, plus the grid's top inside the month.
		int diffY = ((ViewGroup.MarginLayoutParams)mainActivity.findViewById(R.id.calendars_view).getLayoutParams()).topMargin
				- ((ViewGroup.MarginLayoutParams)touchView.getLayoutParams()).topMargin + month.daysView.getTop();
		// For example, with margins of 100 and 40, a grid top of 43 and a day at top 62 with
		// height 62, the tap lands at y = 62 + 103 + 31 = 196.
		tap(touchView, day.getLeft() + day.getWidth() / 2f, day.getTop() + diffY + day.getHeight() / 2f);
		assertTrue(topModal() instanceof EventFragment);
	}

	private void collapseCover() {
		View space = mainActivity.findViewById(R.id.cover_scroll_view_space);
		View cover = mainActivity.findViewById(R.id.cover_scroll_view);
		// The cover is scrolled by the spacer height minus its own height, for example 900 − 600 =
		// 300, which uncovers the month calendar.
		cover.scrollTo(0, space.getLayoutParams().height - cover.getLayoutParams().height);
		idle();
	}

	/** Writes a garbage calendar for area 1 with types 1 and 3 on each of the seven recent days. */
	private void writeGarbageCalendar() {
		ArrayList<Object> months = new ArrayList<Object>();
		// Days are grouped by yyyyMM, so when the seven days cross the end of a month, two month
		// entries are written.
		HashMap<String, HashMap<String, Object>> days = new HashMap<String, HashMap<String, Object>>();
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
			String yearMonth = new SimpleDateFormat("yyyyMM").format(day.getTime());
			if (!days.containsKey(yearMonth)) {
				days.put(yearMonth, new HashMap<String, Object>());
				HashMap<String, Object> area = new HashMap<String, Object>();
				area.put("areaID", "1");
				// The area holds the same map instance that days keeps, so the dates added in the
				// loop end up in the tree that gets written.
				area.put("dateDictionary", days.get(yearMonth));
				HashMap<String, Object> month = new HashMap<String, Object>();
				month.put("yearMonth", yearMonth);
				month.put("areaArray", new ArrayList<Object>(Arrays.asList(area)));
				months.add(month);
			}
			// The key is the day of the month without padding, for example "5", and "1,3" lists
			// the two types for that day.
			days.get(yearMonth).put(String.valueOf(day.get(Calendar.DATE)), "1,3");
		}
		// The data overwrites the file already mapped to the area-1 calendar, so the screen reads
		// it on its next refresh.
		new PlistWriter().write(mainActivity, months, mainActivity.fileNames.get("data:1/calendar"));
	}

	@Test
	public void garbageModeShowsTypesAndOpensTheirDetail() {
		start();
		writeGarbageCalendar();
		((android.widget.RadioButton)mainActivity.findViewById(R.id.home_switch_left)).performClick();
		idle();
		assertEquals("今週のごみ出し", text(R.id.week_label));
		// Some day of the week has a collection day with type icons.
		int index = 0;
		while (((ViewGroup)mainActivity.findViewById(mainActivity.getResources().getIdentifier("day" + index + "_types_view", "id", mainActivity.getPackageName()))).getChildCount() == 0) index++;
		ViewGroup icons = (ViewGroup)mainActivity.findViewById(mainActivity.getResources().getIdentifier("day" + index + "_types_view", "id", mainActivity.getPackageName()));
		icons.getChildAt(0).performClick();
		idle();
		assertTrue(topModal() instanceof TypeDetailFragment);
		mainActivity.onBackPressed();
		idle();
		// Here the href is the type id, so "1" opens the detail for type 1.
		linkInRecentDay(index, "1");
		assertEquals("1", ((HashMap<String, String>)topModal().getArguments().getSerializable("typeItem")).get("typeID"));
		mainActivity.onBackPressed();
		idle();

		mainActivity.findViewById(R.id.dictionary_button).performClick();
		// The dictionary button records the area-qualified menu code.
		assertEquals("1/dictionary", mainActivity.menuCode);
	}

	@Test
	public void weekStripAndMonthCalendarPage() {
		start();
		View touchWeek = mainActivity.findViewById(R.id.touch_week_scroll_view);
		int width = mainActivity.mainContainer.getWidth();
		// Scrolling to two widths shows the third page, the next week; after the snap the strip is
		// re-centred on the middle page.
		touchWeek.scrollTo(width * 2, 0);
		idle();
		assertEquals("来週のイベント", text(R.id.week_label));
		touchWeek.scrollTo(0, 0);
		idle();
		assertEquals("今週のイベント", text(R.id.week_label));
		// Because the strip was re-centred, the same scroll to 0 now steps back one more week,
		// from this week to last week.
		touchWeek.scrollTo(0, 0);
		idle();
		assertEquals("先週のイベント", text(R.id.week_label));

		collapseCover();
		// Once the cover is collapsed, the calendar's touch overlay takes the input.
		assertEquals(View.VISIBLE, mainActivity.findViewById(R.id.touch_calendar_scroll_view).getVisibility());
		// Room for a month of six weeks: its 43-unit header and six 62-unit rows.
		assertTrue(mainActivity.findViewById(R.id.calendar_scroll_view).getHeight() >= 43 + 6 * 62);
		CalendarView month = (CalendarView)middle(R.id.calendar_scroll_view_content);
		int thisMonth = month.month;
		mainActivity.findViewById(R.id.touch_calendar_scroll_view).scrollTo(width * 2, 0);
		idle();
		// Months run from 1 to 12, so the next month is thisMonth % 12 + 1, for example 12 becomes
		// 1.
		assertEquals(thisMonth % 12 + 1, ((CalendarView)middle(R.id.calendar_scroll_view_content)).month);

		// Scrolling the cover back shows the week strip again and returns the calendar to the
		// current month.
		mainActivity.findViewById(R.id.cover_scroll_view).scrollTo(0, 0);
		idle();
		assertEquals(View.VISIBLE, touchWeek.getVisibility());
		assertEquals(thisMonth, ((CalendarView)middle(R.id.calendar_scroll_view_content)).month);
	}

	/** Drags a finger across the whole window at height y, from fraction from to fraction to of its width. */
	private void swipe(float from, float to, float y) {
		View window = mainActivity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, window.getWidth() * from, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 30 ms apart, cover the distance in equal steps; from 0.8 to 0.2 on a 1080
			// px window, x goes from 864 to 216 in steps of 64.8.
			window.dispatchTouchEvent(MotionEvent.obtain(now, now + 30 * i, MotionEvent.ACTION_MOVE, window.getWidth() * (from + (to - from) * i / 10), y, 0));
		}
		// The up event comes at 330 ms, 30 ms after the last move, at the end point.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 330, MotionEvent.ACTION_UP, window.getWidth() * to, y, 0));
		idle();
	}

	@Test
	@Config(qualifiers = "w360dp-h740dp-xxhdpi")
	public void monthCalendarPagesAndOpensDaysOnAPhone() {
		start();
		collapseCover();
		CalendarView month = (CalendarView)middle(R.id.calendar_scroll_view_content);
		int thisMonth = month.month;
		int[] at = new int[2];
		month.daysView.getLocationInWindow(at);
		// The swipe runs across the middle of the days grid, so it pages the month calendar rather
		// than any other view.
		float y = at[1] + month.daysView.getHeight() / 2f;
		// A right-to-left swipe moves to the next month, and the reverse swipe comes back.
		swipe(0.8f, 0.2f, y);
		assertEquals(thisMonth % 12 + 1, ((CalendarView)middle(R.id.calendar_scroll_view_content)).month);
		swipe(0.2f, 0.8f, y);
		assertEquals(thisMonth, ((CalendarView)middle(R.id.calendar_scroll_view_content)).month);

		// A tap on today, where the user sees it, opens its events.
		DayView day = clickableDay(((CalendarView)middle(R.id.calendar_scroll_view_content)).daysView);
		day.getLocationInWindow(at);
		// The tap goes through the decor view at the day's centre in window coordinates, where the
		// user sees it.
		tap(mainActivity.getWindow().getDecorView(), at[0] + day.getWidth() / 2f, at[1] + day.getHeight() / 2f);
		assertTrue(topModal() instanceof EventFragment);
		assertEquals(day.tag, topModal().getArguments().getString("day"));
	}

	@Test
	public void legendAndAdBanner() {
		start();
		mainActivity.findViewById(R.id.legend_button).performClick();
		assertEquals(View.VISIBLE, mainActivity.findViewById(R.id.legend_view).getVisibility());
		mainActivity.findViewById(R.id.legend_close_button).performClick();
		// The close button hides the legend as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, mainActivity.findViewById(R.id.legend_view).getVisibility());

		mainActivity.findViewById(R.id.ad_button).performClick();
		// The ad button starts a view intent whose data is the current ad's link.
		assertEquals("https://www.example.com/ad1", shadowOf(mainActivity).getNextStartedActivity().getDataString());
		// A new top screen shows the next ad.
		mainActivity.changeMainFragment("news");
		mainActivity.changeMainFragment("top");
		idle();
		mainActivity.findViewById(R.id.ad_button).performClick();
		assertEquals("https://www.example.com/ad2", shadowOf(mainActivity).getNextStartedActivity().getDataString());

		// An index saved for a longer ad list wraps around the shorter one.
		PreferenceManager.getDefaultSharedPreferences(mainActivity).edit().putInt("adNumber", 3).commit();
		start();
		mainActivity.findViewById(R.id.ad_button).performClick();
		assertEquals("https://www.example.com/ad2", shadowOf(mainActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void topNewsBarAndStartExtraOpenNews() {
		start();
		assertEquals("年末年始のごみ収集日程", text(R.id.top_news_label));
		mainActivity.findViewById(R.id.to_top_news_view).performClick();
		idle();
		assertEquals("年末年始のごみ収集日程", article().get("subject"));

		start(new Intent(Intent.ACTION_MAIN).putExtra("itemID", "1"));
		// A launch extra with an itemID opens that news article as soon as the activity starts.
		assertEquals("市民ギャラリー開館時間の変更", article().get("subject"));
		// The itemID is reset to "0" once it has been used.
		assertEquals("0", mainActivity.itemID);
	}

	@Test
	public void newBadgeGoesWhenEveryVisibleNewsItemIsRead() {
		start();
		assertEquals(View.VISIBLE, mainActivity.findViewById(R.id.new_image_view).getVisibility());
		// Marking every visible news item as read in read.plist takes effect only after a restart.
		new PlistWriter().write(mainActivity, new ArrayList<Object>(Arrays.asList("news:1", "news:2", "news:3")), "read.plist");
		start();
		assertEquals(View.INVISIBLE, mainActivity.findViewById(R.id.new_image_view).getVisibility());
	}

	@Test
	public void menuListsScreensAndTopRebuildsTheTopScreen() {
		start();
		Fragment first = mainFragment();
		// Switching to news first means that choosing home has to build the top screen again.
		mainActivity.changeMainFragment("news");
		mainActivity.findViewById(R.id.menu_button).performClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		assertEquals("ホーム", items.getAdapter().getItem(0));
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// The menu must not offer the 子育て entry.
			assertTrue(!items.getAdapter().getItem(i).equals("子育て"));
		}
		shadowOf(items).performItemClick(0);
		idle();
		assertTrue(mainFragment() instanceof TopFragment);
		// The top screen is a new instance, not the fragment that was shown at launch.
		assertNotSame(first, mainFragment());
	}
}
