// Stand-in for the push notification service's device registration, which sends the user's
// registration values (children's birthdays, area and categories) to the push server so that
// pushes can be targeted. No such service is reachable here: this class only keeps and logs what
// it is handed.
package jp.selmetia.app.Selmetia0245.Push;

import android.util.Log;

import java.util.HashMap;

public class PushRegistration {

	/** The values of the last registration, or null before the first. */
	public static HashMap<String, String> values;

	public static void register(HashMap<String, String> registration) {
		values = new HashMap<String, String>(registration);
		Log.i("PushRegistration", values.toString());
	}
}
