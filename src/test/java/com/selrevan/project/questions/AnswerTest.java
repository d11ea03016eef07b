package com.selrevan.project.questions;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.user.TeacherAskStockActivity;
import com.selrevan.project.user.UserAskStockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnswerTest extends QaTestBase {

	@Test
	public void answeredQuestionMovesToAdviserAndAskerAnsweredLists() throws Exception {
		login("13900000002", "teach2002");
		TeacherAskStockActivity inbox = start(TeacherAskStockActivity.class);
		ListView questions = list(inbox, R.id.fragment_teacher_question_listView);
		assertEquals(1, rows(questions));
		assertTrue(row(questions, 0).startsWith("林小溪|"));
		assertTrue(row(questions, 0).endsWith("【问】：银行股适合定投吗？|回答"));

		tap(inbox, "回答");
		ComposeActivity compose = next(inbox);
		assertEquals("3", compose.getIntent().getStringExtra("itemid"));
		((EditText) compose.findViewById(R.id.activity_compose_content)).setText("可以小额分批定投。");
		tap(compose, "发送");
		assertEquals("已回答!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
		shadowOf(inbox).receiveResult(compose.getIntent(), Activity.RESULT_OK, null);
		settle();
		assertEquals(0, rows(questions));

		tap(inbox, "已回答");
		PullToRefreshListView answered = (PullToRefreshListView) inbox.findViewById(R.id.fragment_teacher_answer_listView);
		pull(answered, false);
		assertEquals(2, rows(answered.getRefreshableView()));
		assertTrue(row(answered.getRefreshableView(), 0).startsWith("顾晓岚|"));
		assertTrue(row(answered.getRefreshableView(), 0).endsWith("|【回答】：可以小额分批定投。|【问】：银行股适合定投吗？|1人回答"));

		login("13800000001", "pass1001");
		UserAskStockActivity mine = start(UserAskStockActivity.class);
		assertEquals(0, rows(list(mine, R.id.fragment_user_question_listView)));
		tap(mine, "已回答");
		ListView myAnswered = list(mine, R.id.fragment_user_answer_listView);
		assertEquals(2, rows(myAnswered));
		assertTrue(row(myAnswered, 0).startsWith("顾晓岚|"));
		assertTrue(row(myAnswered, 0).endsWith("|【回答】：可以小额分批定投。|【问】：银行股适合定投吗？|1人回答"));
	}

	@Test
	public void answeredListPullDownAfterPagingReloadsFirstPage() throws Exception {
		for (int i = 0; i < 11; i++) {
			addAnswer(addQuestion(10002, 20001, "问题" + i), 20001, "回答" + i);
		}
		login("13900000001", "teach2001");
		TeacherAskStockActivity inbox = start(TeacherAskStockActivity.class);
		tap(inbox, "已回答");
		PullToRefreshListView answered = (PullToRefreshListView) inbox.findViewById(R.id.fragment_teacher_answer_listView);
		assertEquals(10, rows(answered.getRefreshableView()));
		pull(answered, true);
		assertEquals(13, rows(answered.getRefreshableView()));

		addAnswer(addQuestion(10001, 20001, "最新的问题"), 20001, "最新的回答");
		pull(answered, false);
		assertEquals(10, rows(answered.getRefreshableView()));
		assertTrue(row(answered.getRefreshableView(), 0).contains("|【回答】：最新的回答|【问】：最新的问题|"));
	}

	/** Starts the screen with the Intent the letters screen builds (no extras). */
	static <T extends Activity> T start(Class<T> screen) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
		settle();
		return activity;
	}

	static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}
}
