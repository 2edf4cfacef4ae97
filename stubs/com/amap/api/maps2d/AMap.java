// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.AMap: the map a MapView holds. It keeps the camera
// (Web-Mercator target and zoom), the markers, the my-location layer fed by a LocationSource and the listeners;
// nothing is drawn. A long press on the MapView is turned into a point from the camera and given to the
// OnMapLongClickListener; tests may call simulateMapLongClick(LatLng) instead.
package com.amap.api.maps2d;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 19f;
	private static final double TILE_SIZE = 256.0;
	private static final String STATE_LATITUDE = "amap.camera.latitude";
	private static final String STATE_LONGITUDE = "amap.camera.longitude";
	private static final String STATE_ZOOM = "amap.camera.zoom";

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 1;
	private LatLng target = new LatLng(39.90923, 116.397428);
	private float zoom = 10f;
	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;
	private Location myLocation;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapLongClickListener longClickListener;
	private Runnable pendingAnimationEnd;
	private CancelableCallback pendingCallback;

	private final Marker.Host markerHost = new Marker.Host() {
		@Override
		public void removeMarker(Marker marker) {
			markers.remove(marker);
		}

		@Override
		public void showInfoWindow(Marker marker) {
			for (Marker other : markers) {
				if (other != marker) {
					other.setInfoWindowShown(false);
				}
			}
			if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
				infoWindowAdapter.getInfoContents(marker);
			}
			marker.setInfoWindowShown(true);
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			marker.setInfoWindowShown(false);
		}
	};

	private final LocationSource.OnLocationChangedListener myLocationListener =
			new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (location == null || !locationActive) {
						return;
					}
					boolean first = myLocation == null;
					myLocation = new Location(location);
					if (first) {
						target = new LatLng(location.getLatitude(), location.getLongitude());
					}
				}
			};

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The style is only stored and nothing in this stub reads it, whereas the SDK uses it to draw
	 * the my-location marker and its accuracy circle.
	 */
	public void setMyLocationStyle(MyLocationStyle style) {
		this.myLocationStyle = style;
	}

	public void setLocationSource(LocationSource source) {
		if (source == locationSource) {
			return;
		}
		stopLocation();
		locationSource = source;
		if (myLocationEnabled) {
			startLocation();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			startLocation();
		} else {
			stopLocation();
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** The last position the LocationSource reported while the my-location layer was on, or null. */
	public Location getMyLocation() {
		return myLocation == null ? null : new Location(myLocation);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		this.longClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		if (options == null || options.getPosition() == null) {
			return null;
		}
		Marker marker = new Marker("Marker" + nextMarkerId++, options, markerHost);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Removes every marker (the my-location layer stays). */
	public void clear() {
		for (Marker marker : new ArrayList<Marker>(markers)) {
			marker.remove();
		}
		markers.clear();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom, 0f, 0f);
	}

	public void moveCamera(CameraUpdate update) {
		cancelAnimation();
		apply(update);
	}

	/** Moves the camera at once; the callback hears onFinish when the animation's time is up (onCancel if overtaken). */
	public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
		cancelAnimation();
		apply(update);
		pendingCallback = callback;
		pendingAnimationEnd = new Runnable() {
			@Override
			public void run() {
				pendingAnimationEnd = null;
				pendingCallback = null;
				if (callback != null) {
					callback.onFinish();
				}
			}
		};
		handler.postDelayed(pendingAnimationEnd, Math.max(0, durationMs));
	}

	/** For tests: the user long-presses the map at this point. */
	public void simulateMapLongClick(LatLng point) {
		if (longClickListener != null && point != null) {
			longClickListener.onMapLongClick(point);
		}
	}

	void onViewLongPress(float x, float y) {
		simulateMapLongClick(fromScreenLocation(x, y));
	}

	/** The point under a pixel of the MapView, from the camera's target (at the view's centre) and zoom. */
	LatLng fromScreenLocation(float x, float y) {
		double world = worldSize(zoom);
		double cx = lngToX(target.longitude) * world + (x - viewWidth() / 2.0);
		double cy = latToY(target.latitude) * world + (y - viewHeight() / 2.0);
		double lng = cx / world * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * Math.max(0.0, Math.min(1.0, cy / world));
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(lat, lng);
	}

	void saveState(Bundle out) {
		if (out != null) {
			out.putDouble(STATE_LATITUDE, target.latitude);
			out.putDouble(STATE_LONGITUDE, target.longitude);
			out.putFloat(STATE_ZOOM, zoom);
		}
	}

	void restoreState(Bundle in) {
		if (in != null && in.containsKey(STATE_LATITUDE)) {
			target = new LatLng(in.getDouble(STATE_LATITUDE), in.getDouble(STATE_LONGITUDE));
			zoom = clampZoom(in.getFloat(STATE_ZOOM, zoom));
		}
	}

	void destroy() {
		cancelAnimation();
		stopLocation();
		clear();
	}

	private void startLocation() {
		if (locationSource != null && !locationActive) {
			locationActive = true;
			locationSource.activate(myLocationListener);
		}
	}

	private void stopLocation() {
		if (locationSource != null && locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}

	private void cancelAnimation() {
		if (pendingAnimationEnd != null) {
			handler.removeCallbacks(pendingAnimationEnd);
			pendingAnimationEnd = null;
			CancelableCallback callback = pendingCallback;
			pendingCallback = null;
			if (callback != null) {
				callback.onCancel();
			}
		}
	}

	private void apply(CameraUpdate update) {
		if (update == null) {
			return;
		}
		if (update.target != null) {
			target = update.target;
		}
		if (update.zoom != null) {
			zoom = clampZoom(update.zoom);
		}
		if (update.bounds != null) {
			fit(update.bounds, update.padding);
		}
	}

	/** Centres the bounds and takes the largest zoom at which they fit in the view less the padding. */
	private void fit(LatLngBounds bounds, int padding) {
		double west = lngToX(bounds.southwest.longitude);
		double east = lngToX(bounds.northeast.longitude);
		double north = latToY(bounds.northeast.latitude);
		double south = latToY(bounds.southwest.latitude);
		double midX = (west + east) / 2;
		double midY = (north + south) / 2;
		double lng = midX * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * midY)));
		target = new LatLng(lat, lng);
		double width = Math.max(1, viewWidth() - 2 * padding);
		double height = Math.max(1, viewHeight() - 2 * padding);
		double spanX = Math.max(east - west, 1e-12);
		double spanY = Math.max(south - north, 1e-12);
		double zx = Math.log(width / (spanX * TILE_SIZE)) / Math.log(2);
		double zy = Math.log(height / (spanY * TILE_SIZE)) / Math.log(2);
		zoom = clampZoom((float) Math.floor(Math.min(zx, zy)));
	}

	private int viewWidth() {
		int w = view.getWidth();
		return w > 0 ? w : view.getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		int h = view.getHeight();
		return h > 0 ? h : view.getResources().getDisplayMetrics().heightPixels;
	}

	private static float clampZoom(float z) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}

	private static double worldSize(float z) {
		return TILE_SIZE * Math.pow(2, z);
	}

	private static double lngToX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	private static double latToY(double lat) {
		double l = Math.max(-85.05112878, Math.min(85.05112878, lat));
		double s = Math.sin(Math.toRadians(l));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
