/*
 * Static helpers shared across the app: date parsing and relative-time labels, price and integer
 * number formats, dp/px conversion, local logout, push-service start-up, and building cache,
 * media, app and font files and directories. The class keeps no state of its own beyond the lazily
 * created singleton and the public activity list. Logout instead clears several prefs files and
 * static fields of YLQApp. The directory helpers chain: createMediaFile builds on getPicturesDir,
 * and getFontsDir builds on getAppDir. When a directory cannot be made, the chain yields null, so
 * callers must check the result.
 */
package cn.solviza.inn.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.push.SolvizaPushService;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    private static AppUtils instance;
    public static List<Activity> activities = new ArrayList<Activity>();

    /**
     * Creates the single instance on the first call and reuses it after that; the object exists
     * only to serve instance methods such as goHome.
     */
    public static AppUtils getInstance(){
        if(null == instance){
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * Parses from position 0 with the US locale. The ParsePosition overload returns null instead
     * of throwing when the text does not match, and it ignores any characters after the matched
     * part. A null date returns null before any format is built.
     */
    public static Date parseDate(String date, String pattern) {
        if (date == null) {
            return null;
        } else {
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(pattern, Locale.US);
            return simpledateformat.parse(date, pos);
        }
    }

    /**
     * Starts the push service only when a device token is stored under android_token in the
     * PUSH_SERVICE_CONFIG prefs. Any failure while reading prefs is swallowed and leaves the token
     * empty, so nothing starts.
     */
    public static void startPushService(Context context) {
        SharedPreferences mPrefs = null;
        String token = "";
        try {
            mPrefs = context.getSharedPreferences("PUSH_SERVICE_CONFIG", Context.MODE_PRIVATE);
            token = mPrefs.getString("android_token", "");
        } catch (Exception e) {
        }
        if (token != null && !"".equals(token)) {
            Intent msgIntent = new Intent(context, SolvizaPushService.class);
            msgIntent.putExtra("token", token);
            context.startService(msgIntent);
        }
    }

    /**
     * Logs the user out locally: removes saved credentials, the Weixin OAuth tokens and the
     * per-user accounts entry, then empties the YLQApp user caches and marks the app as logged
     * out.
     */
    public static void clearLoginData(Context context) {
        // clear login status
        SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Read before the username key is removed, because this value is the key of the entry
        // dropped from the accounts prefs below.
        String lastUserName = settings.getString("username", "");
        // Each remove is committed on its own through the same editor, so every later commit also
        // carries the earlier removals.
        editor.remove("autoLogin").commit();
        editor.remove("username").commit();
        editor.remove("password").commit();

        // clear token
        context.getSharedPreferences("weixin", Context.MODE_PRIVATE)
                .edit()
                .remove("access_token")
                .remove("expires_time")
                .remove("open_id")
                .remove("refresh_token")
                .commit();

        context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
                .edit().remove(lastUserName).commit();

        // The static collections are cleared in place rather than replaced, so every holder of a
        // reference to them sees them empty.
        YLQApp.userCache.clear();
        YLQApp.userRecords.clear();
        YLQApp.userItems.clear();
        YLQApp.loginUser = null;
        YLQApp.getInstance().currentUser = null;

        YLQApp.setLoggedIn(false);
    }

    /**
     * US-locale format with grouping and exactly two decimals: 1234.5 becomes 1,234.50 and 3
     * becomes 3.00. The instanceof check guards the casts; any other NumberFormat type is returned
     * unmodified.
     */
    public static NumberFormat getPriceFormat() {
        NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);
        if (priceFormat instanceof DecimalFormat) {
            ((DecimalFormat) priceFormat).setDecimalSeparatorAlwaysShown(false);
            ((DecimalFormat) priceFormat).setMaximumFractionDigits(2);
            ((DecimalFormat) priceFormat).setMinimumFractionDigits(2);
        }
        return priceFormat;
    }

    /**
     * Same as getPriceFormat without grouping separators, so 1234.5 becomes 1234.50. Each call
     * gets a new instance, so switching off grouping here leaves other price formats unchanged.
     */
    public static NumberFormat getNumberFormat() {
        NumberFormat format = getPriceFormat();
        format.setGroupingUsed(false);
        return format;
    }

    /**
     * Whole-number US format with grouping: 1234.4 becomes 1,234. Fractions are rounded by
     * DecimalFormat's default half-even mode.
     */
    public static NumberFormat getIntegerFormat() {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(false);
            ((DecimalFormat) format).setMaximumFractionDigits(0);
            ((DecimalFormat) format).setMinimumFractionDigits(0);
        }
        return format;
    }

    /**
     * Builds a relative-time label from the gap in whole seconds. Date.getDay returns the weekday,
     * so the long-range branch runs when the weekday differs or the gap exceeds a day. Gaps within
     * the same weekday use seconds, minutes or hours.
     */
    public static String formatRelativeTime(Date from, Date to) {
        long s = (to.getTime() - from.getTime()) / 1000;

        int d0 = from.getDay();
        int d1 = to.getDay();
        String timeString = "";

        // Example: from 23:30 to 00:30 the next day gives s = 3600 with different weekdays, so the
        // result is the yesterday label rather than one hour.
        if (d0 != d1 || s > 86400) {
            if (s <= 86400) {
                timeString = "昨天";
            } else if (s <= 86400 * 30) {
                // Days are floored: s = 200000 gives 2. This branch covers gaps up to 30 days
                // (2592000 s).
                timeString = (int) Math.floor(s / 86400.0) + "天前";
            } else if (s <= 86400 * 30 * 12) {
                // Months are fixed 30-day blocks: s = 3888000 is 1.5 months and floors to 1. The
                // branch ends at 360 days.
                timeString = (int) Math.floor(s / 2592000.0) + "个月前";
            } else {
                // Years are 360-day blocks: s = 40000000 gives floor(1.29) = 1.
                timeString = (int) Math.floor(s / 2592000.0 / 12) + "年前";
            }
        } else {
            if (s <= 60) {
                // Gaps of a minute or less show raw seconds: s = 45 gives 45 plus the seconds
                // suffix.
                timeString = s + "秒前";
            } else if (s <= 3600) {
                // Floors to whole minutes: s = 90 gives 1 and s = 3599 gives 59.
                timeString = (int) Math.floor(s / 60.0) + "分钟前";
            } else if (s <= 86400) {
                timeString = (int) Math.floor(s / 3600.0) + "小时前";
            }
        }

        return timeString;
    }

    /**
     * The added 0.5 makes a caller's int cast round rather than truncate. Example: 5 dp at density
     * 1.5 gives 7.5 + 0.5 = 8.0, so the cast yields 8.
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.density) + 0.5f;
        return px;
    }

    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.density) + 0.5f;
        return dp;
    }

    /**
     * 80% of the display width in pixels: a 1080 px wide screen gives 864.
     */
    public static float getPopupWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels * 0.8f;
    }

    /**
     * Joins ANDROID_ID and the package name with a semicolon, so the same device yields a
     * different id for each app package.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id + ";" + context.getApplicationContext().getPackageName();
    }

    /**
     * Prefers the blurred background path from default prefs. It falls back to the app_bg_cache
     * path when the blurred path is unset or its file is gone. The fallback's existence is not
     * checked, so callers should test exists() on the result.
     */
    public static File getBlurCacheFile(Context context) {
        String filePath = PreferenceManager.getDefaultSharedPreferences(context).getString("app_bg_blur_cache", "");
        // blur图片不存在时使用原图
        if (TextUtils.isEmpty(filePath)
                || !(new File(filePath)).exists()) {
            filePath = PreferenceManager.getDefaultSharedPreferences(context).getString("app_bg_cache", "");
        }

        return new File(filePath);
    }

    /**
     * Each call creates a new temp file through getCroppedFile, so this Uri names a different file
     * from any File returned by an earlier getCroppedFile call.
     */
    public static Uri getCroppedUri(Activity activity) {
        return Uri.parse("file://" + AppUtils.getCroppedFile(activity).getAbsolutePath());
    }

    public static File getTempImageFile(Activity activity) {
        return AppUtils.createTempFile(activity, "temp-img");
    }

    public static File getCroppedFile(Activity activity) {
        return AppUtils.createTempFile(activity, "cropped");
    }

    /**
     * Creates an empty, uniquely named file in the app cache dir, named from the prefix plus a
     * dash and generated characters. The empty suffix leaves the name without an extension.
     * Returns null if creation throws.
     */
    public static File createTempFile(Activity activity, String prefix) {
        File f = null;

        try {
            f = File.createTempFile(prefix + "-", "", activity.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f;
    }

    // 获取拍照保存用的jpg图片文件Uri
    public static Uri getCameraPhotoUri(Context context) {
        return getMediaUri(context, 1);
    }

    // 获取指定类型的媒体文件Uri：0 png, 1 jpg, 2 mp4
    public static Uri getMediaUri(Context context, int type) {
        return Uri.fromFile(createMediaFile(context, type));
    }

    public static File getCameraPhotoFile(Context context) {
        return AppUtils.createMediaFile(context, 1);
    }

    /**
     * Builds a timestamped path in the pictures dir but does not create the file: type 1 gives
     * IMG_*.jpg, 2 gives VID_*.mp4 and 0 gives IMG_*.png. Any other type, or a null directory,
     * yields null. The timestamp uses the default locale and goes down to milliseconds.
     */
    public static File createMediaFile(Context context, int type) {
        File file = null;

        File dir = getPicturesDir(context);
        if (dir != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSS").format(new Date());

            if (type == 1) {
                file = new File(dir.getPath(), "IMG_" + timeStamp + ".jpg");
            } else if (type == 2) {
                file = new File(dir.getPath(), "VID_" + timeStamp + ".mp4");
            } else if (type == 0) {
                file = new File(dir.getPath(), "IMG_" + timeStamp + ".png");
            }
        }

        return file;
    }

    /**
     * Uses a ylq_android folder in the public Pictures dir when external storage is mounted, and a
     * folder under the internal files dir otherwise. Creates the folder if it is missing and
     * returns null if mkdirs fails.
     */
    public static File getPicturesDir(Context context) {
        File mediaStorageDir = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ylq_android");
        } else {
            mediaStorageDir = new File(
                    context.getFilesDir().getAbsolutePath() + File.pathSeparator + Environment.DIRECTORY_PICTURES, "ylq_android");
        }

        if (mediaStorageDir != null && !mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("YLQ", "failed to create directory");
            mediaStorageDir = null;
        }

        return mediaStorageDir;
    }

    /**
     * Prefers ylq_android at the external storage root, otherwise a folder under the internal
     * files dir. If storage is mounted but the root is not writable, appDir stays null and null is
     * returned without trying internal storage.
     */
    public static File getAppDir(Context context) {
        File appDir = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ylq_android");
                if (!appDir.exists() && !appDir.mkdirs()) {
                    Log.d("YLQ", "failed to create directory");
                    return null;
                }
            }
        } else {
            appDir = new File(context.getFilesDir().getAbsolutePath(), "ylq_android");
        }

        // This check matters for the internal-storage path; on the external path the directory
        // already exists by this point.
        if (appDir != null && !appDir.exists() && !appDir.mkdirs()) {
            Log.d("YLQ", "failed to create directory");
            appDir = null;
        }

        return appDir;
    }

    /**
     * Returns the absolute path of a fonts subfolder of getAppDir, creating it when needed. If
     * getAppDir returns null, the File(File, String) constructor treats the parent as absent, so
     * the path becomes the relative name fonts.
     */
    public static String getFontsDir(Context context) {
        File fontsDir = new File(getAppDir(context), "fonts");
        if (fontsDir != null && !fontsDir.exists() && !fontsDir.mkdirs()) {
            Log.d("YLQ", "failed to create directory");
            fontsDir = null;
            return null;
        }
        return fontsDir.getAbsolutePath();
    }

    /**
     * 给整个字符串添加黑色
     *
     * @param context   相应组件
     * @param colorRes  未使用
     * @param stringRes R.string.xxx
     * @return 添加颜色后的字符串
     */
    public static SpannableStringBuilder buildColoredText(
            Context context, int colorRes, int stringRes) {
        String src = context.getResources().getString(stringRes);
        ForegroundColorSpan style = new ForegroundColorSpan(context.getResources().getColor(R.color.black));
        SpannableStringBuilder result = new SpannableStringBuilder(src);
        // The span runs from 0 to the full length, so every character of the resource text is
        // colored.
        result.setSpan(style, 0, src.length(), 0);
        return result;
    }

    /**
     * String version of the overload above: the same black span over all of str. str must be
     * non-null, since its length is read.
     */
    public static SpannableStringBuilder buildColoredText(
            Context context, int colorRes, String str) {
        ForegroundColorSpan style = new ForegroundColorSpan(context.getResources().getColor(R.color.black));
        SpannableStringBuilder result = new SpannableStringBuilder(str);
        result.setSpan(style, 0, str.length(), 0);
        return result;
    }

    /**
     * 回到桌面，应用退到后台
     */
    public void goHome() {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // object rather than from an activity. Showing the home screen moves the app's task to the
        // background without finishing it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        YLQApp.getInstance().startActivity(intent);
    }
}
