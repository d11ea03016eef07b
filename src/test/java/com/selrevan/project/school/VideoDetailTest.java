package com.selrevan.project.school;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.user.ComposeActivity;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoDetailTest extends SchoolTestBase {

	/** Started as the course lists start it, or with a vod_id as the live room's programme list does. */
	private VideoDetailActivity course(String courseId, String vodId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("courseid", courseId);
		if (vodId != null) {
			intent.putExtra("vod_id", vodId);
		}
		VideoDetailActivity course = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
		settle();
		return course;
	}

	private static String text(VideoDetailActivity course, int id) {
		return ((TextView) course.findViewById(id)).getText().toString();
	}

	/** The path handed to the player and the title on its controller. */
	private static String playing(VideoDetailActivity course) {
		UniversalMediaController controller = (UniversalMediaController) course.findViewById(R.id.media_controller);
		return ReflectionHelpers.getField(course.findViewById(R.id.videoView), "path") + "|"
				+ ((TextView) ReflectionHelpers.getField(controller, "titleView")).getText();
	}

	@Test
	public void headerPeriodsInPagesOfTenAndPlayingAPeriod() throws Exception {
		VideoDetailActivity course = course("1", null);
		assertEquals("K线入门十二讲", text(course, R.id.activity_video_detail_title));
		assertEquals("主播:陈明远", text(course, R.id.activity_video_detail_author));
		assertEquals("121", text(course, R.id.activity_video_detail_click_count));
		assertEquals("第1页/共2页", text(course, R.id.activity_video_detail_page_count));
		ListView periods = (ListView) course.findViewById(R.id.activity_video_detail_listView);
		assertEquals(10, periods.getAdapter().getCount());
		assertTrue(playing(course).startsWith("http://vod.example/k01.mp4|"));

		tapId(course, R.id.activity_video_detail_page_icon3);
		assertEquals("第2页/共2页", text(course, R.id.activity_video_detail_page_count));
		assertEquals(2, periods.getAdapter().getCount());
		assertTrue(row(periods, 1).startsWith("2|第12课 K线实战复盘|"));
		tapRow(periods, 1);
		assertEquals("http://vod.example/k12.mp4|第12课 K线实战复盘", playing(course));
		tapId(course, R.id.activity_video_detail_page_icon1);
		assertEquals("第1页/共2页", text(course, R.id.activity_video_detail_page_count));
		assertEquals(10, periods.getAdapter().getCount());
	}

	@Test
	public void aGivenVodIdIsPlayedAndNotReplacedByTheFirstPeriod() throws Exception {
		VideoDetailActivity course = course("1", "105");
		assertEquals("http://vod.example/k05.mp4|", playing(course));
	}

	@Test
	public void askFollowAndTheTeachersRoom() throws Exception {
		VideoDetailActivity course = course("2", null);
		tap(course, "提问");
		Intent ask = started(course, ComposeActivity.class);
		assertEquals("向「顾晓岚」提问", ask.getStringExtra("title"));
		assertEquals("20002", ask.getStringExtra("targetid"));

		tap(course, "关注");
		started(course, LoginActivity.class);
		login("13800000002", "pass1002");
		tap(course, "关注");
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		JSONArray followed = api.where("attentions", "user_id", 10002);
		assertEquals(20002, followed.getJSONObject(followed.length() - 1).getInt("attention_user_id"));
		tap(course, "关注");
		assertEquals("已关注", ShadowToast.getTextOfLatestToast());

		tap(course, "直播间");
		assertEquals("20002", started(course, LiveActivity.class).getStringExtra("teacherId"));
	}
}
