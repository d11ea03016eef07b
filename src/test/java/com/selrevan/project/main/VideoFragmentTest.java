/*
 * Seeds eleven live rooms, opens the 直播 tab of MainActivity and checks the room grid's paging,
 * ordering and tap targets. The grid first shows ten rooms, and a pull-up adds the remaining four.
 * Switching to a ranking tab reloads only the first ten. Row 0 opens VideoActivity with an int
 * teacherId, and row 2 opens LiveActivity with a String one.
 */
package com.selrevan.project.main;

import android.content.Intent;
import android.widget.GridView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.video.VideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The video tab: live rooms paged and ordered, a tap opens the video room or the text room. */
public class VideoFragmentTest extends AppTestBase {

	@Test
	public void roomsArePagedOrderedAndOpened() throws Exception {
		// The eleven seeded rooms plus the three already in the table make fourteen: ten on the
		// first page and four more after the pull-up.
		for (int i = 1; i <= 11; i++) {
			api.table("video_rooms").put(new JSONObject().put("user_id", 30000 + i).put("nickname", "房间" + i).put("title", "节目" + i)
					.put("img", "").put("status", 3).put("video_status", 0).put("created_at", "1718000000")
					.put("total_count", i).put("opinion_count", 100 + i).put("comment_count", 0));
		}
		MainActivity main = launch();
		tap(main, "直播");
		GridView grid = (GridView) main.findViewById(R.id.video_gv_live_list);
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("陈明远", nickname(grid, 0));
		assertEquals("财富密码直播间", nickname(grid, 1));

		PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) main.findViewById(R.id.rl_video_view_content);
		PullToRefreshBase.OnRefreshListener2 pull = (PullToRefreshBase.OnRefreshListener2) listener(scroll);
		pull.onPullUpToRefresh(scroll);
		settle();
		assertEquals(14, grid.getAdapter().getCount());

		// Room 11 has the highest opinion_count of the seeded rooms, so it heads this ranking. The
		// grid is back to ten rows, so switching tabs starts again from the first page instead of
		// keeping the fourteen.
		tap(main, "观点榜");
		assertEquals("房间11", nickname(grid, 0));
		assertEquals(10, grid.getAdapter().getCount());

		tap(main, "热度榜");
		grid.performItemClick(grid, 0, 0);
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(20001, video.getIntExtra("teacherId", 0));
		grid.performItemClick(grid, 2, 0);
		Intent text = shadowOf(main).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("20002", text.getStringExtra("teacherId"));
	}

	@SuppressWarnings("unchecked")
	private static String nickname(GridView grid, int position) {
		return ((Map<String, Object>) grid.getAdapter().getItem(position)).get("nickname").toString();
	}

	/** The pull listener, as a finished pull gesture would call it. */
	private static Object listener(PullToRefreshBase<?> view) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		return f.get(view);
	}
}
