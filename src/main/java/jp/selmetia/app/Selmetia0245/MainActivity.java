/*
 * Hosts the app's screens. onCreate copies the bundled assets into private storage, records each
 * under a content key in fileNames and seeds default preferences. It then shows the top screen
 * once mainContainer has a width. changeMainFragment swaps the main screen and keeps locked and
 * the loading bar up until the new screen calls onFragmentChanged. Modal screens stack in
 * modalContainer, and the modals list mirrors that stack so the back key closes the newest first.
 * The class also rebuilds the alarm set from childConfig.plist and hands preference values to the
 * push registration.
 */
package jp.selmetia.app.Selmetia0245;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import jp.selmetia.app.Selmetia0245.Child.AlertReceiver;
import jp.selmetia.app.Selmetia0245.Child.ChildConfigFragment;
import jp.selmetia.app.Selmetia0245.Generic.SOSDetailFragment;
import jp.selmetia.app.Selmetia0245.Global.ItemFragment;
import jp.selmetia.app.Selmetia0245.Push.PushRegistration;
import jp.selmetia.app.Selmetia0245.Top.TopFragment;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

/**
 * The launcher activity. It installs the bundled content, holds the main screen in mainContainer
 * and stacks modal screens above it.
 */
public class MainActivity extends FragmentActivity {

	public FrameLayout mainContainer;
	/**
	 * Shown by changeMainFragment and hidden again in onFragmentChanged.
	 */
	public ProgressBar loading;
	/**
	 * Maps a content key such as "data:1/type" or "image:cover3" to its file in getFilesDir().
	 */
	public HashMap<String, String> fileNames = new HashMap<String, String>();
	/**
	 * Read from plist/Parameters.plist in installContent; it stays empty if that file cannot be
	 * parsed.
	 */
	public HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * viewCode is the code last requested, including sos; menuCode is the code of the main screen
	 * shown. itemID starts at "0" and is replaced by the launch intent's itemID extra.
	 */
	public String viewCode = "", menuCode = "", itemID = "0";
	/**
	 * locked is true while the main screen is being replaced; while back_locked is true, the back
	 * key does nothing.
	 */
	public boolean locked, back_locked;

	private FrameLayout modalContainer;
	/**
	 * Modals in opening order; the last one is the topmost.
	 */
	private ArrayList<Fragment> modals = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null discards the saved state, so no fragments are restored and the app always
		// rebuilds from the top screen.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		mainContainer = (FrameLayout)findViewById(R.id.main_container);
		modalContainer = (FrameLayout)findViewById(R.id.modal_container);
		loading = (ProgressBar)findViewById(R.id.loading);

		String extra = getIntent().getStringExtra("itemID");
		if (extra != null) itemID = extra;

		// Must run before setDefaultPreferences, which finds data:area and data:menu through
		// fileNames.
		installContent();
		setDefaultPreferences();

		// Screens read the container's width, so the first one is made after layout.
		mainContainer.post(new Runnable() {
			public void run() {
				changeMainFragment("top");
			}
		});
	}

	/**
	 * Copies the bundled data, images and icons into getFilesDir() under flat names, and creates
	 * the user's own files when they are missing.
	 */
	private void installContent() {
		AssetManager assets = getAssets();
		try {
			// Parameters.plist is read straight from assets and is not copied.
			parameters = (HashMap<String, String>)new PlistParser().parse(assets.open("plist/Parameters.plist"));
		} catch (Exception e) {
		}
		// The copies are redone on every launch and overwrite the earlier ones, so the bundled
		// content always replaces what was stored.
		for (String folder : new String[]{"data", "image", "icon"}) copyAssets(assets, folder, "");
		for (String name : new String[]{"childConfig.plist", "read.plist"}) {
			// Only missing files are created, as empty arrays, so existing user data survives.
			if (!new File(getFilesDir(), name).exists()) new PlistWriter().write(this, new ArrayList<Object>(), name);
		}
	}

	private void copyAssets(AssetManager assets, String folder, String path) {
		try {
			// An asset path that lists no entries is treated as a file, and a directory recurses
			// into each entry. An empty directory also lists nothing, so it is opened as a file,
			// which throws and is logged.
			String[] names = assets.list(folder + path);
			if (names.length == 0) {
				// A file: "image/1/type0.png" gives key "image:1/type0" and file "image_1_type0.png".
				String relative = path.substring(1);
				String flat = (folder + path).replace('/', '_');
				// A name without a dot gives lastIndexOf -1 and throws, so that file is logged and
				// skipped.
				fileNames.put(folder + ":" + relative.substring(0, relative.lastIndexOf('.')), flat);
				InputStream in = assets.open(folder + path);
				OutputStream out = openFileOutput(flat, MODE_PRIVATE);
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream; the loop also stops on a 0 read.
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				in.close();
				out.close();
				return;
			}
			// Each level appends "/name", so at the file level path always starts with "/", which
			// substring(1) drops.
			for (String name : names) copyAssets(assets, folder, path + "/" + name);
		} catch (Exception e) {
			Log.e("MainActivity", "content " + folder + path, e);
		}
	}

	/**
	 * Stores the area and categories the top screen reads when the user has none yet: the first
	 * area, and every category of the menu switched on.
	 */
	private void setDefaultPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// Runs only when the key is absent, so a user's choice is never overwritten.
			if (!prefs.contains("areaID")) {
				ArrayList<Object> areas = (ArrayList<Object>)parse("data:area");
				// Takes the first entry of data:area; an empty list throws and no areaID is
				// stored.
				editor.putString("areaID", (String)((HashMap<String, Object>)areas.get(0)).get("areaID"));
			}
			if (!prefs.contains("category")) {
				StringBuilder category = new StringBuilder();
				for (Object item : (ArrayList<Object>)parse("data:menu")) {
					String code = (String)((HashMap<String, Object>)item).get("code");
					// Codes of digits followed by a slash are categories: "3/" adds "category3=1",
					// and with "1/" and "3/" the value becomes "category1=1&category3=1".
					if (code.matches("^[0-9]+/$")) {
						if (category.length() > 0) category.append("&");
						category.append("category").append(code, 0, code.length() - 1).append("=1");
					}
				}
				editor.putString("category", category.toString());
			}
		} catch (Exception e) {
		}
		// Runs even after a failure, so anything put before the exception is still saved.
		editor.commit();
	}

	private Object parse(String key) throws Exception {
		// Throws if the key has no file name, since the path then ends in "null", or if the plist
		// cannot be parsed; callers catch it.
		return new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get(key)));
	}

	/**
	 * Lists the menu entries that are screens, not bare categories; a choice opens its screen.
	 */
	public void showMenu() {
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> codes = new ArrayList<String>();
		try {
			for (Object item : (ArrayList<Object>)parse("data:menu")) {
				HashMap<String, Object> menu = (HashMap<String, Object>)item;
				// Bare category codes are skipped; the rest keep menu order, and names and codes
				// share indices.
				if (((String)menu.get("code")).matches("^[0-9]+/$")) continue;
				names.add((String)menu.get("name"));
				codes.add((String)menu.get("code"));
			}
		} catch (Exception e) {
			// No dialog is shown if data:menu cannot be read.
			return;
		}
		new AlertDialog.Builder(this).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the shown items, and they match codes one to one.
				changeMainFragment(codes.get(which));
			}
		}).show();
	}

	/**
	 * Shows the screen of a menu code. The current code does nothing; TopFragment clears menuCode
	 * to force a rebuild.
	 */
	public void changeMainFragment(String code) {
		// This also keeps a repeated menu choice from reloading the current screen.
		if (code.equals(menuCode)) return;
		if (code.equals("sos")) {
			// A modal over the current screen, which keeps its menuCode so sos opens again later.
			viewCode = code;
			Bundle args = new Bundle();
			args.putBoolean("pushed", true);
			args.putString("viewCode", code);
			Fragment sos = new SOSDetailFragment();
			sos.setArguments(args);
			addModal(sos);
			return;
		}
		menuCode = code;
		viewCode = code;
		Fragment fragment;
		if (code.equals("top")) {
			fragment = new TopFragment();
		} else if (code.equals("2/childConfig") || code.equals("2/vaccine") || code.equals("2/maternity2") || code.equals("2/health")) {
			fragment = new ChildConfigFragment();
		} else {
			// Every other code is a list: news, 1/dictionary, globalFAQ, mail and the like.
			fragment = new ItemFragment();
		}
		// Cleared only by onFragmentChanged, which the new screen must call; until then locked
		// stays true and the loading bar stays up.
		locked = true;
		loading.setVisibility(View.VISIBLE);
		// replace drops the previous main screen and leaves the modals in modalContainer
		// untouched.
		getSupportFragmentManager().beginTransaction().replace(mainContainer.getId(), fragment).commit();
	}

	/**
	 * Called by a main screen once its view is built. The top screen is drawn after layout.
	 */
	public void onFragmentChanged() {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(mainContainer.getId());
		// Any screen other than the top one unlocks at once.
		if (!(fragment instanceof TopFragment)) {
			locked = false;
			loading.setVisibility(View.INVISIBLE);
			return;
		}
		mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removed first so that initialize runs only once, on the first layout pass after
				// this call.
				mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				((TopFragment)fragment).initialize();
				locked = false;
				loading.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void addModal(Fragment fragment) {
		// The open transit lets the modal's onCreateAnimation slide it in.
		showModal(fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}

	/**
	 * Opens a modal on top of the current one without a slide; the ones below keep their views.
	 */
	public void addModal2(Fragment fragment) {
		// TRANSIT_NONE makes the modals' onCreateAnimation return the default, so no slide plays.
		showModal(fragment, FragmentTransaction.TRANSIT_NONE);
	}

	private void showModal(Fragment fragment, int transit) {
		// The list is updated before commit, which runs later, so onBackPressed already sees the
		// new modal.
		modals.add(fragment);
		getSupportFragmentManager().beginTransaction().setTransition(transit).add(modalContainer.getId(), fragment).commit();
	}

	public void removeModal(Fragment fragment) {
		// Fragment equality is identity. A fragment that is not in the list is still removed from
		// the container.
		modals.remove(fragment);
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while back_locked is set.
		if (back_locked) return;
		if (modals.size() > 0) {
			// Closes the newest modal; with none open, the activity's default back handling runs.
			removeModal(modals.get(modals.size() - 1));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Says that a screen's content could not be read; the screen then closes or shows no items.
	 */
	public void showReadError() {
		// A dialog with only a title; OK simply dismisses it.
		new AlertDialog.Builder(this).setTitle("読み込めませんでした").setPositiveButton("OK", null).show();
	}

	/**
	 * Returns the bitmap of a content key, or null when there is none.
	 */
	public Bitmap decodeFile(String key) {
		String name = fileNames.get(key);
		// Also returns null when the file is mapped but BitmapFactory cannot decode it.
		return name == null ? null : BitmapFactory.decodeFile(getFilesDir() + "/" + name);
	}

	/**
	 * Records one use of a screen or button in the usage log.
	 */
	public void log(String name) {
		// Writes to logcat under the tag "usage".
		Log.i("usage", name);
	}

	public Point getDisplaySize() {
		Point size = new Point();
		// Fills the point with the default display's size in pixels.
		getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Sets one alarm per future alert of childConfig.plist, after cancelling the ones set before.
	 * The alarm carries the child's name and the vaccine or maternity period for AlertReceiver.
	 */
	public void setLocalNotifications() {
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cancels request codes 0 to alarmCount-1 from the last run. PendingIntents match by
		// request code and intent component, not by extras, so a plain intent is enough.
		for (int i = 0; i < prefs.getInt("alarmCount", 0); i++) {
			alarmManager.cancel(PendingIntent.getBroadcast(this, i, new Intent(this, AlertReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		int count = 0;
		try {
			// "vaccineID/periodID" or "m" + "maternityID/periodID" gives "item period".
			HashMap<String, String> names = new HashMap<String, String>();
			for (String key : new String[]{"vaccine", "maternity"}) {
				// Example: vaccine 12 with period 3 gives key "12/3", and maternity 4 with period
				// 1 gives "m4/1". The value is the item name, a space, then the period name.
				for (Object item : (ArrayList<Object>)parse(key.equals("vaccine") ? "data:2/vaccine" : "data:2/maternity2")) {
					HashMap<String, Object> dict = (HashMap<String, Object>)item;
					for (Object period : (ArrayList<Object>)dict.get("periods")) {
						names.put((key.equals("vaccine") ? "" : "m") + dict.get(key + "ID") + "/" + ((HashMap<String, Object>)period).get("periodID"), dict.get(key) + " " + ((HashMap<String, Object>)period).get("name"));
					}
				}
			}
			Date now = new Date();
			for (Object item : (ArrayList<Object>)new PlistParser().parse(openFileInput("childConfig.plist"))) {
				HashMap<String, Object> child = (HashMap<String, Object>)item;
				String name = (String)child.get("name");
				HashMap<String, Object> alerts = (HashMap<String, Object>)child.get("alert");
				// A child without alerts gets an empty set, so only its v0 and m0 entries are
				// scheduled.
				for (String id : alerts != null ? alerts.keySet() : new HashSet<String>()) {
					HashMap<String, Object> periods = (HashMap<String, Object>)alerts.get(id);
					for (String periodID : periods.keySet()) {
						// Only future dates get an alarm. count gives each alarm its own request
						// code (0, 1, 2 and so on) in iteration order. An id and period with no
						// entry in names pass a null text.
						if (((Date)periods.get(periodID)).after(now)) setAlarm(alarmManager, count++, (Date)periods.get(periodID), name, names.get(id + "/" + periodID));
					}
				}
				// v0 and m0 hold free entries, each with its own alert date and memo.
				for (String key : new String[]{"v0", "m0"}) {
					for (Object entry : child.get(key) != null ? (ArrayList<Object>)child.get(key) : new ArrayList<Object>()) {
						HashMap<String, Object> other = (HashMap<String, Object>)entry;
						String memo = (String)other.get("memo");
						// The text is the fixed label, plus a space and the memo when there is
						// one.
						if (other.get("alert") != null && ((Date)other.get("alert")).after(now)) setAlarm(alarmManager, count++, (Date)other.get("alert"), name, "その他" + (memo != null && !memo.equals("") ? " " + memo : ""));
					}
				}
			}
		} catch (Exception e) {
			// Alarms set before a failure stay set, and count still covers them.
			Log.e("MainActivity", "alerts", e);
		}
		// Saved even after an error, so the next run cancels exactly the request codes used now.
		prefs.edit().putInt("alarmCount", count).commit();
	}

	private void setAlarm(AlarmManager alarmManager, int id, Date date, String title, String text) {
		Intent intent = new Intent(this, AlertReceiver.class);
		// The same value as the PendingIntent's request code.
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		// RTC_WAKEUP takes wall-clock time and wakes the device for the alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Hands the registration values (children's birthdays, area, categories) to the push service.
	 */
	public void updateRegistration() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		HashMap<String, String> registration = new HashMap<String, String>();
		// Missing preferences are sent as empty strings.
		for (String key : new String[]{"birthday", "areaID", "category"}) registration.put(key, prefs.getString(key, ""));
		PushRegistration.register(registration);
	}
}
