/*
 * Hosts a two-page stock screen: page 0 is a MyStockFragment and page 1 a MarketFrament, switched
 * by swiping or by tapping two tab labels. An underline view is resized to the selected tab and
 * moved to it. onCreateView only reads stored user info; the pager, tabs and buttons come from
 * loadViewData, which this class never calls itself, so it must run after onCreateView. Page
 * selection records which child is current, so the shared refresh button refreshes that child, and
 * it tells a child to load when the child's isNetworkTong flag is false.
 */
package com.selrevan.project.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.stock.MarketFrament;
import com.selrevan.project.stock.MyStockFragment;
import com.selrevan.project.stock.StockEditActivity;
import com.selrevan.project.utils.UserInfoUtils;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FocusFragment extends Fragment {


    public View view;
    private TextView myTab;
    private TextView marketTab;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter fragmentAdapte;
    private View line;
    private int line_width = 110;

    private ArrayList<Fragment> fragments;
    private MyStockFragment myFragment;
    private MarketFrament marketFrament;
    /**
     * Chooses which child the refresh button refreshes; set by tab clicks and by onPageSelected.
     */
    private boolean isMyStockFragment = true;
    private String token;
    /**
     * Stays 0 when no user info is stored, which hides the edit and refresh buttons on page 0.
     */
    private int userid = 0;
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_focus, container,
                false);
        loadUserInfo();
        return view;
    }


    /**
     * Does nothing until loadViewData has created myFragment.
     */
    public void checkIsUserLoading() {
        if (null != myFragment) {
            myFragment.updateLoadView();
        }
    }

    public void loadViewData() {

        line = view.findViewById(R.id.v_stock_view_line);

        myTab = (TextView) view.findViewById(R.id.tv_stock_my_tab);
        marketTab = (TextView) view.findViewById(R.id.tv_stock_market_tab);

        // Each call builds new child instances and a new adapter over them.
        fragments = new ArrayList<>();

        myFragment = new MyStockFragment();
        marketFrament = new MarketFrament();

        fragments.add(myFragment);
        fragments.add(marketFrament);


        line.requestLayout();
        viewPager = (ViewPager) view.findViewById(R.id.vp_stock_view_page);
        loadViewPagerAction();

        // The edit button appears only for a logged-in user; for a logged-out user, refresh and
        // edit are both hidden.
        if (userid > 0) {
            TextView editor = (TextView) view.findViewById(R.id.iv_stock_my_editor);
            editor.setVisibility(View.VISIBLE);
            editor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(view.getContext(), StockEditActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.iv_stock_refresh).setVisibility(View.GONE);
            view.findViewById(R.id.iv_stock_my_editor).setVisibility(View.GONE);
        }

        ImageView refresh = (ImageView) view.findViewById(R.id.iv_stock_refresh);
        // The listener is attached even when the button is hidden, so it works once page 1 makes
        // it visible.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyStockFragment) {
                    myFragment.refreshData();
                } else {
                    marketFrament.refreshData();
                }
            }
        });

        // Set here once setup finishes; no request is involved.
        isNetworkTong = true;
    }

    private void loadUserInfo() {
        // Without stored info, the token becomes "" and userid 0; a JSONException is only logged,
        // so fields assigned before the missing key keep their new values.
        try {
            JSONObject user = UserInfoUtils.getUserInfo(getActivity(), "UserInfo");
            if (null != user) {
                token = user.getString("auth_key");
                userid = user.getInt("user_id");
            } else {
                token = "";
                userid = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadViewPagerAction() {
        // Hands out the prebuilt instances from fragments through the child fragment manager, so
        // the pager holds two pages.
        fragmentAdapte = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };

        viewPager.setAdapter(fragmentAdapte);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {


                // The underline takes the selected tab's width and moves to its left edge at once:
                // with a market tab at left 200 px and 180 px wide, the line becomes 180 px wide
                // at x = 200.
                int position = 0;
                ViewGroup.LayoutParams params = line.getLayoutParams();
                switch (page) {
                    case 0:
                        isMyStockFragment = true;
                        params.width = myTab.getWidth();
                        position = myTab.getLeft();

                        // Page 1 always shows the refresh button, so returning to page 0 must hide
                        // it again for a logged-out user.
                        if (userid <= 0) {
                            view.findViewById(R.id.iv_stock_refresh).setVisibility(View.GONE);
                        }
                        Log.d("StockApp", "isMyStock:" + myFragment.isMyStock + "----isNetworkTong:" + myFragment.isNetworkTong);

                        // The user's stocks are only fetched when the child reports isMyStock and
                        // no successful load yet.
                        if (myFragment.isMyStock && !myFragment.isNetworkTong) {
                            myFragment.loadNetwork();
                        }

                        break;
                    case 1:
                        view.findViewById(R.id.iv_stock_refresh).setVisibility(View.VISIBLE);
                        isMyStockFragment = false;
                        params.width = marketTab.getWidth();
                        position = marketTab.getLeft();

                        // The market page loads only until one attempt has succeeded.
                        if (!marketFrament.isNetworkTong) {
                            marketFrament.loadNetwork();
                        }

                        break;
                }
                line.setLayoutParams(params);
                ViewPropertyAnimator.animate(line).translationX(position).setDuration(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set here before switching pages and again in onPageSelected.
                isMyStockFragment = true;
                viewPager.setCurrentItem(0);
            }
        });
        marketTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMyStockFragment = false;
                viewPager.setCurrentItem(1);
            }
        });
    }


}
