/*
 * Opens home → 直播间 and checks the hot and fire grids, and that their rows start VideoLiveActivity
 * or LiveActivity with the host's teacherId. It then opens the live rankings, which start on page
 * 1 (opinions); tapping 互动 and 人气 moves the pager. list() finds a shown page's list through the
 * type argument of its LiveListFragment.
 */
package com.selrevan.project.home;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Hot lives (home → 直播间, RecommendActivity tab 1, LiveFragment) and the live rankings (HomeLiveActivity). */
public class HomeLiveTest extends HomeTestBase {

	@Test
	public void hotLivesAndRankingsByKindOpenTheRooms() throws Exception {
		MainActivity main = launch();
		tapId(main, R.id.ll_live_layout_but);
		RecommendActivity tab = next(main);
		GridView hot = (GridView) tab.findViewById(R.id.recommend_live_gv_hot);
		GridView fire = (GridView) tab.findViewById(R.id.recommend_live_gv_fire);
		assertEquals(3, rows(hot));
		assertEquals("财富密码·今日直播|财富密码直播间|5200|人参与", row(hot, 0));
		assertEquals(2, rows(fire));
		tapRow(hot, 0);
		assertEquals("10412", started(tab, VideoLiveActivity.class).getStringExtra("teacherId"));
		tapRow(fire, 0);
		assertEquals("20001", started(tab, LiveActivity.class).getStringExtra("teacherId"));

		tapId(tab, R.id.ll_view_home_live_tab);
		HomeLiveActivity ranking = next(tab);
		ViewPager pager = (ViewPager) ranking.findViewById(R.id.home_live_viewPager);
		// Page numbers equal each fragment's "type": 0 counts viewers (人参与), 1 opinions (条观点), 2
		// interactions (条互动).
		assertEquals(1, pager.getCurrentItem());
		ListView opinions = list(pager, 1);
		assertEquals(3, rows(opinions));
		assertEquals("今日盘中直播：关注量能|陈明远|7|条观点", row(opinions, 0));
		tap(ranking, "互动");
		assertEquals(2, pager.getCurrentItem());
		assertEquals("今日盘中直播：关注量能|陈明远|6|条互动", row(list(pager, 2), 0));
		tap(ranking, "人气");
		ListView viewers = list(pager, 0);
		assertEquals("财富密码·今日直播|财富密码直播间|5200|人参与", row(viewers, 0));
		// Row 1 of the viewer ranking is the LiveActivity room of 20001.
		tapRow(viewers, 1);
		assertEquals("20001", started(ranking, LiveActivity.class).getStringExtra("teacherId"));
	}

	/** The list of the ranking page whose "type" argument is page. */
	private static ListView list(ViewPager pager, int page) {
		// The pager's context is taken to be the hosting HomeLiveActivity; the cast fails
		// otherwise.
		HomeLiveActivity a = (HomeLiveActivity) pager.getContext();
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Every LiveListFragment must carry arguments or this throws. The null-view check
			// skips pages whose views were never created, so only a page that has been shown is
			// found.
			if (f instanceof LiveListFragment && f.getArguments().getInt("type") == page && f.getView() != null) {
				return ((PullToRefreshListView) f.getView().findViewById(R.id.lv_home_list_item)).getRefreshableView();
			}
		}
		throw new AssertionError("page " + page + " not shown");
	}
}
