/*
 * Shows one child's vaccination list from plist data files and lets the user set an alert, a memo
 * and a done status for each vaccination period, writing the result back to the child config file.
 * onCreateView loads the parameters, menu, child config and vaccine data. It flattens the vaccines
 * that match the child's sex into one list: a header row for each vaccine, followed by its visible
 * period rows, and user-made entries under vaccine ID "0". That list is bound through an anonymous
 * ArrayAdapter. The fields row and alertDate connect a row's set button to the shared picker
 * panel, whose save button writes into the child map. Each confirmed edit ends in save(), which
 * rewrites the whole childArray and refreshes notifications.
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
import android.widget.ImageButton;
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

public class VaccineListFragment extends Fragment implements View.OnTouchListener {

    private int width;
    private int height;
    /**
     * Every size is scaled by factor, which is the container width divided by 320, the width the
     * layout sizes assume. For example, a 640-pixel container gives factor 2.0, so a 44-unit row
     * becomes 88 pixels.
     */
    private float factor;

    /**
     * Set by setLock and cleared 500 ms later. Every edit handler returns early while either this
     * flag or the activity's lock is set, which stops double taps from opening two dialogs or
     * editing twice.
     */
    private boolean locked = false;
    /**
     * Index into vaccineArray of the row being edited or awaiting confirmation. A value of -1
     * means no row; when the save button sees -1, it creates a new vaccine-ID "0" entry instead of
     * updating a row.
     */
    private int row;
    private ToggleButton alertSwitch;
    private Button dateButton;
    private Button timeButton;
    private EditText memoTextField;
    private FrameLayout datePickerView;
    private TextView detailLabel;
    private TextView memoLabel;
    /**
     * Date and time shown in the picker panel. The date and time dialogs each replace only their
     * own fields of this value, and the save button stores it as the alert.
     */
    private Date alertDate;

    private int childID;
    private int sex;
    /**
     * The map at index childID inside childArray, not a separate copy, so changes made through
     * child are written out whenever childArray is saved.
     */
    private HashMap<String, Object> child;
    private ArrayList<Object> childArray;
    /**
     * The full vaccine list from the data file with a "0" entry appended. vaccineArray is the
     * filtered, flattened list the adapter shows; it holds the same map objects plus the child's
     * own "v0" maps.
     */
    private ArrayList<Object> vaccineArray0;
    private ArrayList<Object> vaccineArray;
    private ArrayAdapter<Object> adapter = null;

    private String childConfigPath;
    private HashMap<String, String> fileNames;
    /**
     * Messages read from the downloaded parameter file; confirmRemove and vaccineStatus supply the
     * texts of the confirmation dialogs.
     */
    private HashMap<String, Object> paramDict;
    /**
     * Texts bundled in the app's assets; showStorageError takes its title from here.
     */
    private HashMap<String, String> parameters;

    /**
     * Menu code passed in the arguments. It selects the title from the menu file and is forwarded
     * to the fragments this one opens.
     */
    private String viewCode;
    private MainActivity mainActivity;

    /**
     * Builds and scales the whole screen, then loads all data inside one try block. A missing file
     * or a null value anywhere in that block ends in the read-error path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vaccine_list, container, false);
        // Reads the container's current pixel size, so the container must already be laid out; a
        // width of 0 would give a factor of 0 and collapse every scaled size.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.0f;

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width from the layout is kept.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        LinearLayout information = (LinearLayout)view.findViewById(R.id.information);
        information.setLayoutParams(new LinearLayout.LayoutParams(information.getLayoutParams().width, (int)(information.getLayoutParams().height * factor)));

        FrameLayout datePickerWindow = (FrameLayout)view.findViewById(R.id.date_picker_window);
        // The picker window is scaled in height and centred inside the overlay, datePickerView.
        // The overlay stays invisible until a set or add button shows it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(datePickerWindow.getLayoutParams().width, (int)(datePickerWindow.getLayoutParams().height * factor));
        params.gravity = Gravity.CENTER;
        datePickerWindow.setLayoutParams(params);
        datePickerView = (FrameLayout)view.findViewById(R.id.date_picker_view);

        detailLabel = (TextView)view.findViewById(R.id.detail_label);
        detailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailLabel.getTextSize() * factor);

        memoLabel = (TextView)view.findViewById(R.id.memo_label);
        memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);

        TextView alertLabel = (TextView)view.findViewById(R.id.alert_label);
        alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);

        TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);

        dateButton = (Button)view.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);
        // Opens a system date dialog seeded from alertDate, so alertDate must already be set. Each
        // button that shows the panel assigns it first.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker view, int year, int month,int day) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        // Starting from alertDate keeps its hour and minute, so choosing a new day
                        // does not reset the time. Calendar.MONTH and the dialog's month are both
                        // zero-based, so the value is used as given.
                        calendar.setTime(alertDate);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        alertDate = calendar.getTime();
                        // Only the button text and alertDate change here; nothing is stored until
                        // the save button is pressed.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        dateButton.setText(dateFormat.format(alertDate));
                    }
                };

                Calendar defaultCal = Calendar.getInstance();
                defaultCal.setTimeZone(TimeZone.getDefault());
                defaultCal.setTime(alertDate);
                new DatePickerDialog(mainActivity, dateListener, defaultCal.get(Calendar.YEAR), defaultCal.get(Calendar.MONTH), defaultCal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        timeButton = (Button)view.findViewById(R.id.timeButton);
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeButton.getTextSize() * factor);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                // Sets hour and minute on alertDate and zeroes seconds and milliseconds. A chosen
                // time therefore fires on the exact minute, for example 14:30:00.000.
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        calendar.setTime(alertDate);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        alertDate = calendar.getTime();
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        timeButton.setText(timeFormat.format(alertDate));
                    }
                };

                Calendar defaultCal = Calendar.getInstance();
                defaultCal.setTimeZone(TimeZone.getDefault());
                defaultCal.setTime(alertDate);
                // The last argument selects the 24-hour clock, which matches the HH:mm format used
                // on the button.
                new TimePickerDialog(mainActivity, timeListener, defaultCal.get(Calendar.HOUR_OF_DAY), defaultCal.get(Calendar.MINUTE), true).show();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                // Hides the panel and forgets the row without touching child, so edits made only
                // to alertDate or the memo field are dropped.
                setLock();
                datePickerView.setVisibility(View.INVISIBLE);
                row = -1;
            }
        });

        Button saveButton = (Button)view.findViewById(R.id.saveButton);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                // Chooses where the panel's values go. If row is -1, a new map is created;
                // otherwise the list item's own map is updated.
                setLock();
                HashMap<String, Object> dict;
                if (row == -1){
                    dict = new HashMap<>();
                } else {
                    dict = (HashMap<String, Object>) adapter.getItem(row);
                }
                // A null ID, which means a new entry, or ID "0", which is a user entry, keeps its
                // memo and alert inside the entry map itself and is renamed to "その他". All other
                // vaccines store them in child's alert and memo maps instead.
                if (dict.get("vaccineID") == null || dict.get("vaccineID").equals("0")) {
                    dict.put("vaccineID", "0");
                    dict.put("vaccineName", "その他");
                    dict.put("memo", memoTextField.getText().toString());
                    if (alertSwitch.isChecked()){
                        dict.put("alert", alertDate);
                    } else {
                        dict.remove("alert");
                    }
                    // A new entry is appended to both child's "v0" list and vaccineArray, so the
                    // two lists stay in the same order at the end of the list. The remove handler
                    // depends on that order.
                    if (row == -1) {
                        ((ArrayList<Object>)child.get("v0")).add(dict);
                        vaccineArray.add(dict);
                    }
                } else {
                    // Stores into a two-level map keyed first by vaccineID and then by periodID.
                    // For example, vaccine "3" with period "2" sets child.alert["3"]["2"].
                    // Switching the alert off deletes that key instead of storing null.
                    if (alertSwitch.isChecked()){
                        ((HashMap<String, Object>)((HashMap<String, Object>) child.get("alert")).get(dict.get("vaccineID"))).put((String)dict.get("periodID"), alertDate);
                    } else {
                        ((HashMap<String, Object>)((HashMap<String, Object>) child.get("alert")).get(dict.get("vaccineID"))).remove((String)dict.get("periodID"));
                    }
                    ((HashMap<String, Object>)((HashMap<String, Object>) child.get("memo")).get(dict.get("vaccineID"))).put((String)dict.get("periodID"), memoTextField.getText().toString());
                }

                // Saving comes before the refresh and the reset of row. save() writes childArray,
                // which already holds the changed maps.
                save();
                row = -1;
                adapter.notifyDataSetChanged();
                datePickerView.setVisibility(View.INVISIBLE);
            }
        });

        TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);

        TextView birthdayLabel = (TextView)view.findViewById(R.id.birthday_label);
        birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);

        Button addAlertButton = (Button)view.findViewById(R.id.add_alert_button);
        addAlertButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addAlertButton.getTextSize() * factor);
        // Prepares the panel for a new user entry. row is set to -1 so the save button creates a
        // map, the alert is switched on, and the memo is cleared.
        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                setLock();
                row = -1;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // Gives the next full hour: adding one hour and then zeroing the minutes turns
                // 14:20 into 15:00, and 23:40 into 00:00 on the next day.
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                alertDate = calendar.getTime();
                alertSwitch.setChecked(true);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                dateFormat.setTimeZone(TimeZone.getDefault());
                dateButton.setText(dateFormat.format(alertDate));
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                timeButton.setText(timeFormat.format(alertDate));
                memoTextField.setText("");
                // setChecked notifies the listener only when the state changes, so setSwitch is
                // called directly to set the buttons when the switch was already on.
                setSwitch();
                datePickerView.setVisibility(View.VISIBLE);
            }
        });

        memoTextField = (EditText)view.findViewById(R.id.memoTextField);
        // Done or Enter only hides the keyboard; the memo text is read later by the save button.
        // The empty catch absorbs any exception, and returning true consumes the action.
        memoTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception ex) {
                }
                return true;
            }
        });

        alertSwitch = (ToggleButton)view.findViewById(R.id.alertSwitch);
        // Keeps the date and time buttons enabled only while an alert is switched on.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSwitch();
            }
        });

        ImageButton scheduleButton = (ImageButton)view.findViewById(R.id.schedule_button);
        // Uses the same color filter that onTouch restores on release, so the icon looks the same
        // before and after a press.
        scheduleButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams((int)(scheduleButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        lparams.gravity = Gravity.TOP | Gravity.RIGHT;
        scheduleButton.setLayoutParams(lparams);
        scheduleButton.setPadding((int)(scheduleButton.getPaddingLeft() * factor), 0, (int)(scheduleButton.getPaddingRight() * factor), 0);
        // The touch listener only changes the tint, and the click listener below does the
        // navigation. Both run because onTouch returns false.
        scheduleButton.setOnTouchListener(this);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }
                setLock();

                // Opens the schedule screen for the same child and menu code on top of this one
                // through the activity's modal stack.
                Fragment fragment = new VaccineScheduleFragment();
                Bundle args = new Bundle();
                args.putInt("childID", childID);
                args.putBoolean("pushed", true);
                args.putString("viewCode", viewCode);
                fragment.setArguments(args);
                mainActivity.addModal(fragment);
            }
        });

        // Holds this fragment for the back listener, where this would refer to the anonymous
        // listener.
        final Fragment that = this;
        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap source = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // Rotating the arrow bitmap by 180 degrees makes it face the other way. Drawing with
        // SRC_IN then keeps the arrow's alpha but replaces its color with the toolbar tint.
        Bitmap dest = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
        Drawable drawable = new BitmapDrawable(mainActivity.getResources(), dest);
        // The arrow is drawn at a third of its bitmap size times factor. For example, a 60-pixel
        // bitmap with factor 1.5 gets 30-pixel bounds.
        drawable.setBounds(0, 0, (int)(dest.getWidth() * factor / 3.0f), (int)(dest.getHeight() * factor / 3.0f));
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width*factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen without checking either lock.
                mainActivity.removeModal(that);
            }
        });

        fileNames = mainActivity.fileNames;
        // The arguments must contain viewCode and childID; childID indexes childArray below.
        viewCode = getArguments().getString("viewCode");
        childID = getArguments().getInt("childID");

        AssetManager assetManager = getResources().getAssets();
        try {
            PlistParser parser = new PlistParser();
            // An IOException here only prints a stack trace, and the screen goes on loading.
            // parameters then stays unset and is used only when a save fails.
            parameters = (HashMap<String, String>)parser.parse(assetManager.open("plist/Parameters.plist"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PlistParser parser = new PlistParser();
            // Data files live in the app's files directory under names looked up in the activity's
            // fileNames map by key.
            paramDict = (HashMap<String, Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
            parser = new PlistParser();
            ArrayList<Object> menuArray = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // Takes the title from the menu entry whose code equals viewCode. If several entries
            // match, the last one wins; if none matches, the layout's title stays.
            for (int i = 0; i < menuArray.size(); i++) {
                if (((HashMap<String, String>)menuArray.get(i)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String, String>)menuArray.get(i)).get("name"));
                }
            }

            childConfigPath = "childConfig.plist";
            parser = new PlistParser();
            childArray = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
            child = (HashMap<String, Object>) childArray.get(childID);

            // Creating the alert, memo and status maps here lets the nested lookups below assume
            // they exist. These additions reach disk only with the next save.
            if (child.get("alert") == null){
                child.put("alert", new HashMap<String, Object>());
            }
            if (child.get("memo") == null){
                child.put("memo", new HashMap<String, Object>());
            }
            if (child.get("status") == null){
                child.put("status", new HashMap<String, Object>());
            }

            // sex is an Integer in the child map and defaults to 0 when absent. Value 2 and value
            // 1 each pick their own label suffix, and any other value picks "性別不明".
            sex = (child.get("sex") != null)? ((Integer)child.get("sex")).intValue() : 0;
            nameLabel.setText((String)child.get("name") + "　" + ((sex == 2)? "女の子" : ((sex == 1)? "男の子" : "性別不明")));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            dateFormat.setTimeZone(TimeZone.getDefault());
            birthdayLabel.setText(dateFormat.format((Date)child.get("birthday")) + "生まれ");

            parser = new PlistParser();
            vaccineArray0 = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/vaccine")));
            HashMap<String, String> other = new HashMap<>();
            other.put("vaccine", "その他");
            other.put("vaccineID", "0");
            // The synthetic "0" vaccine is appended last, so its header and the child's own
            // entries come after all other rows.
            vaccineArray0.add(other);
            vaccineArray = new ArrayList<>();
            for (int i = 0; i < vaccineArray0.size(); i++) {
                HashMap<String, Object> dict = (HashMap<String, Object>)vaccineArray0.get(i);
                // Keeps a vaccine whose string sex is absent, "0", or equal to the child's sex.
                // For example, a child with sex 1 keeps entries marked "0" and "1" and drops those
                // marked "2".
                if ((dict.get("sex") == null)||((String)dict.get("sex")).equals("0") || Integer.parseInt((String)dict.get("sex"), 10) == sex) {
                    vaccineArray.add(dict);
                    if (dict.get("vaccineID").equals("0")) {
                        // User entries get vaccineID "0" and the "0" vaccine's name stamped in.
                        // They follow the "0" header row in their saved order.
                        if (child.get("v0") == null) {
                            child.put("v0", new ArrayList<Object>());
                        }
                        for (int j = 0; j < ((ArrayList<Object>)child.get("v0")).size(); j++) {
                            HashMap<String, Object> periodDict = (HashMap<String, Object>)((ArrayList<Object>)child.get("v0")).get(j);
                            periodDict.put("vaccineID", dict.get("vaccineID"));
                            periodDict.put("vaccineName", dict.get("vaccine"));
                            vaccineArray.add(periodDict);
                        }
                    } else {
                        // Each period is stamped with its vaccine's ID and name, so a period row
                        // alone can find its entries in the alert, memo and status maps. Periods
                        // whose hidden value is "1" are left out.
                        ArrayList<Object> periodArray = (ArrayList<Object>) dict.get("periods");
                        if (((HashMap<String, Object>) child.get("alert")).get((String) dict.get("vaccineID")) == null) {
                            ((HashMap<String, Object>) child.get("alert")).put((String) dict.get("vaccineID"), new HashMap<String, Object>());
                        }
                        if (((HashMap<String, Object>) child.get("memo")).get((String) dict.get("vaccineID")) == null) {
                            ((HashMap<String, Object>) child.get("memo")).put((String) dict.get("vaccineID"), new HashMap<String, Object>());
                        }
                        if (((HashMap<String, Object>) child.get("status")).get((String) dict.get("vaccineID")) == null) {
                            ((HashMap<String, Object>) child.get("status")).put((String) dict.get("vaccineID"), new HashMap<String, Object>());
                        }
                        for (int j = 0; j < periodArray.size(); j++) {
                            HashMap<String, Object> periodDict = (HashMap<String, Object>) periodArray.get(j);
                            if (periodDict.get("hidden") == null || !((String) periodDict.get("hidden")).equals("1")) {
                                periodDict.put("vaccineID", (String) dict.get("vaccineID"));
                                periodDict.put("vaccineName", (String) dict.get("vaccine"));
                                vaccineArray.add(periodDict);
                            }
                        }
                    }
                }
            }

            scheduleButton.setImageBitmap(mainActivity.decodeFile("icon:schedule@2x"));
            row = -1;
            final ListView vaccineListView = (ListView)view.findViewById(R.id.vaccine_list_view);
            // The resource argument 0 is never used because getView builds every row. A map with a
            // "vaccine" key is a header row. Any other map is a period row, which uses the short
            // user-entry cell when its ID is "0" and the taller period cell otherwise.
            vaccineListView.setAdapter(adapter = new ArrayAdapter<Object>(mainActivity, 0, vaccineArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final HashMap<String, Object> dict = (HashMap<String, Object>)getItem(position);
                    boolean isPeriod = (dict.get("vaccine") == null);
                    int resource = isPeriod ? (dict.get("vaccineID").equals("0") ? R.layout.maternity_period_cell:R.layout.period_cell) : R.layout.vaccine_cell;
                    View cell;
                    // Text is scaled only on freshly inflated cells, because a reused cell is
                    // already scaled. Reuse requires convertView's id to equal the chosen layout
                    // resource.
                    if (convertView == null || convertView.getId() != resource) {
                        cell = mainActivity.getLayoutInflater().inflate(resource, null);
                        if (isPeriod) {
                            if (dict.get("vaccineID").equals("0")) {
                                Button removeButton = (Button) cell.findViewById(R.id.remove_button);
                                removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
                                Button setButton = (Button) cell.findViewById(R.id.set_button);
                                setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);
                                TextView alertLabel = (TextView) cell.findViewById(R.id.alert_label);
                                alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);
                                TextView memoLabel = (TextView) cell.findViewById(R.id.memo_label);
                                memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
                                // Row heights are 55 units for user entries, 85 for periods and 44
                                // for headers, each multiplied by factor.
                                cell.setLayoutParams(new AbsListView.LayoutParams((int) (320.0f * factor), (int) (55.0f * factor)));
                            } else {
                                Button statusButton = (Button) cell.findViewById(R.id.status_button);
                                statusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusButton.getTextSize() * factor);
                                Button removeButton = (Button) cell.findViewById(R.id.remove_button);
                                removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
                                Button setButton = (Button) cell.findViewById(R.id.set_button);
                                setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);
                                TextView nameLabel = (TextView) cell.findViewById(R.id.name_label);
                                nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
                                nameLabel.setText((String) dict.get("name"));
                                TextView periodLabel = (TextView) cell.findViewById(R.id.period_label);
                                periodLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, periodLabel.getTextSize() * factor);
                                TextView alertLabel = (TextView) cell.findViewById(R.id.alert_label);
                                alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);
                                TextView memoLabel = (TextView) cell.findViewById(R.id.memo_label);
                                memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
                                cell.setLayoutParams(new AbsListView.LayoutParams((int) (320.0f * factor), (int) (85.0f * factor)));
                            }
                        } else {
                            TextView vaccineLabel = (TextView) cell.findViewById(R.id.text_label);
                            vaccineLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, vaccineLabel.getTextSize() * factor);
                            cell.setLayoutParams(new AbsListView.LayoutParams((int) (320.0f * factor), (int) (44.0f * factor)));
                        }
                    } else {
                        cell = convertView;
                    }
                    // Texts and listeners are bound on every call, so each listener captures the
                    // position this cell currently shows.
                    if (isPeriod) {
                        if (dict.get("vaccineID").equals("0")) {
                            Button removeButton = (Button) cell.findViewById(R.id.remove_button);
                            Button setButton = (Button) cell.findViewById(R.id.set_button);
                            TextView alertLabel = (TextView) cell.findViewById(R.id.alert_label);
                            TextView memoLabel = (TextView) cell.findViewById(R.id.memo_label);
                            if (dict.get("memo") != null && !dict.get("memo").equals("")) {
                                memoLabel.setText((String) dict.get("memo"));
                                memoLabel.setTextColor(Color.BLACK);
                            } else {
                                memoLabel.setText("メモ");
                                memoLabel.setTextColor(Color.LTGRAY);
                            }
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            dateFormat.setTimeZone(TimeZone.getDefault());
                            // The alert text is greyed when no alert is set or when it is already
                            // past, because compareTo is positive once the current time is after
                            // the alert.
                            alertLabel.setText("アラート: " + ((dict.get("alert") != null) ? dateFormat.format(dict.get("alert")) : "未設定"));
                            alertLabel.setTextColor(((dict.get("alert") == null) || ((new Date()).compareTo((Date) dict.get("alert")) > 0)) ? Color.LTGRAY : Color.BLACK);
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (locked) {
                                        return;
                                    }
                                    if (mainActivity.locked) {
                                        return;
                                    }

                                    setLock();
                                    // row records which entry the dialog is about; only OK removes
                                    // it, and both buttons reset row to -1.
                                    row = position;
                                    new AlertDialog.Builder(mainActivity).setMessage((String) paramDict.get("confirmRemove")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // the "v0" entries sit at the end of vaccineArray
                                            ((ArrayList<Object>)child.get("v0")).remove(row - (vaccineArray.size() - ((ArrayList<Object>)child.get("v0")).size()));
                                            vaccineArray.remove(row);
                                            save();
                                            adapter.notifyDataSetChanged();
                                            row = -1;
                                        }
                                    }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            row = -1;
                                        }
                                    }).show();
                                }
                            });
                            setButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (locked) {
                                        return;
                                    }
                                    if (mainActivity.locked) {
                                        return;
                                    }

                                    setLock();
                                    row = position;
                                    // An existing alert opens with the switch on. Without one, the
                                    // panel suggests the next full hour with the switch off, so
                                    // saving without turning it on stores no alert.
                                    HashMap<String, Object> dict = (HashMap<String, Object>)adapter.getItem(row);
                                    if (dict.get("alert") != null){
                                        alertDate = (Date)dict.get("alert");
                                        alertSwitch.setChecked(true);
                                    } else {
                                        Calendar defaultCal = Calendar.getInstance();
                                        defaultCal.setTimeZone(TimeZone.getDefault());
                                        defaultCal.add(Calendar.HOUR_OF_DAY, 1);
                                        defaultCal.set(Calendar.MINUTE, 0);
                                        defaultCal.set(Calendar.SECOND, 0);
                                        defaultCal.set(Calendar.MILLISECOND, 0);
                                        alertDate = defaultCal.getTime();
                                        alertSwitch.setChecked(false);
                                    }
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                    dateFormat.setTimeZone(TimeZone.getDefault());
                                    dateButton.setText(dateFormat.format(alertDate));
                                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                                    timeButton.setText(timeFormat.format(alertDate));
                                    memoTextField.setText((String) dict.get("memo"));
                                    setSwitch();
                                    datePickerView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            Button statusButton = (Button) cell.findViewById(R.id.status_button);
                            Button removeButton = (Button) cell.findViewById(R.id.remove_button);
                            Button setButton = (Button) cell.findViewById(R.id.set_button);
                            TextView nameLabel = (TextView) cell.findViewById(R.id.name_label);
                            TextView periodLabel = (TextView) cell.findViewById(R.id.period_label);
                            TextView alertLabel = (TextView) cell.findViewById(R.id.alert_label);
                            TextView memoLabel = (TextView) cell.findViewById(R.id.memo_label);

                            nameLabel.setText((String) dict.get("name"));
                            // An empty month1 leaves the period text blank. Otherwise the start is
                            // the birthday plus month1 months.
                            if (((String) dict.get("month1")).equals("")) {
                                periodLabel.setText("");
                            } else {
                                Calendar defaultCal = Calendar.getInstance();
                                defaultCal.setTimeZone(TimeZone.getDefault());
                                defaultCal.setTime((Date) child.get("birthday"));
                                defaultCal.add(Calendar.MONTH, Integer.parseInt((String) dict.get("month1"), 10));
                                String months = "";
                                String years = "";
                                if (!(((String) dict.get("month2")).equals(""))) {
                                    // The span from month1 to month2 counts both ends and is split
                                    // into years and months. For example, months 2 to 6 give 5,
                                    // shown as "5ヵ月", and months 12 to 35 give 24, shown as "2年".
                                    int month = Integer.parseInt((String) dict.get("month2"), 10) - Integer.parseInt((String) dict.get("month1"), 10) + 1;
                                    years = (month >= 12) ? (month / 12 + "年") : "";
                                    months = (month % 12 != 0) ? (month % 12 + "ヵ月") : "";
                                }
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                periodLabel.setText("標準的な接種期間: " + dateFormat.format(defaultCal.getTime()) + "から" + years + months);
                            }
                            boolean alert = false;
                            // Both intermediate maps for this vaccineID were created during
                            // loading, so only the period key can be missing.
                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID")) != null) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                Date date = (Date) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID"));
                                alertLabel.setText("アラート: " + dateFormat.format(date));
                                alertLabel.setTextColor((new Date()).compareTo(date) > 0 ? Color.LTGRAY : Color.BLACK);
                                alert = true;
                            } else {
                                alertLabel.setText("アラート: 未設定");
                                alertLabel.setTextColor(Color.LTGRAY);
                            }
                            boolean memo = false;
                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID")) != null && !((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID"))).equals("")) {
                                memoLabel.setText((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID")));
                                memoLabel.setTextColor(Color.BLACK);
                                memo = true;
                            } else {
                                memoLabel.setText("メモ");
                                memoLabel.setTextColor(Color.LTGRAY);
                            }
                            // A stored true marks the period done in magenta with "済"; a missing
                            // or false value shows "未" in the tint color.
                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID")) != null && (boolean) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get((String) dict.get("vaccineID"))).get((String) dict.get("periodID"))) {
                                statusButton.setText("済");
                                statusButton.setTextColor(Color.MAGENTA);
                            } else {
                                statusButton.setText("未");
                                statusButton.setTextColor(getResources().getColor(R.color.tint));
                            }
                            // The remove button appears only when there is an alert or a memo to
                            // clear; removing leaves the done status unchanged.
                            removeButton.setVisibility((alert || memo) ? View.VISIBLE : View.INVISIBLE);
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (locked) {
                                        return;
                                    }
                                    if (mainActivity.locked) {
                                        return;
                                    }

                                    setLock();
                                    row = position;
                                    new AlertDialog.Builder(mainActivity).setMessage((String) paramDict.get("confirmRemove")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray.get(row);
                                            // removeAlert deletes this period's alert and memo
                                            // keys and saves; the refresh then redraws the row as
                                            // unset.
                                            removeAlert((String) vaccine.get("vaccineID"), (String) vaccine.get("periodID"));
                                            adapter.notifyDataSetChanged();
                                            save();
                                            row = -1;
                                        }
                                    }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            row = -1;
                                        }
                                    }).show();
                                }
                            });
                            setButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (locked) {
                                        return;
                                    }
                                    if (mainActivity.locked) {
                                        return;
                                    }

                                    setLock();
                                    row = position;
                                    HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray.get(row);
                                    detailLabel.setText(vaccine.get("vaccineName") + " " + vaccine.get("name"));
                                    boolean alert;
                                    // An existing alert is edited as stored. Otherwise the
                                    // suggestion is the current time when month1 is empty, or
                                    // seven days before the standard start at 09:00. For example,
                                    // a month1 of "2" gives two months after the birthday, minus a
                                    // week, at nine o'clock.
                                    if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")) != null) {
                                        alertDate = (Date) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID"));
                                        alert = true;
                                    } else {
                                        if (((String) vaccine.get("month1")).equals("")) {
                                            alertDate = new Date();
                                        } else {
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeZone(TimeZone.getDefault());
                                            calendar.setTime((Date) child.get("birthday"));
                                            calendar.add(Calendar.MONTH, Integer.parseInt((String) vaccine.get("month1"), 10));
                                            calendar.add(Calendar.DATE, -7);
                                            calendar.set(Calendar.HOUR_OF_DAY, 9);
                                            calendar.set(Calendar.MINUTE, 0);
                                            calendar.set(Calendar.SECOND, 0);
                                            calendar.set(Calendar.MILLISECOND, 0);
                                            alertDate = calendar.getTime();
                                        }
                                        alert = false;
                                    }
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                    dateFormat.setTimeZone(TimeZone.getDefault());
                                    dateButton.setText(dateFormat.format(alertDate));
                                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                                    timeButton.setText(timeFormat.format(alertDate));
                                    boolean memo = false;
                                    if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")) != null) {
                                        memoTextField.setText((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")));
                                        memo = true;
                                    } else {
                                        memoTextField.setText("");
                                    }
                                    // The switch starts on when an alert exists or when no memo is
                                    // stored. An entry holding only a memo, even an empty one,
                                    // opens with the switch off, so saving keeps it memo-only.
                                    alertSwitch.setChecked(alert || !memo);
                                    setSwitch();
                                    datePickerView.setVisibility(View.VISIBLE);
                                }
                            });

                            statusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (locked) {
                                        return;
                                    }
                                    if (mainActivity.locked) {
                                        return;
                                    }

                                    setLock();
                                    row = position;
                                    new AlertDialog.Builder(mainActivity).setMessage((String) paramDict.get("vaccineStatus")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray.get(row);
                                            boolean status = false;
                                            // Flips the stored status: a missing or false value
                                            // becomes true, and true becomes false.
                                            if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get((String) vaccine.get("vaccineID"))).get((String) vaccine.get("periodID")) != null && (boolean) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get((String) vaccine.get("vaccineID"))).get((String) vaccine.get("periodID"))) {
                                                status = true;
                                            }
                                            ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get((String) vaccine.get("vaccineID"))).put((String) vaccine.get("periodID"), new Boolean(!status));
                                            adapter.notifyDataSetChanged();
                                            save();
                                            row = -1;
                                        }
                                    }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            row = -1;
                                        }
                                    }).show();
                                }
                            });
                        }
                    } else {
                        TextView vaccineLabel = (TextView) cell.findViewById(R.id.text_label);
                        vaccineLabel.setText((String)dict.get("vaccine"));
                    }
                    return cell;
                }
                @Override
                public boolean isEnabled(int position) {
                    // Only header rows of real vaccines are clickable. Period rows and the "0"
                    // header return false, so item clicks reach only vaccines that have detail
                    // data.
                    return (((HashMap<String, Object>)getItem(position)).get("vaccine") != null) && !((String)((HashMap<String, Object>)getItem(position)).get("vaccineID")).equals("0");
                }
            });
            vaccineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked) {
                        return;
                    }
                    if (mainActivity.locked) {
                        return;
                    }

                    setLock();
                    HashMap<String, Object> dict = (HashMap<String, Object>)vaccineListView.getItemAtPosition(position);
                    Fragment fragment = new VaccineDetailFragment();
                    Bundle args = new Bundle();
                    // Passes the whole vaccine map, including its periods list, through the
                    // arguments as a Serializable.
                    args.putSerializable("vaccine", dict);
                    args.putBoolean("pushed", true);
                    args.putString("viewCode", viewCode);
                    fragment.setArguments(args);
                    mainActivity.addModal(fragment);
                }
            });
        } catch (FileNotFoundException | NullPointerException e) {
            // A missing data file or a null in the data leaves nothing to show or save, so the
            // screen says so and closes.
            mainActivity.showReadError();
            mainActivity.removeModal(this);
        }

        return view;
    }

    /**
     * Clears one period's alert and memo keys, checking each map level for null first, then writes
     * the file.
     */
    private void removeAlert(String vaccineID, String periodID) {
        if (child.get("alert") != null && ((HashMap<String, Object>) child.get("alert")).get(vaccineID) != null) {
            ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccineID)).remove(periodID);
        }
        if (child.get("memo") != null && ((HashMap<String, Object>) child.get("memo")).get(vaccineID) != null) {
            ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccineID)).remove(periodID);
        }
        save();
    }

    /**
     * Matches the date and time buttons to the switch: tint color and enabled while on, light grey
     * and disabled while off.
     */
    private void setSwitch(){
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
     * Writes the whole childArray, not just the changed child, to the child config file. A
     * successful write reschedules the activity's local notifications so they follow the new
     * alerts. A failed write shows an error, and the changes stay only in memory.
     */
    private void save(){
        boolean success;
        success = (new PlistWriter()).write(mainActivity, childArray, childConfigPath);
        if (!success){
            showStorageError();
        } else {
            mainActivity.setLocalNotifications();
        }
    }

    private void showStorageError(){
        // The dialog has a title and an OK button only; OK just closes it.
        new AlertDialog.Builder(mainActivity).setTitle(parameters.get("storageErrorTitle")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){
                return;
            }
        }).show();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
        // Opening slides this screen in from the right and the previous one out to the left, and
        // closing reverses both. Any other transition gets the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
            if (enter){
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter){
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The Handler posts to the thread that calls setLock, here the UI thread, so the reset runs on
     * the same thread that reads the flag.
     */
    private void setLock(){
        locked = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mainActivity is set here, before onCreateView uses it. The cast requires the host
        // activity to be a MainActivity.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing darkens the icon; releasing, or a cancelled touch, restores its tint.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the touch unconsumed, so the button's click listener still fires.
        return false;
    }
}
