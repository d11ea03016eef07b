package com.selrevan.project.questions;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks the two full lists reached from the 问股 tab. With eleven extra advisers, the all-advisers
 * list pages from ten rows to thirteen and returns to ten on a pull-down. With ten extra answered
 * questions, the all-answers list pages from ten to twelve. A tap opens the detail screen with the
 * tapped question's itemid under both the newest and the hottest order.
 */
public class ListsTest extends QaTestBase {

	@Test
	public void allAdvisersPaged() throws Exception {
		for (int i = 0; i < 11; i++) {
			// api.insert returns the new record with its generated user_id, which the
			// duty_advisers entry has to reference.
			int id = api.insert("users", "user_id", new JSONObject().put("nickname", "顾问" + i).put("level", 2)
					.put("head_img", "")).getInt("user_id");
			api.table("duty_advisers").put(new JSONObject().put("user_id", id).put("score", 3));
		}
		MainActivity main = launch();
		tap(main, "问股");
		tap(main, "全部老师");
		TeacherActivity all = next(main);
		PullToRefreshListView list = (PullToRefreshListView) all.findViewById(R.id.ptrlv_teacher_list);
		assertEquals(10, rows(list.getRefreshableView()));
		assertEquals("陈明远|回答|2|提问", row(list.getRefreshableView(), 0));
		pull(list, true);
		assertEquals(13, rows(list.getRefreshableView()));
		assertEquals("顾问10|回答|0|提问", row(list.getRefreshableView(), 12));
		pull(list, false);
		assertEquals(10, rows(list.getRefreshableView()));
	}

	@Test
	public void allAnsweredQuestionsPagedTapOpensThatQuestion() throws Exception {
		for (int i = 0; i < 10; i++) {
			addAnswer(addQuestion(10002, 20001, "问题" + i), 20001, "回答" + i);
		}
		MainActivity main = launch();
		tap(main, "问股");
		tap(main, "全部回答");
		ListActivity answered = next(main);
		ListView list = ((PullToRefreshListView) answered.findViewById(R.id.ptrlv_questions_list)).getRefreshableView();
		assertEquals(10, rows(list));
		pull((PullToRefreshListView) answered.findViewById(R.id.ptrlv_questions_list), true);
		assertEquals(12, rows(list));
		assertTrue(row(list, 11).startsWith("贵州茅台还能继续持有吗？|"));

		tapRow(list, 11);
		UserAskStockDetailActivity detail = next(answered);
		// Row 11 is the oldest answered question, and its id reaches the detail screen as the
		// String "1".
		assertEquals("1", detail.getIntent().getStringExtra("itemid"));

		// Under 最热 the question with two answers moves to row 0, and tapping it opens item 2.
		tap(answered, "最热");
		assertTrue(row(list, 0).startsWith("新能源板块后市怎么看？|陈明远|投资顾问|等回调企稳后再分批介入。|2|"));
		tapRow(list, 0);
		assertEquals("2", ((UserAskStockDetailActivity) next(answered)).getIntent().getStringExtra("itemid"));
	}
}
