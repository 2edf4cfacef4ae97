/*
 * Formats an ARGB color int as a hex string.
 */
package cn.solviza.inn.common;

import android.graphics.Color;

public class ColorUtil {
	/**
	 * 颜色值转为 #RRGGBB（不透明）或 #AARRGGBB 字符串，可用于 Color.parseColor
	 */
	public static String toHexString(int color) {
		if (Color.alpha(color) == 0xFF) {
			// An opaque 0xFF336699 gives "#336699".
			return String.format("#%06X", color & 0xFFFFFF);
		}
		return String.format("#%08X", color);
	}
}
