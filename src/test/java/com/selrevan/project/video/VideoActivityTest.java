/*
 * Robolectric tests of a viewer's video room. They cover the room's header and stream path, paged
 * opinions, sending an interaction and receiving it through the room socket, gifts paid from gold
 * or sent to payment, the host profile, logging in from the room, the danmaku switch, socket
 * polling and an unusable stream. Rooms open either through the launcher's video tab or directly
 * from an intent carrying a teacher id. Socket traffic is fed by calling loadMessageData on the
 * activity's webSocketConn, read with field, which also reaches private fields of views. frame
 * advances the main looper by 100 ms between steps.
 */
package com.selrevan.project.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.article.HisArticleActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.pay.PayGiftActivity;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.WebSocket;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watching a teacher's video room (VideoActivity), opened from the launcher's video tab. */
public class VideoActivityTest extends AppTestBase {

	@Test
	public void watchTheRoom() throws Exception {
		login("13800000001", "pass1001");
		// A live room for 20001 gets seven messages, enough for a first page of five and a second
		// page of two.
		JSONObject live = api.insert("lives", "live_id", new JSONObject().put("user_id", 20001).put("title", "午盘直击")
				.put("status", 1).put("created_at", "1718000000").put("total_count", 0));
		for (int i = 1; i <= 7; i++) {
			api.insert("live_messages", "sn", new JSONObject().put("live_id", live.getInt("live_id")).put("type", 21).put("item_id", 0)
					.put("user_id", 20001).put("data", new JSONObject().put("head_img", "").put("created_at", "1718000000").put("content", "观点" + i)));
		}
		// Two gifts are appended after the seeded ones, so in the grid they sit at positions gifts
		// - 2 (20 gold) and gifts - 1 (9000 gold).
		api.table("gifts").put(new JSONObject().put("gift_id", 901).put("gift_name", "玫瑰").put("price", 20).put("img", "rose.png"));
		api.table("gifts").put(new JSONObject().put("gift_id", 902).put("gift_name", "城堡").put("price", 9000).put("img", "castle.png"));
		int gifts = api.table("gifts").length();
		VideoActivity room = fromVideoTab();
		View screen = room.getWindow().getDecorView();
		assertNotNull(find(screen, "陈明远"));
		assertNotNull(find(screen, "1.2万"));
		assertNotNull(find(screen, "已关注"));
		// The video view's private path field holds the stream address for teacher 20001.
		assertEquals("rtmp://live.example/video/20001", field(room.findViewById(R.id.video_view), "path"));

		// Opinions: the five newest, pull down for the two older ones, then pulling stops.
		room.findViewById(R.id.tv_opinions_but).performClick();
		PullToRefreshListView opinions = (PullToRefreshListView) room.findViewById(R.id.lv_live_room_message);
		assertEquals(5, rows(opinions));
		pull(opinions);
		assertEquals(7, rows(opinions));
		pull(opinions);
		// A pull with nothing older left turns pulling off instead of adding rows.
		assertEquals(PullToRefreshBase.Mode.DISABLED, opinions.getMode());

		// An interaction is sent, then arrives as the room socket delivers it.
		room.findViewById(R.id.iv_teacher_msg_but).performClick();
		EditText input = (EditText) room.findViewById(R.id.et_video_message_content);
		input.setText("老师好");
		room.findViewById(R.id.but_video_send_msg).performClick();
		settle();
		JSONArray sent = api.where("live_messages", "live_id", live.getInt("live_id"));
		// The last stored message for the live is the one just sent.
		JSONObject message = sent.getJSONObject(sent.length() - 1);
		assertEquals("老师好", message.getJSONObject("data").getString("content"));
		// A successful send clears the input.
		assertEquals("", input.getText().toString());
		((WebSocket) field(room, "webSocketConn")).loadMessageData(HttpUtils.getMapDataForJson(new JSONObject(message.toString()).put("cmd", "s").toString()));
		settle();
		LinearLayout feed = (LinearLayout) room.findViewById(R.id.lv_video_list_countent_view);
		// It appears as the last feed row, formatted as the sender's nickname, a colon and the
		// content.
		assertEquals("林小溪 : 老师好", ((TextView) feed.getChildAt(feed.getChildCount() - 1)).getText().toString());

		// Gifts: an affordable one is paid from gold, an unaffordable one goes to payment.
		room.windowClick();
		room.findViewById(R.id.iv_gift_but).performClick();
		settle();
		frame();
		GridView page = (GridView) ((ViewPager) room.findViewById(R.id.vp_gift_longitudinal_list)).getChildAt(0);
		// The 20-gold gift is chosen, so sending takes 20 from user 10001 and leaves 480 both
		// stored and shown.
		page.performItemClick(page.getChildAt(gifts - 2), gifts - 2, 0);
		room.findViewById(R.id.send_gift_live_but).performClick();
		settle();
		assertEquals(480, api.find("users", "user_id", 10001).getInt("money"));
		// A dialog with a close view is shown after the gift is sent.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_close_view));
		assertEquals("480", ((TextView) room.findViewById(R.id.tv_user_account_text)).getText().toString());
		page.performItemClick(page.getChildAt(gifts - 1), gifts - 1, 0);
		room.findViewById(R.id.send_gift_live_but).performClick();
		// The 9000 gift costs more than the 480 left, so sending starts PayGiftActivity with the
		// gift id, its price as gift_gold and the host as target_id.
		Intent pay = shadowOf(room).getNextStartedActivity();
		assertEquals(PayGiftActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(902, pay.getIntExtra("gift_id", 0));
		assertEquals(9000, pay.getIntExtra("gift_gold", 0));
		assertEquals(20001, pay.getIntExtra("target_id", 0));

		// The host's profile and its links.
		room.findViewById(R.id.iv_video_head_img).performClick();
		Dialog profile = ShadowDialog.getLatestDialog();
		assertEquals("十年A股投研经验，专注价值投资与行业轮动。", ((TextView) profile.findViewById(R.id.iv_user_head_summary)).getText().toString());
		// The article link opens the host's article list with the host id as a string.
		profile.findViewById(R.id.iv_user_head_article).performClick();
		Intent articles = shadowOf(room).getNextStartedActivity();
		assertEquals(HisArticleActivity.class.getName(), articles.getComponent().getClassName());
		assertEquals("20001", articles.getStringExtra("user_id"));
	}

	@Test
	public void loggingInFromTheRoomKeepsEachOpinionOnce() throws Exception {
		// No login here, so the room is first opened logged out.
		JSONObject live = api.insert("lives", "live_id", new JSONObject().put("user_id", 20001).put("title", "午盘直击")
				.put("status", 1).put("created_at", "1718000000").put("total_count", 0));
		for (int i = 1; i <= 3; i++) {
			api.insert("live_messages", "sn", new JSONObject().put("live_id", live.getInt("live_id")).put("type", 21).put("item_id", 0)
					.put("user_id", 20001).put("data", new JSONObject().put("head_img", "").put("created_at", "1718000000").put("content", "观点" + i)));
		}
		VideoActivity room = fromVideoTab();
		room.findViewById(R.id.tv_opinions_but).performClick();
		PullToRefreshListView opinions = (PullToRefreshListView) room.findViewById(R.id.lv_live_room_message);
		assertEquals(3, rows(opinions));

		// Sending while logged out asks for a login; coming back logged in reloads the room.
		room.findViewById(R.id.but_video_send_msg).performClick();
		Activity login = next(room);
		((TextView) login.findViewById(R.id.edit_text_account)).setText("13800000001");
		((TextView) login.findViewById(R.id.edit_text_paw)).setText("pass1001");
		login.findViewById(R.id.but_login_click).performClick();
		settle();
		shadowOf(room).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle();
		// Still three rows after the reload, so the opinions already shown are not added a second
		// time.
		assertEquals(3, rows(opinions));
	}

	@Test
	@Config(qualifiers = "land")
	public void danmakuFollowsItsSwitch() throws Exception {
		VideoActivity room = fromVideoTab();
		View danmaku = room.findViewById(R.id.dv_video_danmaku_view);
		assertEquals(View.VISIBLE, danmaku.getVisibility());
		WebSocket socket = (WebSocket) field(room, "webSocketConn");
		socket.loadMessageData(interaction(901, "开盘了"));
		// With the switch on, each interaction adds one item to the danmaku view's private items
		// list.
		assertEquals(1, ((List<?>) field(danmaku, "items")).size());

		room.findViewById(R.id.tv_barrage_but).performClick();
		socket.loadMessageData(interaction(902, "关掉弹幕"));
		// Switching off empties the list, dropping the earlier item too, and the new interaction
		// adds nothing.
		assertEquals(0, ((List<?>) field(danmaku, "items")).size());
		room.findViewById(R.id.tv_barrage_but).performClick();
		socket.loadMessageData(interaction(903, "打开弹幕"));
		// Switching back on counts only the interaction sent after it, giving 1.
		assertEquals(1, ((List<?>) field(danmaku, "items")).size());
	}

	@Test
	public void aFailedPollIsPolledAgainUntilTheRoomCloses() throws Exception {
		VideoActivity room = open(20001);
		WebSocket socket = (WebSocket) field(room, "webSocketConn");
		// After five seconds of main-looper time the socket's handler still has its runnable
		// queued, and close removes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
		assertTrue(socket.handler.hasCallbacks(socket.runnable));
		socket.close();
		assertFalse(socket.handler.hasCallbacks(socket.runnable));
	}

	@Test
	public void unusableStreamOffersARetry() throws Exception {
		// An unusable stream address makes the room show the failure text and a visible retry
		// button.
		api.find("video_rooms", "user_id", 20001).put("video_url", "bogus:stream");
		VideoActivity room = open(20001);
		assertNotNull(find(room.getWindow().getDecorView(), "视频获取失败"));
		assertEquals(View.VISIBLE, room.findViewById(R.id.b_video_loading_but).getVisibility());
	}

	/** An interaction as the room socket delivers it. */
	static java.util.Map<String, Object> interaction(int sn, String content) throws Exception {
		// Builds the map loadMessageData takes: a cmd s, type 40 message whose sn and item_id are
		// both the given number, from a fixed nickname, with a null original.
		return HttpUtils.getMapDataForJson(new JSONObject().put("cmd", "s").put("type", 40).put("sn", sn).put("item_id", sn)
				.put("data", new JSONObject().put("nickname", "林小溪").put("head_img", "").put("created_at", "1718000000")
						.put("content", content).put("original", JSONObject.NULL)).toString());
	}

	/** From the launcher: the video tab (直播) lists rooms by heat; 陈明远's (20001) is first and on video, so a tap opens VideoActivity. */
	private VideoActivity fromVideoTab() throws Exception {
		MainActivity main = launch();
		tap(main, "直播");
		GridView grid = (GridView) main.findViewById(R.id.video_gv_live_list);
		// Grid position 0 is the top room.
		grid.performItemClick(grid, 0, 0);
		VideoActivity room = next(main);
		assertEquals(20001, room.getIntent().getIntExtra("teacherId", 0));
		// A 100 ms frame lets posted UI work run before the room is used.
		frame();
		return room;
	}

	private VideoActivity open(int teacherId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("teacherId", teacherId);
		// setup takes the activity through create, start and resume; settle and a frame then let
		// the room's loading run.
		VideoActivity room = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		settle();
		frame();
		return room;
	}

	private static int rows(PullToRefreshListView list) {
		// Counts only the wrapped adapter's items, so header and footer views the pull-to-refresh
		// list adds are left out.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	/** A finished pull-down gesture. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView list) throws Exception {
		((PullToRefreshBase.OnRefreshListener) field(list, "mOnRefreshListener")).onRefresh(list);
		settle();
	}

	private static void frame() {
		// Advances the main looper's clock by 100 ms, running whatever was posted up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static Object field(Object target, String name) throws Exception {
		// Walks from the object's class up through its superclasses, so inherited fields are
		// found; the nearest class that declares the name wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Thrown only when no class in the chain declares the field.
		throw new NoSuchFieldException(name);
	}
}
