/*
 * Shows a web page titled with the nearby submenu, with the device position in its URL once the
 * location service answers. Creating the view starts a network location request. On a good fix the
 * position is stored and the location manager destroyed, and loadInitialUrl is called on every
 * callback, fix or not. getRequestPath adds longitude and latitude only for a nonzero stored
 * position, and always adds an offset of 10 and the device model.
 */
package cn.solviza.inn.domain;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.WebViewFragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.model.LatLng;

public class NearbyFragment extends WebViewFragment
        implements AMapLocationListener {
    private static final String TAG = NearbyFragment.class.getSimpleName();

    private LocationManagerProxy locationManager;

    /**
     * Null until a callback brings a fix with error code 0.
     */
    LatLng currentLatLng = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleView.setText(R.string.submenu_nearby);
        // Location is requested as soon as the view exists; there is no reverse-geocoding step
        // here, unlike the circle page.
        locationManager = LocationManagerProxy.getInstance(getActivity());
        locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 10, this);
        locationManager.setGpsEnable(true);

        Toast.makeText(getActivity(),
                getActivity().getResources().getString(R.string.requesting_location),
                Toast.LENGTH_SHORT).show();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.destory();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    protected String getRequestPath() {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        params.put("_c", "front.index");
        params.put("_f", "near");

        // A stored coordinate of exactly 0.0 on either axis sends no position, e.g. latitude 0.0
        // leaves only offset and model.
        if (currentLatLng != null && currentLatLng.longitude != 0.0
                && currentLatLng.latitude != 0.0) {
            params.put("longitude", String.valueOf(currentLatLng.longitude));
            params.put("latitude", String.valueOf(currentLatLng.latitude));
        }

        params.put("offset", "10");
        params.put("model", Build.MODEL);

        return com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(ServerApi.getIndexUrl(), params);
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
    public void onLocationChanged(AMapLocation aLocation) {
        // A null location or nonzero error code keeps the previous currentLatLng and does not
        // destroy the manager.
        if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
            currentLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
            locationManager.destory();
        }

        // Called on every callback, so a failed fix still loads the page, then without location
        // parameters unless an earlier fix was stored.
        loadInitialUrl();
    }
}
