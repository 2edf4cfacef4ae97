/*
 * Builds the merchant-info screen and turns taps on its two rows into activity launches:
 * onCreateView inflates the layout, titles the navigation bar and registers this fragment as both
 * rows' listener, and onClick picks the target activity by view id, then starts it with a
 * slide-left transition.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.solviza.inn.R;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;

/**
 * Merchant information: the inn's details and the style of its micro site.
 */
public class MerchantInfoFragment extends MainFragment implements View.OnClickListener {

	private NavigationBar navigationBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.merchant_info, container, false);
		navigationBar = (NavigationBar) v.findViewById(R.id.navigation_bar);
		configureNavBar(navigationBar);
		navigationBar.getTitleView().setText(R.string.merchant_info_title);
		// Both rows share one listener, so onClick has to tell them apart by view id.
		v.findViewById(R.id.inn_info).setOnClickListener(this);
		v.findViewById(R.id.micro_site_style).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.inn_info:
			intent = new Intent(getActivity(), AccountSettingsActivity.class);
			break;
		case R.id.micro_site_style:
			intent = new Intent(getActivity(), MicroSiteStyleSettings.class);
			break;
		// Any other id returns here, so no activity starts and no transition is applied.
		default:
			return;
		}
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

}
