package com.selrevan.project.questions;

import android.app.Dialog;
import android.content.Intent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.user.TeacherAskStockActivity;
import com.selrevan.project.user.UserAskStockActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Covers asking while logged in and logged out. Logged in, an empty send is refused with a dialog
 * and stores nothing. A free question and one addressed to the second adviser are both stored.
 * Both show up in the asker's unanswered list and, after switching accounts, in that adviser's
 * inbox. Logged out, the free-ask button only toasts, and sending from a directly started compose
 * screen opens LoginActivity without storing anything.
 */
public class AskTest extends QaTestBase {

	@Test
	public void freeAndAdviserQuestionsReachAskerListAndAdviserInbox() throws Exception {
		login("13800000002", "pass1002");
		MainActivity main = launch();
		tap(main, "问股");
		tap(main, "免费问股");
		ComposeActivity free = next(main);
		tap(free, "发送");
		Dialog refused = ShadowDialog.getLatestDialog();
		assertNotNull(find(refused.getWindow().getDecorView(), "请输入内容!"));
		refused.dismiss();
		// The table holds three questions before any send, so this proves the refused send stored
		// nothing.
		assertEquals(3, api.table("questions").length());
		send(free, "白酒板块还能买吗？");
		assertEquals("发布问题成功!", ShadowToast.getTextOfLatestToast());

		ScrollGridView advisers = (ScrollGridView) main.findViewById(R.id.lv_recommend_user_list);
		advisers.getChildAt(1).findViewById(R.id.ask_questions_but).performClick();
		ComposeActivity toAdviser = next(main);
		assertNotNull(find(toAdviser.getWindow().getDecorView(), "向「顾晓岚」提问"));
		send(toAdviser, "券商股什么时候启动？");
		// The free question took index 3 and this one index 4; its user_id and target_id tie it to
		// the logged-in asker and the second adviser.
		JSONObject q = api.table("questions").getJSONObject(4);
		assertEquals(10002, q.getInt("user_id"));
		assertEquals(20002, q.getInt("target_id"));

		UserAskStockActivity mine = Robolectric.buildActivity(UserAskStockActivity.class,
				new Intent(main, UserAskStockActivity.class)).setup().get();
		settle();
		PullToRefreshListView unanswered = (PullToRefreshListView) mine.findViewById(R.id.fragment_user_question_listView);
		// Both new questions appear, the later one first, so the list is ordered newest first.
		assertEquals(2, rows(unanswered.getRefreshableView()));
		assertTrue(row(unanswered.getRefreshableView(), 0).endsWith("【问】：券商股什么时候启动？"));
		assertTrue(row(unanswered.getRefreshableView(), 1).endsWith("【问】：白酒板块还能买吗？"));

		login("13900000002", "teach2002");
		TeacherAskStockActivity inbox = Robolectric.buildActivity(TeacherAskStockActivity.class,
				new Intent(main, TeacherAskStockActivity.class)).setup().get();
		settle();
		PullToRefreshListView questions = (PullToRefreshListView) inbox.findViewById(R.id.fragment_teacher_question_listView);
		// The free question, sent with no adviser, also appears in this adviser's inbox, below the
		// one addressed to them and above an older one.
		assertEquals(3, rows(questions.getRefreshableView()));
		assertTrue(row(questions.getRefreshableView(), 0).startsWith("周一帆|"));
		assertTrue(row(questions.getRefreshableView(), 0).endsWith("【问】：券商股什么时候启动？|回答"));
		assertTrue(row(questions.getRefreshableView(), 1).endsWith("【问】：白酒板块还能买吗？|回答"));
	}

	@Test
	public void loggedOutAskIsRefusedAndComposeOpensLogin() throws Exception {
		MainActivity main = launch();
		tap(main, "问股");
		tap(main, "免费问股");
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The compose screen is started directly, because the tab refused to open it, with a title
		// and a targetid of "0".
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(main, ComposeActivity.class)
				.putExtra("title", "免费问股").putExtra("targetid", "0")).setup().get();
		send(compose, "能买吗？");
		assertEquals(LoginActivity.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, api.table("questions").length());
	}
}
