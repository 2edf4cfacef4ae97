/*
 * Builds a tip colour style from JSON: six background colours, six text colours and four
 * descriptive strings. fromJson reads all sixteen keys in order inside one try block, stops
 * silently at the first JSONException, and then applies defaults. Each empty or unread background
 * becomes "#0000ff", and each empty or unread text colour becomes "#ffffff", so these twelve
 * getters never return null or "" for a parsed instance. styleType, markIcon, backgroundImage and
 * styleTypeName get no default and can be "".
 */
package cn.solviza.inn.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTipStyle {
    /**
     * Background colours 1 to 6 are stored as strings in the form the JSON supplies; only the
     * fallback "#0000ff" is set here.
     */
    private String tipBackground1;
    private String tipBackground2;
    private String tipBackground3;
    private String tipBackground4;
    private String tipBackground5;
    private String tipBackground6;
    /**
     * Text colours 1 to 6 follow the same pattern, with the fallback "#ffffff".
     */
    private String tipColor1;
    private String tipColor2;
    private String tipColor3;
    private String tipColor4;
    private String tipColor5;
    private String tipColor6;
    /**
     * styleType and markIcon have setters but no getters in this class.
     */
    private String styleType;
    private String markIcon;
    private String backgroundImage;
    private String styleTypeName;

    /**
     * Returns a fully populated object even on malformed input, which lets callers use every
     * colour getter without null checks.
     */
    public static MyTipStyle fromJson(JSONObject jsonObj) {
        MyTipStyle item = new MyTipStyle();
        // Every local starts as "", so any key left unread because of an earlier failure counts as
        // empty in the checks below.
        String b1 = "", b2 = "", b3 = "", b4 = "", b5 = "", b6 = "", c1 = "", c2 = "", c3 = "", c4 = "", c5 = "", c6 = "", styleType = "", markIcon = "", backgroundImage = "", styleTypeName = "";
        // Order matters: if "mytip_background3" is missing, b1 and b2 keep their JSON values and
        // all fourteen later values stay "". Backgrounds 3 to 6 then fall back to "#0000ff",
        // colours 1 to 6 fall back to "#ffffff", and the four style strings remain "".
        try {
            b1 = jsonObj.getString("mytip_background1");
            b2 = jsonObj.getString("mytip_background2");
            b3 = jsonObj.getString("mytip_background3");
            b4 = jsonObj.getString("mytip_background4");
            b5 = jsonObj.getString("mytip_background5");
            b6 = jsonObj.getString("mytip_background6");
            c1 = jsonObj.getString("mytip_color1");
            c2 = jsonObj.getString("mytip_color2");
            c3 = jsonObj.getString("mytip_color3");
            c4 = jsonObj.getString("mytip_color4");
            c5 = jsonObj.getString("mytip_color5");
            c6 = jsonObj.getString("mytip_color6");
            styleType = jsonObj.getString("styletype");
            markIcon = jsonObj.getString("mark_icon");
            backgroundImage = jsonObj.getString("background_image");
            styleTypeName = jsonObj.getString("styletype_name");

        } catch (JSONException e) {
        }
        // TextUtils.isEmpty is true for both null and "", so an explicitly empty JSON string also
        // gets the default colour.
        if (TextUtils.isEmpty(b1)) {
            item.setTipBackground1("#0000ff");
        } else {
            item.setTipBackground1(b1);
        }
        if (TextUtils.isEmpty(b2)) {
            item.setTipBackground2("#0000ff");
        } else {
            item.setTipBackground2(b2);
        }
        if (TextUtils.isEmpty(b3)) {
            item.setTipBackground3("#0000ff");
        } else {
            item.setTipBackground3(b3);
        }
        if (TextUtils.isEmpty(b4)) {
            item.setTipBackground4("#0000ff");
        } else {
            item.setTipBackground4(b4);
        }
        if (TextUtils.isEmpty(b5)) {
            item.setTipBackground5("#0000ff");
        } else {
            item.setTipBackground5(b5);
        }
        if (TextUtils.isEmpty(b6)) {
            item.setTipBackground6("#0000ff");
        } else {
            item.setTipBackground6(b6);
        }

        // Text colours fall back to "#ffffff" rather than the blue used for backgrounds; each of
        // the six is checked on its own.
        if (TextUtils.isEmpty(c1)) {
            item.setTipColor1("#ffffff");
        } else {
            item.setTipColor1(c1);
        }
        if (TextUtils.isEmpty(c2)) {
            item.setTipColor2("#ffffff");
        } else {
            item.setTipColor2(c2);
        }
        if (TextUtils.isEmpty(c3)) {
            item.setTipColor3("#ffffff");
        } else {
            item.setTipColor3(c3);
        }
        if (TextUtils.isEmpty(c4)) {
            item.setTipColor4("#ffffff");
        } else {
            item.setTipColor4(c4);
        }
        if (TextUtils.isEmpty(c5)) {
            item.setTipColor5("#ffffff");
        } else {
            item.setTipColor5(c5);
        }
        if (TextUtils.isEmpty(c6)) {
            item.setTipColor6("#ffffff");
        } else {
            item.setTipColor6(c6);
        }
        // These four are copied as read, with no fallback, and are "" when their keys were missing
        // or unread.
        item.setStyleType(styleType);
        item.setMarkIcon(markIcon);
        item.setBackgroundImage(backgroundImage);
        item.setStyleTypeName(styleTypeName);
        return item;
    }

    public String getTipBackground1() {
        return tipBackground1;
    }

    public void setTipBackground1(String tipBackground1) {
        this.tipBackground1 = tipBackground1;
    }

    public String getTipBackground2() {
        return tipBackground2;
    }

    public void setTipBackground2(String tipBackground2) {
        this.tipBackground2 = tipBackground2;
    }

    public String getTipBackground3() {
        return tipBackground3;
    }

    public void setTipBackground3(String tipBackground3) {
        this.tipBackground3 = tipBackground3;
    }

    public String getTipBackground4() {
        return tipBackground4;
    }

    public void setTipBackground4(String tipBackground4) {
        this.tipBackground4 = tipBackground4;
    }

    public String getTipBackground5() {
        return tipBackground5;
    }

    public void setTipBackground5(String tipBackground5) {
        this.tipBackground5 = tipBackground5;
    }

    public String getTipBackground6() {
        return tipBackground6;
    }

    public void setTipBackground6(String tipBackground6) {
        this.tipBackground6 = tipBackground6;
    }

    public String getTipColor1() {
        return tipColor1;
    }

    public void setTipColor1(String tipColor1) {
        this.tipColor1 = tipColor1;
    }

    public String getTipColor2() {
        return tipColor2;
    }

    public void setTipColor2(String tipColor2) {
        this.tipColor2 = tipColor2;
    }

    public String getTipColor3() {
        return tipColor3;
    }

    public void setTipColor3(String tipColor3) {
        this.tipColor3 = tipColor3;
    }

    public String getTipColor4() {
        return tipColor4;
    }

    public void setTipColor4(String tipColor4) {
        this.tipColor4 = tipColor4;
    }

    public String getTipColor5() {
        return tipColor5;
    }

    public void setTipColor5(String tipColor5) {
        this.tipColor5 = tipColor5;
    }

    public String getTipColor6() {
        return tipColor6;
    }

    public void setTipColor6(String tipColor6) {
        this.tipColor6 = tipColor6;
    }

    public void setStyleType(String styleType) {
        this.styleType = styleType;
    }

    public void setMarkIcon(String markIcon) {
        this.markIcon = markIcon;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getStyleTypeName() {
        return styleTypeName;
    }

    public void setStyleTypeName(String styleTypeName) {
        this.styleTypeName = styleTypeName;
    }
}
