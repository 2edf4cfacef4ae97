// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.model.Marker: a marker placed on an AMap (kept by the
// map, not drawn). Its info window comes from the map's InfoWindowAdapter; only one is shown at a time.
package com.amap.api.maps2d.model;

public final class Marker {
	/** The map side of a marker (the map that holds it). */
	public interface Host {
		void removeMarker(Marker marker);

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);
	}

	private final String id;
	private final Host host;
	private LatLng position;
	private String title;
	private String snippet;
	private final BitmapDescriptor icon;
	private final boolean draggable;
	private boolean visible = true;
	private boolean removed;
	private boolean infoWindowShown;

	public Marker(String id, MarkerOptions options, Host host) {
		this.id = id;
		this.host = host;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
		this.draggable = options.isDraggable();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public boolean isVisible() {
		return visible && !removed;
	}

	public void showInfoWindow() {
		if (!removed) {
			host.showInfoWindow(this);
		}
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown && !removed;
	}

	/** Called by the map when it shows or hides this marker's info window. */
	public void setInfoWindowShown(boolean shown) {
		this.infoWindowShown = shown;
	}

	public void remove() {
		if (!removed) {
			host.removeMarker(this);
			removed = true;
			infoWindowShown = false;
		}
	}

	@Override
	public String toString() {
		return "Marker{" + id + " " + position + " " + title + "}";
	}
}
