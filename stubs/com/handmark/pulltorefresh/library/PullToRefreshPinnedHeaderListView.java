// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshPinnedHeaderListView (a project-side addition to
// chrisbanes/Android-PullToRefresh): a pull-to-refresh za.co.immedia PinnedHeaderListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class PullToRefreshPinnedHeaderListView extends PullToRefreshAdapterViewBase<PinnedHeaderListView> {

	public PullToRefreshPinnedHeaderListView(Context context) {
		super(context);
	}

	public PullToRefreshPinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
		PinnedHeaderListView listView = new PinnedHeaderListView(context, attrs);
		listView.setId(android.R.id.list);
		return listView;
	}
}
