/*
 * Describes a font with its file, size, sample text and picture, and converts it to and from JSON,
 * Android parcels and copies. checked and progress are carried only by copy. Parcels and JSON
 * leave them out, so both come back as false and 0 after either trip.
 */
package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class YLQFontFamily implements Parcelable,Cloneable
{
	/**
	 * 字体在服务器上的ID
	 */
	public long id = 0;
	
	/**
	 * 字体名称
	 */
	public String name = "默认字体";
	
	/**
	 * 英文名称
	 */
	public String enName = "";
	
	/**
	 * 字体文件的文件名
	 */
	public String fontFile = "";
	
	/**
	 * 字体文件大小
	 */
	public long fontFileSize = 0;
	
	/**
	 * 示例文字
	 */
	public String demoText = "默认字体";
	
	/**
	 * 示例字体文件名
	 */
	public String demoFontFile = "";

	/**
	 * 示例图片
	 */
	public String demoPic = "";
	
	/**
	 * 说明
	 */
	public String remark = "";
	
	/**
	 * 标识是否选中
	 */
	public boolean checked = false;
	
	/**
	 * 下载进度 (0..100)
	 */
	public int progress = 0;
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Delegates to copy(), which, unlike parcels and JSON, also keeps checked and progress.
		return copy();
	}
	
	public YLQFontFamily()
	{
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	private YLQFontFamily(Parcel in)
	{
		// Must follow writeToParcel's order of nine values, with the two longs in first and fifth
		// place among the strings; any mismatch misreads every later value.
		this.id = in.readLong();
		this.name = in.readString();
		this.enName = in.readString();
		this.fontFile = in.readString();
		this.fontFileSize = in.readLong();
		this.demoText = in.readString();
		this.demoFontFile = in.readString();
		this.demoPic = in.readString();
		this.remark = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.enName);
		dest.writeString(this.fontFile);
		dest.writeLong(this.fontFileSize);
		dest.writeString(this.demoText);
		dest.writeString(this.demoFontFile);
		dest.writeString(this.demoPic);
		dest.writeString(this.remark);
	}
	
	public static final Parcelable.Creator<YLQFontFamily> CREATOR = new Creator<YLQFontFamily>() {
		@Override
		public YLQFontFamily createFromParcel(Parcel source) {
			return new YLQFontFamily(source);
		}
		
		@Override
		public YLQFontFamily[] newArray(int size) {
			return new YLQFontFamily[size];
		}
	};	

	public static YLQFontFamily fromJson(JSONObject obj)
	{
		YLQFontFamily fontFamily = new YLQFontFamily();
		// A missing key replaces the field default with "" or 0, so name and demoText lose their
		// default text unless the JSON supplies them. Keys mix snake_case and camelCase (fontFile,
		// fontFileSize) and must stay in step with toJson.
		fontFamily.id = obj.optLong("id");
		fontFamily.name = obj.optString("name");
		fontFamily.enName = obj.optString("en_name");
		fontFamily.fontFile = obj.optString("fontFile");
		fontFamily.fontFileSize = obj.optLong("fontFileSize");
		fontFamily.demoText = obj.optString("demo_text");
		fontFamily.demoFontFile = obj.optString("demo_font_file");
		fontFamily.demoPic = obj.optString("demo_pic");
		fontFamily.remark = obj.optString("remark");
		
		return fontFamily;
	}
	
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Writes the same nine keys that fromJson reads, so toJson followed by fromJson
			// restores these fields.
			obj.put("id", id);
			obj.put("name", name);
			obj.put("en_name", enName);
			obj.put("fontFile", fontFile);
			obj.put("fontFileSize", fontFileSize);
			obj.put("demo_text", demoText);
			obj.put("demo_font_file", demoFontFile);
			obj.put("demo_pic", demoPic);
			obj.put("remark", remark);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return obj;
	}
	
	@Override
	public String toString() {
		// Serializes through toJson, so the string shows the nine persisted keys but not checked
		// or progress.
		return this.toJson().toString();
	}

	public YLQFontFamily copy()
	{
		YLQFontFamily fontFamily = new YLQFontFamily();
		fontFamily.id = this.id;
		fontFamily.name = this.name;
		fontFamily.enName = this.enName;
		fontFamily.fontFile = this.fontFile;
		fontFamily.fontFileSize = this.fontFileSize;
		fontFamily.demoText = this.demoText;
		fontFamily.demoFontFile = this.demoFontFile;
		fontFamily.demoPic = this.demoPic;
		fontFamily.remark = this.remark;
		fontFamily.checked = this.checked;
		fontFamily.progress = this.progress;
		
		return fontFamily;
	}
}
