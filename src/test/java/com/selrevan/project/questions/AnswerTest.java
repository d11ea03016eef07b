/*
 * Follows a question from asker to adviser and back, then checks paging on the adviser's answered
 * list. The first test switches logins on screens that stay running. The asker sends from the 问股
 * tab, and the adviser answers from the inbox reached through the letters screen. The asker's
 * letter badge and answered list then reflect the answer. The second test seeds eleven answered
 * questions and checks that a pull-down after paging returns to the newest first page.
 */
package com.selrevan.project.questions;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.letter.LetterActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.user.TeacherAskStockActivity;
import com.selrevan.project.user.UserAskStockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnswerTest extends QaTestBase {

	@Test
	public void adviserAnswersFromTheLettersAndTheAskerIsTold() throws Exception {
		login("13800000001", "pass1001");
		MainActivity asker = launch();
		tap(asker, "问股");
		((ScrollGridView) asker.findViewById(R.id.lv_recommend_user_list)).getChildAt(0).findViewById(R.id.ask_questions_but).performClick();
		ComposeActivity ask = next(asker);
		assertNotNull(find(ask.getWindow().getDecorView(), "向「陈明远」提问"));
		send(ask, "券商股什么时候启动？");

		login("13900000001", "teach2001");
		MainActivity adviser = launch();
		TeacherAskStockActivity inbox = next(questionsRow(adviser, 0));
		ListView questions = list(inbox, R.id.fragment_teacher_question_listView);
		// The pending count is read, not fixed, so the later check only requires that answering
		// removes exactly one row.
		int waiting = rows(questions);
		assertTrue(row(questions, 0).startsWith("林小溪|"));
		assertTrue(row(questions, 0).endsWith("【问】：券商股什么时候启动？|回答"));

		tap(inbox, "回答");
		ComposeActivity compose = next(inbox);
		// The compose screen gets the question id as a String extra; 4 is the id the question sent
		// above received in the store.
		assertEquals("4", compose.getIntent().getStringExtra("itemid"));
		// The badge is sampled on the asker's still-running MainActivity before sending, so the
		// check below expects exactly one new letter from the answer.
		int badge = asker.letterMsgCount;
		send(compose, "等成交量放大。");
		assertEquals("已回答!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
		// The result is handed to the inbox explicitly with receiveResult; that is what makes it
		// reload and drop the answered row.
		shadowOf(inbox).receiveResult(compose.getIntent(), Activity.RESULT_OK, null);
		settle();
		assertEquals(waiting - 1, rows(questions));
		assertEquals(badge + 1, asker.letterMsgCount);

		login("13800000001", "pass1001");
		UserAskStockActivity mine = next(questionsRow(asker, 1));
		tap(mine, "已回答");
		ListView myAnswered = list(mine, R.id.fragment_user_answer_listView);
		assertTrue(row(myAnswered, 0).startsWith("陈明远|"));
		assertTrue(row(myAnswered, 0).endsWith("|【回答】：等成交量放大。|【问】：券商股什么时候启动？|1人回答"));
	}

	/** 我的 → 私信 → the 我的问答 row at that position; returns the letters screen that starts the questions screen. */
	private LetterActivity questionsRow(MainActivity main, int position) throws Exception {
		tap(main, "我的");
		tap(main, "私信");
		LetterActivity letters = next(main);
		ListView rows = (ListView) letters.findViewById(R.id.ptr_letter_list_view);
		// Position 0 leads to the adviser's inbox and position 1 to the asker's own questions, as
		// the two callers use it.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
		settle();
		return letters;
	}

	@Test
	public void answeredListPullDownAfterPagingReloadsFirstPage() throws Exception {
		// Eleven answered questions plus those already stored give ten rows on the first page and
		// thirteen after one pull-up.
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
		// The pull-down must replace the thirteen rows with ten, newest first. addAnswer stamps
		// each later record with a larger created_at, so the newest answer lands in row 0.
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
