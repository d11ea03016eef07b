/*
 * Checks MyArticleActivity for an adviser. The published and draft tabs each show a first page of
 * five, grow by one pull and shrink back by a pull the other way, and a draft row opens
 * CreateNewActivity. Extra articles are added through the base class's addArticle before login. A
 * second test shows that an ordinary user's me tab has no 我的文章 entry.
 */
package com.selrevan.project.user;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.article.ArticleTestBase;
import com.selrevan.project.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MyArticleTest extends ArticleTestBase {

	@Test
	public void adviserSeesPublishedAndDraftsEachPaged() throws Exception {
		// Four published titles and five drafts are added for adviser 20001, on top of the rows
		// already there.
		for (int i = 0; i < 4; i++) addArticle(20001, 1, "已发" + i, 1, "0");
		for (int i = 0; i < 5; i++) addArticle(20001, 2, "草稿" + i, 0, "1");
		login("13900000001", "teach2001");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "我的文章");
		MyArticleActivity mine = next(main);

		final PullToRefreshListView released = (PullToRefreshListView) mine.findViewById(R.id.fragment_released_article_listView);
		assertEquals(5, rows(released)); // 3 seeded (one private) + 4, newest first
		pull(released, false);
		// Seven published in all at five a page, so one pull brings in the other two. until waits
		// for the reply before the count is asserted.
		until(() -> rows(released) == 7);
		assertEquals(7, rows(released));
		pull(released, true);
		// Pulling the other way reloads from the start, back to the first page of five.
		until(() -> rows(released) == 5);
		assertEquals(5, rows(released));

		tap(mine, "草稿箱");
		final PullToRefreshListView drafts = (PullToRefreshListView) mine.findViewById(R.id.fragment_drafts_article_listView);
		assertEquals(5, rows(drafts)); // 1 seeded + 5
		pull(drafts, false);
		// Six drafts at five a page, so the pull adds the sixth.
		until(() -> rows(drafts) == 6);
		assertEquals(6, rows(drafts));
		tapRow(drafts, "草稿：下周策略");
		assertEquals(CreateNewActivity.class, next(mine).getClass());
	}

	@Test
	public void ordinaryUserHasNoMyArticles() throws Exception {
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "我的");
		assertNull(find(main.getWindow().getDecorView(), "我的文章"));
	}
}
