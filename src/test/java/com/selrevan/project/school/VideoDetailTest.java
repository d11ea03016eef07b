/*
 * Checks the course detail screen. hottest() reaches it through the hottest list and text() reads
 * header fields. playing() reads, by reflection, the path handed to the video view and the title
 * on its media controller. The tests cover period paging in pages of ten, playing a chosen period,
 * opening a course on a given vod_id from the live room, and the ask, follow and room buttons.
 * Follow needs a login first.
 */
package com.selrevan.project.school;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.selrevan.project.R;
import com.selrevan.project.home.RecommendActivity;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.ComposeActivity;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoDetailTest extends SchoolTestBase {

	/** Home → 学院 → 最热视频's "more" list → the course in that row. */
	private VideoDetailActivity hottest(int row) throws Exception {
		RecommendActivity school = college();
		tapId(school, R.id.fragment_room_moreTwo);
		MoreVideoActivity more = next(school);
		// The row index picks the course: row 5 of the hottest list is course 1, and row 0 is a
		// course taught by user 20002.
		tapRow(((PullToRefreshGridView) more.findViewById(R.id.activity_more_video_gridView)).getRefreshableView(), row);
		return next(more);
	}

	private static String text(VideoDetailActivity course, int id) {
		return ((TextView) course.findViewById(id)).getText().toString();
	}

	/** The path handed to the player and the title on its controller. */
	private static String playing(VideoDetailActivity course) {
		UniversalMediaController controller = (UniversalMediaController) course.findViewById(R.id.media_controller);
		// The fields "path" and "titleView" are read by reflection because the test has no
		// accessor for them. An empty title leaves nothing after the bar.
		return ReflectionHelpers.getField(course.findViewById(R.id.videoView), "path") + "|"
				+ ((TextView) ReflectionHelpers.getField(controller, "titleView")).getText();
	}

	@Test
	public void headerPeriodsInPagesOfTenAndPlayingAPeriod() throws Exception {
		VideoDetailActivity course = hottest(5);
		assertEquals("1", course.getIntent().getStringExtra("courseid"));
		assertEquals("K线入门十二讲", text(course, R.id.activity_video_detail_title));
		assertEquals("主播:陈明远", text(course, R.id.activity_video_detail_author));
		assertEquals("121", text(course, R.id.activity_video_detail_click_count));
		// Twelve periods split into ten on page one and two on page two, hence 共2页.
		assertEquals("第1页/共2页", text(course, R.id.activity_video_detail_page_count));
		ListView periods = (ListView) course.findViewById(R.id.activity_video_detail_listView);
		assertEquals(10, periods.getAdapter().getCount());
		// Opening the course hands its first period's URL to the player.
		assertTrue(playing(course).startsWith("http://vod.example/k01.mp4|"));

		// page_icon3 moves to page 2 and page_icon1 returns to page 1; the adapter count follows
		// each move.
		tapId(course, R.id.activity_video_detail_page_icon3);
		assertEquals("第2页/共2页", text(course, R.id.activity_video_detail_page_count));
		assertEquals(2, periods.getAdapter().getCount());
		assertTrue(row(periods, 1).startsWith("2|第12课 K线实战复盘|"));
		tapRow(periods, 1);
		// Tapping a period swaps both the player path and the controller title.
		assertEquals("http://vod.example/k12.mp4|第12课 K线实战复盘", playing(course));
		tapId(course, R.id.activity_video_detail_page_icon1);
		assertEquals("第1页/共2页", text(course, R.id.activity_video_detail_page_count));
		assertEquals(10, periods.getAdapter().getCount());
	}

	/** Home → the video room's live row → 今日节目 → a replay: the course opens on that replay's vod_id. */
	@Test
	public void aGivenVodIdIsPlayedAndNotReplacedByTheFirstPeriod() throws Exception {
		// Adds two periods to course 7 with item_id 30 and 31. Since period_id is i-29, they get
		// ids 1 and 2, and 31 has the later created_at.
		for (int i = 30; i <= 31; i++) {
			api.table("periods").put(new JSONObject().put("period_id", i - 29).put("course_id", 7).put("period_name", "回放" + i)
					.put("created_at", 1717990000 + i).put("item_type", "1").put("item_id", i).put("url", "http://vod.example/r" + i + ".mp4"));
		}
		MainActivity main = launch();
		tapRow((GridView) main.findViewById(R.id.recommend_gv_live), 0);
		VideoLiveActivity room = next(main);
		tap(room, "今日节目");
		// Advances the main looper by 100 ms so the program list can load before its first row is
		// tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tapRow((ListView) room.findViewById(R.id.fragment_video_list_listview), 0);
		VideoDetailActivity course = next(room);
		// Row 0 is the replay with item_id 31. The player gets that replay's URL with an empty
		// title, not course 7's first period.
		assertEquals("31", course.getIntent().getStringExtra("vod_id"));
		assertEquals("http://vod.example/r31.mp4|", playing(course));
	}

	@Test
	public void askFollowAndTheTeachersRoom() throws Exception {
		VideoDetailActivity course = hottest(0);
		tap(course, "提问");
		Intent ask = started(course, ComposeActivity.class);
		assertEquals("向「顾晓岚」提问", ask.getStringExtra("title"));
		assertEquals("20002", ask.getStringExtra("targetid"));

		// While logged out, follow opens the login screen. After login, the first follow writes an
		// attentions row for user 10002 pointing at 20002. A second follow only toasts 已关注.
		tap(course, "关注");
		started(course, LoginActivity.class);
		login("13800000002", "pass1002");
		tap(course, "关注");
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		JSONArray followed = api.where("attentions", "user_id", 10002);
		// Only the last row is checked, so follows this user already had do not affect the result.
		assertEquals(20002, followed.getJSONObject(followed.length() - 1).getInt("attention_user_id"));
		tap(course, "关注");
		assertEquals("已关注", ShadowToast.getTextOfLatestToast());

		tap(course, "直播间");
		assertEquals("20002", started(course, LiveActivity.class).getStringExtra("teacherId"));
	}
}
