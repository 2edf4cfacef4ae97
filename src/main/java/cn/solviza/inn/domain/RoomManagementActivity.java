/*
 * Shows the room management layout with a back button and a hidden right button. It closes itself
 * when any child activity returns result code 210, so a flow finished further down also leaves
 * this screen. For example, RegistrationInfoActivity returns 210 after a checkout opened from page
 * 4.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.NavigationBar;

public class RoomManagementActivity extends BaseFragmentActivity {
	private static final String 		TAG = RoomManagementActivity.class.getSimpleName();

	NavigationBar 			navigationBar;
		
	private int fromPage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		fromPage = intent.getIntExtra("from", 0);
	
		setContentView(R.layout.room_management_activity);
		
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		// INVISIBLE hides the button but keeps its space in the bar.
		navigationBar.getRightBtn().setVisibility(View.INVISIBLE);
		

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
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onPause() {
		super.onPause();		
	} 

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only 210 closes this screen; other result codes pass straight to the superclass.
    	if (resultCode == 210) {
    		closeActivity();
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
