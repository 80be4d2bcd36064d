/*
 * Lists one row per shown vaccine period for the child at the childID index of childConfig.plist.
 * onCreateView reads data:menu for the title, childConfig.plist for the child's name, sex,
 * birthday and status, and data:2/vaccine for the vaccines. It filters vaccines by sex and builds
 * a row map of name, date span and done mark for each non-hidden period. addMonths turns a
 * period's month offsets into dates from the birthday. A missing file ends the build at that
 * point, so no list adapter is set.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * One child's vaccine schedule: every shown period of the vaccines for the child's sex, with its
 * standard span counted from the birthday and its status (済 / 未).
 */
public class VaccineScheduleFragment extends Fragment {

	private MainActivity mainActivity;
	private float factor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vaccine_schedule, container, false);
		factor = mainActivity.mainContainer.getWidth() / 320.0f;

		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);

		final Fragment that = this;
		Button backButton = (Button)view.findViewById(R.id.back_button);
		Bitmap source = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		Bitmap dest = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		Canvas canvas = new Canvas(dest);
		canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
		Drawable drawable = new BitmapDrawable(mainActivity.getResources(), dest);
		drawable.setBounds(0, 0, (int)(dest.getWidth() * factor / 3.0f), (int)(dest.getHeight() * factor / 3.0f));
		backButton.setCompoundDrawables(drawable, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.removeModal(that);
			}
		});

		String viewCode = getArguments().getString("viewCode");
		int childID = getArguments().getInt("childID");
		try {
			ArrayList<Object> menuArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
			for (int i = 0; i < menuArray.size(); i++) {
				if (((HashMap<String, String>)menuArray.get(i)).get("code").equals(viewCode)) {
					titleLabel.setText(((HashMap<String, String>)menuArray.get(i)).get("name"));
				}
			}

			ArrayList<Object> childArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
			HashMap<String, Object> child = (HashMap<String, Object>)childArray.get(childID);
			// A missing sex counts as 0. Values 1 and 2 choose the two labels; any other value
			// shows the unknown label.
			int sex = (child.get("sex") != null) ? ((Integer)child.get("sex")).intValue() : 0;
			// The name and sex label are joined by a full-width space.
			nameLabel.setText((String)child.get("name") + "　" + ((sex == 2) ? "女の子" : ((sex == 1) ? "男の子" : "性別不明")));
			// Maps a vaccineID to a map from periodID to a Boolean done flag; it may be absent for
			// a child with no marks yet.
			HashMap<String, Object> status = (HashMap<String, Object>)child.get("status");

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			dateFormat.setTimeZone(TimeZone.getDefault());
			ArrayList<Object> rows = new ArrayList<Object>();
			ArrayList<Object> vaccineArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:2/vaccine")));
			for (int i = 0; i < vaccineArray.size(); i++) {
				HashMap<String, Object> vaccine = (HashMap<String, Object>)vaccineArray.get(i);
				// The same sex rule as the vaccine list: none, "0" or the child's own.
				if (vaccine.get("sex") != null && !vaccine.get("sex").equals("0") && Integer.parseInt((String)vaccine.get("sex"), 10) != sex) continue;
				ArrayList<Object> periods = (ArrayList<Object>)vaccine.get("periods");
				for (int j = 0; j < periods.size(); j++) {
					HashMap<String, Object> period = (HashMap<String, Object>)periods.get(j);
					// Hidden periods get no row, as in the detail screen.
					if (period.get("hidden") != null && period.get("hidden").equals("1")) continue;
					HashMap<String, String> row = new HashMap<String, String>();
					// The row name is the vaccine name and period name joined by a space.
					row.put("name", vaccine.get("vaccine") + " " + period.get("name"));
					String span = "";
					// Without month1 the span stays empty. month1 alone gives an open "date〜", and
					// both give "date〜date".
					if (period.get("month1") != null && !period.get("month1").equals("")) {
						span = dateFormat.format(addMonths((Date)child.get("birthday"), (String)period.get("month1"))) + "〜";
						if (period.get("month2") != null && !period.get("month2").equals("")) {
							span += dateFormat.format(addMonths((Date)child.get("birthday"), (String)period.get("month2")));
						}
					}
					row.put("period", span);
					// A row counts as done only when the stored value is Boolean TRUE; a missing
					// vaccine entry, missing period or any other value leaves it 未.
					boolean done = status != null && status.get(vaccine.get("vaccineID")) != null
							&& Boolean.TRUE.equals(((HashMap<String, Object>)status.get(vaccine.get("vaccineID"))).get(period.get("periodID")));
					row.put("status", done ? "済" : "未");
					rows.add(row);
				}
			}

			ListView scheduleListView = (ListView)view.findViewById(R.id.schedule_list_view);
			scheduleListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, rows) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View cell = convertView;
					// Sizes are scaled only at first inflation, because recycled cells already
					// hold scaled text.
					if (cell == null) {
						cell = mainActivity.getLayoutInflater().inflate(R.layout.schedule_cell, null);
						// Rows are 55 units high, taller than the 44-unit child rows.
						cell.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(55 * factor)));
						for (int id : new int[]{R.id.name_label, R.id.period_label, R.id.status_label}) {
							TextView label = (TextView)cell.findViewById(id);
							label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
						}
					}
					HashMap<String, String> row = (HashMap<String, String>)getItem(position);
					((TextView)cell.findViewById(R.id.name_label)).setText(row.get("name"));
					((TextView)cell.findViewById(R.id.period_label)).setText(row.get("period"));
					TextView statusLabel = (TextView)cell.findViewById(R.id.status_label);
					statusLabel.setText(row.get("status"));
					// Done rows show in magenta, pending ones in the tint colour.
					statusLabel.setTextColor(row.get("status").equals("済") ? Color.MAGENTA : getResources().getColor(R.color.tint));
					return cell;
				}

				@Override
				public boolean isEnabled(int position) {
					return false;
				}
			});
		} catch (FileNotFoundException e) {
		}
		return view;
	}

	/**
	 * Parses the offset in base 10 and adds it as months in the device time zone, so "2" gives two
	 * months after the birthday. Calendar.add keeps the day of month when it can; for a 31st that
	 * lands in a shorter month, it clamps to that month's last day.
	 */
	private Date addMonths(Date birthday, String months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(birthday);
		calendar.add(Calendar.MONTH, Integer.parseInt(months, 10));
		return calendar.getTime();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides in from the right over the previous screen, closing slides back out;
		// other transitions use the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_left : R.anim.slide_out_right);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored before onCreateView, which needs it for the container width and every file path.
		mainActivity = (MainActivity)activity;
	}
}
