/*
 * Shows one article map (date, subject and HTML text) under a toolbar whose title is looked up in
 * data:menu by the "viewCode" argument. onCreateView scales every size by the container width over
 * 320 and calls the overridable getArticle to pick the map. It then renders the text into a
 * WebView and reads the menu file last. The back button and setLock share the locked flag, so a
 * double tap closes the modal only once. FAQDetailFragment reuses the whole screen by overriding
 * getArticle.
 */
package jp.selmetia.app.Selmetia0245.Generic;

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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * One news item, event or list entry: its date, subject and text (HTML), under a toolbar titled
 * with the menu name of viewCode.
 */
public class ArticleFragment extends Fragment {

    /**
     * Protected so subclasses reach the activity; onAttach sets it before onCreateView runs.
     */
    protected MainActivity mainActivity;
    private boolean locked = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    /**
     * The item shown. A subclass reading another argument overrides this.
     */
    protected HashMap<String, String> getArticle() {
        // Unchecked cast: the map must be a HashMap<String,String> stored under "article".
        return (HashMap<String, String>)getArguments().getSerializable("article");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);

        int width = mainActivity.mainContainer.getWidth();
        // Layout sizes are design values for a 320-wide screen.
        float factor = width / 320.0f;

        // Example: a 720-px container gives factor 2.25, so a 17-px title becomes 38.25 px.
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height scales; the width keeps the layout's value.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap src = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        // The right arrow, turned 180 degrees, serves as the back arrow.
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        Canvas canvas = new Canvas(rotatedBitmap);
        // SRC_IN tints the arrow's opaque pixels with this colour and keeps its transparency.
        canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
        Drawable left = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        // A third of the rotated bitmap's size times factor, which setCompoundDrawables uses as
        // the drawable's bounds.
        left.setBounds(0, 0, (int)(rotatedBitmap.getWidth()*factor/3), (int)(rotatedBitmap.getHeight()*factor/3));
        backButton.setCompoundDrawables(left, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width*factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        // Lets the listener pass this fragment to removeModal.
        final ArticleFragment that = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 500 ms of the last accepted one are dropped, so removeModal is not
                // called twice for one modal.
                if (locked) return;
                setLock();
                mainActivity.removeModal(that);
            }
        });

        // A virtual call: FAQDetailFragment returns its "faq" map here, and everything below works
        // on whichever map comes back.
        HashMap<String, String> article = getArticle();

        TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
        dateLabel.setPadding((int)(dateLabel.getPaddingLeft()*factor), (int)(dateLabel.getPaddingTop()*factor), (int)(dateLabel.getPaddingRight()*factor), (int)(dateLabel.getPaddingBottom()*factor));
        // An item without a date (an FAQ entry, for one) shows no date line.
        if (article.get("date") != null && !article.get("date").equals("")) {
            dateLabel.setText(article.get("date"));
        } else {
            dateLabel.setVisibility(View.GONE);
        }

        TextView subjectLabel = (TextView)view.findViewById(R.id.subject_label);
        subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize() * factor);
        subjectLabel.setPadding((int)(subjectLabel.getPaddingLeft()*factor), (int)(subjectLabel.getPaddingTop()*factor), (int)(subjectLabel.getPaddingRight()*factor), (int)(subjectLabel.getPaddingBottom()*factor));
        // A missing subject passes null, which leaves the label empty.
        subjectLabel.setText(article.get("subject"));

        // The text is HTML laid out 320 CSS px wide; an initial scale of 100 * factor percent fits
        // it to the screen. Relative links and images resolve against dataPath.
        WebView textWebView = (WebView)view.findViewById(R.id.text_web_view);
        // Example: factor 2.0 gives an initial scale of 200 percent, so the 320-px page fills a
        // 640-px view.
        textWebView.setInitialScale((int)(100 * factor));
        // A body width of 300 plus 10 px padding on each side makes the 320 px the scale assumes.
        // The text goes in through %s unescaped, so its markup renders as HTML; a % inside the
        // text is an argument and is not read as a format.
        String body = String.format("<html>\n"
                + "<head>\n"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n"
                + "<style type=\"text/css\">\n"
                + "body{width:%dpx;margin:0;padding:10px;font-size:15px;line-height:22px;word-wrap:break-word;}\n"
                + "</style>\n"
                + "</head>\n"
                + "<body>%s</body></html>", 300, article.get("text"));
        // loadDataWithBaseURL, unlike loadData, lets relative URLs resolve; the null last argument
        // sets no history URL.
        textWebView.loadDataWithBaseURL(mainActivity.parameters.get("dataPath"), body, "text/html", "UTF-8", null);

        try {
            // Read after the view is built. A missing file is caught below, so the title keeps the
            // layout's text and the view is still returned.
            FileInputStream fis = new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu"));
            ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>)new PlistParser().parse(fis);
            String viewCode = getArguments().getString("viewCode");
            // Every entry is checked, so if several share the code the last one's name wins; an
            // entry without "code" throws NullPointerException.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.get(i).get("code").equals(viewCode)) {
                    titleLabel.setText(menu.get(i).get("name"));
                }
            }
        } catch (FileNotFoundException e) {
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides in from the right; closing slides this screen out to the right. Other
        // transits use the default.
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
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Blocks repeated taps for 500 ms.
     */
    private void setLock() {
        locked = true;
        // Posted through a Handler on the main looper, so locked is only read and written on the
        // UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }
}
