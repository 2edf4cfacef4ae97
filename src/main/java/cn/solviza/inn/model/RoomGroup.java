package cn.solviza.inn.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomGroup extends RoomBase {

	private ArrayList<Room> rooms = new ArrayList<Room>();
	
	public static RoomGroup fromJson(JSONObject jo) {
		RoomGroup roomG = new RoomGroup();
		String rid = "";
		String rn = "";
		String gid = "";
		double gp = 0;
		double ep = 0;
		
		try {
			rid = jo.getString("room_group_id");
			
			roomG.getRooms().clear();
			try {
				JSONArray ja = jo.getJSONArray("rooms");
				for (int i=0;i<ja.length();i++){
					JSONObject r = ja.getJSONObject(i);
					long ri = r.getLong("id");
					String rn1 = r.getString("name");
					Room rn2 = new Room();
					rn2.setId(ri);
					rn2.setName(rn1);
					roomG.getRooms().add(rn2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				JSONArray ja = jo.getJSONArray("room_list");
				
				Log.d("AvailableGroup", "get room_list " + ja.length());
				for (int i=0;i<ja.length();i++){
					JSONObject r = ja.getJSONObject(i);
					long ri = r.getLong("room_id");
					String rn1 = r.getString("room_name");
					Room rn2 = new Room();
					rn2.setId(ri);
					rn2.setName(rn1);
					roomG.getRooms().add(rn2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			rn = jo.getString("room_group_name");
			
			gid = jo.getString("shelf_id");
			gp = jo.getDouble("price");
			ep = jo.getDouble("earnest");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		roomG.setRoomId(rid);
		roomG.setRoomName(rn);
		roomG.setGoodsId(gid);
		roomG.setPrice(gp);
		roomG.setEarnest(ep);
		
		
		return roomG;	
	}

	public ArrayList<Room> getRooms() {
		return rooms;
	}
}
