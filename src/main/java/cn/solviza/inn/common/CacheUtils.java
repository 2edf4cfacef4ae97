/*
 * Static file helpers: one decodes an image file reduced toward a requested size, the other
 * empties a directory tree.
 */
package cn.solviza.inn.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.solviza.inn.util.BitmapUtils;

import java.io.File;

public class CacheUtils {
	/**
	 * 按目标尺寸缩小采样后解码图片文件
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		// A zero or negative requested size means the image is decoded at full size, with
		// inSampleSize 1.
		if (reqWidth > 0 && reqHeight > 0) {
			inSampleSize = BitmapUtils.sampleSize(options, reqWidth, reqHeight);
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		// BitmapFactory returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 删除目录下的全部文件（保留目录本身）
	 */
	public static void deleteFiles(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// A subdirectory is emptied first because File.delete fails on a non-empty
				// directory. Failed deletes are ignored.
				deleteFiles(file);
			}
			file.delete();
		}
	}
}
