/*
 * Builds and drives the home screen: a toolbar, a cover area that slides up over a week strip and
 * a month calendar, a list of the next seven days, an optional ad banner and a legend of icons. A
 * radio switch picks one of two data modes. With the left button checked, day data comes from a
 * per-area calendar plist and the icons are types. Otherwise the data is built from event records
 * and the icons are menu categories. Every size is a design value scaled by width/320. Touches
 * land on transparent scroll views whose positions are mirrored onto the visible week and calendar
 * views, and each pair of visible views works as a three-page carousel. onAttach must run before
 * onCreateView, and initialize() must run after it.
 */
package jp.selmetia.app.Selmetia0245.Top;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0245.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0245.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0245.Global.EventFragment;
import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.UI.HorizontalScrollView2;
import jp.selmetia.app.Selmetia0245.UI.ScrollView2;
import jp.selmetia.app.Selmetia0245.Util.ItemCondition;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * Serves as its own gesture listener, as the scroll listener of the cover and the two touch
 * scrollers, and as the touch listener that dims the toolbar buttons.
 */
public class TopFragment extends Fragment implements OnGestureListener, HorizontalScrollView2.HorizontalScrollViewListener, ScrollView2.ScrollViewListener, OnTouchListener {	
	
	/**
	 * Set in onAttach; onCreateView and almost every method read it, so it must be set before the
	 * view is created.
	 */
	private MainActivity mainActivity;
	
	/**
	 * width and height are the main container's size when the view is created. height2 is 384
	 * design units scaled, and the cover scroll view is sized from it.
	 */
	private int width, height, height2;
	/**
	 * Ratio that turns design units for a 320-wide layout into pixels. For example, a 720 px
	 * container gives 2.25, so a 36 unit icon becomes 81 px. A container that has not been
	 * measured yet gives 0 and collapses every scaled size.
	 */
	private float factor;
	
	private ProgressBar loading;
	
	// layout
	private FrameLayout topView, toolbar, coverView, calendarsView, legendView, touchView;
	private LinearLayout arrowsView, calendarScrollViewContent, weekScrollViewContent;
	private ScrollView recentDaysScrollView;
	private LinearLayout recentDaysContent;
	private View coverScrollViewSpace;
	private HorizontalScrollView calendarScrollView;
	private HorizontalScrollView2 touchCalendarScrollView, touchWeekScrollView;
	private HorizontalScrollView weekScrollView;
	private ScrollView2 coverScrollView;
	private ImageButton adButton;
	/**
	 * Becomes true only when the ad plist parses to a non-empty list. It decides the banner's
	 * visibility and is subtracted from the space left for the seven-day list.
	 */
	private boolean hasAd;
	
	// article
	private ImageView newImageView;
	private boolean isSmallDisplay;

	private RadioGroup homeSwitch;
	/**
	 * Debounce for navigation. setLock clears it after 500 ms. The news and dictionary buttons set
	 * it with no timer, so it stays set until onCreateView resets it at its end.
	 */
	private boolean locked;
	
	// data
	private HashMap<String, String> fileNames;
	/**
	 * The ad record chosen in rotation, read again by the banner's click handler for its id and
	 * url.
	 */
	private HashMap<String, String> ad;
	/**
	 * Bitmaps keyed by type id (left mode) or by category stem (event mode). Key "0" is the
	 * fallback icon for the legend list.
	 */
	private HashMap<String, Object> typeImages;
	/**
	 * Maps "yyyyMM" to a map from day number without a leading zero to a comma-separated list of
	 * type or category codes. A key mapped to null marks a month that gets a calendar page but has
	 * no data.
	 */
	private HashMap<String, Object> calendars;
	/**
	 * Legend rows. In left mode these are type records with "typeID". In event mode they are menu
	 * records whose "code" ends in "/", led by a placeholder row with code "0/".
	 */
	private ArrayList<Object> legendArray;
	public Date today;
	/**
	 * Sorted keys of calendars. calendarIndex points into this array, and both edge indexes are
	 * treated as ends of the carousel.
	 */
	Object[] months;
	
	// swipe
	private GestureDetector gestureDetector;
	
	// visual elements
	private CalendarView calendarView0;
	/**
	 * Previous, current and next month pages in calendarScrollViewContent. At rest the view is
	 * scrolled to x = width, so calendarView1 is the one in view.
	 */
	private CalendarView calendarView1;
	private CalendarView calendarView2;
	
	/**
	 * Weeks scrollIndex-1, scrollIndex and scrollIndex+1, counted from today's week. They are
	 * rotated and redrawn as the strip pages, and weekView1 is the one in the middle.
	 */
	private WeekView weekView0;
	private WeekView weekView1;
	private WeekView weekView2;
	
	/**
	 * These three lists are index-aligned: entry j is the row for today plus j days, for j from 0
	 * to 6.
	 */
	private ArrayList<FrameLayout> daysTypesView;
	private ArrayList<TextView> daysLabel;
	private ArrayList<WebView> daysTypesWebView;
	private TextView weekLabel;
	
	/**
	 * Parsed from the "category" preference, a string like "category1=1&category3=0". It decides
	 * whether the mode switch is shown.
	 */
	private HashMap<String, String> categoryDictionary;

	private int yearNow = 0;
	private int monthNow = 0;
	
	/**
	 * Index in months of the month shown in the middle calendar page.
	 */
	private int calendarIndex;
	
	/**
	 * Top margin of the week strip while the cover is at scroll 0. onScrollChanged interpolates
	 * from here as the cover moves.
	 */
	private int weekScrollViewOffsetY;
	/**
	 * Top margin that places the visible calendar so the row of the shown week lines up with the
	 * week strip. It is set by setCalendarScopeOffset and shrinks to 0 as the cover scrolls.
	 */
	private int calendarScopeOffsetY = 0;
	
	/**
	 * 86 design units, subtracted from twice the cover height when sizing the scroll spacer. The
	 * cover can therefore scroll by its height minus this value.
	 */
	private int coverScrollOffsetY;
	
	// swipe
	private int fling = 0;
	/**
	 * The kind of scroll in progress: 0 idle, 1 vertical cover scroll, 2 calendar scroll, 3 week
	 * scroll. onFling uses it so a fling is only read along the axis already being scrolled.
	 */
	private int scrollingFlg = 0;
	
	/**
	 * Loaded only in event mode by initialize0. Left mode never reads it.
	 */
	private ArrayList<Object> eventArray;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_top, container, false);
		
		// head
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = (float)width / 320;
		// The cover scroll view is height2 minus the toolbar, so the toolbar must be scaled before
		// that size is computed.
		height2 = (int)(384 * factor);
		loading = mainActivity.loading;

		topView = (FrameLayout)rootView.findViewById(R.id.top_view);
		// Kept hidden until the runnable posted by initializeCalendars fades it in, so the first
		// layout pass is not seen half built.
		topView.setVisibility(View.INVISIBLE);
		toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		coverScrollView = (ScrollView2)rootView.findViewById(R.id.cover_scroll_view);
		recentDaysScrollView = (ScrollView)rootView.findViewById(R.id.recent_days_scroll_view);
    	recentDaysScrollView.setVisibility(View.INVISIBLE);
		recentDaysContent = (LinearLayout)rootView.findViewById(R.id.recent_days_content);
    	coverScrollViewSpace = rootView.findViewById(R.id.cover_scroll_view_space);
    	
		LinearLayout touchCalendarScrollViewContent = (LinearLayout)rootView.findViewById(R.id.touch_calendar_scroll_view_content);
		LinearLayout touchWeekScrollViewContent = (LinearLayout)rootView.findViewById(R.id.touch_week_scroll_view_content);
		touchView = (FrameLayout)rootView.findViewById(R.id.touch_view);
		coverView = (FrameLayout)rootView.findViewById(R.id.cover_view);
		calendarsView = (FrameLayout)rootView.findViewById(R.id.calendars_view);
		calendarScrollView = (HorizontalScrollView)rootView.findViewById(R.id.calendar_scroll_view);
		touchCalendarScrollView = (HorizontalScrollView2)rootView.findViewById(R.id.touch_calendar_scroll_view);
		weekScrollView = (HorizontalScrollView)rootView.findViewById(R.id.week_scroll_view);
		weekScrollViewContent = (LinearLayout)rootView.findViewById(R.id.week_scroll_view_content);
		touchWeekScrollView = (HorizontalScrollView2)rootView.findViewById(R.id.touch_week_scroll_view);
		calendarScrollViewContent = (LinearLayout)rootView.findViewById(R.id.calendar_scroll_view_content);
        FrameLayout clippedCoverImageView = (FrameLayout)rootView.findViewById(R.id.clipped_cover_image_view);
        ImageView coverImageView = (ImageView)rootView.findViewById(R.id.cover_image_view);
        ImageView weekBgImageView = (ImageView)rootView.findViewById(R.id.week_bg_image_view);
        ImageView arrowImageView = (ImageView)rootView.findViewById(R.id.arrow_image_view);
        legendView = (FrameLayout)rootView.findViewById(R.id.legend_view);
        ImageView topNewsImageView = (ImageView)rootView.findViewById(R.id.top_news_image_view);
        newImageView = (ImageView)rootView.findViewById(R.id.new_image_view);
        
        TextView topNewsLabel = (TextView)rootView.findViewById(R.id.top_news_label);
    
        // From here on, toolbar.getLayoutParams().height holds the scaled pixel height, and the
        // sizes below read it as such.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)toolbar.getLayoutParams().height * factor)));
        
        coverScrollOffsetY = (int)(86 * factor);
        
        adButton = (ImageButton)rootView.findViewById(R.id.ad_button);
        hasAd = false;

		fileNames = mainActivity.fileNames;
		// ad
		try{
			// Any FileNotFoundException or NullPointerException in this block is swallowed. The
			// banner stays hidden unless hasAd had already become true before the failure.
			ArrayList<Object> adItems = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data:ad")));
				
			hasAd = adItems.size() > 0;
			if(hasAd){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				// Saves the index after the one shown, so each new top screen shows the next ad
				// and wraps to 0. With three ads the order is 0, 1, 2, 0. An index saved for a
				// longer list wraps the same way.
				int adNumber = prefs.getInt("adNumber", 0) % adItems.size();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("adNumber", (adNumber+1)%adItems.size());
				editor.commit();
				ad = (HashMap<String, String>)adItems.get(adNumber);
				// The banner bitmap key is "image:ad" followed by the chosen record's adID.
				adButton.setImageBitmap(mainActivity.decodeFile("image:ad" + ad.get("adID")));
				adButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
						// Taps within 500 ms of another navigation are ignored, and the ad id is
						// logged before the url opens.
						if(locked) return;
						setLock();
						mainActivity.log("ad" + ad.get("adID"));
						String url = ad.get("url");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
						startActivity(intent);
					}
				});
			}
		}catch(FileNotFoundException|NullPointerException e){
		}
		adButton.setVisibility(hasAd ? View.VISIBLE : View.GONE);
		// The banner spans the full width, and its design height is scaled.
		FrameLayout.LayoutParams adButtonLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)adButton.getLayoutParams().height * factor));
		adButtonLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		adButton.setLayoutParams(adButtonLayoutParams);
		
		// For example, height2 432 and toolbar 50 give a cover scroll view 382 px tall.
		coverScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height2 - toolbar.getLayoutParams().height));
		
		// The seven-day list fills what the toolbar, cover and banner leave. For example, height
		// 640, toolbar 50, cover 382 and no ad give a list 208 px tall, starting 432 px down.
		FrameLayout.LayoutParams recentDaysScrollViewLayoutParams = new FrameLayout.LayoutParams(width, height - coverScrollView.getLayoutParams().height - toolbar.getLayoutParams().height - (hasAd ? adButton.getLayoutParams().height : 0));
		recentDaysScrollViewLayoutParams.gravity = Gravity.TOP;
		recentDaysScrollViewLayoutParams.setMargins(0, coverScrollView.getLayoutParams().height + toolbar.getLayoutParams().height, 0, 0);
		recentDaysScrollView.setLayoutParams(recentDaysScrollViewLayoutParams);
		
		FrameLayout.LayoutParams recentDaysContentLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)recentDaysContent.getLayoutParams().height * factor));
		recentDaysContent.setLayoutParams(recentDaysContentLayoutParams);
		// The logged value is the content's height after scaling.
		Log.e("hoge","height:" + recentDaysContent.getLayoutParams().height);

    	// The scroll range is this spacer minus the cover height, which equals the cover height
    	// minus coverScrollOffsetY. For example, cover 382 and offset 96 give a spacer of 668 and
    	// a range of 286.
    	coverScrollViewSpace.setLayoutParams(new FrameLayout.LayoutParams(width, coverScrollView.getLayoutParams().height * 2 - coverScrollOffsetY));
    	// The transparent calendar scroller gets three screen widths of blank content, so it can
    	// rest at x = 0, width or 2*width, one position for each carousel page.
    	touchCalendarScrollViewContent.setLayoutParams(new FrameLayout.LayoutParams(width * 3, coverScrollView.getLayoutParams().height));
		View calendarSpace = new View(mainActivity);
		calendarSpace.setLayoutParams(new LinearLayout.LayoutParams(width * 3, coverScrollView.getLayoutParams().height));
		touchCalendarScrollViewContent.addView(calendarSpace);
		// Hidden while the cover is at rest; setTouch shows it only when the cover is fully
		// scrolled.
		touchCalendarScrollView.setVisibility(View.INVISIBLE);
    	scrollingFlg = 0;
		
    	// Same three-page blank content for the week touch strip, which is the scroller the user
    	// drags while the cover is at rest.
    	touchWeekScrollViewContent.setLayoutParams(new FrameLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height));
		View weekSpace = new View(mainActivity);
		weekSpace.setLayoutParams(new LinearLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height));
		touchWeekScrollViewContent.addView(weekSpace);
		
		FrameLayout.LayoutParams coverViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)coverView.getLayoutParams().height * factor));
		coverViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Places the cover view so its bottom edge meets the bottom of the cover scroll area.
		coverViewLayoutParams.setMargins(0, coverScrollView.getLayoutParams().height - coverViewLayoutParams.height, 0, 0);
		coverView.setLayoutParams(coverViewLayoutParams);

		FrameLayout.LayoutParams touchWeekScrollViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)touchWeekScrollView.getLayoutParams().height * factor));
		touchWeekScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The week touch strip sits at the bottom of the cover view, over the visible week strip.
		touchWeekScrollViewLayoutParams.setMargins(0, coverView.getLayoutParams().height - touchWeekScrollViewLayoutParams.height, 0, 0);
		touchWeekScrollView.setLayoutParams(touchWeekScrollViewLayoutParams);
		
		
		float availableMinusTopHeight = height2 - (toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin * factor);
		if(availableMinusTopHeight <= calendarsView.getLayoutParams().height * factor) availableMinusTopHeight = calendarsView.getLayoutParams().height; 
		FrameLayout.LayoutParams calendarsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(availableMinusTopHeight * factor));
		calendarsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		calendarsViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin * factor), 0, 0);
		calendarsView.setLayoutParams(calendarsViewLayoutParams);
		
		FrameLayout.LayoutParams weekScrollViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)weekScrollView.getLayoutParams().height * factor));
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
		
		FrameLayout.LayoutParams clippedCoverImageViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)clippedCoverImageView.getLayoutParams().height * factor));
		clippedCoverImageView.setLayoutParams(clippedCoverImageViewLayoutParams);
		
		FrameLayout.LayoutParams coverImageViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)coverImageView.getLayoutParams().height * factor));
		coverImageView.setLayoutParams(coverImageViewLayoutParams);

		FrameLayout.LayoutParams weekBgImageViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)weekBgImageView.getLayoutParams().height * factor));
		weekBgImageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekBgImageViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)weekBgImageView.getLayoutParams()).topMargin * factor), 0, 0);
		weekBgImageView.setLayoutParams(weekBgImageViewLayoutParams);

		FrameLayout.LayoutParams arrowImageViewLayoutParams = new FrameLayout.LayoutParams((int)((float)arrowImageView.getLayoutParams().width * factor), (int)((float)arrowImageView.getLayoutParams().height * factor));
		arrowImageViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		arrowImageViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)arrowImageView.getLayoutParams()).topMargin * factor), 0, 0);
		arrowImageView.setLayoutParams(arrowImageViewLayoutParams);

		int[] weekDayLabelIDs = new int[]{
			R.id.week_day_label1,	
			R.id.week_day_label2,	
			R.id.week_day_label3,	
			R.id.week_day_label4,	
			R.id.week_day_label5,	
			R.id.week_day_label6,	
			R.id.week_day_label7
		};
		// The text size from getTextSize is already in pixels, so it is rescaled in px units.
		// Running this again on the same view would compound the scaling, which is safe here only
		// because onCreateView inflates a fresh layout each time.
		for(int i=0;i<7;i++){
			TextView weekDayLabelView = (TextView)rootView.findViewById(weekDayLabelIDs[i]);
			
			FrameLayout.LayoutParams weekDayLabelViewLayoutParams = new FrameLayout.LayoutParams((int)((float)weekDayLabelView.getLayoutParams().width * factor), (int)((float)weekDayLabelView.getLayoutParams().height * factor));
			weekDayLabelViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			weekDayLabelViewLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)weekDayLabelView.getLayoutParams()).leftMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)weekDayLabelView.getLayoutParams()).topMargin * factor), 0, 0);
			weekDayLabelView.setLayoutParams(weekDayLabelViewLayoutParams);
			
			weekDayLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekDayLabelView.getTextSize() * factor);
		}
		
		weekLabel = (TextView)rootView.findViewById(R.id.week_label);
		
		FrameLayout.LayoutParams weekLabelLayoutParams = new FrameLayout.LayoutParams((int)((float)weekLabel.getLayoutParams().width * factor), (int)((float)weekLabel.getLayoutParams().height * factor));
		weekLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekLabelLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)weekLabel.getLayoutParams()).leftMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)weekLabel.getLayoutParams()).topMargin * factor), 0, 0);
		weekLabel.setLayoutParams(weekLabelLayoutParams);
		
		weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekLabel.getTextSize() * factor);

		arrowsView = (LinearLayout)rootView.findViewById(R.id.arrows_view);
		FrameLayout.LayoutParams myArrowsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)arrowsView.getLayoutParams().height * factor));
		myArrowsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The arrows start at the same offset as the week touch strip, counting the cover view's
		// own offset. onScrollChanged moves them down from this point.
		myArrowsViewLayoutParams.setMargins(0, ((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)coverView.getLayoutParams()).topMargin, 0, 0);
		arrowsView.setLayoutParams(myArrowsViewLayoutParams);

		LinearLayout toTopNewsView = (LinearLayout)rootView.findViewById(R.id.to_top_news_view);
		FrameLayout.LayoutParams toTopNewsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)toTopNewsView.getLayoutParams().height * factor));
		toTopNewsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		toTopNewsViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)toTopNewsView.getLayoutParams()).topMargin * factor), 0, 0);
		toTopNewsView.setLayoutParams(toTopNewsViewLayoutParams);
		toTopNewsView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				toTopNews();
			}
		});

		FrameLayout.LayoutParams newImageViewLayoutParams = new FrameLayout.LayoutParams((int)((float)newImageView.getLayoutParams().width * factor), (int)((float)newImageView.getLayoutParams().height * factor));
		newImageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		newImageViewLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)newImageView.getLayoutParams()).leftMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)newImageView.getLayoutParams()).topMargin * factor), 0, 0);
		newImageView.setLayoutParams(newImageViewLayoutParams);

		topNewsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, topNewsLabel.getTextSize() * factor);

		// The seven day rows are found by composed ids such as "day3_label". A missing id leaves a
		// null that fails on first use.
		daysLabel = new ArrayList<TextView>();
		daysTypesView = new ArrayList<FrameLayout>();
		daysTypesWebView = new ArrayList<WebView>();
		Resources r = getResources();
		for(int i=0;i<7;i++){
	    	LinearLayout dayView = (LinearLayout)rootView.findViewById(r.getIdentifier("day" + i + "_view", "id", mainActivity.getPackageName()));
		    TextView dayLabel0 = (TextView)rootView.findViewById(r.getIdentifier("day" + i + "_label0", "id", mainActivity.getPackageName()));
		    TextView dayLabel = (TextView)rootView.findViewById(r.getIdentifier("day" + i + "_label", "id", mainActivity.getPackageName()));
		    daysLabel.add(dayLabel);
		    FrameLayout dayTypesView = (FrameLayout)rootView.findViewById(r.getIdentifier("day" + i + "_types_view", "id", mainActivity.getPackageName()));
		    daysTypesView.add(dayTypesView);
		    WebView dayTypesWebView = (WebView)rootView.findViewById(r.getIdentifier("day" + i + "_types_webview", "id", mainActivity.getPackageName()));
		    daysTypesWebView.add(dayTypesWebView);
		    
			FrameLayout.LayoutParams dayViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)dayView.getLayoutParams().height * factor));
	    	dayViewLayoutParams.gravity = Gravity.BOTTOM;
		    dayView.setLayoutParams(dayViewLayoutParams);

		    // The label's layout params are edited in place, so the width and height from the
		    // layout file are kept and only the margins are scaled.
		    FrameLayout.LayoutParams dayLabelLayoutParams = ((FrameLayout.LayoutParams)dayLabel.getLayoutParams());
			dayLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			dayLabelLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)dayLabel.getLayoutParams()).leftMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)dayLabel.getLayoutParams()).topMargin * factor), 0, 0);
		    dayLabel.setLayoutParams(dayLabelLayoutParams);
			
			dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel.getTextSize() * factor);

			FrameLayout.LayoutParams dayLabel0LayoutParams = ((FrameLayout.LayoutParams)dayLabel0.getLayoutParams());
			dayLabel0LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			dayLabel0LayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)dayLabel0.getLayoutParams()).leftMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)dayLabel0.getLayoutParams()).topMargin * factor), 0, 0);
		    dayLabel0.setLayoutParams(dayLabel0LayoutParams);

			dayLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel0.getTextSize() * factor);
		}
		
		// menu button
		ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		// The same tint is restored by onTouch when a press ends, so both places must use the same
		// value.
		menuButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)((float)menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)((float)menuButton.getPaddingLeft() * factor), 0, (int)((float)menuButton.getPaddingRight() * factor), 0);

		// The touch listener only dims the button while pressed. It returns false, so the click
		// listener still fires.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

		ImageButton newsButton = (ImageButton)rootView.findViewById(R.id.news_button);
		newsButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		
		FrameLayout.LayoutParams newsButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)newsButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		newsButtonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		newsButtonLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)newsButton.getLayoutParams()).leftMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)newsButton.getLayoutParams()).topMargin * factor), 0, 0);
		newsButton.setLayoutParams(newsButtonLayoutParams);
		
		newsButton.setPadding((int)((float)newsButton.getPaddingLeft() * factor), 0, (int)((float)newsButton.getPaddingRight() * factor), 0);
		newsButton.setOnTouchListener(this);
		// Locks with no timer. The lock stays on until the fragment is rebuilt, which blocks any
		// second tap while the news screen replaces this one.
		newsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			if(locked) return;
    			locked = true;
				mainActivity.changeMainFragment("news");
            }
        });

		ImageButton legendButton = (ImageButton)rootView.findViewById(R.id.legend_button);
		legendButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		
		FrameLayout.LayoutParams legendButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)legendButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		legendButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		legendButtonLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).topMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).rightMargin * factor), 0);
		legendButton.setLayoutParams(legendButtonLayoutParams);

		legendButton.setPadding((int)((float)legendButton.getPaddingLeft() * factor), 0, (int)((float)legendButton.getPaddingRight() * factor), 0);
		legendButton.setOnTouchListener(this);
		legendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			if(locked) return;
				toggleLegend();
            }
        });

        Button legendCloseButton = (Button)rootView.findViewById(R.id.legend_close_button);
		FrameLayout.LayoutParams legendCloseButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)legendCloseButton.getLayoutParams().width * factor), (int)((float)legendCloseButton.getLayoutParams().height * factor));
		legendCloseButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		legendCloseButtonLayoutParams.setMargins(0, 0, 0, (int)((float)((ViewGroup.MarginLayoutParams)legendCloseButton.getLayoutParams()).bottomMargin * factor));
		legendCloseButton.setLayoutParams(legendCloseButtonLayoutParams);
		legendCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendCloseButton.getTextSize() * factor);
        legendCloseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
    			if(locked) return;
				toggleLegend();
            }
        });

        ImageButton dictionaryButton = (ImageButton)rootView.findViewById(R.id.dictionary_button);
		dictionaryButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);

		FrameLayout.LayoutParams dictionaryButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)dictionaryButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		dictionaryButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		dictionaryButtonLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)dictionaryButton.getLayoutParams()).topMargin * factor), (int)((float)((ViewGroup.MarginLayoutParams)dictionaryButton.getLayoutParams()).rightMargin * factor), 0);
		dictionaryButton.setLayoutParams(dictionaryButtonLayoutParams);

		dictionaryButton.setPadding((int)((float)dictionaryButton.getPaddingLeft() * factor), 0, (int)((float)dictionaryButton.getPaddingRight() * factor), 0);
		dictionaryButton.setOnTouchListener(this);
		// Locks permanently like the news button before switching to the dictionary screen.
		dictionaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			if(locked) return;
    			locked = true;
				mainActivity.changeMainFragment("1/dictionary");
            }
        });

		// True when the toolbar, the calendar's unscaled top margin and its height together exceed
		// the space above the seven-day list.
		isSmallDisplay = ((toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin + calendarsView.getLayoutParams().height) > height - recentDaysScrollView.getLayoutParams().height);
		
		legendArray = new ArrayList<Object>();

        // Everything from here to the end of onCreateView is in one try. A missing data file or a
        // NullPointerException skips the rest, including initialize0, onFragmentChanged and all
        // the icons.
        try{
	    	homeSwitch = (RadioGroup)rootView.findViewById(R.id.home_switch);
			FrameLayout.LayoutParams homeSwitchLayoutParams = (FrameLayout.LayoutParams)homeSwitch.getLayoutParams();
			homeSwitchLayoutParams = new FrameLayout.LayoutParams((int)((float)homeSwitchLayoutParams.width * factor), (int)((float)homeSwitchLayoutParams.height * factor));
			homeSwitchLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
	    	homeSwitchLayoutParams.setMargins((int)((float)((FrameLayout.LayoutParams)homeSwitch.getLayoutParams()).leftMargin * factor), (int)((float)((FrameLayout.LayoutParams)homeSwitch.getLayoutParams()).topMargin * factor), (int)((float)((FrameLayout.LayoutParams)homeSwitch.getLayoutParams()).rightMargin * factor), (int)((float)((FrameLayout.LayoutParams)homeSwitch.getLayoutParams()).bottomMargin * factor));
			homeSwitch.setLayoutParams(homeSwitchLayoutParams);
			
		    RadioButton button0 = (RadioButton)rootView.findViewById(R.id.home_switch_left);
			button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, button0.getTextSize() * factor);
		    RadioButton button1 = (RadioButton)rootView.findViewById(R.id.home_switch_right);
			button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, button1.getTextSize() * factor);
			
			// prefs
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			
			// home switch
			int homeIndex = prefs.getInt("homeIndex", 1); 
			homeSwitch.check(homeIndex == 0 ? R.id.home_switch_left : R.id.home_switch_right);
			// Acts only while the switch is visible. A change is saved as 0 (left) or 1 (right)
			// and rebuilds the top fragment with an empty menu code.
			homeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    	public void onCheckedChanged(RadioGroup group, int checkedId) {
		    		Log.e("hoge",homeSwitch.getVisibility() == View.VISIBLE ? "visible" : "hidden");
		    		if(homeSwitch.getVisibility() == View.VISIBLE){
				    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				    	SharedPreferences.Editor editor = prefs.edit();
				    	editor.putInt("homeIndex", checkedId == R.id.home_switch_left ? 0 : 1);
				    	editor.commit();
						mainActivity.menuCode = "";
		    			mainActivity.changeMainFragment("top");
		    		}
		    	}
		    });
			
			// categories
			categoryDictionary = new HashMap<String, String>();
			// Entries are separated by "&" and only "categoryN=digits" entries are kept. For
			// example, "category1=1&category3=0&x" yields category1 → 1 and category3 → 0. An
			// empty preference yields one empty entry that does not match.
			String categoriesString = prefs.getString("category", "");
			String[] categoriesArray = categoriesString.split("&");
			Pattern pattern = Pattern.compile("^(category[0-9]+)=([0-9]+)$");
			for(int i=0;i<categoriesArray.length;i++){
				Matcher matcher = pattern.matcher(categoriesArray[i]);
				if (matcher.find()) {	
					categoryDictionary.put(matcher.group(1), matcher.group(2));
				}
			}
			// When category1 is "0", left mode is unavailable, so a saved left choice is switched
			// to right and saved again.
			if(categoryDictionary.get("category1") != null && categoryDictionary.get("category1").equals("0") && homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
				homeSwitch.check(R.id.home_switch_right);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("homeIndex", 1);
				editor.commit();
			}
			// Only a category1 value other than "0" keeps the switch on screen. A missing
			// category1 also hides it.
			if(categoryDictionary.get("category1") == null || categoryDictionary.get("category1").equals("0")){
				homeSwitch.setVisibility(View.GONE);
				Log.e("hoge","bbbb");
			}
			// The dictionary button is shown only in left mode.
			if(homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left){
				dictionaryButton.setVisibility(View.INVISIBLE);
			}
			
			// type
			typeImages = new HashMap<String, Object>();
			if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){

				mainActivity.log("homeGarbage");
				
				// Left mode: only types whose "legend" is "1" join the legend and get a bitmap,
				// while "0" holds the generic icon.
				ArrayList<Object> types = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/type"))));
				typeImages.put("0", mainActivity.decodeFile("image:1/type0"));
        		for(int i=0;i<types.size();i++){
        			if(((HashMap<String, String>)types.get(i)).get("legend") != null && ((HashMap<String, String>)types.get(i)).get("legend").equals("1")){
            			legendArray.add(types.get(i));
            			String typeID = ((HashMap<String, String>)types.get(i)).get("typeID");
            			typeImages.put(typeID, mainActivity.decodeFile("image:1/type" + typeID));
    				}
    			}
			}else{

				mainActivity.log("homeEvent");

				// Event mode starts the legend with a placeholder row whose code "0/" maps to icon
				// key "0".
				HashMap<String, String> tempData = new HashMap<String, String>();
				tempData.put("code", "0/");
				tempData.put("name", "一般");
    			legendArray.add(tempData);
				
				typeImages.put("0", mainActivity.decodeFile("image:default_colored_icon"));
				ItemCondition itemCondition = new ItemCondition(mainActivity);
				ArrayList<Object> menu = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"))));
				String imageName;
        		// Only menu codes of the form digits plus "/" count. For example, "12/" gives stem
        		// "12", which loads "image:12_colored_icon". Stem "0" is skipped because the
        		// placeholder row already covers it.
        		for(int i=0;i<menu.size();i++){
            		String tempCode = ((HashMap<String, String>)menu.get(i)).get("code");
        			if(tempCode.endsWith("/")){
        				
        				String basicCode = ((HashMap<String, String>)menu.get(i)).get("code");
        				basicCode = basicCode.substring(0, basicCode.length() - 1);
        				
        				Matcher matcher = Pattern.compile("^[0-9]+$").matcher(basicCode);
        				if (matcher.find()) {
        					if(basicCode.equals("0")) continue;
        					// The legend row is added only if the item passes the attribute check,
        					// but its icon is loaded either way, so calendar cells can still draw
        					// it.
        					if(itemCondition.checkAttribute("", basicCode, ((HashMap<String, String>)menu.get(i)).get("date3"), "", "", "")){
        						legendArray.add(menu.get(i));
        					}
        					imageName = "image:" + basicCode + "_colored_icon";
    						if(imageName == null) imageName = "image:default_colored_icon";
    						typeImages.put(basicCode, mainActivity.decodeFile(imageName));
        				}
            		}
            	}
    		}
    		
    		// legend
    		FrameLayout legendBackgroundView = (FrameLayout)rootView.findViewById(R.id.legend_background_view);
    		FrameLayout.LayoutParams legendBackgroundViewLayoutParams = (FrameLayout.LayoutParams)legendBackgroundView.getLayoutParams();
    		legendBackgroundViewLayoutParams.setMargins((int)((float)legendBackgroundViewLayoutParams.leftMargin * factor), (int)((float)legendBackgroundViewLayoutParams.topMargin * factor), (int)((float)legendBackgroundViewLayoutParams.rightMargin * factor), (int)((float)legendBackgroundViewLayoutParams.bottomMargin * factor));
    		legendBackgroundView.setLayoutParams(legendBackgroundViewLayoutParams);

    		
    		ListView listView = (ListView)rootView.findViewById(R.id.legend_list_view);
    		FrameLayout.LayoutParams legendListViewLayoutParams = (FrameLayout.LayoutParams)listView.getLayoutParams();
    		legendListViewLayoutParams.setMargins((int)((float)legendListViewLayoutParams.leftMargin * factor), (int)((float)legendListViewLayoutParams.topMargin * factor), (int)((float)legendListViewLayoutParams.rightMargin * factor), (int)((float)legendListViewLayoutParams.bottomMargin * factor));
    		listView.setLayoutParams(legendListViewLayoutParams);
    		// Resource id 0 is passed because getView inflates its own cell layout instead of
    		// letting the adapter do it.
    		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(mainActivity, 0, legendArray){
	            public View getView(int position, View convertView, ViewGroup parent) {

            		// New cells are sized to 240 by 36 design units and have their text scaled
            		// once. Recycled cells keep those settings.
            		if(convertView == null){
	        			convertView = mainActivity.getLayoutInflater().inflate(R.layout.type_cell, null);
	        			convertView.setLayoutParams(new AbsListView.LayoutParams((int)(240 * factor), (int)(36 * factor)));
	        			TextView typeLabel = (TextView)convertView.findViewById(R.id.type_label);
	        			typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
	        		}

	                HashMap<String, String> hash = (HashMap<String, String>)this.getItem(position);
	    		    
	    		    ImageView iconView = (ImageView)convertView.findViewById(R.id.icon_view);
	    		    
	    		    String code;
	    		    
    				// The icon key is the typeID in left mode. In event mode it is the code
    				// without its trailing "/", so "0/" gives "0". Keys with no bitmap fall back
    				// to "0".
    				if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
	    		    	code = hash.get("typeID");
	    		    }else{
	    		    	code = hash.get("code");
	    		    	code = code.substring(0, code.length() - 1);
	    		    }
    				
    				iconView.setImageBitmap((Bitmap)(typeImages.containsKey(code) ? typeImages.get(code) : typeImages.get("0")));
    				
	    		    TextView typeLabel = (TextView)convertView.findViewById(R.id.type_label);
	    		    typeLabel.setText(hash.get("name"));
	
	                return convertView;
	    		}

	            // Every row is disabled, so the list only displays the legend and cannot be
	            // selected.
	            public boolean isEnabled(int position) {
	                return false;
	            }

			};
			listView.setAdapter(adapter);

			// Loads the month data into calendars. The week and calendar pages are built later by
			// initialize(), not here.
			initialize0();
			
			mainActivity.onFragmentChanged();

			// set image
    		if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
            	coverImageView.setImageBitmap(mainActivity.decodeFile("image:cover3"));
    		}else{
            	coverImageView.setImageBitmap(mainActivity.decodeFile("image:cover_event"));
    		}
        	arrowImageView.setImageBitmap(mainActivity.decodeFile("image:arrow"));
        	menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        	legendButton.setImageBitmap(mainActivity.decodeFile("icon:legend@2x"));
        	dictionaryButton.setImageBitmap(mainActivity.decodeFile("icon:dictionary@2x"));
        	newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
        	newsButton.setImageBitmap(mainActivity.decodeFile("image:top_news"));
            newImageView.setImageBitmap(mainActivity.decodeFile("image:new"));
        	weekBgImageView.setImageBitmap(mainActivity.decodeFile("image:week_bg"));
        	topNewsImageView.setImageBitmap(mainActivity.decodeFile("image:top_news"));
        	
     		// Only news that passes the attribute check counts. The first such item is the newest,
     		// because getAllNews sorts by date in descending order.
     		ArrayList<Object> news = getAllNews();
    		ArrayList<Object> newNews = new ArrayList<Object>();
    		
    		ItemCondition itemCondition = new ItemCondition(mainActivity); 
    		for(int i=0;i<news.size();i++){
    			if(itemCondition.checkAttribute(((HashMap<String, String>)news.get(i)).get("attribute"), ((HashMap<String, String>)news.get(i)).get("category"), ((HashMap<String, String>)news.get(i)).get("date3"), ((HashMap<String, String>)news.get(i)).get("birthday1"), ((HashMap<String, String>)news.get(i)).get("birthday2"), ((HashMap<String, String>)news.get(i)).get("area"))){
    				newNews.add(news.get(i));
    			}
    		}
    		
    		if(newNews.size() > 0){
    			topNewsLabel.setText(((HashMap<String, String>)newNews.get(0)).get("subject"));
    			topNewsLabel.setEllipsize(TextUtils.TruncateAt.END);
    		}else{
    			topNewsLabel.setText("ニュースがありません");
    		}
    		
    		// Decides whether the "new" badge is shown.
    		setNew();
			
		}catch(FileNotFoundException|NullPointerException e){
    	}
		
		// Reached even after a swallowed exception, so a new view always starts unlocked.
		locked = false;

		return rootView;
	}

	/**
	 * An opening transition slides this view in from the right and out to the left, and a closing
	 * transition reverses both. Any other transition uses the default.
	 */
	@Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ) {
            if (enter) {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }       
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ) {
            if (enter) {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {
            	anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }       
        }
        else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

	/**
	 * Reads the day data for the chosen mode into calendars. It also fixes today, which every week
	 * and calendar computation measures from, so a screen left open past midnight keeps the
	 * earlier day.
	 */
	private void initialize0(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		today = calendar.getTime();

		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			// areaID stays null when the saved area is not in the area list. The left-mode loop
			// then finds no match and stores no months.
			ArrayList<Object> areas = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area"))));
			String areaID = null;
			for(int i=0;i<areas.size();i++){
				if(((String)((HashMap<String, Object>)areas.get(i)).get("areaID")).equals(prefs.getString("areaID", ""))){
					areaID = prefs.getString("areaID", "");
					break;
				}
			}

			calendars = new HashMap<String, Object>();
			// Left mode keeps, for each month entry, the dateDictionary of the area that matches,
			// keyed by its yearMonth. It returns early, so eventArray is not loaded.
			if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
				ArrayList<Object> garbageCalendars = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/calendar"))));
				for(int i=0;i<garbageCalendars.size();i++){
					HashMap<String, Object> monthItem = (HashMap<String, Object>)garbageCalendars.get(i);
					String yearMonth = (String)monthItem.get("yearMonth");
					ArrayList<Object> areaArray = (ArrayList<Object>)monthItem.get("areaArray");
					for(int j=0;j<areaArray.size();j++){
						if(((HashMap<String, Object>)areaArray.get(j)).get("areaID").equals(areaID)){
							calendars.put(yearMonth, ((HashMap<String, Object>)areaArray.get(j)).get("dateDictionary"));
							break;
						}
					}
				}
				return;
			}

			// events: day -> comma separated categories
			ItemCondition itemCondition = new ItemCondition(mainActivity);
			SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("yyyy.MM.dd");
			eventArray = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:event"))));
			for(int i=0;i<eventArray.size();i++){
				HashMap<String, String> event = (HashMap<String, String>)eventArray.get(i);
				Date date = new Date();
				try{
					// A date that fails to parse stays at the current time.
					date = dateKeyFormatter.parse(event.get("date"));
				}catch(ParseException e){
				}
				String category;
				if(event.get("category") != null && !event.get("category").equals("")){
					// Parsing drops leading zeros, so "03" is stored as "3". Blank categories
					// become "0". A non-numeric value throws NumberFormatException, which is not
					// caught here.
					category = "" + Integer.parseInt(event.get("category"));
				}else{
					category = "0";
				}
				// Events that fail the attribute check still mark their days with an empty string.
				// Their month then counts as having data, but they draw no icon.
				if(!itemCondition.checkAttribute(event.get("attribute"), event.get("category"), event.get("date3"), event.get("birthday1"), event.get("birthday2"), event.get("areaID"))){
					category = "";
				}
				Date endDate;
				if(event.get("date2") != null && !event.get("date2").equals("")){
					try{
						endDate = dateKeyFormatter.parse(event.get("date2"));
					}catch(ParseException e){
						endDate = date;
					}
				}else{
					endDate = date;
				}
				// The "yyyy.MM.dd" strings sort in date order, so the loop covers date through
				// endDate inclusive, one day of milliseconds at a time. For example, a three-day
				// event starting on the 30th of a 31-day month fills days "30" and "31" of that
				// month and "1" of the next.
				for(; dateKeyFormatter.format(date).compareTo(dateKeyFormatter.format(endDate)) <= 0; date = new Date(date.getTime() + 86400000L)){
					String[] dateParts = dateKeyFormatter.format(date).split("\\.");
					String year = dateParts[0];
					String month = dateParts[1];
					String day = dateParts[2];
					if(day.startsWith("0")) day = day.substring(1);
					if(calendars.get(year + month) == null){
						calendars.put(year + month, new HashMap<String, String>());
					}
					HashMap<String, String> days = (HashMap<String, String>)calendars.get(year + month);
					// A day that already has codes gets ",code" appended, so "3" and then "5"
					// gives "3,5". An empty code never overwrites or extends a non-empty one.
					if(days.get(day) != null && !days.get(day).equals("")){
						if(!category.equals("")){
							days.put(day, days.get(day) + "," + category);
						}
					}else{
						days.put(day, category);
					}
				}
			}
		}catch(FileNotFoundException e){
		}
	}

	/**
	 * Weeks must be built before the calendar: initializeWeeks sets calendarScopeOffsetY, which
	 * initializeCalendars uses to place the calendar. An itemID other than "0" opens that news
	 * item once the current work is done, and is then reset.
	 */
	public void initialize(){

	   	initializeWeeks();
		initializeCalendars();

		setPager();
    	
    	setTouch();
		
    	if(!mainActivity.itemID.equals("0")){
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable(){
				public void run() {
					toNews(mainActivity.itemID);
					mainActivity.itemID = "0";
				}
			}, 0);
    	}
	}
	
	private void initializeWeeks(){
		
		// The strip sits 62 design units above the bottom of the cover, less the calendar's
		// unscaled top margin.
		weekScrollViewOffsetY = (int)(coverScrollView.getLayoutParams().height - 62 * factor - ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin);
		FrameLayout.LayoutParams weekScrollViewLayoutParams = (FrameLayout.LayoutParams)weekScrollView.getLayoutParams();
		weekScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekScrollViewLayoutParams.setMargins(0, weekScrollViewOffsetY, 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
		

		// The label and the calendar offset are set for the current week (index 0).
		setWeekLabelText(0);
		setCalendarScopeOffset(0);

    	// Centres both scrollers on the middle page. The post below repeats the scroll after the
    	// new children have been laid out.
    	weekScrollView.scrollTo(width, 0);
		touchWeekScrollView.scrollTo(width, 0);

		// Clearing the three references makes setWeeks create new views instead of redrawing old
		// ones.
		weekView0 = weekView1 = weekView2 = null;
		setWeeks(0);
		
		weekScrollViewContent.removeAllViews();
		weekScrollViewContent.addView(weekView0);
		weekScrollViewContent.addView(weekView1);
		weekScrollViewContent.addView(weekView2);

		weekScrollView.post(new Runnable(){
			public void run() {
				weekScrollView.scrollTo(width, 0);
		    	touchWeekScrollView.scrollTo(width, 0);
			}
		});
	}
	
	/**
	 * Moves to the day of the target week that is nearest today: the Sunday for later weeks, the
	 * Saturday for earlier ones, or today itself for index 0. If that day falls in the month
	 * shown, the offset is cover height - 43 units - 62 units per WEEK_OF_MONTH. For example,
	 * factor 1, cover 382 and week 3 give 153. Otherwise the previous offset is kept.
	 */
	private void setCalendarScopeOffset(int scrollIndex){ 
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    	calendar.add(Calendar.DATE, scrollIndex * 7 + (scrollIndex > 0 ? 1 - dayOfWeek : scrollIndex < 0 ? 7 - dayOfWeek : 0));
    	
		if(scrollIndex == 0 || (yearNow == calendar.get(Calendar.YEAR) && monthNow == calendar.get(Calendar.MONTH) + 1)){
			int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
			
	    	calendarScopeOffsetY = (int)(coverScrollView.getLayoutParams().height - 43 * factor - 62 * factor * weekOfMonth);
		}
	}
	
	private void initializeCalendars(){
		
		// Does nothing while the cover is scrolled away from rest, so the calendar is not rebuilt
		// while it is visible.
		if(coverScrollView.getScrollY() != 0) return;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(today);

		yearNow = calendar.get(Calendar.YEAR);
    	monthNow = calendar.get(Calendar.MONTH) + 1;
    	
    	// Makes sure the months before, of and after today have keys, null if they have no data,
    	// so the carousel has pages on both sides. For example, month 1 gives the previous month
    	// 12 of the year before, and month 12 gives the next month 1 of the year after.
    	int bYear = yearNow - (monthNow == 1 ? 1 : 0);
    	int bMonth = (monthNow + 10) % 12 + 1;
    	if(!calendars.containsKey(String.format("%04d%02d", bYear, bMonth))){
    		calendars.put(String.format("%04d%02d", bYear, bMonth), null);
    	}
    	
    	if(!calendars.containsKey(String.format("%04d%02d", yearNow, monthNow))){
    		calendars.put(String.format("%04d%02d", yearNow, monthNow), null);
    	}
    	
    	int fYear = yearNow + (monthNow == 12 ? 1 : 0);
    	int fMonth = monthNow % 12 + 1;
    	if(!calendars.containsKey(String.format("%04d%02d", fYear, fMonth))){
    		calendars.put(String.format("%04d%02d", fYear, fMonth), null);
    	}
		
		String key;
		String diffTypes;
		String[] typeArray;
		int columnCount;
		int rowCount;
		int typeSize;
		int eventTypeSize;
		float dx, dy;
		float dispTypeSize;
		float tempLeft;
		float tempTop;
		ImageButton clipView;
		
		String dateKey = "";
		SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("(M/d)");
		SimpleDateFormat dateKeyFormatter2 = new SimpleDateFormat("yyyy.MM.dd");
		ItemCondition itemCondition = new ItemCondition(mainActivity); 
		Date currentDate = new Date();
		// Fills the seven rows for today plus j days with a "(M/d)" label, icons and a text line.
		for(int j=0;j<7;j++){
			FrameLayout typeView = (FrameLayout)daysTypesView.get(j);
			WebView typeWebView = (WebView)daysTypesWebView.get(j);
			TextView label = (TextView)daysLabel.get(j);
			calendar.setTime(today);
			calendar.add(Calendar.DATE, j);
			currentDate = calendar.getTime();

			label.setText(dateKeyFormatter.format(calendar.getTime()));
			
			ArrayList<String> tempEvents = new ArrayList<String>();
			
			// In event mode, collects the subjects of events on this day, or of events whose date
			// to date2 range covers it, that pass the attribute check. In left mode dateKey stays
			// "", which the click handlers then capture.
			if(homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left){
				dateKey = dateKeyFormatter2.format(currentDate);
			    for(int i=0;i<eventArray.size();i++){
        			HashMap<String, String> event = (HashMap<String, String>)eventArray.get(i); 
	    			String date = event.get("date");
	    			int category = (event.get("category") != null && !event.get("category").equals("") ? Integer.parseInt(event.get("category")) : 0);
	    			if(date.equals(dateKey) ||	(event.get("date2") != null && !event.get("date2").equals("") && date.compareTo(dateKey) <= 0 && dateKey.compareTo(event.get("date2")) <= 0)){
	        			if(itemCondition.checkAttribute(event.get("attribute"), event.get("category"), event.get("date3"), event.get("birthday1"), event.get("birthday2"), event.get("areaID"))){
	    		        	tempEvents.add(event.get("subject"));
	        			}
	    			}
	    		}
			}
			
			// Only rows whose month has data get icons and text. Rows in a month with no data are
			// left as they are.
			if(calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)) != null){
                diffTypes = ((HashMap<String, String>)calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1))).get(""+calendar.get(Calendar.DATE)); 
                // A day with no entry gives "", which splits to one empty element and is skipped
                // by the diffTypes check below.
                if(diffTypes == null) diffTypes = "";
	        	typeArray = diffTypes.split(",");
				// Lays the icons out on a grid inside a 60 by 40 unit box. For "3,5,7": 2 columns,
				// size min(floor(59/2)=29, floor(39/2)=19) = 19, step 20, dx 10, dy 0, so the
				// positions are (10,0), (30,0) and (10,20). A single icon is forced to 36, with dx
				// 12 and dy 2.
				columnCount = (int)Math.ceil(Math.sqrt(typeArray.length));
	        	if(columnCount > 0 && !diffTypes.equals("")){
			    	typeSize = (int)Math.floor((60f - (columnCount - 1)) / columnCount);
			    	rowCount = (int)Math.ceil(1.0f * typeArray.length / columnCount);
			    	eventTypeSize = (int)Math.floor((40f - (rowCount - 1)) / rowCount);
			    	if(eventTypeSize < typeSize) typeSize = eventTypeSize;
			    	if(typeSize == 0) typeSize = 1;
			    	if(typeArray.length == 1) typeSize = 36;
			    	dispTypeSize = typeSize + 1.0f;
					dx = (int)((60 - (dispTypeSize * columnCount - 1.0f)) / 2);
					dy = (int)((40 - (dispTypeSize * rowCount - 1.0f)) / 2);
			    	for(int k=0;k<typeArray.length;k++){
						tempLeft = dispTypeSize * (k % columnCount) + dx;
						tempTop = dispTypeSize * (k / columnCount) + dy;
						// Draws an icon only for codes that have a legend row, so codes with no
						// legend entry show nothing. In left mode the row's name also joins the
						// text line as a link whose target is the type id.
						for(int l=0;l<legendArray.size();l++){
    		        		if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
    		        			key = ((HashMap<String, String>)legendArray.get(l)).get("typeID");
    		        		}else{
    		        			key = ((HashMap<String, String>)legendArray.get(l)).get("code").substring(0,((HashMap<String, String>)legendArray.get(l)).get("code").length() - 1);
    		        		}
							if(key.equals(typeArray[k])){
		        			    
		        				if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
			    		        	tempEvents.add(String.format("<a href=\"%s\">%s</a>", key, ((HashMap<String, String>)legendArray.get(l)).get("name")));
		        				}
			    		        
    	    					clipView = new ImageButton(mainActivity);
			        		    clipView.setScaleType(ImageView.ScaleType.FIT_XY);
			        		    clipView.setImageBitmap((Bitmap)typeImages.get(typeArray[k]));
			        		    
			        			FrameLayout.LayoutParams typeIconLayoutParams = new FrameLayout.LayoutParams((int)((float)typeSize * factor), (int)((float)typeSize * factor));
			        			typeIconLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			        			typeIconLayoutParams.setMargins((int)(tempLeft * factor), (int)(tempTop * factor), 0, 0);
			        		    clipView.setLayoutParams(typeIconLayoutParams);
	
			        		    clipView.setBackgroundColor(0);
			        		    clipView.setPadding(0, 0, 0, 0);
	            				typeView.addView(clipView);
	            				
	            				// Captured per icon, so each click opens its own type, or in event
	            				// mode this row's date.
	            				final String tempType = typeArray[k]; 
	            				final String tempDate = dateKey;
	                            clipView.setOnClickListener(new View.OnClickListener() {
	                            	public void onClick(View v) {
	                            		if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
	                						toTypeDetail(tempType);
	        		        			}else{
	                						toEvent(tempDate);
	        		        			}
	                                }
	                            });
								// Dims the icon while pressed and clears the tint on release. It
								// returns false so the click still fires.
								clipView.setOnTouchListener(new View.OnTouchListener(){
									public boolean onTouch(View v, MotionEvent event) {
										if(event.getAction() == MotionEvent.ACTION_DOWN){
											((ImageView)v).setColorFilter(Color.argb(0x64, 0x00, 0x00, 0x00));
										}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
											((ImageView)v).setColorFilter(null);
											
										}
										return false;
									}
									
								});
            					break;
							}
						}
					}
                    // Joins the text parts with "、".
                    StringBuffer sb = new StringBuffer();
	    			for(int i=0;i<tempEvents.size();i++){
    					if(i != 0) sb.append("、"); 
    					sb.append(tempEvents.get(i));
	    			}
                    // Scales the page by factor in percent, so the 230 px-wide body fits the
                    // scaled row.
                    typeWebView.setInitialScale((int)(100 * factor));
                    typeWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    // In event mode the whole text is one link whose target is the row's date key,
                    // so a tap anywhere in it opens that day's events.
                    String body = String.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
                    		+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
                    		+ "<style type=\"text/css\">\n"
                    		+ "body{width:%dpx;margin:0;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}\n"
                    		+ "td{font-size:12px;line-height:18px;}\n"
                    		+ "a:link,a:visited,a:hover,a:active{color:#000;text-decoration:none}\n"
                    		+ "</style>\n"
                    		+ "<head>\n"
                    		+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n"
                    		+ "</head>\n"
                    		+ "<body>\n"
                    		+ "<table border=\"0\" cellpadding=\"0\" cellpadding=\"0\" height=\"40\"><tr><td>%s</td></tr></table></body></html>",	230, (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left ? sb.toString() : "<a href=\"" + dateKey + "\">" + sb.toString() + "</a>"));

                    // Relative links resolve against dataPath, so the handler strips that prefix
                    // to get back the bare type id or date key. Every link tap is consumed.
                    final String dataPath = mainActivity.parameters.get("dataPath"); 
                    typeWebView.loadDataWithBaseURL(dataPath, body, "text/html", "UTF-8", null);
                    
                    typeWebView.setWebViewClient(new WebViewClient(){
                    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    		if(url.indexOf(dataPath) == 0) url = url.replace(dataPath, "");
                    		if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
                				toTypeDetail(url);
		        			}else{
                				toEvent(url);
		        			}
                    		return true;
                    	}
                    });
	        	}
			}
		}
		
		// The yyyyMM keys sort in date order. Today's month was added above, so the search finds
		// it, and the default of 1 is not used in practice.
		dateKeyFormatter = new SimpleDateFormat("yyyyMM");
		key = dateKeyFormatter.format(today);
		months = calendars.keySet().toArray();
		Arrays.sort(months);
		calendarIndex = 1;
    	for(int i=0;i<months.length;i++){
    		if(key.equals((String)months[i])) {
    			calendarIndex = i;
    			break;
    		}
    	}
    	
    	// Places the visible calendar at the offset that setCalendarScopeOffset chose for the
    	// current week.
    	FrameLayout.LayoutParams calendarScrollViewLayoutParams = new FrameLayout.LayoutParams(width, calendarsView.getLayoutParams().height);
		calendarScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		calendarScrollViewLayoutParams.setMargins(0, calendarScopeOffsetY, 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);

		calendarView0 = calendarView1 = calendarView2 = null;
		setCalendars(yearNow, monthNow);
    	calendarScrollViewContent.removeAllViews();
    	calendarScrollViewContent.addView(calendarView0);
    	calendarScrollViewContent.addView(calendarView1);
    	calendarScrollViewContent.addView(calendarView2);
    	// A fourth child, one pixel high and one screen wide, follows the three month pages.
    	View calendarSpace = new View(mainActivity);
    	calendarSpace.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
    	calendarScrollViewContent.addView(calendarSpace);

    	// On the first build, fades the whole screen and the seven-day list in over 500 ms. Each
    	// build then centres the calendar on the middle page.
    	calendarScrollView.post(new Runnable(){
			public void run() {
				if(topView.getVisibility() == View.INVISIBLE){
					topView.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0, 1);
					animation.setDuration(500);
					animation.setFillAfter(true);
					topView.startAnimation(animation);
					recentDaysScrollView.startAnimation(animation);
				}
		    	calendarScrollView.scrollTo(width, 0);
			}
		});
		touchCalendarScrollView.post(new Runnable(){
			public void run() {
				touchCalendarScrollView.scrollTo(width, 0);
			}
		});
	}
	
	/**
	 * Runs on ACTION_UP and applies the last fling code. With no fling, everything snaps to the
	 * nearest rest. For a calendar fling, floor pages left and ceil pages right: width 360 and
	 * scrollX 500 give 360 or 720, while a plain snap rounds to 360.
	 */
	private void flingScroll(){
    	if(fling == 0){
    		coverPaging();
    		calendarPaging();
	    	weekPaging();
    	}else if(fling == 1){
    		coverScrollView.smoothScrollTo(0, coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height);
	    	calendarPaging();
	    	weekPaging();
    	}else if(fling == 2){
    		coverScrollView.smoothScrollTo(0, 0);
	    	calendarPaging();
	    	weekPaging();
    	}else if(fling == 3){
    		touchCalendarScrollView.scrollTo((int)(Math.floor((float)touchCalendarScrollView.getScrollX() / width)) * width, 0);
    		coverPaging();
	    	weekPaging();
    	}else if(fling == 4){
    		touchCalendarScrollView.scrollTo((int)(Math.ceil((float)touchCalendarScrollView.getScrollX() / width)) * width, 0);
			coverPaging();
	    	weekPaging();
    	}else if(fling == 5){
    		touchWeekScrollView.scrollTo((int)(Math.floor((float)touchWeekScrollView.getScrollX() / width)) * width, 0);
			coverPaging();
	    	weekPaging();
    	}else if(fling == 6){
    		touchWeekScrollView.scrollTo((int)(Math.ceil((float)touchWeekScrollView.getScrollX() / width)) * width, 0);
    		coverPaging();
	    	weekPaging();
    	}
	}

    private void setPager(){

		gestureDetector = new GestureDetector(mainActivity, this);

		// The visible calendar consumes every touch, so only the transparent scrollers move it.
		calendarScrollView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
        touchCalendarScrollView.setOnScrollViewListener(this);
		touchCalendarScrollView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch scroller feeds the shared detector. On release it settles the fling
				// and lets the cover intercept touches again.
				boolean b = gestureDetector.onTouchEvent(event);
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					flingScroll();
					coverScrollView.requestDisallowInterceptTouchEvent(false);
					return true;
				}
				return b;
			}
		});
		
        touchWeekScrollView.setOnScrollViewListener(this);
        touchWeekScrollView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				boolean b = gestureDetector.onTouchEvent(event);
				
				if(event.getAction() == MotionEvent.ACTION_UP){
			    	// A release with no fling counts as a tap on a day. Its position is converted
			    	// to design units before hit testing.
			    	if(fling == 0) touchWeekView((int)(event.getX() / factor), (int)(event.getY() / factor));
					flingScroll();
					coverScrollView.requestDisallowInterceptTouchEvent(false);
					return true;
				}
				return b;
			}
		});
        

        coverScrollView.setOnScrollViewListener(this);
		coverScrollView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				boolean b = gestureDetector.onTouchEvent(event);
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					flingScroll();
					return true;
				}
				return b;
			}
		});
		
		// Clickable so it keeps getting the whole touch stream. It feeds the detector, whose
		// onSingleTapUp hit-tests the calendar, and returns false so normal handling continues.
		touchView.setClickable(true);
		touchView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
    }

    
    /**
     * Event mode only. The page is round(scrollX/width) - 1, so -1, 0 or 1 picks the previous,
     * middle or next week. The first clickable day whose horizontal span contains x opens its tag.
     * The y value is not used.
     */
    private void touchWeekView(int x, int y){
    	if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) return;
    	
		int offset = (int)Math.floor((float)weekScrollView.getScrollX() / width + 0.5f) - 1;
    	WeekView view;
		if(offset == -1){
			view = weekView0;
		}else if(offset == 1){
			view = weekView2;
		}else{
			view = weekView1;
		}
		for(int i=0;i<view.daysView.getChildCount();i++){
			if(view.daysView.getChildAt(i) instanceof DayView){
				DayView daysView = ((DayView)view.daysView.getChildAt(i));
				int tempX = (int)(daysView.getLeft() / factor);
				int tempWidth = (int)(daysView.getWidth() / factor);
				if(daysView.isClickable && tempX <= x && x <= tempX + tempWidth){
					toEvent(daysView.tag);
					return;
				}
			}
		}
    }
    
    /**
     * Event mode only, and only when the week touch strip is hidden. The page index truncates
     * instead of rounding, which matches because the calendar rests exactly on page boundaries.
     */
    private void touchCalendarView(int x, int y){
    	Log.e("hoge", "" + x + "," + y);

    	if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) return;
    	if(touchWeekScrollView.getVisibility() == View.VISIBLE) return;
    	
		int offset = calendarScrollView.getScrollX() / width - 1;
		CalendarView view;
		if(offset == -1){
			view = calendarView0;
		}else if(offset == 1){
			view = calendarView2;
		}else{
			view = calendarView1;
		}
		for(int i=0;i<view.daysView.getChildCount();i++){
			if(view.daysView.getChildAt(i) instanceof DayView){
				DayView daysView = ((DayView)view.daysView.getChildAt(i));
				int tempX = (int)(daysView.getLeft() / factor);
				int tempWidth = (int)(daysView.getWidth() / factor);
				int tempY = (int)(daysView.getTop() / factor);
				int tempHeight = (int)(daysView.getHeight() / factor);
				// Shifts day positions into the tap's coordinates: the calendar's top margin, less
				// the touch view's margin, plus the day grid's offset inside the page, all in
				// design units.
				int diffY = (int)(((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin / factor) - (int)(((ViewGroup.MarginLayoutParams)touchView.getLayoutParams()).topMargin / factor) + (int)(view.daysView.getTop() / factor); 
				if(daysView.isClickable && tempX <= x && x <= tempX + tempWidth && tempY + diffY <= y && y <= tempY + tempHeight + diffY){

		    		toEvent(daysView.tag);
					return;
				}
			}
		}
    }
    
    /**
     * Opens the event screen as a modal for the given day string, and sets viewCode to "event"
     * before passing it on.
     */
    private void toEvent(String date){
		if(locked) return;
		setLock();
		mainActivity.viewCode = "event";
    	final Fragment nextFragment = new EventFragment();
    	Bundle bundle0 = new Bundle();
		bundle0.putBoolean("pushed", true);
		bundle0.putString("viewCode", mainActivity.viewCode);
  		bundle0.putSerializable("day", date);
    	nextFragment.setArguments(bundle0);
    	mainActivity.addModal(nextFragment);
		mainActivity.log("event");
    }
    
    /**
     * Snaps the cover instantly to whichever end is nearer. For example, with a range of 286,
     * scrollY 150 passes the midpoint of 143 and snaps to 286. coverPaging below makes the same
     * choice with a smooth scroll.
     */
    private void coverPaging0(){
    	int to = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
    	if(coverScrollView.getScrollY() > to / 2){
    		coverScrollView.scrollTo(0, to);
    	}else{
    		coverScrollView.scrollTo(0, 0);
    	}
    }
    
    private void coverPaging(){
    	int to = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
    	if(coverScrollView.getScrollY() > to / 2){
    		coverScrollView.smoothScrollTo(0, to);
    	}else{
    		coverScrollView.smoothScrollTo(0, 0);
    	}
    }
    
    /**
     * Rounds to the nearest page. For example, width 360 and scrollX 200 give page 1, which is x =
     * 360.
     */
    private void calendarPaging(){
		int offset = (int)Math.floor((float)touchCalendarScrollView.getScrollX() / width + 0.5f);
		touchCalendarScrollView.scrollTo(offset * width, 0);
    }
    
    private void weekPaging(){
		int offset = (int)Math.floor((float)touchWeekScrollView.getScrollX() / width + 0.5f);
		touchWeekScrollView.scrollTo(offset * width, 0);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {  
    	
    	// A vertical fling counts only when no horizontal scroll is running, the speed beats 100
    	// design units per second, and it outruns the horizontal speed. An upward fling (negative
    	// velocity) opens the cover.
    	if((scrollingFlg == 1 || scrollingFlg == 0) && Math.abs(velocityY) > 100 * factor && Math.abs(velocityY) > Math.abs(velocityX)){
        	if(velocityY < 0){
        		fling = 1;
        	}else{
        		fling = 2;
        	}
    	}else if(
    			scrollingFlg != 1 &&
    			Math.abs(velocityX) > 100 * factor && Math.abs(velocityY) < Math.abs(velocityX)){
        	if(velocityX > 0){
        		if(scrollingFlg == 2){
        			fling = 3;
        		}else{
        			fling = 5;
        		}
        	}else{
        		if(scrollingFlg == 2){
        			fling = 4;
        		}else{
        			fling = 6;
        		}
        	}
    	}
        
        return true;
    }

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false leaves the down event to the views' own handling, since the touch
		// listeners return the detector's result.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scrolls are left to the scroll views, and only flings and taps are interpreted here.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	
    @Override 
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Must run before onCreateView, which reads the activity's container, loading view and file
      // names.
      mainActivity = (MainActivity)activity;
    }

	@Override
	public void onScrollChanged(ScrollView2 scrollView, int x, int y,
			int oldx, int oldy) {
		
    	// Fires on every vertical cover move and marks the gesture as vertical for onFling.
    	scrollingFlg = 1;
    	
		// rate is 1 at rest and 0 when fully scrolled. For example, with a range of 286, y = 143
		// gives 0.5. It drives the positions and fades below.
		float allPath = (float)(coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height);
		float rate = (allPath - y) / allPath;
		
		// The week strip moves from weekScrollViewOffsetY at rest to this end position, and it and
		// the switch fade with rate.
		float start = coverScrollView.getLayoutParams().height - 83 * factor - calendarScopeOffsetY;
		FrameLayout.LayoutParams weekScrollViewLayoutParams = (FrameLayout.LayoutParams)weekScrollView.getLayoutParams();
		weekScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekScrollViewLayoutParams.setMargins(0, (int)(start + (weekScrollViewOffsetY - start) * rate), 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
    	
		AlphaAnimation anim = new AlphaAnimation(rate,rate);
		anim.setDuration(0);
		anim.setFillAfter(true);
		weekScrollView.startAnimation(anim);
		homeSwitch.startAnimation(anim);

		FrameLayout.LayoutParams calendarScrollViewLayoutParams = (FrameLayout.LayoutParams)calendarScrollView.getLayoutParams();
		calendarScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The visible calendar slides from its scope offset up to 0 as the cover opens.
		calendarScrollViewLayoutParams.setMargins(0, (int)((float)calendarScopeOffsetY * rate), 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);

		FrameLayout.LayoutParams arrowViewLayoutParams = new FrameLayout.LayoutParams(width, arrowsView.getLayoutParams().height);
		arrowViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The arrows move down by (1 - rate) times the span between the strip offset and the cover
		// height plus 79 units.
		arrowViewLayoutParams.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)coverView.getLayoutParams()).topMargin + (1.0f - rate) * ((coverScrollView.getLayoutParams().height + 79 * factor - ((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin))), 0, 0);
		arrowsView.setLayoutParams(arrowViewLayoutParams);
		
		// rate rises above 1 only for negative y. Clamping it keeps the list and banner from
		// moving above their rest positions, while the lines above use the unclamped value.
		if(rate > 1) rate = 1;

		FrameLayout.LayoutParams recentDaysScrollViewLayoutParams = new FrameLayout.LayoutParams(width, recentDaysScrollView.getLayoutParams().height);
		recentDaysScrollViewLayoutParams.gravity = Gravity.TOP;
		// The seven-day list slides down by (1 - rate) of the space under the cover, off screen
		// when fully open.
		recentDaysScrollViewLayoutParams.setMargins(0, (int)(coverScrollView.getLayoutParams().height + toolbar.getLayoutParams().height + (height - toolbar.getLayoutParams().height - coverScrollView.getLayoutParams().height) * (1.0f - rate)), 0, 0);
		recentDaysScrollView.setLayoutParams(recentDaysScrollViewLayoutParams);
		
		if(hasAd){
			FrameLayout.LayoutParams adButtonLayoutParams = new FrameLayout.LayoutParams(width, adButton.getLayoutParams().height);
			adButtonLayoutParams.gravity = Gravity.BOTTOM;
			// A negative bottom margin pushes the banner below the screen together with the list.
			adButtonLayoutParams.setMargins(0, 0, 0, (int)(-(1.0f - rate) * (recentDaysScrollView.getLayoutParams().height + (hasAd ? adButton.getLayoutParams().height : 0))));
			adButton.setLayoutParams(adButtonLayoutParams);
		}
		
    	// Back at rest: the calendar is rebuilt if it was paged away from today's month, otherwise
    	// the strip's fade is reset to opaque. The touch calendar is recentred and the gesture
    	// state cleared.
    	if(y == 0){
    		if(yearNow != calendarView1.year || monthNow != calendarView1.month){
    			initializeCalendars();
    			loading.setVisibility(View.INVISIBLE);
    		}else{
    			AlphaAnimation anim2 = new AlphaAnimation(1,1);
    			anim2.setDuration(0);
    			anim2.setFillAfter(true);
    			weekScrollView.startAnimation(anim2);
    		}
    		touchCalendarScrollView.scrollTo(width, 0);
    		scrollingFlg = 0;
    		fling = 0;
    	}else if(y <= 5){
    		coverPaging0();
    	}else if(y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0){
        	scrollingFlg = 0;
    		fling = 0;
    		clipCoverView();
        }else if(y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height >= -5){
    		coverPaging0();
        }
		setTouch();
	}
	
	/**
	 * At rest, the week touch strip takes input and the visible calendar is hidden. Fully open,
	 * the touch calendar takes input and the week content is hidden. In between, neither touch
	 * scroller is shown.
	 */
	private void setTouch(){
		weekScrollViewContent.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.INVISIBLE : View.VISIBLE);
		touchWeekScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.VISIBLE : View.INVISIBLE);	
		calendarScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.INVISIBLE : View.VISIBLE);
		touchCalendarScrollView.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.VISIBLE : View.INVISIBLE);
		
		// Only when category1 is "1": the switch hides when fully open, and its buttons work only
		// at rest.
		if(categoryDictionary.get("category1") != null && categoryDictionary.get("category1").equals("1")){
			Log.e("hoge","aaaa");
			homeSwitch.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height != 0 ? View.VISIBLE : View.INVISIBLE);
			for(int i=0;i<homeSwitch.getChildCount();i++){
				homeSwitch.getChildAt(i).setEnabled(coverScrollView.getScrollY() == 0);
				homeSwitch.getChildAt(i).setVisibility(homeSwitch.getVisibility());
			}
		}
	}

	/**
	 * When fully open, goes back to the current week if the strip was paged, or else recentres the
	 * strip.
	 */
	private void clipCoverView() {
		if(coverScrollView.getScrollY() == 0) return;

		if(weekView1.week != 0){
			initializeWeeks();
		}else{
			weekScrollView.scrollTo(width, 0);
	    	touchWeekScrollView.scrollTo(width, 0);
		}
	}

	/**
	 * The week runs from its Sunday to its Saturday. It has no data when the month of either end
	 * has no entry or a null one, so a week that crosses into a month with no data counts as
	 * empty.
	 */
	private boolean weekHasNoData(int scrollIndex){
		Calendar calendar0 = Calendar.getInstance();
		calendar0.setTimeZone(TimeZone.getDefault());
		calendar0.setTime(today);
    	calendar0.add(Calendar.DATE, scrollIndex * 7);
    	calendar0.add(Calendar.DATE, 1 - calendar0.get(Calendar.DAY_OF_WEEK));
    	Calendar calendar1 = (Calendar)calendar0.clone();
    	calendar1.add(Calendar.DATE, 6);
		
		String prevYearMonthKey = String.format("%04d%02d", calendar0.get(Calendar.YEAR), calendar0.get(Calendar.MONTH) + 1);
    	String currentYearMonthKey = String.format("%04d%02d", calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1);
		if(calendars.get(prevYearMonthKey) == null || calendars.get(currentYearMonthKey) == null){
			return true;
		}
		return false;
	}
	/**
	 * Creates the three week views if missing, otherwise redraws only those whose week number
	 * changed.
	 */
	private void setWeeks(int scrollIndex){
    	int newWeek;
    	
    	newWeek = scrollIndex - 1;
		if(weekView0 == null){
			weekView0 = new WeekView(mainActivity, newWeek, weekHasNoData(newWeek), today, calendars, typeImages, homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left);
		}else{
			if(newWeek != weekView0.week) weekView0.redraw(newWeek, weekHasNoData(newWeek), today);
		}

    	newWeek = scrollIndex;
		if(weekView1 == null){
			weekView1 = new WeekView(mainActivity, newWeek, weekHasNoData(newWeek), today, calendars, typeImages, homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left);
		}else{
			if(newWeek != weekView1.week) weekView1.redraw(newWeek, weekHasNoData(newWeek), today);
		}

    	newWeek = scrollIndex + 1;
		if(weekView2 == null){
			weekView2 = new WeekView(mainActivity, newWeek, weekHasNoData(newWeek), today, calendars, typeImages, homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left);
		}else{
			if(newWeek != weekView2.week) weekView2.redraw(newWeek, weekHasNoData(newWeek), today);
		}
		
	}

	/**
	 * Called after the week scroller settles on a page, with offset -1, 0 or 1. The label and the
	 * calendar offset follow the new week even when the move is refused. A move onto a week with
	 * no data is refused, leaving the views as they are.
	 */
	private void setWeekScrollOffset(int offset) {

		int newWeek = weekView1.week + offset;
		setWeekLabelText(newWeek);
		setCalendarScopeOffset(newWeek);

		if(coverScrollView.getScrollY() == 0){
			FrameLayout.LayoutParams calendarScrollViewLayoutParams = new FrameLayout.LayoutParams(width, calendarScrollView.getLayoutParams().height);
			calendarScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			calendarScrollViewLayoutParams.setMargins(0, calendarScopeOffsetY, 0, 0);
			calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);
    	}
		
		if(offset == 0 ||
				(offset == -1 && weekView0.noData) ||
				(offset == 1 && weekView2.noData)){
		}else{
			// Rotating references means only one view needs redrawing. Moving forward, the old
			// middle becomes the previous page and the old previous page is reused as the new
			// next, which setWeeks then redraws.
			if(offset == 1){
				WeekView tempWeekView = weekView1;
				weekView1 = weekView2;
				weekView2 = weekView0;
				weekView0 = tempWeekView;
				
				weekScrollViewContent.removeAllViews();
				weekScrollViewContent.addView(weekView0);
				weekScrollViewContent.addView(weekView1);
				weekScrollViewContent.addView(weekView2);
			}else if(offset == -1){
		    	WeekView tempWeekView = weekView1;
				weekView1 = weekView0;
				weekView0 = weekView2;
				weekView2 = tempWeekView;
				
				weekScrollViewContent.removeAllViews();
				weekScrollViewContent.addView(weekView0);
				weekScrollViewContent.addView(weekView1);
				weekScrollViewContent.addView(weekView2);
			}
	    	setWeeks(newWeek);
			touchWeekScrollView.scrollTo(width, 0);
		}
	}

	/**
	 * Weeks ±1 and 0 get fixed words, and other weeks show their distance. For example, 3 gives
	 * "3週後の" followed by the mode word, and -2 gives "2週前の" followed by it.
	 */
	private void setWeekLabelText(int newWeek){
		String categoryLabel;

		if(homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left){
			categoryLabel = "ごみ出し";
		}else{
			categoryLabel = "イベント";
		}
		
		if(newWeek == 1) weekLabel.setText("来週の" + categoryLabel);
		else if(newWeek == 0) weekLabel.setText("今週の" + categoryLabel);
		else if(newWeek == -1) weekLabel.setText("先週の" + categoryLabel);
		else if(newWeek > 0) weekLabel.setText(String.format("%d週後の" + categoryLabel, newWeek));
		else weekLabel.setText(String.format("%d週前の" + categoryLabel, -newWeek));
	}

	private void setCalendarScrollOffset(int offset) {

		// Normally newIndex is calendarIndex + offset, wrapped by months.length. At the first
		// index, offset -1 stays and 0 moves forward. At the last index, +1 stays and 0 moves
		// back. For example, with five months and calendarIndex 0, offset -1 gives 0 and offset 0
		// gives 1.
		int newIndex = (calendarIndex + offset + months.length + (calendarIndex == 0 ? 1 : calendarIndex == months.length - 1 ? -1 : 0)) % months.length;

		if(newIndex != calendarIndex){
			calendarIndex = newIndex;
	    	// Landing on an edge index updates calendarIndex only. The views are rotated and
	    	// recentred only for inner indexes.
	    	if(calendarIndex != 0 && calendarIndex != months.length - 1){
				String ym = (String)months[calendarIndex];
				// A yyyyMM key splits into year key/100 and month key%100.
				int key = Integer.parseInt(ym, 10);
				if(offset == 1){
					CalendarView tempCalendarView = calendarView1;
					calendarView1 = calendarView2;
					calendarView2 = calendarView0;
					calendarView0 = tempCalendarView;
					
			    	calendarScrollViewContent.removeAllViews();
			    	calendarScrollViewContent.addView(calendarView0);
			    	calendarScrollViewContent.addView(calendarView1);
			    	calendarScrollViewContent.addView(calendarView2);
			    	View calendarSpace = new View(mainActivity);
			    	calendarSpace.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
			    	calendarScrollViewContent.addView(calendarSpace);
			    	
				}else if(offset == -1){
			    	CalendarView tempCalendarView = calendarView1;
					calendarView1 = calendarView0;
					calendarView0 = calendarView2;
					calendarView2 = tempCalendarView;
					
			    	calendarScrollViewContent.removeAllViews();
			    	calendarScrollViewContent.addView(calendarView0);
			    	calendarScrollViewContent.addView(calendarView1);
			    	calendarScrollViewContent.addView(calendarView2);
			    	View calendarSpace = new View(mainActivity);
			    	calendarSpace.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
			    	calendarScrollViewContent.addView(calendarSpace);
				}
				setCalendars(key / 100, key % 100);
		    	calendarScrollView.scrollTo(width, 0);
				touchCalendarScrollView.scrollTo(width, 0);
				
				loading.setVisibility(View.INVISIBLE);
	    	}
		}
	}
	

	/**
	 * Shows the loading spinner, which the callers hide. Each of the three pages is created if
	 * missing or redrawn only when its month changed. A month whose key is missing or null is
	 * drawn as having no data.
	 */
	private void setCalendars(int year, int month){
		
		loading.setVisibility(View.VISIBLE);

    	int bYear = year - (month == 1 ? 1 : 0);
    	int bMonth = (month + 10) % 12 + 1;
    	if(calendarView0 == null){
			calendarView0 = new CalendarView(mainActivity, bYear, bMonth, calendars.get(String.format("%04d%02d", bYear, bMonth)) == null,today, calendars, typeImages, homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left);
		}else{
			if(bYear != calendarView0.year || bMonth != calendarView0.month) calendarView0.redraw(bYear, bMonth, calendars.get(String.format("%04d%02d", bYear, bMonth)) == null, today);
		}

    	if(calendarView1 == null){
			calendarView1 = new CalendarView(mainActivity, year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today, calendars, typeImages, homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left);
		}else{
			if(year != calendarView1.year || month != calendarView1.month) calendarView1.redraw(year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today);
		}

    	int fYear = year + (month == 12 ? 1 : 0);
    	int fMonth = month % 12 + 1;
		if(calendarView2 == null){
			calendarView2 = new CalendarView(mainActivity, fYear, fMonth, calendars.get(String.format("%04d%02d", fYear, fMonth)) == null, today, calendars, typeImages, homeSwitch.getCheckedRadioButtonId() != R.id.home_switch_left);
		}else{
			if(fYear != calendarView2.year || fMonth != calendarView2.month) calendarView2.redraw(fYear, fMonth, calendars.get(String.format("%04d%02d", fYear, fMonth)) == null, today);
		}

	}

    private void toggleLegend(){
		// Toggles between visible and invisible.
		legendView.setVisibility(legendView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

	@Override
	public void onHorizontalScrollChanged(HorizontalScrollView2 horizontalScrollView, int x, int y,
			int oldx, int oldy) {
		
		// thisWidth is the resting x for this scroller: the middle page, or the first or last page
		// when the neighbour on that side has no data or the calendar is at an edge index.
		// Dragging more than 20 design units away stops the cover from taking the gesture.
		int thisWidth = width;
		if(horizontalScrollView == touchWeekScrollView){
			if(weekView0.noData){
				thisWidth = 0;
			}else if(weekView2.noData){
				thisWidth = width * 2;
			}
		}
		
		if(horizontalScrollView == touchCalendarScrollView){
			if(calendarIndex == 0){
				thisWidth = 0;
			}else if(calendarIndex == months.length - 1){
				thisWidth = width * 2;
			}
		}
		
		if(Math.abs(x - thisWidth) > 20 * factor){
			coverScrollView.requestDisallowInterceptTouchEvent(true);
		}
		
		// The visible scroller smoothly follows the touch scroller, and the scroll is marked as
		// calendar (2) or week (3) for onFling.
		int tempScrollingFlg = scrollingFlg;
		if(horizontalScrollView == touchCalendarScrollView){
			scrollingFlg = 2;
			calendarScrollView.smoothScrollTo(x, 0);
		}
		if(horizontalScrollView == touchWeekScrollView){
			scrollingFlg = 3;
			weekScrollView.smoothScrollTo(x, 0);
		}

        // Acts on a page boundary only: x = 0 gives offset -1, width gives 0 and 2*width gives 1.
        // The page change is posted to run after this scroll callback, and the gesture state is
        // reset.
        if(x%width == 0){
        	int offset = (int)(x/width) - 1;
        	if(horizontalScrollView == touchWeekScrollView) {
    			final HorizontalScrollView2 tempWeekScrollView = horizontalScrollView;
        		final int diff = offset;
        		tempWeekScrollView.post(new Runnable(){
    			    public void run() {
    			    	setWeekScrollOffset(diff);
    			    }
    			});
        	}
			if(horizontalScrollView == touchCalendarScrollView) {
    			final HorizontalScrollView2 tempCalendarScrollView = horizontalScrollView;
        		final int diff = offset;
        		tempCalendarScrollView.post(new Runnable(){
    			    public void run() {
    			    	setCalendarScrollOffset(diff);
    			    }
    			});
        	}
        	fling = 0;
        	scrollingFlg = 0;
        	if(tempScrollingFlg != 0){
				coverScrollView.requestDisallowInterceptTouchEvent(false);
        	}

        }
		
	}
	
	/**
	 * Blocks navigation for 500 ms. A second tap inside that window is ignored by every handler
	 * that checks locked.
	 */
	private void setLock(){
		locked = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run() {
				locked = false;
			}
		}, 500);
	}
	
	/**
	 * Opens the type detail modal for the type whose typeID equals code. A code with no match does
	 * nothing beyond the 500 ms lock.
	 */
	private void toTypeDetail(String code){
		if(locked) return;
		setLock();

		try{
			ArrayList<Object> types = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/type"))));
			for(int i=0;i<types.size();i++){
				if(((HashMap<String, String>)types.get(i)).get("typeID").equals(code)){
					
			    	final Fragment nextFragment = new TypeDetailFragment();
			    	Bundle bundle0 = new Bundle();
			  		bundle0.putSerializable("typeItem", (HashMap<String, String>)types.get(i));
			    	nextFragment.setArguments(bundle0);
			    	
			    	mainActivity.addModal(nextFragment);
					mainActivity.log("1/type");
			       	return;
				}
			}
			
		}catch(FileNotFoundException e){
    	}
	}

    /**
     * Opens the first news item that passes the attribute check, which is the newest given
     * getAllNews' order. With none, it unlocks at once and stays on this screen.
     */
    private void toTopNews(){
    	
		if(locked) return;
		setLock();
		
		ArrayList<Object> news = getAllNews();
		
		ArrayList<Object> newNews = new ArrayList<Object>();
		ItemCondition itemCondition = new ItemCondition(mainActivity); 
		for(int i=0;i<news.size();i++){
			if(itemCondition.checkAttribute(((HashMap<String, String>)news.get(i)).get("attribute"), ((HashMap<String, String>)news.get(i)).get("category"), ((HashMap<String, String>)news.get(i)).get("date3"), ((HashMap<String, String>)news.get(i)).get("birthday1"), ((HashMap<String, String>)news.get(i)).get("birthday2"), ((HashMap<String, String>)news.get(i)).get("area"))){
				newNews.add(news.get(i));
			}
		}
		if(newNews.size() == 0){
    		locked = false;
			return;
		}
		

		mainActivity.viewCode = "news";
		HashMap<String, String> newsItem = (HashMap<String, String>)newNews.get(0);
    	final Fragment nextFragment = new ArticleFragment();
    	Bundle bundle0 = new Bundle();
		bundle0.putBoolean("pushed", true);
		bundle0.putString("viewCode", mainActivity.viewCode);
  		bundle0.putSerializable("article", newsItem);
    	nextFragment.setArguments(bundle0);
    	mainActivity.addModal(nextFragment);
		mainActivity.log("news");

    }

    /**
     * Looks the item up by itemID among all news, without the attribute check. Not finding it
     * releases the lock.
     */
    private void toNews(String itemID){
    	
		if(locked) return;
		setLock();
		
		ArrayList<Object> news = getAllNews();
		
		// ニュースがあったかどうかのフラグ
		int found = -1;
		
		for(int i=0;i<news.size();i++){
			if(((HashMap<String, String>)news.get(i)).get("itemID").equals(itemID)){
				found = i;
				break;
			}
		}
		if(found == -1){
    		locked = false;
			return;
		}

		mainActivity.viewCode = "news";
		HashMap<String, String> articleItem = (HashMap<String, String>)news.get(found);
    	final Fragment nextFragment = new ArticleFragment();
    	Bundle bundle0 = new Bundle();
		bundle0.putBoolean("pushed", true);
		bundle0.putString("viewCode", mainActivity.viewCode);
  		bundle0.putSerializable("article", articleItem);
    	nextFragment.setArguments(bundle0);
    	mainActivity.addModal(nextFragment);
		mainActivity.log("news");

	}


	/**
	 * Shows the badge when any news item that passes the attribute check has no "news:" plus
	 * itemID entry in read.plist. It hides the badge otherwise. A missing read.plist leaves the
	 * badge as it was.
	 */
	public void setNew(){
        try{

 		ArrayList<Object> news = getAllNews();
		
		ArrayList<Object> newNews = new ArrayList<Object>();
		ItemCondition itemCondition = new ItemCondition(mainActivity); 
		for(int i=0;i<news.size();i++){
    		if(itemCondition.checkAttribute(((HashMap<String, String>)news.get(i)).get("attribute"), ((HashMap<String, String>)news.get(i)).get("category"), ((HashMap<String, String>)news.get(i)).get("date3"), ((HashMap<String, String>)news.get(i)).get("birthday1"), ((HashMap<String, String>)news.get(i)).get("birthday2"), ((HashMap<String, String>)news.get(i)).get("area"))){
    			newNews.add(news.get(i));
    		}
    	}
		
		if(newNews.size() > 0){
			ArrayList<Object> read = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));
    		for(int i=0;i<newNews.size();i++){
    			if(!read.contains("news:" + ((HashMap<String, String>)newNews.get(i)).get("itemID"))){
    				newImageView.setVisibility(View.VISIBLE);
    				return;
    			}
    		}
		}
		
		newImageView.setVisibility(View.INVISIBLE);
        }catch(FileNotFoundException e){
        }
	}
	

	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Hit-tests the calendar only while the touch calendar is shown, that is when the cover is
		// fully open. It returns false so the tap is not consumed.
		if(touchCalendarScrollView.getVisibility() == View.VISIBLE) touchCalendarView((int)(e.getX() / factor), (int)(e.getY() / factor));
		return false;
	}
	
    /**
     * Toolbar buttons: dimmed while pressed, the tint restored on release or cancel. Returns false
     * so clicks still fire.
     */
    public boolean onTouch(View v, MotionEvent event) {
			
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			((ImageView)v).setColorFilter(Color.argb(0x64, 0x00, 0x00, 0x00));
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			((ImageView)v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		}
	  	return false;
	}


    @Override
    public void onDestroyView() {
      // Drops the view and data references so the old view tree and its bitmaps can be collected.
      // onCreateView must run again before any method that reads these fields.
      super.onDestroyView();
      
      fileNames = null;
      
      topView.removeAllViews();
      topView = null;
      coverScrollView = null;
      recentDaysScrollView.removeAllViews();
      recentDaysScrollView.setBackgroundResource(0);
      recentDaysScrollView = null;
      coverView = null;
      calendarsView = null;
      calendarScrollView = null;
      touchCalendarScrollView = null;
      weekScrollView = null;
      touchWeekScrollView = null;
      calendarScrollViewContent = null;
      weekScrollViewContent = null;
      coverScrollViewSpace = null;
      arrowsView = null;
      legendView = null;
      daysTypesView = null;
      daysLabel = null;
      daysTypesWebView = null;
      weekLabel = null;
      newImageView = null;

      loading = null;
      
      calendars = null;
      typeImages = null;
      legendArray = null;
      today = null;
      months = null;
      gestureDetector = null;

      calendarView0 = null;
      calendarView1 = null;
      calendarView2 = null;
      
      weekView0 = null;
      weekView1 = null;
      weekView2 = null;
    }

    /**
     * Starts from the news plist and adds vaccine and maternity reminders for each configured
     * child, then sorts. If the news file fails to load, the result is an empty list. A failure
     * while adding reminders keeps the news and any reminders already added.
     */
    private ArrayList<Object> getAllNews(){
		
        ArrayList<Object> news = new ArrayList<Object>();
        try{
        	news = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:news")));
        }catch(FileNotFoundException|NullPointerException e){
        	return news;
        }

        try{
			ArrayList<Object> vaccines = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/vaccine"))));
			
			ArrayList<Object> maternities = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/maternity2"))));
			
			ArrayList<Object> childConfig = (ArrayList<Object>)new PlistParser().parse((new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist")));
			
			for(int i=0;i<childConfig.size();i++){

				int sex = 1;
				// Sex defaults to 1 and becomes 2 only when the stored value is the Integer 2.
				if(((HashMap<String, Object>)childConfig.get(i)).get("sex") != null && ((Integer)((HashMap<String, Object>)childConfig.get(i)).get("sex")) == 2) sex = 2;

        		SimpleDateFormat birthdayFormatter = new SimpleDateFormat("yyyy/MM/dd");
        		birthdayFormatter.setTimeZone(TimeZone.getDefault());
		    	// The birthday is formatted and parsed back with the regex, which drops leading
		    	// zeros. A child whose birthday does not match is skipped.
		    	String birthdayString = birthdayFormatter.format((Date)((HashMap<String, Object>)childConfig.get(i)).get("birthday"));
				
				// year is kept as an offset from 1900
				int tempYear = 0;
				int tempMonth = 0;
				int tempDay = 1;
				Pattern birthdayPattern = Pattern.compile("^([0-9]+)/0*([0-9]+)/0*([0-9]+)$");
				Matcher birthdayMatcher = birthdayPattern.matcher(birthdayString);
				if (birthdayMatcher.find()) {	
					tempYear += Integer.parseInt(birthdayMatcher.group(1)) - 1900;
					tempMonth += Integer.parseInt(birthdayMatcher.group(2)) - 1;
					tempDay = Integer.parseInt(birthdayMatcher.group(3));
				}else{
					continue;
					//誕生日必須
				}
				for(int j=0;j<vaccines.size();j++){
                    
					// A vaccine with no sex or sex "0" applies to every child. Otherwise it must
					// match this child's sex.
					if(((HashMap<String, String>)vaccines.get(j)).get("sex") != null && !((HashMap<String, String>)vaccines.get(j)).get("sex").equals("0") && Integer.parseInt(((HashMap<String, String>)vaccines.get(j)).get("sex")) != sex) continue;
					
					ArrayList<Object> tempPeriods = (ArrayList<Object>)(((HashMap<String, Object>)vaccines.get(j)).get("periods")); 

					for(int k=0;k<tempPeriods.size();k++){
						
						// Only periods with a month offset, a lead time and push set to "1" become
						// reminders.
						if(((HashMap<String, String>)tempPeriods.get(k)).get("month3") != null && ((HashMap<String, String>)tempPeriods.get(k)).get("before") != null && ((HashMap<String, String>)tempPeriods.get(k)).get("push") != null && !((HashMap<String, String>)tempPeriods.get(k)).get("month3").equals("") && !((HashMap<String, String>)tempPeriods.get(k)).get("before").equals("") && ((HashMap<String, String>)tempPeriods.get(k)).get("push").equals("1")){
							// The month offset carries into years. For example, birth month index
							// 10 plus 14 gives 24, which is two years on and month index 0.
							int month = tempMonth + Integer.parseInt(((HashMap<String, String>)tempPeriods.get(k)).get("month3"));
							int year = tempYear; 
							if(month >= 12){
								year += month / 12;
								month = month % 12;
							}
							SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("yyyyMMdd");
					    	dateKeyFormatter.setTimeZone(TimeZone.getDefault());
					    	Date date = new Date();
					    	try{
					    		date = dateKeyFormatter.parse(String.format("%04d%02d%02d", year + 1900, month + 1, 1));
					    	}catch(ParseException e){
					    	}
					    	// Starts at the 1st of the target month and adds the birth day minus
					    	// one minus the lead days. A 15th birthday with 7 lead days gives the
					    	// 8th. A day past the month's end rolls into the next month.
					    	Calendar thisCalendar = Calendar.getInstance();
					    	thisCalendar.setTime(date);
					    	thisCalendar.add(Calendar.DATE, tempDay - 1 - Integer.parseInt(((HashMap<String, String>)tempPeriods.get(k)).get("before")));
					    	Date tempTime = thisCalendar.getTime();
		           			long diffSec = ((new Date()).getTime() - tempTime.getTime()) / 1000;
		           			// Shown from its date for 100 days (8,640,000 s). Future dates give a
		           			// negative diffSec and are left out.
		           			if(0 <= diffSec && diffSec < 60 * 60 * 24 * 100){
	    						
		    					HashMap<String, String> tempItem = new HashMap<String, String>();
		    					// The id is the reminder's date followed by vaccineID*100+periodID
		    					// in six digits. For example, vaccine 3, period 2 gives "000302".
		    					tempItem.put("itemID", String.format("%s%06d", dateKeyFormatter.format(tempTime), Integer.parseInt(((HashMap<String, String>)vaccines.get(j)).get("vaccineID")) * 100 + Integer.parseInt(((HashMap<String, String>)tempPeriods.get(k)).get("periodID"))));
		    					tempItem.put("date", new SimpleDateFormat("yyyy.MM.dd").format(tempTime));
		    					tempItem.put("category", "2");
		    					tempItem.put("attribute", "");
		    					tempItem.put("subject", ((HashMap<String, String>)tempPeriods.get(k)).get("subject"));
		    					tempItem.put("text", ((HashMap<String, String>)tempPeriods.get(k)).get("text"));
		    					news.add(tempItem);
		           			}
		        		}
					}
		    	}
				

				for(int j=0;j<maternities.size();j++){
                    
					ArrayList<Object> tempPeriods = (ArrayList<Object>)(((HashMap<String, Object>)maternities.get(j)).get("periods")); 

					for(int k=0;k<tempPeriods.size();k++){
						
						if(((HashMap<String, String>)tempPeriods.get(k)).get("week3") != null && ((HashMap<String, String>)tempPeriods.get(k)).get("before") != null && ((HashMap<String, String>)tempPeriods.get(k)).get("push") != null && !((HashMap<String, String>)tempPeriods.get(k)).get("week3").equals("") && !((HashMap<String, String>)tempPeriods.get(k)).get("before").equals("") && ((HashMap<String, String>)tempPeriods.get(k)).get("push").equals("1")){
							SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("yyyyMMdd");
					    	dateKeyFormatter.setTimeZone(TimeZone.getDefault());
					    	Date date = new Date();
					    	try{
					    		date = dateKeyFormatter.parse(String.format("%04d%02d%02d", tempYear + 1900, tempMonth + 1, tempDay));
					    	}catch(ParseException e){
					    	}
					    	Calendar thisCalendar = Calendar.getInstance();
					    	thisCalendar.setTime(date);
					    	// Offsets the birthday by 7*week3 - 280 - before days. For example,
					    	// week3 12 and before 3 give 84 - 280 - 3 = -199 days.
					    	thisCalendar.add(Calendar.DATE, 7 * Integer.parseInt(((HashMap<String, String>)tempPeriods.get(k)).get("week3")) - 40 * 7 - Integer.parseInt(((HashMap<String, String>)tempPeriods.get(k)).get("before")));
					    	Date tempTime = thisCalendar.getTime();
		           			long diffSec = ((new Date()).getTime() - tempTime.getTime()) / 1000;
		           			if(0 <= diffSec && diffSec < 60 * 60 * 24 * 100){
		    					
		           				// Adding 500000 keeps maternity ids apart from vaccine ids while
		           				// vaccineID*100+periodID stays below 500000.
		           				int id = 500000 + Integer.parseInt(((HashMap<String, String>)maternities.get(j)).get("maternityID")) * 100 + Integer.parseInt(((HashMap<String, String>)tempPeriods.get(k)).get("periodID"));
					    		
		    					HashMap<String, String> tempItem = new HashMap<String, String>();
		    					tempItem.put("itemID", String.format("%s%06d", dateKeyFormatter.format(tempTime), id));
		    					tempItem.put("date", new SimpleDateFormat("yyyy.MM.dd").format(tempTime));
		    					tempItem.put("category", "2");
		    					tempItem.put("attribute", "");
		    					tempItem.put("subject", ((HashMap<String, String>)tempPeriods.get(k)).get("subject"));
		    					tempItem.put("text", ((HashMap<String, String>)tempPeriods.get(k)).get("text"));
		    					news.add(tempItem);
		           			}
		        		}
					}
		    	}
			}

		}catch(FileNotFoundException|NullPointerException e){
		}

		// Newest first: the "yyyy.MM.dd" strings sort in date order and are compared in reverse.
		// Equal or missing dates fall back to itemID, also in reverse.
		Collections.sort(news,
				new Comparator<Object>(){
		            @Override
		            public int compare(Object obj0, Object obj1) {
		            	HashMap<String, String> hash0 = (HashMap<String, String>)obj0;
		            	HashMap<String, String> hash1 = (HashMap<String, String>)obj1;
		            	if(hash0.get("date") != null && hash1.get("date") != null){
		            		if(hash1.get("date").compareTo(hash0.get("date")) != 0) return hash1.get("date").compareTo(hash0.get("date"));
		            	}
		            	return hash1.get("itemID").compareTo(hash0.get("itemID"));
		            }
		        }
		);
		
        return news;
    }

}
