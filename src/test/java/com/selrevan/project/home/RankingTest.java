/*
 * Logged in as 10002, opens the rankings and acts from each list. A question row's button starts a
 * popup for a result; the test builds the popup by hand, feeds its result back, and that follows
 * the adviser. A second, hand-made result with index 1 opens compose instead. Then the people tab
 * follows 20002, the gift row is read, and the article tab's top row opens article 3. Follows are
 * checked in the store through follows().
 */
package com.selrevan.project.home;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.article.BlogArticleDetailActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.ComposeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rankings (home → 排行榜, RecommendActivity tab 5): questions with the popup, gifts, people, articles. */
public class RankingTest extends HomeTestBase {

	@Test
	public void rankingsShowTheStoreAndActFromTheirRows() throws Exception {
		login("13800000002", "pass1002");
		MainActivity main = launch();
		tapId(main, R.id.ll_ranking_layout_but);
		RecommendActivity ranking = next(main);

		ListView questions = list(ranking, R.id.listView);
		assertEquals(2, rows(questions));
		assertEquals("1|陈明远|2|操作", row(questions, 0));
		tapInRow(questions, 0, R.id.question_btn);
		// The popup, as the system would start it, returns the chosen action to the ranking.
		Intent asked = shadowOf(ranking).getNextStartedActivityForResult().intent;
		// Robolectric records a started activity without running it, so the popup is built from
		// the same intent. Its result is handed back to the ranking with receiveResult.
		QuestionRankPopupActivity popup = Robolectric.buildActivity(QuestionRankPopupActivity.class, asked).setup().get();
		tap(popup, "关注TA");
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		shadowOf(ranking).receiveResult(asked, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		settle();
		assertEquals("关注成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(follows(10002, 20001));
		tapInRow(questions, 0, R.id.question_btn);
		asked = shadowOf(ranking).getNextStartedActivityForResult().intent;
		// This time the popup is skipped and its reply is faked: index 1 picks asking, which
		// starts ComposeActivity titled for the row's adviser.
		shadowOf(ranking).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("index", 1));
		settle();
		assertEquals("向「陈明远」提问", started(ranking, ComposeActivity.class).getStringExtra("title"));

		tapId(ranking, R.id.layout_people);
		ListView people = list(ranking, R.id.listView3);
		assertEquals(2, rows(people));
		assertEquals("陈明远|资深投顾|十年A股实战，擅长价值投资|点赞|20|粉丝|2|问答|1|咨询", row(people, 0));
		// Row 1 is the second person, whom the follows check identifies as 20002.
		tapInRow(people, 1, R.id.people_rank_guanzhu);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(follows(10002, 20002));

		tapId(ranking, R.id.layout_gift);
		assertEquals("1|陈明远|2|送礼", row(list(ranking, R.id.listView2), 0));
		tapId(ranking, R.id.layout_log);
		String top = row(list(ranking, R.id.listView4), 0);
		assertTrue(top, top.startsWith("陈明远|资深投顾|") && top.contains("|抓牛股：低估值银行|"));
		tapRow(list(ranking, R.id.listView4), 0);
		assertEquals("3", started(ranking, BlogArticleDetailActivity.class).getStringExtra("article_id"));
	}

	/**
	 * Each ranking list is a pull-to-refresh wrapper. This returns the inner ListView that rows,
	 * row and tapInRow work on.
	 */
	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}
}
