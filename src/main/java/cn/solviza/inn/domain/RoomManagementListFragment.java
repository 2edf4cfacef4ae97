/*
 * Shows the inn's rooms, or its room groups, in a pull-to-refresh list loaded from the server. A
 * pair of tabs switches viewMode between the two. Switching to the other tab, every resume and
 * every pull reload the list through one shared response handler, which rebuilds the shared rooms
 * list in place. Launch extras decide whether the screen manages rooms or, when "from" is 3, picks
 * a room for a manual order; that mode hides the batch-order button and forwards the order data
 * when a room is opened. Tapping an item opens room status or group status, chosen by the item's
 * runtime type.
 */
package cn.solviza.inn.domain;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.RoomAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.common.SlidingMenuActivity;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomGroupInfo;
import cn.solviza.inn.model.RoomInfo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间管理列表界面
 */
public class RoomManagementListFragment extends MainFragment implements AdapterView.OnItemClickListener{

	PullToRefreshListView refreshListView;
	RoomAdapter roomListAdapter;
	/**
	 * Shared with the adapter and the response handler. It holds Room objects in room mode and
	 * RoomGroupInfo objects in group mode, and is cleared and refilled on every response.
	 */
	List<RoomInfo> rooms = new ArrayList<RoomInfo>();
	private int pageNumber = 1;
	Button manualOrderButton;
	Dialog helpDialog;
	private static final String TAG = RoomManagementListFragment.class.getSimpleName();
	TextView titleView;
	NavigationBar navigationBar;
	/**
	 * Read from the launch intent and passed on only in choose-room mode.
	 */
	List<Date> orderDates;
	private int fromSource = 0;// 0:房间管理; 3:手动订房选择房间
	private long orderId = 0;
	private long roomId = 0;
	private final int modeRoom = 1;
	private final int modeGroup = 2;
	/**
	 * Starts in room mode. Both loadRoomList and onSuccess read this to pick the server command
	 * and the JSON array to parse.
	 */
	private int viewMode = modeRoom;
	private TextView leftTabView;
	private TextView rightTabView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        // Defaults to 0, which is plain room management, when the extra is absent.
        fromSource = intent.getIntExtra("from", 0);
        // Unchecked cast; the value is null when the caller sent no "orderdates" extra.
        orderDates = (List<Date>) intent.getSerializableExtra("orderdates");
        orderId = intent.getLongExtra("order_id", 0);
        Log.v(TAG, "room id: " + roomId + " from: " + fromSource + " order_id: " + orderId);
        Log.d(TAG, "dates: " + orderDates);
        // The dialog is built here so that it already exists when the first room-list response
        // wants to show it.
        initHelpDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
	    	View layout = inflater.inflate(R.layout.room_management_listview, container, false);
	    	navigationBar = (NavigationBar) layout.findViewById(R.id.navigation_bar);
    		refreshListView = (PullToRefreshListView) layout.findViewById(R.id.pull_to_refresh_view);
    		manualOrderButton = (Button) layout.findViewById(R.id.manual_order);
            leftTabView = (TextView) layout.findViewById(R.id.nav_top_left);
            rightTabView = (TextView) layout.findViewById(R.id.nav_top_right);

	    	titleView = navigationBar.getTitleView();
	    	// In choose-room mode the title is replaced before configureNavBar is called on the
	    	// bar.
	    	if(fromSource == 3) {
	    		titleView.setText(R.string.choose_room);
	    	}
	    	configureNavBar(navigationBar);
	    	
	    	navigationBar.setRightBtnText(R.string.add);
	    	navigationBar.getRightBtn().setVisibility(View.VISIBLE);
	    	navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "onClick");
					// The add button follows the current tab. Room mode opens the room editor with
					// the current list size; group mode opens the group form with request code 1.
					// Either way the list reloads through onResume on return.
					if(viewMode == modeRoom) {
						Intent intent = new Intent(getActivity(), EditRoomActivity.class);
						intent.putExtra("room_id", roomId);
						intent.putExtra("room_count", rooms.size());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					} else {
						Intent intent = new Intent(getActivity(), AddGroupActivity.class);
						startActivityForResult(intent, 1);
						getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					}
				}
			});
	    	
	    	// The adapter wraps this same list object, so the handler must change it in place and
	    	// call notifyDataSetChanged rather than assign a new list.
	    	roomListAdapter = new RoomAdapter(getActivity(), rooms);
	    	refreshListView.setAdapter(roomListAdapter);
	    	// Only pull-from-top refresh is enabled; there is no load-more at the bottom.
	    	refreshListView.setMode(Mode.PULL_FROM_START);
	        refreshListView.setOnItemClickListener(this);
	        refreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Do work to refresh the list here.
					String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					loadRoomList();
				}
			});
	        if(fromSource == 3) {// 只能选择单个房间模式
	        	manualOrderButton.setVisibility(View.GONE);
	        } else {
	            manualOrderButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    // In group mode the list holds groups, so this check then counts groups
	                    // rather than rooms.
	                    if(rooms.size() == 0) {
	                        Toast.makeText(getActivity(), R.string.no_room_please_add_room, Toast.LENGTH_SHORT).show();
	                    } else {
		                    Intent intent = new Intent(getActivity(), BatchOrderActivity.class);
		                    intent.putExtra("from", 4);
		                    // The same code, 205 for rooms or 207 for groups, is sent both as the
		                    // "request" extra and as the request code.
		                    if(viewMode == modeRoom) {
                                intent.putExtra("request", 205); // 按房间选择
		                        startActivityForResult(intent, 205);
		                    } else {
                                intent.putExtra("request", 207); // 按房间组选择
		                        startActivityForResult(intent, 207);
		                    }
		                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	                    }
	                }
	            });
	        }
	        // The initial tab styling follows viewMode. A view recreated for the same fragment
	        // therefore shows the tab chosen earlier.
	        if(viewMode == modeRoom) {
	            leftTabView.setBackgroundResource(R.drawable.top_bar_left_btn_s);
	            rightTabView.setBackgroundResource(R.drawable.top_bar_right_btn_n);
	            leftTabView.setTextColor(getResources().getColor(R.color.text_selected));
	            rightTabView.setTextColor(getResources().getColor(R.color.text_normal));
	        } else {
	            leftTabView.setBackgroundResource(R.drawable.top_bar_left_btn_n);
	            rightTabView.setBackgroundResource(R.drawable.top_bar_right_btn_s);
	            leftTabView.setTextColor(getResources().getColor(R.color.text_normal));
	            rightTabView.setTextColor(getResources().getColor(R.color.text_selected));
	        }
	        leftTabView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                // Acts only when leaving group mode, so tapping the active tab does nothing.
	                // viewMode must change before loadRoomList, since both the request and the
	                // parsing read it.
	                if(viewMode == modeGroup) {
	                    leftTabView.setBackgroundResource(R.drawable.top_bar_left_btn_s);
	                    rightTabView.setBackgroundResource(R.drawable.top_bar_right_btn_n);
	                    leftTabView.setTextColor(getResources().getColor(R.color.text_selected));
	                    rightTabView.setTextColor(getResources().getColor(R.color.text_normal));
	                    viewMode = modeRoom;
	                    loadRoomList();
	                }
	            }
	        });
	        rightTabView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                // Mirror of the left tab: switches to group mode and reloads only when room
	                // mode is active.
	                if(viewMode == modeRoom) {
	                    leftTabView.setBackgroundResource(R.drawable.top_bar_left_btn_n);
	                    rightTabView.setBackgroundResource(R.drawable.top_bar_right_btn_s);
	                    leftTabView.setTextColor(getResources().getColor(R.color.text_normal));
	                    rightTabView.setTextColor(getResources().getColor(R.color.text_selected));
	                    viewMode = modeGroup;
	                    loadRoomList();
	                }
	            }
	        });
	        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    	// Reloads on every resume, which also refreshes the list after returning from the edit,
    	// add-group and batch-order screens.
    	loadRoomList();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Closes the help layer so it does not stay over the screen while the fragment is paused.
        if(helpDialog != null) {
        	helpDialog.dismiss();
        }
    }
    
    /**
     * Needs getActivity() to be non-null, which holds because it runs from onCreate. The close
     * button only hides the dialog; it is reused on later empty results.
     */
    void initHelpDialog() {
    	helpDialog = new Dialog(getActivity(), R.style.Transparent);
		helpDialog.setContentView(R.layout.add_room_help_layer);
		Button closeButton = (Button) helpDialog.findViewById(R.id.rightBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpDialog.dismiss();
			}
		});
    }
    
    void loadRoomList() {
    	// Both commands send no parameters and share requestHandler. The mode at response time
    	// decides how the reply is read.
    	if(modeRoom == viewMode) {
    		ServerApi.postCmdToInn(getActivity(), "inn.getRoomList",null, requestHandler);
    	} else {
    		ServerApi.postCmdToInn(getActivity(), "inn.getRoomGroupList",null, requestHandler);
    	}
    }
    
    /**
     * A single handler instance serves every request. onStart casts the activity without a null
     * check, while onFinish tolerates a detached activity. onFinish always ends the refresh
     * animation, even for loads not started by a pull.
     */
    com.loopj.android.http.JsonHttpResponseHandler requestHandler = new JsonResponseHandler() {

		@Override
    	public void onStart() {
    		SlidingMenuActivity activity = (SlidingMenuActivity) getActivity();
    		activity.showLoading(getResources().getString(R.string.loading));
    	}
    	
		@Override
		public void onFinish() {
			SlidingMenuActivity activity = (SlidingMenuActivity) getActivity();
			if (activity != null) {
				activity.dismissLoading();
			}
			refreshListView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject responseData) {
			super.onSuccess(responseData);
			JSONObject dataJson;
			try {
				// Success needs ret to be the string "200" and data.code to be 1. Any other reply,
				// for example ret "500" or code 0, or a JSON error, empties the list so earlier
				// items do not linger.
				if("200".equals(responseData.getString("ret"))) {
					dataJson = responseData.getJSONObject("data");
		            if(dataJson.getInt("code") == 1) {
		            	rooms.clear();
		            	if(modeRoom == viewMode) {
			            	JSONArray roomArray = dataJson.getJSONArray("roomlist");
		                	for (int i = 0; i < roomArray.length(); i++) {
		                		JSONObject roomJson = roomArray.getJSONObject(i);
		                		// Each room entry is built with Room.fromPriceJson, in server
		                		// order.
		                		Room room = Room.fromPriceJson(roomJson);
		                		rooms.add(room);
		                	}
			                roomListAdapter.notifyDataSetChanged();
			                // The add-room help layer appears only after a successful room-mode
			                // reply with no rooms, never for an empty group list or a failed
			                // request.
			                if(rooms.size() <= 0) {
			                	helpDialog.show();
			                }
		            	} else {
		            		JSONArray groupArray = dataJson.getJSONArray("list");
		            		for (int i = 0; i < groupArray.length(); i++) {
		            			JSONObject groupJson = groupArray.getJSONObject(i);
		            			RoomGroupInfo group = RoomGroupInfo.fromJson(groupJson);
		                		rooms.add(group);
		                	}
			                roomListAdapter.notifyDataSetChanged();
		            	}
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
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Log.d(TAG, "onItemClick: " + id);
        // Position 0 of the pull-to-refresh list is its header, so adapter data starts at position
        // 1. Tapping position 1 reads rooms[0].
        RoomInfo room = rooms.get(position-1);
        // Rooms go to room status; anything else is treated as a group. Only in choose-room mode
        // is the result requested, with code 1, and the order data forwarded.
        if(room instanceof Room) {
        	Intent intent = new Intent(getActivity(), RoomStatusActivity.class);
            intent.putExtra("room", room);
            if(fromSource == 3) {
            	intent.putExtra("from", fromSource);
            	intent.putExtra("order_id", orderId);
            	intent.putExtra("room_id", roomId);
            	// The cast is needed because putExtra takes a Serializable and the field is typed
            	// as List. The list came from getSerializableExtra, so it is serializable when
            	// present.
            	intent.putExtra("orderdates", (Serializable) orderDates);
            	startActivityForResult(intent, 1);
            } else {
            	startActivity(intent);
            }
        } else {
        	Intent intent = new Intent(getActivity(), GroupStatusActivity.class);
            intent.putExtra("group",room);
            startActivity(intent);
        }
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results from the edit, group and batch screens are only logged; the refresh happens in
    	// onResume.
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d(TAG, "resultCode: " + resultCode);
    }
}
