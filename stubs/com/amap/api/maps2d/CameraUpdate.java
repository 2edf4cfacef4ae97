// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.CameraUpdate: a change of where the map looks
// (made by CameraUpdateFactory, applied by AMap.moveCamera/animateCamera).
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

public final class CameraUpdate {
	final LatLng target;
	final Float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
