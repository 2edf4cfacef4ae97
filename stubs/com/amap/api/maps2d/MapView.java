// Stand-in for the AMap 2D map SDK class com.amap.api.maps2d.MapView: a plain View that holds its AMap and passes
// the activity's lifecycle to it (camera kept in the saved state; location stopped and markers dropped on destroy).
// Nothing is drawn. A long press (the View's own long-press detection calls performLongClick(x, y)) reaches the
// map's OnMapLongClickListener with the point under the finger.
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final AMap map = new AMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		setLongClickable(true);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		map.restoreState(savedInstanceState);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
		map.saveState(outState);
	}

	public void onDestroy() {
		map.destroy();
	}

	@Override
	public boolean performLongClick(float x, float y) {
		map.onViewLongPress(x, y);
		return true;
	}
}
