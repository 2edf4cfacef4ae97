/*
 * Shows the rooms or room groups that the server reports as free on the dates passed in by the
 * caller, and lets the user toggle them before moving on to order entry. onCreate reads the
 * "dates" and "request" extras, wires the navigation buttons and the list, then calls
 * loadAvailableItems. That method's response handler refills dateGroups in place and notifies the
 * adapter. Child clicks flip each item's enabled flag, which is the only selection state;
 * collectSelectedItems later derives ids and totals from those flags. A request value of 207
 * switches the server command and the parsing to room groups, and adds an overlap check before
 * continuing.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.ItemListAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomAvailability;
import cn.solviza.inn.model.RoomBase;
import cn.solviza.inn.model.RoomBooking;
import cn.solviza.inn.model.RoomGroup;

import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AvailableItemListActivity extends BaseActivity  implements
		OnChildClickListener {
	private static final String logTag = AvailableItemListActivity.class.getSimpleName();
	NavigationBar navigationBar;
	/**
	 * Built in onCreate over dateGroups itself, so the response handler refills that same list
	 * instead of replacing it.
	 */
	private ItemListAdapter adapter;
	
	/**
	 * dateGroups: lists of dates that have at least one avaliable room
	 */
	private List<RoomAvailability>  dateGroups = new ArrayList<RoomAvailability>();  
	
	/**
	 * selected goods
	 */
	private List<RoomBase> selectedItems = new ArrayList<RoomBase>();  
	/**
	 * Sums over every enabled item on every date and is recomputed by collectSelectedItems before
	 * each use; the same room chosen on two dates counts twice.
	 */
	private double totalPrice = 0.0;
	private double totalEarnest = 0.0;
	/**
	 * Goods ids of the enabled items in date order, passed on as the "selectedGoods" extra.
	 */
	private List<String> selectedGoodsIds = new ArrayList<String>();;
    
    private ExpandableListView listView = null;
	/**
	 * Stays null when the "dates" extra is absent, and then loadAvailableItems sends no request.
	 */
	private List<DateTime> selectedDates = null;
    /**
     * 207 selects room-group mode; any other value, including the default 0, selects plain rooms.
     */
    private int requestType = 0;

    /**
     * Produces the day-only text placed in the "dates" request parameter.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    // BatchOrderActivity puts an ArrayList of DateTime here; the cast is unchecked.
	    selectedDates = (List<DateTime>) intent.getSerializableExtra("dates");
	    requestType = intent.getIntExtra("request", 0);
	    Log.d(logTag, "dates: " + selectedDates);
		
		setContentView(R.layout.empty_room_list);
		navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
		navigationBar.getTitleView().setText(R.string.select_room);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.setRightBtnText(R.string.save);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);
		
		navigationBar.getLeftBtn().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				closeActivity();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
			}
			
		});
		
		navigationBar.getRightBtn().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Recomputes ids and totals from the enabled flags, so the empty check and the
				// extras below match the current selection.
				collectSelectedItems();
				Intent intent;
				if(selectedGoodsIds.size() == 0) {
					Toast.makeText(AvailableItemListActivity.this, R.string.please_choose_room, Toast.LENGTH_SHORT).show();
					return;
				} 
				
				// 207 requests room groups instead of rooms
				if(requestType == 207) {
					// ensure group types are acceptable.
					List<List<Room>> rooms = new ArrayList<List<Room>>();
					List<Room> sharedRooms = new ArrayList<Room>();
					for(RoomAvailability group : dateGroups) {
						rooms.clear();
						//find rooms between selected groups, and check if they have duplicate items.
						// Such duplicate items are not allowed.
						for (RoomBase roomBase : group.rooms) {
							if(roomBase.isEnabled()) {
								// in group mode every item is a room group
								rooms.add(((RoomGroup)roomBase).getRooms());
							}
						}
						int len = rooms.size();
						sharedRooms.clear();
						boolean isIntersect = false;
						// Pairs are checked with i<j and j running down from the last group; the
						// first overlapping pair stops both loops, so the message lists only that
						// pair's shared rooms.
						for(int i = 0; i < len && !isIntersect; i++) {
							for(int j=len-1; j > i; j--) {
								List<Room> liRooms = rooms.get(j);
								List<Room> liPrevRooms = rooms.get(i);
								for(Room room : liRooms) {
									for(Room prevRoom : liPrevRooms) {
										if(prevRoom.getId() == room.getId()) {
											sharedRooms.add(prevRoom);
										}
									}
								}
								// sharedRooms is non-empty here only just before the break, so it
								// needs no clearing between pairs.
								if(sharedRooms.size() > 0) {
									isIntersect = true;
									break;
								}
							}
						}
						if(isIntersect) {
							StringBuffer buffer = new StringBuffer();
							buffer.append(getResources().getString(R.string.have_intersection));
							buffer.append(":");
							for (Room room : sharedRooms) {
								buffer.append(room.getName());
								buffer.append(",");
							}
							// Drops the trailing comma; at least one name and comma were appended,
							// because sharedRooms is non-empty here.
							buffer.replace(buffer.length()-1, buffer.length(), "");
							
							Toast.makeText(AvailableItemListActivity.this, buffer.toString(), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				
				intent = new Intent(AvailableItemListActivity.this, SetManualOrderActivity.class);
				// The whole per-date list goes along, unselected items included, with the ids and
				// totals just computed; the cast relies on dateGroups being the ArrayList created
				// above.
				intent.putExtra("items", (Serializable)dateGroups);
			    intent.putStringArrayListExtra("selectedGoods", (ArrayList<String>)selectedGoodsIds);
				intent.putExtra("totalPrice", totalPrice);
				intent.putExtra("totalEarnest", totalEarnest);
				intent.putExtra("request", requestType);
				intent.putExtra("from", 4);
				// The order screen's result returns through onActivityResult with request code
				// 206.
				startActivityForResult(intent, 206);
				Log.d(logTag, "goods count: " + selectedGoodsIds.size());
				Log.d(logTag, "price: " + totalPrice);
				Log.d(logTag, "earnest: " + totalEarnest);
			}
			
		});
		
	    this.listView = (ExpandableListView)this.findViewById(R.id.empty_room_list);
	    adapter = new ItemListAdapter(this, listView, dateGroups);
	    listView.setAdapter(adapter);
	    
	    listView.setOnChildClickListener(this);
	    // kick off load
	    loadAvailableItems();
	   
	}	
	/**
	 * Build request for the selected dates, and issue
	 */
	void loadAvailableItems() {
	    if (selectedDates != null) {
	    	List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		    JSONArray datesArray = new JSONArray();
		    for (DateTime d : selectedDates) {
		    	Date date = CalendarHelper.convertDateTimeToDate(d);
		    	datesArray.put(dateFormat.format(date));
		    }
		    // All dates travel as one value, e.g. two selected days become a two-element JSON
		    // array of yyyy-MM-dd strings.
		    pairs.add(new BasicNameValuePair("dates", datesArray.toString()));
	    	Log.d(logTag, "datesArray " + datesArray.toString());
	    	
	    	if(requestType == 207) {
	    		ServerApi.postCmdToInn(this, "order.getEmptyRoomGroupListByDates", pairs, requestCallback);	
	    	}else {
		    	ServerApi.postCmdToInn(this, "order.getEmptyRoomListByDates", pairs, requestCallback); 
	    	}		    	
	    }
	}
	
	@Override
	protected void onResume() {
		Log.d(logTag, "onResume");
		super.onResume();

	}

	
	com.loopj.android.http.JsonHttpResponseHandler requestCallback = new JsonResponseHandler(){

		@Override
		public void onStart() {
			// The loading indicator stays up for the request's lifetime; onFinish hides it.
			showLoading(getResources().getString(R.string.loading));
		}
		
		@Override
		public void onFinish() {
			dismissLoading();
		}
		
		@Override
		public void onSuccess(final JSONObject ret) {
			super.onSuccess(ret);
			try{
				// Only a "200" ret with data code 1 replaces the list; any other reply keeps the
				// previous list and shows no message.
				if("200".equals(ret.getString("ret"))){
					final JSONObject data = ret.getJSONObject("data");
					if(data.getInt("code") == 1) {
					    JSONArray dates = data.getJSONArray("list");
					    // Cleared before parsing, so if an entry fails to parse, the catch leaves
					    // the entries read so far and the adapter is not notified.
					    dateGroups.clear();
					    
				    	for(int i=0; i<dates.length(); i++){
				    		JSONObject dobj = dates.getJSONObject(i);					    		
				    		
				    		RoomAvailability datebook = new RoomAvailability();
				    		datebook.date = AppUtils.parseDate(dobj.getString("date"), "yyyy-MM-dd");
				    		// Each date entry carries "roomgroups" or "rooms" depending on the
				    		// mode; the RoomGroup objects built here are what the 207 overlap
				    		// check casts back.
				    		if(requestType == 207) {
					    		JSONArray roomgroups = dobj.getJSONArray("roomgroups");
					    		for(int j=0; j<roomgroups.length(); j++){				    			
					    			RoomGroup room = RoomGroup.fromJson(roomgroups.getJSONObject(j));
					    			datebook.rooms.add(room);
					    		}
				    		} else {
					    		JSONArray rooms = dobj.getJSONArray("rooms");
					    		for(int j=0; j<rooms.length(); j++){				    			
					    			RoomBooking room = RoomBooking.fromJson(rooms.getJSONObject(j));
					    			datebook.rooms.add(room);
					    		}
				    		}
				    		dateGroups.add(datebook);
				    	}				    
				    	// notify adapter about the new data.
				    	adapter.notifyDataSetChanged();
					}
				}		
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Rebuilds the rooms of a date from its selected room groups.
	 */
	private void updateGroupSelection(int groupPosition) {
		// Rebuilds group.items from scratch so it lists the rooms of exactly the enabled room
		// groups of that date; entries that are not RoomGroup instances contribute nothing.
		RoomAvailability group = (RoomAvailability)adapter.getGroup(groupPosition);
		group.items.clear();
		for (RoomBase roomBase : group.rooms) {
			if(roomBase instanceof RoomGroup && roomBase.isEnabled()){
				group.items.addAll(((RoomGroup) roomBase).getRooms());
			}
		}
	}
	
	/**
	 * toggle the selection of the clicked item
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		RoomBase r = (RoomBase)adapter.getChild(groupPosition, childPosition);
		// The flag is read later by collectSelectedItems and by the overlap check.
		r.setEnabled(!r.isEnabled());
		updateGroupSelection(groupPosition);
		adapter.notifyDataSetChanged();
		// Returning true marks the click as handled.
		return true;
	}

	
	
	/**
	 * Collects the selected items, their goods ids and their total price and earnest.
	 * @return the selected items
	 */
	public List<RoomBase> collectSelectedItems() {
		// Everything is reset first, so repeated calls don't accumulate. Example: two enabled
		// items priced 100 and 150 with earnest 20 and 30 give totalPrice 250, totalEarnest 50 and
		// two goods ids.
		selectedItems.clear();
		selectedGoodsIds.clear();
		totalPrice = 0;
		totalEarnest = 0;
		for (RoomAvailability group : dateGroups) {
	    	for (RoomBase roomBase : group.rooms) {
	    		if(roomBase.isEnabled()) {
	    			totalPrice += roomBase.getPrice();
	    			totalEarnest += roomBase.getEarnest();
	    			selectedGoodsIds.add(roomBase.getGoodsId());
	    			selectedItems.add(roomBase);
	    			
	    		}		    		
	    	}
		}		
		return selectedItems;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(logTag, "requestCode,resultCode: " + requestCode + "," + resultCode);
		// Result 210 is forwarded unchanged to this screen's caller, which BatchOrderActivity
		// turns into 212; any other result keeps this screen open.
		if(resultCode == 210) {
			setResult(210);
			closeActivity();			
		}
	}


}
