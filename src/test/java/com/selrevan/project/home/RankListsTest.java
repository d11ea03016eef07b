package com.selrevan.project.home;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.article.BlogArticleDetailActivity;
import com.selrevan.project.main.MyAppCompatActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The gift and article rankings (RankingFragment's pages 1 and 3), hosted as its pager hosts them. */
public class RankListsTest extends HomeTestBase {

	@Test
	public void giftRankingCountsGiftsReceivedAndOpensGiving() throws Exception {
		api.insert("orders", "order_id", new JSONObject().put("user_id", 10001).put("seller_id", 20002).put("item_type", 1)
				.put("item_id", 1).put("item_count", 3).put("price", 30).put("status", 30));
		GiftRankFragment gifts = new GiftRankFragment();
		MyAppCompatActivity host = host(gifts);
		gifts.checkNetwork(); // as RankingFragment does when its header is tapped
		settle();
		ListView list = ((PullToRefreshListView) host.findViewById(R.id.listView2)).getRefreshableView();
		assertEquals(2, rows(list));
		assertEquals("1|顾晓岚|3|送礼", row(list, 0));
		assertEquals("2|陈明远|2|送礼", row(list, 1));

		tapInRow(list, 0, R.id.gift_rank_list_item_sendbtn);
		android.content.Intent give = started(host, GiveGiftActivity.class);
		assertEquals("给「顾晓岚」送礼", give.getStringExtra("title"));
		assertEquals("20002", give.getStringExtra("targetid"));
	}

	@Test
	public void articleRankingByClicksOpensTheArticle() throws Exception {
		LogRankFragment articles = new LogRankFragment();
		MyAppCompatActivity host = host(articles);
		articles.checkNetwork();
		settle();
		ListView list = ((PullToRefreshListView) host.findViewById(R.id.listView4)).getRefreshableView();
		assertEquals(4, rows(list));
		assertTrue(row(list, 0), row(list, 0).startsWith("陈明远|资深投顾|"));
		tapRow(list, 0);
		assertEquals("3", started(host, BlogArticleDetailActivity.class).getStringExtra("article_id"));
	}
}
