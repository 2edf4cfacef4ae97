/*
 * Shows one inn order loaded from the server and lets staff check the guest in, cancel or delete
 * the order, edit it, start registration, call the guest or open the customer's other orders.
 * onCreate reads the lookup keys from the launching Intent and wires the views and dialogs; every
 * onResume sends one query, and orderInfoCallback stores the parsed order in orderInfo and fills
 * the views through fillOrderInfo. The check-in and cancel callbacks post commands with the
 * current orderId, then report a result code and close. Child screens opened for result make this
 * screen close when they return 210 or 215.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.OrderDetail;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomBase;
import cn.solviza.inn.model.RoomGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the contact field, which is attached only when the loaded
 * order has a customer id.
 */
public class OrderDetailActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = OrderDetailActivity.class.getSimpleName();
	
	/**
	 * Public request code for callers; the onActivityResult parameter with the same name hides it
	 * inside that method.
	 */
	public static int requestCode = 107;
	
	private NavigationBar navigationBar;
	
	private TextView orderNumberText;
	private TextView orderTimeText;
	private TextView orderTypeText;
	private TextView payInfoText;
	private TextView earnestPriceText;
	private TextView totalPriceText;
	private TextView roomNameText;
	private TextView orderDatesText;
	private TextView guestNameText;
	private TextView remarkText;
	private TextView contactText;
	private TextView mobilePhoneText;
	private TextView weixinNickText;
	private Button registrationButton;
	
	private TextView cancelManualOrderButton;

	private TextView cancelVcodeText;
	private EditText enterVcodeInput;
	private AlertDialog cancelOrderDialog;
	private LinearLayout cancelOrderLayout;
	
	private AlertDialog checkInDialog;
	/**
	 * Makes sure the check-in dialog pops up automatically at most once, even though every
	 * onResume reloads the order.
	 */
	private boolean checkInAsked = false;
	private EditText vcodeInput;
	private LinearLayout checkInLayout;
	
    ScrollView containerView;
    TextView tipsView;
	
	/**
	 * Starts as the "orid" extra and is then replaced by the order number of each loaded order, so
	 * later queries and commands use the server's value; 0 means no "orid" parameter is sent.
	 */
	private long orderId = 0;
	/**
	 * Verification code passed in by the caller; when it is non-empty, the order is looked up by
	 * this code and the check-in dialog is offered.
	 */
	private String vcode;
	/**
	 * Alternative lookup key, used only when vcode is empty.
	 */
	private Date validDate;
	/**
	 * Caller id from the "from" extra; a value of 1 turns a child's 210 result into 200 in
	 * onActivityResult.
	 */
	private int sourceFrom = 0;
	
	/**
	 * Starts from the "status" extra (-1 if absent) and is overwritten with the loaded order's
	 * status.
	 */
	private int orderStatus = -1;
	private long customerId = 0;
	
	/**
	 * Null until the first successful load; the edit and cancel handlers do nothing while it is
	 * null.
	 */
	private OrderDetail orderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		Intent intent = getIntent();
		vcode = intent.getStringExtra("vcode");
		orderId = intent.getLongExtra("orid", 0);
		Log.d(TAG, "orid: " + orderId);
		
		// May be null when the caller passed no "validdate" extra; onResume checks for that before
		// using it.
		validDate = (Date) intent.getSerializableExtra("validdate");
		
		sourceFrom = intent.getIntExtra("from", 0);
        orderStatus = intent.getIntExtra("status", -1);
        
        // Must run after vcode is read, because the dialog's input is prefilled from it.
        initCheckInDialog();
		
		navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
		navigationBar.getTitleView().setText(R.string.order_detail);
		
        containerView = (ScrollView)findViewById(R.id.container);
        tipsView = (TextView)findViewById(R.id.tips);
		
		orderNumberText = (TextView) findViewById(R.id.order_number);
		orderTimeText = (TextView) findViewById(R.id.order_time);
		orderTypeText = (TextView) findViewById(R.id.order_type);
		payInfoText = (TextView) findViewById(R.id.pay_info);
		earnestPriceText = (TextView) findViewById(R.id.earnest_price);
		totalPriceText = (TextView)findViewById(R.id.total_price);
		roomNameText = (TextView)findViewById(R.id.room_name);
		orderDatesText = (TextView)findViewById(R.id.order_dates);
		guestNameText = (TextView) findViewById(R.id.guest_name);
		remarkText = (TextView) findViewById(R.id.remarkView);
		contactText = (TextView) findViewById(R.id.contact);
		mobilePhoneText = (TextView) findViewById(R.id.mobilephone);
		weixinNickText = (TextView) findViewById(R.id.weixin_nick);
		registrationButton = (Button)findViewById(R.id.registration);
		
		cancelManualOrderButton = (Button)findViewById(R.id.cancel_manual_order);
		
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.setRightBtnText(R.string.edit);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);
		
		navigationBar.getLeftBtn().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});
		
		navigationBar.getRightBtn().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clicks before the order has loaded are ignored, since the editor needs the full
				// order object.
				if (orderInfo != null) {
					Intent intent = new Intent(OrderDetailActivity.this, RoomStatusGridActivity.class);
					// The editor receives the block-booking flag as 1 or 0, the order itself, and
					// caller id 3.
					intent.putExtra("block_book", orderInfo.getBlockBook()?1:0);
					intent.putExtra("orderdetail", orderInfo);
					intent.putExtra("from", 3);	
					startActivityForResult(intent, 1);  
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}
		});
		
		// ARGB value: fully opaque blue, marking the phone number as tappable.
		mobilePhoneText.setTextColor(0xff0000ff);
		mobilePhoneText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				final String tel = ((TextView)view).getText().toString();
				// An empty number shows no dialog; otherwise the user must confirm before an
				// ACTION_CALL intent dials "tel:" plus the shown text.
				if (!TextUtils.isEmpty(tel)) {
			        AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
			        builder.setTitle(R.string.call_phone).setMessage(((TextView)view).getText().toString())
			        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
			            	startActivity(intent);
			            }
			        })
			        .setNegativeButton(R.string.cancel, null);
			        builder.create().show();
				}
				
			}
		});
		
		registrationButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OrderDetailActivity.this, RegistrationActivity.class);
				intent.putExtra("orderdetail", orderInfo);
				intent.putExtra("from", 4);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		initCancelOrderDialog();
		
		cancelManualOrderButton.setVisibility(View.VISIBLE);
		cancelManualOrderButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Needs the loaded order, because isManual decides which server command is sent.
				if (orderInfo == null) return;
		        AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
		        builder.setTitle(R.string.confirm_cancel_manual_order)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
			    		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			    		if (orderId > 0) {
			    			params.add(new BasicNameValuePair("orid", String.valueOf(orderId)));
			    		}
			    		// Manual orders are removed with order.deleteOrder, other orders with
			    		// order.cancelOrder; both report to cancelOrderCallback.
			    		if (orderInfo.isManual()) {
			    			ServerApi.postCmdToInn(OrderDetailActivity.this, "order.deleteOrder", params, cancelOrderCallback);	
			    		} else {
			    			ServerApi.postCmdToInn(OrderDetailActivity.this, "order.cancelOrder", params, cancelOrderCallback);
			    		}
		            }
		        })
		        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            }
		        });
		        builder.create().show();
			}
		});
		
	}
	
	/**
	 * Builds, but does not show, a confirmation dialog that asks for the order's verification code
	 * before cancelling.
	 */
	void initCancelOrderDialog() {
		cancelOrderLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.confirm_delete_order, null);
		enterVcodeInput = (EditText) cancelOrderLayout.findViewById(R.id.enter_vcode);
		cancelVcodeText = (TextView) cancelOrderLayout.findViewById(R.id.vcode);
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setView(cancelOrderLayout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// The cancel request is sent only when the typed text exactly equals vcode; any
            	// other input just shows a wrong-code toast and sends nothing.
            	if (enterVcodeInput.getText().toString().equals(vcode)) {
            		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            		if (orderId > 0) {
            			params.add(new BasicNameValuePair("orid", String.valueOf(orderId)));
            		}
            		ServerApi.postCmdToInn(OrderDetailActivity.this, "order.cancelOrder", params, cancelOrderCallback);
            	} else {
            		Toast.makeText(OrderDetailActivity.this, getResources().getString(R.string.wrong_vcode), Toast.LENGTH_SHORT).show();
            	}
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelOrderDialog.dismiss();
            }
        });
		cancelOrderDialog = builder.create();
	}
	
	/**
	 * Builds the check-in dialog once; orderInfoCallback shows it when a vcode lookup returns a
	 * non-empty order.
	 */
	void initCheckInDialog() {
		checkInLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.confirm_order, null);
		vcodeInput = (EditText) checkInLayout.findViewById(R.id.vcode);
        // Prefilled with the code the screen was opened with, so the user normally just confirms.
        if (!TextUtils.isEmpty(vcode)) {
        	vcodeInput.setText(vcode);
        }
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(checkInLayout)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Reads the field again on confirm, so a code the user edited is the one sent.
            	String vcode = vcodeInput.getText().toString();
        		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        		if (orderId > 0) {
        			params.add(new BasicNameValuePair("orid", String.valueOf(orderId)));
        		}
        		// The code is sent even when it is empty; the server decides whether it is valid.
        		params.add(new BasicNameValuePair("verifycode", vcode));
        		ServerApi.postCmdToInn(OrderDetailActivity.this, "order.checkIn", params, checkInCallback);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                checkInDialog.dismiss();
            }
        });
        checkInDialog = builder.create();
	}
	
	/**
	 * Copies orderInfo into the views; it must run only after orderInfo has been set from a
	 * response.
	 */
	void fillOrderInfo() {
		// Overwrites the id from the Intent, so later refreshes, check-in and cancel use the
		// server's order number.
		orderId = orderInfo.getOrderNo();
		orderNumberText.setText(String.valueOf(orderId));
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		orderTimeText.setText(format.format(orderInfo.getOrderTime()));
		
		String[] orderStatusNames = getResources().getStringArray(R.array.order_status);
		orderTypeText.setText(orderInfo.isManual()? R.string.manual_order : R.string.weixin_order);
		
		payInfoText.setVisibility(orderInfo.isManual() ? View.INVISIBLE : View.VISIBLE);
		// The numeric status is used directly as an index into the order_status string array.
		payInfoText.setText(orderStatusNames[(int)orderInfo.getStatus()]);
		// Manual orders show the third-party earnest and total, other orders the earnest and total
		// money, each formatted by AppUtils and followed by the currency unit.
		if (orderInfo.isManual()) {
			earnestPriceText.setText(String.valueOf(AppUtils.getPriceFormat().format(orderInfo.getThirdPartyEarnest())) + "元");
			totalPriceText.setText(String.valueOf(AppUtils.getPriceFormat().format(orderInfo.getThirdPartyMoneyTotal())) + "元");
		} else {
			earnestPriceText.setText(String.valueOf(AppUtils.getPriceFormat().format(orderInfo.getEarnest())) + "元");
			totalPriceText.setText(String.valueOf(AppUtils.getPriceFormat().format(orderInfo.getTotalMoney())) + "元");
		}
		roomNameText .setText(orderInfo.getOrderName());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		StringBuffer buffer = new StringBuffer();
		int total = orderInfo.getOrderDates().size();
		for (int i = 0; i < total; i++) {
			buffer.append(dateFormat.format(orderInfo.getOrderDates().get(i)));
			if (i + 1 < total) {
				buffer.append(", ");
			}
		}
		
		// Builds one line per date key, with the rooms listed after the bracketed date.
		StringBuffer allRoom = new StringBuffer();
		for (String date : orderInfo.getRoomDetail().keySet()) {
			allRoom.append("[" + date + "]");
			for (RoomBase roomInfo : orderInfo.getRoomDetail().get(date)) {
				allRoom.append(roomInfo.getRoomName());
				// For a group, its member names go in parentheses; the comma after the last member
				// is swapped for ")". For example, group G with rooms r1 and r2 becomes
				// "G(r1,r2)".
				if (roomInfo instanceof RoomGroup) {
					allRoom.append('(');
					for (Room single : ((RoomGroup) roomInfo).getRooms()) {
						allRoom.append(single.getName());
						allRoom.append(',');
					}
					allRoom.replace(allRoom.length() - 1, allRoom.length(), ")");
				}
				allRoom.append(',');
			}
			// Swaps the comma after the last room for a newline. For example, date d1 with room A
			// and group G(r1,r2) gives "[d1]A,G(r1,r2)" plus a newline.
			allRoom.replace(allRoom.length() - 1, allRoom.length(), "\n");
		}
		orderDatesText.setText(allRoom.toString());
		guestNameText.setText(orderInfo.getName());
		remarkText.setText(orderInfo.getRemark());
		contactText.setText(orderInfo.getName());
		mobilePhoneText.setText(orderInfo.getPhone());
		weixinNickText.setText("");
		
		// The contact field becomes clickable only when the customer id is positive.
		if (orderInfo.getCustomerId() > 0) { // 展示此顾客的历史订单详情
			contactText.setClickable(true);
			contactText.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Re-queries on every resume, including after returning from a child screen. Lookup
		// priority is vcode, then validDate, then orderId.
		if (!TextUtils.isEmpty(vcode)) {
			queryByVcode(orderInfoCallback, vcode);
		} else if (validDate != null) {
			queryByValidDate(orderInfoCallback, validDate);
		} else {
			queryByOrderId(orderInfoCallback, orderId);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	/**
	 * An empty vcode sends the command without a "vcode" parameter.
	 */
	void queryByVcode(com.loopj.android.http.JsonHttpResponseHandler callback, String vcode) {
		// Each query marks the API as secure before posting.
		ServerApi.setSecure(this, true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(vcode)) {
			params.add(new BasicNameValuePair("vcode", String.valueOf(vcode)));			
		}
		ServerApi.postCmdToInn(this, "order.queryInfoByVcode", params, callback);
	}
	
	/**
	 * The date is sent as year-month-day with dashes, formatted with the US locale so the digits
	 * do not depend on the device language.
	 */
	void queryByValidDate(com.loopj.android.http.JsonHttpResponseHandler callback, Date validDate) {
		ServerApi.setSecure(this, true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (validDate != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			params.add(new BasicNameValuePair("validdate", format.format(validDate)));			
		}
		ServerApi.postCmdToInn(this, "order.getInfo", params, callback);	
	}
	
	/**
	 * Non-positive ids are left out, so order.getInfo is posted with no parameters.
	 */
	void queryByOrderId(com.loopj.android.http.JsonHttpResponseHandler callback, long orderId) {
		ServerApi.setSecure(this, true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (orderId > 0) {
			params.add(new BasicNameValuePair("orid", String.valueOf(orderId)));			
		}
		ServerApi.postCmdToInn(this, "order.getInfo", params, callback);
	}
	
	/**
	 * Handles the order.checkIn reply; a loading indicator is shown from start to finish of the
	 * request.
	 */
	com.loopj.android.http.JsonHttpResponseHandler checkInCallback = new JsonResponseHandler() {
		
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
				// getString turns a numeric ret into text, so both 200 and "200" match. A missing
				// field throws and is reported by the catch below.
				if ("200".equals(response.getString("ret"))) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					if (code == 1) {
						Toast.makeText(OrderDetailActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						// Asks for a reload and then closes at once; the activity result is what
						// tells the caller that check-in succeeded.
						queryByOrderId(orderInfoCallback, orderId);
						// 200 tells the caller that the order changed.
						setResult(200);
						closeActivity();
					} else {
						String msg = data.getString("msg");
						String tips = getResources().getString(R.string.operation_failed) + "," + msg;
						Toast.makeText(OrderDetailActivity.this, tips, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(OrderDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles the cancel and delete replies. On success it reports 200 and closes; on failure it
	 * shows the server's msg after the failure text.
	 */
	com.loopj.android.http.JsonHttpResponseHandler cancelOrderCallback = new JsonResponseHandler() {
		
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
				if ("200".equals(response.getString("ret"))) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					// Only code 1 counts as success; any other code keeps the screen open.
					if (code == 1) {
						Toast.makeText(OrderDetailActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						setResult(200);
						closeActivity();
					} else {
						String msg = data.getString("msg");
						String tips = getResources().getString(R.string.operation_failed) + "," + msg;
						Toast.makeText(OrderDetailActivity.this, tips, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(OrderDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Same reply checks as the other command callbacks, but on success it stays on the screen and
	 * reloads the order instead of closing.
	 */
	com.loopj.android.http.JsonHttpResponseHandler refreshCallback = new JsonResponseHandler() {
		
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
				if ("200".equals(response.getString("ret"))) {
					JSONObject data = response.getJSONObject("data");
					int code = data.getInt("code");
					if (code == 1) {
						Toast.makeText(OrderDetailActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						queryByOrderId(orderInfoCallback, orderId);
					} else {
						String msg = data.getString("msg");
						String tips = getResources().getString(R.string.operation_failed) + "," + msg;
						Toast.makeText(OrderDetailActivity.this, tips, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(OrderDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};
	
	 /**
	  * Handles every order lookup. A ret of 200 fills the screen; other ret values change nothing.
	  */
	 com.loopj.android.http.JsonHttpResponseHandler orderInfoCallback = new JsonResponseHandler() {
		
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
				// optInt also converts a string "200", so this matches the same replies as the
				// string checks in the command callbacks.
				if (200 == response.optInt("ret")) {
					// A missing "data" or "orderinfo" object makes a later call throw
					// NullPointerException, which is handled by the catch below.
					JSONObject orderInfoObject = response.optJSONObject("data").optJSONObject("orderinfo");
					// An empty orderinfo object means no order matched, so the tips view replaces
					// the details.
					if (orderInfoObject.length() == 0) {
						tipsView.setVisibility(View.VISIBLE);
						containerView.setVisibility(View.INVISIBLE);
					} else {
						tipsView.setVisibility(View.INVISIBLE);
						containerView.setVisibility(View.VISIBLE);
					}
					// Status and customer id are cached before fillOrderInfo runs, because the
					// contact click handler reads customerId.
					orderInfo = OrderDetail.fromJsonDetail(orderInfoObject);
					orderStatus = (int) orderInfo.getStatus();
	                customerId = orderInfo.getCustomerId();
					fillOrderInfo();					
					// The check-in dialog is offered only for vcode lookups that found an order,
					// and only the first time.
					if (!TextUtils.isEmpty(vcode) && orderInfoObject.length() > 0 && !checkInAsked) {
						checkInAsked = true;
						checkInDialog.show();
					}
				}
			} catch (NullPointerException e) {
				// When the response lacks the expected objects, the tips are shown and the edit
				// button is hidden and detached, so there is no way to open the editor without an
				// order.
				e.printStackTrace();
				tipsView.setVisibility(View.VISIBLE);
				containerView.setVisibility(View.INVISIBLE);
				navigationBar.getRightBtn().setOnClickListener(null);
				navigationBar.getRightBtn().setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Children opened for result report 210 or 215 to make this screen close; any other code
	 * leaves it open, and onResume then reloads the order.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
		// 210 is passed on to this screen's caller, except that a caller with id 1 receives 200
		// instead.
		if (resultCode == 210) {
			setResult(210);
			if (sourceFrom == 1) {
				setResult(200);
			}
			closeActivity();
		} else if (resultCode == 215) {
			closeActivity();
		}
	}

	/**
	 * Only the contact field is handled: it opens the customer's order list with the customerId
	 * cached from the last load.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact:
			Intent intent = new Intent(this, CustomerOrdersActivity.class);
			Log.d(TAG, "customer_id: " + customerId);
			intent.putExtra("customer_id", customerId);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
}
