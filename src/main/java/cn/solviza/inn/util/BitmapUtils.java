/*
 * Bitmap helpers for grayscale conversion, downscaling and thumbnail loading. loadScaledBitmap
 * first decodes only the image size and picks a power-of-two sample size with sampleSize. It then
 * decodes again at that sample size, and scaleBitmap fits the result into a THUMB_SIZE square,
 * keeping the aspect ratio.
 */
package cn.solviza.inn.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import cn.solviza.inn.YLQApp;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * 缩略图的边长
     */
    private static final int THUMB_SIZE = 96;

    /**
     * 灰度图
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();

        // The result is always ARGB_8888, whatever the source's config.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each colour to its grey value while alpha is kept.
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * 按比例缩小到不超过 maxWidth x maxHeight
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio is taken so both sides fit: 400x200 into 96x96 gives min(0.24, 0.48) =
        // 0.24, hence 96x48.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // The bitmap is never enlarged; one already inside the box is returned as the same object.
        if (scale >= 1.0f) {
            return bitmap;
        }
        // Each side is at least 1 pixel, so an extreme aspect ratio cannot round a side to 0,
        // which createScaledBitmap rejects.
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * 采样率：2 的幂，取最大的使解码后的宽高仍不小于 reqW x reqH（o 为只读尺寸的结果）
     */
    public static int sampleSize(BitmapFactory.Options o, int reqW, int reqH) {
        int inSampleSize = 1;
        // The loop doubles while one more halving still leaves both sides at least the request.
        // For 1000x800 and 96x96 it goes 2 (500x400), 4 (250x200), 8 (125x100), then stops because
        // 1000/16 = 62 < 96, returning 8.
        while (o.outWidth / (inSampleSize * 2) >= reqW
                && o.outHeight / (inSampleSize * 2) >= reqH) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 读取图片并缩小为缩略图
     */
    public static Bitmap loadScaledBitmap(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // In this pass only outWidth and outHeight are filled; no pixels are decoded.
            options.inJustDecodeBounds = true;
            in = YLQApp.getInstance().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The stream has been read past the header and is not rewound, so it is closed and the
            // URI opened again for the real decode.
            in.close();

            int inSampleSize = sampleSize(options, THUMB_SIZE, THUMB_SIZE);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            in = YLQApp.getInstance().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream can return null for undecodable data, and scaleBitmap passes null
            // through, so callers get null for this as well as for an IOException.
            return scaleBitmap(bitmap, THUMB_SIZE, THUMB_SIZE);
        } catch (IOException e) {
            Log.e(TAG, "loadScaledBitmap: " + uri, e);
            return null;
        } finally {
            // This closes whichever stream is still open; a failure to close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
