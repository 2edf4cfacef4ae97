/*
 * Two small helpers: converting a map LatLng to the search service's LatLonPoint, and reading an
 * EditText's trimmed text.
 */
package cn.solviza.inn.util;

import android.widget.EditText;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class GeoUtils {
    /**
     * 地图坐标转为搜索服务用的坐标
     */
    public static LatLonPoint toLatLonPoint(LatLng latLng) {
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }

    /**
     * 输入框中去掉首尾空白的文字
     */
    public static String getInputText(EditText editText) {
        // A null field or null text gives "" rather than null.
        if (editText == null || editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }
}
