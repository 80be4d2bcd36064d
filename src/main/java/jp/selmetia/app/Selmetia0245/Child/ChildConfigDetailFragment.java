/*
 * Shows a form for adding or editing one child's name, sex and birthday, scaled to the screen
 * width, and stores it in the childConfig.plist list in the app's files directory. onAttach must
 * run before onCreateView, which reads mainActivity. onCreateView loads the bundled and downloaded
 * plists, then either fills the form from the entry at childID or starts a blank map with childID
 * -1. save copies the form into that map, appends it when new, and writes the whole list; on
 * success it updates the stored birthday string, refreshes the list screen and closes the modal.
 * The locked flag is shared by the save and remove buttons, so both ignore taps for 500 ms after
 * an accepted one.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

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
 * The Fragment acts as a touch listener that darkens an ImageView while pressed.
 */
public class ChildConfigDetailFragment extends Fragment implements OnTouchListener{

	/**
	 * Set in onAttach; every other method assumes it is non-null.
	 */
	private MainActivity mainActivity;

	private HashMap<String, String> parameters;
	private HashMap<String, String> faq;

	private EditText nameTextField;
	private RadioGroup sexSwitch;
	private DatePicker birthdayPicker;
	private Button saveButton;

	/**
	 * Scale from a 320-pixel-wide design to the real screen width: a 640 px screen gives 2.0, so a
	 * 14 px label becomes 28 px.
	 */
	private float factor;
	private int 	width;
	private int 	height;

	private HashMap<String, Object>	paramDict;
	private HashMap<String, String> fileNames;

	private String viewCode;
	private String childConfigPath;
	private ArrayList<Object>	childArray;
	/**
	 * The map being edited: either the entry at childID inside childArray, or a fresh map that
	 * save appends.
	 */
	private HashMap<String, Object>	child;
	private int	childID;
	/**
	 * True for 500 ms after setLock; the save and remove handlers return early while it is set.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_child_config_detail, container, false);

		final ChildConfigDetailFragment that 	= this;
		Point p = mainActivity.getDisplaySize();
		factor = (float)p.x / 320;

		AssetManager assets = getResources().getAssets();

		fileNames = mainActivity.fileNames;

		FrameLayout toolbar	=	(FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		TextView title_label	=	(TextView)view.findViewById(R.id.title_label);
		title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

		LinearLayout informationView	=	(LinearLayout)view.findViewById(R.id.informationView);
		informationView.setLayoutParams(new LinearLayout.LayoutParams(
				informationView.getLayoutParams().width, (int)(informationView.getLayoutParams().height * factor)));

		RadioButton sex_switch_left = (RadioButton)view.findViewById(R.id.sex_switch_left);
		sex_switch_left.setTextSize(TypedValue.COMPLEX_UNIT_PX, sex_switch_left.getTextSize() * factor);
		RadioButton sex_switch_center = (RadioButton)view.findViewById(R.id.sex_switch_center);
		sex_switch_center.setTextSize(TypedValue.COMPLEX_UNIT_PX, sex_switch_center.getTextSize() * factor);
		RadioButton sex_switch_right = (RadioButton)view.findViewById(R.id.sex_switch_right);
		sex_switch_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, sex_switch_right.getTextSize() * factor);

		nameTextField = (EditText)view.findViewById(R.id.nameTextField);
		nameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try{
					// When actionId is DONE the event is not read; on other actions a null event
					// throws, and the empty catch swallows it. Returning true consumes every
					// editor action either way.
					if(actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
						InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}catch(Exception e){
				}
				return true;
			}
		});
		// Re-checks after each edit, so the save button tracks whether the name is empty.
		nameTextField.addTextChangedListener(new TextWatcher() {@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}@Override
		public void afterTextChanged(Editable s) {
			checkValues();
		}
		});

		TextView nameLabel = (TextView)view.findViewById(R.id.nameLabel);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
		TextView sexLabel = (TextView)view.findViewById(R.id.sexLabel);
		sexLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sexLabel.getTextSize() * factor);
		TextView birthdayLabel = (TextView)view.findViewById(R.id.birthdayLabel);
		birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);

		Button removeButton = (Button)view.findViewById(R.id.removeButton);
		removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.LEFT | Gravity.TOP;
		// The XML margins are scaled by factor into new params, which also force MATCH_PARENT
		// width and top-left gravity.
		lparams.setMargins((int)(((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).leftMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).topMargin * factor), 
				(int)(((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).rightMargin * factor), 
				(int)(((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).bottomMargin * factor));
		removeButton.setLayoutParams(lparams);

		sexSwitch 						= (RadioGroup)view.findViewById(R.id.sex_switch);
		birthdayPicker 					= (DatePicker)view.findViewById(R.id.birthdayPicker);
		saveButton						= (Button)view.findViewById(R.id.save_button);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
		// The left padding is used for both sides, so the button keeps symmetric horizontal
		// padding.
		saveButton.setPadding((int)(saveButton.getPaddingLeft() * factor), 0, (int)(saveButton.getPaddingLeft() * factor), 0);
		Button	backButton		= (Button)view.findViewById(R.id.back_button);

		// Turns the right-arrow drawable into a back arrow by rotating it 180 degrees.
		Bitmap original = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix mat = new Matrix();
		mat.postRotate(180);
		Bitmap bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mat, true);
		Canvas canvas = new Canvas(bitmap);
		// SRC_IN paints the color only where the bitmap already has pixels, keeping the arrow's
		// shape and alpha.
		canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);

		Drawable icon = new BitmapDrawable(mainActivity.getResources(), bitmap);
		// The icon is drawn at a third of its bitmap size times factor: a 60 px bitmap at factor 2
		// gives 40 px.
		icon.setBounds(0, 0, (int)((float)(bitmap.getWidth()) * factor / 3), (int)((float)(bitmap.getHeight()) * factor / 3));
		backButton.setCompoundDrawables(icon , null , null , null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// Closes the modal without saving any edits.
				mainActivity.removeModal(that);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				if (locked) return;
				setLock();
				InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// A new child (childID == -1) must accept the privacy policy dialog before save
				// runs; an existing child saves directly.
				if (childID == -1) {
					showPrivacyPolicy();
				}else{
					save();
				}
			}
		});

		removeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				if (locked) return;
				setLock();
				InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// The confirmation text comes from the downloaded parameter plist. Cancel does
				// nothing, and the lock clears on its own after 500 ms.
				new AlertDialog.Builder(mainActivity)
				.setMessage((String)paramDict.get("confirmRemove"))
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After removal save still writes name, sex and birthday into child, but
						// that map is no longer in childArray. childID is not -1, so it is not
						// re-added, and only the shortened list is written.
						if(childID != -1 && childID < childArray.size()){
							childArray.remove(childID);
							save();
						}
					}
				})
				.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})

				.show();
			}
		});

		// -1 marks a new child. viewCode and childID are read only when the "pushed" argument is
		// true; getInt returns 0 if the "childID" key is absent.
		childID = -1;
		if(getArguments() != null && getArguments().getBoolean("pushed", false)){
			viewCode = getArguments().getString("viewCode");
			childID = getArguments().getInt("childID");
		}

		try {
			// Bundled asset plist. On failure the stack trace is printed and parameters stays
			// null; showStorageError reads its title from this map.
			parameters = (HashMap<String, String>) new PlistParser().parse(assets.open("plist/Parameters.plist"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Each file name is looked up in the activity's fileNames map under a key and then
			// opened from the files directory.
			paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));

			ArrayList<HashMap<String, String>> menuData = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// Sets the toolbar title from the menu entry whose code equals viewCode. If several
			// entries match, the last one wins. With no match the layout's title stays.
			for (int i=0; i<menuData.size(); i++) {
				String code = menuData.get(i).get("code");
				if(code.equals(viewCode)){
					title_label.setText(menuData.get(i).get("name"));
				}
			}

			childConfigPath = "childConfig.plist";
			childArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
			child = null;
			// The bounds check and the instanceof check send an out-of-range index or a non-map
			// entry to the new-child path below.
			if(childID != -1 && childID < childArray.size() && childArray.get(childID) instanceof HashMap<?, ?>){
				child = (HashMap<String, Object>) childArray.get(childID);
				nameTextField.setText(child.get("name") != null ? (String)child.get("name") : "");

				// A stored sex of 2 selects the right button and 1 the center button. Any other
				// value, or none, selects the left button.
				sexSwitch.check(child.get("sex") != null && ((Number)child.get("sex")).intValue() == 2 ? R.id.sex_switch_right : 
					child.get("sex") != null && ((Number)child.get("sex")).intValue() == 1 ? R.id.sex_switch_center : R.id.sex_switch_left);

				if(child.get("birthday") != null){
					Date bd = (Date) child.get("birthday");
					Calendar cal = Calendar.getInstance();
					cal .setTimeZone(TimeZone.getDefault());
					cal.setTime(bd);
					// Calendar months are zero-based like DatePicker's, so the month passes
					// through unchanged.
					birthdayPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				}
			}
			// INVISIBLE rather than GONE keeps the layout spacing. From here on, child is an empty
			// map that save fills in and appends.
			if(child == null){
				removeButton.setVisibility(View.INVISIBLE);
				childID = -1;
				child = new HashMap<String, Object>();
			}
			checkValues();
		} catch (FileNotFoundException e) {
			mainActivity.showReadError();
			mainActivity.removeModal(this);
		}

		return view;
	}

	/**
	 * Gate for new children: only the 登録 button calls save. Cancel leaves childArray untouched.
	 */
	private void showPrivacyPolicy(){

		AlertDialog.Builder	dialog = new AlertDialog.Builder(mainActivity)
		.setMessage((String)paramDict.get("childConfigPrivacyPolicy"))
		.setPositiveButton("登録",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save();
			}
		})
		.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialog.show();

	}

	/**
	 * Shown when PlistWriter reports failure; the form stays open so the user can retry.
	 */
	private void showStorageError(){
		new AlertDialog.Builder(mainActivity)
		.setTitle(parameters.get("storageErrorTitle"))
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	/**
	 * Writes the form into child and persists all of childArray. Stored sex codes are center 1,
	 * right 2, otherwise 0, matching how onCreateView reads them back.
	 */
	private void save(){
		child.put("name", nameTextField.getText().toString());
		child.put("sex", new Integer(sexSwitch.getCheckedRadioButtonId() == R.id.sex_switch_center ? 1 : sexSwitch.getCheckedRadioButtonId() == R.id.sex_switch_right ? 2 : 0));

		Calendar cal = Calendar.getInstance();
		cal .setTimeZone(TimeZone.getDefault());
		// Only year, month and day are set, so the stored Date keeps the current time of day from
		// getInstance.
		cal.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
		child.put("birthday", cal.getTime());

		if (childID == -1) {
			childArray.add(child);
		}

		PlistWriter plistWriter = new PlistWriter();
		if(!plistWriter.write(mainActivity, childArray, childConfigPath)){
			// A new child stays out of the list until it is stored, so saving again adds it once.
			if (childID == -1) childArray.remove(child);
			showStorageError();
		}else{
			// Builds "birthday=" followed by every child's birthday as yyyy/MM/dd, joined by
			// commas in list order. An empty list yields just "birthday=".
			StringBuffer buffer = new StringBuffer("birthday=");
			for(int i=0; i<childArray.size(); i++){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				sdf.setTimeZone(TimeZone.getDefault());
				if(i > 0) buffer.append(",");
				buffer.append(sdf.format((Date)(((HashMap<String, Object>)childArray.get(i)).get("birthday"))));
			}

			SharedPreferences settings = 
					PreferenceManager.getDefaultSharedPreferences(mainActivity);
			// The preference is rewritten, and updateRegistration called, only when the string
			// differs from the stored one. Re-saving unchanged birthdays therefore triggers
			// nothing.
			if(settings.getString("birthday", "").equals("") || !(settings.getString("birthday", "")).equals(buffer.toString())){
				Editor edt = settings.edit();
				edt.putString("birthday", buffer.toString());
				edt.commit();
				mainActivity.updateRegistration();
			}

			// If the child list screen is in the main container, it reloads so it shows the saved
			// or removed entry before this modal closes.
			Fragment current = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
			if (current instanceof ChildConfigFragment) {
				((ChildConfigFragment)current).loadData();
			}
			mainActivity.removeModal(this);
		}
	}

	/**
	 * The Handler is created on the calling UI thread, so the reset runs there and needs no
	 * synchronization with the click handlers.
	 */
	private void setLock(){
		locked = true;
		new	Handler().postDelayed(new Runnable(){
			public void run(){
				locked = false;
			}
		}, 500);
	}

	/**
	 * An empty name disables the save button and grays its text; any non-empty name enables it
	 * with the tint color.
	 */
	private void checkValues(){
		saveButton.setEnabled(!nameTextField.getText().toString().equals(""));
		saveButton.setTextColor(nameTextField.getText().toString().equals("") ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.tint));
	}

	/**
	 * Opening slides in from the right and out to the left; closing reverses both. Other transits
	 * use the default.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
			if(enter){
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			}else{
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		}else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
			if(enter){
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			}else{
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			}
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity; any other activity throws
		// ClassCastException here.
		mainActivity = (MainActivity) activity;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press overlays a black filter with alpha 100. Release restores the same SRC_IN tint
		// color used for the back arrow.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			((ImageView)v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		}
		// Returning false leaves the event unconsumed, so click handling on the view still runs.
		return false;
	}

}
