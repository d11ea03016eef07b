/*
 * Drives the home page of MainActivity against the seeded store. The first test reads the article,
 * live and video grids, and checks the screen each tap and shortcut button starts. It then reloads
 * the feed with a pull and follows the two "more" buttons to other main pages. The second test
 * lets the ad carousel advance once, then checks the dots and what each ad opens. The third drives
 * the header colour by calling the scroll view's overScrollBy through reflection.
 */
package com.selrevan.project.home;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selrevan.project.R;
import com.selrevan.project.article.BlogArticleDetailActivity;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.school.VideoDetailActivity;
import com.selrevan.project.stock.StockActivity;
import com.selrevan.project.stock.StockSearchActivity;
import com.selrevan.project.widget.AutoScrollViewPager;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab (MainActivity page 0): the feed, its carousel, header, reload, taps and the two "more" buttons. */
public class HomeFeedTest extends HomeTestBase {

	@Test
	public void feedShowsAndEachTapOpensItsScreen() throws Exception {
		MainActivity main = launch();
		GridView articles = (GridView) main.findViewById(R.id.recommend_gv_article);
		GridView lives = (GridView) main.findViewById(R.id.recommend_gv_live);
		GridView videos = (GridView) main.findViewById(R.id.recommend_gv_video);
		assertEquals(4, rows(articles));
		// Expected fields in order: title, author, a MM-dd HH:mm time and the praise count. The
		// time is matched by shape only.
		assertTrue(row(articles, 0), row(articles, 0).matches("抓牛股：低估值银行\\|陈明远\\|\\d\\d-\\d\\d \\d\\d:\\d\\d\\|12"));
		assertEquals(3, rows(lives));
		assertEquals("财富密码·今日直播|财富密码直播间|5200|人参与", row(lives, 0));
		assertEquals("均线系统实战", ((android.widget.TextView) main.findViewById(R.id.recommend_iv_video_nickname)).getText().toString());
		assertEquals(2, rows(videos));
		assertTrue(row(videos, 0), row(videos, 0).startsWith("行业轮动|"));

		tapRow(articles, 0);
		assertEquals("3", started(main, BlogArticleDetailActivity.class).getStringExtra("article_id"));
		tapRow(lives, 0);
		// The two live rows open different screens: row 0 opens VideoLiveActivity and row 1 opens
		// LiveActivity, each with the host's teacherId.
		assertEquals("10412", started(main, VideoLiveActivity.class).getStringExtra("teacherId"));
		tapRow(lives, 1);
		assertEquals("20001", started(main, LiveActivity.class).getStringExtra("teacherId"));
		main.findViewById(R.id.index_tuijian_video1).performClick();
		assertEquals("2", started(main, VideoDetailActivity.class).getStringExtra("courseid"));
		tapRow(videos, 0);
		assertEquals("7", started(main, VideoDetailActivity.class).getStringExtra("courseid"));
		// Each pair is a shortcut button and the RecommendActivity tab it must open. The hot video
		// button opens tab 4 with title 学院, the same as the college button.
		int[][] buttons = {{R.id.ll_find_teacher_but, 3}, {R.id.ll_college_layout_but, 4}, {R.id.ll_ranking_layout_but, 5}, {R.id.ll_hot_video_but, 4}};
		String[] titles = {"找投顾", "学院", "排行榜", "学院"};
		for (int i = 0; i < buttons.length; i++) {
			tapId(main, buttons[i][0]);
			android.content.Intent s = started(main, RecommendActivity.class);
			assertEquals(titles[i], s.getStringExtra("title"));
			assertEquals(buttons[i][1], s.getIntExtra("tab_index", 0));
		}
		tapId(main, R.id.ll_stock_layout_but);
		// started() pops the intent it checks, so each tap is matched against its own launch and
		// not a stale one.
		started(main, StockActivity.class);
		tap(main, "股票");
		started(main, StockActivity.class);
		tapId(main, R.id.ll_home_search_stock_but);
		started(main, StockSearchActivity.class);

		// The stock cards rest on StockUtils' blank regexes: nothing parses, so none show.
		GridView stocks = (GridView) main.findViewById(R.id.recommend_gv_stock);
		// An absent adapter and an empty one both pass.
		assertTrue(stocks.getAdapter() == null || stocks.getAdapter().getCount() == 0);

		// Pull down reloads: a newly praised article comes first.
		api.find("articles", "article_id", 2).put("praise", 99);
		// down = false sets PULL_FROM_END mode; this scroll view reloads the feed on that pull.
		pull((PullToRefreshScrollView) main.findViewById(R.id.rl_recommend_view_content), false);
		assertTrue(row(articles, 0), row(articles, 0).startsWith("晚评：资金回流权重股|顾晓岚|") && row(articles, 0).endsWith("|99"));

		tapId(main, R.id.ll_hot_article_more_but);
		// The hot article "more" moves the main pager to page 2 and selects the article menu item.
		// The live "more" moves it to page 4 and selects the video item.
		assertEquals(2, main.viewPager.getCurrentItem());
		assertTrue(main.findViewById(R.id.tv_menu_article).isSelected());
		tapId(main, R.id.ll_hot_live_more_but);
		assertEquals(4, main.viewPager.getCurrentItem());
		assertTrue(main.findViewById(R.id.tv_menu_video).isSelected());
		assertEquals(3, ((GridView) main.findViewById(R.id.video_gv_live_list)).getAdapter().getCount());
	}

	@Test
	public void adsScrollByThemselvesWithDotsAndOpenLinkOrRoom() throws Exception {
		MainActivity main = launch();
		AutoScrollViewPager ads = (AutoScrollViewPager) main.findViewById(R.id.asvp_home_ad);
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.ll_page_view);
		assertEquals(2, dots.getChildCount());
		// The dots give two ads. The carousel starts on an even item number, and item numbers
		// taken % 2 map onto the two dots.
		int first = ads.getCurrentItem();
		assertEquals(0, first % 2);
		// Three seconds of main-looper time is enough for one automatic advance. Dot 1 then shows
		// the focused drawable and dot 0 the normal one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(first + 1, ads.getCurrentItem());
		assertEquals(R.drawable.dot_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

		// Every child page is clicked, so each ad's intent is queued. The loop below drains the
		// queue and needs only one link and one room among them.
		for (int i = 0; i < ads.getChildCount(); i++) {
			ads.getChildAt(i).performClick();
		}
		boolean link = false, room = false;
		for (android.content.Intent in; (in = shadowOf(main).getNextStartedActivity()) != null; ) {
			link |= "https://www.finance-portal.example/topic/1".equals(in.getDataString());
			room |= in.getComponent() != null && LiveActivity.class.getName().equals(in.getComponent().getClassName())
					&& "20001".equals(in.getStringExtra("teacherId"));
		}
		assertTrue(link && room);
	}

	@Test
	public void headerTakesColourOnceScrolledPast200() throws Exception {
		MainActivity main = launch();
		ScrollView scroll = ((PullToRefreshScrollView) main.findViewById(R.id.rl_recommend_view_content)).getRefreshableView();
		View head = main.findViewById(R.id.fl_search_head_view);
		assertNull(head.getBackground());
		// 300 is past the 200 threshold and 0 is below it. Below the threshold the background
		// returns to null, not to a transparent colour.
		scrollBy(scroll, 300);
		assertEquals(main.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) head.getBackground()).getColor());
		scrollBy(scroll, 0);
		assertNull(head.getBackground());
	}

	/** What a finger's scroll to y passes the scroll view (its overScrollBy, where the header listens). */
	private static void scrollBy(ScrollView scroll, int y) throws Exception {
		// overScrollBy is protected on View, hence reflection. The arguments are deltaY 10,
		// scrollY y, a vertical range of 2000, no overscroll margins, and a touch event.
		Method m = View.class.getDeclaredMethod("overScrollBy", int.class, int.class, int.class, int.class, int.class,
				int.class, int.class, int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(scroll, 0, 10, 0, y, 0, 2000, 0, 0, true);
		settle();
	}
}
