/*
 * A post with text, address, coordinates, background music, visibility and comment flags, and
 * lists of photos and tags. It converts to and from a Parcel and JSON. The Parcel constructor
 * mirrors writeToParcel field by field and ends with the two typed lists, which rely on
 * QuanquanPhoto.CREATOR and QuanquanTag.CREATOR. fromJson and toJson use snake_case keys and pass
 * each photo and tag through its own fromJson or toJson.
 */
package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 冒泡贴（圈圈）
 */
public class Quanquan implements Parcelable
{
	/**
	 * 冒泡贴ID
	 */
	public long id = 0;

	/**
	 * 标题
	 */
	public String title = "";

	/**
	 * 内容
	 */
	public String content = "";

	/**
	 * 地址
	 */
	public String address = "";

	/**
	 * 经度
	 */
	public double longitude = 0;

	/**
	 * 纬度
	 */
	public double latitude = 0;

	/**
	 * 背景音乐
	 */
	public long musicId = 0;

	/**
	 * musicName and musicUrl go with musicId; when the keys are absent, fromJson leaves them "",
	 * "" and 0.
	 */
	public String musicName = "";

	public String musicUrl = "";

	/**
	 * 是否公开（1 公开）
	 */
	public int openToView = 1;

	/**
	 * 是否允许评论（1 允许）
	 */
	public int allowComments = 1;

	/**
	 * 创建时间
	 */
	public String createTime = "";

	/**
	 * 照片
	 */
	public List<QuanquanPhoto> photos = new ArrayList<QuanquanPhoto>();

	/**
	 * 标签
	 */
	public List<QuanquanTag> tags = new ArrayList<QuanquanTag>();

	/**
	 * The field initialisers give non-null lists and both flags set to 1 before any body runs, so
	 * fromJson and the Parcel constructor can add to photos and tags at once.
	 */
	public Quanquan()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * readTypedList fills the lists created by the field initialisers, so they are never null here
	 * and start empty.
	 */
	private Quanquan(Parcel in)
	{
		this.id = in.readLong();
		this.title = in.readString();
		this.content = in.readString();
		this.address = in.readString();
		this.longitude = in.readDouble();
		this.latitude = in.readDouble();
		this.musicId = in.readLong();
		this.musicName = in.readString();
		this.musicUrl = in.readString();
		this.openToView = in.readInt();
		this.allowComments = in.readInt();
		this.createTime = in.readString();
		// The photos come before the tags, in the same order writeToParcel writes them; swapping
		// the two lists on one side would make each be read with the wrong CREATOR.
		in.readTypedList(this.photos, QuanquanPhoto.CREATOR);
		in.readTypedList(this.tags, QuanquanTag.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.address);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.latitude);
		dest.writeLong(this.musicId);
		dest.writeString(this.musicName);
		dest.writeString(this.musicUrl);
		dest.writeInt(this.openToView);
		dest.writeInt(this.allowComments);
		dest.writeString(this.createTime);
		dest.writeTypedList(this.photos);
		dest.writeTypedList(this.tags);
	}

	public static final Parcelable.Creator<Quanquan> CREATOR = new Creator<Quanquan>() {
		@Override
		public Quanquan createFromParcel(Parcel source) {
			return new Quanquan(source);
		}

		@Override
		public Quanquan[] newArray(int size) {
			return new Quanquan[size];
		}
	};

	/**
	 * Missing strings give "", missing id and music_id give 0, and missing coordinates give 0.
	 */
	public static Quanquan fromJson(JSONObject obj) {
		Quanquan quanquan = new Quanquan();

		quanquan.id = obj.optLong("id");
		quanquan.title = obj.optString("title");
		quanquan.content = obj.optString("content");
		quanquan.address = obj.optString("address");
		quanquan.longitude = obj.optDouble("longitude", 0);
		quanquan.latitude = obj.optDouble("latitude", 0);
		quanquan.musicId = obj.optLong("music_id");
		quanquan.musicName = obj.optString("music_name");
		quanquan.musicUrl = obj.optString("music_url");
		// The fallback of 1 keeps an absent flag at the field default, so a post without
		// open_to_view counts as open; plain optInt would give 0 instead.
		quanquan.openToView = obj.optInt("open_to_view", 1);
		quanquan.allowComments = obj.optInt("allow_comments", 1);
		quanquan.createTime = obj.optString("create_time");

		JSONArray photoArray = obj.optJSONArray("photos");
		if (photoArray != null) {
			for (int i = 0; i < photoArray.length(); i++) {
				// Array entries that are not JSON objects, such as a number or null, are skipped,
				// so one bad entry does not stop the rest of the list from loading.
				JSONObject photo = photoArray.optJSONObject(i);
				if (photo != null) {
					quanquan.photos.add(QuanquanPhoto.fromJson(photo));
				}
			}
		}

		JSONArray tagArray = obj.optJSONArray("tags");
		if (tagArray != null) {
			for (int i = 0; i < tagArray.length(); i++) {
				JSONObject tag = tagArray.optJSONObject(i);
				if (tag != null) {
					quanquan.tags.add(QuanquanTag.fromJson(tag));
				}
			}
		}

		return quanquan;
	}

	/**
	 * Both arrays are written even when empty, so fromJson on the result gets the same lists back.
	 * A NaN or infinite coordinate makes put throw; the exception is logged and the keys from that
	 * point on are missing.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", this.id);
			obj.put("title", this.title);
			obj.put("content", this.content);
			obj.put("address", this.address);
			obj.put("longitude", this.longitude);
			obj.put("latitude", this.latitude);
			obj.put("music_id", this.musicId);
			obj.put("music_name", this.musicName);
			obj.put("music_url", this.musicUrl);
			obj.put("open_to_view", this.openToView);
			obj.put("allow_comments", this.allowComments);
			obj.put("create_time", this.createTime);
			JSONArray photoArray = new JSONArray();
			for (QuanquanPhoto photo : this.photos) {
				photoArray.put(photo.toJson());
			}
			obj.put("photos", photoArray);
			JSONArray tagArray = new JSONArray();
			for (QuanquanTag tag : this.tags) {
				tagArray.put(tag.toJson());
			}
			obj.put("tags", tagArray);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return obj;
	}

	@Override
	public String toString() {
		return this.toJson().toString();
	}
}
