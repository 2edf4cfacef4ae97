/*
 * Lets the merchant open an order by its verification code: onCreateView wires the search button
 * to onClick, which trims the typed code, marks the field as required if nothing is left, and
 * otherwise starts OrderDetailActivity with the code in the string extra "vcode" and a slide-left
 * transition.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.solviza.inn.R;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;

/**
 * Order search: the merchant enters the verification code the guest shows and opens that order.
 */
public class OrderSearchFragment extends MainFragment implements View.OnClickListener {

	private NavigationBar navigationBar;
	private EditText vcodeInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.order_search, container, false);
		navigationBar = (NavigationBar) v.findViewById(R.id.navigation_bar);
		configureNavBar(navigationBar);
		navigationBar.getTitleView().setText(R.string.order_search_title);
		vcodeInput = (EditText) v.findViewById(R.id.vcode);
		Button searchButton = (Button) v.findViewById(R.id.search);
		searchButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Trimming before the empty check makes input of only spaces count as empty: "  " becomes
		// "" and shows the error instead of searching.
		String vcode = vcodeInput.getText().toString().trim();
		if (TextUtils.isEmpty(vcode)) {
			vcodeInput.setError(getString(R.string.error_field_required));
			return;
		}
		Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
		// Whatever reads the code on the other side has to use this same key, "vcode".
		intent.putExtra("vcode", vcode);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

}
