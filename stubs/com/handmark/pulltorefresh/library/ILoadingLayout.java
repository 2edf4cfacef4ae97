// Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout (chrisbanes/Android-PullToRefresh): the labels of the
// indicator shown at a pulled end.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** Text shown under the indicator's main label (empty or null hides it). */
	void setLastUpdatedLabel(CharSequence label);
}
