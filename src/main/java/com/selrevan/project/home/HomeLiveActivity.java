/*
 * Shows three LiveListFragment pages in a ViewPager under three text tabs, with an underline view
 * that slides beneath the tabs while pages scroll. onCreate gives the fragments "type" arguments
 * 0, 1 and 2, sizes the underline, wires the pager and opens the page named by the intent's "type"
 * extra. A page change, by swipe or tab tap, runs changeState, which highlights that tab and asks
 * its fragment to load if its isNetworkTong flag is still false. The adapter shares the fragment
 * fields and the fragments list, and keeps both pointing at the instances the pager shows.
 */
package com.selrevan.project.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class HomeLiveActivity extends MyAppCompatActivity {
    /**
     * Page fragments by position 0, 1 and 2; the adapter's instantiateItem overwrites them, so
     * changeState reaches the instance on screen.
     */
    private LiveListFragment frHot;
    private LiveListFragment frView;
    private LiveListFragment frMsg;
    private TextView tvHot;
    private TextView tvView;
    private TextView tvMsg;
    private ViewPager viewPager;
    private View line;
    private int line_width;
    private ArrayList<Fragment> fragments;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_live);
        viewPager = (ViewPager) findViewById(R.id.home_live_viewPager);

        tvHot = (TextView) findViewById(R.id.tv_hot_live_tab);
        tvView = (TextView) findViewById(R.id.tv_view_live_tab);
        tvMsg = (TextView) findViewById(R.id.tv_msg_live_tab);
        frMsg = new LiveListFragment();
        frHot= new LiveListFragment();
        frView = new LiveListFragment();
        // Each fragment's "type" matches its index in the fragments list: 0 for frHot, 1 for
        // frView, 2 for frMsg.
        Bundle b1=new Bundle();//存放数据
        b1.putInt("type",0);
        Bundle b2=new Bundle();//存放数据
        b2.putInt("type",1);
        Bundle b3=new Bundle();//存放数据
        b3.putInt("type",2);
        frHot.setArguments(b1);//通过 Bundle 参数的方式传递给 Fragment
        frView.setArguments(b2);
        frMsg.setArguments(b3);

        line = findViewById(R.id.home_live_view_line);
        fragments = new ArrayList<Fragment>();
        fragments.add(frHot);
        fragments.add(frView);
        fragments.add(frMsg);
        // Screen width is split into one slot per page, minus 80 px so that 40 px stays clear on
        // each side. For example, a 1080 px display gives 1080 / 3 - 80 = 280 px. getWidth is an
        // int, so the division truncates.
        line_width = getWindowManager().getDefaultDisplay().getWidth() / fragments.size() - 80;
        line.getLayoutParams().width = line_width;
        line.requestLayout();

        loadViewPagerAction();
        viewPager.setCurrentItem(getIntent().getIntExtra("type",0));

        ImageView tvBack = (ImageView) findViewById(R.id.iv_home_live_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadViewPagerAction() {
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super.instantiateItem can return a fragment the adapter already holds, such as
                // one the fragment manager restored, rather than the one getItem returns. Writing
                // it back into the list and into the matching field keeps changeState talking to
                // the instance the pager displays.
                LiveListFragment f = (LiveListFragment) super.instantiateItem(container, position);
                fragments.set(position, f);
                if (position == 0) frHot = f; else if (position == 1) frView = f; else frMsg = f;
                return f;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Places the underline in the slot of the current page, adds the scroll progress
                // scaled down to one slot, then shifts it 40 px to centre it. With a 1080 px
                // screen (slot 360), position 1 half scrolled has positionOffsetPixels 540, giving
                // 360 * 1 + 540 / 3 + 40 = 580. The division is integer.
                float tagerX =  (line_width + 80) * position + positionOffsetPixels / fragments.size() + 40;
                ViewPropertyAnimator.animate(line).translationX(tagerX).setDuration(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                changeState(position);
            }
        });

        tvHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false switches pages without the smooth-scroll animation; onPageSelected still
                // runs changeState when the page actually changes.
                viewPager.setCurrentItem(0,false);
            }
        });

        tvView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1,false);
            }
        });
        tvMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2,false);
            }
        });
    }
    
    /**
     * Resets all three tabs to grey at scale 1, then colours the tab at position and scales it to
     * 1.2 over 200 ms. If that fragment has not yet loaded data (isNetworkTong false), it calls
     * checkNetwork. Any position other than 1 or 2 falls through to the hot tab.
     */
    private void changeState(int position) {
        tvHot.setTextColor(getResources().getColor(R.color.font_444444));
        tvView.setTextColor(getResources().getColor(R.color.font_444444));
        tvMsg.setTextColor(getResources().getColor(R.color.font_444444));
        ViewPropertyAnimator.animate(tvHot).scaleX(1.0f).setDuration(200);
        ViewPropertyAnimator.animate(tvHot).scaleY(1.0f).setDuration(200);
        ViewPropertyAnimator.animate(tvView).scaleX(1.0f).setDuration(200);
        ViewPropertyAnimator.animate(tvView).scaleY(1.0f).setDuration(200);
        ViewPropertyAnimator.animate(tvMsg).scaleX(1.0f).setDuration(200);
        ViewPropertyAnimator.animate(tvMsg).scaleY(1.0f).setDuration(200);
        switch (position) {
            case 1:
                tvView.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(tvView).scaleX(1.2f).setDuration(200);
                ViewPropertyAnimator.animate(tvView).scaleY(1.2f).setDuration(200);
                if(frView.isNetworkTong == false) { //获取数据
                    frView.checkNetwork();
                }
                break;
            case 2:
                tvMsg.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(tvMsg).scaleX(1.2f).setDuration(200);
                ViewPropertyAnimator.animate(tvMsg).scaleY(1.2f).setDuration(200);
                if(frMsg.isNetworkTong == false) { //获取数据
                    frMsg.checkNetwork();
                }
                break;
            default:
                tvHot.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(tvHot).scaleX(1.2f).setDuration(200);
                ViewPropertyAnimator.animate(tvHot).scaleY(1.2f).setDuration(200);
                if(frHot.isNetworkTong == false) { //获取数据
                    frHot.checkNetwork();
                }
                break;
        }
    }
}
