/*
 * Checks that setting local notifications turns each child's future alerts into exactly one alarm
 * apiece, and that running it again after alerts are removed drops their alarms. Child maps are
 * built with the ChildTestBase helpers and written to childConfig.plist. Every scheduled alarm is
 * then fired by hand through AlertReceiver, and the posted notifications are compared as "title:
 * text" strings.
 */
package jp.selmetia.app.Selmetia0245.Child;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ChildAlertTest extends ChildTestBase {

	/**
	 * Builds a map from alternating key, value arguments. Keys must be Strings, and an odd count
	 * throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static HashMap<String, Object> map(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) map.put((String)pairs[i], pairs[i + 1]);
		return map;
	}

	/** Fires every scheduled alarm and returns the notifications' "title: text", sorted. */
	private TreeSet<String> fire() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing earlier notifications first means only what this call fires is returned, so the
		// second round isn't mixed with the first.
		manager.cancelAll();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Each alarm's saved intent goes straight to AlertReceiver instead of waiting for its
			// time, so alerts days ahead still post now.
			new AlertReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		}
		// A sorted set makes the comparison order-free but also collapses duplicates, which is why
		// the alarm count is checked separately.
		TreeSet<String> texts = new TreeSet<String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			texts.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	@Test
	public void oneAlarmPerFutureAlertNamingChildAndPeriod() throws Exception {
		start();
		HashMap<String, Object> child = child("たろう", 1, daysFromNow(-30));
		// The future times are vaccine 1 period 1 (+5 days), m1 period 2 (+9), the v0 memo entry
		// (+3), the m0 entry (+4) and the sister's entry (+7). The -1 and -2 day entries are past,
		// which gives the five alarms checked below.
		child.put("alert", map("1", map("1", daysFromNow(5), "2", daysFromNow(-1)), "m1", map("2", daysFromNow(9))));
		child.put("v0", new ArrayList<Object>(Arrays.asList(map("memo", "歯科健診", "alert", daysFromNow(3)), map("memo", "", "alert", daysFromNow(-2)))));
		child.put("m0", new ArrayList<Object>(Arrays.asList(map("alert", daysFromNow(4)))));
		HashMap<String, Object> sister = child("はなこ", 2, daysFromNow(-400));
		sister.put("alert", map("2", map("1", daysFromNow(7))));
		writeChildren(child, sister);
		activity.setLocalNotifications();
		assertEquals(new TreeSet<String>(Arrays.asList("たろう: ヒブ 1回目", "たろう: 妊婦健康診査 2回目", "たろう: その他 歯科健診",
				"たろう: その他", "はなこ: 四種混合 1期初回")), fire());
		assertEquals(5, shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// A removed alert loses its alarm; the others are set once, not twice.
		((HashMap<String, Object>)child.get("alert")).remove("1");
		((ArrayList<Object>)child.get("v0")).remove(0);
		writeChildren(child, sister);
		activity.setLocalNotifications();
		// Left are m1 (+9), the m0 entry (+4) and the sister's entry (+7). A count of 3 rather
		// than 8 shows that the second call replaced the earlier alarms instead of adding to them.
		assertEquals(new TreeSet<String>(Arrays.asList("たろう: 妊婦健康診査 2回目", "たろう: その他", "はなこ: 四種混合 1期初回")), fire());
		assertEquals(3, shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}
}
