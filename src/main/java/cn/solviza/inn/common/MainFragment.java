/*
 * Base for the main screen's fragments: it turns a navigation bar's left button into a menu
 * button, applies the cached background, and reports one analytics page, "MainScreen", from resume
 * to pause.
 */
package cn.solviza.inn.common;

import android.annotation.SuppressLint;
import android.view.View;

import cn.solviza.inn.R;

import roboguice.fragment.RoboFragment;

abstract public class MainFragment extends RoboFragment {
	
	public void configureNavBar(NavigationBar navBar) {
		// A null bar is ignored.
		if (navBar != null) {
			navBar.getLeftBtn().setBackgroundResource(R.drawable.btn_nav_menu);
			navBar.setLeftBtnText(R.string.menu);
			navBar.getLeftBtn().setVisibility(View.VISIBLE);
			// The host activity receives the menu clicks only if it implements OnClickListener;
			// otherwise no listener is attached here.
			if (getActivity() instanceof android.view.View.OnClickListener) {
				navBar.getLeftBtn().setOnClickListener((android.view.View.OnClickListener) getActivity());
			}
		}
	}
	@SuppressLint("NewApi")
    public void applyBackground(View view) {
       CommonUtils.setCachedBackground(getActivity(), view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart("MainScreen");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("MainScreen");
	}
	
}
