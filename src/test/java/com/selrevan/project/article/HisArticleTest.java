/*
 * Opens a columnist's own article list (article section → more → 专栏 → the columnist) and checks
 * its paging. It must show ten rows first, thirteen after a pull-up, and ten again after a
 * pull-down. A private article and another author's article are seeded so the count shows both are
 * left out. The second test wraps the /article/list route so the first page-2 request fails once.
 * The list must stay at ten, and the next pull-up must fetch page 2 rather than skip past it.
 */
package com.selrevan.project.article;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.ApiServer;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;

public class HisArticleTest extends ArticleTestBase {

	@Test
	public void columnistArticlesArePaged() throws Exception {
		// Types cycle 1, 2, 3 through i % 3. A total of 13 after two pages means two public
		// articles by 20002 are already in the store.
		for (int i = 0; i < 11; i++) addArticle(20002, 1 + i % 3, "顾晓岚旧文" + i, 1, "0");
		addArticle(20002, 1, "顾晓岚私密文", 1, "1");
		addArticle(20001, 1, "陈明远的文", 1, "0");
		MainActivity main = launch();
		tap(main, "文章");
		main.findViewById(R.id.article_section_moreBtnTwo).performClick();
		BlogArticleListActivity list = next(main);
		list.findViewById(R.id.blog_article_list_zhuanlan).performClick();
		tapRow((PullToRefreshListView) list.findViewById(R.id.ArticleZhuanLanFrament_listView), "顾晓岚");
		final HisArticleActivity his = next(list);

		final PullToRefreshListView rows = (PullToRefreshListView) his.findViewById(R.id.his_article_listView);
		assertEquals(10, rows(rows));
		pull(rows, false);
		until(() -> rows(rows) == 13);
		assertEquals(13, rows(rows)); // only 顾晓岚's public articles
		pull(rows, true);
		until(() -> rows(rows) == 10);
		assertEquals(10, rows(rows));

		// This row is an article already in the store, not one seeded here. Its author's honor
		// shows on the detail screen.
		tapRow(rows, "晒战绩：本周收益4.2%");
		BlogArticleDetailActivity detail = next(his);
		assertEquals("投资顾问", text(detail, R.id.blog_article_detail_honor));
	}

	@Test
	public void pullUpAfterABusyReplyAsksForTheSamePage() throws Exception {
		for (int i = 0; i < 11; i++) addArticle(20002, 1 + i % 3, "顾晓岚旧文" + i, 1, "0");
		final ApiServer.Route articles = api.routes.get("/article/list");
		// busy starts true and getAndSet(false) flips it on the first page-2 request only. That
		// request gets the failure reply, and every later call goes to the saved original route.
		final AtomicBoolean busy = new AtomicBoolean(true);
		api.routes.put("/article/list", (p, srv) -> "2".equals(p.get("page")) && busy.getAndSet(false)
				? ApiServer.fail("服务器繁忙") : articles.handle(p, srv));
		MainActivity main = launch();
		tap(main, "文章");
		main.findViewById(R.id.article_section_moreBtnTwo).performClick();
		BlogArticleListActivity list = next(main);
		list.findViewById(R.id.blog_article_list_zhuanlan).performClick();
		tapRow((PullToRefreshListView) list.findViewById(R.id.ArticleZhuanLanFrament_listView), "顾晓岚");
		HisArticleActivity his = next(list);

		final PullToRefreshListView rows = (PullToRefreshListView) his.findViewById(R.id.his_article_listView);
		assertEquals(10, rows(rows));
		pull(rows, false);
		// busy turning false only shows the failing request was made; settle() then lets its error
		// reply be handled before rows are counted.
		until(() -> !busy.get());
		settle();
		assertEquals(10, rows(rows));
		// If the failed reply had moved the page counter on, this pull would ask for page 3. That
		// page comes back empty, so the count would stay at 10 instead of reaching 13.
		pull(rows, false);
		until(() -> rows(rows) == 13);
		assertEquals(13, rows(rows));
	}
}
