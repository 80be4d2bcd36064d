/*
 * Builds one month page: a header label, a FrameLayout of day cells placed by absolute margins,
 * and a translucent "データなし" cover over the cells. Every size is a design unit times factor, which
 * is the container width over 320. The constructor creates the three children once and ends with
 * redraw. redraw can run again on the same view to show another month: it rewrites the header and
 * the cover's visibility and rebuilds only the day cells, each a DayView fed from calendars and
 * typeImages.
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
 * One month, Sunday first, width pixels wide: a 43 design-unit header with the month, then
 * daysView with one row of DayViews per week, 62 design units high. TopFragment lines row
 * WEEK_OF_MONTH up under the week strip by these two sizes.
 */
public class CalendarView extends FrameLayout {

	public int year;
	/**
	 * 1-12.
	 */
	public int month;
	/**
	 * Holds the DayViews of the month, placed from x = 0.
	 */
	public ViewGroup daysView;

	private MainActivity mainActivity;
	private int width;
	private float factor;
	/**
	 * Maps a "yyyyMM" key to a map from day number to that day's codes, so redraw can look up any
	 * month.
	 */
	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private boolean isEvent;
	private TextView monthLabel;
	private TextView noDataLabel;

	public CalendarView(MainActivity mainActivity, int year, int month, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean isEvent) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		this.calendars = calendars;
		this.typeImages = typeImages;
		this.isEvent = isEvent;

		// Read only once and reused by every redraw. getWidth is 0 before the container has been
		// laid out, which would make every size 0.
		width = mainActivity.mainContainer.getWidth();
		factor = (float)width / 320;

		// A header and at most six weeks.
		setLayoutParams(new LinearLayout.LayoutParams(width, (int)((43 + 62 * 6) * factor)));
		setBackgroundColor(Color.WHITE);

		monthLabel = new TextView(mainActivity);
		monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * factor);
		monthLabel.setTextColor(Color.BLACK);
		monthLabel.setGravity(Gravity.CENTER);
		// The cells and the cover below are pushed down by the same 43-unit margin, so both start
		// under this header.
		FrameLayout.LayoutParams monthLabelLayoutParams = new FrameLayout.LayoutParams(width, (int)(43 * factor));
		monthLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		monthLabel.setLayoutParams(monthLabelLayoutParams);
		addView(monthLabel);

		daysView = new FrameLayout(mainActivity);
		FrameLayout.LayoutParams daysViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(62 * 6 * factor));
		daysViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		daysViewLayoutParams.setMargins(0, (int)(43 * factor), 0, 0);
		daysView.setLayoutParams(daysViewLayoutParams);
		addView(daysView);

		// A month without data is marked by a grey cover over its days.
		noDataLabel = new TextView(mainActivity);
		noDataLabel.setText("データなし");
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * factor);
		noDataLabel.setTextColor(Color.WHITE);
		noDataLabel.setGravity(Gravity.CENTER);
		noDataLabel.setBackgroundColor(Color.argb(0x80, 0x80, 0x80, 0x80));
		FrameLayout.LayoutParams noDataLabelLayoutParams = new FrameLayout.LayoutParams(width, (int)(62 * 6 * factor));
		noDataLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		noDataLabelLayoutParams.setMargins(0, (int)(43 * factor), 0, 0);
		noDataLabel.setLayoutParams(noDataLabelLayoutParams);
		addView(noDataLabel);

		redraw(year, month, noData, today);
	}

	/**
	 * Shows the given month. The day codes come from calendars under "yyyyMM" and the day of
	 * month without a leading zero.
	 */
	public void redraw(int year, int month, boolean noData, Date today) {
		this.year = year;
		this.month = month;

		monthLabel.setText(String.format("%d年%d月", year, month));
		noDataLabel.setVisibility(noData ? View.VISIBLE : View.INVISIBLE);
		// The previous month's cells are dropped first, so repeated redraws never stack cells.
		daysView.removeAllViews();

		// For 2024 and 3 the key is "202403". A month missing from calendars gives null, so every
		// day gets no codes and no icons.
		HashMap<String, Object> days = (HashMap<String, Object>)calendars.get(String.format("%04d%02d", year, month));
		SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("yyyyMMdd");
		// Comparing "yyyyMMdd" strings ignores the time of day held in today.
		String todayKey = dateKeyFormatter.format(today);

		Calendar calendar = Calendar.getInstance();
		// clear drops the current time, so each cell's date is midnight. Calendar months start at
		// 0, hence month - 1.
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// Column of the first day, 0 for Sunday. Day d lies in cell firstColumn + d - 1.
		int firstColumn = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int dayCount = calendar.getActualMaximum(Calendar.DATE);
		for(int d=1;d<=dayCount;d++){
			calendar.set(Calendar.DATE, d);
			// For a month starting on Wednesday, firstColumn is 3, so day 5 is cell 7: column 0 of
			// row 1. The largest cell is 36 (firstColumn 6 with 31 days), which falls in row 5,
			// the last of the six rows.
			int column = (firstColumn + d - 1) % 7;
			int row = (firstColumn + d - 1) / 7;
			// Each cell runs from its edge, width * column / 7 rounded down, to the next edge, so
			// the seven widths add up to exactly width. For width 320 the edges are 0, 45, 91, and
			// so on.
			int left = width * column / 7;
			int dayWidth = width * (column + 1) / 7 - left;
			// Day keys have no leading zero, so the fifth is "5".
			String types = (days != null ? (String)days.get("" + d) : null);
			DayView dayView = new DayView(mainActivity, calendar.getTime(), dayWidth, types, typeImages, dateKeyFormatter.format(calendar.getTime()).equals(todayKey), isEvent);
			FrameLayout.LayoutParams dayViewLayoutParams = new FrameLayout.LayoutParams(dayWidth, (int)(62 * factor));
			dayViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			dayViewLayoutParams.setMargins(left, (int)(62 * factor * row), 0, 0);
			dayView.setLayoutParams(dayViewLayoutParams);
			daysView.addView(dayView);
		}
	}
}
