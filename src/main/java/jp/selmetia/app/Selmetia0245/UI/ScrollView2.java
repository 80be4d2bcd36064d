/*
 * Vertical counterpart of HorizontalScrollView2: a single listener hears each scroll position
 * change of a ScrollView.
 */
package jp.selmetia.app.Selmetia0245.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every change of its scroll position, whether from a drag, a fling,
 * scrollTo or smoothScrollTo.
 */
public class ScrollView2 extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ScrollView2 v, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	/**
	 * Created only by inflating a layout, since no other constructor exists.
	 */
	public ScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * One listener at a time; null stops the reports.
	 */
	public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The view's own handling runs before the report.
		super.onScrollChanged(x, y, oldx, oldy);
		if(scrollViewListener != null){
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
