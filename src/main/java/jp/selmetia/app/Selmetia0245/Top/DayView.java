/*
 * Builds one calendar cell: a weekday-coloured day number, a tint when it is today, and below them
 * a grid of icons, one per code in types, taken as bitmaps from typeImages. Sizes are design units
 * times factor (container width over 320), and the grid is centred in the cell whatever dayWidth
 * is. The constructor also sets the public fields isClickable and tag, which callers read
 * afterwards.
 */
package jp.selmetia.app.Selmetia0245.Top;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;

/**
 * One day of a CalendarView or WeekView: the day number on top and the day's icons below, 62
 * design units high. The icons form a grid inside a 44x40 design-unit area the way the
 * recent-days rows of TopFragment fill their 60x40 cell; a lone icon is drawn at 36.
 */
public class DayView extends FrameLayout {

	/**
	 * True in event mode when the day has events. TopFragment opens the day's events only for
	 * such days.
	 */
	public boolean isClickable;
	/**
	 * The day's date key, "yyyy.MM.dd".
	 */
	public String tag;

	/**
	 * types holds comma-separated type or category codes, null or "" for none. dayWidth is the
	 * cell width in pixels.
	 */
	public DayView(MainActivity mainActivity, Date date, int dayWidth, String types, HashMap<String, Object> typeImages, boolean isToday, boolean isEvent) {
		super(mainActivity);

		int width = mainActivity.mainContainer.getWidth();
		float factor = (float)width / 320;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		tag = new SimpleDateFormat("yyyy.MM.dd").format(date);

		if(isToday) setBackgroundColor(Color.argb(0x40, 0x11, 0xA6, 0x87));

		TextView dayLabel = new TextView(mainActivity);
		dayLabel.setText("" + calendar.get(Calendar.DATE));
		dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * factor);
		dayLabel.setGravity(Gravity.CENTER);
		dayLabel.setPadding(0, 0, 0, 0);
		if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
			dayLabel.setTextColor(Color.RED);
		}else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
			dayLabel.setTextColor(Color.BLUE);
		}else{
			dayLabel.setTextColor(Color.BLACK);
		}
		FrameLayout.LayoutParams dayLabelLayoutParams = new FrameLayout.LayoutParams(dayWidth, (int)(18 * factor));
		dayLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		dayLabel.setLayoutParams(dayLabelLayoutParams);
		addView(dayLabel);

		// Empty codes (a day holding only hidden events) give no icon.
		ArrayList<String> typeArray = new ArrayList<String>();
		if(types != null){
			// split keeps leading and inner empty pieces: ",3,,5" gives "", "3", "", "5", of which
			// only "3" and "5" are kept.
			String[] codes = types.split(",");
			for(int i=0;i<codes.length;i++){
				if(!codes[i].equals("")) typeArray.add(codes[i]);
			}
		}
		// Set before the early return, so days without icons stay not clickable.
		isClickable = isEvent && typeArray.size() > 0;
		if(typeArray.size() == 0) return;

		float areaWidth = 44;
		float areaHeight = 40;
		// dayWidth is in pixels, so it is converted to design units before centring. A 45-pixel
		// cell at factor 1 gives areaLeft 0.5.
		float areaLeft = (dayWidth / factor - areaWidth) / 2;
		float areaTop = 20;
		// The grid is close to square. With 3 codes there are 2 columns, so icons would be
		// floor(43 / 2) = 21 wide; there are 2 rows, so they would be floor(39 / 2) = 19 high. The
		// smaller size, 19, is used, which leaves one unit between icons.
		int columnCount = (int)Math.ceil(Math.sqrt(typeArray.size()));
		int typeSize = (int)Math.floor((areaWidth - (columnCount - 1)) / columnCount);
		int rowCount = (int)Math.ceil(1.0f * typeArray.size() / columnCount);
		int eventTypeSize = (int)Math.floor((areaHeight - (rowCount - 1)) / rowCount);
		if(eventTypeSize < typeSize) typeSize = eventTypeSize;
		// Keeps icons at least one unit even when a very large number of codes would round the
		// size down to 0.
		if(typeSize == 0) typeSize = 1;
		// A lone icon skips the grid size and is centred at dx = 4 and dy = 22, each plus
		// areaLeft.
		if(typeArray.size() == 1) typeSize = 36;
		float dispTypeSize = typeSize + 1.0f;
		// Centres the whole grid minus its trailing gap, truncated to whole units before areaLeft
		// and areaTop are added. With 3 codes dx is 2.
		float dx = (int)((areaWidth - (dispTypeSize * columnCount - 1.0f)) / 2) + areaLeft;
		float dy = (int)((areaHeight - (dispTypeSize * rowCount - 1.0f)) / 2) + areaTop;
		for(int k=0;k<typeArray.size();k++){
			String code = typeArray.get(k);
			ImageView iconView = new ImageView(mainActivity);
			iconView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Codes without their own icon get the fallback icon "0".
			iconView.setImageBitmap((Bitmap)(typeImages.containsKey(code) ? typeImages.get(code) : typeImages.get("0")));
			FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams((int)((float)typeSize * factor), (int)((float)typeSize * factor));
			iconLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// Icons fill row by row: icon k goes to column k % columnCount and row k /
			// columnCount.
			iconLayoutParams.setMargins((int)((dispTypeSize * (k % columnCount) + dx) * factor), (int)((dispTypeSize * (k / columnCount) + dy) * factor), 0, 0);
			iconView.setLayoutParams(iconLayoutParams);
			addView(iconView);
		}
	}
}
