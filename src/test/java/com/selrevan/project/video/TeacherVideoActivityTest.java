/*
 * Robolectric tests of the adviser's broadcast screen. The first test builds TeacherVideoActivity
 * through an ActivityController from the intent the me tab started, so it can pause and resume the
 * screen. It then uploads a cover, starts the room, checks the stream retry, feeds one interaction
 * through the room socket and ends the broadcast through a confirm dialog. The second test blanks
 * the seeded room's cover and checks that a start is refused with a dialog while the stored video
 * status stays 0.
 */
package com.selrevan.project.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.utils.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An adviser broadcasts from the me tab: cover, title, start, stream states, interactions, end. */
public class TeacherVideoActivityTest extends AppTestBase {

	@Test
	public void adviserBroadcastsAndEnds() throws Exception {
		login("13900000002", "teach2002");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "视频直播");
		// Building from the started intent keeps the launcher's extras while giving a controller
		// whose pause and resume the test drives later.
		ActivityController<TeacherVideoActivity> controller =
				Robolectric.buildActivity(TeacherVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		TeacherVideoActivity live = controller.get();
		settle();
		assertEquals("收评：板块轮动机会", ((EditText) live.findViewById(R.id.edit_text_live_title)).getText().toString());
		assertNotNull(find(live.getWindow().getDecorView(), "顾晓岚"));

		live.findViewById(R.id.iv_live_cover_img).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(live).getNextStartedActivityForResult();
		// The cover button starts the picker for a result with request code 10607; that same
		// intent is answered below.
		assertEquals(10607, pick.requestCode);
		File cover = File.createTempFile("cover", ".png");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(cover.getPath());
		// The picked path goes back as a string list extra named data, and one upload reaching the
		// stub server shows the cover was sent.
		shadowOf(live).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
		settle();
		assertEquals(1, api.uploads.size());

		((EditText) live.findViewById(R.id.edit_text_live_title)).setText("早盘直播");
		live.findViewById(R.id.ll_open_video_but).performClick();
		settle();
		JSONObject room = api.find("video_rooms", "user_id", 20002);
		// Starting sets the room's video status to 1 and stores the typed title and the uploaded
		// image path.
		assertEquals(1, room.getInt("video_status"));
		assertEquals("早盘直播", room.getString("title"));
		assertTrue(room.getString("img").startsWith("upload/"));

		// The stream drops when the screen is left; coming back offers a retry that streams again.
		controller.pause();
		settle();
		controller.resume();
		settle();
		assertNotNull(find(live.getWindow().getDecorView(), "直播连接断开"));
		live.findViewById(R.id.b_video_loading_but).performClick();
		settle();
		assertEquals(null, find(live.getWindow().getDecorView(), "直播连接断开"));

		// An interaction arrives as the room socket delivers it.
		((WebSocket) VideoActivityTest.field(live, "webSocketConn")).loadMessageData(VideoActivityTest.interaction(901, "老师好"));
		LinearLayout feed = (LinearLayout) live.findViewById(R.id.lv_video_list_countent_view);
		assertEquals("林小溪 : 老师好", ((TextView) feed.getChildAt(0)).getText().toString());

		// Ending asks first.
		live.findViewById(R.id.iv_video_back_but).performClick();
		// Confirming the dialog ends the room, stored as status 3, and closes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.but_dialog_determine).performClick();
		settle();
		assertEquals(3, api.find("video_rooms", "user_id", 20002).getInt("status"));
		assertTrue(live.isFinishing());
	}

	@Test
	public void startWithoutACoverAsksForOne() throws Exception {
		login("13900000001", "teach2001");
		// The seeded room for 20001 is edited in place to have no cover and video status 0, so a
		// refused start must leave the status at 0.
		api.find("video_rooms", "user_id", 20001).put("img", "").put("video_status", 0);
		// Built with no intent, as the logged-in adviser.
		TeacherVideoActivity live = Robolectric.buildActivity(TeacherVideoActivity.class).setup().get();
		settle();
		live.findViewById(R.id.ll_open_video_but).performClick();
		assertEquals("请上传封面", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());
		assertEquals(0, api.find("video_rooms", "user_id", 20001).getInt("video_status"));
	}
}
