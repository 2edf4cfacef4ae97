// Stand-in for the AMap location SDK (1.x) class com.amap.api.location.AMapLocation: a position fix, or a failed one
// (getAMapException().getErrorCode() != 0).
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	private AMapLocException exception = new AMapLocException();

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	void setAMapException(AMapLocException exception) {
		this.exception = exception == null ? new AMapLocException() : exception;
	}
}
