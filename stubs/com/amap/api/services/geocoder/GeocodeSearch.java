// Stand-in for the AMap search SDK class com.amap.api.services.geocoder.GeocodeSearch. Reverse geocoding places the
// point in the stand-in's gazetteer (core.StandInGeography) and composes the address from it; the answer reaches
// the listener on the main looper, as the real SDK delivers it.
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInGeography;

/**
 * Answers without any network request: the address is composed at once from a local table, and
 * only the callback is posted to the main looper, whereas the SDK queries the AMap web service.
 */
public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	public static final String GPS = "gps";

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final OnGeocodeSearchListener target = listener;
		final int rCode;
		final RegeocodeResult result;
		LatLonPoint point = query == null ? null : query.getPoint();
		if (point == null || query.getRadius() < 0 || query.getRadius() > 3000) {
			rCode = AMapException.CODE_INVALID_PARAMETER;
			result = null;
		} else {
			rCode = 0;
			result = new RegeocodeResult(query, reverseGeocode(point));
		}
		StandInGeography.postToMain(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onRegeocodeSearched(result, rCode);
				}
			}
		});
	}

	private static RegeocodeAddress reverseGeocode(LatLonPoint point) {
		double lat = point.getLatitude();
		double lng = point.getLongitude();
		StandInGeography.Region region = StandInGeography.regionOf(lat, lng);
		if (region == null) {
			return new RegeocodeAddress("", "", "", "", "", "");
		}
		return new RegeocodeAddress(StandInGeography.formatAddress(region, lat, lng), region.province, region.city,
				region.cityCode, StandInGeography.district(region, lat, lng), region.adCode);
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
