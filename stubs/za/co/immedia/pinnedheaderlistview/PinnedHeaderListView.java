// Stand-in for za.co.immedia.pinnedheaderlistview.PinnedHeaderListView (JimiSmith/PinnedHeaderListView): a ListView
// whose adapter is split in sections; the header of the section at the top stays pinned while the list scrolls, and
// is pushed up by the next section's header.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	/**
	 * Unlike the library's interface, this one has no getSectionHeaderViewType, so dispatchDraw
	 * passes the previous pinned header back as convertView for every section, whatever its kind.
	 */
	public interface PinnedSectionedHeaderAdapter {
		int getCount();

		boolean isSectionHeader(int position);

		int getSectionForPosition(int position);

		View getSectionHeaderView(int section, View convertView, ViewGroup parent);
	}

	private PinnedSectionedHeaderAdapter mAdapter;
	private View mCurrentHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
		mCurrentHeader = null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
			return;
		}
		int section = mAdapter.getSectionForPosition(first);
		View header = mAdapter.getSectionHeaderView(section, mCurrentHeader, this);
		mCurrentHeader = header;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		int heightSpec = lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		int headerHeight = header.getMeasuredHeight();
		if (headerHeight == 0) {
			return;
		}
		// the next section's header pushes the pinned one up
		float offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position >= mAdapter.getCount()) {
				break;
			}
			if (mAdapter.isSectionHeader(position)) {
				int top = getChildAt(i).getTop();
				if (top < headerHeight) {
					offset = top - headerHeight;
				}
				break;
			}
		}
		int saved = canvas.save();
		canvas.translate(getPaddingLeft(), offset);
		canvas.clipRect(0, 0, width, headerHeight);
		header.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
