// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (jfeinstein10/SlidingMenu): a layout holding a menu
// ("behind" view) under the content ("above" view); opening the menu slides the content aside by the behind width.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	private static final int ANIMATION_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mShadowPaint = new Paint();
	private int mMode = LEFT;
	private int mBehindWidth = -1;
	private int mShadowWidth;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the content (above) view, replacing the previous one. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the menu (behind) view, replacing the previous one. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		}
		mMode = mode;
		updateBehindLayout();
		if (mMenuShowing) {
			mAbove.setTranslationX(openOffset());
		}
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		updateBehindLayout();
		if (mMenuShowing) {
			mAbove.setTranslationX(openOffset());
		}
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * Here the menu opens only through showMenu or toggle; the library also lets the user drag the
	 * content aside from its edge, which this stub's touch handling does not do.
	 */
	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.animate().cancel();
		mAbove.animate().translationX(openOffset()).setDuration(ANIMATION_DURATION)
				.setUpdateListener(a -> invalidate());
	}

	public void showContent() {
		mMenuShowing = false;
		mAbove.animate().cancel();
		mAbove.animate().translationX(0).setDuration(ANIMATION_DURATION)
				.setUpdateListener(a -> invalidate())
				.withEndAction(() -> {
					if (!mMenuShowing) {
						mBehind.setVisibility(View.INVISIBLE);
					}
				});
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int behindWidth() {
		int w = mBehindWidth >= 0 ? mBehindWidth : getWidth();
		return w > 0 ? w : 0;
	}

	private int openOffset() {
		// In LEFT_RIGHT mode this stub has one menu, on the left; the library also holds a second,
		// right-hand menu set with setSecondaryMenu.
		return mMode == RIGHT ? -behindWidth() : behindWidth();
	}

	private void updateBehindLayout() {
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.width = mBehindWidth >= 0 ? mBehindWidth : LayoutParams.MATCH_PARENT;
		lp.gravity = mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		mBehind.setLayoutParams(lp);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			mAbove.animate().cancel();
			mAbove.setTranslationX(openOffset());
		}
	}

	// While the menu is open, a tap on the part of the content that is still visible closes the menu.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing) {
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && isOnContent(ev.getX())) {
			showContent();
		}
		return true;
	}

	private boolean isOnContent(float x) {
		float left = mAbove.getLeft() + mAbove.getTranslationX();
		return x >= left && x < left + mAbove.getWidth();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float offset = mAbove.getTranslationX();
		if (mShadowWidth <= 0 || offset == 0 || mBehind.getVisibility() != View.VISIBLE) {
			return;
		}
		// a shadow cast by the content's edge onto the menu
		float edge = offset > 0 ? mAbove.getLeft() + offset : mAbove.getRight() + offset;
		float far = offset > 0 ? edge - mShadowWidth : edge + mShadowWidth;
		// This stub paints its own gradient whenever a shadow width is set; the library draws a
		// shadow only from a drawable given with setShadowDrawable.
		mShadowPaint.setShader(new LinearGradient(edge, 0, far, 0, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawRect(Math.min(edge, far), 0, Math.max(edge, far), getHeight(), mShadowPaint);
	}
}
