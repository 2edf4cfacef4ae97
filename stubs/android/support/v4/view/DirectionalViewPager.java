// Stand-in for android.support.v4.view.DirectionalViewPager (JakeWharton/Android-DirectionalViewPager): a support
// ViewPager that pages horizontally or vertically. Vertical paging moves the pages along Y with a page transformer and
// feeds the pager's horizontal drag logic with the vertical motion.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DirectionalViewPager extends ViewPager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	public DirectionalViewPager(Context context) {
		super(context);
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int orientation) {
		if (orientation != HORIZONTAL && orientation != VERTICAL) {
			throw new IllegalArgumentException("Only HORIZONTAL and VERTICAL are valid orientations.");
		}
		mOrientation = orientation;
		if (orientation == VERTICAL) {
			setOverScrollMode(View.OVER_SCROLL_NEVER);
			setPageTransformer(false, new VerticalTransformer());
		} else {
			setPageTransformer(false, null);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setTranslationX(0);
				getChildAt(i).setTranslationY(0);
			}
		}
	}

	/** Maps a vertical motion onto the horizontal axis the ViewPager works with (and back: the swap is its own inverse). */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width <= 0 || height <= 0) {
			return ev;
		}
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation == HORIZONTAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOrientation == HORIZONTAL) {
			return super.onTouchEvent(ev);
		}
		boolean handled = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return handled;
	}

	private static class VerticalTransformer implements PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			// cancel the horizontal slide and put the page at its place along Y instead
			page.setTranslationX(page.getWidth() * -position);
			page.setTranslationY(page.getHeight() * position);
		}
	}
}
