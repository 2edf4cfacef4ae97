// Stand-in for the AMap search SDK class com.amap.api.services.geocoder.GeocodeResult: the answer of a forward geocode
// (address to point). The app only receives it in a listener it leaves empty, and the stand-in never makes one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
	private GeocodeResult() {
	}
}
