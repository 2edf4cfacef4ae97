// Stand-in for the obfuscated stack blur (com.e.a.a_2.a(Bitmap, int, boolean)) that the app used to blur its
// background picture: a stack blur (after Mario Klingemann's algorithm) over the bitmap's ARGB pixels.
package fastblur;

import android.graphics.Bitmap;

public class FastBlur {

	/**
	 * Blurs a bitmap with a stack blur of the given radius.
	 *
	 * @param sentBitmap        the input
	 * @param radius            blur radius in pixels (less than 1 gives null)
	 * @param canReuseInBitmap  true: blur into the input itself (if it is mutable); false: into a copy
	 * @return the blurred bitmap, or null when radius &lt; 1
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		if (radius < 1) {
			return null;
		}

		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
			bitmap = sentBitmap.copy(config, true);
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);

		int wm = w - 1;
		int hm = h - 1;
		int wh = w * h;
		int div = radius + radius + 1;

		int[] a = new int[wh];
		int[] r = new int[wh];
		int[] g = new int[wh];
		int[] b = new int[wh];
		int[] vmin = new int[Math.max(w, h)];

		int divsum = (div + 1) >> 1;
		divsum *= divsum;
		int[] dv = new int[256 * divsum];
		for (int i = 0; i < dv.length; i++) {
			dv[i] = i / divsum;
		}

		// stack[i] = {a, r, g, b} of one pixel in the sliding window
		int[][] stack = new int[div][4];
		int r1 = radius + 1;

		int yw = 0;
		int yi = 0;

		// horizontal pass
		for (int y = 0; y < h; y++) {
			int asum = 0, rsum = 0, gsum = 0, bsum = 0;
			int ainsum = 0, rinsum = 0, ginsum = 0, binsum = 0;
			int aoutsum = 0, routsum = 0, goutsum = 0, boutsum = 0;

			for (int i = -radius; i <= radius; i++) {
				int p = pix[yi + Math.min(wm, Math.max(i, 0))];
				int[] sir = stack[i + radius];
				sir[0] = (p >>> 24) & 0xff;
				sir[1] = (p >> 16) & 0xff;
				sir[2] = (p >> 8) & 0xff;
				sir[3] = p & 0xff;
				int rbs = r1 - Math.abs(i);
				asum += sir[0] * rbs;
				rsum += sir[1] * rbs;
				gsum += sir[2] * rbs;
				bsum += sir[3] * rbs;
				if (i > 0) {
					ainsum += sir[0];
					rinsum += sir[1];
					ginsum += sir[2];
					binsum += sir[3];
				} else {
					aoutsum += sir[0];
					routsum += sir[1];
					goutsum += sir[2];
					boutsum += sir[3];
				}
			}
			int stackpointer = radius;

			for (int x = 0; x < w; x++) {
				a[yi] = dv[asum];
				r[yi] = dv[rsum];
				g[yi] = dv[gsum];
				b[yi] = dv[bsum];

				asum -= aoutsum;
				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				int stackstart = stackpointer - radius + div;
				int[] sir = stack[stackstart % div];

				aoutsum -= sir[0];
				routsum -= sir[1];
				goutsum -= sir[2];
				boutsum -= sir[3];

				if (y == 0) {
					vmin[x] = Math.min(x + radius + 1, wm);
				}
				int p = pix[yw + vmin[x]];

				sir[0] = (p >>> 24) & 0xff;
				sir[1] = (p >> 16) & 0xff;
				sir[2] = (p >> 8) & 0xff;
				sir[3] = p & 0xff;

				ainsum += sir[0];
				rinsum += sir[1];
				ginsum += sir[2];
				binsum += sir[3];

				asum += ainsum;
				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackpointer = (stackpointer + 1) % div;
				sir = stack[stackpointer % div];

				aoutsum += sir[0];
				routsum += sir[1];
				goutsum += sir[2];
				boutsum += sir[3];

				ainsum -= sir[0];
				rinsum -= sir[1];
				ginsum -= sir[2];
				binsum -= sir[3];

				yi++;
			}
			yw += w;
		}

		// vertical pass
		for (int x = 0; x < w; x++) {
			int asum = 0, rsum = 0, gsum = 0, bsum = 0;
			int ainsum = 0, rinsum = 0, ginsum = 0, binsum = 0;
			int aoutsum = 0, routsum = 0, goutsum = 0, boutsum = 0;

			int yp = -radius * w;
			for (int i = -radius; i <= radius; i++) {
				yi = Math.max(0, yp) + x;

				int[] sir = stack[i + radius];
				sir[0] = a[yi];
				sir[1] = r[yi];
				sir[2] = g[yi];
				sir[3] = b[yi];

				int rbs = r1 - Math.abs(i);
				asum += a[yi] * rbs;
				rsum += r[yi] * rbs;
				gsum += g[yi] * rbs;
				bsum += b[yi] * rbs;

				if (i > 0) {
					ainsum += sir[0];
					rinsum += sir[1];
					ginsum += sir[2];
					binsum += sir[3];
				} else {
					aoutsum += sir[0];
					routsum += sir[1];
					goutsum += sir[2];
					boutsum += sir[3];
				}

				if (i < hm) {
					yp += w;
				}
			}
			yi = x;
			int stackpointer = radius;
			for (int y = 0; y < h; y++) {
				pix[yi] = (dv[asum] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

				asum -= aoutsum;
				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				int stackstart = stackpointer - radius + div;
				int[] sir = stack[stackstart % div];

				aoutsum -= sir[0];
				routsum -= sir[1];
				goutsum -= sir[2];
				boutsum -= sir[3];

				if (x == 0) {
					vmin[y] = Math.min(y + r1, hm) * w;
				}
				int p = x + vmin[y];

				sir[0] = a[p];
				sir[1] = r[p];
				sir[2] = g[p];
				sir[3] = b[p];

				ainsum += sir[0];
				rinsum += sir[1];
				ginsum += sir[2];
				binsum += sir[3];

				asum += ainsum;
				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackpointer = (stackpointer + 1) % div;
				sir = stack[stackpointer];

				aoutsum += sir[0];
				routsum += sir[1];
				goutsum += sir[2];
				boutsum += sir[3];

				ainsum -= sir[0];
				rinsum -= sir[1];
				ginsum -= sir[2];
				binsum -= sir[3];

				yi += w;
			}
		}

		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
