/*
 * Tests the watch-list editor, reached by 自选 then 编辑 after logging in as 10001. The tests cover
 * the list, pull-up paging, delete with and without a marked row, and the text filter. Shown rows
 * are checked against the my_stocks table.
 */
package com.selrevan.project.stock;

import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Editing the watch list (StockEditActivity, the stock tab's 编辑): list, mark, delete. */
public class StockEditTest extends AppTestBase {

	private StockEditActivity openEditor() throws Exception {
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "自选");
		tap(main, "编辑");
		return next(main);
	}

	private static PullToRefreshListView list(StockEditActivity edit) {
		return (PullToRefreshListView) edit.findViewById(R.id.lv_stock_edit_list);
	}

	@Test
	public void deleteMarkedStockAndListItOnceAfterwards() throws Exception {
		// Gives user 10001 every quoted stock whose code appears in no my_stocks row, so the list
		// grows to twelve rows over two pages.
		JSONArray quotes = api.table("stock_quotes");
		for (int i = 0; i < quotes.length(); i++) {
			JSONObject q = quotes.getJSONObject(i);
			if (api.where("my_stocks", "code", q.getString("code")).length() == 0) {
				api.insert("my_stocks", "id", new JSONObject().put("user_id", 10001).put("type", q.getString("type")).put("code", q.getString("code")));
			}
		}
		StockEditActivity edit = openEditor();
		ListView list = list(edit).getRefreshableView();
		assertEquals("浦发银行 sh600000 10.05", StockViews.rows(list).get(0));
		StockViews.pullUp(list(edit));
		assertEquals(12, StockViews.rows(list).size());

		edit.findViewById(R.id.stock_edit_delete).performClick();
		// With nothing marked, delete only toasts; tapping row 0 then marks it.
		assertEquals("未选中删除的股票", ShadowToast.getTextOfLatestToast());
		StockViews.tapRow(list, 0);
		edit.findViewById(R.id.stock_edit_delete).performClick();
		settle();
		// After a delete, the list reloads from page one: ten rows, none repeated, and the deleted
		// stock gone.
		assertEquals(0, api.where("my_stocks", "code", "600000").length());
		List<String> rows = StockViews.rows(list);
		assertEquals(10, rows.size());
		assertEquals(rows.size(), new HashSet<>(rows).size());
		assertFalse(rows.contains("浦发银行 sh600000 10.05"));
	}

	@Test
	public void deletingTheOnlyMatchEmptiesTheList() throws Exception {
		StockEditActivity edit = openEditor();
		ListView list = list(edit).getRefreshableView();
		((EditText) edit.findViewById(R.id.et_stock_edit_content)).setText("茅台");
		settle();
		// The filter 茅台 leaves one row. Deleting it leaves two holdings for 10001 and an empty
		// list, counted without header and footer rows.
		assertEquals(1, StockViews.rows(list).size());
		StockViews.tapRow(list, 0);
		edit.findViewById(R.id.stock_edit_delete).performClick();
		settle();
		assertEquals(2, api.where("my_stocks", "user_id", 10001).length());
		assertEquals(0, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}
}
