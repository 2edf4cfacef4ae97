/*
 * Reads a merchant application from a JSON object with fromJson, mapping the server keys onto the
 * fields and splitting the two-element shop_type array into the hotel and restaurant flags;
 * nothing here writes it back.
 */
package cn.solviza.inn.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商户申请信息
 */
public class MerchantApply {
    /**
     * 商户名称
     */
    public String title;

    /**
     * 是否住宿（1 是）
     */
    public int isHotel;

    /**
     * 是否餐饮（1 是）
     */
    public int isRestaurant;

    /**
     * 联系人
     */
    public String personName;

    /**
     * 联系方式
     */
    public String contact;

    /**
     * 餐饮子类型
     */
    public int typeExt;

    /**
     * 营业执照、身份证正面、身份证反面的图片地址
     */
    public String businessLicensePic;

    public String idCardFrontPic;

    public String idCardBackPic;

    public static MerchantApply fromJson(JSONObject obj) {
        MerchantApply apply = new MerchantApply();

        apply.title = obj.optString("title");
        // shop_type is positional: index 0 is the hotel flag and index 1 the restaurant flag, so
        // [1,0] gives isHotel 1 and isRestaurant 0. A missing array or element leaves 0.
        JSONArray shopType = obj.optJSONArray("shop_type");
        if (shopType != null) {
            apply.isHotel = shopType.optInt(0);
            apply.isRestaurant = shopType.optInt(1);
        }
        apply.personName = obj.optString("person");
        apply.contact = obj.optString("contact");
        // Missing keys give 0 for the ints and "" for the strings, never null.
        apply.typeExt = obj.optInt("type_ext");
        apply.businessLicensePic = obj.optString("gongshang_pic");
        apply.idCardFrontPic = obj.optString("shenfen_pic1");
        apply.idCardBackPic = obj.optString("shenfen_pic2");

        return apply;
    }
}
