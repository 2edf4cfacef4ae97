/*
 * Builds the merchant menu. It shows one of two panels depending on login state and shop status.
 * Clicks go either to other menu screens through the inherited menuListener or straight to
 * activities. onCreateView looks up every view and wires all six buttons to onClick. It then calls
 * onLoginStateChanged once to set the starting panel before registering the login receiver, which
 * onDetach unregisters. The shop status is read from the YLQApp instance on each use, not cached.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.common.LoginAwareFragment;

/**
 * merchant's menu fragment
 * if the user is not logged in, opening a shop shows the welcome screen
 */
public class MerchantMenuFragment extends LoginAwareFragment implements View.OnClickListener{
	
	private static final String TAG = MerchantMenuFragment.class.getSimpleName();
	
	Button openShopButton;
	Button roomManagementButton;
	Button roomStatusButton;
	Button searchOrderButton;
	Button moneyManagementButton;
	Button merchantsInfoButton;
	LinearLayout notLoggedInView, loggedInView;
	
	public MerchantMenuFragment(){}
	
	@Override
	public void onLoginStateChanged(){
		// This dereferences both panel fields, so it must run only after onCreateView has assigned
		// them.
		super.onLoginStateChanged();
		//set visibilities
		Log.d(TAG, "logined: " + YLQApp.isLoggedIn());
		// The logged-in panel shows only when the user is logged in and shopStatus is exactly 1.
		// Being logged in with status 2, for example, still shows the not-logged-in panel.
		if (YLQApp.isLoggedIn() && (YLQApp.getInstance().shopStatus == 1 )){
			loggedInView.setVisibility(View.VISIBLE);
			notLoggedInView.setVisibility(View.GONE);
		}else{
			loggedInView.setVisibility(View.GONE);
			notLoggedInView.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
		Log.d(TAG, "onCreateView");
		
		View r = inflater.inflate(R.layout.menu_merchants, container, false);
		loggedInView = (LinearLayout) r.findViewById(R.id.logined_view);
		notLoggedInView = (LinearLayout) r.findViewById(R.id.not_login_view);
		
		openShopButton = (Button) r.findViewById(R.id.open_shop);
		roomManagementButton = (Button) r.findViewById(R.id.room_management);
		roomStatusButton = (Button) r.findViewById(R.id.room_status);
		searchOrderButton = (Button) r.findViewById(R.id.search_order);
		moneyManagementButton = (Button) r.findViewById(R.id.money_management);
		merchantsInfoButton = (Button) r.findViewById(R.id.merchants_info);
		
		openShopButton.setOnClickListener(this);
		roomManagementButton.setOnClickListener(this);
		roomStatusButton.setOnClickListener(this);
		searchOrderButton.setOnClickListener(this);
		moneyManagementButton.setOnClickListener(this);
		merchantsInfoButton.setOnClickListener(this);
		
		//adjust initial visibility
		onLoginStateChanged();
		// The panels are already set by the direct onLoginStateChanged call above. This
		// registration is paired with unregisterLoginReceiver in onDetach.
		registerLoginReceiver();
		
		
		return r;
	
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		unregisterLoginReceiver();
	}
	@Override
	public void onClick(View view) {
		Intent intent;
		// Screen-type items hand a fragment class to the inherited menuListener. Only open_shop
		// starts activities itself.
		switch (view.getId()){
		case R.id.search_order:
			menuListener.onMenuItemSelected(OrderSearchFragment.class);
			break;
		case R.id.open_shop:
			if (YLQApp.isLoggedIn()){
				// Status 3 or 4 launches OpenShop and status 2 launches ApplyShopStatus. Any other
				// value, such as 1, leaves this click with no effect.
				if (YLQApp.getInstance().shopStatus == 3 || YLQApp.getInstance().shopStatus == 4){										
				//open shop				
					intent = new Intent(getActivity(),OpenShop.class);		
					startActivity(intent);
				}else{
					if (YLQApp.getInstance().shopStatus == 2){
						//display applying
						intent = new Intent(getActivity(), ApplyShopStatus.class);
						startActivity(intent);
					}
				}
			}
			else{
				//show welcome screen
				intent = new Intent(getActivity(), WelcomeActivity.class);
				// Unlike the other launches here, this one is started for a result, with request
				// code 1.
				startActivityForResult(intent, 1);
			}
			break;
			
		case R.id.room_management:
			menuListener.onMenuItemSelected(RoomManagementListFragment.class);
			break;
			
		case R.id.room_status:
			menuListener.onMenuItemSelected(RoomStatusFragment.class);
			break;
			
			
		case R.id.money_management:
			menuListener.onMenuItemSelected(WithdrawFragment.class);
			break;
			
		case R.id.merchants_info:
			menuListener.onMenuItemSelected(MerchantInfoFragment.class);
			break;
			
		}
		
		
	}

}
