/*
 * Shows the user's articles as two pages, released and drafts, in a pager that cannot be swiped,
 * so the segment control at the top is the only way to switch between them. onCreate wires the
 * back and create buttons, builds the fragment list and then installs the adapter. The segment
 * click handler reads viewPager only when it is clicked, so the field just has to be set before
 * the first click.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScrollViewPager;
import com.selrevan.project.main.MyAppCompatActivity;
import com.sevenheaven.segmentcontrol.SegmentControl;

import java.util.ArrayList;

public class MyArticleActivity extends MyAppCompatActivity {


    private SegmentControl segmentControl; //切换按钮
    private NoScrollViewPager viewPager;
    private ArrayList<Fragment> fragments; //碎片

    private LinearLayout contentView,contentNetwork;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_article);

        //返回
        ImageView back = (ImageView) findViewById(R.id.activity_my_article_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //新建文章
        ImageView createImg = (ImageView) findViewById(R.id.activity_my_article_create);
        createImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),CreateNewActivity.class);
                startActivity(intent);
            }
        });

        segmentControl = (SegmentControl)findViewById(R.id.activity_my_article_segmentControl);
        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                Log.d("UserAskStockActivity","点击了" + index);
                // The segment index doubles as the page index, so the segment order must match the
                // fragment order below: 0 is released articles, 1 is drafts.
                viewPager.setCurrentItem(index);
            }
        });

        //添加碎片
        fragments = new ArrayList<>();
        fragments.add(new ReleasedArticleFragment());
        fragments.add(new DraftsArticleFragment());

        //设置Viewpager
        viewPager = (NoScrollViewPager)findViewById(R.id.activity_my_article_viewPager);
        // Swiping is turned off so the page shown cannot drift away from the selected segment.
        viewPager.setNoScroll(true);
        loadViewPagerAction();
    }

    /**
     * Backs the pager with the prebuilt fragment list. getItem hands back the same two instances
     * each time, so the count is fixed at two.
     */
    private void loadViewPagerAction() {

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
