package cn.solviza.inn.common;

import roboguice.fragment.RoboFragment;

abstract public class BaseFragment extends RoboFragment {
	
	@Override
	public void onResume() {
		super.onResume();
		com.f.a.b_2.a("Fragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		com.f.a.b_2.b("Fragment");
	}
	
}
