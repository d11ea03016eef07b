package com.selrevan.project.main;

import android.widget.GridView;

import com.selrevan.project.R;
import com.selrevan.project.home.RecommendActivity;
import com.selrevan.project.school.MoreVideoActivity;
import com.selrevan.project.school.RecommendBookActivity;
import com.selrevan.project.school.SchoolTestBase;
import com.selrevan.project.school.VideoDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * Drives the school page hosted in RecommendActivity's college tab. The page has a newest grid and
 * a hottest grid of four rows each. Tapping a row or a more link must start the detail or list
 * screen with the right extra, and the yuanchuang entry only raises a toast.
 */
public class RoomFragmentTest extends SchoolTestBase {

	/** Home → 学院: RecommendActivity's college tab hosts the school page. */
	@Test
	public void schoolPageShowsNewestAndHottestAndOpensThem() throws Exception {
		RecommendActivity host = college();
		GridView newest = (GridView) host.findViewById(R.id.fragment_room_gridViewOne);
		GridView hottest = (GridView) host.findViewById(R.id.fragment_room_gridViewTwo);
		assertEquals(4, newest.getAdapter().getCount());
		assertEquals("可转债入门|陈明远", row(newest, 0));
		assertEquals(4, hottest.getAdapter().getCount());
		assertEquals("均线系统实战|顾晓岚", row(hottest, 0));

		tapRow(hottest, 0);
		assertEquals("2", started(host, VideoDetailActivity.class).getStringExtra("courseid"));
		tapId(host, R.id.fragment_room_moreOne);
		// Both more links open the same MoreVideoActivity, so only the title extra tells the
		// newest list from the hottest.
		assertEquals("最新视频", started(host, MoreVideoActivity.class).getStringExtra("title"));
		tapId(host, R.id.fragment_room_moreTwo);
		assertEquals("最热视频", started(host, MoreVideoActivity.class).getStringExtra("title"));
		tapId(host, R.id.fragment_room_recommend_book);
		started(host, RecommendBookActivity.class);
		tapId(host, R.id.fragment_room_recommend_yuanchuang);
		// The yuanchuang entry starts no screen, so the check falls on the latest toast text
		// instead.
		assertEquals("此功能待开发!", ShadowToast.getTextOfLatestToast());
	}
}
