// Stand-in for za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter (JimiSmith/PinnedHeaderListView): an adapter
// made of sections, each a header row followed by its items, for PinnedHeaderListView.
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter
		implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {

	private static final int HEADER_VIEW_TYPE = 0;
	private static final int ITEM_VIEW_TYPE = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			count += getCountForSection(section) + 1;
		}
		return count;
	}

	@Override
	public final Object getItem(int position) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection < 0 ? null : getItem(section, inSection);
	}

	@Override
	public final long getItemId(int position) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection < 0 ? -1 : getItemId(section, inSection);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection < 0
				? getSectionHeaderView(section, convertView, parent)
				: getItemView(section, inSection, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// This stub fixes two view types, one for headers and one for items; the library sums
		// getItemViewTypeCount and getSectionHeaderViewTypeCount, which subclasses may override.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public final boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) < 0;
	}

	/** The section holding the adapter position. */
	@Override
	public final int getSectionForPosition(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			int end = start + getCountForSection(section) + 1;
			if (position < end) {
				return section;
			}
			start = end;
		}
		return sections - 1;
	}

	/** The position inside its section of the adapter position; -1 for a section header row. */
	public final int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			int end = start + getCountForSection(section) + 1;
			if (position < end) {
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}
}
