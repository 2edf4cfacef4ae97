/*
 * Shows a four-page swipeable introduction and finishes itself when the enter button on the last
 * page is tapped. onCreate inflates the four layouts once into pages. pagerAdapter adds and
 * removes those same View objects in the ViewPager's container as pages come and go.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends BaseActivity {

    private static final String TAG = IntroActivity.class.getSimpleName();

    ViewPager viewPager;

    TextView enterNowView;

    private List<View> pages;

    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.intro_layout);
        // pages must be filled before setAdapter below, because getCount and instantiateItem read
        // this list.
        this.pages = new ArrayList<View>();
        inflater = getLayoutInflater();
        View page1 = inflater.inflate(R.layout.intro1, null);
        pages.add(page1);
        View page2 = inflater.inflate(R.layout.intro2, null);
        pages.add(page2);
        View page3 = inflater.inflate(R.layout.intro3, null);
        pages.add(page3);
        View page4 = inflater.inflate(R.layout.intro4, null);
        pages.add(page4);

        // The button is looked up in the fourth page's own view tree, since that page is not
        // attached to the activity layout yet.
        enterNowView = (TextView) page4.findViewById(R.id.enter_now);
        enterNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroActivity.this.finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Created when the activity object is built, before onCreate assigns pages; it reads pages
     * only once the ViewPager calls it.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    };

}
