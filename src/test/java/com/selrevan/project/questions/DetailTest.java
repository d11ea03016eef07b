package com.selrevan.project.questions;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.selrevan.project.R;
import com.selrevan.project.user.TeacherAskStockActivity;
import com.selrevan.project.user.TeacherAskStockDetailActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.selrevan.project.questions.AnswerTest.list;
import static com.selrevan.project.questions.AnswerTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks that question 2 appears the same on the asker's and the adviser's detail screens. The
 * asker's screen is started with itemid "2". The adviser's screen is reached by tapping the first
 * answered row in the inbox. Both must show the asker and the question with its answer count, and
 * list two answers with 顾晓岚's first.
 */
public class DetailTest extends QaTestBase {

	@Test
	public void userAndAdviserDetailShowQuestionAndAnswers() throws Exception {
		UserAskStockDetailActivity user = Robolectric.buildActivity(UserAskStockDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserAskStockDetailActivity.class).putExtra("itemid", "2")).setup().get();
		settle();
		assertShowsQuestion2(user, R.id.activity_user_ask_stock_detail_listView);

		login("13900000001", "teach2001");
		TeacherAskStockActivity inbox = start(TeacherAskStockActivity.class);
		tap(inbox, "已回答");
		tapRow(list(inbox, R.id.fragment_teacher_answer_listView), 0);
		TeacherAskStockDetailActivity adviser = next(inbox);
		assertShowsQuestion2(adviser, R.id.activity_teacher_ask_stock_detail_listView);
	}

	/**
	 * The collected header texts double as the assertion message, so a failure prints everything
	 * visible on the screen.
	 */
	private static void assertShowsQuestion2(Activity detail, int listId) {
		String header = texts(detail.getWindow().getDecorView());
		assertTrue(header, header.contains("周一帆|"));
		assertTrue(header, header.contains("|【问】：新能源板块后市怎么看？|2人回答"));
		ListView answers = (ListView) detail.findViewById(listId);
		// rows() subtracts header and footer rows, so exactly two answer rows must be drawn.
		assertEquals(2, rows(answers));
		assertTrue(row(answers, 0).startsWith("顾晓岚|"));
		assertTrue(row(answers, 0).endsWith("|【回答】：短期震荡，逢低关注龙头。"));
		assertTrue(row(answers, 1).startsWith("陈明远|"));
	}
}
