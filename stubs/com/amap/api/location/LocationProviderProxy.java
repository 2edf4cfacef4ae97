// Stand-in for the AMap location SDK (1.x) class com.amap.api.location.LocationProviderProxy: provider names.
package com.amap.api.location;

public final class LocationProviderProxy {
	/** AMap's network ("lbs") positioning. */
	public static final String AMapNetwork = "lbs";

	private LocationProviderProxy() {
	}
}
