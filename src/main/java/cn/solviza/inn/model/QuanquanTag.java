/*
 * Holds one tag as an id and a label plus a selection flag, and moves it between JSON, Android
 * parcels and copies. Parcels and copy carry all three fields, but toJson writes only id and tag,
 * so a JSON round trip brings selected back as 0.
 */
package cn.solviza.inn.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QuanquanTag implements Parcelable, Cloneable{

    public String id = "";

    public String tag = "";

    public int selected = 0;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Returns copy() instead of calling super.clone, so Object.clone is never reached.
        return copy();
    }

    public QuanquanTag()
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    private QuanquanTag(Parcel in)
    {
        // Reads id, tag, selected in the same order writeToParcel writes them; changing one order
        // without the other misassigns every later field.
        this.id = in.readString();
        this.tag = in.readString();
        this.selected = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.tag);
        dest.writeInt(this.selected);
    }

    public static final Parcelable.Creator<QuanquanTag> CREATOR = new Creator<QuanquanTag>() {
        @Override
        public QuanquanTag createFromParcel(Parcel source) {
            return new QuanquanTag(source);
        }

        @Override
        public QuanquanTag[] newArray(int size) {
            return new QuanquanTag[size];
        }
    };

    public static QuanquanTag fromJson(JSONObject obj) {

        QuanquanTag tag = new QuanquanTag();

        // optString yields "" for a missing key, so "tagId" wins when both keys are present, and
        // JSON with neither key leaves id empty.
        tag.id  = obj.optString("tagId");
        if(TextUtils.isEmpty(tag.id)) {
            tag.id = obj.optString("id");
        }
        tag.tag = obj.optString("tag");

        return tag;
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try{
            obj.put("id",this.id);
            obj.put("tag",this.tag);
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return obj;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    public QuanquanTag copy()
    {
        QuanquanTag tag = new QuanquanTag();
        tag.id = this.id;
        tag.tag = this.tag;
        tag.selected = this.selected;
        return tag;
    }
}
