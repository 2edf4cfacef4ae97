/*
 * Custom bar that inflates the navigation_bar layout into itself and exposes its title view and
 * its left and right buttons. Both constructors inflate first and then bind views, an order
 * bindViews needs because it looks up the inflated children. After layout, posted runnables widen
 * the two buttons' touch areas by chaining touch delegates on the bar. Touches the bar receives
 * itself go to a gesture detector whose listener only logs double taps.
 */
package cn.solviza.inn.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solviza.inn.R;

public class NavigationBar extends RelativeLayout {

	View navigationBar;
	TextView titleView;
	Button leftBtn, rightBtn;

	public NavigationBar(Context context) {
		super(context);
		setupView(context);
		bindViews(context);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
		bindViews(context);
	}

	/**
	 * Created in setupView, which both constructors run before any touch can arrive.
	 */
	private GestureDetector gestureDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event the bar receives goes through the detector, and the detector's result
		// decides whether the event counts as consumed.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Only logs and returns false, so a double tap is never reported as handled.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			Log.d("NavigationBar", "onDoubleTap");
			return false;
		}
	};

	// 增大View的响应区域
	private static Runnable createTouchDelegate(final View parent, final View child, final int top, final int right, final int bottom, final int left) {
		// Posted so it runs after layout, when getHitRect gives real bounds; that rect is in the
		// coordinates of the child's parent, so parent should be that view.
		return new Runnable() {
			public void run() {
				final Rect rect = new Rect();
				child.getHitRect(rect);

				// Negative amounts clamp to zero, so the area only grows, all in pixels: a top of
				// 10 moves the top edge 10 pixels up.
				rect.top -= Math.max(0, top);
				rect.bottom += Math.max(0, bottom);
				rect.left -= Math.max(0, left);
				rect.right += Math.max(0, right);

				// a view holds one delegate: the one set before keeps its area
				final TouchDelegate previous = parent.getTouchDelegate();
				final TouchDelegate delegate = new TouchDelegate(rect, child) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// The new child gets the first chance at each event, and the earlier
						// delegate is tried only if this one does not take it.
						return super.onTouchEvent(event) || (previous != null && previous.onTouchEvent(event));
					}
				};
				parent.setTouchDelegate(delegate);
			}
		};
	}

	private void setupView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigation_bar, this);

		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	private void bindViews(Context context) {
		navigationBar = findViewById(R.id.navigationbar);
		titleView = (TextView) findViewById(R.id.titleView);
		leftBtn = (Button) findViewById(R.id.leftBtn);
		rightBtn = (Button) findViewById(R.id.rightBtn);
		
		// 增大两个按钮的可点击区域
		navigationBar.post(createTouchDelegate(navigationBar, leftBtn, 10, 200, 10, 20));
		// Posted after the left button, so this delegate wraps the left one; where the left
		// button's 200-pixel rightward reach overlaps this button's 200-pixel leftward reach, the
		// right button wins.
		navigationBar.post(createTouchDelegate(navigationBar, rightBtn, 10, 20, 10, 200));
	}

	public View getNavigationBar() {
		return navigationBar;
	}

	/**
	 * Replaces only the field, not the view in the layout; later text setters then act on whatever
	 * view was passed here.
	 */
	public void setNavigationBar(View navigationBar) {
		this.navigationBar = navigationBar;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	public Button getLeftBtn() {
		return leftBtn;
	}

	public void setLeftBtn(Button leftBtn) {
		this.leftBtn = leftBtn;
	}

	public Button getRightBtn() {
		return rightBtn;
	}

	public void setRightBtn(Button rightBtn) {
		this.rightBtn = rightBtn;
	}
	
	/**
	 * Resolves the string resource through the bar's context and reuses the String overload.
	 */
	public void setRightBtnText(int res) {
		setRightBtnText(getContext().getString(res));
	}
	
	public void setRightBtnText(String text) {
		rightBtn.setText(text);
	}
	
	public void setLeftBtnText(int res) {
		setLeftBtnText(getContext().getString(res));
	}
	
	public void setLeftBtnText(String text) {
		leftBtn.setText(text);
	}
	
}
