/*
 * Opens home → 问答 and checks that the question tab lists two questions. Tapping the first must
 * start UserAskStockDetailActivity with an itemid extra.
 */
package com.selrevan.project.home;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Questions (home → 问答, RecommendActivity tab 2, QuestionFragment); its paging is tested in questions.HomeQuestionTest. */
public class QuestionTabTest extends HomeTestBase {

	@Test
	public void questionsTabListsAnsweredQuestionsAndOpensOne() throws Exception {
		MainActivity main = launch();
		tapId(main, R.id.ll_question_layout_but);
		RecommendActivity tab = next(main);
		ListView list = ((PullToRefreshListView) tab.findViewById(R.id.home_question_listView)).getRefreshableView();
		assertEquals(2, rows(list));
		// Only the presence of itemid is checked, not which question it names.
		tapRow(list, 0);
		assertNotNull(started(tab, UserAskStockDetailActivity.class).getStringExtra("itemid"));
	}
}
