/*
 * One process-wide name-to-Bitmap map whose static methods all lock on the class; entries stay
 * until clear, with no size limit or eviction.
 */
package cn.solviza.inn.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存中按名称缓存的图片（滤镜缩略图等）
 */
public class BitmapCache {
    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static synchronized Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public static synchronized void putBitmap(String key, Bitmap bitmap) {
        // Null keys or bitmaps are ignored, so getBitmap returning null means only "not stored".
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public static synchronized void clear() {
        cache.clear();
    }
}
