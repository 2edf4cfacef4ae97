/*
 * Turns an integer filter type into a recoloured bitmap. Most types draw the input through one of
 * the color matrix constants, type 2 uses a grayscale helper, and type 0 or any unknown type
 * returns the input itself. The matrices are 4x5 row-major ColorMatrix arrays: each of the R, G, B
 * and A rows multiplies the four input channels and adds the fifth entry as an offset on the 0–255
 * scale, with results clamped to that range.
 */
package cn.solviza.inn.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import cn.solviza.inn.util.BitmapUtils;

/**
 * Utility Class for Color Matrix manipulation
 */
public class ImageFilters {

	public static final float[] matrixA = { 1.7f, 0.1f, 0.1f, 0, -73.1f, 0f,
			1.7f, 0.1f, 0, -73.1f, 0.0f, 0.1f, 1.6f, 0, -73.1f, 0, 0, 0, 1.0f,
			0 };

	public static final float[] matrixB = { 0.8f, 1.6f, 0.2f, 0, -163.9f, 0.8f,
			1.6f, 0.2f, 0, -163.9f, 0.8f, 1.6f, 0.2f, 0, -163.9f, 0, 0, 0, 1.0f,
			0 };

	public static final float[] matrixC = { 0.2f, 0.5f, 0.1f, 0, 40.8f, 0.2f,
			0.5f, 0.1f, 0, 40.8f, 0.2f, 0.5f, 0.1f, 0, 40.8f, 0, 0, 0, 1.0f, 0 };

	public static final float[] matrixD = { 1.9f, -0.3f, -0.2f, 0, -87.0f,
			-0.2f, 1.7f, -0.1f, 0, -87.0f, -0.1f, -0.6f, 2.0f, 0, -87.0f, 0, 0,
			0, 1.0f, 0 };

	public static final float[] matrixE = { 4.8f, -1.0f, -0.1f, 0, -388.4f,
			-0.5f, 4.4f, -0.1f, 0, -388.4f, -0.5f, -1.0f, 5.2f, 0, -388.4f, 0,
			0, 0, 1.0f, 0 };

	public static final float[] matrixF = { 0.6f, 0.3f, 0.1f, 0, 73.3f, 0.2f,
			0.7f, 0.1f, 0, 73.3f, 0.2f, 0.3f, 0.4f, 0, 73.3f, 0, 0, 0, 1.0f, 0 };

	/**
	 * Example: matrixG scales red by 1.2, green by 0.9 and blue by 0.8, so a pixel (100, 100, 100)
	 * becomes (120, 90, 80); alpha passes through.
	 */
	public static final float[] matrixG = { 1.2f, 0f, 0f, 0, 0, 0f, 0.9f, 0f,
			0, 0, 0f, 0f, 0.8f, 0, 0f, 0, 0, 0, 1, 0 };

	public static final float[] matrixH = { 0.9f, 0f, 0f, 0, 0, 0f, 1.1f, 0f,
			0, 0, 0f, 0f, 0.9f, 0, 0f, 0, 0, 0, 1, 0 };

	/**
	 * Example: each channel becomes 0.9 x c + 63, so 100 gives 153 and 255 gives 292.5, clamped to
	 * 255.
	 */
	public static final float[] matrixI = { 0.9f, 0f, 0f, 0, 63f, 0f, 0.9f, 0f,
			0, 63f, 0f, 0f, 0.9f, 0, 63f, 0, 0, 0, 1, 0 };

	public static final float[] matrixJ = { 2.1f, -1.4f, 0.6f, 0f, -31.0f,
			-0.3f, 2.0f, -0.3f, 0f, -31.0f, -1.1f, -0.2f, 2.6f, 0f, -31.0f, 0f,
			0f, 0f, 1.0f, 0f };

	public static final float[] matrixK = { 0.8f, 0.3f, 0.1f, 0, 46.5f, 0.1f,
			0.9f, 0.0f, 0, 46.5f, 0.1f, 0.3f, 0.7f, 0, 46.5f, 0, 0, 0, 1.0f, 0 };

	public static final float[] matrixL = { 1.0f, 0.0f, 0.0f, 0, -66.6f, 0.0f,
			1.1f, 0f, 0, -66.6f, 0f, 0f, 1.0f, 0, -66.6f, 0, 0, 0, 1.0f, 0 };
	
	static final float[] matrixM = { 0.9f, 0, 0, 0, 64.9f, 0, 0.9f, 0, 0, 64.9f, 0, 0, 0.9f, 0, 64.9f, 0,
	        0, 0, 1, 0 };

	/**
	 * 按类型应用滤镜，未知类型返回原图
	 */
	public static Bitmap applyFilter(Bitmap bmIn, int filterType) {
		Bitmap bmOut = bmIn;

		// Mapping: 1 uses matrixA, 3 to 9 use matrixC to matrixI, 10 uses matrixM and 11 to 13 use
		// matrixJ to matrixL.
		switch (filterType) {
		case 0:
			break;
		case 1:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixA);
			break;
		case 2:
			bmOut = BitmapUtils.toGrayscale(bmIn);
			break;
		case 3:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixC);
			break;
		case 4:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixD);
			break;
		case 5:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixE);
			break;
		case 6:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixF);
			break;
		case 7:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixG);
			break;
		case 8:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixH);
			break;
		case 9:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixI);
			break;
		case 10:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixM);
			break;
		case 11:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixJ);
			break;
		case 12:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixK);
			break;
		case 13:
			bmOut = ImageFilters.applyColorMatrix(bmIn, ImageFilters.matrixL);
			break;
		default:
			break;
		}

		return bmOut;
	}

	/**
	 * 根据矩阵应用效果，输入为空或已回收时返回null
	 */
	public static Bitmap applyColorMatrix(Bitmap bmIn, float[] matrix) {
		Bitmap bmOut = null;

		// A fresh ARGB_8888 bitmap of the same size is returned, leaving the input untouched; both
		// stay with the caller. For matrix types a null or recycled input thus gives null.
		if (bmIn != null && !bmIn.isRecycled()) {
			bmOut = Bitmap.createBitmap(bmIn.getWidth(), bmIn.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmOut);

			Paint paint = new Paint();

			ColorMatrixColorFilter f = new ColorMatrixColorFilter(matrix);
			paint.setColorFilter(f);

			canvas.drawBitmap(bmIn, 0, 0, paint);
		}

		return bmOut;
	}
}
