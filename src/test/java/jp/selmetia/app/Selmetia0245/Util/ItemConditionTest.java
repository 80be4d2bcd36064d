/*
 * Tests ItemCondition.checkAttribute against state that setUp seeds: committed category, attribute
 * and area preferences, and a childConfig.plist holding one child born 2020.05.10. Each test
 * builds a fresh ItemCondition and passes null for every argument except the one it exercises,
 * since a null or empty value means no restriction.
 */
package jp.selmetia.app.Selmetia0245.Util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ItemConditionTest {

	private MainActivity mainActivity;

	@Before
	public void setUp() throws Exception {
		// setup() runs the activity through to resumed, giving a Context for the preferences and
		// files.
		mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// commit() writes at once, so the values exist before any ItemCondition is built;
		// category2 and attribute1 are switched off (0), and the area is 2.
		PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
				.putString("category", "category1=1&category2=0")
				.putString("attribute", "attribute1=0&attribute2=1")
				.putString("areaID", "2").commit();
		HashMap<String, Object> child = new HashMap<String, Object>();
		child.put("birthday", new SimpleDateFormat("yyyy.MM.dd").parse("2020.05.10"));
		new PlistWriter().write(mainActivity, new ArrayList<Object>(Arrays.asList(child)), "childConfig.plist");
	}

	@Test
	public void emptyValuesRestrictNothing() {
		assertTrue(new ItemCondition(mainActivity).checkAttribute(null, "", null, "", null, ""));
	}

	@Test
	public void categoryIsHiddenWhenSwitchedOff() {
		ItemCondition condition = new ItemCondition(mainActivity);
		// "02" still matches the switched-off category2, so leading zeros are ignored; 3 has no
		// stored switch and passes.
		assertFalse(condition.checkAttribute(null, "02", null, null, null, null));
		assertTrue(condition.checkAttribute(null, "1", null, null, null, null));
		assertTrue(condition.checkAttribute(null, "3", null, null, null, null));
	}

	@Test
	public void attributeIsHiddenOnlyWhenEveryCodeIsOff() {
		ItemCondition condition = new ItemCondition(mainActivity);
		// Attribute 1 alone is off and hides the item; "1,2" passes because 2 is on; 5 has no
		// stored value and passes.
		assertFalse(condition.checkAttribute("1", null, null, null, null, null));
		assertTrue(condition.checkAttribute("1,2", null, null, null, null, null));
		assertTrue(condition.checkAttribute("5", null, null, null, null, null));
	}

	@Test
	public void date3IsTheLastDayShown() {
		ItemCondition condition = new ItemCondition(mainActivity);
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		assertTrue(condition.checkAttribute(null, null, format.format(new Date()), null, null, null));
		// 86400000 ms is one day, so a date3 of yesterday hides the item.
		assertFalse(condition.checkAttribute(null, null, format.format(new Date(System.currentTimeMillis() - 86400000L)), null, null, null));
	}

	@Test
	public void birthdayWindowNeedsAChildBornInside() {
		ItemCondition condition = new ItemCondition(mainActivity);
		// The 4th argument is the window's start and the 5th its end: bounds equal to the birthday
		// match, an empty start is open, and a start one day later excludes the only child.
		assertTrue(condition.checkAttribute(null, null, null, "2020.05.10", "2020.05.10", null));
		assertTrue(condition.checkAttribute(null, null, null, "", "2021.01.01", null));
		assertFalse(condition.checkAttribute(null, null, null, "2020.05.11", "", null));
	}

	@Test
	public void areaListMustHoldTheStoredArea() {
		ItemCondition condition = new ItemCondition(mainActivity);
		// Passes only when the stored area 2 is in the comma list.
		assertTrue(condition.checkAttribute(null, null, null, null, null, "1,2"));
		assertFalse(condition.checkAttribute(null, null, null, null, null, "1,3"));
	}
}
