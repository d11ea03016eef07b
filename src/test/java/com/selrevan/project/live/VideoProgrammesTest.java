/*
 * Opens the video live room without logging in and checks its today's-programmes tab: each row's
 * title and state, a toast for a programme that has not started, and a replay that starts
 * VideoDetailActivity. Rows are read with getChildAt, so the test runs with the h800dp qualifier
 * and advances the looper 100 ms before inspecting the list.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.school.VideoDetailActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Today's programmes in the video live room: rows with their state; a replay opens the course video. */
public class VideoProgrammesTest extends AppTestBase {

	@Test
	@Config(qualifiers = "h800dp")
	public void programmesShowTheirStateAndReplayOpensTheVideo() throws Exception {
		MainActivity main = launch();
		VideoLiveActivityTest.tapVideoRoom(main);
		VideoLiveActivity room = next(main);
		tap(room, "今日节目");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		ListView list = (ListView) room.findViewById(R.id.fragment_video_list_listview);
		// Rows in order: row 0 is a replay, row 1 is live now, and row 2 has not started and shows
		// its host.
		assertNotNull(find(list.getChildAt(0), "财富密码早盘解读"));
		assertNotNull(find(list.getChildAt(0), "回放"));
		assertNotNull(find(list.getChildAt(1), "正在直播"));
		assertNotNull(find(list.getChildAt(2), "未开始"));
		assertNotNull(find(list.getChildAt(2), "主持: 顾晓岚"));

		// Tapping the row that has not started only shows 直播尚未开始. Tapping the replay row starts
		// VideoDetailActivity with the String extras courseid "7" and vod_id "31".
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertEquals("直播尚未开始", ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent replay = shadowOf(room).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), replay.getComponent().getClassName());
		assertEquals("7", replay.getStringExtra("courseid"));
		assertEquals("31", replay.getStringExtra("vod_id"));
	}
}
