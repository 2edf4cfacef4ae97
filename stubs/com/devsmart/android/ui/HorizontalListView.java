// Stand-in for com.devsmart.android.ui.HorizontalListView (dinocore1/DevsmartLib-Android): an AdapterView that lays its
// adapter's items out in a row, scrolls horizontally (drag and fling) and reports taps as item clicks.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;

public class HorizontalListView extends AdapterView<ListAdapter> {

	/** When true, once a touch scrolls the row it is taken from the children. */
	public boolean mAlwaysOverrideTouch = true;

	private ListAdapter mAdapter;
	private int mFirstPosition; // adapter position of the first child
	private int mFirstLeft; // left edge of the first child, relative to this view
	private int mScrollDelta; // pending scroll, applied on the next layout
	private final Scroller mScroller;
	private int mLastFlingX;
	private final GestureDetector mGesture;
	@SuppressWarnings("unchecked")
	private ArrayDeque<View>[] mRecycledBins = new ArrayDeque[0];
	private boolean mScrolling;
	private boolean mDataChanged;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				scrollByPixels(Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastFlingX = 0;
				mScroller.fling(0, 0, Math.round(-velocityX), 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			// Only taps are reported: no onLongPress is handled here, so an
			// OnItemLongClickListener is never called, whereas the library's gesture listener
			// forwards long presses to one.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
							&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		int types = adapter == null ? 0 : Math.max(1, adapter.getViewTypeCount());
		ArrayDeque<View>[] recycled = new ArrayDeque[types];
		for (int i = 0; i < types; i++) {
			recycled[i] = new ArrayDeque<>();
		}
		mRecycledBins = recycled;
		reset();
		requestLayout();
	}

	private void reset() {
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mScrollDelta = 0;
		mScroller.forceFinished(true);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// no selection in this view
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	private void scrollByPixels(int dx) {
		mScrollDelta += dx;
		requestLayout();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			scrollByPixels(x - mLastFlingX);
			mLastFlingX = x;
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mAlwaysOverrideTouch && mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			for (int i = getChildCount() - 1; i >= 0; i--) {
				recycle(mFirstPosition + i, getChildAt(i));
			}
			removeAllViewsInLayout();
		}
		int count = mAdapter.getCount();
		if (mFirstPosition >= count) {
			mFirstPosition = Math.max(0, count - 1);
			mFirstLeft = 0;
		}
		mFirstLeft -= mScrollDelta;
		mScrollDelta = 0;
		int end = fill(count);
		// don't scroll past the ends
		if (mFirstPosition + getChildCount() >= count && end < getWidth()) {
			mFirstLeft += getWidth() - end;
			mScroller.forceFinished(true);
			fill(count);
		}
		if (mFirstPosition == 0 && mFirstLeft > 0) {
			mFirstLeft = 0;
			mScroller.forceFinished(true);
			fill(count);
		}
		int x = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	/** Makes the children cover the width from mFirstLeft on; returns the right edge of the last child. */
	private int fill(int count) {
		int width = getWidth();
		// drop children that scrolled out on the left
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			View child = getChildAt(0);
			mFirstLeft += child.getMeasuredWidth();
			removeViewInLayout(child);
			recycle(mFirstPosition, child);
			mFirstPosition++;
		}
		// add children at the left while there is room
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = obtain(mFirstPosition, 0);
			mFirstLeft -= child.getMeasuredWidth();
		}
		int end = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			end += getChildAt(i).getMeasuredWidth();
		}
		// add children at the right while there is room, drop those past the right edge
		while (end < width && mFirstPosition + getChildCount() < count) {
			end += obtain(mFirstPosition + getChildCount(), -1).getMeasuredWidth();
		}
		while (getChildCount() > 1 && end - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			View child = getChildAt(getChildCount() - 1);
			end -= child.getMeasuredWidth();
			removeViewInLayout(child);
			recycle(mFirstPosition + getChildCount(), child);
		}
		return end;
	}

	private View obtain(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		View convert = null;
		if (type >= 0 && type < mRecycledBins.length) {
			convert = mRecycledBins[type].poll();
		}
		View child = mAdapter.getView(position, convert, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
		return child;
	}

	private void recycle(int position, View child) {
		if (position >= mAdapter.getCount()) {
			return;
		}
		int type = mAdapter.getItemViewType(position);
		if (type >= 0 && type < mRecycledBins.length) {
			mRecycledBins[type].offer(child);
		}
	}
}
