/*
 * Marks every subclass fragment as one analytics page, "Fragment", started on resume and ended on
 * pause.
 */
package cn.solviza.inn.common;

import roboguice.fragment.RoboFragment;

abstract public class BaseFragment extends RoboFragment {
	
	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart("Fragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("Fragment");
	}
	
}
