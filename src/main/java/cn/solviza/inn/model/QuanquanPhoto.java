package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo with its text stickers, image stickers and filter settings. JSON, Parcel and copy() each
 * carry a different set of fields: uploadState travels only through Parcel and copy().
 */
public class QuanquanPhoto implements Parcelable,Cloneable
{
	/**
	 * 照片在服务器上的ID
	 */
	public long id = 0;

	/**
	 * 所属冒泡贴ID
	 */
	public long maopaoId = 0;

	/**
	 * 图片标题
	 */
	public String title = "";

	/**
	 * 图片Url地址
	 */
	public String url = "";

	/**
	 * 图片缩略图Url地址
	 */
	public String thumbnailUrl = "";

	/**
	 * 经度
	 */
	public double longitude = 0;

	/**
	 * 纬度
	 */
	public double latitude = 0;

	/**
	 * 地址
	 */
	public String address = "";

	/**
	 * 照片拍摄时间
	 */
	public String takeTime = "";

	/**
	 * 文字贴纸
	 */
	public List<TextSticker> textStickers = new ArrayList<TextSticker>();

	/**
	 * 图片贴纸
	 */
	public List<ImageSticker> imageStickers = new ArrayList<ImageSticker>();

	/**
	 * 图片滤镜名称
	 */
	public String effect = "";

	/**
	 * 图片滤镜配置文件
	 */
	public String effectConfig = "";

	/**
	 * 每张照片的创建时间
	 */
	public String createTime = "";
	
	/**
	 * 上传状态：1 处理中，2 待上传，3 失败
	 */
	public int uploadState = 0;

	/**
	 * Delegates to copy() rather than super.clone(), so the result gets its own sticker lists and
	 * CloneNotSupportedException is never thrown.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	public QuanquanPhoto()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field means changing both methods together.
	 */
	private QuanquanPhoto(Parcel in)
	{
		this.id = in.readLong();
		this.maopaoId = in.readLong();
		this.title = in.readString();
		this.url = in.readString();
		this.thumbnailUrl = in.readString();
		this.longitude = in.readDouble();
		this.latitude = in.readDouble();
		this.address = in.readString();
		this.takeTime = in.readString();
		// Appends into the empty lists created by the field initialisers.
		in.readTypedList(this.textStickers, TextSticker.CREATOR);
		in.readTypedList(this.imageStickers, ImageSticker.CREATOR);
		this.effect = in.readString();
		this.effectConfig = in.readString();
		this.createTime = in.readString();
		this.uploadState = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.id);
		dest.writeLong(this.maopaoId);
		dest.writeString(this.title);
		dest.writeString(this.url);
		dest.writeString(this.thumbnailUrl);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.latitude);
		dest.writeString(this.address);
		dest.writeString(this.takeTime);
		dest.writeTypedList(this.textStickers);
		dest.writeTypedList(this.imageStickers);
		dest.writeString(this.effect);
		dest.writeString(this.effectConfig);
		dest.writeString(this.createTime);
		dest.writeInt(this.uploadState);
	}

	public static final Parcelable.Creator<QuanquanPhoto> CREATOR = new Creator<QuanquanPhoto>() {
		@Override
		public QuanquanPhoto createFromParcel(Parcel source) {
            return new QuanquanPhoto(source);
		}

		@Override
		public QuanquanPhoto[] newArray(int size) {
            return new QuanquanPhoto[size];
		}
	};

    /**
     * A missing string key becomes "" and a missing id becomes 0. A missing longitude or latitude
     * becomes NaN, because optDouble's default is NaN. uploadState is never read and stays 0.
     */
    public static QuanquanPhoto fromJson(JSONObject obj) {

        QuanquanPhoto photo = new QuanquanPhoto();

        photo.id = obj.optLong("id");
        photo.maopaoId = obj.optLong("maopao_id");
        photo.title = obj.optString("title");
        photo.url = obj.optString("url");
        photo.thumbnailUrl = obj.optString("thumbnail_url");
        photo.longitude = obj.optDouble("longitude");
        photo.latitude = obj.optDouble("latitude");
        photo.address = obj.optString("address");
        photo.takeTime = obj.optString("take_time");
        // The "comments" array holds text stickers and "stickers" holds image stickers. toJson
        // writes them back under the same keys.
        JSONArray commentArray = obj.optJSONArray("comments");
        if (commentArray != null) {
            int count = commentArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject comment = commentArray.optJSONObject(i);
                photo.textStickers.add(TextSticker.fromJson(comment));
            }
        }

        JSONArray stickerArray = obj.optJSONArray("stickers");
        if (stickerArray != null) {
            int count = stickerArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject sticker = stickerArray.optJSONObject(i);
                photo.imageStickers.add(ImageSticker.fromJson(sticker));
            }
        }

        photo.effect = obj.optString("effect");
        photo.effectConfig = obj.optString("effect_config");
        photo.createTime = obj.optString("create_time");

        return photo;
    }

    /**
     * uploadState is not written. If a put throws, for example on a NaN coordinate, the exception
     * is only printed. The returned object then holds just the keys written before it.
     */
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try{
            obj.put("id",this.id);
            obj.put("maopao_id",this.maopaoId);
            obj.put("title",this.title);
            obj.put("url",this.url);
            obj.put("thumbnail_url",this.thumbnailUrl);
            obj.put("longitude",this.longitude);
            obj.put("latitude",this.latitude);
            obj.put("address",this.address);
            obj.put("take_time",this.takeTime);
            JSONArray commentArray = new JSONArray();
            for (TextSticker sticker : this.textStickers) {
                commentArray.put(sticker.toJson());
            }
            obj.put("comments",commentArray);
            JSONArray stickerArray = new JSONArray();
            for (ImageSticker sticker : this.imageStickers) {
                stickerArray.put(sticker.toJson());
            }
            obj.put("stickers",stickerArray);
            obj.put("effect",this.effect);
            obj.put("effect_config",this.effectConfig);
            obj.put("create_time",this.createTime);
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return obj;
    }

    /**
     * Serialises the whole photo, including every sticker, on each call.
     */
    @Override
    public String toString() {
        return this.toJson().toString();
    }

	/**
	 * Stickers are copied one by one, so editing the copy's stickers leaves this photo's
	 * untouched. Strings are shared, which cannot leak changes because they are immutable.
	 */
	public QuanquanPhoto copy()
	{
		QuanquanPhoto photo = new QuanquanPhoto();
		photo.id = this.id;
		photo.maopaoId = this.maopaoId;
		photo.title = this.title;
		photo.url = this.url;
		photo.thumbnailUrl = this.thumbnailUrl;
		photo.longitude = this.longitude;
		photo.latitude = this.latitude;
		photo.address = this.address;
		photo.takeTime = this.takeTime;
		photo.textStickers.clear();
		for (TextSticker sticker : this.textStickers)
		{
			photo.textStickers.add(sticker.copy());
		}

		for (ImageSticker sticker : this.imageStickers)
		{
			photo.imageStickers.add(sticker.copy());
		}

		photo.effect = this.effect;
		photo.effectConfig = this.effectConfig;
		photo.createTime = this.createTime;
		photo.uploadState = this.uploadState;

		return photo;
	}
}
