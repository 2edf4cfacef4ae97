// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.model.BitmapDescriptor: a marker or location icon,
// kept as what it was made from (a drawable resource, or the hue of the default marker); nothing is drawn.
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	public int getResourceId() {
		return resourceId;
	}

	public float getHue() {
		return hue;
	}
}
