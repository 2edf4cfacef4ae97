/*
 * Shows a list of strings in a drop-down PopupWindow anchored under a view. The strings live in
 * the items list, which MenuAdapter reads for the ListView; addItems sends no change notification,
 * so items are added before showAt. Clicks go to the listener passed to setItemClickListener, and
 * dismiss closes the popup.
 */
package cn.solviza.inn.custom;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;

import java.util.ArrayList;

public class PopMenu {
	private final String menuTag = "PopMenu";
	private PopupWindow popupWindow;
	private ListView listView;
	private Context context;
	private ArrayList<String> items;
	private MenuAdapter adapter;
	
	public PopMenu(Context context) {
		this.context = context;
		items = new ArrayList<String>(5);
		
		View popMenuView = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		listView = (ListView) popMenuView.findViewById(R.id.listView);
		adapter = new MenuAdapter();
		listView.setAdapter(adapter);
		listView.setFocusable(true);
		
		// Width is fixed at 90 dp and height wraps the list.
		popupWindow = new PopupWindow(popMenuView, (int) AppUtils.dpToPx(90, context), ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background lets the popup close on outside touches and back presses on older
		// platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
	
	public void addItems(String[] items) {
		for(String item : items) {
			this.items.add(item);
		}
	}
	
	public void showAt(View atView) {
		// Placed 10 dp left of and 5 dp below the anchor's bottom-left corner; focus and outside
		// touch are set after showing, so update is needed to apply them.
		popupWindow.showAsDropDown(atView,-(int) AppUtils.dpToPx(10, context), (int) AppUtils.dpToPx(5, context));
		popupWindow.setFocusable(true);// 设置PopupWindow可获得焦点
		popupWindow.setOutsideTouchable(true);// 设置PopupWindow外部可触摸
		popupWindow.update();
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}
	
	private final class MenuAdapter extends BaseAdapter {
		private MenuAdapter() {}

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
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup vg) {
			ViewHolder vh = null;
			// Rows are inflated once and then recycled, with the TextView cached in a ViewHolder
			// tag.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.popmenu_item, null);
				vh = new ViewHolder();
				view.setTag(vh);
				
				vh.textView = (TextView) view.findViewById(R.id.textView);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			vh.textView.setText(items.get(position));
			
			return view;
		}
		
		private final class ViewHolder {
			TextView textView;
		}
	}
}
