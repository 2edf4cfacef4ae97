// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.UiSettings: which map controls are on.
package com.amap.api.maps2d;

public final class UiSettings {
	private boolean myLocationButtonEnabled;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
