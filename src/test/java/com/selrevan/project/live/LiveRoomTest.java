/*
 * Exercises the text live room (LiveActivity) and holds the static helpers that the other room
 * tests import: opening the room from the home grid or by teacher id, flattening a message tab's
 * rows into text, and firing a list's pull-to-refresh listener. The tests check the room's header
 * and stored messages, paging older messages until the list's mode is DISABLED, opening a picture,
 * the More tab's links, and a coloured opinion that contains a dollar sign. The last test covers a
 * room opened with no socket that still picks up a new message by polling the API after a few
 * seconds.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.ApiServer;
import com.selrevan.stubs.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text room (LiveActivity): opening, older messages, pictures, the More tab and the poll fallback. */
public class LiveRoomTest extends AppTestBase {

	/** Opens the room as the teacher lists do: Intent with the teacher's id as a String. */
	static LiveActivity openRoom(ApiServer api, String teacherId) throws Exception {
		// The teacher id goes in as a String extra named "teacherId", unlike the int "teacherid"
		// that the history and reference screens take.
		return openRoom(api, new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("teacherId", teacherId));
	}

	/** From the launcher's home page: its lives (most viewers first) show 陈明远's text room second; a tap opens it. */
	static LiveActivity fromHome(ApiServer api, MainActivity main) throws Exception {
		GridView lives = (GridView) main.findViewById(R.id.recommend_gv_live);
		// Taps index 1, the second entry of the home lives grid. The Intent that the tap started
		// must carry teacherId "20001" before the room is opened from it.
		lives.performItemClick(lives.getAdapter().getView(1, null, lives), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("20001", intent.getStringExtra("teacherId"));
		return openRoom(api, intent);
	}

	/** Starts the room; its first reply waits until the room is laid out, as it does on a phone. */
	static LiveActivity openRoom(ApiServer api, Intent intent) throws Exception {
		return AppStart.open(api, intent);
	}

	/** The text of every row of a message tab, one row a line. */
	static String rows(MessageFragment tab) {
		StringBuilder out = new StringBuilder();
		ListView list = tab.listView.getRefreshableView();
		// Builds every row from itemAdapter rather than reading the ListView's children, so rows
		// that were never drawn are included as well.
		for (int i = 0; i < tab.itemAdapter.getCount(); i++) {
			text(tab.itemAdapter.getView(i, null, list), out);
			out.append('\n');
		}
		return out.toString();
	}

	/**
	 * Walks the views depth first. Each TextView's text is appended with a trailing space, then a
	 * ViewGroup's children are visited in order; views that are neither add nothing.
	 */
	static void text(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), out);
	}

	/** A pull as the list reports it on release: its refresh listener runs (the list is drawn only in part here). */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshBase<?> list) throws Exception {
		// Reads the library's private listener field by reflection and calls onRefresh itself,
		// because no real touch release happens here. settle() runs before the caller reads the
		// list.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) listener.get(list)).onRefresh(list);
		settle();
	}

	static String shown(LiveActivity room, int id) {
		// The cast throws ClassCastException if the id does not belong to a TextView.
		return ((TextView) room.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithHeaderCountsAndStoredMessages() throws Exception {
		LiveActivity room = fromHome(api, launch());
		assertEquals("陈明远", shown(room, R.id.tv_room_live_teacher_name));
		assertEquals("直播中", shown(room, R.id.tv_room_live_teacher_state));
		assertEquals("今日盘中直播：关注量能", shown(room, R.id.tv_room_live_title));
		assertEquals("121", shown(room, R.id.tv_room_live_fans));
		String opinions = rows(room.msgViewpoint), interactions = rows(room.msgInteraction);
		// The opinion tab holds five stored messages, one of them a gift row. Its input bar is
		// GONE because this viewer is not the adviser.
		assertEquals(5, room.msgViewpoint.itemAdapter.getCount());
		assertTrue(opinions, opinions.contains("下午关注券商表现。") && opinions.contains("礼物：鲜花"));
		assertTrue(interactions, interactions.contains("周一帆") && interactions.contains("学习了"));
		assertEquals(View.GONE, room.msgViewpoint.view.findViewById(R.id.ll_room_live_message_view).getVisibility());
	}

	@Test
	public void pullingPrependsOlderMessagesUntilNoneAreLeft() throws Exception {
		LiveActivity room = fromHome(api, launch());
		for (MessageFragment tab : new MessageFragment[]{room.msgViewpoint, room.msgInteraction}) {
			int before = tab.itemAdapter.getCount();
			pull(tab.listView);
			// tab.type selects which oldest message is expected for each of the two tabs.
			String older = tab.type == 1 ? "早上好，今天先看量能。" : "老师早！";
			// After one pull the first row must be the older message, so older rows are added at
			// the top. A second pull leaves the list's mode DISABLED.
			assertTrue(rows(tab), rows(tab).split("\n")[0].contains(older));
			assertTrue(tab.itemAdapter.getCount() > before);
			pull(tab.listView);
			assertEquals(PullToRefreshBase.Mode.DISABLED, tab.listView.getMode());
		}
	}

	@Test
	public void tappingAPictureShowsItLarge() throws Exception {
		LiveActivity room = fromHome(api, launch());
		MessageFragment tab = room.msgViewpoint;
		// The last opinion row holds a picture grid as the second child of its content layout.
		// Tapping the grid's first cell starts LivePictureActivity, with the img markup in its src
		// extra.
		View row = tab.itemAdapter.getView(tab.itemAdapter.getCount() - 1, null, tab.listView.getRefreshableView());
		NoScroolGridView grid = (NoScroolGridView) ((ViewGroup) row.findViewById(R.id.ll_room_live_content)).getChildAt(1);
		grid.getAdapter().getView(0, null, grid).performClick();
		LivePictureActivity picture = next(room);
		assertTrue(picture.getIntent().getStringExtra("src").contains("http://img.example/upload/chart1.jpg"));
	}

	@Test
	public void moreTabOpensTheTeachersHistoryAndReferences() throws Exception {
		LiveActivity room = fromHome(api, launch());
		tap(room, "更多");
		tap(room, "内参");
		Intent references = shadowOf(room).getNextStartedActivity();
		assertEquals("com.selrevan.project.live.LiveReferenceActivity", references.getComponent().getClassName());
		// Both links pass the teacher id as the int extra "teacherid", here 20001.
		assertEquals(20001, references.getIntExtra("teacherid", 0));
		tap(room, "直播历史");
		Intent history = shadowOf(room).getNextStartedActivity();
		assertEquals(LiveHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(20001, history.getIntExtra("teacherid", 0));
	}

	/** An opinion whose coloured text holds a dollar sign is shown as written. */
	@Test
	public void colouredOpinionWithADollarSignIsShown() throws Exception {
		// As the adviser, the send-opinion route accepts the message with status 1. The route is
		// called on the api object while its monitor is held, so it cannot interleave with other
		// code synchronised on that object.
		login("13900000001", "teach2001");
		Map<String, String> p = new HashMap<>();
		p.put("content", "<span style=\"color:#e53333\">美股收盘 $120</span>");
		p.put("target_id", "20001");
		synchronized (api) {
			assertEquals(1, ((JSONObject) api.routes.get("/live/send-opinion").handle(p, api)).getInt("status"));
		}
		LiveActivity room = fromHome(api, launch());
		String[] lines = rows(room.msgViewpoint).split("\n");
		// The room is opened after the send, and its last opinion line must contain "美股收盘 $120"
		// exactly as written inside the colour span.
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("美股收盘 $120"));
	}

	@Test
	public void withoutTheSocketTheRoomPollsTheApi() throws Exception {
		// The room object is stopped before launch, so the live room opens with no socket to
		// connect to.
		room.stop();
		LiveActivity open = fromHome(api, launch());
		login("13800000001", "pass1001");
		Map<String, String> p = new HashMap<>();
		p.put("content", "轮询也能看到");
		p.put("target_id", "20001");
		synchronized (api) {
			assertEquals(1, ((JSONObject) api.routes.get("/live/send-interaction").handle(p, api)).getInt("status"));
		}
		// Advances the main looper six seconds, longer than one poll period, so the interaction
		// sent through the route reaches the open room by polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		settle();
		assertTrue(rows(open.msgInteraction).contains("轮询也能看到"));
	}
}
