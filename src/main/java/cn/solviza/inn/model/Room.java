/*
 * Represents a room with a price, inn name, type id, image entries and one flag per known device,
 * built from JSON in several shapes. fromIdJson, fromRoidJson and fromPriceJson read the
 * thumbnail, name and description; they differ in which key holds the id and in whether "money" is
 * read. fillFromJson adds devices, images, inn name and type id to an existing room, and
 * fromFullJson chains fromPriceJson and fillFromJson. Device flags are positional: index i refers
 * to entry i of YLQApp.devices.
 */
package cn.solviza.inn.model;

import android.util.Log;

import cn.solviza.inn.YLQApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room extends RoomInfo implements Serializable{
	private double price = 0;
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setInnName(String innName) {
		this.innName = innName;
	}

	private String innName = "";
	
	
	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	private long typeId = 0;
	
	private List<HashMap<String, String>> images = new ArrayList<HashMap<String, String>>();
	public List<HashMap<String, String>> getImages() {
		return images;
	}

	public boolean[] getDevices() {
		return devices;
	}

	/**
	 * The length is fixed at the size YLQApp.devices had when the room was created, and
	 * fillFromJson indexes the array by position in that list.
	 */
	private boolean[] devices = new boolean[YLQApp.devices.size()];

	public static Room fromIdJson(JSONObject jo) {
		Room room = new Room();
		long id = 0;
		String thumbnail = "";
		String description = "";
		String name = "";

		try {
			id = jo.getLong("id");
			thumbnail = jo.getString("thumbnail");
			name = jo.getString("roname");
			description = jo.getString("description");
		} catch (JSONException e) {
			// A failed read is only logged; keys after it keep their defaults.
			Log.d("Room", e.toString());
		}

		room.setId(id);
		room.setThumbnail(thumbnail);
		room.setName(name);
		room.setDescription(description);

		return room;
	}	
	
	/**
	 * Same as fromIdJson, except that the id comes from "roid".
	 */
	public static Room fromRoidJson(JSONObject jo) {
		Room room = new Room();
		long id = 0;
		String thumbnail = "";
		String description = "";
		String name = "";

		try {
			id = jo.getLong("roid");
			thumbnail = jo.getString("thumbnail");
			name = jo.getString("roname");
			description = jo.getString("description");
		} catch (JSONException e) {
			Log.d("Room", e.toString());
		}

		room.setId(id);
		room.setThumbnail(thumbnail);
		room.setName(name);
		room.setDescription(description);

		return room;
	}


	public static Room fromPriceJson(JSONObject jo) {
		Room room = new Room();

		double price = 0;
		long id = 0;
		String thumbnail = "";
		String description = "";
		String name = "";

		try {
			price = jo.getDouble("money");
			id = jo.getLong("roid");
			thumbnail = jo.getString("thumbnail");
			name = jo.getString("roname");
			description = jo.getString("description");
		} catch (JSONException e) {
			Log.d("Room", e.toString());
		}

		room.setPrice(price);
		room.setId(id);
		room.setThumbnail(thumbnail);
		room.setName(name);
		room.setDescription(description);

		return room;
	}

	public static void fillFromJson(Room room, JSONObject jo) {
		try{
			// If "devices" is missing, the exception skips the reset below, so the flags keep
			// whatever they held.
			JSONObject jDevices = jo.getJSONObject("devices");
			for (int i = 0; i < room.getDevices().length;i++){
				room.getDevices()[i] = false;
			}
			
			// Only the keys of "devices" are used; their values are ignored. Each key marks every
			// position whose name equals it: with device names [a, b, c] and the single key b, the
			// flags become [false, true, false].
			Iterator it = jDevices.keys();
			while(it.hasNext()){
				String device = it.next().toString();
				int pos = 0;
				for (BasicNameValuePair item : YLQApp.devices) {
					if(item.getName().equals(device)){
						Log.d("Room", "found one in pos" + pos);
						room.getDevices()[pos] = true;
					}
					pos ++;
				}
			}
			
		}catch(JSONException e){
			
		}
		
		try{
			// Each image object is split into one single-entry map per key, and these are appended
			// without clearing the list, so filling the same room twice duplicates the entries.
			JSONArray jImages = jo.getJSONArray("images");
			for (int i = 0; i < jImages.length(); ++i){
				JSONObject individual = jImages.getJSONObject(i);
				Iterator it = individual.keys();
				while(it.hasNext()){
					String key = it.next().toString();
					String value = individual.getString(key);
					HashMap<String,String> resource = new HashMap<String,String>();
					resource.put(key, value);
					room.getImages().add(resource);
				}
			}
			
		}catch(JSONException e){
			
		}
		
		String innName ="";
		long typeId = 0;
		
		// A missing "innname" also skips "typeid", leaving typeId 0 and innName empty.
		try{
			innName = jo.getString("innname");
			typeId = jo.getLong("typeid");
		}catch(JSONException e){
			
		}
		
		room.setTypeId(typeId);
		room.setInnName(innName);
	}
	
	public static Room fromFullJson(JSONObject jo){
		Room room = fromPriceJson(jo);
		fillFromJson(room,jo);
		return room;
	}

}
