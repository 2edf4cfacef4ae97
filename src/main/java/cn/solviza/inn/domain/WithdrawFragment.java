/*
 * Shows the merchant's balance figures and a paged list of withdraw records, fetched with the
 * "inn.getWithdrawList" server command. The two response handlers share the page counters:
 * refreshHandler replaces the list with page 1, and loadMoreHandler appends later pages. Pull-down
 * resets the counters and reloads page 1, while pull-up advances currentPage as long as it is
 * below totalPages. Each successful response resets the list mode so that pull-up is offered only
 * while pages remain. onResume also reloads page 1, and the withdraw button opens
 * WithDrawActivity.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.TravelNoteAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.BaseRecord;
import cn.solviza.inn.model.WithdrawRecord;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdraw fragment
 */
public class WithdrawFragment extends MainFragment implements View.OnClickListener {	

	private static final String TAG = WithdrawFragment.class.getSimpleName();
	private LinearLayout withdrawHeader;
	private TravelNoteAdapter withdrawAdapter;
	private PullToRefreshListView withdrawListView;
	private NavigationBar navigationBar;
	private Button withdrawButton;
	private TextView remainingBalanceView;
	private TextView maxWithdrawCashView;
	private TextView minWithdrawCashView;
	private TextView totalWithdrawCashView;
	private double remainingBalance;
	private double maxWithdrawCash;
	private double minWithdrawCash;
	private double totalWithdrawCash;
	/**
	 * This list backs the adapter, and both handlers change it in place before calling
	 * notifyDataSetChanged, so it must not be reassigned.
	 */
	private List<BaseRecord> withdrawList = new ArrayList<BaseRecord>();
	/**
	 * Both counters start at 1, and totalPages is overwritten from each successful response's
	 * "pages" value.
	 */
	private int totalPages = 1;
	private int currentPage = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.statistics_layout, container, false);
		navigationBar = (NavigationBar) v.findViewById(R.id.navigation_bar);						
		withdrawListView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_view);
		withdrawHeader = (LinearLayout) v.findViewById(R.id.withDrawHeader);
		remainingBalanceView = (TextView) v.findViewById(R.id.remaining_balance);
		maxWithdrawCashView = (TextView) v.findViewById(R.id.max_withdraw_cash);
		minWithdrawCashView = (TextView) v.findViewById(R.id.lowest_available_withdraw_cash);
		totalWithdrawCashView = (TextView) v.findViewById(R.id.total_withdraw_cash);
		
		
		configureNavBar(navigationBar);
		withdrawButton = (Button) v.findViewById(R.id.withdraw);
		// The button stays disabled until a response reports a positive balance that is at least
		// the minimum.
		withdrawButton.setEnabled(false);
		navigationBar.getTitleView().setText(R.string.statistics);
		withdrawAdapter = new TravelNoteAdapter(getActivity(), withdrawList);
		withdrawListView.setAdapter(withdrawAdapter);
		
		withdrawButton.setOnClickListener(this);
		
		withdrawList.clear();
		withdrawAdapter.notifyDataSetChanged();
		withdrawHeader.setVisibility(View.VISIBLE);
		// onResume requests page 1 as well, and each refresh response clears and refills the list,
		// so the rows shown come from whichever response lands last.
		loadWithdrawList(refreshHandler, 1);
		
		
		withdrawListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Both counters are reset before reloading, so the next pull-up asks for page 2.
				currentPage = 1;
				totalPages = 1;
				loadWithdrawList(refreshHandler, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With totalPages 3 and currentPage 2, a pull-up requests page 3 and switches to
				// pull-down only at once, because the counter now equals totalPages. currentPage
				// advances before the response arrives.
				if (currentPage < totalPages) {
					currentPage++;
					loadWithdrawList(loadMoreHandler, currentPage);
					if(currentPage == totalPages){
						withdrawListView.setMode(Mode.PULL_FROM_START);
					}
				}else{
					withdrawListView.setMode(Mode.PULL_FROM_START);
				}
			}
		});		
					
		return v;
	}

	/*
	 * Requests the given page of the withdraw list
	 */
	void loadWithdrawList(JsonHttpResponseHandler handler, int page) {

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();		
		// A page of 0 or below sends no page parameter; every call in this class passes 1 or more.
		if (page > 0) {
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
		}

		ServerApi.postCmdToInn(getActivity(), "inn.getWithdrawList", params,
				handler);

	}
	
	JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {

		}

		@Override
		public void onFinish() {
			// The refresh indicator is ended in onFinish so it stops whether the request succeeds
			// or fails.
			withdrawListView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			try {
				Log.d(TAG, response.toString(2));
				String ret = response.getString("ret");
				// Only ret "200" changes anything; any other value leaves the list, figures and
				// mode as they were.
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");					
					totalPages = data.getInt("pages");
					// For example, pages 3 with currentPage 1 allows both pull directions, while
					// pages 1 allows pull-down only.
					if (totalPages > 1 && currentPage < totalPages) {
						withdrawListView.setMode(Mode.BOTH);
					} else {
						withdrawListView.setMode(Mode.PULL_FROM_START);
					}
					
					remainingBalance = data.getDouble("remaining_balance");
					maxWithdrawCash = data.getDouble("max_withdraw_cash");
					minWithdrawCash = data.getDouble("min_withdraw_cash");
					totalWithdrawCash = data.getDouble("total_withdraw_cash");
					
					// Balance 50 with a minimum of 100 keeps the button disabled. A balance of 0
					// always disables it, even when the minimum is 0.
					if(remainingBalance > 0 && remainingBalance >= minWithdrawCash){
						withdrawButton.setEnabled(true);
					} else {
						withdrawButton.setEnabled(false);
					}
					
					remainingBalanceView.setText(AppUtils.getPriceFormat().format(remainingBalance));
					maxWithdrawCashView.setText(AppUtils.getPriceFormat().format(maxWithdrawCash));
					minWithdrawCashView.setText(AppUtils.getPriceFormat().format(minWithdrawCash));
					totalWithdrawCashView.setText(AppUtils.getPriceFormat().format(totalWithdrawCash));
					
					// The list is cleared only after every figure has parsed, so a missing figure
					// key throws before this point and the old rows stay.
					withdrawList.clear();
					
					// A missing or malformed withdraw_list is swallowed here. Records parsed
					// before the error stay in the list, and the adapter is still notified.
					try{
						JSONArray withdrawArray = data.getJSONArray("withdraw_list");
						for (int x = 0; x < withdrawArray.length(); x++) {
							JSONObject object = withdrawArray.getJSONObject(x);
							WithdrawRecord withdrawRecord = WithdrawRecord.fromJson(object);
							withdrawList.add(withdrawRecord);
						}
					}catch(JSONException e){
						//ignore
					}
					
					withdrawAdapter.notifyDataSetChanged();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};

	JsonHttpResponseHandler loadMoreHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {

		}

		@Override
		public void onFinish() {
			withdrawListView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				Log.d(TAG, response.toString(2));

				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					
					// This handler appends to the list instead of clearing it, though the figures
					// are still replaced from this page's response.
					remainingBalance = data.getDouble("remaining_balance");
					maxWithdrawCash = data.getDouble("max_withdraw_cash");
					minWithdrawCash = data.getDouble("min_withdraw_cash");
					totalWithdrawCash = data.getDouble("total_withdraw_cash");
					
					if(remainingBalance > 0 && remainingBalance >= minWithdrawCash){
						withdrawButton.setEnabled(true);
					} else {
						withdrawButton.setEnabled(false);
					}
					
					remainingBalanceView.setText(AppUtils.getPriceFormat().format(remainingBalance));
					maxWithdrawCashView.setText(AppUtils.getPriceFormat().format(maxWithdrawCash));
					minWithdrawCashView.setText(AppUtils.getPriceFormat().format(minWithdrawCash));
					totalWithdrawCashView.setText(AppUtils.getPriceFormat().format(totalWithdrawCash));
					
					// Here totalPages is read after the figures, so a missing figure key skips
					// updating both the page count and the mode.
					totalPages = data.getInt("pages");
					
					// currentPage was already advanced in onPullUpToRefresh, so the response for
					// the last page sets pull-down only.
					if (totalPages > 1 && currentPage < totalPages) {
						withdrawListView.setMode(Mode.BOTH);
					} else {
						withdrawListView.setMode(Mode.PULL_FROM_START);
					}
					try{
						JSONArray withdrawArray = data.getJSONArray("withdraw_list");
						for (int x = 0; x < withdrawArray.length(); x++) {
							JSONObject object = withdrawArray.getJSONObject(x);
							WithdrawRecord withdrawRecord = WithdrawRecord.fromJson(object);
							withdrawList.add(withdrawRecord);
						}
					}catch(JSONException e){
						//ignore
					}
															
					withdrawAdapter.notifyDataSetChanged();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};
	@Override
	public void onResume(){
		// Only currentPage is reset here; totalPages is replaced when the page-1 response arrives.
		currentPage = 1;
		loadWithdrawList(refreshHandler, 1);		
		super.onResume();		
	}
		
	@Override
	public void onStart(){
		super.onStart();		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.withdraw:

			// The transition override is applied right after startActivity: the new screen slides
			// in from the bottom while this one stays.
			Intent intent = new Intent(getActivity(), WithDrawActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(
					R.anim.slide_in_from_bottom, R.anim.stay);
			
			break;

		}		
		
	}

}
