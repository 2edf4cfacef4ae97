// Stand-in for the AMap search SDK class com.amap.api.services.poisearch.PoiItemDetail: the details of one place.
// The app only receives it in a listener it leaves empty, and the stand-in never makes one.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {
	private PoiItemDetail(String poiId, LatLonPoint point, String title, String snippet) {
		super(poiId, point, title, snippet);
	}
}
