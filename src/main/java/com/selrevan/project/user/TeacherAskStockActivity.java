/*
 * Hosts two fragments in a pager with swiping turned off: TeacherQuestionFragment at index 0 and
 * TeacherAnswerFragment at index 1. A tap on the segment control is therefore the only way to
 * switch pages. The tapped index goes straight to setCurrentItem, so the segment order must match
 * the order of the fragments list.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScrollViewPager;
import com.selrevan.project.main.MyAppCompatActivity;
import com.sevenheaven.segmentcontrol.SegmentControl;

import java.util.ArrayList;

/**
 * 我是老师 -> 向讲师提问
 */
public class TeacherAskStockActivity extends MyAppCompatActivity {

    private SegmentControl segmentControl;
    private NoScrollViewPager viewPager;

    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_ask_stock);

        ((ImageView)findViewById(R.id.activity_teacher_ask_stock_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        segmentControl = (SegmentControl) findViewById(R.id.activity_teacher_ask_stock_segmentControl);
        // The listener reads viewPager, which is assigned further down in onCreate. Clicks can
        // only arrive after onCreate returns, by which time the field is set.
        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                Log.d("UserAskStockActivity", "点击了" + index);
                viewPager.setCurrentItem(index);
            }
        });

        fragments = new ArrayList<>();
        fragments.add(new TeacherQuestionFragment());
        fragments.add(new TeacherAnswerFragment());

        viewPager = (NoScrollViewPager)findViewById(R.id.activity_teacher_ask_stock_viewPager);
        viewPager.setNoScroll(true);
        loadViewPagerAction();
    }

    //ViewPager的配置
    private void loadViewPagerAction(){
        // getItem returns the instances held in fragments rather than creating new ones, so each
        // page keeps its fragment object.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
            @Override
            public int getCount() {
                return fragments.size();
            }
        });
    }
}
