// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.model.BitmapDescriptorFactory.
package com.amap.api.maps2d.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;
	public static final float HUE_AZURE = 210.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, Float.NaN);
	}

	public static BitmapDescriptor defaultMarker() {
		return defaultMarker(HUE_AZURE);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0 || hue >= 360) {
			throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
		}
		return new BitmapDescriptor(0, hue);
	}
}
