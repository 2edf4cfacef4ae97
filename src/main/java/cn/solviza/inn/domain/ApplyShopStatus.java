/*
 * Shows a status screen for a shop application, titled with submenu_open_shop and drawn on the
 * page background. Its only interaction is the navigation bar's back button, which closes the
 * screen.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.view.View;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;

/**
 * 申请注册商户
 */
public class ApplyShopStatus extends BaseActivity implements View.OnClickListener {
	private static final String TAG = ApplyShopStatus.class.getSimpleName();
	NavigationBar navigationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_shop_status);
		setBackground(findViewById(R.id.mainContent));
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		navigationBar.getTitleView().setText(R.string.submenu_open_shop);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The back button is the only view registered with this listener.
		switch (v.getId()) {
		case R.id.leftBtn:
			closeActivity();
			break;
		}
	}

}
