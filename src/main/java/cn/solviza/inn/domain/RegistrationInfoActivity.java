/*
 * Shows a stay's registration and billing details from the inn gateway, and lets staff add or edit
 * charges and settle the stay. onCreate reads the checkin id, status and origin page from the
 * intent, wires the views and starts loading. The registration callback fills the guest and
 * payment fields, then always requests the billing entry list. That list's callback refills the
 * shared consumeItems list and recomputes the balance as deposit minus charges. A 200 result from
 * the billing entry screen reloads everything, and a confirmed checkout posts the balance and its
 * payment method before closing with a result code.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.ConsumeItemAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.OrderItem;
import cn.solviza.inn.model.RoomBase;
import cn.solviza.inn.model.Settlement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the item click listener lets a tap on a charge row open that charge in the billing
 * entry screen.
 */
public class RegistrationInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = RegistrationInfoActivity.class.getSimpleName();

	NavigationBar navigationBar;
	TextView titleView;
	TextView roomDetailView;
	TextView addConsumeItemButton;
	EditText phoneInput;
	EditText nameInput;
	EditText idCardInput;
	EditText totalPriceInput;
	EditText earnestPaidInput;
	EditText priceDifferenceInput;
	EditText depositInput;
	EditText balanceInput;

	TextView earnestPayMethodView;
	TextView priceDifferencePayMethodView;
	TextView depositPayMethodView;
	TextView balancePayMethodView;

	ListView consumeItemList;

	Button confirmCheckoutButton;

	/**
	 * Taken from the "checkin_id" extra and defaulting to 0; every request adds it as "id" only
	 * when it is positive.
	 */
	private long checkinId;
	/**
	 * Taken from the "status" extra; the value 10 hides the checkout button, locks the balance
	 * field and attaches no add-charge or payment-method handlers.
	 */
	private long status;
	/**
	 * Stays null until a registration response with ret "200" has been parsed; refreshConsumeList
	 * reads its deposit.
	 */
	Settlement registrationInfo;
	/**
	 * Origin page from the "from" extra; the value 4 makes a successful checkout return 210
	 * instead of 200.
	 */
	private int fromPage;
	/**
	 * The adapter is built over this list, and consumeListCallback clears and refills it in place
	 * before notifying the adapter.
	 */
	private List<OrderItem> consumeItems = new ArrayList<OrderItem>();
	ConsumeItemAdapter consumeItemAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		checkinId = intent.getLongExtra("checkin_id", 0);
		status = intent.getLongExtra("status", 0);
		fromPage = intent.getIntExtra("from", 0);

		setContentView(R.layout.registration_info);
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		titleView = navigationBar.getTitleView();
		roomDetailView = (TextView) findViewById(R.id.room_detail);
		earnestPayMethodView = (TextView) findViewById(R.id.earnest_pay_method);
		priceDifferencePayMethodView = (TextView) findViewById(R.id.price_difference_pay_method);
		depositPayMethodView = (TextView) findViewById(R.id.deposit_pay_method);
		balancePayMethodView = (TextView) findViewById(R.id.balance_pay_method);
		phoneInput = (EditText) findViewById(R.id.phone);
		nameInput = (EditText) findViewById(R.id.name);
		idCardInput = (EditText) findViewById(R.id.id_card);
		totalPriceInput = (EditText) findViewById(R.id.total_price);
		earnestPaidInput = (EditText) findViewById(R.id.earnest_payed);
		priceDifferenceInput = (EditText) findViewById(R.id.price_difference);
		depositInput = (EditText) findViewById(R.id.deposit);
		addConsumeItemButton = (TextView) findViewById(R.id.add_consume_item);
		consumeItemList = (ListView) findViewById(R.id.consume_item_list);
		balanceInput = (EditText) findViewById(R.id.balance);
		confirmCheckoutButton = (Button) findViewById(R.id.confirm_checkout);

		consumeItemAdapter = new ConsumeItemAdapter(this, consumeItems);
		consumeItemList.setAdapter(consumeItemAdapter);

		if (status == 10) {
			// hide the checkout button and lock the balance
			confirmCheckoutButton.setVisibility(View.GONE);
			balanceInput.setEnabled(false);
		} else {
			addConsumeItemButton.setVisibility(View.VISIBLE);
			addConsumeItemButton.setClickable(true);
			// Request code 1; onActivityResult reloads the whole screen when this screen returns
			// 200.
			addConsumeItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegistrationInfoActivity.this, AddBillingEntryActivity.class);
					intent.putExtra("checkin_id", checkinId);
					startActivityForResult(intent, 1);

					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			});

			balancePayMethodView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationInfoActivity.this);
					// The dialog items and the lookup below use the same string array, so the
					// index `which` always falls inside paymentMethods.
					builder.setTitle(R.string.payment_method).setItems(R.array.payment_method, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] paymentMethods = getResources().getStringArray(R.array.payment_method);
							balancePayMethodView.setText(paymentMethods[which]);
						}
					});
					builder.create();
					builder.show();
				}
			});
		}

		titleView.setText(R.string.registration_info);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		confirmCheckoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checkout posts only from the positive button; cancel just dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationInfoActivity.this);
				builder.setMessage(getResources().getString(R.string.check_out_prompt));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkOut();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		// Results arrive through the loopj handler registrationInfoCallback, which renders the
		// fields itself; the check below renders only if data is already present.
		loadRegistrationInfo();
		if (registrationInfo != null) {
			showRegistrationInfo();
		}

		consumeItemList.setOnItemClickListener(this);
	}

	/**
	 * Sizes the list to its full content height so every charge row is visible, then recomputes
	 * the balance.
	 */
	void refreshConsumeList() {
		// set list view height
		int totalHeight = 0;
		if (consumeItemAdapter != null) {
			for (int i = 0; i < consumeItemAdapter.getCount(); i++) {
				// Each row is inflated and measured with an unspecified (0) spec to get its
				// natural height.
				View listItem = consumeItemAdapter.getView(i, null, consumeItemList);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = consumeItemList.getLayoutParams();
			// n rows have n - 1 dividers; for example, three rows of 60 px with 2 px dividers give
			// 180 + 2 * 2 = 184 px.
			params.height = totalHeight + (consumeItemList.getDividerHeight() * (consumeItemAdapter.getCount() - 1));
			((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
			consumeItemList.setLayoutParams(params);

			// Example: a deposit of 500 with charges of 120 and 80 gives 300. A negative result,
			// when charges exceed the deposit, is shown as it is.
			double balance = registrationInfo.getDeposit();
			for (int i = 0; i < consumeItems.size(); i++) {
				balance -= consumeItems.get(i).getTotalPrice();
			}
			balanceInput.setText(AppUtils.getPriceFormat().format(balance));

		}
	}

	/**
	 * Turns on the gateway's secure mode before posting the "order.getRegistrationInfo" command.
	 */
	void loadRegistrationInfo() {
		Log.d(TAG, "checkin_id "+checkinId);
		ServerApi.setSecure(this, true);
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("cmd", "order.getRegistrationInfo");
		if (checkinId > 0) {
			params.put("id", String.valueOf(checkinId));
		}

		ServerApi.postToInnGateway(this, params, registrationInfoCallback);
	}

	/**
	 * Writes one line per date: the date in brackets, then comma-separated room names. For
	 * example, date D with rooms A and B becomes "[D]A,B\n".
	 */
	void showRegistrationInfo() {
		StringBuffer roomDetails = new StringBuffer();
		for (String date : registrationInfo.getInfo().keySet()) {
			roomDetails.append("[" + date + "]");
			for (RoomBase room : registrationInfo.getInfo().get(date)) {
				roomDetails.append(room.getRoomName());
				roomDetails.append(',');
			}
			// Replaces the last character, the trailing comma after the date's last room, with a
			// newline.
			roomDetails.replace(roomDetails.length() - 1, roomDetails.length(), "\n");
		}
		roomDetailView.setText(roomDetails.toString());
		phoneInput.setText(registrationInfo.getPhone());
		nameInput.setText(registrationInfo.getName());
		idCardInput.setText(registrationInfo.getIdCard());
		earnestPaidInput.setText(AppUtils.getPriceFormat().format(registrationInfo.getPaidEarnest()));
		totalPriceInput.setText(AppUtils.getPriceFormat().format(registrationInfo.getTotalPrice()));
		priceDifferenceInput.setText(AppUtils.getPriceFormat().format(registrationInfo.getNeedPayMoney()));
		depositInput.setText(AppUtils.getPriceFormat().format(registrationInfo.getDeposit()));
		// Each payment-method label is overwritten only when the server sent a non-empty value;
		// otherwise the layout's text stays.
		if (!TextUtils.isEmpty(registrationInfo.getEarnestPaymentMethod())) {
			earnestPayMethodView.setText(registrationInfo.getEarnestPaymentMethod());
		}
		if (!TextUtils.isEmpty(registrationInfo.getNeedPayMoneyPaymentMethod()))
			priceDifferencePayMethodView.setText(registrationInfo.getNeedPayMoneyPaymentMethod());
		if (!TextUtils.isEmpty(registrationInfo.getDepositPaymentMethod()))
			depositPayMethodView.setText(registrationInfo.getDepositPaymentMethod());
	}

	void checkOut() {
		// The balance field's text is sent as it is, so a value edited by hand replaces the
		// computed one.
		String amount = balanceInput.getText().toString();
		String paymentMethod = balancePayMethodView.getText().toString();
		// A label still showing the "choose payment method" prompt means nothing was picked, so an
		// empty method is sent.
		if (paymentMethod == null || (paymentMethod != null && paymentMethod.equals(getResources().getString(R.string.choose_payment_method)))) {
			paymentMethod = "";
		}
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("cmd", "order.checkOut");
		if (checkinId > 0) {
			params.put("id", String.valueOf(checkinId));
		}
		params.put("checkout_amount", amount);
		params.put("checkout_amount_payment_method", paymentMethod);

		ServerApi.postToInnGateway(this, params, checkoutCallback);
	}

	com.loopj.android.http.JsonHttpResponseHandler registrationInfoCallback = new JsonResponseHandler() {
		@Override
		public void onStart() {
			// Each handler shows the loading indicator on start and dismisses it on finish.
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
			try {
				// Only a "ret" of "200" is parsed; any other value or a parse error leaves
				// registrationInfo as it was.
				if ("200".equals(json.getString("ret"))) {
					JSONObject data = json.getJSONObject("data");
					JSONObject info = data.getJSONObject("info");
					registrationInfo = Settlement.fromJson(info);
					showRegistrationInfo();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The billing list is requested after every successful HTTP response, even when ret
			// was not "200" or parsing threw.
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("cmd", "account.getBillingEntryList");

			if (checkinId > 0) {
				params.put("id", String.valueOf(checkinId));
			}

			ServerApi.postToInnGateway(RegistrationInfoActivity.this, params, consumeListCallback);
		}
	};

	com.loopj.android.http.JsonHttpResponseHandler consumeListCallback = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
			try {
				if ("200".equals(json.getString("ret"))) {
					JSONObject data = json.getJSONObject("data");
					JSONArray items = data.getJSONArray("list");
					// The list is cleared only on ret "200", so a failed reload keeps the previous
					// charges on screen.
					consumeItems.clear();
					for (int i = 0; i < items.length(); i++) {
						OrderItem item = OrderItem.fromJson(items.getJSONObject(i));
						consumeItems.add(item);
					}
					consumeItemAdapter.notifyDataSetChanged();

					// This runs after the list is refilled, because it measures rows through the
					// adapter and sums the refilled charges.
					refreshConsumeList();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	com.loopj.android.http.JsonHttpResponseHandler checkoutCallback = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
			try {
				if ("200".equals(json.getString("ret"))) {
					JSONObject data = json.getJSONObject("data");
					// A "code" of 1 means the checkout succeeded; any other code appends the
					// server's "msg" to the failure text.
					if (data.getInt("code") == 1) {
						Toast.makeText(RegistrationInfoActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();

						if (fromPage == 4) {
							// 210 is the result code on which RoomManagementActivity closes itself
							// too; other origins get 200.
							setResult(210);
						} else {
							setResult(200);
						}

						closeActivity();
					} else {
						String msg = data.getString("msg");
						msg = getResources().getString(R.string.operation_failed) + "," + msg;
						Toast.makeText(RegistrationInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Any exception, such as a missing "code" or "msg", shows the generic failure
				// toast.
				Toast.makeText(RegistrationInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 200 triggers a reload; the request code is not checked.
		if (resultCode == 200) {
			loadRegistrationInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrderItem item = (OrderItem) consumeItemAdapter.getItem(position);
		if (item != null) {
			Intent intent = new Intent(RegistrationInfoActivity.this, AddBillingEntryActivity.class);
			intent.putExtra("checkin_id", checkinId);
			// The tapped item goes to the same editor used for new charges, so the editor receives
			// the existing entry.
			intent.putExtra("consume_item", item);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
}
