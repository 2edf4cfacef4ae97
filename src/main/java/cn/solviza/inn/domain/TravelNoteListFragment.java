/*
 * Shows a paged, pull-to-refresh list of records fetched with the inn.getBalance command, under
 * the travel-note title. Pulling down resets to page 1, and refreshHandler replaces the list.
 * Pulling up requests the next page, and loadMoreHandler appends to it. Both handlers update
 * totalPages from the reply and switch the list between BOTH and PULL_FROM_START, so pull-up is
 * offered only while pages remain. The shared items list backs the adapter, and tapping a row
 * opens AddBalanceActivity read-only for that record.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.TravelNoteAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.BaseRecord;
import cn.solviza.inn.model.BillRecord;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TravelNoteListFragment extends MainFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = TravelNoteListFragment.class.getSimpleName();

	NavigationBar navBar;
	TextView titleView;

	private TravelNoteAdapter adapter;
	private PullToRefreshListView listView;

	/**
	 * Page count from the last reply's pages field and the last page requested; both start at 1
	 * and are reset by pull-down.
	 */
	private int totalPages = 1;
	private int currentPage = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.my_orders_fragment, container, false);
		applyBackground(rootView);

		navBar = (NavigationBar) rootView.findViewById(R.id.navigation_bar);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_view);
		
		configureNavBar(navBar);
		titleView = navBar.getTitleView();
		titleView.setText(R.string.submenu_my_travel_note);

		// items is a field initialised at construction, so it already exists here even though it
		// is declared further down.
		adapter = new TravelNoteAdapter(getActivity(), items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

    	// Clearing before the first fetch drops rows kept in the field from an earlier view, so a
    	// recreated view starts empty.
    	items.clear();
    	adapter.notifyDataSetChanged();
		fetchPage(refreshHandler, 1);
		
		listView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis()
						, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 更新最后更新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Resetting both counters before refetching page 1 makes the next pull-up start
				// again from page 2.
				currentPage = 1;
				totalPages = 1;
		    	fetchPage(refreshHandler, 1);
			}
	
			@Override
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				// Worked case: with totalPages 3 and currentPage 2, the page becomes 3, page 3 is
				// fetched, and pull-up is switched off because the last page has been requested.
				// When already at or past the last page, pull-up is only switched off.
				if (currentPage < totalPages) {
					currentPage++;
					fetchPage(loadMoreHandler, currentPage);
					if (currentPage == totalPages) {
						listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		});

		return rootView;
	}

	private List<BaseRecord> items = new ArrayList<BaseRecord>();
	
	/**
	 * Handles page 1: it replaces items with the parsed records, skipping null entries, and sets
	 * the mode from the pages count. A missing pages field reads as 0 and leaves only pull-down.
	 */
	final com.loopj.android.http.JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
			// Ends the refresh indicator whether or not the request succeeded.
			listView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			JSONObject data;
			if (200 == response.optInt("ret")) {
				data = response.optJSONObject("data");
				if (data != null) {
					JSONArray list = data.optJSONArray("list");
							
					if (list == null) {
						// A reply without a list shows its msg and keeps the existing rows.
						Toast.makeText(getActivity(), data.optString("msg"), Toast.LENGTH_LONG).show();
					} else {
						totalPages = data.optInt("pages");
						// BOTH enables pull-up only while pages remain; for example, pages 4 with
						// currentPage 1.
						if (totalPages > 1 && currentPage < totalPages) {
							listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
						} else {
							listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
						}
						items.clear();
						for (int i = 0; i < list.length(); i++) {
							JSONObject json = list.optJSONObject(i);
							if (json != null) {
								BillRecord item = BillRecord.fromJson(json);
								items.add(item);
							}
						}
					}
				}
				// Notifies the adapter on every ret 200 reply, including ones without data.
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Handles later pages: it appends to items without clearing and notifies the adapter only when
	 * a list arrived.
	 */
	final com.loopj.android.http.JsonHttpResponseHandler loadMoreHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
			listView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			JSONObject data;
			if (200 == response.optInt("ret")) {
				data = response.optJSONObject("data");
				if (data != null) {
					JSONArray list = data.optJSONArray("list");
					if (list == null) {
						Toast.makeText(getActivity(), data.optString("msg"), Toast.LENGTH_LONG).show();
					} else {
						totalPages = data.optInt("pages");
						if (totalPages > 1 && currentPage < totalPages) {
							listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
						} else {
							listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
						}
						for (int i = 0; i < list.length(); i++) {
							BillRecord item = BillRecord.fromJson(list.optJSONObject(i));
							items.add(item);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};


	/**
	 * 发送请求，获取酒店收支记录
	 */
    void fetchPage(com.loopj.android.http.JsonHttpResponseHandler handler, int page) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A page of 0 or less sends no page parameter at all.
		if (page > 0) {
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
		}
    	ServerApi.postCmdToInn(getActivity(), "inn.getBalance", params, handler);
    }


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are looked up at position minus one, so the row at position 1 maps to adapter item
		// 0.
		BillRecord item = (BillRecord) adapter.getItem(position - 1);
		Intent intent = new Intent(getActivity(), AddBalanceActivity.class);
		// The record travels as the item extra with readonly set to true, and the slide animation
		// is applied right after the activity starts.
		intent.putExtra("item", item);
		intent.putExtra("readonly", true);
		startActivityForResult(intent, 1);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

}
