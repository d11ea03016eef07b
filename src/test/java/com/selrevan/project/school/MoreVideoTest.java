/*
 * Opens the school page's two "more" video lists and checks their order, paging and course link.
 * more() taps a button and checks the page title. grid() unwraps the pull-to-refresh grid so rows
 * can be read and tapped.
 */
package com.selrevan.project.school;

import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.selrevan.project.R;
import com.selrevan.project.home.RecommendActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MoreVideoTest extends SchoolTestBase {

	/** Opened by the school page's "more" button with that id. */
	private MoreVideoActivity more(RecommendActivity school, int button, String title) throws Exception {
		tapId(school, button);
		MoreVideoActivity more = next(school);
		assertEquals(title, ((TextView) more.findViewById(R.id.activity_more_video_title)).getText().toString());
		return more;
	}

	private static GridView grid(MoreVideoActivity more) {
		return ((PullToRefreshGridView) more.findViewById(R.id.activity_more_video_gridView)).getRefreshableView();
	}

	/** Home → 学院 → the newest and hottest "more" buttons. */
	@Test
	public void newestAndHottestPageUpAndOpenACourse() throws Exception {
		RecommendActivity school = college();
		MoreVideoActivity more = more(school, R.id.fragment_room_moreOne, "最新视频");
		GridView newest = grid(more);
		// The newest list shows ten rows on its first page, each drawn as title, teacher and date.
		// Pulling up adds an eleventh, the oldest, which opens course 1.
		assertEquals(10, newest.getAdapter().getCount());
		assertEquals("可转债入门|陈明远|2025-10-31", row(newest, 0));
		pull((PullToRefreshGridView) more.findViewById(R.id.activity_more_video_gridView), true);
		assertEquals(11, newest.getAdapter().getCount());
		assertEquals("K线入门十二讲|陈明远|2025-10-21", row(newest, 10));
		tapRow(newest, 10);
		assertEquals("1", started(more, VideoDetailActivity.class).getStringExtra("courseid"));

		// The same school activity is reused for the second button; the hottest list starts with a
		// different course than the newest list.
		GridView hottest = grid(more(school, R.id.fragment_room_moreTwo, "最热视频"));
		assertEquals("均线系统实战|顾晓岚|2025-10-22", row(hottest, 0));
	}
}
