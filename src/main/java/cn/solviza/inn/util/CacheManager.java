/*
 * Empties the app's caches: clearMemoryCache drops BitmapCache at once and posts Glide's memory
 * clear to the main thread, clearDiskCache clears Glide's disk cache on the calling thread, and
 * clearDataCache deletes files under three cache directories through CacheUtils.
 */
package cn.solviza.inn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.solviza.inn.common.CacheUtils;

import com.bumptech.glide.Glide;


/**
 * 清除缓存：内存中的图片、Glide磁盘缓存和应用缓存目录。可在后台线程调用。
 */
public class CacheManager {
    public static void clearMemoryCache(final Context context) {
        BitmapCache.clear();
        // Glide 的内存缓存只能在主线程清除
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearMemory();
            }
        });
    }

    // Glide 的磁盘缓存只能在后台线程清除
    public static void clearDiskCache(Context context) {
        Glide.get(context).clearDiskCache();
    }

    public static void clearDataCache(Context context) {
        CacheUtils.deleteFiles(context.getCacheDir());
        CacheUtils.deleteFiles(context.getExternalCacheDir());
        CacheUtils.deleteFiles(context.getDir("appcache", 0));
    }
}
