/*
 * Robolectric test of a user's bought references: it opens the list from the me tab and checks its
 * single row. It then checks the detail screen's texts and that its fields fit the window. Finally
 * it fetches the page the detail's web view loaded and looks for the reference content in it.
 */
package com.selrevan.project.user;

import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.PayTestBase;
import com.selrevan.project.R;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserNeiCanTest extends PayTestBase {

	/** Me tab → 我的内参: the bought references; a row's detail shows the purchase and loads its page, with the content. */
	@Test
	public void boughtReferenceOpensItsPage() throws Exception {
		UserNeiCanActivity list = openFromMeTab("13800000002", "pass1002", "我的内参");
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.activity_user_nei_can_listView);
		assertEquals(1, rows(rows));
		assertTrue(shown(list).contains("价值投资周报\n服务期:01-01至06-30"));
		tapRow(rows, 0);
		UserNeiCanDetailActivity detail = next(list);
		assertTrue(shown(detail), shown(detail).contains("陈明远\n服务期:01-01至06-30") && shown(detail).contains("¥199"));
		for (int id : new int[]{R.id.activity_user_nei_can_detail_nickname, R.id.activity_user_nei_can_detail_serve_date,
				R.id.activity_user_nei_can_detail_time, R.id.activity_user_nei_can_detail_price, R.id.activity_user_nei_can_detail_count}) {
			View field = detail.findViewById(id);
			// Each field must have a width and end, counted from its parent's left edge, within
			// the window's width, so none is pushed off screen.
			assertTrue(field.getWidth() > 0 && field.getRight() + ((View) field.getParent()).getLeft() <= detail.getWindow().getDecorView().getWidth());
		}
		String url = shadowOf((WebView) detail.findViewById(R.id.activity_user_nei_can_detail_webView)).getLastLoadedUrl();
		// The web view loads the detail page from the base in the api.base system property, for
		// reference 2, with more query parameters after it.
		assertTrue(url, url.startsWith(System.getProperty("api.base") + "/reference/detail-html?reference_id=2&"));
		try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter makes next return the whole stream as one string.
			assertTrue(page.useDelimiter("\\A").next().contains("白酒龙头估值修复"));
		}
	}
}
