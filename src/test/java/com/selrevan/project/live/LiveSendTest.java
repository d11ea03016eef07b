/*
 * Sends messages from the text room and checks both the row the API stores in its live_messages
 * table and what the room's tabs show afterwards. Each test logs in as the adviser or as a viewer,
 * opens the room from the home page, then drives the input bar. The cases are an emoticon plus
 * text, a plain interaction, a reply to an interaction, a picked picture, a camera shot, and the
 * guard cases of empty input and no login. lastMessage returns the row appended last, so each
 * check is made against the message just sent.
 */
package com.selrevan.project.live;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.selrevan.project.live.LiveRoomTest.fromHome;
import static com.selrevan.project.live.LiveRoomTest.openRoom;
import static com.selrevan.project.live.LiveRoomTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending in the text room: opinions, interactions, replies, pictures; what the stand-in stored comes back through the socket. */
public class LiveSendTest extends AppTestBase {

	private JSONObject lastMessage() throws Exception {
		JSONArray all = api.table("live_messages");
		// Rows are read in stored order, so the last entry is the newest message.
		return all.getJSONObject(all.length() - 1);
	}

	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a real 8x8 PNG so the file holds decodable image data; mkdirs creates the
			// folder first if it is missing.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void adviserOpinionWithEmoticonReachesEveryOpenCopyOfTheRoom() throws Exception {
		login("13900000001", "teach2001");
		MainActivity main = launch();
		// Opens two copies of the room from the same main activity. The opinion sent in one must
		// arrive in both.
		LiveActivity room = fromHome(api, main), other = fromHome(api, main);
		MessageFragment tab = room.msgViewpoint;
		tab.view.findViewById(R.id.iv_room_live_emot_but).performClick();
		GridView page = (GridView) ((ViewPager) tab.view.findViewById(R.id.vp_emot_pageview)).getChildAt(0);
		// Tapping the first cell of the first emoticon page inserts that emoticon. It is stored as
		// an img tag ahead of the typed text, and the input is empty after the send.
		page.getAdapter().getView(0, null, page).performClick();
		tab.etContent.append("开盘了");
		tab.view.findViewById(R.id.but_room_live_send_msg).performClick();
		settle();
		assertEquals("<img src=\"http://static.example/emot/qq/50.gif\" />开盘了", lastMessage().getJSONObject("data").getString("content"));
		assertEquals("", tab.etContent.getText().toString());
		for (LiveActivity copy : new LiveActivity[]{room, other}) {
			String[] lines = rows(copy.msgViewpoint).split("\n");
			assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("开盘了"));
		}
	}

	@Test
	public void anyoneLoggedInInteractsButOnlyTheAdviserWritesOpinions() throws Exception {
		login("13800000001", "pass1001");
		LiveActivity room = fromHome(api, launch());
		// A viewer gets no opinion input bar, so the test switches to the interaction tab before
		// typing.
		assertEquals(ViewGroup.GONE, room.msgViewpoint.view.findViewById(R.id.ll_room_live_message_view).getVisibility());
		tap(room, "互动");
		MessageFragment tab = room.msgInteraction;
		tab.etContent.setText("老师讲得好");
		tab.view.findViewById(R.id.but_room_live_send_msg).performClick();
		settle();
		// The stored row carries the sender's user id, 10001 for this account.
		assertEquals(10001, lastMessage().getInt("user_id"));
		assertTrue(rows(tab).endsWith("老师讲得好 \n"));
	}

	@Test
	public void tappingAnInteractionRepliesToIt() throws Exception {
		login("13800000001", "pass1001");
		LiveActivity room = fromHome(api, launch());
		MessageFragment tab = room.msgInteraction;
		// Tapping row 0's interaction view sets the hint to 回复: followed by that message's
		// nickname. The reply stores the original's nickname and content under data.original, and
		// its row shows the reply text followed by nickname:content. The hint then returns to its
		// default text.
		tab.itemAdapter.getView(0, null, tab.listView.getRefreshableView()).findViewById(R.id.ll_room_interaction_view).performClick();
		assertEquals("回复:周一帆", tab.etContent.getHint().toString());
		tab.etContent.setText("可以分批");
		tab.view.findViewById(R.id.but_room_live_send_msg).performClick();
		settle();
		JSONObject original = lastMessage().getJSONObject("data").getJSONObject("original");
		assertEquals("周一帆", original.getString("nickname"));
		assertEquals("今天能加仓吗？", original.getString("content"));
		assertTrue(rows(tab).endsWith("可以分批 周一帆:今天能加仓吗？ \n"));
		assertEquals("互动起来吧... ...", tab.etContent.getHint().toString());
	}

	@Test
	public void pickedPictureIsUploadedThenSent() throws Exception {
		login("13900000001", "teach2001");
		LiveActivity room = fromHome(api, launch());
		room.msgViewpoint.view.findViewById(R.id.ll_room_live_photo).performClick();
		// The photo tap starts a picker. Its result is simulated with a String list extra named
		// "data" that holds the picked path.
		Intent pick = shadowOf(room).getNextStartedActivity();
		File picked = new File(room.getExternalFilesDir(null), "picked.png");
		write(picked);
		ArrayList<String> paths = new ArrayList<>();
		paths.add(picked.getPath());
		shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
		settle();
		String content = lastMessage().getJSONObject("data").getString("content");
		// The sent content is an img tag that points at the uploaded .jpg. The picked file is
		// kept, and the opinion tab grows from five to six rows.
		assertTrue(content, content.matches("<img  src=\"http://img.example/upload/\\S+\\.jpg\" />"));
		assertTrue(picked.exists());
		assertEquals(6, room.msgViewpoint.itemAdapter.getCount());
	}

	@Test
	public void cameraPictureIsUploadedThenSent() throws Exception {
		login("13900000001", "teach2001");
		LiveActivity room = fromHome(api, launch());
		room.msgViewpoint.view.findViewById(R.id.ll_room_live_shooting).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture Intent names its output file in EXTRA_OUTPUT. The test writes a picture
		// there and returns RESULT_OK with no data Intent.
		File shot = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(shot);
		shadowOf(room).receiveResult(capture.intent, Activity.RESULT_OK, null);
		settle();
		assertTrue(lastMessage().getJSONObject("data").getString("content").startsWith("<img  src=\"http://img.example/upload/"));
		// Unlike a picked picture, the camera file is deleted after the upload.
		assertTrue(!shot.exists());
	}

	@Test
	public void emptyInputSendsNothingAndLoggedOutOpensLogin() throws Exception {
		// Logged out, tapping send with an empty input starts LoginActivity. Logged in, the same
		// tap stores no row and starts nothing.
		LiveActivity room = openRoom(api, "20001");
		int stored = api.table("live_messages").length();
		room.msgInteraction.view.findViewById(R.id.but_room_live_send_msg).performClick();
		assertEquals("com.selrevan.project.login_register.LoginActivity", shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		login("13800000001", "pass1001");
		room = openRoom(api, "20001");
		room.msgInteraction.view.findViewById(R.id.but_room_live_send_msg).performClick();
		settle();
		assertEquals(stored, api.table("live_messages").length());
		assertEquals(null, shadowOf(room).getNextStartedActivity());
	}
}
