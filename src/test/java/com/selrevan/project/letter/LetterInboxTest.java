/*
 * Checks the letters inbox opened from the me tab. rows() builds each adapter row and adds the
 * unread count only when its view is visible, so a conversation compares as a string such as "周一帆
 * 1". badge() reads the me tab's count the same way. The tests seed or push letters through the
 * store and LetterRoutes, pull to reload, click rows, and swipe rows with synthetic touch events
 * to reach their menu buttons.
 */
package com.selrevan.project.letter;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.LetterRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The letters screen from the me tab: rows, counts, time labels, pushes, marking read, swipe menus, the questions row. */
public class LetterInboxTest extends AppTestBase {
	/**
	 * Set by open(), or directly in the logged-out test, for badge().
	 */
	private MainActivity main;

	private LetterActivity open(String phone, String pwd) throws Exception {
		login(phone, pwd);
		main = launch();
		tap(main, "我的");
		tap(main, "私信");
		return next(main);
	}

	private static ListView list(LetterActivity inbox) {
		return (ListView) inbox.findViewById(R.id.ptr_letter_list_view);
	}

	/** Each row as the user sees it: "name count" (count left out when hidden). */
	private static List<String> rows(LetterActivity inbox) {
		List<String> out = new ArrayList<>();
		ListView list = list(inbox);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row view for every position.
			View row = list.getAdapter().getView(i, null, list);
			TextView count = (TextView) row.findViewById(R.id.letter_item_msg_count);
			out.add(((TextView) row.findViewById(R.id.letter_item_user_name)).getText()
					+ (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
		}
		return out;
	}

	private String badge() {
		TextView count = (TextView) main.findViewById(R.id.tv_user_letter_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	private void click(LetterActivity inbox, int position) throws Exception {
		ListView list = list(inbox);
		// settle() lets the mark-read and the activity start finish before asserts.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		settle();
	}

	/** Swipes the row left and taps the menu button that shows. */
	private void swipe(LetterActivity inbox, int position, String button) throws Exception {
		ListView list = list(inbox);
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted; the row must already be laid out.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Touches at 80% of the row's width and half its height, then moves 150px left within
		// 100ms, the drag that opens the row menu.
		float x = row.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 150, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 150, y, 0));
		tap(inbox, button);
	}

	private JSONObject letter(int sn) throws Exception {
		return api.find("letters", "sn", sn);
	}

	@Test
	public void inboxShowsPinnedRowsConversationsCountsAndTimesAndReloadsOnPull() throws Exception {
		LetterActivity inbox = open("13800000001", "pass1001");
		// Two pinned rows (notices, questions) come before the conversations. The badge equals the
		// sum of the shown counts: 1 + 1 + 1 = 3.
		assertEquals(Arrays.asList("星河通知 1", "我的问答 1", "陈明远", "周一帆 1"), rows(inbox));
		View notice = list(inbox).getAdapter().getView(0, null, list(inbox));
		assertEquals("2024-06-10", ((TextView) notice.findViewById(R.id.letter_item_user_time)).getText().toString());
		assertEquals("欢迎使用星河私信", ((TextView) notice.findViewById(R.id.letter_item_user_msg)).getText().toString());
		assertEquals("3", badge());

		// Inserted straight into the store with no push, so the row only appears after the pull
		// reloads, third in the list.
		api.insert("letters", "sn", new JSONObject().put("type", 100).put("user_id", 20002).put("target_id", 10001)
				.put("content", "新朋友").put("created_at", 1718035200).put("read", false).put("hidden", new JSONArray()));
		Pull.pull((PullToRefreshScrollView) inbox.findViewById(R.id.rl_letter_view_content), false);
		settle();
		assertEquals(Arrays.asList("星河通知 1", "我的问答 1", "顾晓岚 1", "陈明远", "周一帆 1"), rows(inbox));
	}

	@Test
	public void loggedOutTheInboxAsksToLogIn() throws Exception {
		// With no login, the inbox shows a toast and an empty list.
		main = launch();
		tap(main, "我的");
		tap(main, "私信");
		LetterActivity inbox = next(main);
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(inbox).getAdapter().getCount());
	}

	@Test
	public void pushesWhileTheInboxIsOpenMoveTheRowUpAndRaiseCountsAndBadge() throws Exception {
		LetterActivity inbox = open("13800000001", "pass1001");
		// A push from 10002 moves 周一帆 above 陈明远 with count 2, and the badge becomes 1 + 1 + 2 = 4.
		// The type-0 letter from sender 0 then lands on the notice row: 2 + 1 + 2 = 5.
		LetterRoutes.letter(api, 100, 10002, 10001, "在吗");
		settle();
		assertEquals(Arrays.asList("星河通知 1", "我的问答 1", "周一帆 2", "陈明远"), rows(inbox));
		assertEquals("4", badge());
		LetterRoutes.letter(api, 0, 0, 10001, "系统维护通知");
		settle();
		assertEquals(Arrays.asList("星河通知 2", "我的问答 1", "周一帆 2", "陈明远"), rows(inbox));
		assertEquals("5", badge());
	}

	@Test
	public void aPreviewLeavesOutAnExcludedEmoticon() throws Exception {
		LetterActivity inbox = open("13800000001", "pass1001");
		// After this push, row 2 is 周一帆; its preview keeps the text and drops the img tag.
		LetterRoutes.letter(api, 100, 10002, 10001, "在吗<img src=\"http://common.emot-cdn.example/emot/smile.gif\" />");
		settle();
		ListView list = list(inbox);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("在吗", ((TextView) row.findViewById(R.id.letter_item_user_msg)).getText().toString());
	}

	@Test
	public void openingARowMarksItReadAndOpensTheChatWithThatPeer() throws Exception {
		LetterActivity inbox = open("13800000001", "pass1001");
		// Row 3 is 周一帆. Clicking clears its count, marks letter sn 3 read, drops the badge from 3
		// to 2, and starts the chat with that peer.
		click(inbox, 3);
		assertEquals(Arrays.asList("星河通知 1", "我的问答 1", "陈明远", "周一帆"), rows(inbox));
		assertEquals("2", badge());
		assertTrue(letter(3).getBoolean("read"));
		Intent chat = shadowOf(inbox).getNextStartedActivity();
		assertEquals(LetterDetailActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002", chat.getStringExtra("userid"));
		assertEquals("周一帆", chat.getStringExtra("nickname"));
	}

	@Test
	public void swipeDeletesAConversationAndIgnoresAPinnedRow() throws Exception {
		LetterActivity inbox = open("13800000001", "pass1001");
		// Deleting row 2 removes 陈明远. Ignoring pinned row 0 marks letter 1 read, but its count
		// only disappears after the reload pull.
		swipe(inbox, 2, "删除");
		settle();
		assertEquals(Arrays.asList("星河通知 1", "我的问答 1", "周一帆 1"), rows(inbox));
		swipe(inbox, 0, "忽略");
		assertTrue(letter(1).getBoolean("read"));
		Pull.pull((PullToRefreshScrollView) inbox.findViewById(R.id.rl_letter_view_content), false);
		settle();
		assertEquals(Arrays.asList("星河通知", "我的问答 1", "周一帆 1"), rows(inbox));
	}

	@Test
	public void questionsRowOpensTheQuestionScreenOfTheUsersLevel() throws Exception {
		LetterActivity inbox = open("13800000001", "pass1001");
		// For this user, the questions row opens UserAskStockActivity.
		click(inbox, 1);
		assertEquals("com.selrevan.project.user.UserAskStockActivity", shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());

		// Seeds a type-30 letter addressed to adviser 20001, then logs in as that adviser, whose
		// row 0 opens TeacherAskStockActivity.
		LetterRoutes.letter(api, 30, 10001, 20001, "有新的提问");
		LetterActivity adviser = open("13900000001", "teach2001");
		click(adviser, 0);
		assertEquals("com.selrevan.project.user.TeacherAskStockActivity", shadowOf(adviser).getNextStartedActivity().getComponent().getClassName());
	}
}
