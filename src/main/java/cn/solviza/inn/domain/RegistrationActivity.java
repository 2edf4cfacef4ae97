/*
 * Completes a registration for an existing order: the form is filled from an OrderDetail passed in
 * the intent, edited, and then posted as an order.registration command. Tapping the room summary
 * opens a room grid that returns an updated OrderDetail, which replaces the field and refills the
 * form. The three payment method fields are filled from a picker dialog, and any left on the
 * placeholder text are sent as empty. On success the result code tells the caller how to react:
 * 210 when launched with from 4, otherwise 200.
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.OrderDetail;
import cn.solviza.inn.model.RoomBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = RegistrationActivity.class
			.getSimpleName();
	NavigationBar navigationBar;
	TextView titleView;
	TextView roomDetailView;
	EditText phoneEdit;
	EditText nameEdit;
	EditText idCardEdit;
	EditText totalPriceEdit;
	EditText earnestPaidEdit;
	EditText priceDifferenceEdit;
	EditText depositEdit;
	TextView earnestPayMethodView;
	TextView priceDifferencePayMethodView;
	TextView depositPayMethodView;
	Button confirmButton;
	/**
	 * Loaded from the intent and replaced by the room grid's result; submitRegistration and the
	 * room_detail click both call methods on it, so both need it non-null.
	 */
	OrderDetail orderDetail;
	private long orderId;
	/**
	 * Caller tag from the from extra, defaulting to 0; only the value 4 changes the success result
	 * code.
	 */
	private int source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		orderDetail = (OrderDetail) i.getSerializableExtra("orderdetail");
		source = i.getIntExtra("from", 0);
		setContentView(R.layout.registration);
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		titleView = navigationBar.getTitleView();
		roomDetailView = (TextView) findViewById(R.id.room_detail);
		earnestPayMethodView = (TextView) findViewById(R.id.earnest_pay_method);
		priceDifferencePayMethodView = (TextView) findViewById(R.id.price_difference_pay_method);
		depositPayMethodView = (TextView) findViewById(R.id.deposit_pay_method);
		phoneEdit = (EditText) findViewById(R.id.phone);
		nameEdit = (EditText) findViewById(R.id.name);
		idCardEdit = (EditText) findViewById(R.id.id_card);
		totalPriceEdit = (EditText) findViewById(R.id.total_price);
		earnestPaidEdit = (EditText) findViewById(R.id.earnest_payed);
		priceDifferenceEdit = (EditText) findViewById(R.id.price_difference);
		depositEdit = (EditText) findViewById(R.id.deposit);
		confirmButton = (Button) findViewById(R.id.confirm_registration);

		earnestPayMethodView.setOnClickListener(this);
		priceDifferencePayMethodView.setOnClickListener(this);
		depositPayMethodView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		roomDetailView.setClickable(true);
		roomDetailView.setOnClickListener(this);

		titleView.setText(R.string.do_registration);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		if (orderDetail != null) {
			populateForm();
		}

	}

	void populateForm() {
		StringBuffer buffer = new StringBuffer();
		// Builds one line per date; e.g. rooms A and B on date d first give [d]A,B, and the
		// trailing comma is then replaced, giving [d]A,B followed by a newline.
		for (String date : orderDetail.getRoomDetail().keySet()) {
			buffer.append("[" + date + "]");

			for (RoomBase room : orderDetail.getRoomDetail().get(date)) {
				buffer.append(room.getRoomName());
				buffer.append(',');
			}
			buffer.replace(buffer.length() - 1, buffer.length(), "\n");
		}
		roomDetailView.setText(buffer.toString());
		phoneEdit.setText(orderDetail.getPhone());
		nameEdit.setText(orderDetail.getName());
		// Manual orders show the third-party earnest and total instead of the order's own amounts;
		// both pass through the shared price format.
		if (orderDetail.isManual()) {
			earnestPaidEdit.setText(AppUtils.getPriceFormat().format(
					orderDetail.getThirdPartyEarnest()));
			totalPriceEdit.setText(AppUtils.getPriceFormat().format(
					orderDetail.getThirdPartyMoneyTotal()));
		} else {
			earnestPaidEdit.setText(AppUtils.getPriceFormat().format(
					orderDetail.getEarnest()));
			totalPriceEdit.setText(AppUtils.getPriceFormat().format(
					orderDetail.getTotalMoney()));
		}
		// Keeps the layout's placeholder text when no payment method is recorded, and
		// submitRegistration later sends that placeholder as empty.
		if(!TextUtils.isEmpty(orderDetail.getPaymentMethod())) {
			earnestPayMethodView.setText(orderDetail.getPaymentMethod());
		}
	}

	void submitRegistration() {
		String phone = phoneEdit.getText().toString();
		String name = nameEdit.getText().toString();
		String idCard = idCardEdit.getText().toString();
		String totalPrice = totalPriceEdit.getText().toString();
		String earnestPaid = earnestPaidEdit.getText().toString();
		String needPayMoney = priceDifferenceEdit.getText().toString();
		String deposit = depositEdit.getText().toString();
		String earnestPaymentMethod = earnestPayMethodView.getText().toString();
		String needPayMoneyPaymentMethod = priceDifferencePayMethodView
				.getText().toString();
		String depositPaymentMethod = depositPayMethodView.getText().toString();

		// A label still equal to choose_payment_method means nothing was picked, so an empty
		// string is sent instead of the placeholder text; the two checks below apply the same
		// rule.
		if (earnestPaymentMethod == null
				|| (earnestPaymentMethod != null && earnestPaymentMethod
						.equals(getResources().getString(
								R.string.choose_payment_method)))) {
			earnestPaymentMethod = "";
		}
		if (depositPaymentMethod == null
				|| (depositPaymentMethod != null && depositPaymentMethod
						.equals(getResources().getString(
								R.string.choose_payment_method)))) {
			depositPaymentMethod = "";
		}
		if (needPayMoneyPaymentMethod == null
				|| (needPayMoneyPaymentMethod != null && needPayMoneyPaymentMethod
						.equals(getResources().getString(
								R.string.choose_payment_method)))) {
			needPayMoneyPaymentMethod = "";
		}

		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("cmd", "order.registration");
		if (orderId > 0) {
			params.put("id", String.valueOf(orderId));
		}
		params.put("phone", phone);
		params.put("name", name);
		params.put("id_card", idCard);
		params.put("total_price", totalPrice);
		// type is 1 for a block booking and 0 otherwise.
		if (orderDetail.getBlockBook()) {
			params.put("type", "1");
		} else {
			params.put("type", "0");
		}
		params.put("paid_earnest", earnestPaid);
		params.put("need_pay_money", needPayMoney);
		params.put("deposit", deposit);
		params.put("earnest_payment_method", earnestPaymentMethod);
		params.put("need_pay_money_payment_method", needPayMoneyPaymentMethod);
		params.put("deposit_payment_method", depositPaymentMethod);
		JSONArray idsArray = new JSONArray();
		// Flattens goods ids from every date, in key order, into one JSON array; e.g. goods 5 on
		// two dates and goods 7 on one can give [5,7,5], since duplicates are kept.
		for (String date : orderDetail.getRoomDetail().keySet()) {
			for (RoomBase roomBase : orderDetail.getRoomDetail().get(date)) {
				idsArray.put(roomBase.getGoodsId());
			}
		}
		params.put("info", idsArray.toString());
		// The order's own id is sent as order_id, apart from the optional id parameter added
		// above.
		params.put("order_id", String.valueOf(orderDetail.getOrderId()));
		Log.d(TAG, "idsArray " + idsArray.toString());
		ServerApi.postToInnGateway(this, params, submitHandler);
	}

	com.loopj.android.http.JsonHttpResponseHandler submitHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					// Code 1 means success; any other code shows operation_failed with the
					// server's msg after a comma.
					if (code == 1) {
						Toast.makeText(RegistrationActivity.this,
								R.string.operation_success, Toast.LENGTH_SHORT)
								.show();
						// OrdersFragment reloads its list on result 200; callers that launched
						// with from 4 receive 210 instead.
						if (source == 4) {
							setResult(210);
						} else {
							setResult(200);
						}

						closeActivity();
					} else {
						String msg = data.getString("msg");
						String text = getResources().getString(
								R.string.operation_failed)
								+ "," + msg;
						Toast.makeText(RegistrationActivity.this, text,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// A missing key or a wrongly typed field in the response ends up here and is shown
				// as a plain failure.
				Toast.makeText(RegistrationActivity.this,
						R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.room_detail:
			// Request code 1; the grid returns the edited OrderDetail that onActivityResult loads
			// back into the form.
			Intent i = new Intent(this, RoomStatusGridActivity.class);
			i.putExtra("block_book", orderDetail.getBlockBook() ? 1 : 0);
			i.putExtra("orderdetail", orderDetail);
			startActivityForResult(i, 1);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case R.id.earnest_pay_method:
		case R.id.price_difference_pay_method:
		case R.id.deposit_pay_method:
			// The clicked view is kept so the dialog writes the chosen method back into whichever
			// of the three fields was tapped.
			final TextView textView = (TextView) v;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.payment_method).setItems(
					R.array.payment_method, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String paymentMethods[] = getResources()
									.getStringArray(R.array.payment_method);
							// which indexes the same payment_method array the dialog lists, so the
							// label matches the row picked.
							textView.setText(paymentMethods[which]);
						}
					});
			builder.create();
			builder.show();
			break;
		case R.id.confirm_registration:
			submitRegistration();
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + ","
				+ resultCode);
		// Only RESULT_OK with data replaces the detail; populateForm then overwrites the phone,
		// name, price and earnest fields, so edits typed there are lost.
		if (resultCode == Activity.RESULT_OK && data != null) {
			orderDetail = (OrderDetail) data
					.getSerializableExtra("orderdetail");
			populateForm();
		}
	}

}
