/*
 * Lists orders for one customer, whose id comes from the customer_id extra, in a pull-to-refresh
 * list with paging. refreshHandler replaces the list with the first page and resets paging, while
 * loadMoreHandler appends the page asked for by a pull-up. Both handlers share orders, currentPage
 * and totalPages with the pull listener, and the adapter reads orders directly. A full reload is
 * sent from onCreate and from onResume. Another is sent when a child activity returns request code
 * 1 with result code 200.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.OrderAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Order;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOrdersActivity extends BaseActivity {

	private static final String TAG = CustomerOrdersActivity.class
			.getSimpleName();

	private OrderAdapter adapter;
	private NavigationBar navigationBar;

	private PullToRefreshListView refreshList;
    private ListView listView;

	/**
	 * Given by reference to OrderAdapter, so the handlers only change this list and then call
	 * notifyDataSetChanged.
	 */
	private List<Order> orders = new ArrayList<Order>();
    private int totalPages = 1;
    private int currentPage = 1;

	/**
	 * Defaults to 0 when the extra is missing and is sent as-is in every request.
	 */
	private long customerId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        customerId = getIntent().getLongExtra("customer_id", 0);
        Log.d(TAG, "customer_id: " + customerId);

		setContentView(R.layout.orders_layout);
		navigationBar = (NavigationBar) this.findViewById(R.id.navigation_bar);
		refreshList = (PullToRefreshListView) this
				.findViewById(R.id.pull_to_refresh_view);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closeActivity();
					}
				});
        navigationBar.getTitleView().setText(R.string.customer_orders);
        adapter = new OrderAdapter(this, orders);
        refreshList
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        String label = DateUtils.formatDateTime(getApplicationContext(),
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        // A pull-down resets paging and asks for page 1 through refreshHandler,
                        // which clears orders before adding.
                        currentPage = 1;
                        totalPages = 1;
                        loadOrders(refreshHandler, 1);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Example: with 3 pages and currentPage 2, page 3 is requested and pull-up
                        // is switched off at once; with no page left, pull-up is just switched
                        // off.
                        if (currentPage < totalPages) {
                            currentPage++;
                            loadOrders(loadMoreHandler, currentPage);
                            if (currentPage == totalPages) {
                                refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        } else {
                            refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                });

        listView = refreshList.getRefreshableView();
		listView.setAdapter(adapter);
		// Page 0 sends no page parameter. onResume runs after onCreate, so on first display
		// another request from onResume follows this one.
		loadOrders(refreshHandler, 0);
	}

	/**
	 * Calls ServerApi.setSecure(this, true), then sends order.getOrderListOfCustomer through
	 * ServerApi.postCmdToInn. The request carries customer_id, and page only when the page is
	 * positive.
	 */
	void loadOrders(com.loopj.android.http.JsonHttpResponseHandler handler, int page) {
		ServerApi.setSecure(this, true);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (page > 0) {
            params.add(new BasicNameValuePair("page", String.valueOf(page)));
        }
        params.add(new BasicNameValuePair("customer_id", String.valueOf(customerId)));
        ServerApi.postCmdToInn(getApplicationContext(),
                "order.getOrderListOfCustomer", params, handler);
	}

	/**
	 * Appends one page to orders. It shows the loading dialog while the request runs and overrides
	 * no failure callback.
	 */
	com.loopj.android.http.JsonHttpResponseHandler loadMoreHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {
            showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
            dismissLoading();
			refreshList.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
			try {
				Log.d(TAG, json.toString(2));
				// ret is read with getString and compared as text, and the other reads use
				// throwing getters. A missing key stops parsing at that point and the exception is
				// only printed; orders added before it stay.
				if ("200".equals(json.getString("ret"))) {
					JSONObject obj = json.getJSONObject("data");
					totalPages = obj.getInt("pages");
                    // Pull-up stays on only while pages remain after currentPage; with pages 1 the
                    // list allows pull-down only.
                    if (totalPages > 1 && currentPage < totalPages) {
                        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
					JSONArray items = obj.getJSONArray("orderlist");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						Order order = Order.fromJson(item);
						orders.add(order);
					}

					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Replaces the list only when ret is "200" and data.code is 1. Any other code leaves both the
	 * list and the paging state unchanged.
	 */
	com.loopj.android.http.JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {

        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
            refreshList.onRefreshComplete();
        }

		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
			try {
				Log.d(TAG, "" + json.toString(2));
				if ("200".equals(json.getString("ret"))) {
					JSONObject obj = json.getJSONObject("data");
					int code = obj.getInt("code");
					if (code == 1) {
						currentPage = 1;
						totalPages = obj.getInt("pages");
						// Example: pages 3 turns on both directions; pages 1 keeps pull-down only.
						refreshList.setMode(totalPages > 1 ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
						// The clear comes after pages is read, so a response missing pages throws
						// first and keeps the old list.
						orders.clear();
						JSONArray items = obj.getJSONArray("orderlist");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							Order order = Order.fromJson(item);
							orders.add(order);
						}
						adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	public void onResume() {
		// Reloads from the first page each time the activity comes back to the front, replacing
		// pages added by pull-up.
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
		ServerApi.setSecure(this, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only for request code 1 with result code 200, a literal value that is not
		// RESULT_OK.
		if (requestCode == 1 && resultCode == 200) {
			Log.d(TAG, "reload");
			loadOrders(refreshHandler, 0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
