/*
 * Describes a named room group with an owner id, price, earnest, status, creation time and member
 * room ids, built from JSON by fromJson. The scalar fields go through locals and are set after the
 * try, while room ids are appended to the group directly during parsing.
 */
package cn.solviza.inn.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomGroupInfo extends RoomInfo implements Serializable {
	private String userId;
	private double price;
	private double earnest;
	private int status;
	private String createTime;

	private ArrayList<Long> roomIds = new ArrayList<Long>();

	public static RoomGroupInfo fromJson(JSONObject jo) {
		RoomGroupInfo roomGroup = new RoomGroupInfo();

		long id = 0;
		String userId = "";
		String name = "";
		String description = "";
		double price = 0;
		double earnest = 0;
		String thumbnail = "";
		int status = 0;
		String createTime ="";
		
		try {
			id = jo.getLong("id");
			userId = jo.getString("user_id");
			name = jo.getString("room_group_name");
			description = jo.getString("description");
			price = jo.getDouble("price");
			earnest = jo.getDouble("earnest");
			thumbnail = jo.getString("thumbnail");
			status = jo.getInt("status");
			createTime = jo.getString("create_time");

			// Ids arrive as strings and are converted with Long.valueOf. A non-numeric entry
			// throws NumberFormatException, which the JSONException handler does not catch, so it
			// propagates out of fromJson.
			JSONArray roomIds = jo.getJSONArray("room_id");

			for (int i = 0; i < roomIds.length(); ++i) {
				String tmpId = roomIds.getString(i);
				Long roomId = Long.valueOf(tmpId);
				roomGroup.getRoomIds().add(roomId);
			}

		} catch (JSONException e) {
		}

		// A missing key is dropped silently. Because "room_id" is read last, any earlier failure
		// leaves the id list empty while the setters still run.
		roomGroup.setId(id);
		roomGroup.setUserId(userId);
		roomGroup.setName(name);
		roomGroup.setDescription(description);
		roomGroup.setPrice(price);
		roomGroup.setEarnest(earnest);
		roomGroup.setThumbnail(thumbnail);
		roomGroup.setStatus(status);
		roomGroup.setCreateTime(createTime);

		return roomGroup;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setEarnest(double earnest) {
		this.earnest = earnest;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public ArrayList<Long> getRoomIds() {
		return roomIds;
	}
}
