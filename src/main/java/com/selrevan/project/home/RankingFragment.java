/*
 * Shows four ranking pages in a pager with swiping turned off, so the only way to move between
 * them is the row of four tab layouts. onCreateView inflates the layout and hands off to
 * refreshView. refreshView looks up the tabs, creates one child fragment per tab, fills the list
 * the pager adapter reads, and then wires the tabs through loadViewPagerAction. Each tab tap jumps
 * to its page, moves the highlight colour onto itself, and calls checkNetwork on that page's
 * fragment while its isNetworkTong flag is false.
 */
package com.selrevan.project.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScrollViewPager;

import java.util.ArrayList;

public class RankingFragment extends Fragment {
    private View view;
    private LinearLayout questionFl;
    private LinearLayout giftFl;
    private LinearLayout peopleFl;
    private LinearLayout logFl;
    /**
     * Page order comes from the order of insertion: 0 question, 1 gift, 2 people, 3 log. The tab
     * handlers pass these same indices to setCurrentItem.
     */
    private ArrayList<Fragment> fragments;
    private NoScrollViewPager viewPager;
    private QuestionRankFragment questionRankFragment;
    private GiftRankFragment giftRankFragment;
    private PeopleRankFragment peopleRankFragment;
    private LogRankFragment logRankFragment;

    /**
     * Guards refreshView so its setup runs once per instance. The field is public, so outside code
     * can read it or reset it.
     */
    public boolean isLoadView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_ranking_fragment, container, false);
        refreshView();
        return view;
    }

    public void refreshView() {
        // Once isLoadView is true, later calls return without touching view or the pager.
        if (!isLoadView) {
            questionFl = (LinearLayout) view.findViewById(R.id.layout_question);
            giftFl = (LinearLayout) view.findViewById(R.id.layout_gift);
            peopleFl = (LinearLayout) view.findViewById(R.id.layout_people);
            logFl = (LinearLayout) view.findViewById(R.id.layout_log);
            fragments = new ArrayList<>();
            questionRankFragment = new QuestionRankFragment();
            giftRankFragment = new GiftRankFragment();
            peopleRankFragment = new PeopleRankFragment();
            logRankFragment = new LogRankFragment();
            fragments.add(questionRankFragment);
            fragments.add(giftRankFragment);
            fragments.add(peopleRankFragment);
            fragments.add(logRankFragment);
            viewPager = (NoScrollViewPager) view.findViewById(R.id.rank_viewPager);
            // With scrolling disabled, page changes come only from the tab listeners set up below.
            viewPager.setNoScroll(true);
            // This must run after the four tabs and four fragments are assigned, because the
            // adapter and the listeners read those fields.
            loadViewPagerAction();
            // A limit of 4 is at least the number of other pages (three), so the pager keeps every
            // page created instead of destroying and rebuilding off-screen ones.
            viewPager.setOffscreenPageLimit(4);
            isLoadView = true;
        }
    }

    private void loadViewPagerAction() {
        // The child fragment manager ties the pages to this fragment. getItem returns the same
        // instances held in fragments, so the four page fields refer to the fragments actually
        // shown.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        questionFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false jumps straight to page 0 without the scroll animation.
                viewPager.setCurrentItem(0, false);
                // The highlight is set by hand. The tapped tab gets font_f4f4f5 and the other
                // three are reset to colorWhitePrimary. The other three handlers repeat this
                // pattern for their own index.
                questionFl.setBackgroundColor(getResources().getColor(R.color.font_f4f4f5));
                giftFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                peopleFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                logFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                // checkNetwork is called on every tap while isNetworkTong stays false. Once it is
                // true, a tap only switches the page and colours.
                if (!questionRankFragment.isNetworkTong) {
                    questionRankFragment.checkNetwork();
                }

            }
        });
        giftFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
                questionFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                giftFl.setBackgroundColor(getResources().getColor(R.color.font_f4f4f5));
                peopleFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                logFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                if (!giftRankFragment.isNetworkTong) {
                    giftRankFragment.checkNetwork();
                }
            }
        });
        peopleFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
                questionFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                giftFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                peopleFl.setBackgroundColor(getResources().getColor(R.color.font_f4f4f5));
                logFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                if (!peopleRankFragment.isNetworkTong) {
                    peopleRankFragment.checkNetwork();
                }
            }
        });
        logFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3, false);
                questionFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                giftFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                peopleFl.setBackgroundColor(getResources().getColor(R.color.colorWhitePrimary));
                logFl.setBackgroundColor(getResources().getColor(R.color.font_f4f4f5));
                if (!logRankFragment.isNetworkTong) {
                    logRankFragment.checkNetwork();
                }
            }
        });
    }
}
