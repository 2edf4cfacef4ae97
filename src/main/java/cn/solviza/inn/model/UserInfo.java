/*
 * Holds a user's profile, account and token fields, built from a snake_case JSON object by
 * fromJson and duplicated field by field by copy. Being Serializable, it can be written with
 * standard Java serialization.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfo implements Serializable
{
    public long uid;

    public String birth;

    public int sex = 2;

    public String status;
    
    public String openId;
    
    public String unionId;
    
    public String picSmall;
    
    public String androidToken;

    public String regTime;

    public String openUpdateTime;

    public String iosToken;
    
    public String openType;

    public String sign;

    public String curVersion;

    public String username;
    
    public String picMiddle;

    public String nick;
    
    public String token;
    
    public String email;

    public String background;

    public String tokenExpTime;

    public String unreadMsg;

	public String accessToken;

	public String parentId;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    @Override
    public String toString()
    {
        // Returns username as is: null for a user never filled in, and "" for one parsed from JSON
        // without "username".
        return username;
    }

    public static UserInfo fromJson(JSONObject obj)
    {
        UserInfo user = new UserInfo();

        // optLong gives 0 for a missing or non-numeric "uid", and optString gives "" for a missing
        // key, so none of the parsed String fields is null.
        user.uid = obj.optLong("uid");
        user.birth = obj.optString("birth");

        // Replaces the field default of 2 with 0 when "sex" is absent.
        user.sex = obj.optInt("sex");
        user.status = obj.optString("status");
        // Some JSON keys differ from the field names: "unionid" feeds unionId, "token_exptime"
        // feeds tokenExpTime and "unreaded_msg" feeds unreadMsg. Renaming a field must keep these
        // keys.
        user.openId = obj.optString("open_id");
        user.unionId = obj.optString("unionid");
        user.picSmall = obj.optString("pic_small");
        user.androidToken = obj.optString("android_token");
        user.regTime = obj.optString("reg_time");
        user.openUpdateTime = obj.optString("open_update_time");
        user.iosToken = obj.optString("ios_token");
        user.openType = obj.optString("open_type");
        user.sign = obj.optString("sign");
        user.curVersion = obj.optString("cur_version");
        user.username = obj.optString("username");
        user.picMiddle = obj.optString("pic_middle");
        user.nick = obj.optString("nick");
        user.token = obj.optString("token");
        user.email = obj.optString("email");
        user.background = obj.optString("background");
        user.tokenExpTime = obj.optString("token_exptime");
        user.unreadMsg = obj.optString("unreaded_msg");
        user.accessToken = obj.optString("access_token");
        user.parentId = obj.optString("parent_id");
        return user;
    }

    public UserInfo copy()
    {
        // Shallow copy of every field; Strings are shared, which is harmless since they are
        // immutable. A new field must be added here as well as in fromJson.
        UserInfo user = new UserInfo();

        user.uid = this.uid;
        user.birth = this.birth;
        user.sex = this.sex;
        user.status = this.status;
        user.openId = this.openId;
        user.unionId = this.unionId;
        user.picSmall = this.picSmall;
        user.androidToken = this.androidToken;
        user.regTime = this.regTime;
        user.openUpdateTime = this.openUpdateTime;
        user.iosToken = this.iosToken;
        user.openType = this.openType;
        user.sign = this.sign;
        user.curVersion = this.curVersion;
        user.username = this.username;
        user.picMiddle = this.picMiddle;
        user.nick = this.nick;
        user.token = this.token;
        user.email = this.email;
        user.background = this.background;
        user.tokenExpTime = this.tokenExpTime;
        user.unreadMsg = this.unreadMsg;
        user.accessToken = this.accessToken;
		user.parentId = this.parentId;
        return user;
    }
}
