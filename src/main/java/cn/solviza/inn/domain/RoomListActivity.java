/*
 * Lets the user pick rooms from the inn's room list and returns the choice to the caller. onCreate
 * reads the origin page, order dates and previously chosen rooms from the intent, then initViews
 * wires the navigation bar and starts the load. roomListCallback rebuilds the shared rooms list
 * and marks rooms whose ids match a preselected room. Row taps toggle a room's selection. Done
 * returns the selected rooms with result code 214, or shows a prompt if none is selected.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.CheckGroupAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = RoomManagementListFragment.class.getSimpleName();

	ListView roomListView;
	NavigationBar navigationBar;

	/**
	 * The adapter renders the rooms list; selection state is stored on each RoomInfo, not in the
	 * adapter.
	 */
	CheckGroupAdapter	roomListAdapter;
	List<RoomInfo> rooms = new ArrayList<RoomInfo>();

	List<RoomInfo>  selectedRooms = new ArrayList<RoomInfo>();
	/**
	 * Rooms chosen earlier, from the "list" extra; when this is null, the callback never calls
	 * setSelected on loaded rooms.
	 */
	List<RoomInfo>  preselectedRooms = null;
	List<Date>  orderDates;

	private int listMode = 1;
	
	private int fromPage = 0;
	private long orderId = 0;
	private long roomId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_listview);
		
		Intent intent = getIntent();
		fromPage = intent.getIntExtra("from", 0);
		// Unchecked casts: the extras must hold serialized lists of these element types.
		orderDates  = (List<Date>) intent.getSerializableExtra("orderdates");
		preselectedRooms = (List<RoomInfo>) intent.getSerializableExtra("list");
		orderId = intent.getIntExtra("order_id", 0);

		Log.v(TAG, "room id: "+roomId+" from: "+fromPage+" order_id: "+orderId);
		Log.d(TAG, "dates: "+orderDates);

		initViews();
	}

	void initViews() {
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		roomListView = (ListView) findViewById(R.id.listView);
	
		navigationBar.getTitleView().setText(R.string.choose_room);

		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		navigationBar.setRightBtnText(R.string.done);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);
		navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick");							
				// The selection is rebuilt from scratch on each tap, so rooms deselected since an
				// earlier tap drop out.
				selectedRooms.clear();
				for (RoomInfo roomInfo : rooms) {
					if (roomInfo.isSelected()) {
						selectedRooms.add(roomInfo); 
					}
				}
				if (selectedRooms.size() == 0) {
					Toast.makeText(RoomListActivity.this, R.string.please_choose_room,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent data = new Intent();                  
				    // The list is passed as Serializable, so its elements must be serializable
				    // too.
				    data.putExtra("selected_rooms", (Serializable) selectedRooms);
					setResult(214, data);
					closeActivity();
				}								
			}
		});
		roomListAdapter = new CheckGroupAdapter(this, rooms);
		roomListView.setAdapter(roomListAdapter);

		roomListView.setOnItemClickListener(this);	

		loadRoomList();
	}

	@Override
	public void onResume() {
		super.onResume();		
	}
	@Override
	public void onPause() {
		super.onPause();	
		Log.d(TAG, "onPause");
	}

	void loadRoomList() {
		// The command is posted with no extra parameters, and roomListCallback handles the
		// response.
		ServerApi.postCmdToInn(this, "inn.getRoomList", null, roomListCallback);
	}

	com.loopj.android.http.JsonHttpResponseHandler roomListCallback = new JsonResponseHandler() {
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

					int code = data.getInt("code");
					// A code other than 1, a ret other than "200" or a JSON error all leave the
					// list empty.
					if (code == 1) {
						JSONArray list = data.getJSONArray("roomlist");
						rooms.clear();
						for (int i = 0; i < list.length(); i++) {
							JSONObject jsonItem = list.getJSONObject(i);
							Room room = Room.fromPriceJson(jsonItem);
							if (preselectedRooms != null) {
								// For example, with preselected ids 3 and 7, rooms 3 and 7 are
								// checked and all other rooms are explicitly unchecked.
								boolean selected =false;
								for (RoomInfo preselected: preselectedRooms) {
									if(preselected.getId() == room.getId()) {
										selected = true;
									}
								}
								room.setSelected(selected);
							}
							rooms.add(room);
						}

						roomListAdapter.notifyDataSetChanged();
					} else {
						rooms.clear();
						roomListAdapter.notifyDataSetChanged();
					}
				} else {
					rooms.clear();
					roomListAdapter.notifyDataSetChanged();					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
				rooms.clear();
				roomListAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.d(TAG, "onItemClick: " + id);
		// The cast assumes the adapter's items are Room instances; the tap flips that room's flag
		// and redraws the list.
		Room roomItem = (Room) roomListAdapter.getItem(position);
		roomItem.setSelected(!roomItem.isSelected());

		roomListAdapter.notifyDataSetChanged();
	}
}
