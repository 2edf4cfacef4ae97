/*
 * Builds an inn record from a JSON object with keys for the address, coordinates, id, phone,
 * photos, available room count, name and price range. fromJson holds every field in a local with a
 * default, reads the keys in a fixed order inside one try, and then passes every local through the
 * setters.
 */
package cn.solviza.inn.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InnInfo {
	private String address;
	private double longitude;
	private String innId;
	private String phone;
	private String photoJson;
	/**
	 * Held as text and read with getString, not with a numeric getter.
	 */
	private String availableRoomCount;
	private String innName;
	private String photo;
	private double maxPrice;
	private double latitude;
	private double minPrice;

	public static InnInfo fromJson(JSONObject jo) {
		InnInfo innInfo = new InnInfo();

		// Defaults for any key that is not reached: text falls back to an empty string and numbers
		// to 0.
		String address = "";
		double longitude = 0;
		String innId = "";
		String phone = "";
		String photoJson = "";
		String availableRoomCount = "";
		double maxPrice = 0;
		String innName = "";
		String photo = "";
		double latitude = 0;
		double minPrice = 0;

		// Reads stop at the first missing or mistyped key, and the exception is dropped without
		// logging, so every key after it keeps its default. For example, if "lon" is absent, the
		// address is kept but the id, phone and all later fields stay empty or 0.
		try {
			address = jo.getString("innadr");
			longitude = jo.getDouble("lon");
			innId = jo.getString("inn_id");
			phone = jo.getString("innphone");
			photoJson = jo.getString("photo_json");
			availableRoomCount = jo.getString("avalibleRoomCount");
			maxPrice = jo.getDouble("maxPrice");
			innName = jo.getString("innname");
			photo = jo.getString("photo");
			latitude = jo.getDouble("lat");
			minPrice = jo.getDouble("minPrice");

		} catch (JSONException e) {
		}

		// The setters run whatever happened above, so a partial parse still returns a populated,
		// non-null object.
		innInfo.setAddress(address);
		innInfo.setLongitude(longitude);
		innInfo.setInnId(innId);
		innInfo.setPhone(phone);
		innInfo.setPhotoJson(photoJson);
		innInfo.setAvailableRoomCount(availableRoomCount);
		innInfo.setMaxPrice(maxPrice);
		innInfo.setInnName(innName);
		innInfo.setPhoto(photo);
		innInfo.setLatitude(latitude);
		innInfo.setMinPrice(minPrice);

		return innInfo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setInnId(String innId) {
		this.innId = innId;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	public void setAvailableRoomCount(String availableRoomCount) {
		this.availableRoomCount = availableRoomCount;
	}

	public void setInnName(String innName) {
		this.innName = innName;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}
}
