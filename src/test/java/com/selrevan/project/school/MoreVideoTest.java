package com.selrevan.project.school;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.selrevan.project.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class MoreVideoTest extends SchoolTestBase {

	/** Started as the school page's "more" buttons start it. */
	private GridView more(String title) throws Exception {
		MoreVideoActivity more = Robolectric.buildActivity(MoreVideoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreVideoActivity.class).putExtra("title", title)).setup().get();
		settle();
		assertEquals(title, ((TextView) more.findViewById(R.id.activity_more_video_title)).getText().toString());
		return ((PullToRefreshGridView) more.findViewById(R.id.activity_more_video_gridView)).getRefreshableView();
	}

	@Test
	public void newestAndHottestPageUpAndOpenACourse() throws Exception {
		GridView newest = more("最新视频");
		assertEquals(10, newest.getAdapter().getCount());
		assertEquals("可转债入门|陈明远|2025-10-31", row(newest, 0));
		pull((PullToRefreshGridView) ((MoreVideoActivity) newest.getContext()).findViewById(R.id.activity_more_video_gridView), true);
		assertEquals(11, newest.getAdapter().getCount());
		assertEquals("K线入门十二讲|陈明远|2025-10-21", row(newest, 10));
		tapRow(newest, 10);
		assertEquals("1", started((MoreVideoActivity) newest.getContext(), VideoDetailActivity.class).getStringExtra("courseid"));

		GridView hottest = more("最热视频");
		assertEquals("均线系统实战|顾晓岚|2025-10-22", row(hottest, 0));
	}
}
