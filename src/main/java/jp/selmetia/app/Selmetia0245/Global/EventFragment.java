/*
 * Lists the events of the day passed as "day" and opens a chosen one in ArticleFragment.
 * onCreateView scales the toolbar, back button and day label by width/320 and titles the toolbar
 * from data:menu by viewCode. It then filters data:event by day and by
 * ItemCondition.checkAttribute into eventArray, which backs the list adapter. The width, factor
 * and viewCode fields carry values from onCreateView to the adapter's getView and to the click
 * listener. The locked flag, set by setLock, guards both the back button and row taps.
 */
package jp.selmetia.app.Selmetia0245.Global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.ItemCondition;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * The events of one day ("day", yyyy.MM.dd): those of data:event on that day or whose range
 * date..date2 covers it, and that pass checkAttribute. A row opens the event as an article.
 */
public class EventFragment extends Fragment {
  /**
   * Shared by the back button and row taps; cleared 500 ms after setLock.
   */
  private boolean locked = false;

  private MainActivity mainActivity;
  /**
   * Stored so that rows built later by the adapter use the same width and scale.
   */
  private int width;
  private float factor;
  /**
   * Passed on to the opened ArticleFragment, so its toolbar gets the same title.
   */
  private String viewCode;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_event, container, false);

    width     = mainActivity.mainContainer.getWidth();
    // Float division: a 360-px container gives 1.125, not 1.
    factor    = width / 320f;

    TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

    FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

    Button backButton = (Button)rootView.findViewById(R.id.back_button);
    Bitmap bmp1 = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
    Matrix matrix = new Matrix();
    matrix.postRotate(180);
    Bitmap rotated = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
    Canvas canvas = new Canvas(rotated);
    // SRC_IN keeps the arrow's shape and fills it with this colour.
    canvas.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
    Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotated);
    // Example: a 60x60 bitmap at factor 1.5 gets 30x30 bounds.
    drawable.setBounds(0, 0, (int)((float)rotated.getWidth() * factor / 3.0f), (int)((float)rotated.getHeight() * factor / 3.0f));
    backButton.setCompoundDrawables(drawable, null, null, null);
    backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
    backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
    backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

    final EventFragment that = this;
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drops taps in the 500 ms after an accepted one.
        if(locked) { return; }

        setLock();

        mainActivity.removeModal(that);
      }
    });

    viewCode = getArguments().getString("viewCode");
    // day must use the data's zero-padded yyyy.MM.dd form, because the range test below compares
    // strings.
    String day = getArguments().getString("day");

    TextView dayLabel = (TextView)rootView.findViewById(R.id.day_label);
    dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel.getTextSize() * factor);
    dayLabel.setPadding((int)(dayLabel.getPaddingLeft() * factor), (int)(dayLabel.getPaddingTop() * factor), (int)(dayLabel.getPaddingRight() * factor), (int)(dayLabel.getPaddingBottom() * factor));
    dayLabel.setText(day);

    // If either file is missing, FileNotFoundException skips everything after it, so the title is
    // unchanged and the list gets no adapter.
    try {
      FileInputStream menuSource = new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu"));
      ArrayList<Object> menuItemArray = (ArrayList<Object>)new PlistParser().parse(menuSource);
      for (int i = 0; i < menuItemArray.size(); i++) {
        // The last entry whose code matches sets the title; an entry without "code" throws.
        if (((HashMap<String, String>)(menuItemArray.get(i))).get("code").equals(viewCode)) {
          titleLabel.setText(((HashMap<String, String>)(menuItemArray.get(i))).get("name"));
        }
      }

      FileInputStream dataSource = new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:event"));
      ArrayList<Object> dataArray = (ArrayList<Object>)new PlistParser().parse(dataSource);
      ArrayList<Object> eventArray = new ArrayList<Object>();
      ItemCondition itemCondition = new ItemCondition(mainActivity);
      for (int i = 0; i < dataArray.size(); i++) {
        HashMap<String, String> event = (HashMap<String, String>)dataArray.get(i);
        // Zero-padded dates sort as strings, so compareTo works as a date test. An event whose
        // date is two days before day and whose date2 is two days after passes both ≤ 0 checks.
        // With an empty date2, only an exact date match counts; an event without "date" throws
        // here.
        String date = event.get("date");
        // The same day test as the top screen's recent days: the start day, or date..date2.
        if (date.equals(day) || (event.get("date2") != null && !event.get("date2").equals("") && date.compareTo(day) <= 0 && day.compareTo(event.get("date2")) <= 0)) {
          // Events that pass both the day test and checkAttribute reach the list in file order.
          // checkAttribute gets the event's attribute, category, date3, birthdays and areaID.
          if (itemCondition.checkAttribute(event.get("attribute"), event.get("category"), event.get("date3"), event.get("birthday1"), event.get("birthday2"), event.get("areaID"))) {
            eventArray.add(event);
          }
        }
      }

      ListView eventListView = (ListView)rootView.findViewById(R.id.event_list_view);
      // Resource id 0 is enough, because getView inflates its own row layout and never calls
      // super.
      eventListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, eventArray) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          View view = convertView;
          // Rows are recycled: size and text scaling happen only when a row is first inflated, so
          // a reused row is never scaled twice.
          if (view == null) {
            view = mainActivity.getLayoutInflater().inflate(R.layout.type_cell, null);
            // Rows are 44 design px high (88 px at factor 2.0) and as wide as the container.
            view.setLayoutParams(new AbsListView.LayoutParams(width, (int)(44 * factor)));
            TextView typeLabel = (TextView)view.findViewById(R.id.type_label);
            typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
          }
          HashMap<String, String> event = (HashMap<String, String>)getItem(position);

          // The category's icon, as in the list screens; the default icon when it has none.
          String filename = "image:" + (((event.get("category") != null) && (!event.get("category").equals(""))) ? event.get("category") : "default") + "_colored_icon";
          // Falls back to the default icon for a category with no installed icon file.
          if (mainActivity.fileNames.get(filename) == null) {
            filename = "image:default_colored_icon";
          }
          ((ImageView)view.findViewById(R.id.icon_view)).setImageBitmap(mainActivity.decodeFile(filename));

          TextView typeLabel = (TextView)view.findViewById(R.id.type_label);
          typeLabel.setText(event.get("subject"));
          // TruncateAt.END places the ellipsis at the end of a cut subject.
          typeLabel.setEllipsize(TextUtils.TruncateAt.END);
          return view;
        }
      });
      eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if(locked) { return; }
          // mainActivity.locked stays true while a main screen is being replaced, so no article
          // opens during that switch.
          if(mainActivity.locked) { return; }

          setLock();

          Fragment fragment = new ArticleFragment();
          Bundle bundle = new Bundle();
          // The row's own event map is passed as the article, so it shows that event's date,
          // subject and text.
          bundle.putSerializable("article", (HashMap<String, String>)parent.getItemAtPosition(position));
          bundle.putBoolean("pushed", true);
          bundle.putString("viewCode", viewCode);
          fragment.setArguments(bundle);
          // addModal puts the article above this list in the modal container; this list stays
          // until it is removed itself.
          mainActivity.addModal(fragment);
        }
      });
    } catch (FileNotFoundException e) {
    }

    return rootView;
  }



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
      // Any other transit, such as TRANSIT_NONE, uses the default.
      return super.onCreateAnimation(transit, enter, nextAnim);
    }
  }

  /**
   * Repeated taps are blocked for 500 ms.
   */
  private void setLock() {
    locked = true;

    // new Handler() binds to the calling thread's looper; setLock runs from click handlers on the
    // main thread.
    Handler handler = new Handler();
    handler.postDelayed(
      new Runnable() {
        @Override
        public void run() {
          locked = false;
        }
      },
      500
    );
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // onAttach runs before onCreateView, so mainActivity is set when sizes are computed.
    mainActivity = (MainActivity)activity;
  }
}
