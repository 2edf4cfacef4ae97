/*
 * Collects the details of a manual order and posts them to the inn gateway. onCreate reads the
 * booking context from the launching Intent (room, room group, shelf id, request code, per-day
 * availability, selected goods, date and totals), fills the form and wires the navigation and
 * picker listeners. The save button runs confirmOrder, which checks the order source and turns the
 * payment placeholder into an empty string before submitOrder builds the request parameters. The
 * shared responseHandler shows a loading indicator while the request runs, reports the server
 * outcome and, on success, sets the activity result and closes the screen.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomAvailability;
import cn.solviza.inn.model.RoomBase;
import cn.solviza.inn.model.RoomGroupInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetManualOrderActivity extends BaseActivity {
	private static final String TAG = SetManualOrderActivity.class.getSimpleName();
	
	NavigationBar navigationBar;
	private TextView batchInfoView;
	private EditText nameEdit;
	private EditText phoneEdit;
	private TextView orderFromView;
	private EditText remarkEdit;
	private EditText priceEdit;
	private EditText earnestEdit;
	private TextView paymentMethodView;
	
	Room room;
	RoomGroupInfo roomGroup;
	/**
	 * Defaults to 0 when the extra is absent; it is sent only when roomGroup is non-null.
	 */
	long groupShelfId;
	/**
	 * Locale.US keeps the digits ASCII on any device locale; used only for the per-day labels in
	 * buildBatchInfo.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Used in the single-date title, in the single-date summary, and as the sole dates entry when
	 * selectedGoods is null or empty.
	 */
	String date;
	/**
	 * These only prefill the price and deposit fields; the submitted amounts are the fields' text,
	 * so user edits win.
	 */
	double totalPrice =0, totalEarnest=0;
	/**
	 * 207 selects the room-group submit command and changes how selectedGoods is sent; any other
	 * value uses the batch command.
	 */
	private int request;
	
	/**
	 * Caller of this screen; 4 makes a successful save return result code 210 instead of 200.
	 */
	private int from = 0;
	/*
	 * Per-day availability for a batch order; null for a single date
	 */
	private List<RoomAvailability> items = null;
	/**
	 * Sent either as dates inside room_goods or as room_group_shelf_ids[] when request is 207,
	 * depending on submitOrder's branch.
	 */
	private List<String> selectedGoods = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        from = intent.getIntExtra("from", 0);
        room = (Room)intent.getSerializableExtra("room");
        roomGroup = (RoomGroupInfo)intent.getSerializableExtra("roomGroup");
        groupShelfId = intent.getLongExtra("group_shelf_id", 0);
        request = intent.getIntExtra("request", 0);
        // Without the extra this is null, which keeps the screen in single-date mode for the title
        // and summary.
        items = (ArrayList<RoomAvailability>)intent.getSerializableExtra("items");
        selectedGoods = intent.getStringArrayListExtra("selectedGoods");
        date =  intent.getStringExtra("date");
        totalPrice = intent.getDoubleExtra("totalPrice", 0);
        totalEarnest = intent.getDoubleExtra("totalEarnest", 0);
        
        if(items!=null) {
        	Log.d(TAG, "items: " + items.size());
        }
        Log.d(TAG, "selected goods: " + selectedGoods);
        setContentView(R.layout.manual_order);
        navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
        TextView title = navigationBar.getTitleView();
        
        batchInfoView = (TextView)findViewById(R.id.batch_info);
        
        orderFromView = (TextView)findViewById(R.id.order_from);
        nameEdit = (EditText)findViewById(R.id.contact_name);
        phoneEdit = (EditText)findViewById(R.id.phone);
        remarkEdit = (EditText)findViewById(R.id.remarkView);
        priceEdit = (EditText) findViewById(R.id.totalPrice);
        earnestEdit = (EditText) findViewById(R.id.totalEarnest);
        paymentMethodView = (TextView) findViewById(R.id.payment_method);
    
        priceEdit.setText(AppUtils.getPriceFormat().format(totalPrice));
        earnestEdit.setText(AppUtils.getPriceFormat().format(totalEarnest));
        
        // Only the single-date title carries the date; batch mode relies on the summary view for
        // dates.
        if(items==null) {
            title.setText(getResources().getString(R.string.manual_order) + "(" + date + ")");
        } else {
        	title.setText(R.string.batch_manual_order);
        }
        
        // Built once here and not refreshed afterwards.
        batchInfoView.setText(buildBatchInfo());
        
    	navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.setRightBtnText(R.string.save);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);

        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
				// Runs after closeActivity so the closing screen slides out downward while the one
				// beneath stays put.
				overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
			}
		});
        
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOrder();
			}
		});
        
        paymentMethodView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SetManualOrderActivity.this);
				builder.setTitle(R.string.payment_method)
				.setItems(R.array.payment_method, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int id) {
		            	// The tapped index points into the same array the dialog listed, so the
		            	// shown text is exactly what is later submitted as payment_method.
		            	String[] paymentMethod = getResources().getStringArray(R.array.payment_method);
		            	paymentMethodView.setText(paymentMethod[id]);
		            }
		        });
				builder.create();
				builder.show();
			}
		});
        
        orderFromView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SetManualOrderActivity.this);
				builder.setTitle(R.string.order_source)
				.setItems(R.array.order_source, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int id) {
		            	String[] sources = getResources().getStringArray(R.array.order_source);
		            	// The picked text replaces the placeholder, which is what lets
		            	// confirmOrder accept the order source.
		            	orderFromView.setText(sources[id]);
		            }
		        });
				builder.create();
				builder.show();
			}
		});
    }
    
    
	/**
	 * Single date gives "[date]RoomName", or an empty string when room is null. Batch mode gives
	 * one line per day listing only enabled rooms: a day D with rooms A (enabled), B (disabled)
	 * and C (enabled) becomes "[D]A,C\n", and a day with no enabled room is left out.
	 */
	private String buildBatchInfo(){
		StringBuffer sb = new StringBuffer();
		if(items==null) {
			if(room!=null) {
				sb.append("["+date+"]");
				sb.append(room.getName());
			}
		} else for (RoomAvailability item : items) {
		        	
			StringBuffer sb1 = new StringBuffer();
			boolean hasRooms = false;
			
			sb1.append("["+dateFormat.format(item.date)+"]");
			for (RoomBase room : item.rooms) {
				if(room.isEnabled()) {
					sb1.append(room.getRoomName());
					sb1.append(",");
					hasRooms = true;
				}
			}
			
			// replace the trailing comma with a line break
			if(hasRooms) {
				// hasRooms guarantees at least one appended comma, so the last character is always
				// a comma here.
				sb1.replace(sb1.length()-1, sb1.length(), "\n");
				sb.append(sb1.toString());
			}
		}
		Log.d(TAG, "batch info: " + sb.toString());
		return sb.toString();	
	}

    /**
     * The order source view holds placeholder text until a source is picked, so matching that text
     * blocks the save. The name and phone are not checked and may be sent empty.
     */
    void confirmOrder() {
    	String name = nameEdit.getText().toString();
    	String orderFrom = orderFromView.getText().toString();
    	// The toast reuses the placeholder string as the hint.
    	if (orderFrom == null || (orderFrom != null && orderFrom.equals(getResources().getString(R.string.choose_order_source)))) {
    		Toast.makeText(this, R.string.choose_order_source, Toast.LENGTH_SHORT).show();
    		return;
    	}
	
    	String phone = phoneEdit.getText().toString();
    	String remark = remarkEdit.getText().toString();
    	String total = priceEdit.getText().toString();
    	String earnest = earnestEdit.getText().toString();
    	String paymentMethod = paymentMethodView.getText().toString();
    	
    	// the placeholder text means no payment method was chosen
    	if (paymentMethod == null || (paymentMethod != null && paymentMethod.equals(getResources().getString(R.string.choose_payment_method)))) {
    		paymentMethod = "";
    	}
    	
    	// The same handler instance is used whichever branch submitOrder takes.
    	submitOrder(responseHandler, name, orderFrom, phone, remark, total, earnest, paymentMethod);
    }
    
    /**
     * Common fields go in as raw text, including the price and deposit strings. The room-group
     * case sends only the shelf id, and otherwise the date list or the selected goods are added.
     */
    void submitOrder(com.loopj.android.http.JsonHttpResponseHandler responseHandler, String name, String orderFrom, String phone, String remark, String total, String earnest, String paymentMethod) {
		com.loopj.android.http.RequestParams p = new com.loopj.android.http.RequestParams();
		
		if (request == 207) {
			p.put("cmd", "order.submitRoomGroupManualOrder");
		} else {
			p.put("cmd", "order.submitBatchManualOrder");
		}
        p.put("order_from", orderFrom);
		p.put("name", name);
		p.put("phone", phone);
		p.put("remark", remark);
		p.put("total", total);
		p.put("earnest", earnest);
		p.put("payment_method", paymentMethod);
		
		if (roomGroup != null) {
			// The single shelf id of the group; no dates are attached in this branch.
			p.put("room_group_shelf_ids[]", String.valueOf(groupShelfId));
	        ServerApi.postToInnGateway(this, p, this.responseHandler);
		} else {
			JSONArray datesArray = new JSONArray();
			// Example: selectedGoods null and date "D" gives ["D"]; selectedGoods [G1, G2] gives
			// ["G1","G2"] and date is ignored.
			if (selectedGoods!= null && selectedGoods.size()>0) {
				for(String item: selectedGoods) {
					datesArray.put(item);	
				}
			} else {
				datesArray.put(date);	
			}
			
			if (request == 207) {
				// With request 207 and no room group, the selected goods are sent as repeated
				// shelf ids and datesArray is only logged.
				p.put("room_group_shelf_ids[]", (ArrayList)selectedGoods);
			} else {
				p.put("room_goods", datesArray.toString());
			}
			
			Log.d(TAG, "datesArray " + datesArray.toString());

			// Built only for the debug log; the post itself uses the params object.
			String url = com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(ServerApi.getGatewayUrl(), p);
	        Log.d(TAG, "url: " + url);
	        ServerApi.postToInnGateway(this, p, this.responseHandler);
        
		}
    }
    
	/**
	 * onStart and onFinish wrap every request in the loading indicator, so it is dismissed on both
	 * success and failure.
	 */
	com.loopj.android.http.JsonHttpResponseHandler responseHandler = new JsonResponseHandler() {
		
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
				// ret is compared as a string; any other value, such as "500", ends here silently.
				// A missing key throws and lands in the catch with a generic failure toast.
				if("200".equals(response.getString("ret"))) {
					JSONObject data = response.getJSONObject("data");
					final int code = data.getInt("code");
					if(code == 1) {
						Toast.makeText(SetManualOrderActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						
						// Example: launched with from=4, the caller gets 210; with no extra, from
						// is 0 and the caller gets 200.
						if(from==4) {
							setResult(210);
						} else {
							setResult(200);
						}
						
						closeActivity();
					} else {
						 // The server's msg is appended after the localized failure text,
						 // separated by a comma.
						 String errorMessage = data.getString("msg");
						 String errorHint = getResources().getString(R.string.operation_failed)
		                			+ "," + errorMessage;
		                	Toast.makeText(SetManualOrderActivity.this, errorHint, Toast.LENGTH_SHORT).show(); 
					}
				}
			} catch (Exception e) {
				Toast.makeText(SetManualOrderActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();	
				e.printStackTrace();
			}
		}
    };
}
