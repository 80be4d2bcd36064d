/*
 * Extends HorizontalScrollView so that a single listener hears each scroll position change, after
 * the view has updated its own state.
 */
package jp.selmetia.app.Selmetia0245.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every change of its scroll position, whether from a drag,
 * a fling, scrollTo or smoothScrollTo. Paging in the top screen relies on the report after
 * scrollTo.
 */
public class HorizontalScrollView2 extends HorizontalScrollView {

	/**
	 * Receives the new and previous positions in pixels.
	 */
	public interface HorizontalScrollViewListener {
		void onHorizontalScrollChanged(HorizontalScrollView2 v, int x, int y, int oldx, int oldy);
	}

	private HorizontalScrollViewListener horizontalScrollViewListener = null;

	/**
	 * Only the attribute constructor exists, so the view is created by inflating a layout.
	 */
	public HorizontalScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Holds one listener. A later call replaces it, and null stops the reports.
	 */
	public void setOnScrollViewListener(HorizontalScrollViewListener horizontalScrollViewListener) {
		this.horizontalScrollViewListener = horizontalScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Runs first, so the listener sees the view already at x.
		super.onScrollChanged(x, y, oldx, oldy);
		if(horizontalScrollViewListener != null){
			horizontalScrollViewListener.onHorizontalScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
