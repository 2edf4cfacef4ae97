/*
 * Parses one room group from JSON into a RoomGroup, collecting its rooms and passing id, name,
 * goods id, price and earnest to setters it inherits.
 */
package cn.solviza.inn.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomGroup extends RoomBase {

	private ArrayList<Room> rooms = new ArrayList<Room>();
	
	public static RoomGroup fromJson(JSONObject jo) {
		RoomGroup roomGroup = new RoomGroup();
		String roomId = "";
		String roomName = "";
		String goodsId = "";
		double price = 0;
		double earnest = 0;
		
		// Any failure in this outer block skips the reads after it; for example, a missing
		// "room_group_name" leaves goodsId "", price 0 and earnest 0, which still reach the
		// setters below.
		try {
			roomId = jo.getString("room_group_id");
			
			roomGroup.getRooms().clear();
			try {
				// Rooms from "rooms" (keys id/name) and from "room_list" (keys room_id/room_name)
				// are appended to one list; each array has its own catch, so a bad entry stops
				// only its own loop and keeps the rooms already added.
				JSONArray ja = jo.getJSONArray("rooms");
				for (int i=0;i<ja.length();i++){
					JSONObject r = ja.getJSONObject(i);
					long id = r.getLong("id");
					String name = r.getString("name");
					Room room = new Room();
					room.setId(id);
					room.setName(name);
					roomGroup.getRooms().add(room);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				JSONArray ja = jo.getJSONArray("room_list");
				
				Log.d("AvailableGroup", "get room_list " + ja.length());
				for (int i=0;i<ja.length();i++){
					JSONObject r = ja.getJSONObject(i);
					long id = r.getLong("room_id");
					String name = r.getString("room_name");
					Room room = new Room();
					room.setId(id);
					room.setName(name);
					roomGroup.getRooms().add(room);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			roomName = jo.getString("room_group_name");
			
			goodsId = jo.getString("shelf_id");
			price = jo.getDouble("price");
			earnest = jo.getDouble("earnest");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		roomGroup.setRoomId(roomId);
		roomGroup.setRoomName(roomName);
		roomGroup.setGoodsId(goodsId);
		roomGroup.setPrice(price);
		roomGroup.setEarnest(earnest);
		
		
		return roomGroup;	
	}

	/**
	 * Returns the live list, so changes made by callers alter this group.
	 */
	public ArrayList<Room> getRooms() {
		return rooms;
	}
}
