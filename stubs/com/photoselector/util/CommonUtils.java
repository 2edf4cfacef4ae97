// Stand-in for com.photoselector.util.CommonUtils (AizazZaidee/PhotoSelector): starting an activity for a result, and
// the date a photo was taken read from its EXIF data.
package com.photoselector.util;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;

public class CommonUtils {

	public static void launchActivityForResult(Activity activity, Class<?> activityClass, int requestCode) {
		activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
	}

	/** The EXIF date the photo was taken as "yyyy-MM-dd HH:mm:ss", or "" when the EXIF data has none. */
	public static String getTakeTime(ExifInterface exif) {
		String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
		if (value == null || value.trim().isEmpty()) {
			value = exif.getAttribute(ExifInterface.TAG_DATETIME);
		}
		if (value == null || value.trim().isEmpty()) {
			return "";
		}
		value = value.trim();
		// EXIF writes "yyyy:MM:dd HH:mm:ss"
		if (value.length() >= 10 && value.charAt(4) == ':' && value.charAt(7) == ':') {
			value = value.substring(0, 4) + "-" + value.substring(5, 7) + "-" + value.substring(8);
		}
		return value;
	}
}
