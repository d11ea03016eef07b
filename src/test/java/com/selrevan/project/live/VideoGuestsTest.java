/*
 * Opens the video live room from the home page as account 10002, switches to the guests tab, and
 * checks three things: the guest list, following the first guest, and opening that guest's summary
 * screen. Rows are read with getChildAt, so they must be laid out; the test runs with the h800dp
 * screen qualifier and advances the main looper 100 ms after switching tabs.
 */
package com.selrevan.project.live;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The guests tab of the video live room: guests, follow one, open a guest's summary. */
public class VideoGuestsTest extends AppTestBase {

	@Test
	@Config(qualifiers = "h800dp")
	public void guestsAreListedFollowedAndSummarised() throws Exception {
		login("13800000002", "pass1002");
		MainActivity main = launch();
		VideoLiveActivityTest.tapVideoRoom(main);
		VideoLiveActivity room = next(main);
		tap(room, "嘉宾");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		ListView list = (ListView) room.findViewById(R.id.fragment_video_teacher_listview);
		assertNotNull(find(list, "陈明远"));
		// The second guest row contains 暂无.
		assertNotNull(find(list.getChildAt(1), "暂无"));

		View follow = list.getChildAt(0).findViewById(R.id.fragment_video_teacher_list_item_attention);
		follow.performClick();
		settle();
		// Following stores an attentions row for user 10002 that points at user 20001, and the
		// follow button is then disabled.
		JSONArray followed = api.where("attentions", "user_id", 10002);
		assertEquals(20001, followed.getJSONObject(followed.length() - 1).getInt("attention_user_id"));
		assertFalse(follow.isEnabled());

		list.performItemClick(list.getChildAt(0), 0, 0);
		VideoTeacherSummaryActivity summary = next(room);
		assertNotNull(find(summary.getWindow().getDecorView(), "陈明远简介"));
		assertNotNull(find(summary.getWindow().getDecorView(), "十年A股投研经验，专注价值投资与行业轮动。"));
	}
}
