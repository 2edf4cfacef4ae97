// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase (chrisbanes/Android-PullToRefresh): the
// pull-to-refresh wrapper of a list or grid. A ListView gets the indicators as its first header row and last footer row
// (so item positions in its listeners start at 1), as in the library.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final int getPullToRefreshScrollDirection() {
		return VERTICAL;
	}

	@Override
	protected void addLoadingLayouts(FrameLayout header, FrameLayout footer) {
		if (!(getRefreshableView() instanceof ListView)) {
			super.addLoadingLayouts(header, footer);
			return;
		}
		ListView listView = (ListView) getRefreshableView();
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);
	}

	public void setAdapter(ListAdapter adapter) {
		((AdapterView<ListAdapter>) getRefreshableView()).setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/**
	 * In this stub the listener goes straight onto the list and replaces any listener already
	 * there. In the library, the wrapper stays the list's own scroll listener. It passes each
	 * event on to the listener given here and also uses the events for its last-item-visible
	 * callback.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		if (view.getCount() == 0 || view.getChildCount() == 0) {
			return true;
		}
		return view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T view = getRefreshableView();
		int count = view.getCount();
		if (count == 0 || view.getChildCount() == 0) {
			return true;
		}
		int last = view.getLastVisiblePosition();
		if (last < count - 1) {
			return false;
		}
		View lastChild = view.getChildAt(last - view.getFirstVisiblePosition());
		return lastChild == null || lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom();
	}
}
