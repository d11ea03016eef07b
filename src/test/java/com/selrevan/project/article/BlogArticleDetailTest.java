/*
 * Opens article 3 from the home article section and checks its detail screen: the author header,
 * the praise count, the body's URL, and the praise button toggling the count both on screen and in
 * the API store. A logged-out praise must start the login screen and leave the stored count alone.
 * Both tests therefore need the store's praise for article 3 to start at 12.
 */
package com.selrevan.project.article;

import android.widget.GridView;
import android.webkit.WebView;

import com.selrevan.project.R;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlogArticleDetailTest extends ArticleTestBase {

	/**
	 * Goes from the main screen to the 文章 tab, taps the grid row titled with article 3's title
	 * once it shows, and returns the activity that tap started. Callers log in first when they
	 * need to.
	 */
	private BlogArticleDetailActivity openArticle3() throws Exception {
		MainActivity main = launch();
		tap(main, "文章");
		tapRow((GridView) main.findViewById(R.id.article_section_listView), "抓牛股：低估值银行");
		return next(main);
	}

	@Test
	public void headerBodyAndPraiseToggle() throws Exception {
		login("13800000002", "pass1002");
		final BlogArticleDetailActivity detail = openArticle3();
		assertEquals("陈明远", text(detail, R.id.blog_article_detail_name));
		assertEquals("资深投顾", text(detail, R.id.blog_article_detail_honor));
		assertTrue(text(detail, R.id.blog_article_detail_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("12", text(detail, R.id.blog_article_detail_praise));
		String body = shadowOf((WebView) detail.findViewById(R.id.blog_article_detail_webView)).getLastLoadedUrl();
		// The body comes from a URL, not inline HTML. The URL is built from the api.base system
		// property, article id 3 and a width whose value the test leaves open.
		assertTrue(body, body.startsWith(System.getProperty("api.base") + "/article/detail-html?article_id=3&width="));

		tap(detail, "赞一个");
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13", text(detail, R.id.blog_article_detail_praise));
		// 12 + 1 = 13 must hold in the stored row too, so the praise reaches the store and not
		// just the label.
		assertEquals(13, api.find("articles", "article_id", 3).getInt("praise"));
		tap(detail, "取消赞");
		assertEquals("取消赞成功", ShadowToast.getTextOfLatestToast());
		assertEquals("12", text(detail, R.id.blog_article_detail_praise));
		// After un-praising, the button label goes back to 赞一个, so the one button toggles between
		// the two actions.
		assertEquals("赞一个", text(detail, R.id.blog_article_detail_praise_btn));
		assertEquals(12, api.find("articles", "article_id", 3).getInt("praise"));
	}

	@Test
	public void praiseLoggedOutOpensLogin() throws Exception {
		BlogArticleDetailActivity detail = openArticle3();
		tap(detail, "赞一个");
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(12, api.find("articles", "article_id", 3).getInt("praise"));
	}
}
