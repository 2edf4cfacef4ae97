/*
 * Static helpers: setting a view's background from a blur cache file, removing a token query
 * parameter from a URL, turning image URIs into file paths, reading EXIF GPS coordinates, copying
 * an image between URIs and formatting metre distances as text. copyFile resolves its source
 * through getRealPath, so both share its URI handling.
 */
package cn.solviza.inn.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images.Media;
import android.view.View;

import cn.solviza.inn.R;

import com.amap.api.maps2d.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CommonUtils {
	private static final String className = CommonUtils.class.getSimpleName();

	@SuppressLint("NewApi")
	public static void setCachedBackground(Context context, View view) {
		File blurCacheFile = AppUtils.getBlurCacheFile(context);
		// Without a cached blur file the fixed login_bg resource is used; if the file exists but
		// cannot be decoded, the view keeps its current background.
		if (!blurCacheFile.exists()) {
			view.setBackgroundResource(R.drawable.login_bg);
		} else {
			if (blurCacheFile != null) {
				Drawable d = Drawable.createFromPath(blurCacheFile.getPath());
				if (d != null) {
					// setBackground only exists from API 16, so older versions go through the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						view.setBackgroundDrawable(d);// SDK<16版本使用
					} else {
						view.setBackground(d);
					}
				}
			}
		}
	}
	
	/**
	 * 移除token
	 */
	public static String removeToken(String url) {
		int begin = url.indexOf("?token=");
		if(begin == -1)
			begin = url.indexOf("&token=");
		
		if(begin != -1) {
			// Example: for "a?token=x&b=1", head becomes "a", then the original '?' and "b=1" are
			// appended, giving "a?b=1"; with no later '&', everything from the token onward is
			// dropped.
			int end = url.indexOf("&", begin + 1);
			
			String head = url.substring(0, begin);
			if(end > -1)
				head += url.charAt(begin) + url.substring(end + 1);
			url = head;
		}
		
		return url;
	}
	
	public static String getRealPath(Activity activity,Uri imageUri){
        String [] proj={Media.DATA};
        String result = null;
        // Content URIs are looked up in the media store's DATA column of the first row; any other
        // scheme uses the URI path as is.
        if(imageUri.getScheme().equalsIgnoreCase("content")){
            Cursor cursor =   activity.managedQuery(imageUri, proj, null, null, null);
            int idx = cursor.getColumnIndexOrThrow(Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(idx);
        }else{
            result=imageUri.getPath();
        }
        return result;
    }
	
	public static LatLng getExifLatLng(String imagePath) {
		LatLng latlng = null;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			float[] latLong = new float[2];
			// Coordinates are returned only when the image carries GPS tags; missing tags or a
			// read failure give null.
			if (exif.getLatLong(latLong)) {
				latlng = new LatLng(latLong[0], latLong[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return latlng;
	}
	
	public static void copyFile(Activity activity, Uri source, Uri dest) {
		File fSrc = new File(CommonUtils.getRealPath(activity, source));
		File fDest = new File(dest.getPath());
		try {
			org.apache.commons.io.FileUtils.copyFile(fSrc, fDest);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 格式化距离
	 */
	public static String formatDistance(long distance) {
		String dis;
		if(distance < 1000) {
			dis = distance + "m";
		} else if(distance % 1000 == 0) {
			dis = distance / 1000 + "km";
		} else {
			// Locale.US fixes '.' as the separator so parseDouble accepts the text; e.g. 1500
			// gives 1 + 0.5 = "1.5km", and 1960 rounds its fraction to 1.0, giving "2.0km".
			DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
			long d1 = distance / 1000;
			double d2 = Double.parseDouble(df.format(distance % 1000 / (double) 1000));
			dis = (d2 + d1) + "km";
		}
		
		return dis;
	}
}
