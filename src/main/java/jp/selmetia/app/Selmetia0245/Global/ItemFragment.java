/*
 * Builds a scrolling list screen for one view code, shown either as the root screen or as a pushed
 * modal. onCreateView scales the toolbar and buttons to the screen width and reads the menu plist
 * to set the title and a rank for each category. It then loads the data plist (or merged news from
 * getAllNews), filters the items with ItemCondition, sorts them, records their IDs in read.plist
 * and adds a normalized subject to each for searching. loadData rebuilds the adapter from
 * itemArray, filtered by the keyword that search derives from the search bar. A 500 ms lock from
 * setLock makes the menu, back and row taps ignore repeated presses.
 */
package jp.selmetia.app.Selmetia0245.Global;

import android.app.Activity;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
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

import jp.selmetia.app.Selmetia0245.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0245.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.ItemCondition;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

public class ItemFragment extends Fragment implements View.OnTouchListener {
  /**
   * Set by setLock and cleared 500 ms later by a posted Runnable; the click handlers return early
   * while it is true, so a second tap inside that window does nothing.
   */
  private boolean locked = false;

  private MainActivity mainActivity;
  /**
   * Pixel size of the activity's main container, read once in onCreateView; width also sizes every
   * list cell.
   */
  private int width, height;
  /**
   * Scale relative to a 320-pixel-wide layout, so a 640-pixel container gives 2.0 and every scaled
   * size doubles.
   */
  private float factor;
  /**
   * Chooses the data file key ("data:" + viewCode), the prefix of read IDs, the icon rule and
   * which detail fragment a row opens.
   */
  private String viewCode;
  /**
   * Same map object as mainActivity.fileNames, keyed by names such as "data:menu" or
   * "image:..._thumbnail"; a missing key means that file or image is not available.
   */
  private HashMap<String, String> fileNames;
  /**
   * Category code to sort rank: "" is -1, "0" is 0, menu categories take their menu index and
   * unknown categories take the menu size.
   */
  private HashMap<String, Integer> orders;
  private FrameLayout noDataView;
  private EditText keywordSearchBar;
  /**
   * keyword is the normalized filter in use, or null for no filter; tmpKeyword is the last value
   * loadData ran with, so an unchanged keyword skips the reload.
   */
  private String tmpKeyword, keyword;

  /**
   * Items that passed ItemCondition, in display order, each with "name_reduced" added; loadData
   * never changes it, it only copies matches.
   */
  private ArrayList<Object> itemArray;
  private ArrayAdapter<Object> adapter = null;
  private ListView itemListView;

  private Button cancelButton;



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_item, container, false);

    // The container is measured at creation time, so the scale follows its current size; a
    // 480-pixel width gives factor 1.5.
    width     = mainActivity.mainContainer.getWidth();
    height    = mainActivity.mainContainer.getHeight();
    factor    = width / 320f;

    TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
    // Sizes are reapplied in raw pixels after multiplying, so a 20 px label at factor 1.5 becomes
    // 30 px.
    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

    FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
    // Only the height is scaled; the width keeps whatever the layout gave the toolbar.
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

    final ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
    menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
    menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
    menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
    // onTouch only changes the tint while pressed, and the click listener below still handles the
    // tap.
    menuButton.setOnTouchListener(this);
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(locked) { return; }

        setLock();

        mainActivity.showMenu();
      }
    });

    Button backButton = (Button)rootView.findViewById(R.id.back_button);
    // The back arrow is made by rotating the right-arrow bitmap 180 degrees and painting it with
    // SRC_IN, so only its opaque pixels take the color.
    Bitmap bmp1 = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
    Matrix matrix = new Matrix();
    matrix.postRotate(180);
    Bitmap rotated = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
    Canvas canvas = new Canvas(rotated);
    canvas.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
    Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotated);
    // Drawn at a third of the bitmap size times factor: a 60 by 60 bitmap at factor 1.5 is shown
    // 30 by 30.
    drawable.setBounds(0, 0, (int)((float)rotated.getWidth() * factor / 3.0f), (int)((float)rotated.getHeight() * factor / 3.0f));
    backButton.setCompoundDrawables(drawable, null, null, null);
    backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
    backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
    backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

    TextView noDataLabel = (TextView)rootView.findViewById(R.id.no_data_label);
    noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);

    ImageView dictionaryIcon = (ImageView)rootView.findViewById(R.id.dictionary_icon);
    dictionaryIcon.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
    keywordSearchBar = (EditText)rootView.findViewById(R.id.keyword_search_bar);

    cancelButton = (Button)rootView.findViewById(R.id.cancel_button2);
    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);



    // Cancel only hides the soft keyboard; the typed keyword and the current filter stay as they
    // are.
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
    });



    //keyword search

    keywordSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any exception in this block is swallowed, and true is returned in every case, so the
        // editor action is always consumed.
        try {
          if ((actionId == EditorInfo.IME_ACTION_DONE) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // afterTextChanged usually has already searched for this text, and search returns
            // early when the keyword is unchanged, so this call only reloads when the text
            // differs.
            search(v.getText().toString());
            InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          }
        } catch (Exception e) {
        }
        return true;
      }
    });

    // Every edit re-filters the list as the user types.
    keywordSearchBar.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void afterTextChanged(Editable s) {
        search(s.toString());
      }
    });



    //initialize

    final ItemFragment that = this;

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(locked) { return; }

        setLock();

        mainActivity.removeModal(that);
      }
    });

    menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

    fileNames = mainActivity.fileNames;

    noDataView = (FrameLayout)rootView.findViewById(R.id.no_data_view);

    itemListView = (ListView)rootView.findViewById(R.id.item_list_view);

    try {
      // A pushed screen takes its view code from the arguments and hides the menu button; the root
      // screen uses the activity's view code and hides the back button.
      if ((getArguments() != null) && (getArguments().getBoolean("pushed", false))) {
        viewCode = getArguments().getString("viewCode");
        menuButton.setVisibility(View.INVISIBLE);
      } else {
        viewCode = mainActivity.viewCode;
        backButton.setVisibility(View.INVISIBLE);
      }

      //titleLabelのテキスト設定
      FileInputStream menuSource = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
      // The menu plist is a list of maps with at least "code" and "name"; a missing "code" throws
      // NullPointerException and sends control to the read-error path.
      ArrayList<Object> menuItemArray = (ArrayList<Object>)new PlistParser().parse(menuSource);
      orders = new HashMap<String, Integer>();
      // The empty category ranks before "0", and "0" before any menu category except one at index
      // 0, which ties with it.
      orders.put("", -1);
      orders.put("0", 0);
      for (int i = 0; i < menuItemArray.size(); i++) {
        if (((HashMap<String, String>)(menuItemArray.get(i))).get("code").equals(viewCode)) {
          titleLabel.setText(((HashMap<String, String>)(menuItemArray.get(i))).get("name"));
        }
        // A menu code such as "5/" at menu index 3 gives orders "5" -> 3, so items in category 5
        // sort in menu order.
        Pattern p = Pattern.compile("^([0-9]+)/$");
        Matcher m = p.matcher(((HashMap<String, String>)(menuItemArray.get(i))).get("code"));
        if (m.find()) {
          orders.put(m.group(1), i);
        }
      }

      ArrayList<Object> dataArray;

      // News is built from several files instead of one data plist.
      if (viewCode.equals("news")) {
        Log.e("hoge", "getAllNews");
        dataArray = getAllNews();
        Log.e("hoge", "count:" + dataArray.size());
      } else {
        FileInputStream dataSource = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode));
        dataArray = (ArrayList<Object>)new PlistParser().parse(dataSource);
      }
      itemArray = new ArrayList<Object>();
      ItemCondition itemCondition = new ItemCondition(mainActivity);
      // Only items for which checkAttribute returns true are listed, read-marked and searchable.
      for (int i = 0; i < dataArray.size(); i++) {
        if (itemCondition.checkAttribute(
            ((HashMap<String, String>)(dataArray.get(i))).get("attribute"),
            ((HashMap<String, String>)(dataArray.get(i))).get("category"),
            ((HashMap<String, String>)(dataArray.get(i))).get("date3"),
            ((HashMap<String, String>)(dataArray.get(i))).get("birthday1"),
            ((HashMap<String, String>)(dataArray.get(i))).get("birthday2"),
            ((HashMap<String, String>)(dataArray.get(i))).get("area"))) {
          itemArray.add(dataArray.get(i));
          // A category with no menu entry sorts after every category of the menu.
          if (!orders.containsKey(((HashMap<String, String>)(dataArray.get(i))).get("category"))) orders.put(((HashMap<String, String>)(dataArray.get(i))).get("category"), menuItemArray.size());
        }
      }
      // Order: date descending by plain string comparison, then category rank ascending when both
      // categories are set, then itemID descending. A missing date counts as "", the smallest
      // string, so undated items come after dated ones. itemIDs also compare as strings, so "9"
      // sorts before "10".
      Collections.sort(itemArray, new Comparator<Object>() {
        @Override
        public int compare(Object obj1, Object obj2) {
          String date1;
          if (((HashMap<String, String>)obj1).get("date") != null) {
            date1 = ((HashMap<String, String>)obj1).get("date");
          } else {
            date1 = "";
          }
          String date2;
          if (((HashMap<String, String>)obj2).get("date") != null) {
            date2 = ((HashMap<String, String>)obj2).get("date");
          } else {
            date2 = "";
          }
          if (date2.compareTo(date1) != 0) {
            return date2.compareTo(date1);
          } else {
            // A null or empty category on either side skips the rank step and goes straight to
            // itemID.
            if (((HashMap<String, String>)obj1).get("category") != null && !((HashMap<String, String>)obj1).get("category").equals("") && ((HashMap<String, String>)obj2).get("category") != null && !((HashMap<String, String>)obj2).get("category").equals("")) {
              // Every listed category is in "orders", those without a menu entry after the rest.
              if (orders.get(((HashMap<String, String>)obj1).get("category")).compareTo(orders.get(((HashMap<String, String>)obj2).get("category"))) != 0) {
                return orders.get(((HashMap<String, String>)obj1).get("category")).compareTo(orders.get(((HashMap<String, String>)obj2).get("category")));
              } else {
                return ((HashMap<String, String>)obj2).get("itemID").compareTo(((HashMap<String, String>)obj1).get("itemID"));
              }
            } else {
              return ((HashMap<String, String>)obj2).get("itemID").compareTo(((HashMap<String, String>)obj1).get("itemID"));
            }
          }
        }
      });

      {
        //既読IDを記録
        boolean hasUpdate = false;
        // openFileInput throws FileNotFoundException when read.plist does not exist, which leads
        // to the read-error path and an empty list.
        ArrayList<String> readArray = (ArrayList<String>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));
        for (int i = 0; i < itemArray.size(); i++) {
          // Read IDs have the form viewCode + ":" + itemID, so the same itemID under two view
          // codes is tracked separately.
          if (readArray.contains(viewCode + ":" + ((HashMap<String, String>)(itemArray.get(i))).get("itemID"))) {
            continue;
          }
          // Each item shown by this screen counts as read as soon as the list is opened, not when
          // a row is tapped.
          readArray.add(viewCode + ":" + ((HashMap<String, String>)(itemArray.get(i))).get("itemID"));
          hasUpdate = true;
        }
        if (hasUpdate) {
          try {
            FileOutputStream fp = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE);

            // The whole array is written back as a plist XML array of strings, replacing the
            // previous file.
            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < readArray.size(); i++) {
              buffer.append("<string>" + readArray.get(i) + "</string>\n");
            }
            String dictString =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                    "<plist version=\"1.0\">\n" +
                    "<array>\n" + buffer.toString() + "</array>\n" +
                    "</plist>";
            fp.write(dictString.getBytes());
            fp.close();
          } catch (IOException e) {
          }
        }
      }

      for (int i = 0; i < itemArray.size(); i++) {
        HashMap<String, String> item;
        String name_reduced;
        item = (HashMap<String, String>)(itemArray.get(i));
        // The subject is upper-cased, hiragana turned to katakana, and ASCII letters made
        // full-width, for example "abc" to "ＡＢＣ"; search normalizes the keyword the same way, so
        // matching ignores case, width and kana type.
        name_reduced = h2z(h2k(item.get("subject").toUpperCase()));
        item.put("name_reduced", name_reduced);
      }

      // keyword is still null here, so the first load shows every item.
      loadData();
    } catch (FileNotFoundException | NullPointerException e1) {
      // A list that cannot be read is said so and shown empty, and the search still works on it.
      mainActivity.showReadError();
      // A missing file or a missing map value ends loading at that point; the error is reported
      // and the list is shown empty.
      itemArray = new ArrayList<Object>();
      loadData();
    }



    // Only the root screen notifies the activity of the change.
    if ((getArguments() == null) || (!getArguments().getBoolean("pushed", false))) {
      mainActivity.onFragmentChanged();
    }

    return rootView;
  }



  //other methods

  private void search(String str) {
    // Normalized like name_reduced; an empty result becomes null, meaning no filter.
    keyword = h2z(h2k(str.toUpperCase()));
    if (keyword.equals("")) keyword = null;
    // Both null, or both equal, means nothing changed, so the adapter is not rebuilt.
    if (((tmpKeyword == null) && (keyword == null)) ||
        ((tmpKeyword != null) && (keyword != null) && keyword.equals(tmpKeyword))) {
      return;
    }
    tmpKeyword = keyword;
    loadData();
  }

  private void loadData() {
    // The old adapter's list is emptied before a new adapter is built from fresh matches.
    if (adapter != null) {
      adapter.clear();
    }
    ArrayList<Object> dataArray = new ArrayList<Object>();
    for (int i = 0; i < itemArray.size(); i++) {
      HashMap<String, String> item = (HashMap<String, String>)itemArray.get(i);
      String name_reduced = item.get("name_reduced");
      // A plain substring test: keyword "ＡＢ" matches a reduced subject "ＸＡＢＣ".
      if ((keyword != null) && (name_reduced.indexOf(keyword) == -1)) {
        continue;
      }
      dataArray.add(item);
    }
    // Layout resource 0 is never used because getView inflates the cell itself.
    adapter = new ArrayAdapter<Object>(mainActivity, 0, dataArray) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, String> item;
        String filename;
        View view = convertView;
        // Scaling happens only when a cell is first inflated; a recycled cell already carries its
        // scaled sizes. At factor 2 a cell is 88 px high.
        if (view == null) {
          view = mainActivity.getLayoutInflater().inflate(R.layout.item_cell, null);
          view.setLayoutParams(new AbsListView.LayoutParams(width, (int)(44 * factor)));
          TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
          dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
          TextView textLabel = (TextView)view.findViewById(R.id.text_label);
          textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
        }
        item = (HashMap<String, String>)getItem(position);

        //日付設定
        TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
        // A null or empty date hides the label entirely with GONE, not INVISIBLE.
        if ((item.get("date") != null) && (!item.get("date").equals(""))) {
          dateLabel.setVisibility(View.VISIBLE);
          dateLabel.setText(item.get("date"));
        } else {
          dateLabel.setVisibility(View.GONE);
        }

        //テキスト設定
        TextView textLabel = (TextView)view.findViewById(R.id.text_label);
        textLabel.setText(item.get("subject"));
        textLabel.setEllipsize(TextUtils.TruncateAt.END);

        //カテゴリーアイコン
        if (viewCode.equals("mail")) {
          filename = "image:" + (((item.get("code") != null) && (!item.get("code").equals(""))) ? item.get("code") : "default") + "_mail_icon";
          if (fileNames.get(filename) == null) {
            filename = "image:default_mail_icon";
          }
        } else {
          filename = "image:" + (((item.get("category") != null) && (!item.get("category").equals(""))) ? item.get("category") : "default") + "_colored_icon";
          if (fileNames.get(filename) == null) {
            filename = "image:default_colored_icon";
          }
        }
        ImageView imageView = (ImageView)view.findViewById(R.id.icon_image_view);
        imageView.setImageBitmap(mainActivity.decodeFile(filename));

        //添付画像
        filename = "image:" + viewCode + "/" + item.get("itemID") + "_thumbnail";
        LinearLayout attachedView = (LinearLayout)view.findViewById(R.id.attached_view);
        LinearLayout labelsView = (LinearLayout)view.findViewById(R.id.labels_view);
        if (fileNames.get(filename) != null) {
          attachedView.setVisibility(View.VISIBLE);
          imageView = (ImageView)view.findViewById(R.id.attached_image_view);
          imageView.setImageBitmap(mainActivity.decodeFile(filename));
          LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
          // The labels area gets weight 149 with a thumbnail and 217 without; both branches set it
          // because a recycled cell may carry the other state.
          param.weight = 149;
          labelsView.setLayoutParams(param);
        } else {
          attachedView.setVisibility(View.GONE);
          LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
          param.weight = 217;
          labelsView.setLayoutParams(param);
        }

        return view;
      }

      @Override
      public boolean isEnabled(int position) {
        // Every row is clickable, including rows with no date or icon.
        return true;
      }
    };

    itemListView.setAdapter(adapter);
    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both this fragment's lock and the activity's lock block the tap.
        if(locked) { return; }
        if(mainActivity.locked) { return; }

        setLock();

        ListView listView = (ListView)parent;
        HashMap<String, String> item = (HashMap<String, String>)listView.getItemAtPosition(position);
        Bundle bundle = new Bundle();

        Fragment fragment;
        // "globalFAQ" rows open FAQDetailFragment with the item under "faq"; all others open
        // ArticleFragment under "article".
        if (viewCode.equals("globalFAQ")) {
          fragment = new FAQDetailFragment();
          bundle.putSerializable("faq", item);
        } else {
          fragment = new ArticleFragment();
          bundle.putSerializable("article", item);
        }
        // The detail screen gets "pushed" and this viewCode, the same arguments this fragment
        // reads when it is itself pushed.
        bundle.putBoolean("pushed", true);
        bundle.putString("viewCode", viewCode);
        fragment.setArguments(bundle);
        mainActivity.addModal(fragment);
      }
    });

    // Shown only when itemArray itself is empty, whatever the keyword filters out.
    noDataView.setVisibility((itemArray.size() > 0) ? View.GONE : View.VISIBLE);
  }



  //functions

  public static String h2k(String s) {
    // Each character from 'ぁ' to 'ん' is moved by the same offset into the katakana block, so 'あ'
    // becomes 'ア'; everything else is kept.
    StringBuffer sb = new StringBuffer(s);
    for (int i = 0; i < sb.length(); i++) {
      char c = sb.charAt(i);
      if (c >= 'ぁ' && c <= 'ん') {
        c = (char) (c - 'ぁ' + 'ァ');
        sb.setCharAt(i, c);
      }
    }
    return sb.toString();
  }

  public static String h2z(String s) {
    // ASCII letters become their full-width forms, 'A' to 'Ａ' and 'a' to 'ａ'; digits and other
    // characters are unchanged.
    StringBuffer sb = new StringBuffer(s);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= 'a' && c <= 'z') {
        c = (char) (c - 'a' + 'ａ');
        sb.setCharAt(i, c);
      } else if (c >= 'A' && c <= 'Z') {
        c = (char) (c - 'A' + 'Ａ');
        sb.setCharAt(i, c);
      }
    }
    return sb.toString();
  }



  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // Opening slides the new screen in from the right and the old one out to the left; closing
    // reverses both directions.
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

  private void setLock() {
    // The Handler is bound to the calling thread's looper, so the unlock runs on that thread 500
    // ms later.
    locked = true;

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

    // Set before onCreateView runs, which reads mainActivity at once; a host that is not a
    // MainActivity fails with ClassCastException here.
    mainActivity = (MainActivity)activity;
  }



  //view callbacks

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // The button is dimmed while pressed and its tint restored on release or cancel. Returning
    // false lets the click listener still receive the tap.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      ((ImageView)v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
    }
    return false;
  }



  //methods

  private ArrayList<Object> getAllNews() {
    // News items come first, then one reminder per due vaccine or maternity period for each child
    // in childConfig.plist. A missing file or missing value stops the work, but items gathered so
    // far are still sorted and returned.
    ArrayList<Object> itemArray = new ArrayList<Object>();

    //読み込み
    try {
      //お知らせ
      FileInputStream dataSource0 = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:news"));
      itemArray = (ArrayList<Object>)new PlistParser().parse(dataSource0);

      //予防接種
      FileInputStream dataSource1 = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/vaccine"));
      ArrayList<Object> vaccineItemArray = (ArrayList<Object>)new PlistParser().parse(dataSource1);

      //母子手帳
      FileInputStream dataSource2 = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/maternity2"));
      ArrayList<Object> maternityItemArray = (ArrayList<Object>)new PlistParser().parse(dataSource2);

      //お子様情報
      FileInputStream dataSource3 = new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist");
      ArrayList<Object> childItemArray = (ArrayList<Object>)new PlistParser().parse(dataSource3);



      int sex;
      Date birthday;
      SimpleDateFormat sdf;

      //お子様情報
      for (int i = 0; i < childItemArray.size(); i++) {
        // Sex defaults to 1 and is 2 only when the stored value is 2.
        sex = 1;
        if (((HashMap<String, Object>)childItemArray.get(i)).get("sex") != null) {
          if ((Integer)((HashMap<String, Object>)childItemArray.get(i)).get("sex") == 2) {
            sex = 2;
          }
        }
        birthday = (Date)((HashMap<String, Object>)childItemArray.get(i)).get("birthday");

        //お子様の生年月日を補正
        sdf = new SimpleDateFormat("yyyy/MM/dd");
        sdf.setTimeZone(TimeZone.getDefault());
        String birthdayString = sdf.format(birthday);
        Pattern p = Pattern.compile("^([0-9]+)/0*([0-9]+)/0*([0-9]+)$");
        Matcher m = p.matcher(birthdayString);
        if (m.find()) {
          int year  = Integer.parseInt(m.group(1)) - 1900;
          int month = Integer.parseInt(m.group(2)) - 1;
          int day   = Integer.parseInt(m.group(3));

          //予防接種
          for (int j = 0; j < vaccineItemArray.size(); j++) {
            // A vaccine is skipped when its "sex" is set, is not "0" and differs from the child's.
            if ((((HashMap<String, String>)vaccineItemArray.get(j)).get("sex") != null) && ((!((HashMap<String, String>)vaccineItemArray.get(j)).get("sex").equals("0")) && (Integer.parseInt(((HashMap<String, String>)vaccineItemArray.get(j)).get("sex")) != sex))) {
              continue;
            }
            ArrayList<Object> periodArray = (ArrayList<Object>)((HashMap<String, Object>)vaccineItemArray.get(j)).get("periods");
            for (int k = 0; k < periodArray.size(); k++) {
              HashMap<String, String> period = (HashMap<String, String>)(periodArray.get(k));
              // A period counts only when month3 and before are present and non-empty and push is
              // "1".
              if ((period.get("month3") == null) || (period.get("before") == null) || (period.get("push") == null)) {
                continue;
              }
              if (period.get("month3").equals("") || period.get("before").equals("")) {
                continue;
              }
              if (!period.get("push").equals("1")) {
                continue;
              }
              int _year = year;
              // Months past December carry into the year: month index 10 plus month3 14 is 24,
              // giving two more years and month 0.
              int _month = Integer.parseInt(period.get("month3")) + month;
              if (_month >= 12) {
                _year = year + _month / 12;
                _month %= 12;
              }
              sdf = new SimpleDateFormat("yyyyMMdd");
              sdf.setTimeZone(TimeZone.getDefault());
              Date _date = new Date();
              try {
                // The target starts at the first of the computed month; a parse failure leaves
                // _date as the current time.
                _date = sdf.parse(String.format("%04d%02d%02d", _year + 1900, _month + 1, 1));
              } catch(ParseException e) {}
              // 基準日を設定
              Calendar cal = Calendar.getInstance();
              cal.setTime(_date);

              // Adds the birth day minus one and subtracts "before" days: day 15 with before 7
              // moves forward 7 days, to the 8th.
              cal.add(Calendar.DATE, (day - 1) - Integer.parseInt(period.get("before")));

              Date futureDay = cal.getTime();
              // 差分をミリ秒から秒に変換
              long diffSec = ((new Date().getTime()) - futureDay.getTime()) / 1000;
              // Kept only when the target day is now or up to 100 days in the past.
              if ((0 <= diffSec) && (diffSec < 100L * 60 * 60 * 24)) {
                // itemID is the target date as yyyyMMdd plus six digits of vaccineID * 100 +
                // periodID, so vaccine 3 period 2 ends in "000302".
                String itemID = String.format("%s%06d", sdf.format(futureDay), Integer.parseInt(((HashMap<String, String>)vaccineItemArray.get(j)).get("vaccineID")) * 100 + Integer.parseInt(period.get("periodID")));
                sdf = new SimpleDateFormat("yyyy.MM.dd");
                String periodDate = sdf.format(futureDay);
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("itemID", itemID);
                item.put("date", periodDate);
                item.put("category", "2");
                item.put("attribute", "");
                item.put("subject", period.get("subject"));
                item.put("text", period.get("text"));
                itemArray.add(item);
              }
            }
          }

          //母子手帳
          for (int i2 = 0; i2 < maternityItemArray.size(); i2++) {
            ArrayList<Object> periodArray = (ArrayList<Object>)((HashMap<String, Object>)maternityItemArray.get(i2)).get("periods");
            Log.e("hoge", "periodArray.size():" + periodArray.size());
            for (int j2 = 0; j2 < periodArray.size(); j2++) {
              HashMap<String, String> period2 = (HashMap<String, String>)(periodArray.get(j2));
              if ((period2.get("week3") == null) || (period2.get("before") == null) || (period2.get("push") == null)) {
                continue;
              }
              if (period2.get("week3").equals("") || period2.get("before").equals("")) {
                continue;
              }
              if (!period2.get("push").equals("1")) {
                continue;
              }
              sdf = new SimpleDateFormat("yyyyMMdd");
              sdf.setTimeZone(TimeZone.getDefault());
              Date _date = new Date();
              try {
                _date = sdf.parse(String.format("%04d%02d%02d", year + 1900, month + 1, day));
              } catch(ParseException e) {}
              // 基準日を設定
              Calendar cal = Calendar.getInstance();
              cal.setTime(_date);

              // The offset is week3 * 7 - 280 - before days from the birthday: week3 36 with
              // before 7 gives -35, that is 35 days before the birthday.
              cal.add(Calendar.DATE, Integer.parseInt(period2.get("week3")) * 7 - 280 - Integer.parseInt(period2.get("before")));

              Date futureDay = cal.getTime();
              // 差分をミリ秒から秒に変換
              long diffSec = ((new Date().getTime()) - futureDay.getTime()) / 1000;
              Log.e("hoge", diffSec / (60 * 60 * 24) + "日");
              if ((0 <= diffSec) && (diffSec < 100L * 60 * 60 * 24)) {
                // The 500000 offset keeps maternity numbers apart from vaccine ones while
                // vaccineID * 100 + periodID stays below 500000.
                String itemID = String.format("%s%06d", sdf.format(futureDay), 500000 + Integer.parseInt(((HashMap<String, String>)maternityItemArray.get(i2)).get("maternityID")) * 100 + Integer.parseInt(period2.get("periodID")));
                sdf = new SimpleDateFormat("yyyy.MM.dd");
                String periodDate = sdf.format(futureDay);
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("itemID", itemID);
                item.put("date", periodDate);
                item.put("category", "2");
                item.put("attribute", "");
                item.put("subject", period2.get("subject"));
                item.put("text", period2.get("text"));
                itemArray.add(item);
              }
            }
          }
        }
      }
    } catch (FileNotFoundException e) {
    } catch (NullPointerException e2) {
    }

    //日付順に並び替え
    Collections.sort(itemArray, new Comparator<Object>() {
      @Override
      public int compare(Object obj1, Object obj2) {
        // Newest date first when both dates exist and differ; otherwise the higher itemID string
        // comes first.
        if (((HashMap<String, String>)obj1).get("date") != null && ((HashMap<String, String>)obj2).get("date") != null && ((HashMap<String, String>)obj2).get("date").compareTo(((HashMap<String, String>)obj1).get("date")) != 0) {
          return ((HashMap<String, String>)obj2).get("date").compareTo(((HashMap<String, String>)obj1).get("date"));
        } else {
          return ((HashMap<String, String>)obj2).get("itemID").compareTo(((HashMap<String, String>)obj1).get("itemID"));
        }
      }
    });

    return itemArray;
  }
}
