/*
 * Holds the inn's profile settings as public mutable fields. fromJson fills each field from a
 * server key with the lenient opt getters, so it never throws for missing keys. copy and clone
 * produce a new instance with the same field values. toString returns userName, so any list or
 * view that renders the object as text shows the user name.
 */
package cn.solviza.inn.model;

import org.json.JSONObject;

/**
 * 小店资料
 */
public class InnProfile {
    public long profileId;
    /**
     * Longitude; together with lat, it is NaN when the JSON lacks the key or the value cannot be
     * read as a number.
     */
    public double lon;
    public double lat;
    public long roleId;
    public long advanceDaysNum;
    public boolean deleted;
    public String contactPhone;
    public String innAddress;
    public String userName;
    public String email;
    /**
     * Like defaultAllMoney and chargeRate, this comes from optDouble and so is NaN, not 0, when
     * the key is absent; arithmetic on it then yields NaN.
     */
    public double defaultOnlyMoney;
    public String innPhone;
    public double defaultAllMoney;
    public String innName;
    public double chargeRate;
    public String weixinUrl;
    public String adminUrl;
    public String beforePayInform;
    public String smsPaySuccessTemplate;
    public String smsCheckinReminderTemplate;
    public String img3dUrl;

    /**
     * Delegates to copy instead of Object.clone; the class does not implement Cloneable, and this
     * path never throws CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public String toString() {
        // May return null for an instance built with the no-argument constructor, but returns ""
        // for one built by fromJson without a "username" key.
        return userName;
    }

    /**
     * 把json转换成对象
     *
     * @param jsonObj json对象
     * @return 酒店资料
     */
    public static InnProfile fromJson(JSONObject jsonObj) {
        InnProfile item = new InnProfile();

        // The opt getters fall back to 0 for longs, false for booleans and "" for strings when a
        // key is missing. Unlike the getX style used by the other models, a single bad key does
        // not stop the later fields from being read.
        item.profileId = jsonObj.optLong("id");
        item.lon = jsonObj.optDouble("lon");
        item.lat = jsonObj.optDouble("lat");
        item.roleId = jsonObj.optLong("roleid");
        item.advanceDaysNum = jsonObj.optLong("advancedaysnum");
        // The JSON key is "isdel"; a missing or non-boolean value leaves deleted false.
        item.deleted = jsonObj.optBoolean("isdel");
        item.contactPhone = jsonObj.optString("contactphone");
        item.innAddress = jsonObj.optString("innadr");
        item.userName = jsonObj.optString("username");
        item.email = jsonObj.optString("email");
        item.defaultOnlyMoney = jsonObj.optDouble("defaultonlymoney");
        item.innPhone = jsonObj.optString("innphone");
        item.defaultAllMoney = jsonObj.optDouble("defaultallmoney");
        item.innName = jsonObj.optString("innname");
        item.chargeRate = jsonObj.optDouble("chargerate");
        item.weixinUrl = jsonObj.optString("weixin_url");
        item.adminUrl = jsonObj.optString("admin_url");
        item.beforePayInform = jsonObj.optString("before_pay_inform");
        item.smsPaySuccessTemplate = jsonObj.optString("sms_pay_success_template");
        item.smsCheckinReminderTemplate = jsonObj.optString("sms_checkin_reminder_template");
        item.img3dUrl = jsonObj.optString("img3durl");

        return item;
    }

    /**
     * Copies each field one by one. The strings are immutable, so the copy and the source can be
     * changed independently. Any field added to the class must also be added here, or copies will
     * lose it.
     */
    public InnProfile copy() {
        InnProfile profile = new InnProfile();
        profile.profileId = this.profileId;
        profile.lon = this.lon;
        profile.lat = this.lat;
        profile.roleId = this.roleId;
        profile.advanceDaysNum = this.advanceDaysNum;
        profile.deleted = this.deleted;
        profile.contactPhone = this.contactPhone;
        profile.innAddress = this.innAddress;
        profile.userName = this.userName;
        profile.email = this.email;
        profile.defaultOnlyMoney = this.defaultOnlyMoney;
        profile.innPhone = this.innPhone;
        profile.defaultAllMoney = this.defaultAllMoney;
        profile.innName = this.innName;
        profile.chargeRate = this.chargeRate;
        profile.weixinUrl = this.weixinUrl;
        profile.adminUrl = this.adminUrl;
        profile.beforePayInform = this.beforePayInform;
        profile.smsPaySuccessTemplate = this.smsPaySuccessTemplate;
        profile.smsCheckinReminderTemplate = this.smsCheckinReminderTemplate;
        profile.img3dUrl = this.img3dUrl;

        return profile;
    }
}
