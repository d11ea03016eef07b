/*
 * Checks the user's own question screen. Questions are seeded first, and the loop must run before
 * start, since the screen reads the tables when it opens. The user then logs in. Each of the
 * unanswered and answered lists is checked for a first page of ten, a pull-up that appends one
 * more row, and a tap that opens the detail with the question's id.
 */
package com.selrevan.project.questions;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.user.UserAskStockActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.junit.Test;

import static com.selrevan.project.questions.AnswerTest.list;
import static com.selrevan.project.questions.AnswerTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserAskStockTest extends QaTestBase {

	@Test
	public void myUnansweredAndAnsweredQuestionsPaged() throws Exception {
		// Ten unanswered questions for user 10001 and ten answered ones (answered by 20002) fill
		// exactly one page of each list. The eleventh row that appears on pull-up must therefore
		// come from rows already in the tables.
		for (int i = 0; i < 10; i++) {
			addQuestion(10001, 20001, "未答" + i);
			addAnswer(addQuestion(10001, 0, "已答" + i), 20002, "回答" + i);
		}
		login("13800000001", "pass1001");
		UserAskStockActivity mine = start(UserAskStockActivity.class);
		ListView unanswered = list(mine, R.id.fragment_user_question_listView);
		assertEquals(10, rows(unanswered));
		assertTrue(row(unanswered, 0).startsWith("林小溪|"));
		// The list is newest first, so the last question added, 未答9, is row 0.
		assertTrue(row(unanswered, 0).endsWith("|【问】：未答9"));
		pull((PullToRefreshListView) mine.findViewById(R.id.fragment_user_question_listView), true);
		assertEquals(11, rows(unanswered));
		assertTrue(row(unanswered, 10).endsWith("|【问】：银行股适合定投吗？"));

		tap(mine, "已回答");
		ListView answered = list(mine, R.id.fragment_user_answer_listView);
		assertEquals(10, rows(answered));
		pull((PullToRefreshListView) mine.findViewById(R.id.fragment_user_answer_listView), true);
		assertEquals(11, rows(answered));
		assertTrue(row(answered, 10).startsWith("陈明远|"));
		assertTrue(row(answered, 10).endsWith("|【回答】：长期可以持有，注意控制仓位。|【问】：贵州茅台还能继续持有吗？|1人回答"));

		// Row 10 of the answered list is the older seeded question, whose detail opens with itemid
		// "1".
		tapRow(answered, 10);
		UserAskStockDetailActivity detail = next(mine);
		assertEquals("1", detail.getIntent().getStringExtra("itemid"));
	}
}
