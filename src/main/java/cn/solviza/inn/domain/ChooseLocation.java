/*
 * Lets the user pick a point on a 2D map and returns it to the caller together with a
 * reverse-geocoded address. A long press, or a "latlng" extra passed in by the caller, places a
 * red marker and stores the point in latLng. It then starts an asynchronous reverse geocode, and
 * the callback fills address and the marker's info window. A keyword box offers input tips as the
 * user types and runs an asynchronous POI search that draws the first page of results on the map.
 * The OK button returns latLng and address with result code 201.
 */
package cn.solviza.inn.domain;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.util.GeoUtils;
import cn.solviza.inn.util.ToastUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnMapLongClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.overlay.PoiOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for text edits, clicks, location fixes, info windows, the map's
 * location source, geocoding and POI search, so every callback shares the fields below.
 */
public class ChooseLocation extends BaseActivity implements TextWatcher,
		OnClickListener, AMapLocationListener, InfoWindowAdapter,
		LocationSource, OnGeocodeSearchListener, OnPoiSearchListener {
	private static final String TAG = ChooseLocation.class.getSimpleName();
	private MapView mapView;
	private AMap map;
	private PoiSearch poiSearch;
	/**
	 * Marker for the chosen point; a long press removes and replaces it, and the reverse-geocode
	 * callback sets its title and snippet.
	 */
	private Marker marker;
	private NavigationBar navigationBar;
	/**
	 * Non-null only between activate and deactivate; activate uses null as the sign that it still
	 * has to request updates.
	 */
	private LocationManagerProxy locationManager;
	/**
	 * Set by the map in activate and cleared in deactivate; onLocationChanged forwards fixes only
	 * while it is set.
	 */
	private OnLocationChangedListener locationChangedListener;
	private GeocodeSearch geocodeSearch;
	/**
	 * Shared by the search and geocoding spinners, so dismissing either one closes whichever is
	 * showing.
	 */
	private ProgressDialog progressDialog = null;
	ImageView clearButton;
	Button searchButton;
	AutoCompleteTextView searchInput;
	/**
	 * Formatted address from the latest accepted reverse geocode with "附近" appended; returned with
	 * latLng and may still be null.
	 */
	private String address;
	private PoiResult poiResult; // poi返回的结果
	/**
	 * Reset to 0 by every search, so only the first page is requested.
	 */
	private int pageNum = 0;// 第一页默认从0开始
	private String keyword = "";
	/**
	 * Query of the latest search; onPoiSearched ignores results whose query does not equal it.
	 */
	private Query poiQuery;
	/**
	 * Chosen point, taken from the intent and then from each long press; null or exactly (0,0)
	 * counts as no choice for the OK button and for the initial marker.
	 */
	LatLng latLng = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the caller passes no "latlng" extra; initMap and the OK button check for that.
		latLng = getIntent().getParcelableExtra("latlng");
		setContentView(R.layout.point_location);
		mapView = (MapView) findViewById(R.id.map);
		// The MapView is given the activity's lifecycle calls here and in onResume, onPause,
		// onSaveInstanceState and onDestroy.
		mapView.onCreate(savedInstanceState);
		initViews();
		Toast.makeText(this, R.string.long_press_to_choose_location,
				Toast.LENGTH_LONG).show();
	}

	private void initViews() {
		searchInput = (AutoCompleteTextView) findViewById(R.id.searchLocation);
		searchInput.addTextChangedListener(this);
		searchButton = (Button) findViewById(R.id.searchBtn);
		clearButton = (ImageView) findViewById(R.id.deleteKeyword);
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		navigationBar.getTitleView().setText(R.string.choose_location);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		navigationBar.setRightBtnText(R.string.ok);
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);
		navigationBar.getRightBtn().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both coordinates exactly 0, e.g. (0.0, 0.0), is treated like no choice
						// and shows the long-press hint instead of returning.
						if (null != latLng
								&& (latLng.latitude != 0 || latLng.longitude != 0)) {
							Intent intent = new Intent();
							intent.putExtra("latlng", latLng);
							intent.putExtra("address", address);
							// Returns result code 201 with a "latlng" extra and an "address"
							// extra; address is null if no geocode answer has been accepted yet.
							setResult(201, intent);
							closeActivity();
						} else {
							Toast.makeText(ChooseLocation.this,
									R.string.long_press_to_choose_location,
									Toast.LENGTH_LONG).show();
						}
					}
				});

		// map is null on first creation, so initMap runs once per activity instance.
		if (map == null) {
			map = mapView.getMap();
			initMap();
		}
	}

	private void initMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1.0f);
		map.setMyLocationStyle(myLocationStyle);
		// Registers this activity as the location source; enabling the location layer makes the
		// map call activate, which starts location updates.
		map.setLocationSource(this);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.setMyLocationEnabled(true);

		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);
		// Created before the reverse geocode below because showGeocodingDialog uses progressDialog
		// without a null check.
		progressDialog = new ProgressDialog(this);
		map.setInfoWindowAdapter(this);

		// Shows a point preselected by the caller and geocodes it right away.
		if (null != latLng
				&& (latLng.latitude != 0 || latLng.longitude != 0)) {
			marker = map
					.addMarker(new MarkerOptions()
							.position(latLng)
							.draggable(true)
							.icon(BitmapDescriptorFactory
									.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			reverseGeocode(GeoUtils.toLatLonPoint(latLng));
		}

		map.setOnMapLongClickListener(new OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng ll) {
				// Removing the old marker first keeps a single chosen-point marker on the map.
				if (marker != null)
					marker.remove();
				Log.d(TAG, "ll : " + ll);
				// latLng changes before the geocode starts, so onRegeocodeSearched can compare
				// each answer's point against the newest press.
				latLng = ll;
				marker = map.addMarker(new MarkerOptions()
						.position(ll)
						.draggable(true)
						.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				reverseGeocode(GeoUtils.toLatLonPoint(ll));
			}
		});
	}

	public void searchKeyword() {
		keyword = GeoUtils.getInputText(searchInput);
		// An empty keyword only shows a prompt toast and sends no request.
		if ("".equals(keyword)) {
			ToastUtils.showToast(this, "请输入搜索关键字");
		} else {
			searchPoi();
		}
	}

	/**
	 * Non-cancelable, so the spinner stays until onPoiSearched or onDestroy dismisses it.
	 */
	private void showSearchingDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在搜索:\n" + keyword);
		progressDialog.show();
	}

	private void dismissSearchingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 开始进行poi搜索
	 */
	protected void searchPoi() {
		showSearchingDialog();
		pageNum = 0;
		// Each search builds a new query object, which onPoiSearched later matches by equality.
		poiQuery = new Query(keyword, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		poiQuery.setPageSize(10);// 设置每页最多返回多少条poiitem
		poiQuery.setPageNum(pageNum);// 设置查几页，从第0页开始

		poiSearch = new PoiSearch(this, poiQuery);
		poiSearch.setOnPoiSearchListener(this);
		// 发送poi搜索请求，该方法为异步调用，搜索结果通过PoiSearch.OnPoiSearchListener()接口异步返回。
		poiSearch.searchPOIAsyn();
	}

	/**
	 * Cancelable, unlike the search spinner, and it relies on initMap having created
	 * progressDialog.
	 */
	public void showGeocodingDialog() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("正在获取地址");
		progressDialog.show();
	}

	public void dismissGeocodingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void reverseGeocode(LatLonPoint point) {
		showGeocodingDialog();
		// Searches within 200 metres of the point in AMap coordinates; the answer arrives in
		// onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(point, 200, // 以200米范围查询附近地址
				GeocodeSearch.AMAP);
		// 参数依次为：点坐标，查询范围，坐标系制类型。
		geocodeSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Example: the user presses at A and then at B before A's answer arrives. A's point no
		// longer equals latLng (now B), so A's answer is dropped and the spinner keeps waiting for
		// B's answer.
		if (result != null && !result.getRegeocodeQuery().getPoint().equals(GeoUtils.toLatLonPoint(latLng)))
			return; // 已长按选了新位置，丢弃旧位置的结果
		dismissGeocodingDialog();
		// 0 is handled as success, 27 shows the network-error text, 32 shows the key-error text,
		// and any other code is appended to the generic error text.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				address = result.getRegeocodeAddress().getFormatAddress()
						+ "附近";
				// The snippet holds the coordinate string and the title holds the address, both
				// shown in the default info window.
				marker.setSnippet(latLng.toString());
				marker.setTitle(address);
				marker.showInfoWindow();
				Log.d(TAG, "visible ? " + marker.isVisible() + ", show ? "
						+ marker.isInfoWindowShown());
				ToastUtils.showToast(this, address);
			} else {
				ToastUtils.showToastRes(this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtils.showToastRes(this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtils.showToastRes(this, R.string.error_key);
		} else {
			ToastUtils.showToast(this, getString(R.string.error_other) + rCode);
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and releases the manager whenever the activity leaves the
		// foreground.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any spinner still showing before the map is destroyed.
		dismissSearchingDialog();
		mapView.onDestroy();
	}

	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Passes the fix to the map's location layer, centres on the chosen point if there is one,
		// zooms to level 15 over 1000 ms and then stops updates, so each activation uses a single
		// fix.
		if (locationChangedListener != null && amapLocation != null) {
			locationChangedListener.onLocationChanged(amapLocation);
			// 已选定位置时将地图移到该位置
			if (null != latLng) {
				map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
			}
			map.animateCamera(CameraUpdateFactory.zoomTo(15f), 1000, null);
			deactivate();
		}

	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		// The listener is always stored, but the manager is created and network-provider updates
		// are requested only when no manager exists yet.
		locationChangedListener = onLocationChangedListener;
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(this);
			locationManager.setGpsEnable(true);
			locationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, -1, 10, this);
		}
	}

	@Override
	public void deactivate() {
		// Clearing the listener first turns any late fix into a no-op; the manager is destroyed
		// and nulled so the next activate builds a new one.
		locationChangedListener = null;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null from both adapter methods leaves the map's default info window, which
		// shows the marker's title and snippet.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Dispatches the search and clear buttons by view id; other views are ignored.
		switch (v.getId()) {
		case R.id.searchBtn:
			searchKeyword();
			break;
		case R.id.deleteKeyword:
			clearSearchText();
			break;
		}
	}

	void clearSearchText() {
		searchInput.setText("");
	}

	/**
	 * 显示建议城市列表
	 */
	private void showSuggestedCities(List<SuggestionCity> suggests) {
		// Builds the text of a single toast that gives the name, city code and ad code of every
		// suggested city, one line per city.
		String information = "推荐城市\n";
		for (int i = 0; i < suggests.size(); i++) {
			information += "城市名称:" + suggests.get(i).getCityName() + "城市区号:"
					+ suggests.get(i).getCityCode();
			;
			information += "城市编码:" + suggests.get(i).getAdCode() + "\n";
		}
		ToastUtils.showToast(this, information);
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Dismissed before the code is checked, so the spinner closes on every outcome, including
		// stale results.
		dismissSearchingDialog();
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				if (result.getQuery().equals(poiQuery)) {// 是否是同一条
					poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					List<SuggestionCity> suggestionCities = poiResult
							.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
					if (poiItems != null && poiItems.size() > 0) {
						// Clears everything drawn on the map, including the chosen-point marker,
						// then draws the page's POIs and zooms so that all of them fit.
						map.clear();
						PoiOverlay poiOverlay = new PoiOverlay(map, poiItems);
						poiOverlay.removeFromMap();
						poiOverlay.addToMap();
						poiOverlay.zoomToSpan();

					} else if (suggestionCities != null
							&& suggestionCities.size() > 0) {
						showSuggestedCities(suggestionCities);
					} else {
						ToastUtils.showToastRes(this, R.string.no_result);
					}

				}
			} else {
				ToastUtils.showToastRes(this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtils.showToastRes(this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtils.showToastRes(this, R.string.error_key);
		} else {
			ToastUtils.showToast(this, getString(R.string.error_other) + rCode);
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail result, int rCode) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimmed text decides visibility, so whitespace-only input hides the clear button.
		String newText = s.toString().trim();
		if (TextUtils.isEmpty(newText)) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}

		// A tip request is sent on every edit, including empty text; each successful reply
		// replaces the dropdown's adapter with the tip names.
		Inputtips inputTips = new Inputtips(ChooseLocation.this,
				new InputtipsListener() {
					@Override
					public void onGetInputtips(List<Tip> tipList, int rCode) {
						if (rCode == 0) {// 正确返回
							List<String> listString = new ArrayList<String>();
							for (int i = 0; i < tipList.size(); i++) {
								listString.add(tipList.get(i).getName());
							}
							ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(
									getApplicationContext(),
									R.layout.list_item_normal, listString);
							searchInput.setAdapter(aAdapter);
							aAdapter.notifyDataSetChanged();
						}
					}
				});
		try {
			inputTips.requestInputtips(newText, "");// 第一个参数表示提示关键字，第二个参数默认代表全国，也可以为城市区号

		} catch (AMapException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
