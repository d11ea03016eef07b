/*
 * Tests stock search as user 10002. type() sets the query and waits; list() and shown() read the
 * pull-to-refresh list. The tests check paging, clearing the query, opening a stock, adding to the
 * watch list, reused row views and repeated searches.
 */
package com.selrevan.project.stock;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Stock search (StockSearchActivity): matches paged, empty input, open a stock, add it to the watch list. */
public class StockSearchTest extends AppTestBase {

	private StockSearchActivity openSearch() throws Exception {
		login("13800000002", "pass1002");
		MainActivity main = launch();
		tap(main, "自选");
		main.findViewById(R.id.ll_stock_my_search_but).performClick();
		return next(main);
	}

	private static void type(StockSearchActivity search, String text) throws InterruptedException {
		((EditText) search.findViewById(R.id.et_stock_search_content)).setText(text);
		settle();
	}

	private static PullToRefreshListView list(StockSearchActivity search) {
		return (PullToRefreshListView) search.findViewById(R.id.lv_stock_search_list);
	}

	/** Data rows the list itself knows of (it learns of changes only when told). */
	private static int shown(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void searchPagesOpensTheStockAndAddsIt() throws Exception {
		StockSearchActivity search = openSearch();
		ListView list = list(search).getRefreshableView();
		// The query "0" matches twelve stocks: ten on the first page and two more on pull-up.
		type(search, "0");
		List<String> rows = StockViews.rows(list);
		assertEquals(10, rows.size());
		assertEquals("600000 浦发银行", rows.get(0));
		StockViews.pullUp(list(search));
		assertEquals(12, StockViews.rows(list).size());

		// Clearing hides the cancel icon but keeps the rows of the last search.
		search.findViewById(R.id.iv_stock_search_content_cancel).performClick();
		settle();
		assertEquals(View.GONE, search.findViewById(R.id.iv_stock_search_content_cancel).getVisibility());
		assertEquals(12, StockViews.rows(list).size());

		// Row 0 opens the detail for sh600000, with the exchange prefix added to the code.
		StockViews.tapRow(list, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(StockDetailedActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("sh600000", detail.getStringExtra("code"));

		// getView positions include the header count. Data row 2 is 600519, which becomes the
		// first holding of 10002 and switches to the added icon.
		ImageView add = (ImageView) list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list)
				.findViewById(R.id.iv_stock_search_add_code);
		add.performClick();
		settle();
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.mipmap.stock_add_icon_h, shadowOf(add.getDrawable()).getCreatedFromResId());
		JSONArray held = api.where("my_stocks", "user_id", 10002);
		assertEquals("600519", held.getJSONObject(0).getString("code"));
	}

	/** After one stock is added, a row view reused for another code shows the add icon again. */
	@Test
	public void aReusedRowShowsItsOwnCodeAsNotAdded() throws Exception {
		StockSearchActivity search = openSearch();
		ListView list = list(search).getRefreshableView();
		type(search, "0");
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first + 2, null, list);
		ImageView add = (ImageView) row.findViewById(R.id.iv_stock_search_add_code);
		add.performClick();
		settle();
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.mipmap.stock_add_icon_h, shadowOf(add.getDrawable()).getCreatedFromResId());

		// Binding row 3's code into the same view resets the icon to not-added, and binding row 2
		// again restores it. The icon follows the code, not the view.
		list.getAdapter().getView(first + 3, row, list);
		assertEquals(R.mipmap.stock_add_icon_n, shadowOf(add.getDrawable()).getCreatedFromResId());
		list.getAdapter().getView(first + 2, row, list);
		assertEquals(R.mipmap.stock_add_icon_h, shadowOf(add.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aNewSearchPagesAgainAndClearsOldRows() throws Exception {
		StockSearchActivity search = openSearch();
		ListView list = list(search).getRefreshableView();
		// 浦发 gives one row. A new search for "0" starts again at page one, so one pull-up reaches
		// exactly twelve. "999" then leaves no old rows.
		type(search, "浦发");
		assertEquals(1, shown(list));
		type(search, "0");
		StockViews.pullUp(list(search));
		assertEquals(12, shown(list));
		type(search, "999");
		assertEquals(0, shown(list));
	}
}
