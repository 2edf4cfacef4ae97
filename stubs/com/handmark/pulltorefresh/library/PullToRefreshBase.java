// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (chrisbanes/Android-PullToRefresh): a layout wrapping
// a scrollable "refreshable view". Pulling it past its start (top/left) or end (bottom/right) and releasing, or calling
// performPull(boolean), shows the loading indicator of that end and calls the refresh listener; onRefreshComplete() ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only shows or hides the indicators' labels; the library scrolls the whole layout so the pulled
 * indicator slides into view with the content, and animates its return.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		/**
		 * There is no MANUAL_REFRESH_ONLY mode, which the library offers for refreshing only from
		 * code.
		 */
		DISABLED(0x0), PULL_FROM_START(0x1), PULL_FROM_END(0x2), BOTH(0x3);

		private final int mIntValue;

		Mode(int intValue) {
			mIntValue = intValue;
		}

		boolean permits(Mode pull) {
			return (mIntValue & pull.mIntValue) != 0;
		}

		static Mode fromAttribute(String value) {
			if (value == null) {
				return null;
			}
			switch (value) {
				case "disabled": return DISABLED;
				case "pullFromStart": case "pullDownFromTop": return PULL_FROM_START;
				case "pullFromEnd": case "pullUpFromBottom": return PULL_FROM_END;
				case "both": return BOTH;
			}
			try {
				int v = Integer.decode(value);
				for (Mode mode : values()) {
					if (mode.mIntValue == v) {
						return mode;
					}
				}
			} catch (NumberFormatException ignored) {
			}
			return null;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2f;

	private final T mRefreshableView;
	private final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;
	private Mode mMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	private final int mTouchSlop;
	private final float mReleaseDistance;
	private float mInitialMotion;
	private float mInitialCross;
	private Mode mDragPull;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(getPullToRefreshScrollDirection());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A fixed 60 dp release threshold, where the library compares the pull with the size of
		// the indicator's content along the scroll axis.
		mReleaseDistance = 60 * context.getResources().getDisplayMetrics().density;
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("ptrMode".equals(attrs.getAttributeName(i))) {
					Mode mode = Mode.fromAttribute(attrs.getAttributeValue(i));
					if (mode != null) {
						mMode = mode;
					}
				}
			}
		}
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mRefreshableView, -1, getPullToRefreshScrollDirection() == VERTICAL
				? new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
				: new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		addLoadingLayouts(mHeaderLayout, mFooterLayout);
	}

	/** LinearLayout.VERTICAL or LinearLayout.HORIZONTAL: the axis along which the refreshable view scrolls. */
	protected abstract int getPullToRefreshScrollDirection();

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** Places the indicators: by default before and after the refreshable view. */
	protected void addLoadingLayouts(FrameLayout header, FrameLayout footer) {
		boolean vertical = getPullToRefreshScrollDirection() == VERTICAL;
		int w = vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
		int h = vertical ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
		super.addView(header, 0, new LayoutParams(w, h));
		super.addView(footer, -1, new LayoutParams(w, h));
	}

	/** Children given in the layout XML go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return label -> {
			mHeaderLayout.setLastUpdatedLabel(label);
			mFooterLayout.setLastUpdatedLabel(label);
		};
	}

	/**
	 * Refreshes as if the user had pulled from the start (top/left) or the end (bottom/right) and let go: shows that end's
	 * indicator and calls OnRefreshListener.onRefresh, or OnRefreshListener2.onPullDownToRefresh / onPullUpToRefresh.
	 * Returns false (and does nothing) when the mode does not allow that end or a refresh is still running.
	 */
	public boolean performPull(boolean fromStart) {
		Mode pull = fromStart ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
		if (mRefreshing || !mMode.permits(pull)) {
			return false;
		}
		mRefreshing = true;
		(fromStart ? mHeaderLayout : mFooterLayout).refreshing();
		if (mOnRefreshListener != null) {
			// The listener runs at once, inside this call; in the library it runs only after the
			// indicator has scrolled into view.
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (fromStart) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
		return true;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeaderLayout.reset();
		mFooterLayout.reset();
	}

	// ---- pull gesture ----

	private float along(MotionEvent ev) {
		return getPullToRefreshScrollDirection() == VERTICAL ? ev.getY() : ev.getX();
	}

	private float across(MotionEvent ev) {
		return getPullToRefreshScrollDirection() == VERTICAL ? ev.getX() : ev.getY();
	}

	private void checkStartDrag(MotionEvent ev) {
		float diff = along(ev) - mInitialMotion;
		if (mRefreshing || Math.abs(diff) <= mTouchSlop || Math.abs(diff) <= Math.abs(across(ev) - mInitialCross)) {
			return;
		}
		if (diff > 0 && mMode.permits(Mode.PULL_FROM_START) && isReadyForPullStart()) {
			mDragPull = Mode.PULL_FROM_START;
		} else if (diff < 0 && mMode.permits(Mode.PULL_FROM_END) && isReadyForPullEnd()) {
			mDragPull = Mode.PULL_FROM_END;
		}
	}

	private float pullDistance(MotionEvent ev) {
		float diff = (along(ev) - mInitialMotion) / FRICTION;
		return mDragPull == Mode.PULL_FROM_START ? diff : -diff;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotion = along(ev);
				mInitialCross = across(ev);
				mDragPull = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragPull == null) {
					checkStartDrag(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragPull = null;
				break;
		}
		return mDragPull != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotion = along(ev);
				mInitialCross = across(ev);
				mDragPull = null;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mDragPull == null) {
					checkStartDrag(ev);
				}
				if (mDragPull != null) {
					LoadingLayout layout = mDragPull == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
					layout.pulling(pullDistance(ev) >= mReleaseDistance);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragPull != null) {
					boolean fromStart = mDragPull == Mode.PULL_FROM_START;
					boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(ev) >= mReleaseDistance;
					mDragPull = null;
					if (!mRefreshing) {
						mHeaderLayout.reset();
						mFooterLayout.reset();
					}
					if (release) {
						performPull(fromStart);
					}
				}
				return true;
		}
		return false;
	}

	/** The indicator at one end: a main label and the last-updated label, hidden unless pulled or refreshing. */
	static class LoadingLayout extends FrameLayout implements ILoadingLayout {

		private final boolean mStart;
		private final LinearLayout mContent;
		private final TextView mLabel;
		private final TextView mSubLabel;

		LoadingLayout(Context context, boolean start) {
			super(context);
			mStart = start;
			int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);
			mContent = new LinearLayout(context);
			mContent.setOrientation(LinearLayout.VERTICAL);
			mContent.setGravity(Gravity.CENTER);
			mContent.setPadding(pad, pad, pad, pad);
			mLabel = new TextView(context);
			mLabel.setGravity(Gravity.CENTER);
			mSubLabel = new TextView(context);
			mSubLabel.setGravity(Gravity.CENTER);
			mSubLabel.setVisibility(View.GONE);
			mContent.addView(mLabel);
			mContent.addView(mSubLabel);
			addView(mContent, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
			reset();
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mSubLabel.setText(label);
			mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}

		void pulling(boolean releaseReady) {
			// Fixed Chinese labels with no arrow or progress image; the library takes its labels
			// from string resources chosen by locale and shows a rotating image beside them.
			mLabel.setText(releaseReady ? "松开刷新" : (mStart ? "下拉刷新" : "上拉加载更多"));
			mContent.setVisibility(View.VISIBLE);
		}

		void refreshing() {
			mLabel.setText("正在加载…");
			mContent.setVisibility(View.VISIBLE);
		}

		void reset() {
			mLabel.setText(mStart ? "下拉刷新" : "上拉加载更多");
			mContent.setVisibility(View.GONE);
		}
	}
}
