/*
 * Supplies a ViewPager with one fragment per MenuPage tab. It reuses a fragment the
 * FragmentManager already holds under the tab's tag and otherwise instantiates the tab's fragment
 * class by name with no arguments.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import cn.solviza.inn.model.MenuPage;

import java.util.List;

public class TabFragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {
    Context context;
    FragmentManager fragmentManager;
    List<MenuPage> tabs;

    public TabFragmentAdapter(Context context, FragmentManager fm,
                              List<MenuPage> tabs, int pagerId) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int index) {
        MenuPage tab = tabs.get(index);

        String tag = tab.getTag();
        // Looking up by tag returns a fragment the manager already holds, so that fragment is
        // reused instead of a new one being built.
        Fragment result = fragmentManager.findFragmentByTag(tag);

        if (result == null) {
            Log.d(tag, "fragment class: " + tab.getFragmentClass().getName());
            // Instantiated with null arguments, so the fragment class needs a public no-argument
            // constructor.
            result = Fragment.instantiate(context, tab.getFragmentClass().getName(), null);
        }

        return result;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

}
