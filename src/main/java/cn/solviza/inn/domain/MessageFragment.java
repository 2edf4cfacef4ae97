/*
 * Builds the message screen: it inflates the my_message layout, applies the shared background
 * through applyBackground and hands the navigation bar to configureNavBar from MainFragment,
 * adding no behaviour of its own.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.solviza.inn.R;
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;

public class MessageFragment extends MainFragment {
	NavigationBar navBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.my_message, container, false);
		applyBackground(rootView);

		navBar = (NavigationBar) rootView.findViewById(R.id.navigation_bar);
		configureNavBar(navBar);
		
		return rootView;
	}

}
