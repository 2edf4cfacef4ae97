/*
 * Adapts a list of RoomInfo into grid cells inflated from room_grid_item, each cell showing the
 * room's name. getView reuses a recycled cell when one is passed in, keeping its title view in a
 * holder stored as the cell's tag, and bind writes the name into that view.
 */
package cn.solviza.inn.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.RoomInfo;

import java.util.List;

public class RoomListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, so changes to this list appear only when the list view asks for cells
	 * again.
	 */
	private List<RoomInfo> rooms;

	public RoomListAdapter(Context context, List<RoomInfo> rooms) {
		this.context = context;
		this.rooms = rooms;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public Object getItem(int position) {
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, so ids follow list order rather than identifying rooms.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RoomViewHolder holder;

		// A new cell is inflated and its holder attached only when there is no view to reuse;
		// otherwise the holder set here earlier is read back from the tag.
		if (convertView == null) {
			holder = new RoomViewHolder();
			convertView = inflater.inflate(R.layout.room_grid_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
			convertView.setTag(holder);
		} else {
			holder = (RoomViewHolder) convertView.getTag();
		}

		RoomInfo info = (RoomInfo) getItem(position);
		holder.bind(info);
		return convertView;
	}

	class RoomViewHolder {
		TextView titleView;

		public void bind(RoomInfo room) {
			titleView.setText(room.getName());
		}
	}

}
