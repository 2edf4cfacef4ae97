/*
 * Callback that receives a scroll view's new and previous scroll offsets.
 */
package cn.solviza.inn.adapter2;

public interface OnScrollChangedListener {
	void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
