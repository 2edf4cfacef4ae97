/*
 * Describes a filter entry by folder, display name and preview image, parsed from JSON, parcelled
 * for Android components and duplicated by copy.
 */
package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WebEffect implements Parcelable
{
	/**
	 * 滤镜的文件夹
	 */
	public String dir;
	
	/**
	 * 滤镜显示的名称
	 */
	public String name;
	
	/**
	 * 滤镜的预览图
	 */
	public String preview;
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Returns copy() instead of calling super.clone.
		return copy();
	}
	
	public WebEffect()
	{
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	private WebEffect(Parcel in)
	{
		// Reads dir, name, preview in the same order writeToParcel writes them.
		this.dir = in.readString();
		this.name = in.readString();
		this.preview = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.dir);
		dest.writeString(this.name);
		dest.writeString(this.preview);
	}
	
	public static final Parcelable.Creator<WebEffect> CREATOR = new Creator<WebEffect>() {
		@Override
		public WebEffect createFromParcel(Parcel source) {
			return new WebEffect(source);
		}
		
		@Override
		public WebEffect[] newArray(int size) {
			return new WebEffect[size];
		}
	};
	
	@Override
	public String toString() {
		// Returns name: "" when parsed from JSON without a "name" key, and null on a bare
		// instance.
		return name;
	}
	
	public static WebEffect fromJson(JSONObject obj)
	{
		WebEffect effect = new WebEffect();
		// Missing keys become "", never null.
		effect.dir = obj.optString("dir");
		effect.name = obj.optString("name");
		effect.preview = obj.optString("preview");
		
		return effect;
	}
	
	public WebEffect copy()
	{
		WebEffect effect = new WebEffect();
		effect.dir = this.dir;
		effect.name = this.name;
		effect.preview = this.preview;
		
		return effect;
	}
}
