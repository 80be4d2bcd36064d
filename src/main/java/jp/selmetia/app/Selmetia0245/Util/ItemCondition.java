/*
 * Reads the preferences and the children's birthdays once, at construction. checkAttribute then
 * tests an item in order: category, attributes, expiry date, birthday range and area, and returns
 * false at the first test that hides it. Changed preferences take effect only in a newly built
 * instance.
 */
package jp.selmetia.app.Selmetia0245.Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.selmetia.app.Selmetia0245.MainActivity;

/**
 * Decides whether a news item or event is shown, from the user's preferences (category,
 * attribute, areaID) and the birthdays of the registered children.
 */
public class ItemCondition {

	private String categories, attributes, areaID;
	private ArrayList<Date> birthdays = new ArrayList<Date>();
	private SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.US);

	public ItemCondition(MainActivity mainActivity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		// Wrapping in "&" lets every setting, first and last included, be matched as "&name=0&"
		// without hitting a longer name, so "category1=0" never matches inside "category12=0".
		categories = "&" + prefs.getString("category", "") + "&";
		attributes = "&" + prefs.getString("attribute", "") + "&";
		areaID = prefs.getString("areaID", "");
		try {
			// An unreadable or missing file leaves birthdays empty, and entries without a Date
			// birthday are skipped.
			ArrayList<Object> children = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput("childConfig.plist"));
			for (Object child : children) {
				Object birthday = ((HashMap<String, Object>)child).get("birthday");
				if (birthday instanceof Date) birthdays.add((Date)birthday);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when the item is shown. Null or empty values restrict nothing.
	 */
	public boolean checkAttribute(String attribute, String category, String date3, String birthday1, String birthday2, String area) {
		// parseInt makes "03" and "3" match the same setting, "category3".
		if (!isEmpty(category) && categories.contains("&category" + Integer.parseInt(category.trim()) + "=0&")) return false;
		if (!isEmpty(attribute)) {
			boolean on = false;
			for (String code : attribute.split(",")) {
				// With several codes, the item stays shown while at least one of them is not
				// switched off.
				if (!attributes.contains("&attribute" + code.trim() + "=0&")) on = true;
			}
			if (!on) return false;
		}
		// date3 is the last day shown: from the next midnight in the default time zone the item is
		// hidden. Both birthday ends are inclusive. With no children registered, a
		// birthday-limited item is hidden. A date that fails to parse skips the remaining date
		// checks but not the area check.
		try {
			if (!isEmpty(date3) && new Date().after(new Date(format.parse(date3).getTime() + 24 * 60 * 60 * 1000L - 1))) return false;
			if (!isEmpty(birthday1) || !isEmpty(birthday2)) {
				Date from = isEmpty(birthday1) ? null : format.parse(birthday1);
				Date to = isEmpty(birthday2) ? null : new Date(format.parse(birthday2).getTime() + 24 * 60 * 60 * 1000L - 1);
				boolean born = false;
				for (Date birthday : birthdays) {
					if ((from == null || !birthday.before(from)) && (to == null || !birthday.after(to))) born = true;
				}
				if (!born) return false;
			}
		} catch (ParseException e) {
		}
		// area is a comma list matched exactly against areaID, with no trimming.
		if (!isEmpty(area) && !Arrays.asList(area.split(",")).contains(areaID)) return false;
		return true;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
