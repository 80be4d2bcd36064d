/*
 * Tests the SOS report form opened by the menu code sos. The form has one row per question, with
 * red keys on required rows. Its GPS row is filled from LocationManager, from a map, or by a retry
 * after a 10 second timeout, and it also has a date row and a photo row fed by the gallery or the
 * camera. Sending the form starts a mail chooser intent. setUp grants location and storage
 * permissions before the activity starts, and openForm stores the form fragment that the row,
 * value and send helpers read. Photos are JPEGs built in memory with a chosen EXIF orientation and
 * served through the shadow content resolver, and results are read from the cache file and the
 * started intents.
 */
package jp.selmetia.app.Selmetia0245.Generic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.imageio.ImageIO;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SOSDetailFragmentTest {
    /**
     * form is set by openForm or by the menu test, and all the row helpers read it.
     */
    private MainActivity activity;
    private SOSDetailFragment form;

    @Before
    public void setUp() {
        // Permissions are granted before the activity is built. The denial test revokes the
        // location ones itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs only tasks already due, leaving delayed ones such as the location timeout
        // pending.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Fragment> T find(Class<T> c) {
        // Keeps overwriting, so the last matching fragment in the manager is returned, or null if
        // none matches.
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) found = c.cast(f);
        }
        return found;
    }

    private void openForm() {
        activity.changeMainFragment("sos");
        idle(0);
        form = find(SOSDetailFragment.class);
    }

    private View row(int i) {
        return ((LinearLayout)form.getView().findViewById(R.id.sos_view)).getChildAt(i);
    }

    private String value(int i) {
        return ((TextView)row(i).findViewById(R.id.value)).getText().toString();
    }

    /** Taps the row's button (past the form's 500 ms tap lock) and picks an item of its dialog. */
    private void choose(int rowIndex, int item) {
        // The 600 ms wait comes before the tap so the tap lock from any earlier tap has lapsed.
        idle(600);
        row(rowIndex).findViewById(R.id.button).performClick();
        idle(0);
        // Item 0 on the GPS row fetches the current position and item 1 opens the map. On the
        // photo row, item 0 picks from the gallery and item 1 takes a picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    private void feedLocation(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // The fix is stamped with the current time, and simulateLocation reports it to the
        // listeners the form registered.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(l);
        idle(0);
    }

    private String menuName(String code) throws Exception {
        // Reads the menu plist named under data:menu. If several entries share the code, the last
        // name wins, and no match gives null.
        ArrayList<HashMap<String, Object>> menu = (ArrayList<HashMap<String, Object>>)new PlistParser().parse(
                new FileInputStream(new File(activity.getFilesDir(), activity.fileNames.get("data:menu"))));
        String name = null;
        for (HashMap<String, Object> m : menu) if (code.equals(m.get("code"))) name = (String)m.get("name");
        return name;
    }

    /** A JPEG of w x h with an EXIF orientation (APP1 put after the JFIF APP0 segment). */
    private static byte[] jpeg(int w, int h, int orientation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] plain = out.toByteArray();
        byte[] app1 = {(byte)0xFF, (byte)0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte)orientation, 0, 0, 0, 0, 0, 0};
        // A JPEG opens with the 2-byte SOI and the APP0 marker. Bytes 4–5 hold APP0's big-endian
        // length, which counts those two bytes, so 4 + length is where the next segment starts;
        // for example, a length of 16 gives 20.
        int at = 4 + ((plain[4] & 0xFF) << 8 | (plain[5] & 0xFF));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The EXIF segment is spliced in at that point, and the bytes before and after are copied
        // unchanged.
        all.write(plain, 0, at);
        all.write(app1);
        all.write(plain, at, plain.length - at);
        return all.toByteArray();
    }

    /** Answers a started picker or camera intent with a JPEG served at uri. */
    private void answerPhoto(Uri uri, byte[] data, boolean picked) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The bytes are registered for uri before the result is delivered, so they are available
        // when the form opens uri.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        // A gallery pick returns the uri as the result data. The camera returns no data, and the
        // form reads the EXTRA_OUTPUT uri it passed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked ? new Intent().setData(uri) : null);
        idle(0);
    }

    private void fillRequiredButPhoto() {
        // Fills every required row except the photo: the GPS row by a fetched position, the name
        // in row 2, and the type spinner in row 4, whose item 1 appears in the mail as 道路の破損.
        choose(0, 0);
        feedLocation(35.5, 139.25);
        ((EditText)row(2).findViewById(R.id.value)).setText("山田");
        ((Spinner)row(4).findViewById(R.id.spinner)).setSelection(1);
    }

    private void send() {
        // Same wait as in choose, so the send tap isn't swallowed by the tap lock.
        idle(600);
        form.getView().findViewById(R.id.sos_button).performClick();
        idle(0);
    }

    @Test
    public void menuOpensFormWithOneRowPerQuestionAndBackClosesIt() throws Exception {
        String name = menuName("sos");
        activity.showMenu();
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int index = -1;
        // Finds the menu item whose text equals the sos entry's name from the menu plist.
        for (int i = 0; i < items.getCount(); i++) if (name.equals(items.getItem(i).toString())) index = i;
        shadowOf(menu).clickOnItem(index);
        idle(0);
        form = find(SOSDetailFragment.class);

        assertEquals(name, ((TextView)form.getView().findViewById(R.id.title_label)).getText().toString());
        assertTrue(((TextView)form.getView().findViewById(R.id.caution)).getText().toString().startsWith("道路や公園"));
        // Seven questions give seven rows. The unanswered GPS row shows —, and row 3 takes free
        // text.
        assertEquals(7, ((LinearLayout)form.getView().findViewById(R.id.sos_view)).getChildCount());
        assertEquals("—", value(0));
        assertTrue(row(3).findViewById(R.id.value) instanceof EditText);
        // ym: "—" and 12 months for each year from minY 2020 to this year
        int years = Calendar.getInstance().get(Calendar.YEAR) - 2020 + 1;
        // For example, in 2025 that is 6 years, so 73 items.
        assertEquals(1 + 12 * years, ((Spinner)row(5).findViewById(R.id.spinner)).getCount());
        int red = activity.getResources().getColor(R.color.red);
        assertEquals(red, ((TextView)row(0).findViewById(R.id.key)).getCurrentTextColor());
        // Required keys (row 0) use R.color.red and optional ones (row 3) don't.
        assertNotEquals(red, ((TextView)row(3).findViewById(R.id.key)).getCurrentTextColor());

        form.getView().findViewById(R.id.back_button).performClick();
        // 1000 ms lets the close finish before the test checks that the form is gone.
        idle(1000);
        assertNull(find(SOSDetailFragment.class));
        // the screen below keeps its menuCode, so sos opens again
        activity.changeMainFragment("sos");
        idle(0);
        assertNotNull(find(SOSDetailFragment.class));
    }

    @Test
    public void currentPositionFillsGpsRowFromLocationManager() {
        openForm();
        choose(0, 0);
        feedLocation(35.5, 139.25);
        // Coordinates are printed with six decimals on two lines.
        assertEquals("緯度:35.500000\n経度:139.250000", value(0));
    }

    @Test
    public void fetchingAgainLeavesNoUpdatesRunning() {
        openForm();
        choose(0, 0);
        feedLocation(35.5, 139.25);
        // The second fetch must replace the first request: after both fixes, no listener is left
        // on LocationManager.
        choose(0, 0);
        feedLocation(34.25, 135.5);
        assertEquals("緯度:34.250000\n経度:135.500000", value(0));
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedLocationPermissionFreesTheForm() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        openForm();
        choose(0, 0);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both location permissions are answered as denied through the activity's result callback,
        // the way the system would deliver them.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(0);
        // The processing overlay is hidden again, and the row keeps its —.
        assertEquals(View.INVISIBLE, form.getView().findViewById(R.id.processing_view).getVisibility());
        assertEquals("—", value(0));
    }

    @Test
    public void noPositionWithinTenSecondsOffersRetry() {
        openForm();
        choose(0, 0);
        // With no fix for 10 seconds, the form shows the failure title with a list whose first
        // item is the retry text from parameters.
        idle(10000);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("位置情報取得失敗：位置情報サービス設定をご確認ください", shadowOf(failed).getTitle().toString());
        assertEquals(activity.parameters.get("retry"), failed.getListView().getAdapter().getItem(0).toString());
        // Retrying starts a new request, and the later fix answers it.
        shadowOf(failed).clickOnItem(0);
        idle(0);
        feedLocation(34.25, 135.5);
        assertEquals("緯度:34.250000\n経度:135.500000", value(0));
    }

    @Test
    public void mapTapAndDecideFillGpsRowKeepingOtherAnswers() {
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(33.0);
        last.setLongitude(131.0);
        // The last known fix is set before the form opens, and the map tap and decide below end
        // with exactly its coordinates in row 0.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        openForm();
        ((EditText)row(2).findViewById(R.id.value)).setText("山田");
        choose(0, 1);
        SOSMapFragment map = find(SOSMapFragment.class);
        View mapView = map.getView().findViewById(R.id.map_view);
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        map.getView().findViewById(R.id.decide_button).performClick();
        // Decide closes the map. After 1000 ms the form is on top again, with the name typed
        // earlier still in place.
        idle(1000);

        assertNull(find(SOSMapFragment.class));
        assertEquals("緯度:33.000000\n経度:131.000000", value(0));
        assertEquals("山田", value(2));
    }

    @Test
    public void dateRowStartsTodayAndTakesPickedDate() {
        openForm();
        Calendar today = Calendar.getInstance();
        // The date row starts at today as yyyy/MM/dd with a one-based month.
        assertEquals(String.format("%04d/%02d/%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DATE)), value(1));
        idle(600);
        row(1).findViewById(R.id.button).performClick();
        idle(0);
        DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
        // Month 2 is March in DatePickerDialog, so the row reads 2024/03/05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("2024/03/05", value(1));
    }

    @Test
    public void cameraShotIsSavedAsJpegAndRowShowsDone() throws Exception {
        openForm();
        choose(6, 1);
        // The camera choice starts a chooser that wraps an ACTION_IMAGE_CAPTURE intent, and its
        // EXTRA_OUTPUT uri is where the photo is read from.
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        answerPhoto((Uri)capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(200, 100, 1), false);

        // The row reads 指定済み once a photo is taken.
        assertEquals("指定済み", value(6));
        BufferedImage saved = ImageIO.read(new File(activity.getCacheDir(), "tmp/photo1.jpg"));
        // The 200×100 shot is saved as tmp/photo1.jpg in the cache with its longer side at 800,
        // giving 800×400.
        assertEquals(800, saved.getWidth());
        assertEquals(400, saved.getHeight());
    }

    @Test
    public void pickedPhotoIsTurnedByExifOrientationAndScaledToMaxpx() throws Exception {
        openForm();
        choose(6, 0);
        answerPhoto(Uri.parse("content://media/picked/1"), jpeg(1000, 500, 6), true);

        BufferedImage saved = ImageIO.read(new File(activity.getCacheDir(), "tmp/photo1.jpg"));
        // Orientation 6 turns the image a quarter, so 1000×500 becomes 500×1000; scaling the
        // longer side to 800 then gives 400×800.
        assertEquals(400, saved.getWidth());
        assertEquals(800, saved.getHeight());
    }

    @Test
    public void sendingWithRequiredPhotoMissingShowsMessageAndNoMail() {
        openForm();
        fillRequiredButPhoto();
        send();
        assertEquals("赤字の項目は入力必須です。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without the required photo, no activity is started, so no mail goes out.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendingFilledFormStartsMailChooserWithAnswersAndPhoto() throws Exception {
        openForm();
        fillRequiredButPhoto();
        choose(6, 0);
        answerPhoto(Uri.parse("content://media/picked/2"), jpeg(100, 100, 1), true);
        // Drains the started activities, including the gallery picker, so the next one read is
        // what send starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop the picker
        }
        send();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The mail carries the recipient list, the menu name as subject, one 【label】 line per
        // answer, and the photo as a stream.
        assertArrayEquals(new String[]{"sos@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(menuName("sos"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("【場所】\n緯度:35.500000\n経度:139.250000"));
        assertTrue(body, body.contains("【お名前】山田"));
        assertTrue(body, body.contains("【種類】道路の破損"));
        // The photo question is the body's last label and has no text value; the image goes only
        // as the attachment.
        assertTrue(body, body.endsWith("【写真（現場の様子がわかるもの）】"));
        ArrayList<Uri> photos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, photos.size());
        // The attachment is a FileProvider uri under the app's authority pointing at photo1.jpg.
        assertEquals("jp.selmetia.app.Selmetia0245.fileprovider", photos.get(0).getAuthority());
        assertTrue(photos.get(0).getPath().endsWith("photo1.jpg"));
    }
}
