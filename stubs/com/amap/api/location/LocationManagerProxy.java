// Stand-in for the AMap location SDK (1.x) class com.amap.api.location.LocationManagerProxy. A fix is the device's
// last known location from Android's LocationManager (GPS only while GPS is enabled here, then network, then passive;
// the newest wins), or else the location a test set with setSimulatedLocation; with neither, the fix fails
// (getAMapException().getErrorCode() != 0). Fixes reach the listener on the main looper: once when minTime <= 0,
// else every minTime ms until removeUpdates/destroy.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.core.AMapLocException;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static final float SIMULATED_ACCURACY = 30f;

	private static Location simulatedLocation;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();
	private boolean gpsEnabled;
	private boolean destroyed;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** For tests: the location to report when the device knows none (used by every LocationManagerProxy). */
	public static synchronized void setSimulatedLocation(double latitude, double longitude) {
		Location location = new Location(LocationProviderProxy.AMapNetwork);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(SIMULATED_ACCURACY);
		simulatedLocation = location;
	}

	/** For tests: forget the location set with setSimulatedLocation. */
	public static synchronized void clearSimulatedLocation() {
		simulatedLocation = null;
	}

	private static synchronized Location getSimulatedLocation() {
		return simulatedLocation == null ? null : new Location(simulatedLocation);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnabled = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		if (listener == null || destroyed) {
			return;
		}
		Request old = requests.remove(listener);
		if (old != null) {
			handler.removeCallbacks(old);
		}
		Request request = new Request(provider, minTime, minDistance, listener);
		requests.put(listener, request);
		handler.post(request);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		requestLocationData(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = requests.remove(listener);
		if (request != null) {
			handler.removeCallbacks(request);
		}
	}

	public void destory() {
		for (Request request : requests.values()) {
			handler.removeCallbacks(request);
		}
		requests.clear();
		destroyed = true;
	}

	public void destroy() {
		destory();
	}

	private AMapLocation currentFix(String provider) {
		Location best = null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			String[] sources = gpsEnabled
					? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}
					: new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
			for (String source : sources) {
				Location location;
				try {
					// Reads only the fixes Android already has cached and never starts a new one,
					// whereas the AMap SDK runs its own network positioning for each request.
					location = manager.getLastKnownLocation(source);
				} catch (RuntimeException e) {
					location = null;
				}
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		if (best == null) {
			best = getSimulatedLocation();
			if (best != null) {
				best.setTime(System.currentTimeMillis());
				best.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			}
		}
		AMapLocation fix;
		if (best == null) {
			fix = new AMapLocation(provider);
			fix.setTime(System.currentTimeMillis());
			fix.setAMapException(new AMapLocException(AMapLocException.ERROR_FAILURE_LOCATION));
		} else {
			// Coordinates pass through as Android gives them (WGS-84), while the AMap SDK reports
			// GCJ-02 coordinates for points in mainland China, so positions there can differ by
			// hundreds of metres.
			fix = new AMapLocation(best);
			if (!LocationManager.GPS_PROVIDER.equals(best.getProvider())) {
				fix.setProvider(provider);
			}
		}
		return fix;
	}

	private final class Request implements Runnable {
		final String provider;
		final long minTime;
		final float minDistance;
		final AMapLocationListener listener;
		Location lastDelivered;

		Request(String provider, long minTime, float minDistance, AMapLocationListener listener) {
			this.provider = provider == null ? LocationProviderProxy.AMapNetwork : provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		@Override
		public void run() {
			if (destroyed || requests.get(listener) != this) {
				return;
			}
			AMapLocation fix = currentFix(provider);
			boolean failed = fix.getAMapException().getErrorCode() != 0;
			boolean moved = lastDelivered == null || failed || minDistance <= 0
					|| lastDelivered.distanceTo(fix) >= minDistance;
			if (minTime > 0) {
				handler.postDelayed(this, minTime);
			} else {
				requests.remove(listener);
			}
			if (moved) {
				if (!failed) {
					lastDelivered = fix;
				}
				listener.onLocationChanged(fix);
			}
		}
	}
}
