/*
 * Shows one child's pregnancy checklist as a list of category headers with their period rows, and
 * lets the user set, edit or clear a dated alert, a memo and a done flag for each row.
 * onCreateView reads the child record from childConfig.plist and the category catalogue from a
 * data file, flattens them into maternityArray, and builds an adapter whose row buttons open a
 * shared edit panel (datePickerView) or confirmation dialogs. Save and each dialog write into the
 * child map, which is the same object held in childArray; save() then writes the whole array back
 * and asks MainActivity to reschedule notifications. The row field carries the chosen position
 * from a row's button to the panel or dialog that finishes the action. setLock(), together with
 * mainActivity.locked, makes the handlers ignore taps for half a second after each action.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

/**
 * Depends on MainActivity for the container size, file names, the files directory, the shared tap
 * lock and modal navigation.
 */
public class MaternityListFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach. onCreateView reads from it on its first lines, so the fragment must be
     * attached before its view is created.
     */
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;
    /**
     * Values from the bundled asset plist. Only storageErrorTitle is read here.
     */
    private HashMap<String, String> parameters;
    /**
     * Values from the downloaded parameter data. The confirmRemove and maternityStatus dialog
     * messages are read from it.
     */
    private HashMap<String, Object> paramDict;
    /**
     * Menu code from the arguments. It picks the screen title and is passed on to the detail
     * screen.
     */
    private String viewCode;
    /**
     * Index into childArray taken from the arguments.
     */
    private int childID;
    /**
     * The shown child's record, taken by reference from childArray, so changes made here are what
     * save() writes. It holds the alert, memo and status maps. Each is keyed "m"+maternityID, and
     * its inner map takes periodID to a Date, String or Boolean. It also holds the m0 list of the
     * user's own entries.
     */
    private HashMap<String, Object> child;
    /**
     * Whole parsed contents of childConfig.plist. Every save writes all of it back.
     */
    private ArrayList<Object> childArray;
    private String childConfigPath;
    /**
     * The child's sex as stored. 1 and 2 choose the boy or girl label and filter the categories;
     * any other value shows as unknown.
     */
    private int sex;
    /**
     * Scale from the 320-wide base of the layouts to the real container width. For example, a
     * 720-pixel container gives 2.25, and sizes and text are multiplied by it.
     */
    private float factor;
    private int width;
    private int height;
    /**
     * The catalogue as read, with a synthetic その他 entry (ID "0") added at the end.
     */
    private ArrayList<Object> maternityArray0;
    /**
     * Flattened list the adapter shows. Each kept header is followed by its period rows, or, for
     * ID "0", by the user's m0 entries. Since the "0" header is last and new entries are appended,
     * the m0 entries form the tail of this list in m0's order; removing a custom entry depends on
     * that.
     */
    private ArrayList<Object> maternityArray;
    /**
     * Position of the row being edited or confirmed. -1 means nothing is selected, or the panel is
     * creating a new custom entry.
     */
    private int row;

    private TextView memoLabel;
    /**
     * Memo input in the edit panel, shared by every row that opens the panel.
     */
    private EditText memoTextField;
    private Button dateButton;
    private Button timeButton;
    /**
     * When checked, Save stores alertDate. When unchecked, Save removes any stored alert.
     */
    private ToggleButton alertSwitch;

    /**
     * Edit panel overlay. The add and set buttons show it; Save and Cancel hide it.
     */
    private FrameLayout datePickerView;
    /**
     * Date and time being edited in the panel. The date picker replaces only its day part and the
     * time picker only its clock part.
     */
    private  Date alertDate;

    /**
     * Fragment-level tap lock, held for 500 ms by setLock. Every handler also checks
     * mainActivity.locked.
     */
    private boolean locked = false;
    /**
     * Adapter over maternityArray. Save and the dialogs call notifyDataSetChanged on it after
     * changing the data.
     */
    private ArrayAdapter<Object> adapter = null;

    /**
     * Scales the views, wires the edit panel, loads all data, and builds the flattened list and
     * its adapter. A missing file or null lookup during loading goes to the catch at the end,
     * which closes the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maternity_list, container,false);

        // Every size below is multiplied by width/320 computed here, with 320 taken as the base
        // width of the layouts.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width / 320;

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height of the toolbar and information bar is scaled; the width keeps its layout
        // value.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)toolbar.getLayoutParams().height * factor)));

        final TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        // Text sizes are read back in pixels and multiplied. Each view is scaled once, here,
        // because scaling the same view again would compound.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        LinearLayout information = (LinearLayout)view.findViewById(R.id.information);
        information.setLayoutParams(new LinearLayout.LayoutParams(information.getLayoutParams().width, (int)((float)information.getLayoutParams().height * factor)));

        FrameLayout datePickerWindow = (FrameLayout)view.findViewById(R.id.date_picker_window);
        // The picker window is centred again after its height is scaled.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(datePickerWindow.getLayoutParams().width, (int)((float)datePickerWindow.getLayoutParams().height * factor));
        params.gravity = Gravity.CENTER;
        datePickerWindow.setLayoutParams(params);

        datePickerView = (FrameLayout)view.findViewById(R.id.date_picker_view);

        memoLabel = (TextView)view.findViewById(R.id.memo_label);
        memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);

        TextView alertLabel = (TextView)view.findViewById(R.id.alert_label);
        alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);

        TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);

        dateButton = (Button)view.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);
        // Opens a date picker seeded from alertDate. On confirm only the year, month and day
        // change, so the hour and minute already chosen are kept.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the fragment lock and the activity lock block the tap. The date and time
                // buttons don't take the lock themselves.
                if (locked) return;
                if (mainActivity.locked) return;

                final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        // The default time zone is used when reading, changing and formatting, so
                        // the button shows the same day the picker chose.
                        c.setTimeZone(TimeZone.getDefault());
                        c.setTime(alertDate);
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        alertDate = c.getTime();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        sdf.setTimeZone(TimeZone.getDefault());
                        // The button text is only for display. Save uses alertDate.
                        dateButton.setText(sdf.format(alertDate));
                    }
                };

                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getDefault());
                c.setTime(alertDate);
                // Picker months are zero-based like Calendar.MONTH, so the values pass straight
                // through.
                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity,
                        dateListener,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        timeButton = (Button)view.findViewById(R.id.timeButton);
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeButton.getTextSize() * factor);
        // Opens a 24-hour time picker seeded from alertDate. On confirm only the clock part
        // changes.
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                if (mainActivity.locked) return;

                final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeZone(TimeZone.getDefault());
                        c.setTime(alertDate);
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed, so a chosen 09:30 is stored as
                        // exactly 09:30:00.000.
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);

                        alertDate = c.getTime();

                        // This formatter uses the default zone without setting it, which matches
                        // the calendar above.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        timeButton.setText(sdf.format(alertDate));
                    }
                };

                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getDefault());
                c.setTime(alertDate);

                // The final true requests a 24-hour clock, matching the HH:mm button text.
                TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity,
                        timeListener,
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        true);
                timePickerDialog.show();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
        // Closes the panel without changing any data, and clears the selection.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                if (mainActivity.locked) return;

                // The lock is taken before acting, so a quick second tap is ignored for 500 ms.
                setLock();

                datePickerView.setVisibility(View.INVISIBLE);
                row = -1;
            }
        });

        Button saveButton = (Button)view.findViewById(R.id.saveButton);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        // Commits the panel to the data. A custom entry keeps the memo and alert inside its own
        // map; a catalogue period writes them into the child's per-category maps.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                if (mainActivity.locked) return;

                setLock();

                HashMap<String, Object> obj;

                // row -1 means the panel came from the add button, so a new custom entry is built.
                // Otherwise the adapter item at row is edited in place.
                if (row == -1) obj = new HashMap();
                else obj = (HashMap<String, Object>)adapter.getItem(row);

                // Entries with no ID or ID "0" are custom ones. Setting the ID and name here makes
                // a new entry look like the m0 rows that loading prepared.
                if (obj.get("maternityID") == null || obj.get("maternityID").equals("0")) {
                    obj.put("maternityID", "0");
                    obj.put("maternityName", "その他");
                    obj.put("memo", memoTextField.getText().toString());

                    // Unchecking the switch removes the key, and the row then shows no alert.
                    if (alertSwitch.isChecked()) obj.put("alert", alertDate);
                    else obj.remove("alert");

                    // Only new entries are appended. They go to both m0, which is saved, and
                    // maternityArray, which is shown. An edited entry is already in both, because
                    // loading put the same map object into each.
                    if (row == -1) {
                        ((ArrayList<Object>)child.get("m0")).add(obj);
                        maternityArray.add(obj);
                    }
                } else {
                    // The alert lives at child.alert["m"+maternityID][periodID]. For example,
                    // maternityID "3" and periodID "2" use the key m3 and then 2. Loading created
                    // that inner map for each shown category.
                    if (alertSwitch.isChecked()) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + obj.get("maternityID"))).put((String) obj.get("periodID"), alertDate);
                    else ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + obj.get("maternityID"))).remove((String) obj.get("periodID"));

                    ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + obj.get("maternityID"))).put((String) obj.get("periodID"), memoTextField.getText().toString());
                }

                // Writes everything and reschedules notifications before the list is refreshed.
                save();

                row = -1;
                // Rebuilds the visible rows so the new alert and memo text appears.
                adapter.notifyDataSetChanged();

                datePickerView.setVisibility(View.INVISIBLE);
            }
        });

        TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);

        TextView birthdayLabel = (TextView)view.findViewById(R.id.birthday_label);
        birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);

        final Button addAlertButton = (Button)view.findViewById(R.id.add_alert_button);
        addAlertButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addAlertButton.getTextSize() * factor);
        // Opens the panel for a new custom entry, with the switch on and a default time at the
        // next full hour.
        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                if (mainActivity.locked) return;

                setLock();

                row = -1;
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getDefault());
                // Next full hour: at 14:37 this gives 15:00; at 23:20 Calendar rolls over to 00:00
                // the next day.
                c.add(Calendar.HOUR_OF_DAY, 1);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                alertDate = c.getTime();

                alertSwitch.setChecked(true);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                sdf.setTimeZone(TimeZone.getDefault());
                dateButton.setText(sdf.format(alertDate));

                sdf = new SimpleDateFormat("HH:mm");
                timeButton.setText(sdf.format(alertDate));

                // The memo is cleared because the panel's views are shared by every edit.
                memoTextField.setText("");

                // setChecked only notifies its listener when the value changes, so setSwitch is
                // called here as well to bring the buttons in line either way.
                setSwitch();

                datePickerView.setVisibility(View.VISIBLE);
            }
        });

        memoTextField = (EditText)view.findViewById(R.id.memoTextField);
        // Hides the keyboard on Done or Enter and returns true, so every editor action counts as
        // handled. When actionId is not DONE and event is null, getKeyCode throws, and the empty
        // catch ignores it.
        memoTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // キーボードを閉じる
                        InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e){
                }
                return true;
            }
        });

        alertSwitch = (ToggleButton)view.findViewById(R.id.alertSwitch);
        // Keeps the date and time buttons enabled and coloured to match the switch.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSwitch();
            }
        });

        final Button backButton = (Button) view.findViewById(R.id.back_button);

        // The back arrow is the right-arrow image turned 180 degrees. It is then recoloured with
        // SRC_IN, so its opaque pixels take the same colour value that onTouch uses.
        Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);

        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        Canvas myCanvas = new Canvas(bmp);
        myCanvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), bmp);
        // The drawn size is a third of the bitmap's pixel size times factor. For example, a
        // 60-pixel image at factor 2 is drawn 40 pixels wide.
        d.setBounds(0, 0, (int)((float)bmp.getWidth() * factor / 3), (int)((float)bmp.getHeight() * factor / 3));

        backButton.setCompoundDrawables(d, null, null, null);
        // Width and padding are scaled; the height fills the toolbar.
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)((float)backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)((float)backButton.getPaddingLeft() * factor), 0, (int)((float)backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        // Kept in a local because inside the listener, this refers to the listener.
        final Fragment fragment = this;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes through MainActivity's modal stack. Changes have already been written
                // when they were confirmed, so nothing is saved here.
                mainActivity.removeModal(fragment);
            }
        });

        // Maps logical keys such as data:menu to file names in the app's files directory.
        fileNames = mainActivity.fileNames;

        Bundle bundle = getArguments();
        // The arguments must have been set by whoever created this fragment. These reads sit
        // outside both try blocks below.
        viewCode = bundle.getString("viewCode");

        childID = bundle.getInt("childID");

        AssetManager assetManager = getResources().getAssets();

        try {
            // A failure to read the bundled parameters is only printed. parameters then stays
            // null, and only showStorageError reads it.
            parameters = (HashMap<String, String>) new PlistParser().parse(assetManager.open("plist/Parameters.plist"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // From here on, a missing file or a null lookup jumps to the catch at the end.
            paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));

            ArrayList<Object> menus = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

            // The title comes from the menu entry whose code equals viewCode. If several match,
            // the last one wins; if none match, the layout's text stays.
            for (int i = 0; i < menus.size(); i++)
                if (((String) ((HashMap<String, Object>) menus.get(i)).get("code")).equals(viewCode)) titleLabel.setText((String) ((HashMap<String, Object>) menus.get(i)).get("name"));

            Log.e("hoge", "1");

            childConfigPath = "childConfig.plist";
            childArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));

            // child is the same map object that childArray holds, so edits to it are what save()
            // later writes.
            child = (HashMap<String, Object>) childArray.get(childID);

            // The three per-category maps are created when missing, so later "m"+ID lookups can
            // rely on them. Their inner maps are made in the loop below.
            if (child.get("alert") == null) child.put("alert", new HashMap<String, Object>());
            if (child.get("memo") == null) child.put("memo", new HashMap<String, Object>());
            if (child.get("status") == null) child.put("status", new HashMap<String, Object>());

            // A missing sex counts as 0, shown as unknown.
            sex = child.get("sex") != null ? (int)child.get("sex") : 0;

            // Shows the name, a full-width space, and a girl, boy or unknown label for 2, 1 or any
            // other value.
            nameLabel.setText((String) child.get("name") + "　" + (sex == 2 ? "女の子" : sex == 1 ? "男の子" : "性別不明"));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            sdf.setTimeZone(TimeZone.getDefault());
            // birthday holds the due date. The period dates below are also counted from it.
            birthdayLabel.setText(sdf.format((Date) child.get("birthday")) + "出産予定");

            maternityArray0 = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/maternity2")));

            // The synthetic other category has ID "0" and no sex key. It therefore passes the sex
            // filter, comes last, and its user entries end the list.
            HashMap<String, String> other = new HashMap<>();
            other.put("maternity", "その他");
            other.put("maternityID", "0");
            maternityArray0.add(other);

            maternityArray = new ArrayList();

            for (int i = 0; i < maternityArray0.size(); i++) {
                HashMap<String, Object> obj = (HashMap<String, Object>) maternityArray0.get(i);
                // Sex filter: an entry with no sex or sex "0" is kept for every child, and any
                // other only when it equals the child's. For example, for a child with sex 1, an
                // entry with sex "2" is skipped and one with "1" is kept.
                if (obj.get("sex") != null && !((String) obj.get("sex")).equals("0") && Integer.parseInt((String) obj.get("sex"), 10) != sex) continue;

                maternityArray.add(obj);

                if (obj.get("maternityID").equals("0")) {
                    // The m0 list is created on first use, so Save can append to it later.
                    if (child.get("m0") == null) child.put("m0", new ArrayList());

                    for (int j = 0; j < ((ArrayList<Object>) child.get("m0")).size(); j++) {
                        HashMap<String, Object> obj2 = (HashMap<String, Object>) ((ArrayList<Object>) child.get("m0")).get(j);
                        // Setting the ID and name on each stored entry lets the adapter and Save
                        // treat it as a custom row. These are the same maps as in m0, so the added
                        // keys are also saved.
                        obj2.put("maternityID", obj.get("maternityID"));
                        obj2.put("maternityName", obj.get("maternity"));

                        maternityArray.add(obj2);
                    }
                } else {
                    ArrayList<HashMap<String, String>> periods = (ArrayList<HashMap<String, String>>) obj.get("periods");

                    // The inner alert, memo and status maps are created per kept category, so each
                    // shown period has maps to read and write.
                    if (((HashMap<String, Object>) child.get("alert")).get("m" + obj.get("maternityID")) == null)
                        ((HashMap<String, Object>) child.get("alert")).put("m" + obj.get("maternityID"), new HashMap<String, Object>());

                    if (((HashMap<String, Object>) child.get("memo")).get("m" + obj.get("maternityID")) == null)
                        ((HashMap<String, Object>) child.get("memo")).put("m" + obj.get("maternityID"), new HashMap<String, String>());

                    if (((HashMap<String, Object>) child.get("status")).get("m" + obj.get("maternityID")) == null)
                        ((HashMap<String, Object>) child.get("status")).put("m" + obj.get("maternityID"), new HashMap<String, Boolean>());

                    for (int j = 0; j < periods.size(); j++) {
                        Log.e("hoge", obj.toString());
                        // Each period is copied, so adding the ID and name leaves the parsed
                        // catalogue entry unchanged. Periods marked hidden "1" are left out of the
                        // list.
                        HashMap<String, Object> obj2 = new HashMap(periods.get(j));
                        if (obj2.get("hidden") != null && obj2.get("hidden").equals("1")) continue;
                        obj2.put("maternityID", obj.get("maternityID"));
                        obj2.put("maternityName", obj.get("maternity"));

                        maternityArray.add(obj2);
                    }
                }
            }

            row = -1;

            final ListView maternityListView = (ListView)view.findViewById(R.id.maternity_list_view);
            // Layout resource 0 is passed because getView inflates its own layouts.
            maternityListView.setAdapter(adapter = new ArrayAdapter<Object>(mainActivity, 0, (ArrayList<Object>)maternityArray) {
                @Override
                public boolean isEnabled(int position) {
                    // Only headers other than ID "0" are clickable. Period and custom rows have no
                    // maternity key, and the その他 header is excluded by its ID.
                    return ((HashMap<String, String>) getItem(position)).get("maternity") != null && !((HashMap<String, String>) getItem(position)).get("maternityID").equals("0");
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    HashMap<String, Object> obj = (HashMap<String, Object>) getItem(position);
                    // Rows without a maternity key are periods or custom entries; headers carry
                    // one.
                    boolean period = obj.get("maternity") == null;

                    // Custom entries (ID "0") use maternity_period_cell, catalogue periods use
                    // period_cell, and headers use maternity_cell.
                    int resource = period ? obj.get("maternityID").equals("0") ? R.layout.maternity_period_cell : R.layout.period_cell : R.layout.maternity_cell;

                    // A recycled view is reused only when its id equals the chosen layout's
                    // resource id. Otherwise a new one is inflated and its text scaled, so scaling
                    // happens only once per inflated view.
                    if (convertView == null || convertView.getId() != resource) {
                        convertView = mainActivity.getLayoutInflater().inflate(resource, null);

                        if (period) {
                            if (obj.get("maternityID").equals("0")) {
                                final Button removeButton0 = (Button)convertView.findViewById(R.id.remove_button);
                                removeButton0.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton0.getTextSize() * factor);

                                Button setButton0 = (Button)convertView.findViewById(R.id.set_button);
                                setButton0.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton0.getTextSize() * factor);

                                TextView alertLabel0 = (TextView)convertView.findViewById(R.id.alert_label);
                                alertLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel0.getTextSize() * factor);

                                TextView memoLabel0 = (TextView)convertView.findViewById(R.id.memo_label);
                                memoLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel0.getTextSize() * factor);

                                // Row heights of 55, 85 and 44 are on the 320-wide base and
                                // multiplied by factor. For example, at factor 2 a period row is
                                // 170 pixels high.
                                convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(55 * factor)));
                            } else {
                                final Button statusButton = (Button)convertView.findViewById(R.id.status_button);
                                statusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusButton.getTextSize() * factor);

                                final Button removeButton = (Button)convertView.findViewById(R.id.remove_button);
                                removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);

                                final Button setButton = (Button)convertView.findViewById(R.id.set_button);
                                setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);

                                TextView nameLabel = (TextView)convertView.findViewById(R.id.name_label);
                                nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
                                nameLabel.setText((String)obj.get("name"));

                                TextView alertLabel = (TextView)convertView.findViewById(R.id.alert_label);
                                alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);

                                TextView memoLabel = (TextView)convertView.findViewById(R.id.memo_label);
                                memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);

                                TextView periodLabel = (TextView)convertView.findViewById(R.id.period_label);
                                periodLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, periodLabel.getTextSize() * factor);

                                convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(85 * factor)));
                            }
                        } else {
                            TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
                            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);

                            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(44 * factor)));
                        }
                    }

                    // Binding runs on every call, for new and reused views alike, so the text and
                    // listeners always reflect the current data and position.
                    if (period) {
                        if (obj.get("maternityID").equals("0")) {
                            final Button removeButton0 = (Button)convertView.findViewById(R.id.remove_button);
                            final Button setButton0 = (Button)convertView.findViewById(R.id.set_button);
                            final TextView alertLabel0 = (TextView)convertView.findViewById(R.id.alert_label);
                            final TextView memoLabel0 = (TextView)convertView.findViewById(R.id.memo_label);

                            // An empty or missing memo shows a grey placeholder.
                            if (obj.get("memo") == null || obj.get("memo").equals("")) {
                                memoLabel0.setText("メモ");
                                memoLabel0.setTextColor(Color.LTGRAY);
                            } else {
                                memoLabel0.setText((String) obj.get("memo"));
                                memoLabel0.setTextColor(Color.BLACK);
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            sdf.setTimeZone(TimeZone.getDefault());

                            alertLabel0.setText("アラート: " + (obj.get("alert") != null ? sdf.format(obj.get("alert")) : "未設定"));
                            // The alert text is grey when unset or already past (the current time
                            // is later than the alert), and black while the alert is still to
                            // come.
                            alertLabel0.setTextColor((obj.get("alert") == null || new Date().compareTo((Date) obj.get("alert")) > 0) ? Color.LTGRAY : Color.BLACK);

                            // Removes a custom entry after confirmation, from both m0 and the
                            // shown list.
                            removeButton0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (locked) return;
                                    if (mainActivity.locked) return;

                                    setLock();

                                    // row holds the position until the dialog is answered; both
                                    // buttons reset it to -1.
                                    row = position;

                                    new AlertDialog.Builder(mainActivity).setMessage((String) paramDict.get("confirmRemove")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // The m0 entries are the tail of maternityArray in the
                                        // same order, so the m0 index is row minus the number of
                                        // rows before them. For example, with 10 rows and 3 custom
                                        // entries, row 8 maps to 8 − 7 = 1. m0 has to be shrunk
                                        // first, because the formula needs maternityArray's size
                                        // before its own remove.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ArrayList<Object>) child.get("m0")).remove(row - (maternityArray.size() - (((ArrayList<Object>) child.get("m0")).size())));
                                            maternityArray.remove(row);

                                            save();

                                            adapter.notifyDataSetChanged();
                                            row = -1;
                                        }
                                    }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            row = -1;
                                        }
                                    }).show();
                                }
                            });

                            // Opens the panel for an existing custom entry.
                            setButton0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (locked) return;
                                    if (mainActivity.locked) return;

                                    setLock();

                                    row = position;

                                    HashMap<String, Object> obj = (HashMap<String, Object>)adapter.getItem(row);

                                    // An existing alert is edited with the switch on. Otherwise a
                                    // next-full-hour default is offered with the switch off, so
                                    // saving without turning it on stores no alert.
                                    if (obj.get("alert") != null) {
                                        alertDate = (Date)obj.get("alert");
                                        alertSwitch.setChecked(true);
                                    } else {
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeZone(TimeZone.getDefault());
                                        c.add(Calendar.HOUR_OF_DAY, 1);
                                        c.set(Calendar.MINUTE, 0);
                                        c.set(Calendar.SECOND, 0);
                                        c.set(Calendar.MILLISECOND, 0);
                                        alertDate = c.getTime();

                                        alertSwitch.setChecked(false);
                                    }

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                    sdf.setTimeZone(TimeZone.getDefault());
                                    dateButton.setText(sdf.format(alertDate));

                                    sdf = new SimpleDateFormat("HH:mm");
                                    timeButton.setText(sdf.format(alertDate));

                                    memoTextField.setText((String)obj.get("memo"));

                                    setSwitch();

                                    datePickerView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // Binds a catalogue period: its name, standard date, alert, memo and
                            // done flag, plus its three buttons.
                            final Button statusButton = (Button)convertView.findViewById(R.id.status_button);
                            final Button removeButton = (Button)convertView.findViewById(R.id.remove_button);
                            final Button setButton = (Button)convertView.findViewById(R.id.set_button);
                            final TextView nameLabel = (TextView)convertView.findViewById(R.id.name_label);
                            final TextView periodLabel = (TextView)convertView.findViewById(R.id.period_label);
                            final TextView alertLabel = (TextView)convertView.findViewById(R.id.alert_label);
                            final TextView memoLabel = (TextView)convertView.findViewById(R.id.memo_label);

                            nameLabel.setText((String)obj.get("name"));

                            Calendar c = Calendar.getInstance();
                            c.setTimeZone(TimeZone.getDefault());

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                            sdf.setTimeZone(TimeZone.getDefault());

                            c.setTime((Date) child.get("birthday"));
                            // Standard date = due date + week1×7 − 280 days, so week 40 is the due
                            // date itself. For example, week1 "12" gives 84 − 280 = 196 days
                            // before it.
                            c.add(Calendar.DATE, Integer.parseInt((String) obj.get("week1"), 10) * 7 - 280);

                            String str;
                            // week2 sets the span as week2 − week1 + 1. Weeks 12 to 15 read
                            // "から4週間" (for 4 weeks), equal weeks read "頃" (around), and an empty
                            // week2 adds nothing.
                            if (!((String) obj.get("week2")).equals("")) {
                                int weeks = Integer.parseInt((String) obj.get("week2"), 10) - Integer.parseInt((String) obj.get("week1"), 10) + 1;
                                str = weeks > 1 ? "から" + weeks + "週間" : "頃";
                            } else {
                                str = "";
                            }
                            periodLabel.setText("標準的な時期: " + sdf.format(c.getTime()) + str);

                            boolean alert = false;
                            // Looks up child.alert["m"+maternityID][periodID], whose inner map was
                            // created during loading.
                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID")) != null) {
                                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                Date date = (Date) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID"));
                                alertLabel.setText("アラート: " + sdf.format(date));
                                alertLabel.setTextColor((new Date().compareTo(date) > 0) ? Color.LTGRAY : Color.BLACK);
                                alert = true;
                            } else {
                                alertLabel.setText("アラート: 未設定");
                                alertLabel.setTextColor(Color.LTGRAY);
                            }

                            boolean memo = false;
                            // A memo counts only when present and not empty.
                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID")) != null
                                    && !((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID"))).equals("")) {
                                memoLabel.setText((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID")));
                                memoLabel.setTextColor(Color.BLACK);
                                memo = true;
                            } else {
                                memoLabel.setText("メモ");
                                memoLabel.setTextColor(Color.LTGRAY);
                            }

                            // A stored true shows 済 (done) in magenta; a missing or false value
                            // shows 未 (not done) in the tint colour.
                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID")) != null && (Boolean)((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID"))) {
                                statusButton.setText("済");
                                statusButton.setTextColor(Color.MAGENTA);
                            } else {
                                statusButton.setText("未");
                                statusButton.setTextColor(MaternityListFragment.this.getResources().getColor(R.color.tint));
                            }

                            // Remove is offered when either an alert or a memo is set
                            removeButton.setVisibility((alert || memo) ? View.VISIBLE : View.INVISIBLE);

                            // Offered only when an alert or memo exists. After confirmation it
                            // clears them.
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (locked) return;
                                    if (mainActivity.locked) return;

                                    setLock();

                                    row = position;

                                    new AlertDialog.Builder(mainActivity).setMessage((String) paramDict.get("confirmRemove")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            HashMap<String, Object> obj = (HashMap<String, Object>) maternityArray.get(row);

                                            // Clears both the alert and the memo for this period
                                            // and saves. The done flag is kept.
                                            removeAlert((String) obj.get("maternityID"), (String) obj.get("periodID"));

                                            adapter.notifyDataSetChanged();
                                            row = -1;
                                        }
                                    }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            row = -1;
                                        }
                                    }).show();
                                }
                            });

                            // Opens the panel for a catalogue period, loaded with its stored alert
                            // and memo or with defaults.
                            setButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (locked) return;
                                    if (mainActivity.locked) return;

                                    setLock();

                                    row = position;

                                    HashMap<String, Object> obj = (HashMap<String, Object>)maternityArray.get(row);

                                    boolean alert = false;
                                    // The alert is read from
                                    // child.alert["m"+maternityID][periodID], with each level
                                    // checked for null.
                                    if (((HashMap<String, Object>) child.get("alert")).get("m" + obj.get("maternityID")) != null
                                            && ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + obj.get("maternityID"))).get(obj.get("periodID")) != null) {
                                        alertDate = (Date) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + obj.get("maternityID"))).get(obj.get("periodID"));
                                        alert = true;
                                    } else {
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeZone(TimeZone.getDefault());
                                        c.setTime((Date) child.get("birthday"));
                                        // The default alert is one week before the standard date,
                                        // at 09:00, using −287 instead of −280 days. For example,
                                        // week1 "12" gives 203 days before the due date.
                                        c.add(Calendar.DATE, Integer.parseInt((String) obj.get("week1"), 10) * 7 - 287);
                                        c.set(Calendar.HOUR_OF_DAY, 9);
                                        c.set(Calendar.MINUTE, 0);
                                        c.set(Calendar.SECOND, 0);
                                        c.set(Calendar.MILLISECOND, 0);
                                        alertDate = c.getTime();
                                    }

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                    sdf.setTimeZone(TimeZone.getDefault());
                                    dateButton.setText(sdf.format(alertDate));

                                    sdf = new SimpleDateFormat("HH:mm");
                                    timeButton.setText(sdf.format(alertDate));

                                    boolean memo = false;

                                    // With no stored memo the field is emptied, since it still
                                    // holds whatever the last edit left.
                                    if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + obj.get("maternityID"))).get(obj.get("periodID")) != null) {
                                        memoTextField.setText((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + obj.get("maternityID"))).get(obj.get("periodID")));
                                        memo = true;
                                    } else {
                                        memoTextField.setText("");
                                    }

                                    // Unchecked only when there is no alert but a memo exists.
                                    // With an existing alert, or with neither an alert nor a
                                    // memo, the switch starts checked.
                                    alertSwitch.setChecked(alert || !memo);

                                    setSwitch();

                                    datePickerView.setVisibility(View.VISIBLE);
                                }
                            });

                            // Toggles the done flag after a confirmation dialog.
                            statusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (locked) return;
                                    if (mainActivity.locked) return;

                                    setLock();

                                    row = position;

                                    final HashMap<String, Object> obj = (HashMap<String, Object>) maternityArray.get(row);

                                    new AlertDialog.Builder(mainActivity).setMessage((String) paramDict.get("maternityStatus")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            HashMap<String, Object> obj = (HashMap<String, Object>) maternityArray.get(row);

                                            boolean status = false;

                                            // A missing status counts as not done, so the first
                                            // confirm stores true and the next one flips it back
                                            // to false.
                                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID")) != null && (Boolean) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get("m" + (String) obj.get("maternityID"))).get((String) obj.get("periodID")))
                                                status = true;

                                            ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get("m" + (String) obj.get("maternityID"))).put((String) obj.get("periodID"), new Boolean(!status));

                                            adapter.notifyDataSetChanged();

                                            save();

                                            row = -1;
                                        }
                                    }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            row = -1;
                                        }
                                    }).show();
                                }
                            });
                        }
                    } else {
                        // Binds a header: its category name and the arrow that marks it as
                        // clickable.
                        final TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
                        textLabel.setText((String)obj.get("maternity"));

                        final ImageView rightArrow = (ImageView)convertView.findViewById(R.id.right_arrow);
                        // The arrow is hidden on the その他 header, which isEnabled also makes
                        // unclickable.
                        rightArrow.setVisibility(obj.get("maternity").equals("その他") ? View.INVISIBLE : View.VISIBLE);
                    }

                    return convertView;
                }
            });

            // Opens the detail screen for a header row.
            maternityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked) return;
                    if (mainActivity.locked) return;

                    setLock();

                    // Only enabled rows are delivered here, so obj is a category header. It is
                    // passed whole as the "vaccine" argument, together with pushed=true and the
                    // menu's viewCode.
                    HashMap<String, Object> obj = (HashMap<String, Object>) maternityListView.getItemAtPosition(position);

                    Fragment fragment = new VaccineDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("vaccine", obj);
                    bundle.putBoolean("pushed", true);
                    bundle.putString("viewCode", viewCode);
                    fragment.setArguments(bundle);
                    mainActivity.addModal(fragment);
                }
            });
        } catch (FileNotFoundException | NullPointerException e) {
            // Without the child or the list nothing here can be shown or saved, so the screen
            // says so and closes.
            mainActivity.showReadError();
            mainActivity.removeModal(this);
        }
        return view;
    }

    /**
     * Each level is null-checked, so an ID with no stored maps is skipped, and removing a missing
     * periodID does nothing. The caller refreshes the list.
     */
    private void removeAlert(String maternityID, String periodID) {
        if (child.get("alert") != null && ((HashMap<String, Object>) child.get("alert")).get("m" + maternityID) != null) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get("m" + maternityID)).remove(periodID);
        if (child.get("memo") != null && ((HashMap<String, Object>) child.get("memo")).get("m" + maternityID) != null) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get("m" + maternityID)).remove(periodID);

        save();
    }

    /**
     * Enables and tints the date and time buttons when the switch is on; greys and disables them
     * when it is off.
     */
    private void setSwitch() {
        if (alertSwitch.isChecked()) {
            dateButton.setTextColor(getResources().getColor(R.color.tint));
            timeButton.setTextColor(getResources().getColor(R.color.tint));
            dateButton.setEnabled(true);
            timeButton.setEnabled(true);
        } else {
            dateButton.setTextColor(Color.LTGRAY);
            timeButton.setTextColor(Color.LTGRAY);
            dateButton.setEnabled(false);
            timeButton.setEnabled(false);
        }
    }

    /**
     * Writes the whole childArray, not only this child, to childConfigPath. On success
     * MainActivity reschedules local notifications so alert changes take effect; on failure a
     * dialog is shown, and the in-memory changes remain.
     */
    private void save() {
        if (!new PlistWriter().write(mainActivity, childArray, childConfigPath)) showStorageError();
        else mainActivity.setLocalNotifications();
    }

    /**
     * Shows a title-only dialog, using the bundled parameters; OK just closes it.
     */
    private void showStorageError() {
        new AlertDialog.Builder(mainActivity).setTitle((String)parameters.get("storageErrorTitle")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    /**
     * Opening slides this screen in from the right and the previous one out to the left, and
     * closing reverses that. Other transitions use the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right);
            else return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_left);
            else return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_right);
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Sets locked now and clears it 500 ms later through a Handler on the calling thread's looper.
     * Every handler that checks locked ignores taps in between.
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * The activity is cast to MainActivity, so attaching to any other activity type throws here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mainActivity = (MainActivity) activity;
    }

    /**
     * Darkens an ImageView with a translucent black filter on press and restores the tint colour
     * on release. v must be an ImageView, or the cast throws. Returning false lets normal click
     * handling continue.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
        }

        return false;
    }
}
