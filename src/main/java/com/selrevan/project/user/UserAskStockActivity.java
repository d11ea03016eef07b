/*
 * Hosts the user's questions in a two-page pager that only the segment control moves, because
 * swiping is turned off. The tapped segment index is used directly as the page index.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScrollViewPager;
import com.selrevan.project.main.MyAppCompatActivity;
import com.sevenheaven.segmentcontrol.SegmentControl;

import java.util.ArrayList;

/**
 * 我的问答：未回答、已回答（同TeacherAskStockActivity）
 */
public class UserAskStockActivity extends MyAppCompatActivity {

    private NoScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_ask_stock);

        findViewById(R.id.activity_user_ask_stock_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((SegmentControl) findViewById(R.id.activity_user_ask_stock_segmentControl)).setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // viewPager is assigned later in onCreate, but this listener only runs on a tap,
                // after onCreate has finished.
                viewPager.setCurrentItem(index);
            }
        });

        // 与分段顺序一致：0未回答，1已回答
        fragments = new ArrayList<>();
        fragments.add(new UserQuestionFragment());
        fragments.add(new UserAnswerFragment());

        viewPager = (NoScrollViewPager) findViewById(R.id.activity_user_ask_stock_viewPager);
        // With swiping off, only segment taps change the page, so the page and the selected
        // segment stay matched.
        viewPager.setNoScroll(true);
        // The state pager adapter may drop and rebuild page state, but getItem keeps handing back
        // the same two fragment instances from the list.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager asks only for positions below getCount, which here are 0 and 1.
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
    }
}
