// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView (chrisbanes/Android-PullToRefresh,
// as patched in the project: its refreshable view is the project's ObservableHorizontalScrollView): pull-to-refresh
// from the left (start) or right (end) edge of the scroll view; children given in the layout XML go inside it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import cn.solviza.inn.adapter2.ObservableHorizontalScrollView;

public class PullToRefreshHorizontalScrollView extends PullToRefreshBase<HorizontalScrollView> {

	public PullToRefreshHorizontalScrollView(Context context) {
		super(context);
	}

	public PullToRefreshHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final int getPullToRefreshScrollDirection() {
		return HORIZONTAL;
	}

	@Override
	protected HorizontalScrollView createRefreshableView(Context context, AttributeSet attrs) {
		HorizontalScrollView scrollView = new ObservableHorizontalScrollView(context, attrs);
		scrollView.setId(View.NO_ID);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollX() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		HorizontalScrollView view = getRefreshableView();
		View child = view.getChildAt(0);
		return child == null || view.getScrollX() >= child.getWidth() - view.getWidth();
	}
}
