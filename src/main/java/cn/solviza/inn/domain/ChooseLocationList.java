/*
 * Lists inns near the device's current position and returns the chosen one's address and
 * coordinates. On creation it requests network location. The first error-free fix stores latitude
 * and longitude, destroys the location manager and posts a nearby-inns request, whose JSON reply
 * refills inns and the PoiAdapter. Tapping a row records its position in the adapter and in
 * selectedIndex, and OK returns result code 201 with an intent built from that position.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.PoiAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.InnInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseLocationList extends BaseActivity implements
		OnItemClickListener, AMapLocationListener {

	private static final String TAG = ChooseLocationList.class.getSimpleName();

	NavigationBar navigationBar;
	ListView listView;
	PoiAdapter adapter;

	private LocationManagerProxy locationManager;

	/**
	 * Backing list shared with the adapter; the response handler refills it in place.
	 */
	List<InnInfo> inns = new ArrayList<InnInfo>();
	/**
	 * Stay at 0 until the first accepted fix arrives.
	 */
	Double latitude = (double) 0;
	Double longitude = (double) 0;

	/**
	 * Position of the last tapped row; starts at 0.
	 */
	int selectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_location);

		initViews();

	}

	private void initViews() {

		View view = findViewById(R.id.mainContent);
		setBackground(view);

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
						Intent intent = new Intent();
						// Positions 0, 1 and 2 return an intent with no extras. Any later position
						// returns that row's address and coordinates as a map LatLng, under the
						// same extra names ChooseLocation uses.
						switch (selectedIndex) {
						case 0:
							break;
						case 1:
							break;
						case 2:
							break;
						default:
							InnInfo info = (InnInfo) adapter
									.getItem(selectedIndex);
							intent.putExtra("address", info.getAddress());
							intent.putExtra("latlng", new com.amap.api.maps2d.model.LatLng(info.getLatitude(), info.getLongitude()));
							break;
						}
						setResult(201, intent);
						closeActivity();
					}
				});

		listView = (ListView) view.findViewById(R.id.listview);
		adapter = new PoiAdapter(this, inns);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Updates start immediately; onLocationChanged destroys the manager after the first
		// error-free fix, so a single nearby search is sent.
		locationManager = LocationManagerProxy.getInstance(this);
		locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 10, this);
		locationManager.setGpsEnable(true);
		
	}

	@Override
	protected void closeActivity() {
		// Finishes with the activity sliding out to the bottom while the one beneath stays still.
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix with a non-zero error code is ignored, and updates continue.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			latitude = amapLocation.getLatitude();
			longitude = amapLocation.getLongitude();
			Log.d(TAG, "lat: " + latitude + " lng: " + longitude);

			locationManager.destory();

			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("cmd", "ylq.getNearbyInns");
			params.put("latitude", Double.toString(latitude));
			params.put("longitude", Double.toString(longitude));
			// Coordinates are sent as decimal strings, and "offset" is sent as given.
			params.put("offset", "60");

			ServerApi.postToGateway(this, params, responseHandler);

		}
	}

	com.loopj.android.http.JsonHttpResponseHandler responseHandler = new JsonResponseHandler() {

		// The loading indicator is shown when the request starts and hidden in onFinish, whatever
		// the outcome.
		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				String ret = response.getString("ret");
				// Only ret "200" rebuilds the list: each entry of data.inns is parsed with
				// InnInfo.fromJson and the adapter is refreshed after all rows are added.
				if ("200".equals(ret)) {
					inns.clear();
					JSONObject data = response.getJSONObject("data");
					JSONArray array = data.getJSONArray("inns");
					int size = array.length();
					for (int i = 0; i < size; i++) {
						InnInfo info = InnInfo.fromJson(array.getJSONObject(i));
						inns.add(info);
					}
					adapter.notifyDataSetChanged();
				} else {
					// Any other ret, or an exception while parsing, empties inns.
					inns.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
				inns.clear();
			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored in the adapter so it can mark the tapped row, and here for the OK button.
		adapter.selectedIndex = position;
		selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
}
