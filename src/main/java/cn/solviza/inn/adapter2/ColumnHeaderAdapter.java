/*
 * Adapts a list of maps into rows inflated from cal_item, each row showing a map key in one text
 * view and its value in another. getView reuses a recycled row when one is passed in and finds its
 * views through a holder kept as the row's tag, then bind copies the map's entries into that
 * holder.
 */
package cn.solviza.inn.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;

import java.util.HashMap;
import java.util.List;

public class ColumnHeaderAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so each row is read from this list when it is drawn.
	 */
	private List<HashMap> items;

	public ColumnHeaderAdapter(Context context, List<HashMap> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are stable only while the list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.cal_item, null);
			holder.dateView = (TextView) convertView.findViewById(R.id.dateView);
			holder.countView = (TextView) convertView.findViewById(R.id.emptyRoomCountView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap map = (HashMap) getItem(position);
		holder.bind(map);
		return convertView;
	}

	class ViewHolder {
		TextView dateView;
		TextView countView;

		/**
		 * Keys and values are cast to String, so a map holding any other type throws
		 * ClassCastException; each entry writes over both views in turn.
		 */
		public void bind(HashMap map) {
			for (Object object : map.keySet()) {
				String key = (String) object;
				dateView.setText(key);
				String value = (String) map.get(key);
				countView.setText(value);
			}
		}

	}

}
