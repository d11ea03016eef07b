/*
 * Drives the market page through openMarket (launch, then the 自选 tab, then 股票大盘). The tests check
 * the index and sector cards, the gainers ranking with its paging, and the full ranking screen.
 * StockViews supplies row texts, pulls and taps; text() reads a view on the main activity.
 */
package com.selrevan.project.stock;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The market page (MarketFrament on the stock tab) and the full ranking (StockFloatActivity). */
public class MarketTest extends AppTestBase {

	private MainActivity openMarket() throws Exception {
		MainActivity main = launch();
		tap(main, "自选");
		tap(main, "股票大盘");
		return main;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void marketShowsIndexAndSectorCardsRankingPagesAndOpensTheStock() throws Exception {
		MainActivity main = openMarket();
		assertEquals("3094.67", text(main, R.id.tv_stock_market_shangzheng_point));
		assertEquals("-28.07 -0.90%", text(main, R.id.tv_stock_market_shangzheng_countent));
		// A falling index is drawn green (#22ac38), while a rising price on the detail screen is
		// drawn red.
		assertEquals(Color.parseColor("#22ac38"), ((TextView) main.findViewById(R.id.tv_stock_market_shangzheng_point)).getCurrentTextColor());
		assertEquals("+25.34 +1.37%", text(main, R.id.tv_stock_market_chuangye_content));
		// The first sector card joins the sector name, its change, the leading stock and that
		// stock's move. Card 6 is the last card checked.
		assertEquals("电子器件 3.25% 海康威视 +1.60  +5.00%", text(main, R.id.tv_stock_market_title1) + " "
				+ text(main, R.id.tv_stock_market_floating1) + " " + text(main, R.id.tv_stock_market_code_name1) + " "
				+ text(main, R.id.tv_stock_market_content1));
		assertEquals("房地产", text(main, R.id.tv_stock_market_title6));

		ListView ranking = (ListView) main.findViewById(R.id.lv_stock_market_gains);
		List<String> rows = StockViews.rows(ranking);
		// The ranking first shows ten rows. Pull-up goes to the surrounding scroll view, not the
		// list, and loads the last two for twelve in all, ending with a falling stock.
		assertEquals(10, rows.size());
		assertEquals("比亚迪 002594 212.00 +6.00%", rows.get(0));
		StockViews.pullUp((PullToRefreshScrollView) main.findViewById(R.id.csv_market_view));
		rows = StockViews.rows(ranking);
		assertEquals(12, rows.size());
		assertEquals("万科A 000002 7.76 -3.00%", rows.get(11));

		StockViews.tapRow(ranking, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(StockDetailedActivity.class.getName(), detail.getComponent().getClassName());
		// The code extra joins the exchange prefix sz to the six-digit code shown in the row.
		assertEquals("sz002594", detail.getStringExtra("code"));
	}

	@Test
	public void pullDownAfterPagingShowsTheTopGainersAgain() throws Exception {
		MainActivity main = openMarket();
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.csv_market_view);
		StockViews.pullUp(scroll);
		// Pulling down after a page reloads from the top, giving ten rows with the same leader.
		StockViews.pullDown(scroll);
		List<String> rows = StockViews.rows((ListView) main.findViewById(R.id.lv_stock_market_gains));
		assertEquals(10, rows.size());
		assertEquals("比亚迪 002594 212.00 +6.00%", rows.get(0));
	}

	@Test
	public void fullRankingOpensTheRowTapped() throws Exception {
		MainActivity main = openMarket();
		main.findViewById(R.id.iv_stock_float_more_but).performClick();
		StockFloatActivity ranking = next(main);
		ListView list = ((PullToRefreshListView) ranking.findViewById(R.id.lv_stock_float_list)).getRefreshableView();
		List<String> rows = StockViews.rows(list);
		// The full ranking shows all twelve rows at once, and pull-up adds nothing, so no row is
		// repeated.
		assertEquals(12, rows.size());
		assertEquals("海康威视 002415 33.60 +5.00%", rows.get(1));
		StockViews.pullUp((PullToRefreshListView) ranking.findViewById(R.id.lv_stock_float_list));
		assertEquals(12, StockViews.rows(list).size());

		StockViews.tapRow(list, 1);
		// Row 1 of the inner ListView opens that row's stock.
		assertEquals("sz002415", shadowOf(ranking).getNextStartedActivity().getStringExtra("code"));
	}
}
