/*
 * Sets the orders_activity layout and turns its navigation bar's left button into a visible back
 * button that closes the activity.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.NavigationBar;

public class OrdersFragmentActivity extends BaseFragmentActivity {
	private static final String TAG = OrdersFragmentActivity.class
			.getSimpleName();

	NavigationBar navigationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_activity);
		// The navigation bar id must exist in orders_activity; otherwise findViewById returns null
		// and the left-button setup that follows throws.
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);

		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}
}
