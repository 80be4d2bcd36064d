/*
 * These tests drive the list screen through a MainActivity that Robolectric builds. Each test
 * opens a list from the news button, the home switch or the menu dialog. It then reads the
 * adapter's row maps and freshly bound cells to check which rows appear, their order, their icons
 * and what a tap opens. Some tests first write a substitute data file with PlistWriter and point
 * the activity's fileNames entry at it, and that must happen before the menu pick that loads the
 * list. The main looper is idled after every click so that posted fragment and dialog work has run
 * before anything is asserted.
 */
package jp.selmetia.app.Selmetia0245.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0245.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0245.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

@RunWith(RobolectricTestRunner.class)
public class ItemFragmentTest {

	/**
	 * A new activity is built for every test in start, and every helper reads its views through
	 * it.
	 */
	private MainActivity activity;

	@Before
	public void start() {
		// setup() runs the activity through create, start, resume and visible, and idle() then
		// runs whatever those steps posted.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		// Runs the tasks already due on the paused main looper without moving the clock, so
		// delayed posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the menu and picks the entry of that name. */
	private void menu(String name) {
		// showMenu only queues the dialog, so the looper is idled before the latest dialog is
		// fetched.
		activity.showMenu();
		idle();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// The position comes from the dialog's own item labels, so tests name an entry by the text
		// the user sees rather than by its index.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(name));
		idle();
	}

	private ListView list() {
		// This is looked up again on every call, so it follows whichever list screen is showing
		// after a navigation.
		return (ListView)activity.findViewById(R.id.item_list_view);
	}

	private List<String> rows(String key) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// Every adapter item is taken to be a string map, and a row without the key adds null,
			// so the result always has one entry per row in adapter order.
			values.add(((HashMap<String, String>)list().getAdapter().getItem(i)).get(key));
		}
		return values;
	}

	private View cell(int position) {
		// Passing no convertView makes the adapter bind a brand-new row, so the view reflects only
		// that position's data.
		return list().getAdapter().getView(position, null, list());
	}

	private static int bitmapWidth(View cell, int id) {
		// Images are compared by bitmap width, and this throws ClassCastException if the ImageView
		// holds anything other than a BitmapDrawable.
		return ((BitmapDrawable)((ImageView)cell.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	private Fragment topModal() {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// The last fragment the manager lists is taken as the one on top; an empty list would
		// throw.
		return fragments.get(fragments.size() - 1);
	}

	private static HashMap<String, Object> dict(Object... keyValues) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// The arguments alternate key and value, so an odd count throws
		// ArrayIndexOutOfBoundsException and every key must be a String.
		for (int i = 0; i < keyValues.length; i += 2) dict.put((String)keyValues[i], keyValues[i + 1]);
		return dict;
	}

	private void write(String key, String file, Object root) {
		// The write must succeed before the key is remapped, otherwise later loads would point at
		// a file that does not exist.
		assertTrue(new PlistWriter().write(activity, root, file));
		activity.fileNames.put(key, file);
	}

	@Test
	public void newsButtonListsVisibleNewsWithRemindersAndClearsTheBadge() {
		// A child born two months and ten days ago: the vaccine reminder (month 2, 3 days before)
		// fell about two weeks ago, the maternity one (week 40, 0 days before) on the birthday.
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.MONTH, -2);
		birthday.add(Calendar.DATE, -10);
		// The child settings go to a fixed file name with no fileNames entry, unlike the data
		// files written through write.
		assertTrue(new PlistWriter().write(activity, Arrays.asList(dict("name", "はな", "sex", 2, "birthday", birthday.getTime())), "childConfig.plist"));
		write("data:2/vaccine", "data_2_vaccine.plist", Arrays.asList(dict("vaccineID", "1", "sex", "0", "periods",
				Arrays.asList(dict("periodID", "1", "month3", "2", "before", "3", "push", "1", "subject", "予防接種の時期です", "text", "")))));
		write("data:2/maternity2", "data_2_maternity2.plist", Arrays.asList(dict("maternityID", "1", "periods",
				Arrays.asList(dict("periodID", "1", "week3", "40", "before", "0", "push", "1", "subject", "健診の時期です", "text", "")))));
		// The new badge must already be showing before the news screen is opened.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.new_image_view).getVisibility());

		activity.findViewById(R.id.news_button).performClick();
		idle();
		assertEquals("お知らせ", ((TextView)activity.findViewById(R.id.title_label)).getText().toString());
		List<String> subjects = rows("subject");
		// There are five rows: the two reminders written above plus the news items this screen
		// shows; the one subject named next must be left out.
		assertEquals(5, subjects.size());
		assertTrue(subjects.containsAll(Arrays.asList("予防接種の時期です", "健診の時期です", "年末年始のごみ収集日程")));
		assertFalse(subjects.contains("南地区の収集場所変更"));
		List<String> dates = rows("date");
		// Each adjacent pair must be non-increasing as strings, so the newest comes first; this
		// holds only while the date strings sort the same way as the dates they stand for.
		for (int i = 1; i < dates.size(); i++) assertTrue(dates.get(i - 1).compareTo(dates.get(i)) >= 0);
		View first = cell(0);
		assertEquals(dates.get(0), ((TextView)first.findViewById(R.id.date_label)).getText().toString());
		assertEquals(subjects.get(0), ((TextView)first.findViewById(R.id.text_label)).getText().toString());
		assertNotNull(((ImageView)first.findViewById(R.id.icon_image_view)).getDrawable());

		// Going home after viewing the news must hide the badge.
		activity.findViewById(R.id.menu_button).performClick();
		menu("ホーム");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.new_image_view).getVisibility());
	}

	@Test
	public void dictionaryButtonInGarbageModeListsAndKeywordNarrowsAcrossKanaAndWidth() {
		// The left home switch puts the top screen in garbage mode, which is where the dictionary
		// button appears.
		activity.findViewById(R.id.home_switch_left).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dictionary_button).getVisibility());
		activity.findViewById(R.id.dictionary_button).performClick();
		idle();
		assertEquals("ごみ分別辞典", ((TextView)activity.findViewById(R.id.title_label)).getText().toString());
		assertEquals(5, list().getAdapter().getCount());
		EditText keyword = (EditText)activity.findViewById(R.id.keyword_search_bar);
		// Hiragana and katakana spellings must narrow the list to the same rows in the same order.
		for (String word : new String[]{"かん", "カン"}) {
			keyword.setText(word);
			assertEquals(Arrays.asList("スプレーカン", "あきかん"), rows("subject"));
		}
		// Half-width and full-width letters must also match each other, whatever width the item
		// was stored in.
		for (String word : new String[]{"cd", "ＣＤ"}) {
			keyword.setText(word);
			assertEquals(Arrays.asList("ＣＤプレーヤー", "CDケース"), rows("subject"));
		}
		// Clearing the keyword brings back all five rows.
		keyword.setText("");
		assertEquals(5, list().getAdapter().getCount());

		InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(keyword, 0);
		// The cancel button must close the soft keyboard opened just before it.
		activity.findViewById(R.id.cancel_button2).performClick();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void rowsOpenArticleOrFAQAndBackReturnsToTheList() {
		menu("ごみ分別辞典");
		// The click passes a freshly bound cell as the row view and 0 as its id; position 0 is
		// what selects the row.
		list().performItemClick(cell(0), 0, 0);
		idle();
		assertTrue(topModal() instanceof ArticleFragment);
		assertEquals(rows("subject").get(0), ((TextView)topModal().getView().findViewById(R.id.subject_label)).getText().toString());
		// The back press pops only the article, leaving the list fragment on top.
		activity.onBackPressed();
		idle();
		assertTrue(topModal() instanceof ItemFragment);

		menu("よくある質問");
		list().performItemClick(cell(0), 0, 0);
		idle();
		Fragment faq = topModal();
		assertTrue(faq instanceof FAQDetailFragment);
		assertEquals(rows("subject").get(0), ((TextView)faq.getView().findViewById(R.id.subject_label)).getText().toString());
		// The FAQ body reaches the WebView through loadDataWithBaseURL, so the last loaded data
		// must embed the row's text.
		String html = shadowOf((WebView)faq.getView().findViewById(R.id.text_web_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains(rows("text").get(0)));
		// This uses the FAQ's own back button rather than the activity's back press.
		faq.getView().findViewById(R.id.back_button).performClick();
		idle();
		assertTrue(topModal() instanceof ItemFragment);
	}

	@Test
	public void mailShowsCodeIconDefaultIconAndThumbnail() {
		menu("メール");
		assertEquals(View.GONE, activity.findViewById(R.id.no_data_view).getVisibility());
		// The first row has an empty code, the second "city" and the third "other"; only "city"
		// has an icon of its own.
		assertEquals(Arrays.asList("", "city", "other"), rows("code"));
		int defaultWidth = activity.decodeFile("image:default_mail_icon").getWidth();
		View withThumbnail = cell(0);
		// Both the empty code and "other" fall back to the default icon.
		assertEquals(defaultWidth, bitmapWidth(withThumbnail, R.id.icon_image_view));
		// Only the first row has an attachment, so only its attached view is shown, holding the
		// thumbnail.
		assertEquals(View.VISIBLE, withThumbnail.findViewById(R.id.attached_view).getVisibility());
		assertEquals(activity.decodeFile("image:mail/2_thumbnail").getWidth(), bitmapWidth(withThumbnail, R.id.attached_image_view));
		View city = cell(1);
		assertEquals(activity.decodeFile("image:city_mail_icon").getWidth(), bitmapWidth(city, R.id.icon_image_view));
		assertEquals(View.GONE, city.findViewById(R.id.attached_view).getVisibility());
		assertEquals(defaultWidth, bitmapWidth(cell(2), R.id.icon_image_view));
	}

	@Test
	public void listWithoutItemsShowsTheNoDataView() {
		// An empty array is a list that loads fine but has no rows.
		write("data:mail", "data_mail.plist", new ArrayList<Object>());
		menu("メール");
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data_view).getVisibility());
	}

	@Test
	public void unreadableListSaysSoAndStaysSearchable() {
		// Dropping the mapping leaves the mail key with no file, so loading fails.
		activity.fileNames.remove("data:mail");
		menu("メール");
		assertEquals("読み込めませんでした", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((EditText)activity.findViewById(R.id.keyword_search_bar)).setText("市");
		// A search on a list that failed to load still runs; it finds nothing and shows the
		// no-data view.
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data_view).getVisibility());
	}

	@Test
	public void sameDayItemsOfACategoryWithoutMenuEntryAreListed() {
		// Both items share a date, and category 9 has no menu entry.
		write("data:mail", "data_mail.plist", Arrays.asList(dict("itemID", "1", "date", "2026.01.05", "category", "9", "subject", "一"),
				dict("itemID", "2", "date", "2026.01.05", "category", "9", "subject", "二")));
		menu("メール");
		// With equal dates, itemID 2 comes before itemID 1, the reverse of file order.
		assertEquals(Arrays.asList("二", "一"), rows("subject"));
	}

	@Test
	public void keywordNormalisationWidensLettersOnlyAndTurnsHiraganaToKatakana() {
		// h2k turns the kana to katakana and h2z widens the letters; upper-casing first means the
		// letters arrive as ASCII capitals.
		assertEquals("カナＡＢＣ", ItemFragment.h2z(ItemFragment.h2k("かなabc".toUpperCase())));
		// Digits stay half-width, so "12" passes through unchanged.
		assertEquals("ＡＢＣ12", ItemFragment.h2z("ABC12"));
	}
}
