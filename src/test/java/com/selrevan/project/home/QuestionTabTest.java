package com.selrevan.project.home;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Questions (RecommendActivity tab 2, QuestionFragment); its paging is tested in questions.HomeQuestionTest. */
public class QuestionTabTest extends HomeTestBase {

	@Test
	public void questionsTabListsAnsweredQuestionsAndOpensOne() throws Exception {
		// No home button opens tab 2: started with the extras RecommendActivity reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class)
				.putExtra("title", "问答").putExtra("tab_index", 2);
		RecommendActivity tab = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
		settle();
		ListView list = ((PullToRefreshListView) tab.findViewById(R.id.home_question_listView)).getRefreshableView();
		assertEquals(2, rows(list));
		tapRow(list, 0);
		assertNotNull(started(tab, UserAskStockDetailActivity.class).getStringExtra("itemid"));
	}
}
