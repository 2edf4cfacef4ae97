/*
 * Describes a text overlay (text, style, font, colour, effect, position, size and rotation) and
 * converts it to and from JSON, Android parcels and copies. fromJson fills gaps with defaults,
 * while writeToParcel and the private Parcel constructor share one field order. kind travels
 * through parcels and copy but is neither read nor written as JSON, so a JSON round trip resets it
 * to 0.
 */
package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

// relativeX, relativeY, effectValue, rotate, relativeWidth and relativeHeight come from BaseSticker
public class TextSticker extends BaseSticker implements Parcelable,Cloneable
{
	/**
	 * 样式1的贴纸
	 */
	public static final int TEXT_STICKER_STYLE_ONE = 1;
	
	/**
	 * 样式2的贴纸
	 */
	public static final int TEXT_STICKER_STYLE_TWO = 2;
	
	/**
	 * 文字
	 */
	public String text;
	
	/**
	 * 文字贴纸的样式
	 */
	public int style = 0;

	/**
	 * 内容
	 */
	public String content;

	/**
	 * 效果类型的值
	 */
	public String effectType;
	
	/**
	 * 效果类型的描述
	 */
	public String effectTypeDes;
	
	/**
	 * 效果值的描述
	 */
	public String effectValueDes;
	
	/**
	 * 字体颜色
	 */
	public String fontColor = "#ffffff";
	
	/**
	 * 字体
	 */
	public String fontFamily;
	
	/**
	 * 字体的描述
	 */
	public String fontFamilyDes;
	
	/**
	 * 字体大小
	 */
	public float fontSize = 20;
	
	/**
	 * 类别，只在复制和序列化时传递
	 */
	public int kind = 0;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Returns copy() instead of calling super.clone.
		return copy();
	}

	public TextSticker()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	private TextSticker(Parcel in)
	{
		// Must mirror writeToParcel value for value, with inherited and own fields interleaved and
		// kind last; reordering either side misassigns everything after the change.
		this.relativeX = in.readFloat();
		this.relativeY = in.readFloat();
		this.text = in.readString();
		this.style = in.readInt();
		this.content = in.readString();
		this.effectValue  = in.readString();
		this.effectValueDes = in.readString();
		this.effectType = in.readString();
		this.effectTypeDes = in.readString();
		this.fontColor = in.readString();
		this.fontFamily = in.readString();
		this.fontFamilyDes = in.readString();
		this.fontSize = in.readFloat();
		this.rotate = in.readFloat();
		this.relativeWidth = in.readFloat();
		this.relativeHeight = in.readFloat();
		this.kind = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(this.relativeX);
		dest.writeFloat(this.relativeY);
		dest.writeString(this.text);
		dest.writeInt(this.style);
		dest.writeString(this.content);
		dest.writeString(this.effectValue);
		dest.writeString(this.effectValueDes);
		dest.writeString(this.effectType);
		dest.writeString(this.effectTypeDes);
		dest.writeString(this.fontColor);
		dest.writeString(this.fontFamily);
		dest.writeString(this.fontFamilyDes);
		dest.writeFloat(this.fontSize);
		dest.writeFloat(this.rotate);
		dest.writeFloat(this.relativeWidth);
		dest.writeFloat(this.relativeHeight);
		dest.writeInt(this.kind);
	}

	public static final Parcelable.Creator<TextSticker> CREATOR = new Creator<TextSticker>() {
		@Override
		public TextSticker createFromParcel(Parcel source) {
            return new TextSticker(source);
		}

		@Override
		public TextSticker[] newArray(int size) {
            return new TextSticker[size];
		}
	};

    public static TextSticker fromJson(JSONObject obj) {

        TextSticker sticker = new TextSticker();

        // Position falls back to 0 when the key is missing or not numeric.
        sticker.relativeX = (float) obj.optDouble("relativeX", 0);
        sticker.relativeY = (float) obj.optDouble("relativeY", 0);
        sticker.text = obj.optString("text");
        sticker.style = obj.optInt("style");
        sticker.content = obj.optString("content");

        // An empty or missing "fontColor" keeps the default "#ffffff" instead of storing "".
        String fontColor = obj.optString("fontColor");
        if (!TextUtils.isEmpty(fontColor)) {
            sticker.fontColor = fontColor;
        }

        sticker.effectValue = obj.optString("effectValue");
        sticker.effectValueDes = obj.optString("effectValueDes");
        sticker.effectType = obj.optString("effectType");
        sticker.effectTypeDes = obj.optString("effectTypeDes");

        sticker.fontFamily = obj.optString("fontFamily");
        sticker.fontFamilyDes = obj.optString("fontFamilyDes");
        // optDouble without a fallback gives NaN for a missing or non-numeric key. NaN, zero or
        // anything up to 0.001 becomes 15, so a sticker parsed without a size gets 15, not the
        // field default of 20.
        sticker.fontSize = (float) obj.optDouble("fontSize");
        if(Float.isNaN(sticker.fontSize) || sticker.fontSize <= 0.001)
        {
        	sticker.fontSize = 15f;
        }

        // Only NaN is replaced; zero and negative angles are kept.
        sticker.rotate = (float)obj.optDouble("rotate");
        if(Float.isNaN(sticker.rotate))
        {
        	sticker.rotate = 0f;
        }

        sticker.relativeWidth = (float)obj.optDouble("relativeWidth");
        sticker.relativeHeight = (float)obj.optDouble("relativeHeight");

        // Sizes use the same NaN/near-zero test as fontSize; for example, relativeWidth 0 becomes
        // 0.5 and a missing relativeHeight becomes 0.2.
        if(Float.isNaN(sticker.relativeWidth) || sticker.relativeWidth <= 0.001)
        {
        	sticker.relativeWidth = 0.5f;
        }
        if(Float.isNaN(sticker.relativeHeight) || sticker.relativeHeight <= 0.001)
        {
        	sticker.relativeHeight = 0.2f;
        }

        return sticker;
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        // JSONObject.put rejects NaN or infinite numbers with JSONException; the catch then
        // returns an object holding only the keys put before the failing one.
        try{
            obj.put("relativeX",this.relativeX);
            obj.put("relativeY",this.relativeY);
            // A null value, such as text on a sticker built with the no-arg constructor, makes put
            // drop that key from the result.
            obj.put("text",this.text);
            obj.put("style",this.style);
            obj.put("content",this.content);
            obj.put("effectValue",this.effectValue);
            obj.put("effectValueDes",this.effectValueDes);
            obj.put("effectType",this.effectType);
            obj.put("effectTypeDes",this.effectTypeDes);

            obj.put("fontColor",this.fontColor);
            obj.put("fontFamily",this.fontFamily);
            obj.put("fontFamilyDes",this.fontFamilyDes);
            obj.put("fontSize",this.fontSize);
            obj.put("rotate",this.rotate);
            obj.put("relativeWidth",this.relativeWidth);
            obj.put("relativeHeight",this.relativeHeight);

        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return obj;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

	public TextSticker copy()
	{
		// Strings are shared rather than duplicated, which is enough because they are immutable;
		// unlike toJson, this also carries kind.
		TextSticker sticker = new TextSticker();
		sticker.relativeX = this.relativeX;
		sticker.relativeY = this.relativeY;
		sticker.text = this.text;
		sticker.style = this.style;
		sticker.content = this.content;
		sticker.effectValue = this.effectValue;
		sticker.effectValueDes = this.effectValueDes;
		sticker.effectType = this.effectType;
		sticker.effectTypeDes = this.effectTypeDes;
		sticker.fontColor = this.fontColor;
		sticker.fontFamily = this.fontFamily;
		sticker.fontFamilyDes = this.fontFamilyDes;
		sticker.fontSize = this.fontSize;
		sticker.rotate = this.rotate;
		sticker.relativeWidth = this.relativeWidth;
		sticker.relativeHeight = this.relativeHeight;
		sticker.kind = this.kind;

		return sticker;
	}
	
	/**
	 * Compares style with the constants, so the default 0, or any value other than 1 or 2, answers
	 * false to both checks.
	 */
	public boolean isStyleOne()
	{
		return TEXT_STICKER_STYLE_ONE == style;
	}
	
	public boolean isStyleTwo()
	{
		return TEXT_STICKER_STYLE_TWO == style;
	}
}
