// Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (jfeinstein10/SlidingMenu): a support
// RoboGuice fragment activity (the project's RoboFragments need a RoboContext host) whose content view sits in a SlidingMenu, with the menu set by setBehindContentView.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import roboguice.activity.RoboFragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends RoboFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the library, which throws IllegalStateException after onCreate when
		// setBehindContentView was not called, this stub goes on with an empty menu.
		ensureSlidingMenu();
	}

	private SlidingMenu ensureSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		SlidingMenu menu = ensureSlidingMenu();
		menu.setContent(getLayoutInflater().inflate(layoutResID, menu, false));
	}

	@Override
	public void setContentView(View view) {
		ensureSlidingMenu().setContent(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ensureSlidingMenu().setContent(view);
	}

	public void setBehindContentView(int layoutResID) {
		SlidingMenu menu = ensureSlidingMenu();
		menu.setMenu(getLayoutInflater().inflate(layoutResID, menu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return ensureSlidingMenu();
	}
}
