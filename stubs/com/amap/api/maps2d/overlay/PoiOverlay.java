// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.overlay.PoiOverlay (shipped in the old 2D jars): puts
// one marker per POI (its title and address) on an AMap and zooms the camera to show them all.
package com.amap.api.maps2d.overlay;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
	private static final int SPAN_PADDING = 5;

	private final AMap map;
	private final List<PoiItem> pois;
	private final List<Marker> markers = new ArrayList<Marker>();

	public PoiOverlay(AMap map, List<PoiItem> pois) {
		this.map = map;
		this.pois = pois == null ? new ArrayList<PoiItem>() : new ArrayList<PoiItem>(pois);
	}

	public void addToMap() {
		for (PoiItem poi : pois) {
			Marker marker = map.addMarker(new MarkerOptions().position(toLatLng(poi.getLatLonPoint()))
					.title(poi.getTitle()).snippet(poi.getSnippet()).icon(BitmapDescriptorFactory.defaultMarker()));
			if (marker != null) {
				markers.add(marker);
			}
		}
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	public void zoomToSpan() {
		if (pois.isEmpty()) {
			return;
		}
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (PoiItem poi : pois) {
			builder.include(toLatLng(poi.getLatLonPoint()));
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), SPAN_PADDING));
	}

	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
