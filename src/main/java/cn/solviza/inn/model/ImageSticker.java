/*
 * An image sticker holds the position, size, rotation and effect fields from BaseSticker plus the
 * picture name and URL. It can travel as a Parcel, as JSON, or as a field-by-field copy. The
 * parcel constructor and writeToParcel must handle the fields in the same order, and fromJson and
 * toJson must use the same keys.
 */
package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

// relativeX, relativeY, effectValue, rotate, relativeWidth and relativeHeight come from BaseSticker
public class ImageSticker extends BaseSticker implements Parcelable,Cloneable
{
	/**
	 * 图片
	 */
	public String picture;

	/**
	 * 图片Url地址
	 */
	public String pictureUrl;

	/**
	 * clone returns copy(), so Object.clone is never reached and nothing is thrown despite the
	 * declaration; the caller gets a new ImageSticker with equal field values.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	public ImageSticker()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes (float, float, string, string, string,
	 * float, float, float). Changing one side alone shifts every later value.
	 */
	private ImageSticker(Parcel in)
	{
		this.relativeX = in.readFloat();
		this.relativeY = in.readFloat();
		this.picture = in.readString();
		this.pictureUrl = in.readString();
		this.effectValue = in.readString();
		this.rotate = in.readFloat();
		this.relativeWidth = in.readFloat();
		this.relativeHeight = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(this.relativeX);
		dest.writeFloat(this.relativeY);
		dest.writeString(this.picture);
		dest.writeString(this.pictureUrl);
		dest.writeString(this.effectValue);
		dest.writeFloat(this.rotate);
		dest.writeFloat(this.relativeWidth);
		dest.writeFloat(this.relativeHeight);
	}

	/**
	 * The Parcelable framework looks this field up by the name CREATOR to rebuild stickers from a
	 * parcel.
	 */
	public static final Parcelable.Creator<ImageSticker> CREATOR = new Creator<ImageSticker>() {
		@Override
		public ImageSticker createFromParcel(Parcel source) {
			return new ImageSticker(source);
		}

		@Override
		public ImageSticker[] newArray(int size) {
			return new ImageSticker[size];
		}
	};

	/**
	 * Missing numeric keys give 0 and missing string keys give "" rather than null. The doubles
	 * are narrowed to float, matching the field types.
	 */
	public static ImageSticker fromJson(JSONObject obj) {
		ImageSticker sticker = new ImageSticker();

		sticker.relativeX = (float) obj.optDouble("relativeX", 0);
		sticker.relativeY = (float) obj.optDouble("relativeY", 0);
		sticker.picture = obj.optString("picture");
		sticker.pictureUrl = obj.optString("pictureUrl");
		sticker.effectValue = obj.optString("effectValue");
		sticker.rotate = (float) obj.optDouble("rotate", 0);
		sticker.relativeWidth = (float) obj.optDouble("relativeWidth", 0);
		sticker.relativeHeight = (float) obj.optDouble("relativeHeight", 0);

		return sticker;
	}

	/**
	 * put drops a key whose value is null, so a null picture is left out and reads back as ""
	 * through fromJson. A NaN or infinite float makes put throw; the exception is logged and the
	 * object is returned with only the keys put before it.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("relativeX", this.relativeX);
			obj.put("relativeY", this.relativeY);
			obj.put("picture", this.picture);
			obj.put("pictureUrl", this.pictureUrl);
			obj.put("effectValue", this.effectValue);
			obj.put("rotate", this.rotate);
			obj.put("relativeWidth", this.relativeWidth);
			obj.put("relativeHeight", this.relativeHeight);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return obj;
	}

	@Override
	public String toString() {
		return this.toJson().toString();
	}

	/**
	 * Copies all eight fields. The strings are shared references, but String is immutable, so
	 * later changes to one sticker's fields do not reach the other.
	 */
	public ImageSticker copy()
	{
		ImageSticker sticker = new ImageSticker();
		sticker.relativeX = this.relativeX;
		sticker.relativeY = this.relativeY;
		sticker.picture = this.picture;
		sticker.pictureUrl = this.pictureUrl;
		sticker.effectValue = this.effectValue;
		sticker.rotate = this.rotate;
		sticker.relativeWidth = this.relativeWidth;
		sticker.relativeHeight = this.relativeHeight;

		return sticker;
	}
}
