/*
 * Shows a paged, pull-to-refresh list of orders and opens an order's detail screen when a row is
 * tapped. Every fetch goes through loadOrders, which posts an order.getList command.
 * refreshHandler replaces the list with the returned page, while loadMoreHandler appends a further
 * page. The fields currentPage and totalPages are shared by the pull listeners and both handlers,
 * and together decide whether pulling up is enabled. A full reload runs on every resume, and again
 * when the detail screen finishes with result code 200.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.OrderAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseFragment;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Order;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends BaseFragment {
	private static final String TAG = OrdersFragment.class.getSimpleName();
	private NavigationBar navigationBar;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	/**
	 * Backing list handed to OrderAdapter at creation; the handlers change it in place and then
	 * notify the adapter, so it must not be reassigned.
	 */
	private List<Order> orders = new ArrayList<Order>();
	private final int initialPage = 1;
	/**
	 * Sent as the type parameter of every list request; nothing here changes it from 1.
	 */
	private int orderType = 1;
	/**
	 * Page count last reported by the server; pull-up loads another page only while currentPage is
	 * below it.
	 */
	private int totalPages = 1;
	private int currentPage = 1;

	private OrderAdapter orderListAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ordersView = inflater.inflate(R.layout.orders_layout, container,
				false);
		navigationBar = (NavigationBar) ordersView
				.findViewById(R.id.navigation_bar);
		pullToRefreshListView = (PullToRefreshListView) ordersView
				.findViewById(R.id.pull_to_refresh_view);
		navigationBar.getTitleView().setText(R.string.orders);
		orderListAdapter = new OrderAdapter(getActivity(), orders);
		pullToRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					// pulled down: reload from the first page
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity().getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// Paging is reset before the request, so a later pull-up counts from the
						// first page even if the refresh response is not code 1.
						currentPage = 1;
						totalPages = 1;
						loadOrders(refreshHandler, 1);
					}

					// pulled up: load the next page if there is one
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// currentPage is advanced before the response arrives; e.g. with
						// totalPages 3 and currentPage 2, this requests page 3 and, since 3 equals
						// 3, turns pull-up off at once.
						if (currentPage < totalPages) {
							currentPage++;
							loadOrders(loadMoreHandler, currentPage);
							if (currentPage == totalPages) {
								pullToRefreshListView
										.setMode(Mode.PULL_FROM_START);
							}

						} else {
							pullToRefreshListView.setMode(Mode.PULL_FROM_START);
						}
					}
				});
		listView = pullToRefreshListView.getRefreshableView();
		listView.setAdapter(orderListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onItemClick:position:id: " + position + ":" + id);
				Intent i = new Intent(getActivity(),
						OrderDetailActivity.class);
				i.putExtra("orid", id);
				i.putExtra("from", 2);
				// The list position is taken as one past the index in orders, so position 1 maps
				// to orders.get(0); the status is narrowed to int for the extra.
				i.putExtra("status", (int) orders.get(position-1).getStatus());
				
				// Request code 1 pairs with onActivityResult, which reloads when the detail screen
				// finishes with result 200.
				startActivityForResult(i, 1);
				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		});
		return ordersView;
	}

	com.loopj.android.http.JsonHttpResponseHandler loadMoreHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			((BaseFragmentActivity) getActivity()).showLoading(getResources()
					.getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			// getActivity() is null once the fragment is detached, which can happen before a slow
			// response finishes.
			if (activity != null) {
				activity.dismissLoading();
			}
			pullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				Log.d(TAG, response.toString(2));
				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					// The page count is read again; with 4 pages and currentPage 2, mode BOTH
					// keeps pull-up on, while at page 4 only pull-down remains.
					totalPages = data.getInt("pages");
					if (totalPages > 1 && (currentPage < totalPages)) {
						pullToRefreshListView.setMode(Mode.BOTH);
					} else {
						pullToRefreshListView.setMode(Mode.PULL_FROM_START);
					}
					JSONArray orderList = data.getJSONArray("orderlist");
					for (int i = 0; i < orderList.length(); i++) {
						Order order = Order
								.fromJson(orderList.getJSONObject(i));
						// Appends rather than replaces, so pages build up in the order they
						// arrive.
						orders.add(order);
					}
					orderListAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	com.loopj.android.http.JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			((BaseFragmentActivity) getActivity()).showLoading(getResources()
					.getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			if (activity != null) {
				activity.dismissLoading();
			}
			pullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				Log.d(TAG, "" + response.toString(2));
				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					// Only code 1 applies the data; any other code leaves the rows untouched.
					if (code == 1) {
						currentPage = 1;
						totalPages = data.getInt("pages");

						if (totalPages > 1 && (currentPage < totalPages)) {
							pullToRefreshListView.setMode(Mode.BOTH);
						} else {
							pullToRefreshListView.setMode(Mode.PULL_FROM_START);
						}
						// Rows are cleared only after the page count has been read, so a response
						// missing data or pages keeps the old rows.
						orders.clear();
						JSONArray orderList = data.getJSONArray("orderlist");
						for (int i = 0; i < orderList.length(); i++) {
							Order order = Order.fromJson(orderList
									.getJSONObject(i));
							orders.add(order);
						}
						orderListAdapter.notifyDataSetChanged();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	void loadOrders(com.loopj.android.http.JsonHttpResponseHandler handler, int page) {
		ServerApi.setSecure(getActivity(), true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A page of 0, used by onResume and onActivityResult, sends no page parameter at all.
		if (page > 0) {
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
		}
		params.add(new BasicNameValuePair("type", String.valueOf(orderType)));
		// Optional filter read from the hosting activity's intent, sent as yyyy-MM-dd with the US
		// locale so the digits do not depend on the device locale.
		java.util.Date validDate = (java.util.Date) getActivity().getIntent().getSerializableExtra("validdate");
		if (validDate != null) {
			params.add(new BasicNameValuePair("validdate", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(validDate)));
		}
		ServerApi.postCmdToInn(getActivity().getApplicationContext(),
				"order.getList", params, handler);
	}

	@Override
	public void onResume() {
		// Reloads on every resume, including the return from the detail screen, so status changes
		// show without a manual pull.
		loadOrders(refreshHandler, 0);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		ServerApi.setSecure(getActivity(), true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 200 on request 1 triggers a reload; other results leave the list as it is.
		if (requestCode == 1 && resultCode == 200) {
			Log.d(TAG, "reload");
			loadOrders(refreshHandler, 0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
