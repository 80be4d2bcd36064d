/*
 * Builds one week strip of seven DayViews under the same translucent "データなし" cover as
 * CalendarView, sized in design units times factor (container width over 320). The constructor
 * creates the cell holder and the cover once, then calls redraw. redraw can run again to move the
 * same view to another week, rebuilding the cells and setting the cover; codes come from calendars
 * for each day's own month.
 */
package jp.selmetia.app.Selmetia0245.Top;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;

/**
 * One week, Sunday to Saturday, width pixels wide and 62 design units high like a week row of
 * CalendarView.
 */
public class WeekView extends FrameLayout {

	/**
	 * Relative to the week of today: 0 this week, 1 next week, -1 last week.
	 */
	public int week;
	/**
	 * Last value passed to redraw, so callers can read whether the cover is showing.
	 */
	public boolean noData;
	/**
	 * Holds the seven DayViews, placed from x = 0.
	 */
	public ViewGroup daysView;

	private MainActivity mainActivity;
	private int width;
	private float factor;
	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private boolean isEvent;
	private TextView noDataLabel;

	public WeekView(MainActivity mainActivity, int week, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean isEvent) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		this.calendars = calendars;
		this.typeImages = typeImages;
		this.isEvent = isEvent;

		// Read once and reused by every redraw. getWidth is 0 before layout, which would make all
		// sizes 0.
		width = mainActivity.mainContainer.getWidth();
		factor = (float)width / 320;

		setLayoutParams(new LinearLayout.LayoutParams(width, (int)(62 * factor)));
		setBackgroundColor(Color.WHITE);

		daysView = new FrameLayout(mainActivity);
		FrameLayout.LayoutParams daysViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(62 * factor));
		daysViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		daysView.setLayoutParams(daysViewLayoutParams);
		addView(daysView);

		// A week reaching into a month without data is marked by a grey cover.
		noDataLabel = new TextView(mainActivity);
		noDataLabel.setText("データなし");
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * factor);
		noDataLabel.setTextColor(Color.WHITE);
		noDataLabel.setGravity(Gravity.CENTER);
		noDataLabel.setBackgroundColor(Color.argb(0x80, 0x80, 0x80, 0x80));
		FrameLayout.LayoutParams noDataLabelLayoutParams = new FrameLayout.LayoutParams(width, (int)(62 * factor));
		noDataLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		noDataLabel.setLayoutParams(noDataLabelLayoutParams);
		addView(noDataLabel);

		redraw(week, noData, today);
	}

	/**
	 * Shows Sunday to Saturday of the week of today + 7 * week days.
	 */
	public void redraw(int week, boolean noData, Date today) {
		this.week = week;
		this.noData = noData;

		noDataLabel.setVisibility(noData ? View.VISIBLE : View.INVISIBLE);
		// Old cells are removed first, so repeated redraws never stack.
		daysView.removeAllViews();

		SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("yyyyMMdd");
		String todayKey = dateKeyFormatter.format(today);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		calendar.add(Calendar.DATE, week * 7);
		// If today is Wednesday (DAY_OF_WEEK 4) and week is 1, the first add moves to next
		// Wednesday and this one moves back 3 days to that Sunday. A Sunday moves back 0.
		calendar.add(Calendar.DATE, 1 - calendar.get(Calendar.DAY_OF_WEEK));
		for(int i=0;i<7;i++){
			// Looked up day by day because a week can cross a month end, with Sunday in one month
			// and Saturday in the next.
			HashMap<String, Object> days = (HashMap<String, Object>)calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
			String types = (days != null ? (String)days.get("" + calendar.get(Calendar.DATE)) : null);
			// Same edges as CalendarView, so the seven widths add up to exactly width.
			int left = width * i / 7;
			int dayWidth = width * (i + 1) / 7 - left;
			DayView dayView = new DayView(mainActivity, calendar.getTime(), dayWidth, types, typeImages, dateKeyFormatter.format(calendar.getTime()).equals(todayKey), isEvent);
			FrameLayout.LayoutParams dayViewLayoutParams = new FrameLayout.LayoutParams(dayWidth, (int)(62 * factor));
			dayViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			dayViewLayoutParams.setMargins(left, 0, 0, 0);
			dayView.setLayoutParams(dayViewLayoutParams);
			daysView.addView(dayView);
			// add rolls over month and year ends.
			calendar.add(Calendar.DATE, 1);
		}
	}
}
