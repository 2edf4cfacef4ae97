/*
 * Shows a web page titled with the circle submenu whose URL carries the device's position and
 * area. Creating the view starts a network location request. The first successful fix is stored,
 * the location manager is destroyed and a reverse-geocode query is sent, whose answer fills the
 * province, city, city code and district fields. Each exit of that chain calls loadInitialUrl.
 * getRequestPath reads these shared fields, adding them only when a nonzero position was stored,
 * plus the device model.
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
import cn.solviza.inn.util.GeoUtils;
import cn.solviza.inn.util.ToastUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class CircleFragment extends WebViewFragment
        implements AMapLocationListener, OnGeocodeSearchListener {
    private static final String TAG = CircleFragment.class.getSimpleName();

    private LocationManagerProxy locationManager;
    private GeocodeSearch geocodeSearch;

    /**
     * Null until the first successful fix; getRequestPath omits all location fields while it is
     * null.
     */
    private LatLng currentLatLng = null;
    /**
     * Filled only by a successful reverse geocode; otherwise they stay empty strings and are sent
     * empty whenever a position exists.
     */
    String province="", city="", cityCode="", district="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(R.string.submenu_circle);

        // Starts the location lookup whose callbacks end in loadInitialUrl.
        startLocation();

        return view;
    }

    void startLocation() {
        // The geocoder is created before location updates are requested, since onLocationChanged
        // uses it as soon as a fix arrives.
        geocodeSearch = new GeocodeSearch(getActivity());
        geocodeSearch.setOnGeocodeSearchListener(this);

        locationManager = LocationManagerProxy.getInstance(getActivity());
        locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 10, this);
        locationManager.setGpsEnable(true);

        Toast.makeText(getActivity(),
                getActivity().getResources().getString(R.string.requesting_location),
                Toast.LENGTH_SHORT).show();

    }

    @Override
    protected String getRequestPath() {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        params.put("_c", "front.index");
        params.put("_f", "ylq");

        // A coordinate of exactly 0.0 on either axis counts as no location, so a fix at latitude
        // 0.0, longitude 100.0 sends no location or area fields at all.
        if (currentLatLng != null && currentLatLng.longitude != 0.0
                && currentLatLng.latitude != 0.0) {
            params.put("longitude", String.valueOf(currentLatLng.longitude));
            params.put("latitude", String.valueOf(currentLatLng.latitude));
            params.put("province", province);
            params.put("city", city);
            params.put("city_code", cityCode);
            params.put("district", district);
        }

        params.put("model", Build.MODEL);

        return com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(ServerApi.getIndexUrl(), params);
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
        // A null location or any nonzero error code skips geocoding and goes straight to
        // loadInitialUrl with no location stored.
        if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
            currentLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
            // The location manager is destroyed once a good fix is stored, so that position feeds
            // the single reverse-geocode query below.
            locationManager.destory();

            // Radius 200 around the stored point; the answer arrives asynchronously in
            // onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(GeoUtils.toLatLonPoint(currentLatLng), 200,
                    GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);

        } else {
            loadInitialUrl();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // If the fragment is no longer attached the reply is dropped entirely, including the page
        // load, since the toasts below need getActivity().
        if (!isAdded()) return;
        // Only code 0 with a formatted address updates the area fields; 27 and 32 show the network
        // and key messages, and any other code is appended to the generic text, e.g. 5 gives
        // error_other followed by 5.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();

                province = regeocodeAddress.getProvince();
                city = regeocodeAddress.getCity();
                cityCode = regeocodeAddress.getCityCode();
                district = regeocodeAddress.getDistrict();

            } else {
                ToastUtils.showToastRes(getActivity(), R.string.no_result);
            }
        } else if (rCode == 27) {
            ToastUtils.showToastRes(getActivity(), R.string.error_network);
        } else if (rCode == 32) {
            ToastUtils.showToastRes(getActivity(), R.string.error_key);
        } else {
            ToastUtils.showToast(getActivity(), getString(R.string.error_other) + rCode);
        }

        // Reached on every branch, so the page loads even when geocoding fails; the position is
        // then still sent with whatever area fields were left.
        loadInitialUrl();
    }
}
