/*
 * Builds the child list screen. onCreateView scales the toolbar and buttons by the screen width
 * and takes the title from the data:menu entry whose code matches the activity's viewCode. It then
 * fills the list through loadData. Taps on the add button or a row first pass the 500 ms lock of
 * setLock and the activity's own lock; openChild then pushes the chosen fragment with the row
 * position as childID. onAttach must run before onCreateView, since every step reads mainActivity.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * Main screen of the child menus (2/childConfig, 2/vaccine, 2/maternity2, 2/health). It lists the
 * children of childConfig.plist; a row opens the screen of the menu for that child, and the add
 * button opens the form for a new child.
 */
public class ChildConfigFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	/**
	 * Container width over 320; every layout and text size is multiplied by it, so a 640 px
	 * container gives 2.0.
	 */
	private float factor;
	private int width;
	/**
	 * Set for 500 ms by setLock so that a double tap opens only one screen; every tap handler
	 * checks it first.
	 */
	private boolean locked = false;

	/**
	 * Copied once per view creation. The title lookup, the row-tap choice of fragment and
	 * openChild's arguments all read this copy.
	 */
	private String viewCode;
	private ListView childListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_child_config, container, false);
		width = mainActivity.mainContainer.getWidth();
		// Sizes in the layout are for a 320-unit-wide screen.
		factor = width / 320.0f;

		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
		menuButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		// onTouch only changes the icon's tint and returns false, so this click listener still
		// fires.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button checks only the fragment's lock, not mainActivity.locked as the
				// other handlers do.
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		Button addButton = (Button)view.findViewById(R.id.add_button);
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams((int)(addButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		lparams.gravity = Gravity.TOP | Gravity.RIGHT;
		addButton.setLayoutParams(lparams);
		addButton.setPadding((int)(addButton.getPaddingLeft() * factor), 0, (int)(addButton.getPaddingRight() * factor), 0);
		addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addButton.getTextSize() * factor);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				// childID -1 marks a new child, where a row passes its list position instead.
				openChild(new ChildConfigDetailFragment(), -1);
			}
		});

		viewCode = mainActivity.viewCode;
		try {
			// The last data:menu entry whose code equals viewCode sets the title; if the file is
			// missing, the layout's own title stays.
			ArrayList<Object> menuArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
			for (int i = 0; i < menuArray.size(); i++) {
				if (((HashMap<String, String>)menuArray.get(i)).get("code").equals(viewCode)) {
					titleLabel.setText(((HashMap<String, String>)menuArray.get(i)).get("name"));
				}
			}
		} catch (FileNotFoundException e) {
		}

		childListView = (ListView)view.findViewById(R.id.child_list_view);
		childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				Fragment fragment;
				// The menu code picks the screen; "2/childConfig" and any unknown code fall
				// through to the detail form.
				if (viewCode.equals("2/vaccine")) {
					fragment = new VaccineListFragment();
				} else if (viewCode.equals("2/maternity2")) {
					fragment = new MaternityListFragment();
				} else if (viewCode.equals("2/health")) {
					fragment = new ChildHealthRecordFragment();
				} else {
					fragment = new ChildConfigDetailFragment();
				}
				// The position is also the index into childConfig.plist, because loadData builds
				// the adapter from that array in file order.
				openChild(fragment, position);
			}
		});
		loadData();

		mainActivity.onFragmentChanged();
		return view;
	}

	/**
	 * Lists the children of childConfig.plist by name and birthday. ChildConfigDetailFragment calls
	 * it after a save.
	 */
	public void loadData() {
		ArrayList<Object> childArray = new ArrayList<Object>();
		try {
			childArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
		} catch (FileNotFoundException e) {
		}
		// A parse that returns null is treated like a missing file: the list is shown empty.
		if (childArray == null) childArray = new ArrayList<Object>();
		// Resource id 0 is never used, since getView inflates child_cell itself.
		childListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, childArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView;
				// Sizes are scaled only when a cell is first inflated. A recycled cell already has
				// scaled text, and scaling it again would enlarge it on every reuse.
				if (cell == null) {
					cell = mainActivity.getLayoutInflater().inflate(R.layout.child_cell, null);
					cell.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(44 * factor)));
					TextView nameLabel = (TextView)cell.findViewById(R.id.name_label);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
					TextView birthdayLabel = (TextView)cell.findViewById(R.id.birthday_label);
					birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);
				}
				HashMap<String, Object> child = (HashMap<String, Object>)getItem(position);
				((TextView)cell.findViewById(R.id.name_label)).setText((String)child.get("name"));
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				dateFormat.setTimeZone(TimeZone.getDefault());
				((TextView)cell.findViewById(R.id.birthday_label)).setText(child.get("birthday") != null ? dateFormat.format((Date)child.get("birthday")) : "");
				return cell;
			}
		});
	}

	private void openChild(Fragment fragment, int childID) {
		Bundle args = new Bundle();
		args.putInt("childID", childID);
		// "pushed" true makes ChildHealthGraphFragment skip its own onFragmentChanged call.
		args.putBoolean("pushed", true);
		args.putString("viewCode", viewCode);
		fragment.setArguments(args);
		mainActivity.addModal(fragment);
	}

	private void setLock() {
		locked = true;
		// The Handler binds to the calling thread's looper, so the unlock runs on the UI thread
		// 500 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the icon while it is held and restores the menu tint on release or cancel. The
		// cast assumes the view is an ImageView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
