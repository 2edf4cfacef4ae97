/*
 * Describes a song, with public fields for ids, names, links, images and audio details, plus a
 * local playing flag. toJson and fromJson use the same camel-case keys, with recordId stored as
 * "id" and uploadTime as "time", so the two methods form a round trip. fromSimpleJson reads only
 * the id, name and artist from lowercase keys. copy, used by clone, duplicates every field
 * including playing, which toJson does not write.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器端歌曲
 */
public class SongInfo implements Serializable {

    /**
     * Runtime state only: it is never read from or written to JSON and starts false on each new or
     * parsed instance.
     */
    public boolean playing = false;

    public long recordId; // 记录ID
    public String type; // 来源
    public String songId; // 歌曲ID
    /**
     * songName, artistName and albumName start as "", unlike the other strings, which start as
     * null; toString therefore shows " - " rather than "null - null" for a fresh instance.
     */
    public String songName = ""; // 歌曲名称
    public String artistName = ""; // 歌手名称
    public String albumName = ""; // 专辑名称
    public String songLink; // 音频文件的地址
    public String songPicSmall; // 小图片
    public String songPicBig; // 大图
    public String songPicRadio; // 专辑图片
    public String showLink; // 歌曲的展示地址
    public String uploadTime; // 上传时间
    public String size; // 大小
    public String rate; // 音频码率
    public String format; // 音频格式

    /**
     * Delegates to copy rather than Object.clone; the class is not Cloneable, and this override
     * never throws.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }


    /**
     * 将当前对象转换成json格式
     *
     * @return Json对象
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("id", this.recordId);
            obj.put("type", this.type);
            obj.put("songId", this.songId);
            obj.put("songName", this.songName);
            obj.put("artistName", this.artistName);
            obj.put("albumName", this.albumName);
            obj.put("songPicSmall", this.songPicSmall);
            obj.put("songPicBig", this.songPicBig);
            obj.put("songPicRadio", this.songPicRadio);
            obj.put("songLink", this.songLink);
            obj.put("showLink", this.showLink);
            obj.put("format", this.format);
            obj.put("rate", this.rate);
            obj.put("size", this.size);
            obj.put("time", this.uploadTime);
        } catch (JSONException e) {
            // Only printed; the object is returned with whatever keys were added before the
            // failure.
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return songName + " - " + artistName;
    }

    /**
     * 把json的对象转换成SongInfo
     *
     * @param jsonObj Json对象
     * @return SongInfo 对象
     */
    public static SongInfo fromJson(JSONObject jsonObj) {
        SongInfo item = new SongInfo();
        item.recordId = jsonObj.optLong("id");
        item.type = jsonObj.optString("type");
        item.songId = jsonObj.optString("songId");
        item.songName = jsonObj.optString("songName");
        item.artistName = jsonObj.optString("artistName");
        item.albumName = jsonObj.optString("albumName");
        item.songPicSmall = jsonObj.optString("songPicSmall");
        item.songPicBig = jsonObj.optString("songPicBig");
        item.songPicRadio = jsonObj.optString("songPicRadio");
        item.songLink = jsonObj.optString("songLink");
        item.showLink = jsonObj.optString("showLink");
        item.format = jsonObj.optString("format");
        item.rate = jsonObj.optString("rate");
        item.size = jsonObj.optString("size");
        item.uploadTime = jsonObj.optString("time");
        return item;
    }

    /**
     * 把json的对象转换成SongInfo
     *
     * @param jsonObj Json对象
     * @return SongInfo 对象
     */
    public static SongInfo fromSimpleJson(JSONObject jsonObj) {
        // The keys here are all lowercase ("songid", "songname", "artistname"), unlike fromJson.
        // Every other field keeps its initial value: null for the links and details, 0 for
        // recordId and false for playing.
        SongInfo item = new SongInfo();
        item.songId = jsonObj.optString("songid");
        item.songName = jsonObj.optString("songname");
        item.artistName = jsonObj.optString("artistname");

        return item;
    }

    /**
     * Copies all fields, including playing, so a copy of a playing song also reports playing. Any
     * field added to the class must also be added here.
     */
    public SongInfo copy() {
        SongInfo song = new SongInfo();
        song.recordId = this.recordId;
        song.type = this.type;
        song.songId = this.songId;
        song.songName = this.songName;
        song.artistName = this.artistName;
        song.albumName = this.albumName;
        song.songPicSmall = this.songPicSmall;
        song.songPicBig = this.songPicBig;
        song.songPicRadio = this.songPicRadio;
        song.songLink = this.songLink;
        song.showLink = this.showLink;
        song.format = this.format;
        song.rate = this.rate;
        song.size = this.size;
        song.uploadTime = this.uploadTime;
        song.playing = this.playing;

        return song;
    }


}
