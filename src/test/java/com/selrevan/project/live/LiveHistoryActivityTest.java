/*
 * Drives LiveHistoryActivity under Robolectric, either built straight from an Intent with a
 * teacher id or reached from the home page through the live room's menu, and checks its list of
 * past sessions. rowText flattens each row's text into one string, so the assertions compare plain
 * substrings. The first test loads the next page by firing the list's pull listener, then opens a
 * session and checks that the room comes up in its ended state. The last test passes a header
 * row's view back to the adapter for a session row and checks which divider state wins.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.selrevan.project.live.LiveRoomTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A teacher's past rooms (LiveHistoryActivity, reached from the room's More tab). */
public class LiveHistoryActivityTest extends AppTestBase {

	/**
	 * Skips the launcher and passes the teacher id as an int extra named "teacherid", the same
	 * extra the room's More tab puts on its history Intent (see LiveRoomTest).
	 */
	private LiveHistoryActivity open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveHistoryActivity.class).putExtra("teacherid", 20001);
		LiveHistoryActivity history = Robolectric.buildActivity(LiveHistoryActivity.class, intent).setup().get();
		settle();
		return history;
	}

	/** From the launcher: home → 陈明远's room → 更多 → 直播历史. */
	private LiveHistoryActivity fromLauncher() throws Exception {
		// Follows the room test's path from home to the second live entry; next(room) then follows
		// the activity that the 直播历史 tap started.
		LiveActivity room = LiveRoomTest.fromHome(api, launch());
		tap(room, "更多");
		tap(room, "直播历史");
		return next(room);
	}

	/**
	 * Reads only the adapter positions between the list's header and footer views. Each TextView's
	 * text is followed by a space and each row ends with a newline, so a year heading reads like
	 * "时间 2025 \n".
	 */
	private static String rowText(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			LiveRoomTest.text(list.getAdapter().getView(i, null, list), out);
			out.append('\n');
		}
		return out.toString();
	}

	@Test
	public void pastRoomsArePagedUnderTheirYearsAndATapOpensOne() throws Exception {
		LiveHistoryActivity history = fromLauncher();
		PullToRefreshListView list = (PullToRefreshListView) history.findViewById(R.id.lv_live_history_list);
		String page1 = rowText(list.getRefreshableView());
		// The first page holds the newest sessions down to 第2期, under a 2025 heading.
		assertTrue(page1, page1.contains("时间 2025 \n") && page1.contains("早盘策略第11期") && page1.contains("早盘策略第2期"));
		// The trailing space is the separator that rowText adds after each TextView, so this match
		// is against the whole title text.
		assertTrue(page1, !page1.contains("早盘策略第1期 "));
		// Fires the refresh listener directly. After this load the last row is 第1期, a 2024 heading
		// comes before 第4期, and the list's mode is DISABLED.
		LiveRoomTest.pull(list);
		String all = rowText(list.getRefreshableView());
		assertTrue(all, all.endsWith("早盘策略第1期 \n"));
		assertTrue(all, all.indexOf("时间 2024") < all.indexOf("早盘策略第4期"));
		assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());

		// Position 2 of the ListView, counted with its header views, is expected to be the session
		// whose liveid is 11, as the check below confirms.
		list.getRefreshableView().performItemClick(null, 2, 0);
		// The ended room shows 直播结束, keeps the session's past opinions, and hides the message
		// input bar.
		LiveActivity room = LiveRoomTest.openRoom(api, shadowOf(history).getNextStartedActivity());
		assertEquals("11", room.getIntent().getStringExtra("liveid"));
		assertEquals("直播结束", LiveRoomTest.shown(room, R.id.tv_room_live_teacher_state));
		assertTrue(rows(room.msgViewpoint).contains("本期回顾：控制仓位。"));
		assertEquals(View.GONE, room.msgInteraction.view.findViewById(R.id.ll_room_live_message_view).getVisibility());
	}

	/** A past room has no input bar, so tapping one of its interactions opens no reply. */
	@Test
	public void tappingAnInteractionInAPastRoomOpensNoReply() throws Exception {
		LiveHistoryActivity history = fromLauncher();
		PullToRefreshListView list = (PullToRefreshListView) history.findViewById(R.id.lv_live_history_list);
		list.getRefreshableView().performItemClick(null, 2, 0);
		LiveActivity room = LiveRoomTest.openRoom(api, shadowOf(history).getNextStartedActivity());
		tap(room, "互动");
		MessageFragment tab = room.msgInteraction;
		assertEquals(1, tab.itemAdapter.getCount());
		tab.itemAdapter.getView(0, null, tab.listView.getRefreshableView()).findViewById(R.id.ll_room_interaction_view).performClick();
		assertEquals(null, tab.etContent);
		assertEquals(View.GONE, tab.view.findViewById(R.id.ll_room_live_message_view).getVisibility());
	}

	/** A session row drawn in a recycled year-header row keeps its bottom line (the header hides it). */
	@Test
	public void recycledHeaderRowShowsTheSessionLine() throws Exception {
		// Uses the wrapped adapter directly, so a row can be requested with a chosen convertView.
		// Row 0 is a year heading and row 1 is a session.
		ListView list = ((PullToRefreshListView) open().findViewById(R.id.lv_live_history_list)).getRefreshableView();
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View header = rows.getView(0, null, list);
		assertEquals(View.GONE, header.findViewById(R.id.live_history_bottom_line).getVisibility());
		// Row 1 is built from the heading's view, in which the bottom line is GONE. The session
		// row must set the line back to VISIBLE rather than keep the recycled state.
		assertEquals(View.VISIBLE, rows.getView(1, header, list).findViewById(R.id.live_history_bottom_line).getVisibility());
	}
}
