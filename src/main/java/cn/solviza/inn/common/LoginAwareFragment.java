package cn.solviza.inn.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.solviza.inn.domain.SettingsMenuFragment;

public class LoginAwareFragment extends BaseFragment {
	/**
	 * Log output appears under the SettingsMenuFragment name.
	 */
	private static final String TAG = SettingsMenuFragment.class.getSimpleName();
	
	private LoginReceiver loginReceiver = new LoginReceiver();
	
	public static final IntentFilter actionFilter = createActionFilter();
	private static IntentFilter createActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.solviza.LOGIN_STATE_CHANGED");
		return filter;
	}

	/**
	 * Uses the host activity, so call it only while attached. Pair it with unregisterLoginReceiver
	 * before detaching.
	 */
	protected void registerLoginReceiver() {
		getActivity().registerReceiver(loginReceiver, actionFilter);
	}

	protected void unregisterLoginReceiver() {
		getActivity().unregisterReceiver(loginReceiver);
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface MenuItemSelectedListener {
		void onMenuItemSelected(Class<?> activityClass);
	}
	
	public interface UpdateUIListener {
		void refresh();
	}

	protected MenuItemSelectedListener menuListener;
	protected UpdateUIListener updateListener;
	
	/**
	 * The host activity must implement both MenuItemSelectedListener and UpdateUIListener.
	 * Attaching fails with ClassCastException otherwise.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			menuListener = (MenuItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMenuItemSelectedListener");
		}
		
		try {
			updateListener = (UpdateUIListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnUpdateUIListener");
		}
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to a detached activity.
		menuListener = null;
		updateListener = null;
	}
	
	/**
	 * Empty hook. Subclasses override it to react to login changes while the receiver is
	 * registered.
	 */
	public void onLoginStateChanged() {
		
	}
	
	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("cn.solviza.LOGIN_STATE_CHANGED")) {
				onLoginStateChanged();
			}
		}
	}
}
