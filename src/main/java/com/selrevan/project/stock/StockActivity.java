/*
 * Hosts two tabs, the user's watch list and the market view, in one content container. Tapping a
 * tab that is not already selected stores its index, restyles both tab labels and replaces the
 * container's fragment with a new instance, so switching back always recreates the fragment.
 */
package com.selrevan.project.stock;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;

/**
 * 股票大盘
 */
public class StockActivity extends MyAppCompatActivity {

    //股票信息分类
    private TextView myTab;
    private TextView marketTab;

    //存储开始浏览分类索引
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        initView();
        // index starts at 0, so the first load shows the watch list; chooseTabClick is not called
        // for that first load.
        initData();
    }

    private void initView() {
        myTab = (TextView) findViewById(R.id.tv_my_stock_tab);
        marketTab = (TextView) findViewById(R.id.tv_market_stock_tab);

        //返回按钮
        findViewById(R.id.iv_stock_back_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 返回
                finish();
            }
        });
    }

    private void initData() {
        //我的自选
        myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected tab is ignored so its fragment is not rebuilt.
                if (index != 0) {
                    index = 0;
                    chooseTabClick();
                    loadTabIndex();
                }
            }
        });

        //股票大盘
        marketTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index != 1) {
                    index = 1;
                    chooseTabClick();
                    loadTabIndex();
                }
            }
        });

        //加载视图
        loadTabIndex();
    }

    /**
     * 加载TAB索引视图
     */
    public void loadTabIndex() {
        // A new fragment is built on every call; an index other than 0 or 1 commits an empty
        // transaction and leaves the container unchanged.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (index) {
            case 0:
                transaction.replace(R.id.fl_content_layout, new MyStockFragment());
                break;
            case 1:
                transaction.replace(R.id.fl_content_layout, new MarketFrament());
                break;
        }
        transaction.commit();
    }

    /**
     * 改变Table
     */
    private void chooseTabClick() {

        // Both tabs are reset to white text with no background first, then only the tab at index
        // gets orange text and the highlight shape.
        myTab.setTextColor(Color.parseColor("#ffffff"));
        myTab.setBackgroundDrawable(null);

        marketTab.setTextColor(Color.parseColor("#ffffff"));
        marketTab.setBackgroundDrawable(null);

        switch (index) {
            case 0:
                myTab.setTextColor(Color.parseColor("#f76408"));
                myTab.setBackgroundResource(R.drawable.video_head_tab_h_sheape);
                break;
            case 1:
                marketTab.setTextColor(Color.parseColor("#f76408"));
                marketTab.setBackgroundResource(R.drawable.video_head_tab_h_sheape);
                break;
        }
    }
}
