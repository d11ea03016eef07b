/*
 * Drives the article tab end to end against the test API server. It checks the subject strip and a
 * recommended article, adds a subject on the server and pulls the page up to reload it, then taps
 * the new subject and an article to check where each one leads.
 */
package com.selrevan.project.article;

import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ArticleFrontPageTest extends ArticleTestBase {

	@Test
	public void subjectsAndRecommendedArticlesReloadAndOpen() throws Exception {
		MainActivity main = launch();
		tap(main, "文章");
		final LinearLayout strip = (LinearLayout) main.findViewById(R.id.article_section_item);
		// The starting server data holds two subjects.
		assertEquals(2, strip.getChildCount());
		assertNotNull(find(main.getWindow().getDecorView(), "抓牛股：低估值银行"));

		api.insert("subjects", "subject_id", new JSONObject().put("title", "券商专题").put("img", "subject/3.png")
				.put("url", "https://subjects.example/broker"));
		// Pulling up makes the page request the subjects again.
		pull((PullToRefreshScrollView) main.findViewById(R.id.sv_article_content_view), true);
		// The reply arrives asynchronously, so the test waits until the strip shows the third
		// subject.
		until(() -> strip.getChildCount() == 3);
		assertEquals(3, strip.getChildCount());

		// The first child is the newly inserted subject, so the newest subject is shown first;
		// tapping it opens its url with a VIEW intent.
		strip.getChildAt(0).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://subjects.example/broker", view.getDataString());

		tapRow((GridView) main.findViewById(R.id.article_section_listView), "抓牛股：低估值银行");
		BlogArticleDetailActivity detail = next(main);
		// The detail screen shows the article's author name in its name field.
		assertEquals("陈明远", text(detail, R.id.blog_article_detail_name));
	}
}
