/*
 * Builds a fill-in report form from a property-list definition, collects location, date, text,
 * choice and photo answers, and hands them to a mail app as one message with the photos attached.
 * onCreateView reads the definition chosen by the view code and adds one row per question. It
 * records each question map in dicts, each row in items, and each image row in photos with a
 * matching slot in files. Picker buttons store their 1-based row number in tmpIndex before a
 * dialog, location lookup or activity starts, and the callbacks that finish later
 * (onActivityResult, saveResizedJpeg, onLocationChanged, setLocation) write their result back
 * through that index. The send button validates required rows in tryToOpenMail and then builds the
 * intent in openMail, while setLock throttles the button listeners and the processing overlay
 * covers location lookups and photo saves.
 */
package jp.selmetia.app.Selmetia0245.Generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * Acts as its own touch listener and as the connection and location callback for the Google Play
 * services location client that tryGPS builds.
 */
public class SOSDetailFragment extends Fragment  implements View.OnTouchListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Set in onAttach; every other method reaches resources, the content resolver, dialogs and
     * modal navigation through it, so they all assume the fragment is attached.
     */
    private MainActivity mainActivity;
    private String viewCode;
    /**
     * Map from logical keys, "data:menu" or "data:" plus a view code, to file names under the
     * app's files directory; taken from the activity in onCreateView.
     */
    private HashMap<String, String> fileNames;
    /**
     * The parsed form definition. Besides the question list it supplies the caution text, cancel
     * label, recipient, mail template, chooser title, and the maxpx and jpegcompression strings
     * used when saving photos.
     */
    private HashMap<String, Object> paramDict;
    /**
     * MediaStore row created by openCamera for the camera to write into; read back for request
     * code 2, and deleted when the capture is not confirmed.
     */
    private Uri mPictureUri;

    /**
     * 1-based position of the row whose picker is open. For location rows it indexes items, and
     * for image rows it indexes photos and files. Both kinds share this one field, so a result
     * lands on whichever row opened a picker most recently.
     */
    private int tmpIndex;

    /**
     * True for 500 ms after a guarded button press; see setLock.
     */
    private boolean locked = false;
    /**
     * Built afresh by each tryGPS call and set to null once a fix arrives or gpsError runs, which
     * tells onDestroy whether anything is left to disconnect.
     */
    private GoogleApiClient mLocationClient;
    private Location location;
    private LocationRequest mLocationRequest;
    /**
     * Raised in onConnected when updates are requested and cleared by the first onLocationChanged;
     * the ten-second timer reads it to decide whether the lookup failed.
     */
    private boolean notLocationUpdated = false;
    /**
     * Overlay shown while a location lookup or a photo save runs, hidden again when each finishes
     * or fails.
     */
    private FrameLayout processing;
    /**
     * Last position written into a location row by setLocation.
     */
    private LatLng latLng;
    /**
     * Kept so gpsError can cancel the "acquiring location" toast early.
     */
    private Toast toast;

    /**
     * UI strings from the bundled Parameters.plist asset, such as the chooser titles, the retry
     * label and the storage error title.
     */
    private HashMap<String, String> parameters;
    private int width;
    private int height;
    /**
     * Ratio of the container width to a 320-unit design width; layout sizes and text sizes are
     * multiplied by it. A 1080-pixel container gives 3.375, so a 14-pixel label becomes 47.25
     * pixels.
     */
    private float factor;
    /**
     * dicts keeps every question map in definition order. items gets one row for each question of
     * a recognised type, image rows included, so items and dicts share indexes when every type is
     * known. photos keeps only the image rows.
     */
    private ArrayList<Object> photos, items, dicts;
    /**
     * One slot per image row, null until a photo is saved, so that files and photos line up by
     * index.
     */
    private ArrayList<File> files;
    /**
     * Its text, taken from the menu entry, becomes the mail subject in openMail.
     */
    private TextView titleLabel;
    /**
     * Casts the host to MainActivity, so this fragment only works inside that activity; any other
     * host fails the cast with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }
    /**
     * Builds the whole form: scales the fixed chrome, wires the back and send buttons, then reads
     * the definition files and adds one row per question. Any missing file or key lands in the
     * catch at the end, which reports the read error and closes the fragment; the inflated view is
     * still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance and its fields are kept across configuration changes, but onCreateView runs
        // again then and rebuilds the lists from the definition.
        this.setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_sos_detail, container, false);

        // Container size is read at creation time, and factor comes from the width alone, so
        // heights are scaled by the same width-based ratio.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.0f;

        titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Keeps the toolbar's layout width and multiplies only its height by factor.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        TextView caution = (TextView)view.findViewById(R.id.caution);
        caution.setTextSize(TypedValue.COMPLEX_UNIT_PX, caution.getTextSize() * factor);

        LinearLayout sosView = (LinearLayout)view.findViewById(R.id.sos_view);

        LinearLayout buttonView = (LinearLayout)view.findViewById(R.id.button_view);
        buttonView.setLayoutParams(new LinearLayout.LayoutParams(buttonView.getLayoutParams().width, (int)(buttonView.getLayoutParams().height * factor)));

        Button sosButton = (Button)view.findViewById(R.id.sos_button);
        sosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sosButton.getTextSize() * factor);


        // The send button checks and sets the lock, then validates the form and, if nothing
        // required is missing, opens the mail chooser.
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                tryToOpenMail();
            }
        });



        processing = (FrameLayout)view.findViewById(R.id.processing_view);

        latLng = null;
        mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());

        Button backButton = (Button)view.findViewById(R.id.back_button);
        // The right-arrow image is turned half a turn so it points left, then recoloured in place
        // with SRC_IN, which keeps its shape and replaces its colour.
        Bitmap src = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        Canvas canvas = new Canvas(rotatedBitmap);
        // app theme color
        canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
        Drawable left = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        // Icon bounds are a third of the bitmap size times factor; setCompoundDrawables draws with
        // these explicit bounds rather than the drawable's intrinsic size.
        left.setBounds(0, 0, (int)(rotatedBitmap.getWidth()*factor/3), (int)(rotatedBitmap.getHeight()*factor/3));
        backButton.setCompoundDrawables(left, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width*factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        // Captured because inside the listener "this" is the anonymous listener, while removeModal
        // needs the fragment.
        final SOSDetailFragment that = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                // Closes this form through the activity; nothing entered is kept.
                mainActivity.removeModal(that);


            }
        });

            // Taken from the activity before the try, so both the definition and the menu are
            // looked up through the same map.
            fileNames = mainActivity.fileNames;
            try {
                // A fragment opened with the "pushed" argument carries its own view code;
                // otherwise the activity's current one is used.
                if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
                    viewCode = getArguments().getString("viewCode");
                } else {
                    viewCode = mainActivity.viewCode;
                }
                // Data files are found through fileNames under "data:" plus the view code. A
                // missing entry or file ends the build in the catch below, which closes the form.
                InputStream is = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode));
                paramDict = (HashMap<String, Object>) new PlistParser().parse(is);
                // The menu lists code and name pairs. Every entry whose code matches sets the
                // title, so with duplicate codes the last match wins.
                FileInputStream fis = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
                ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>) new PlistParser().parse(fis);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.get(i).get("code").equals(viewCode)) {
                        titleLabel.setText(menu.get(i).get("name"));
                    }
                }
                AssetManager assetManager = getResources().getAssets();
                // Parameters come from the app's assets, not from the downloaded files, so they
                // exist even when the form data is missing.
                parameters = (HashMap<String, String>)new PlistParser().parse(assetManager.open("plist/Parameters.plist"));

                caution.setText((String)paramDict.get("caution"));
                // The lists and tmpIndex are reset before the loop fills them, so a rebuilt view
                // starts with fresh rows and empty photo slots.
                files = new ArrayList<>();
                photos = new ArrayList<>();
                items = new ArrayList<>();
                dicts = new ArrayList<>();
                tmpIndex = 0;
                // Today's date in the default time zone seeds every date row; Calendar months are
                // zero-based, so the row shows month + 1.
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone( TimeZone.getDefault() );
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DATE);
                ArrayList<Object> questions = ((ArrayList<Object>) paramDict.get("questions"));
                // Every question needs "type" and "required" keys. A missing one throws
                // NullPointerException, and the outer catch closes the form.
                for (int i = 0; i < questions.size(); ++i) {
                    HashMap<String, Object> hm = (HashMap<String, Object>) questions.get(i);
                    Log.e("hoge", hm.toString());
                    dicts.add(hm);
                    // A question becomes a location row when its type is "GPS" or it carries
                    // GPS="1". This test runs before the date test, so a question flagged for both
                    // is shown as a location row.
                    if (hm.get("type").equals("GPS") || (hm.get("GPS") != null && hm.get("GPS").equals("1"))) {
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(15.0f); //サイズ
                        paint.setFakeBoldText(true); //太字
                        paint.setAntiAlias(true); //アンチエイリアス
                        // Measures the description at 15 px bold; wider than 110 selects the
                        // second layout variant. A label measuring 120 uses select_image_view2,
                        // one measuring 90 uses select_image_view.
                        float textWidth = paint.measureText((String)hm.get("description"));
                        LinearLayout l;
                        if (textWidth > 110) {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_image_view2, null);
                        } else {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_image_view, null);
                        }

                        TextView t = (TextView)l.findViewById(R.id.key);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * factor);
                        t.setText((String)hm.get("description"));

                        // The required flag is a string; "1" turns the label red, which is what
                        // the validation alert in tryToOpenMail refers to.
                        if (((String)hm.get("required")).equals("1")) {
                            t.setTextColor(getResources().getColor(R.color.red));
                        }

                        TextView tv = (TextView)l.findViewById(R.id.value);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * factor);

                        Button button = (Button)l.findViewById(R.id.button);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * factor);
                        // The row is added before tagging, so the tag is its 1-based position in
                        // items. For the third question the tag is "3", and setLocation later
                        // writes to items.get(2).
                        items.add(l);
                        button.setTag("" + items.size());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (locked) return;
                                setLock();
                                // Stores the row before offering the current position (tryGPS) or
                                // a map picker opened as a further modal; both paths report back
                                // through setLocation using this index.
                                tmpIndex = Integer.parseInt((String)button.getTag());
                                final CharSequence[] items = new CharSequence[] {
                                        "現在の位置",
                                        "MAPから指定",
                                };
                                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                                alert.setTitle("場所の指定");
                                alert.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == 0){
                                            tryGPS();
                                        }else if(which == 1){
                                            SOSMapFragment mapFragment = new SOSMapFragment();
                                            mainActivity.addModal2(mapFragment);
                                        }
                                    }
                                });
                                // The cancel label comes from the form definition; choosing it
                                // only closes the dialog.
                                alert.setNegativeButton((String)paramDict.get("cancel"), null);
                                alert.show();
                            }
                        });
                        sosView.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else if(hm.get("type").equals("date") || (hm.get("date") != null && hm.get("date").equals("1"))) {
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(15.0f); //サイズ
                        paint.setFakeBoldText(true); //太字
                        paint.setAntiAlias(true); //アンチエイリアス
                        float textWidth = paint.measureText((String)hm.get("description"));
                        LinearLayout l;
                        if (textWidth > 110) {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_image_view2, null);
                        } else {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_image_view, null);
                        }

                        TextView t = (TextView)l.findViewById(R.id.key);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize()*factor);
                        t.setText((String)hm.get("description"));

                        if (((String)hm.get("required")).equals("1")) {
                            t.setTextColor(getResources().getColor(R.color.red));
                        }

                        TextView tv = (TextView)l.findViewById(R.id.value);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * factor);
                        Button button = (Button)l.findViewById(R.id.button);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * factor);

                        ((TextView)l.findViewById(R.id.value)).setText(String.format("%04d/%02d/%02d", year, month+1, day));
                        items.add(l);
                        button.setTag("" + items.size());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (locked) return;
                                setLock();



                                // The listener writes the chosen date back in the same
                                // four-two-two digit, slash-separated form that is parsed below,
                                // adding one to the zero-based month.
                                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        ((TextView)l.findViewById(R.id.value)).setText(String.format("%04d/%02d/%02d", year, monthOfYear+1, dayOfMonth));
                                    }
                                };
                                String s = ((TextView)l.findViewById(R.id.value)).getText().toString();
                                // Splitting on a slash plus any zeros drops leading zeros, so a
                                // month of 03 and a day of 05 give parts "3" and "5". The month
                                // goes back to zero-based before the picker opens on the shown
                                // date.
                                String[] parts = s.split("/0*");

                                new DatePickerDialog(mainActivity, listener, Integer.parseInt(parts[0], 10), Integer.parseInt(parts[1], 10)-1, Integer.parseInt(parts[2], 10)).show();
                            }
                        });
                        sosView.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }else if (hm.get("type").equals("textarea")) {
                        // Text areas use one layout with no width test, since the label sits above
                        // the field.
                        LinearLayout l = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.textarea_view, null);
                        TextView t = (TextView)l.findViewById(R.id.key);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize()*factor);
                        t.setText((String)hm.get("description"));
                        if (((String)hm.get("required")).equals("1")) {
                            t.setTextColor(getResources().getColor(R.color.red));
                        }
                        // Only the text size is scaled; an empty field counts as missing when the
                        // question is required.
                        EditText te = (EditText)l.findViewById(R.id.value);
                        te.setTextSize(TypedValue.COMPLEX_UNIT_PX, te.getTextSize()*factor);
                        sosView.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        items.add(l);
                    } else if (hm.get("type").equals("text")) {
                        Log.e("hoge", "a");
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(15.0f); //サイズ
                        paint.setFakeBoldText(true); //太字
                        paint.setAntiAlias(true); //アンチエイリアス
                        float textWidth = paint.measureText((String)hm.get("description"));
                        LinearLayout l;
                        // Same 110-unit width test as the picker rows, choosing between text_view2
                        // and text_view.
                        if (textWidth > 110) {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.text_view2, null);
                        } else {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.text_view, null);
                        }
                        Log.e("hoge", "b");
                        TextView t = (TextView)l.findViewById(R.id.key);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * factor);
                        t.setText((String)hm.get("description"));
                        if (((String)hm.get("required")).equals("1")) {
                            t.setTextColor(getResources().getColor(R.color.red));
                        }
                        EditText te = (EditText)l.findViewById(R.id.value);
                        te.setTextSize(TypedValue.COMPLEX_UNIT_PX, te.getTextSize() * factor);
                        Log.e("hoge", "d");
                        sosView.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        items.add(l);
                    } else if (hm.get("type").equals("image")) {
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(15.0f); //サイズ
                        paint.setFakeBoldText(true); //太字
                        paint.setAntiAlias(true); //アンチエイリアス
                        float textWidth = paint.measureText((String)hm.get("description"));
                        LinearLayout l;
                        if (textWidth > 110) {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_image_view2, null);
                        } else {
                            l = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_image_view, null);
                        }

                        TextView t = (TextView)l.findViewById(R.id.key);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * factor);
                        t.setText((String)hm.get("description"));
                        if (((String)hm.get("required")).equals("1")) {
                            t.setTextColor(getResources().getColor(R.color.red));
                        }
                        TextView tv = (TextView)l.findViewById(R.id.value);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * factor);
                        Button b = (Button)l.findViewById(R.id.button);
                        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.getTextSize() * factor);
                        // A null slot is added first so files and photos grow together. The tag is
                        // photos.size(), so the first image row is "1" wherever it sits among the
                        // questions; it indexes photos and files, not items.
                        files.add(null);
                        photos.add(l);
                        b.setTag("" + photos.size());
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (locked) return;
                                setLock();
                                // Stores the row before offering attach-from-gallery (index 0) or
                                // take-a-photo (index 1).
                                tmpIndex = Integer.parseInt((String)b.getTag());
                                final CharSequence[] items = new CharSequence[] {
                                        "添付する",
                                        "撮影する",
                                };
                                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                                alert.setTitle("写真の指定");
                                alert.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == 0){
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.setType("image/*");
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            // Request code 1 returns through onActivityResult. The
                                            // location permission request also uses 1, but it
                                            // returns through onRequestPermissionsResult, so the
                                            // two never meet.
                                            startActivityForResult(Intent.createChooser(intent, parameters.get("sos_alert1_option1")), 1);
                                        }else if(which == 1){
                                            // From API 23 the storage write permission is
                                            // requested first with code 3; when it is granted,
                                            // onRequestPermissionsResult opens the camera.
                                            if (Build.VERSION.SDK_INT >= 23 &&
                                                    ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                                            } else {
                                                openCamera();
                                            }
                                        }
                                    }
                                });
                                alert.setNegativeButton((String)paramDict.get("cancel"), null);
                                alert.show();
                            }
                        });
                        sosView.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Image rows also go into items, so items keeps step with dicts even
                        // though the photo bookkeeping uses photos.
                        items.add(l);
                    } else if (hm.get("type").equals("select") || hm.get("type").equals("ym")) {
                        // A "ym" question builds its own month options and then shares the select
                        // row code below.
                        if(hm.get("type").equals("ym")){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeZone( TimeZone.getDefault() );
                            int maxYear = calendar.get(Calendar.YEAR);
                            // Default range is the current year and the ten before it. A non-empty
                            // minY or maxY string overrides either end; a missing key throws
                            // NullPointerException and the outer catch closes the form.
                            int minYear = maxYear-10;

                            if (!hm.get("minY").equals("")){
                                minYear = Integer.parseInt((String)hm.get("minY"));
                            }
                            if (!hm.get("maxY").equals("")){
                                maxYear = Integer.parseInt((String)hm.get("maxY"));
                            }

                            // A reversed range is swapped, so the list always runs from the
                            // smaller year upward.
                            if (maxYear < minYear){
                                int tmp = minYear;
                                minYear = maxYear;
                                maxYear = tmp;
                            }

                            // Every year in the range gets twelve entries in year-month form. With
                            // the default range that is eleven years, 132 options.
                            ArrayList<String> newOptions = new ArrayList<>();
                            int y = minYear;
                            while (y < maxYear + 1){
                                for(int mon = 1; mon < 13; mon++){
                                    newOptions.add(y + "年" + mon + "月");
                                }
                                ++y;
                            }
                            // Written back into the question map, which dicts also holds, so the
                            // generated list replaces any "options" from the file.
                            hm.put("options", newOptions);
                        }

                        ArrayList<String> options = ((ArrayList<String>) hm.get("options"));
                        LinearLayout l = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.select_view, null);
                        TextView t = (TextView)l.findViewById(R.id.key);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * factor);
                        t.setText((String)hm.get("description"));
                        if (((String)hm.get("required")).equals("1")) {
                            t.setTextColor(getResources().getColor(R.color.red));
                        }
                        // The dash placeholder is the first entry, so an untouched spinner stays
                        // on it. Validation treats it as empty for required questions, and
                        // openMail sends it as is otherwise.
                        ArrayAdapter adapter = new ArrayAdapter(mainActivity, R.layout.spinner_item);

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        adapter.add("—");
                        for (int j = 0; j < options.size(); j++) {
                            adapter.add(options.get(j));
                        }
                        Spinner spinner = (Spinner)l.findViewById(R.id.spinner);
                        spinner.setAdapter(adapter);
                        sosView.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        items.add(l);
                    }
            }
            } catch (NullPointerException | IOException e) {
                // A form without all of its questions could not be sent right, so it says so and
                // closes.
                mainActivity.showReadError();
                mainActivity.removeModal(this);
            }
        return view;
    }
    private void openCamera(){

        try {
            long time = System.currentTimeMillis();
            // The current time in milliseconds keeps each capture's title distinct.
            String title = "Selmetia0219_" + time + ".jpg";
            // 画像の情報を格納
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            // MediaStoreに画像情報を格納してそのUriを取得
            mPictureUri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // カメラアプリに画像保存先のUriを渡して撮影を実行
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);

            // Request code 2 is answered in onActivityResult, which reads mPictureUri instead of
            // the result data.
            startActivityForResult(Intent.createChooser(intent, parameters.get("sos_alert1_option2")), 2);

        } catch (Exception e) {
            AlertDialog.Builder d = new AlertDialog.Builder(mainActivity).setTitle("利用できません。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            d.show();
        }
    }
    /**
     * Request 1 carries the picked content URI in the result data; request 2 uses mPictureUri,
     * since the camera writes to the URI it was given. Both show the overlay and set the
     * activity's back_locked before saving, and saveResizedJpeg or saveError clears both. A
     * capture that is not confirmed deletes the MediaStore row made by openCamera, so no empty
     * entry is left.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = resultData.getData();
                if (uri != null){
                    processing.setVisibility(View.VISIBLE);
                    mainActivity.back_locked = true;
                    saveResizedJpeg(uri);
                }
            }
        } else if (requestCode == 2){
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = mPictureUri;
                if (uri != null){
                    processing.setVisibility(View.VISIBLE);
                    mainActivity.back_locked = true;
                    saveResizedJpeg(uri);
                }
            }else{
                if (mPictureUri != null){
                    mainActivity.getContentResolver().delete(mPictureUri,null,null);
                    mPictureUri = null;
                }
            }
        }
    }
    /**
     * Rotation with filtering on; for 90 or 270 degrees the sides swap, so 2000x1500 becomes
     * 1500x2000.
     */
    private Bitmap rotate(Bitmap src, int degree){

        // 画像の幅と高さを取得
        int w = src.getWidth();
        int h = src.getHeight();

        // 回転行列を作成
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);

    }
    /**
     * Turns a URI into a filesystem path for the EXIF reader on API 23 and below. Document URIs
     * are resolved by their provider authority and other URIs by scheme; anything else yields
     * null.
     */
    public String getPathFromUri(Uri uri){
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(mainActivity, uri)){
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())){
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document ID such as "primary:DCIM/a.jpg" gives the external storage directory
                // plus "/DCIM/a.jpg"; any other volume prefix goes under /storage/ followed by
                // that prefix.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)){
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }else{
                    return "/storage/" + type + "/"  + split[1];
                }
            }else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                final String id = DocumentsContract.getDocumentId(uri);
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return getDataColumn(contentUri, null, null);
            }else if ("com.android.providers.media.documents".equals(uri.getAuthority())){
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // Media document IDs have the form kind:number; only the number is used, to look
                // up the row in the external files table by _id.
                return getDataColumn(MediaStore.Files.getContentUri("external"), "_id=?", new String[]{split[1]});
            }
        }else{
            // Non-document content URIs are queried for their data column, while file URIs already
            // hold the path.
            if ("content".equalsIgnoreCase(uri.getScheme())){
                return getDataColumn(uri, null, null);
            }else if ("file".equalsIgnoreCase(uri.getScheme())){
                return uri.getPath();
            }
        }
        return null;
    }
    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows. The finally block closes the cursor even when the value is returned from inside the
     * try.
     */
    public String getDataColumn(Uri uri, String selection, String[] selectionArgs){
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {column};
        Cursor cursor = null;
        try{
            cursor = mainActivity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()){
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
    /**
     * Runs synchronously: reads the EXIF orientation, measures the image, decodes it (halved when
     * very large), turns it upright, scales it so the longer side equals maxpx, and writes a JPEG
     * to the cache under the current tmpIndex. On success it stores the file in files and marks
     * the row; any exception goes to saveError.
     */
    private void saveResizedJpeg(final Uri file) {
        // maxpx arrives as a string in the definition; a missing or non-numeric value throws
        // before the try, outside the catch below.
        final int maxpx = Integer.parseInt((String)paramDict.get("maxpx"));
        Bitmap bm = null;
        boolean error = false;
        InputStream inStream = null;
        try {

            inStream = mainActivity.getContentResolver().openInputStream(file);
            ExifInterface exif = null;
            // Above API 23 the EXIF data is read from the stream, a constructor available from API
            // 24; older versions need a filesystem path from getPathFromUri.
            if (Build.VERSION.SDK_INT > 23){
                exif = new ExifInterface(inStream);
                // The EXIF reader has consumed the stream, so the size is read from a fresh one.
                inStream.close();
                inStream = mainActivity.getContentResolver().openInputStream(file);
            }else{
                String path = getPathFromUri(file);
                exif = new ExifInterface(path);
            }
            // Images without an orientation tag count as normal and are not rotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the width and height without allocating pixels; the
            // stream has been read by then, so a fresh one is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inStream, null, options);
            inStream.close();
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            inStream = mainActivity.getContentResolver().openInputStream(file);
            options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha, which JPEG
            // output does not keep anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            // A sample size of 2 halves each side when either exceeds twice maxpx. With maxpx 800,
            // a 4000x3000 photo decodes at 2000x1500, while a 1500x1200 one decodes at full size.
            if (originalWidth > maxpx * 2 || originalHeight > maxpx * 2) {
                options.inSampleSize = 2;
                bm = BitmapFactory.decodeStream(inStream, null, options);
            } else {
                bm = BitmapFactory.decodeStream(inStream, null, options);
            }
            inStream.close();
            inStream = null;


            // Only the three plain rotations are applied; other orientation values, mirrored ones
            // included, leave the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:

                    Log.e("hoge", "orientation:90");
                    bm = rotate(bm, 90);

                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:

                    Log.e("hoge", "orientation:180");
                    bm = rotate(bm, 180);

                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:

                    Log.e("hoge", "orientation:270");
                    bm = rotate(bm, 270);

                    break;
            }

            // factor maps the longer side to maxpx. With maxpx 800, 2000x1500 gives 0.4 and
            // 800x600, and a portrait 1500x2000 gives 600x800. Smaller images are enlarged too:
            // 400x300 gives factor 2 and 800x600.
            float factor = maxpx*1.0f/bm.getWidth();
            if (bm.getWidth() < bm.getHeight()) factor = maxpx*1.0f/bm.getHeight();
            int newWidth = (int)(bm.getWidth() * factor);
            int newHeight = (int)(bm.getHeight() * factor);

            Bitmap b = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

            // One file per image row number, so tmpIndex 2 writes photo2.jpg, and choosing again
            // for the same row overwrites it.
            File savedFile = new File(mainActivity.getCacheDir() + "/tmp/photo" + tmpIndex + ".jpg");
            OutputStream outStream;
            try {
                File folder = new File(savedFile.getAbsolutePath()).getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                outStream = new FileOutputStream(savedFile.getAbsolutePath());

                // jpegcompression is a fraction string turned into a 0 to 100 quality; "0.8" gives
                // 80.
                b.compress(Bitmap.CompressFormat.JPEG, (int)(Float.parseFloat((String)paramDict.get("jpegcompression")) * 100), outStream);
                outStream.flush();
                outStream.close();
                outStream = null;

                error = false;
            } catch (IOException ioe) {
                Log.e("hoge", ioe.toString());
                saveError();
                error = true;
            }

            // Both bitmaps are released straight after compressing, as they are no longer needed
            // once the file is written.
            bm.recycle();
            bm = null;
            b.recycle();
            b = null;
            if (!error) {
                processing.setVisibility(View.INVISIBLE);
                mainActivity.back_locked = false;
                // tmpIndex - 1 turns the 1-based tag into a list index; the row's value text then
                // shows the photo as set.
                files.set(tmpIndex-1, savedFile);
                ((TextView)((LinearLayout)photos.get(tmpIndex-1)).findViewById(R.id.value)).setText("指定済み");
            }

        }catch (Exception e){
            Log.e("hoge",  e.toString());
            if (inStream != null) try { inStream.close(); } catch (IOException e2) {}
            saveError();
        }
    }
    /**
     * Rechecks the location permissions and returns quietly if either is missing. Otherwise it
     * stores the last known location, requests live updates, and starts a ten-second timer that
     * reports failure if no update has come.
     */
    public void onConnected(Bundle dataBundle) {
        if ((Build.VERSION.SDK_INT >= 23) && ((ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
            return;
        }

        // The last known location is only stored in the field; the row is written only from
        // onLocationChanged.
        if (LocationServices.FusedLocationApi.getLastLocation(mLocationClient) != null) {
            location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        }

        // The flag is raised before updates are requested, so the first update and the timer both
        // see the same state.
        notLocationUpdated = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        Handler handler = new Handler();
        // The runnable runs on the looper of the calling thread. If an update arrived first the
        // flag is false and the timer does nothing; otherwise gpsError tears the client down and
        // offers a retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notLocationUpdated) {
                    SOSDetailFragment.this.gpsError();
                }
            }
        }, 1000 * 10);


    }



    /**
     * Code 1 is the location request from tryGPS and code 3 the storage request made before the
     * camera. Only the first result is checked, which for code 1 is fine location. A denial of
     * location hides the processing overlay; a denial of storage does nothing further.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:  {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("hoge", "Connecting");
                    mLocationClient.connect();
                    toast = Toast.makeText(mainActivity, "位置情報取得中……", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    processing.setVisibility(View.INVISIBLE);
                }
                return;
            }
            case 3:  {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                return;
            }

            default: break;
        }
    }
    /**
     * Suspension is ignored; the ten-second timer still reports failure if no update arrives.
     */
    public void onConnectionSuspended(int flag) {

    }
    /**
     * The first update after connecting writes to the row, then updates stop and the client is
     * released, so a later attempt starts afresh.
     */
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        if (notLocationUpdated) {
            notLocationUpdated = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            mLocationClient.disconnect();
            mLocationClient = null;
            setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }
    /**
     * Each call builds a new high-accuracy request (1 s interval, 0.5 s fastest, no minimum
     * movement) and a new client, so a retry never reuses one already torn down. Without
     * permission it asks first, and connecting waits for the grant.
     */
    private void tryGPS() {
        processing.setVisibility(View.VISIBLE);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setSmallestDisplacement(0);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationClient = new GoogleApiClient.Builder(mainActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Missing either location permission on API 23 and above requests both with code 1;
        // onRequestPermissionsResult connects on a grant and hides the overlay on a denial.
        if ((Build.VERSION.SDK_INT >= 23) && ((ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        } else {
            mLocationClient.connect();
            toast = Toast.makeText(mainActivity, "位置情報取得中……", Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * Called by the timer, by a connection failure with no resolution, and indirectly by each
     * retry. It stops updates only when the client is connected, then disconnects and drops it
     * before offering a retry.
     */
    private void gpsError() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            mLocationClient.disconnect();
            mLocationClient = null;
        }

        // A single-entry list; tapping it runs tryGPS again, while the negative button just closes
        // the dialog.
        final CharSequence[] items = new CharSequence[] {
                parameters.get("retry")
        };

        processing.setVisibility(View.INVISIBLE);

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        alert.setTitle("位置情報取得失敗：位置情報サービス設定をご確認ください");
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    tryGPS();
                }
            }
        });
        alert.setNegativeButton((String)paramDict.get("cancel"), null);
        alert.show();
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mainActivity, 9000);
            } catch (IntentSender.SendIntentException ex) {
                // Ignore
            }
        } else {
            gpsError();
        }
    }
    /**
     * Writes the latitude and longitude into the items row at tmpIndex using %f, which prints six
     * decimals, so a latitude of 35.5 shows as 35.500000, then hides the overlay.
     */
    public void setLocation(LatLng latLng) {
        this.latLng = latLng;
        ((TextView)((LinearLayout)items.get(tmpIndex-1)).findViewById(R.id.value)).setText(String.format("緯度:%f\n経度:%f", this.latLng.latitude, this.latLng.longitude));
        processing.setVisibility(View.INVISIBLE);
    }
    /**
     * Walks dicts in order and raises one alert if any required row is empty; if none is, openMail
     * runs. fileIndex counts only image questions, which is how an image question finds its slot
     * in files.
     */
    private void tryToOpenMail() {

        boolean alert = false;
        int fileIndex = 0;
        for (int i = 0; i < dicts.size(); i++) {
            HashMap<String, Object> hm = (HashMap<String, Object>)dicts.get(i);
            if (hm.get("type").equals("image")) {
                if ("1".equals(hm.get("required")) && files.get(fileIndex) == null) {
                    alert = true;
                }
                fileIndex++;
            } else if ("1".equals(hm.get("required")) &&
                    ((hm.get("type").equals("GPS") || (hm.get("GPS") != null && hm.get("GPS").equals("1"))) &&
                            ((TextView)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString().equals("—") ||
                            (hm.get("type").equals("date") || (hm.get("date") != null && hm.get("date").equals("1"))) &&
                                    ((TextView)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString().equals("—") ||
                            (hm.get("type").equals("textarea") &&
                                    ((EditText)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString().equals("")) ||
                            (hm.get("type").equals("text") &&
                                    ((EditText)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString().equals("")) ||
                            (hm.get("type").equals("select") &&
                                    ((Spinner)((LinearLayout)items.get(i)).findViewById(R.id.spinner)).getSelectedItem().equals("—")) ||
                            (hm.get("type").equals("ym") &&
                                    ((Spinner)((LinearLayout)items.get(i)).findViewById(R.id.spinner)).getSelectedItem().equals("—")))){
                alert = true;
            }

        }

        // One alert covers any number of missing rows; the user must find the red labels.
        if (alert) {
            AlertDialog.Builder d = new AlertDialog.Builder(mainActivity).setTitle("赤字の項目は入力必須です。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            d.show();
        } else {
            openMail();
        }
    }
    /**
     * Sets a fixed mail app package, the recipient, the subject from the title label, a body built
     * from every answer, and the saved photos as streams, then opens a chooser. Failures from
     * starting the chooser are swallowed, and the overlay is hidden either way.
     */
    private void openMail() {
        Intent intent = new Intent();
        intent.setPackage("com.google.android.gm");
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // A single recipient address taken from the definition's "mail" value.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String)paramDict.get("mail")});
        intent.putExtra(Intent.EXTRA_SUBJECT, titleLabel.getText().toString());
        StringBuffer mailBody = new StringBuffer("");
        StringBuffer mainBody = new StringBuffer("");
        // Each answer becomes a full-width-bracketed description followed by its value; the
        // location entry puts a line break after the label because its value already spans two
        // lines. Image questions are skipped here and listed after the template below.
        for (int i = 0; i < dicts.size(); i++) {
            HashMap<String, Object> hm = (HashMap<String, Object>)dicts.get(i);
            if (hm.get("type").equals("GPS") || (hm.get("GPS") != null && hm.get("GPS").equals("1"))) {
                mainBody.append("【" + hm.get("description") + "】\n" + ((TextView)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString() +"\n\n");
            } else if (hm.get("type").equals("date") || (hm.get("date") != null && hm.get("date").equals("1"))) {
                mainBody.append("【" + hm.get("description") + "】" + ((TextView)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString() +"\n\n");
            } else if (hm.get("type").equals("textarea")) {
                mainBody.append("【" + hm.get("description") + "】" + ((EditText)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString() +"\n\n");
            } else if (hm.get("type").equals("text")) {
                mainBody.append("【" + hm.get("description") + "】" + ((EditText)((LinearLayout)items.get(i)).findViewById(R.id.value)).getText().toString() +"\n\n");
            } else if (hm.get("type").equals("select")) {
                mainBody.append("【" + hm.get("description") + "】" + ((Spinner)((LinearLayout)items.get(i)).findViewById(R.id.spinner)).getSelectedItem().toString() +"\n\n");
            } else if (hm.get("type").equals("ym")) {
                mainBody.append("【" + hm.get("description") + "】" + ((Spinner)((LinearLayout)items.get(i)).findViewById(R.id.spinner)).getSelectedItem().toString() +"\n\n");
            }
        }
        // The template's "%@" marker becomes Java's "%s", so String.format inserts the collected
        // answers. A template "Report:\n%@" gives "Report:\n" followed by every answer.
        mailBody.append(String.format(((String)paramDict.get("mail_comment")).replace("%@", "%s"), mainBody.toString()));
        int number = 0;
        // The label of each row with a saved photo is appended after the template, and number
        // counts them to decide whether attachments are needed.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null) {
                number++;
                mailBody.append("\n\n【" + ((TextView)((LinearLayout)photos.get(i)).findViewById(R.id.key)).getText().toString() + "】");
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, mailBody.toString());
        if (number == 0) {
            // Both branches declare plain text; the attachments travel in EXTRA_STREAM.
            intent.setType("text/plain");
        } else {
            intent.setType("text/plain");
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    Log.e("hoge",  files.get(i).toString());
                    // FileProvider builds content URIs for the cached files; the authority must
                    // match a provider in the manifest whose paths cover the cache tmp folder, or
                    // getUriForFile throws IllegalArgumentException.
                    uris.add(FileProvider.getUriForFile(mainActivity, "jp.selmetia.app.Selmetia0245.fileprovider", files.get(i)));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Read access is also granted to every activity that resolves the intent, in addition
            // to the read flag set on the intent.
            List<ResolveInfo> resInfoList = mainActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                for (int i = 0; i < uris.size(); i++) {
                    mainActivity.grantUriPermission(packageName, uris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }
        try {
            startActivity(Intent.createChooser(intent, (String)paramDict.get("sos_mailer")));
        } catch (Exception e) {

        }
        // Hidden here as well, because openMail ends the send path whether the chooser opened or
        // not.
        processing.setVisibility(View.INVISIBLE);
    }
    /**
     * Shows the storage error title from the parameters, hides the overlay, and releases the
     * activity's back lock, undoing what onActivityResult set before the save.
     */
    private void saveError() {
        AlertDialog.Builder d = new AlertDialog.Builder(mainActivity).setTitle((String)parameters.get("storageErrorTitle")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        d.show();
        processing.setVisibility(View.INVISIBLE);
        mainActivity.back_locked = false;
    }

    /**
     * Opening slides the new fragment in from the right and the old one out to the left; closing
     * reverses both. Other transitions fall back to the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
            if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {

                if (enter) {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                } else {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
                }
            } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
                if (enter) {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
                } else {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                }
            }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    /**
     * Locks for 500 ms through a Handler on the calling thread's looper. Guarded listeners return
     * early in that time, which stops double taps from opening two dialogs or pickers.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * Darkens the pressed image on touch down and restores the tint on release; returning false
     * lets the view's own click handling go on.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // app theme color
            ((ImageView)view).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
    /**
     * Stops a lookup that is still running when the fragment goes away; after a fix or gpsError
     * the client field is already null and nothing is done.
     */
    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }
}
