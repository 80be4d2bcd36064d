/*
 * Shows a child's health records (date, weight, height, memo), lets the user add, edit and remove
 * them, and writes each change back to the child configuration plist in the app's files directory.
 * onCreateView scales every view by the screen width and reads the menu, parameter and child
 * files. It picks the child by the childID argument, and loadData then binds that child's health
 * list to the ListView. The add and per-row edit buttons fill one shared form panel and set row;
 * the save button writes the form into a new or existing record. save sorts the list and rewrites
 * the whole child array, then loadData rebuilds the adapter, and most click handlers share a short
 * lock from setLock that ignores rapid repeated taps.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;
import jp.selmetia.app.Selmetia0245.Util.PlistWriter;

/**
 * Implements OnTouchListener only for the graph button's pressed highlight in onTouch.
 */
public class ChildHealthRecordFragment extends Fragment implements OnTouchListener {

	/**
	 * Set in onAttach, which runs before onCreateView; every other method reaches files, resources
	 * and the activity-wide lock through it.
	 */
	private MainActivity mainActivity;
	/**
	 * Panel holding the record form; the add and edit buttons show it, and cancel and save hide
	 * it.
	 */
	private FrameLayout datePickerView;
	private Button addRecordButton;
	private Button dateButton;
	private Button saveButton;
	private TextView memoLabel;
	private EditText memoTextField;
	private EditText heightTextField;
	private EditText weightTextField;

	private String childConfigPath;
	/**
	 * Whole parsed child configuration list; save writes this entire list back, so edits reach the
	 * file only through the maps nested in it.
	 */
	private ArrayList<Object> childArray;
	private HashMap<String, Object> child;
	/**
	 * Same list object that is stored under the child's health key, so adding, removing or sorting
	 * here changes what save writes.
	 */
	private ArrayList<Object> childHealthArray;
	/**
	 * Date of the record in the form; the date dialog keeps its time of day and changes only year,
	 * month and day.
	 */
	private Date recordDate;

	private ListView childHealthListView;
	private int width;
	private int height;
	/**
	 * Screen width divided by 320; sizes from the layout are multiplied by it. At width 1080 it is
	 * 3.375, so a 44 px height becomes 148 after the int cast.
	 */
	private float factor;
	private HashMap<String, String> fileNames;
	private HashMap<String, String> parameters;
	private HashMap<String, Object> paramDict;
	private HashMap<String, Object> maternity;
	private int childID;
	private String viewCode;
	/**
	 * Index of the record being edited or removed, or -1 while the form holds a new record; it
	 * matches adapter and childHealthArray positions because loadData copies the list in order.
	 */
	private int row;
	/**
	 * True for 500 ms after setLock; the guarded click handlers return early while it or
	 * mainActivity.locked is set.
	 */
	private boolean locked = false;
	private ArrayAdapter<Object> adapter = null;	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_child_health_record, container, false);
		
		// Reads the container's current size, so a container that has not been laid out yet gives
		// a zero factor and every scaled size collapses to zero.
		width = mainActivity.mainContainer.getWidth();        
		height = mainActivity.mainContainer.getHeight();
		factor = (float)width / 320;
		
		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		LayoutParams toolbarLayoutParams = toolbar.getLayoutParams();
		// Only the height is scaled; the width from the layout is kept.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbarLayoutParams.width, (int)(toolbarLayoutParams.height * factor)));
		
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		TextView memoLabel = (TextView) view.findViewById(R.id.memo_label);
		memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
		
		TextView weightLabel = (TextView) view.findViewById(R.id.weight_label);
		weightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weightLabel.getTextSize() * factor);
		
		TextView weightLabel2 = (TextView) view.findViewById(R.id.weight_label2);
		weightLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, weightLabel2.getTextSize() * factor);
		
		TextView heightLabel = (TextView) view.findViewById(R.id.height_label);
		heightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightLabel.getTextSize() * factor);
		
		TextView heightLabel2 = (TextView) view.findViewById(R.id.height_label2);
		heightLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightLabel2.getTextSize() * factor);
		
		TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
		dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
		
		FrameLayout datePickerWindow = (FrameLayout) view.findViewById(R.id.date_picker_window);
		LayoutParams datePickerWindowLayoutParams = datePickerWindow.getLayoutParams();
		FrameLayout.LayoutParams lpdpw = new FrameLayout.LayoutParams(datePickerWindowLayoutParams.width, (int)(datePickerWindowLayoutParams.height * factor));
		lpdpw.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		datePickerWindow.setLayoutParams(lpdpw);
		
       	datePickerView = (FrameLayout) view.findViewById(R.id.date_picker_view);
       	dateButton = (Button) view.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);        
        dateButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Returns while either lock is set, but this handler does not call setLock itself.
        		if (locked) return;
        		if (mainActivity.locked) return;
        		OnDateSetListener onDateSetListener = new OnDateSetListener() {
        			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        				Calendar calender = Calendar.getInstance();
        				calender.setTimeZone(TimeZone.getDefault());
        				// Starts from recordDate so the time of day set by the add or edit button
        				// survives; only the picked year, month and day replace it.
        				calender.setTime(recordDate);
        				calender.set(Calendar.YEAR, year);
        				calender.set(Calendar.MONTH, monthOfYear);
        				calender.set(Calendar.DATE, dayOfMonth);			
        				recordDate = calender.getTime();
        				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        				simpleDateFormat.setTimeZone(TimeZone.getDefault());
        				dateButton.setText(simpleDateFormat.format(recordDate));
        			}
        		};
        		Calendar today = Calendar.getInstance();
        		today.setTimeZone(TimeZone.getDefault());
        		today.setTime(recordDate);
        		// Opens the dialog on the current recordDate; DatePickerDialog months are
        		// zero-based, matching Calendar.MONTH.
        		DatePickerDialog dialog = new DatePickerDialog(mainActivity, onDateSetListener, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        		dialog.show();
        	}
        });		
		
		LinearLayout information = (LinearLayout) view.findViewById(R.id.information);
		LayoutParams informationLayoutParams = information.getLayoutParams();
		information.setLayoutParams(new LinearLayout.LayoutParams(informationLayoutParams.width, (int)(informationLayoutParams.height * factor)));
		
		TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
		
		TextView birthdayLabel = (TextView) view.findViewById(R.id.birthday_label);
		birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);
		
       	Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
       	cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
       	cancelButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				datePickerView.setVisibility(View.INVISIBLE);
				// Returns the form to the new-record state, so the next save through the add
				// button appends rather than editing a row.
				row = -1;
			}
		});
		
		saveButton = (Button) view.findViewById(R.id.saveButton);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				final HashMap<String, Object> record;
				// Row -1 builds a new map; otherwise the map comes from the adapter, which holds
				// the same objects as childHealthArray, so the puts below edit the stored record
				// in place.
				if (row == -1) {
					record = new HashMap<String, Object>();
				} else {
					record = (HashMap<String, Object>) adapter.getItem(row);
				}
				// Fields are stored as the raw strings checkValues accepted, so an empty weight or
				// height is saved as an empty string and later shown in light gray.
				record.put("memo", memoTextField.getText().toString());
				record.put("weight", weightTextField.getText().toString());
				record.put("height", heightTextField.getText().toString());
				// Stored as a Date object, which the comparator in save and the list cells read
				// back.
				record.put("date", recordDate);
				datePickerView.setVisibility(View.INVISIBLE);
				// Both branches save and then reload; only a new record must be appended first,
				// since an edited one is already in the list.
				if (row != -1) {
					row = -1;
					save();
					loadData();
				} else {
					childHealthArray.add(record);
					save();
					loadData();
				}
			}
		});
		
		addRecordButton = (Button) view.findViewById(R.id.add_alert_button);
		addRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addRecordButton.getTextSize() * factor);
		addRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				row = -1;
				
				// Default date is the next full hour: at 14:25 this gives 15:00 the same day, and
				// at 23:30 it gives 00:00 of the next day, which the button then shows.
				Calendar calender = Calendar.getInstance();
				calender.setTimeZone(TimeZone.getDefault());
				calender.add(Calendar.HOUR_OF_DAY, 1);
				calender.set(Calendar.MINUTE, 0);
				calender.set(Calendar.SECOND, 0);
				calender.set(Calendar.MILLISECOND, 0);
				recordDate = calender.getTime();

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
				simpleDateFormat.setTimeZone(TimeZone.getDefault());
				dateButton.setText(simpleDateFormat.format(recordDate));

				memoTextField.setText("");
				weightTextField.setText("");
				heightTextField.setText("");
				
				// Makes the save button reflect the cleared form before the panel appears.
				checkValues();
				datePickerView.setVisibility(View.VISIBLE);
			}
		});
		
		memoTextField = (EditText) view.findViewById(R.id.memoTextField);
        memoTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	
            	try {
					// Hides the keyboard on the done action or the enter key; when no key event is
					// passed and the action is not done, the null event throws and the catch
					// swallows it.
					if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {}

                // Reports every editor action as handled.
                return true;
            }
        });
        memoTextField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-checks all three fields, so the save button follows typing in any
				// of them.
				checkValues();
			}
		});

		heightTextField = (EditText) view.findViewById(R.id.heightTextField);
		heightTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {}

	            return true;
	        }
	    });
		heightTextField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkValues();
			}
		});
		
		weightTextField = (EditText) view.findViewById(R.id.weightTextField);
		weightTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {}

	            return true;
	        }
	    });
		weightTextField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkValues();
			}
		});
		
		Button backButton = (Button) view.findViewById(R.id.back_button);
        	
		// The right-arrow image is turned 180 degrees to point left, then SRC_IN paints every
		// opaque pixel one tint while transparent areas stay clear.
		Bitmap bitArrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		bitArrow = Bitmap.createBitmap(bitArrow, 0, 0, bitArrow.getWidth(), bitArrow.getHeight(), matrix, true);
		Canvas cvArrow = new Canvas(bitArrow);
		cvArrow.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
		     
		BitmapDrawable backgroundImageDrawable = new BitmapDrawable(mainActivity.getResources(), bitArrow);
		// Drawn at a third of the bitmap size times factor, so at factor 2 a 60 px image is shown
		// at 40 px.
		backgroundImageDrawable.setBounds(0, 0, (int)(bitArrow.getWidth() * factor / 3), (int)(bitArrow.getHeight() * factor / 3));
		backButton.setCompoundDrawables(backgroundImageDrawable, null, null, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT);
		backButton.setLayoutParams(layoutParams);
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
			
		final ImageButton graphButton = (ImageButton) view.findViewById(R.id.graph_button);
		// Same tint as the back arrow; onTouch swaps it for a dark filter while pressed and
		// restores it on release.
		graphButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		layoutParams = new FrameLayout.LayoutParams((int) (graphButton.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		graphButton.setLayoutParams(layoutParams);
		graphButton.setPadding((int)(graphButton.getPaddingLeft() * factor), 0, (int)(graphButton.getPaddingRight() * factor), 0);
		graphButton.setOnTouchListener(this);
		
		graphButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				// Passes this screen's childID and viewCode, with pushed set to true, to the graph
				// screen, which is shown through addModal.
				Fragment graphFragment = new ChildHealthGraphFragment();
				Bundle args = new Bundle();
				args.putInt("childID", childID);
				args.putBoolean("pushed", true);
				args.putString("viewCode", viewCode);
				graphFragment.setArguments(args);
				mainActivity.addModal(graphFragment);
			}
		});	
			
		final Fragment that = this;
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Back closes this screen without checking either lock.
	            mainActivity.removeModal(that);
			}
		});

		// The file name map comes from the activity; its data:parameter and data:menu keys name
		// the files read below.
		fileNames = mainActivity.fileNames;
		childID = getArguments().getInt("childID");
		viewCode = getArguments().getString("viewCode");

		AssetManager assetManager = getResources().getAssets();
		try {
			// Bundled asset whose storageErrorTitle is used by showStorageError; a failed read is
			// only logged and leaves parameters null.
			parameters = (HashMap<String, String>) new PlistParser().parse(assetManager.open("plist/Parameters.plist"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// paramDict supplies the confirmation text shown by each row's remove button.
			paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
			ArrayList<HashMap<String, Object>> menuList = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			for (int i = 0; i < menuList.size(); i++) {
				// Every menu entry is checked, so the title takes the name of the last entry whose
				// code equals viewCode; with no match the layout's title stays.
				if (menuList.get(i).get("code").equals(viewCode)) {
					titleLabel.setText((String) menuList.get(i).get("name"));
				}
			}

			childConfigPath = "childConfig.plist";
			childArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
			// childID is used as a list index, so it must be a valid position in the stored child
			// list.
			child = (HashMap<String, Object>) childArray.get(childID);

			// A child without a health list gets an empty one placed in its own map, so later adds
			// land inside childArray and are written by save.
			if (child.get("health") == null) child.put("health", new ArrayList<HashMap<String, Object>>());
			childHealthArray = (ArrayList<Object>) child.get("health");


			int sex = 0;
			if (child.get("sex") != null) {
				// Sex defaults to 0 when absent; 2 and 1 each pick their own label, and any other
				// value picks the third.
				sex = (Integer) child.get("sex");
			}
			nameLabel.setText((String) child.get("name") + "　" + (sex == 2 ? "女の子" : (sex == 1) ? "男の子" : "性別不明"));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd"); 
			simpleDateFormat.setTimeZone(TimeZone.getDefault());
			birthdayLabel.setText(simpleDateFormat.format((Date) child.get("birthday")) + "生まれ");
			graphButton.setImageBitmap(mainActivity.decodeFile("icon:graph@2x"));
			// The form starts in the new-record state before the list is first built.
			row = -1;
			childHealthListView = (ListView) view.findViewById(R.id.child_health_list_view);

			loadData();
		} catch (FileNotFoundException | NullPointerException e) {
			// A missing file or a null value anywhere above leaves nothing to show or save, so the
			// screen says so and closes.
			mainActivity.showReadError();
			mainActivity.removeModal(this);
		}

		// Only a screen opened without the pushed flag notifies the activity of the change.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) mainActivity.onFragmentChanged();
		return view;
	}

	/**
	 * Enables save only when weight and height each match the pattern and at least one of weight,
	 * height and memo is non-empty. Weight 3.2 with the rest empty passes; weight 3. or .5 fails
	 * the pattern, and all three empty fails the second test, so the button is disabled.
	 */
	private void checkValues() {
		// Weight and height must each be empty or a decimal number
		Pattern pattern = Pattern.compile("^(|[0-9]+(|\\.[0-9]+))$");
		String weight = weightTextField.getText().toString();
		String height = heightTextField.getText().toString();
		
		// The anchors make find test the whole string, so 12a fails even though it starts with
		// digits.
		Matcher m1 = pattern.matcher(weight);
		Matcher m2 = pattern.matcher(height);
		if (m1.find() && m2.find() && (!weight.equals("") || !height.equals("") || !memoTextField.getText().toString().equals(""))) {
			saveButton.setEnabled(true);
			saveButton.setTextColor(getResources().getColor(R.color.tint));
		} else {
			saveButton.setEnabled(false);
			saveButton.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	/**
	 * Rebuilds the adapter from childHealthArray on every call; the new list holds the same record
	 * maps, not copies, which lets the edit and remove buttons act on the stored records.
	 */
	private void loadData() {
	
		if (adapter != null) {
			// Empties the old adapter's own list, not childHealthArray, before the adapter is
			// replaced.
			adapter.clear();
		}

		ArrayList<Object> list = new ArrayList<Object>();

		for (int i = 0; i < childHealthArray.size(); i++) {
			list.add((HashMap<String, Object>) childHealthArray.get(i));
		}

		adapter = new ArrayAdapter<Object>(mainActivity, 0, list) {
			@Override
			public View getView(final int position, View view, ViewGroup parent) {
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				final HashMap<String, Object> entry = (HashMap<String, Object>) getItem(position);
				// Text and cell sizes are scaled only when a cell is first inflated; a recycled
				// view is already scaled, and scaling it again would multiply its sizes by factor
				// once more.
				if (view == null) {
					view = inflater.inflate(R.layout.child_health_cell, null);
					Button removeButton = (Button) view.findViewById(R.id.remove_button);
					removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
					
					Button setButton = (Button) view.findViewById(R.id.set_button);
					setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);
				
					TextView weightLabel = (TextView) view.findViewById(R.id.weight_label);
					weightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weightLabel.getTextSize() * factor);
					
					TextView heightLabel = (TextView) view.findViewById(R.id.height_label);
					heightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightLabel.getTextSize() * factor);
					
					TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
					dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
					
					TextView memoLabel = (TextView) view.findViewById(R.id.memo_label);
					memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
			
					// Cells are fixed at 320 by 44 units times factor, for example 1080 by 148 at
					// factor 3.375.
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams((int)(320 * factor), (int)(44 * factor));
					view.setLayoutParams(layoutParams);
				}
				// Lookups, text and listeners run on every bind, because a recycled view may now
				// show a different position.
				Button removeButton = (Button) view.findViewById(R.id.remove_button);
				Button setButton = (Button) view.findViewById(R.id.set_button);
				TextView weightLabel = (TextView) view.findViewById(R.id.weight_label);
				TextView heightLabel = (TextView) view.findViewById(R.id.height_label);
				TextView memoLabel = (TextView) view.findViewById(R.id.memo_label);
				TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
				memoLabel.setText((String) entry.get("memo"));
				// Memo, weight and height must be present in each record; an empty one is shown in
				// light gray, and weight and height get kg and cm units when filled.
				memoLabel.setTextColor(entry.get("memo").equals("") ? Color.LTGRAY : Color.BLACK);
				weightLabel.setText("体重: " + (entry.get("weight").equals("") ? "未記入" : entry.get("weight").toString() + "kg"));
				weightLabel.setTextColor(entry.get("weight").equals("") ? Color.LTGRAY : Color.BLACK);
				heightLabel.setText("身長: " + (entry.get("height").equals("") ? "未記入" : entry.get("height").toString() + "cm"));
				heightLabel.setTextColor(entry.get("height").equals("") ? Color.LTGRAY : Color.BLACK);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
				simpleDateFormat.setTimeZone(TimeZone.getDefault());				
				// Unlike the other fields, a missing date is allowed and shows as empty text.
				dateLabel.setText((entry.get("date") != null) ? simpleDateFormat.format((Date)entry.get("date")) : "");
			
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (locked) return;
						if (mainActivity.locked) return;
						setLock();
						// The position is kept in row because the dialog callback runs later; OK
						// removes that index and cancel resets row to -1.
						row = position;
						new AlertDialog.Builder(mainActivity).setMessage((String)paramDict.get("confirmRemove")).setPositiveButton("OK",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removes by index from childHealthArray, which matches the
								// adapter position because loadData copied it in the same order.
								childHealthArray.remove(row);
								save();
								loadData();
								row = -1;
							}
						}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								row = -1;
							}
						}).show();
					}
				});
				
				setButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (locked) return;
						if (mainActivity.locked) return;
						setLock();
						row = position;
						
						// Loads the tapped record into the shared form and opens it; saving then
						// edits this same map because row is not -1.
						HashMap<String, Object> record = (HashMap<String, Object>) adapter.getItem(row);
						if (record.get("date") != null) {
							recordDate = (Date)record.get("date");
						} else {
							// A record without a date gets the same next-full-hour default as a
							// new one.
							Calendar calender = Calendar.getInstance();
							calender.setTimeZone(TimeZone.getDefault());
							calender.add(Calendar.HOUR_OF_DAY, 1);
							calender.set(Calendar.MINUTE, 0);
							calender.set(Calendar.SECOND, 0);
							calender.set(Calendar.MILLISECOND, 0);
							recordDate = calender.getTime();
						}
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
						simpleDateFormat.setTimeZone(TimeZone.getDefault());
						dateButton.setText(simpleDateFormat.format(recordDate));
						memoTextField.setText((String) record.get("memo"));
						weightTextField.setText((String) record.get("weight"));
						heightTextField.setText((String) record.get("height"));
						checkValues();
						datePickerView.setVisibility(View.VISIBLE);
					}
				});
				
				return view;
			}
			
			@Override
			public boolean isEnabled(int position) {
				// Rows as a whole are not clickable; only the buttons inside each cell respond.
				return false;
			}
		};

		childHealthListView.setAdapter(adapter);
	}

	/**
	 * Sorts the health list newest first, then writes the whole child array, not just this child,
	 * back to the configuration file. Success calls setLocalNotifications on the activity; failure
	 * shows the storage error dialog, and the in-memory changes stay either way.
	 */
	private void save() {

		Collections.sort(childHealthArray, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				HashMap<String, Object> l = (HashMap<String, Object>)lhs;
				HashMap<String, Object> r = (HashMap<String, Object>)rhs;
				if (l.get("date") != null && r.get("date") != null) {
					// Comparing r to l puts later dates first, so a record from May sorts before
					// one from April.
					return ((Date)r.get("date")).compareTo((Date)l.get("date"));
				} else if (l.get("date") == null) {
					// A record without a date is ordered before a dated one.
					return -1;
				} else if (r.get("date") == null) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		// Sorting before writing keeps the file and the next loadData in the same order, so list
		// positions and row indexes agree.
		boolean result = new PlistWriter().write(mainActivity, childArray, childConfigPath);
		if (!result) {
			showStorageError();
		} else {
			mainActivity.setLocalNotifications();
		}
	}

	private void showStorageError() {
		// The title comes from the bundled parameters; the OK button only closes the dialog.
		new AlertDialog.Builder(mainActivity).setTitle((String)parameters.get("storageErrorTitle")).setPositiveButton("OK",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {			
			}
		}).show();
	}

    /**
     * Open transitions slide this screen in from the right and the previous one out to the left;
     * close transitions do the reverse, and any other transit falls back to the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    	if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
    		if (enter) {
    			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
    		} else {
    			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
    		}
    	} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
    		if (enter) {
    			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
    		} else {
    			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
    		}
    	} else {
        	return super.onCreateAnimation(transit, enter, nextAnim);    		
    	}
    }

	/**
	 * Sets the lock and posts its reset 500 ms later on the calling thread's looper, so a second
	 * tap within that window is ignored.
	 */
	private void setLock() {
		locked = true;
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
				locked = false;
            }
        }, 500);
	}

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The cast requires the host activity to be a MainActivity.
    	mainActivity = (MainActivity)activity;
	}
    
	/**
	 * Darkens the graph button while pressed and restores its tint on release or cancel; returning
	 * false leaves the event to normal click handling, so the click listener still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);			
		}		
		return false;
	}
}
