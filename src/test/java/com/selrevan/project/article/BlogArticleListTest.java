/*
 * Seeds ten more articles of each type 1..3, ten columnists and ten subjects, then opens the
 * article list screen through both "more" buttons of the article section and checks which pager
 * page each lands on. Every tab in turn must show its first page, grow by a pulled-up second page,
 * and drop back to one page on a pull-down reload. Rows from four of the tabs are then tapped to
 * check what each starts. TABS and LISTS are paired by index, so both arrays must keep the same
 * order.
 */
package com.selrevan.project.article;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BlogArticleListTest extends ArticleTestBase {
	/**
	 * Tab buttons in pager order. moreBtnOne landing on page 4 highlights 专题, the fifth entry
	 * here.
	 */
	private static final int[] TABS = {R.id.blog_article_list_zaowanping, R.id.blog_article_list_zhuaniugu,
			R.id.blog_article_list_shaizhanji, R.id.blog_article_list_zhuanlan, R.id.blog_article_list_zhuanti,
			R.id.blog_article_list_paihang};
	private static final int[] LISTS = {R.id.ArticleZaowanpingFrament_listView, R.id.ArticleZhuaniuguFrament_listView,
			R.id.ArticleShaizhanjiFrament_listView, R.id.ArticleZhuanLanFrament_listView,
			R.id.ArticleZhuanTiFrament_listView, R.id.ArticlePaihangFrament_listView};

	@Test
	public void moreOpensTheMatchingTabAndEveryTabPagesAndOpens() throws Exception {
		// 10 more of each kind: types 1..3 have 12/11/11 public articles, 12 columnists, 12 subjects, 34 ranked.
		for (int i = 0; i < 10; i++) {
			// Status 1 and permissions "0" make each seeded article public, so it counts toward
			// its type's list.
			for (int type = 1; type <= 3; type++) addArticle(20002, type, "类" + type + "第" + i + "篇", 1, "0");
			JSONObject u = api.insert("users", "user_id", new JSONObject().put("nickname", "专栏作者" + i).put("level", 2).put("head_img", ""));
			// Columns are appended to the table directly rather than inserted, so no id is
			// generated. user_id ties each column to the user inserted just above.
			api.table("columns").put(new JSONObject().put("user_id", u.getInt("user_id")).put("introduce", "简介" + i));
			api.insert("subjects", "subject_id", new JSONObject().put("title", "专题" + i).put("img", "").put("url", "https://subjects.example/" + i));
		}
		MainActivity main = launch();
		tap(main, "文章");
		main.findViewById(R.id.article_section_moreBtnOne).performClick();
		BlogArticleListActivity list = next(main);
		assertEquals(4, ((ViewPager) list.findViewById(R.id.blog_article_list_viewPager)).getCurrentItem());
		// 0xfff76408 is the text colour the selected tab's label takes; it is checked on the tab
		// of page 4.
		assertEquals(0xfff76408, ((TextView) list.findViewById(R.id.blog_article_list_zhuanti)).getCurrentTextColor());
		main.findViewById(R.id.article_section_moreBtnTwo).performClick();
		list = next(main);
		assertEquals(0, ((ViewPager) list.findViewById(R.id.blog_article_list_viewPager)).getCurrentItem());

		// Most lists return 10 rows a page and the ranking 15. One pull-up shows everything when a
		// list holds under two pages (12 gives 10 then 12). The ranking's 34 rows stop at 2 × 15 =
		// 30.
		final int[] firstPage = {10, 10, 10, 10, 10, 15};
		final int[] twoPages = {12, 11, 11, 12, 12, 30};
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			list.findViewById(TABS[tab]).performClick();
			final PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(LISTS[tab]);
			until(() -> rows(rows) == firstPage[tab]);
			assertEquals("tab " + tab, firstPage[tab], rows(rows));
			// false pulls up for the next page and appends. The pull-down that follows reloads
			// page one and replaces the rows, so the count falls back.
			pull(rows, false);
			until(() -> rows(rows) == twoPages[tab]);
			assertEquals("tab " + tab, twoPages[tab], rows(rows));
			pull(rows, true);
			until(() -> rows(rows) == firstPage[tab]);
			assertEquals("tab " + tab, firstPage[tab], rows(rows));
		}

		tapRow((PullToRefreshListView) list.findViewById(R.id.ArticlePaihangFrament_listView), "抓牛股：低估值银行");
		// A ranking row starts the detail screen with the article id as a string extra, here "3".
		assertEquals("3", shadowOf(list).getNextStartedActivity().getStringExtra("article_id"));
		list.findViewById(R.id.blog_article_list_zhuanti).performClick();
		tapRow((PullToRefreshListView) list.findViewById(R.id.ArticleZhuanTiFrament_listView), "专题9");
		// A subject row opens its stored url as the intent's data rather than an in-app screen.
		assertEquals("https://subjects.example/9", shadowOf(list).getNextStartedActivity().getDataString());
		list.findViewById(R.id.blog_article_list_zhuanlan).performClick();
		tapRow((PullToRefreshListView) list.findViewById(R.id.ArticleZhuanLanFrament_listView), "顾晓岚");
		Intent his = shadowOf(list).getNextStartedActivity();
		assertEquals(HisArticleActivity.class.getName(), his.getComponent().getClassName());
		// A columnist row starts HisArticleActivity with that author's user_id passed as a string.
		assertEquals("20002", his.getStringExtra("user_id"));
		list.findViewById(R.id.blog_article_list_zaowanping).performClick();
		tapRow((PullToRefreshListView) list.findViewById(R.id.ArticleZaowanpingFrament_listView), "晚评：资金回流权重股");
		// Unlike the earlier taps, this one is followed into the detail activity, so its author
		// line can be read.
		BlogArticleDetailActivity detail = next(list);
		assertEquals("顾晓岚", text(detail, R.id.blog_article_detail_name));
	}
}
