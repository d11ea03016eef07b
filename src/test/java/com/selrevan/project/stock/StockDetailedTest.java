/*
 * Opens a stock's detail screen, either from the market ranking or by building the activity with a
 * "code" extra. The tests check the quote fields and their colours, the day-K chart tab, and
 * adding to the watch list for a logged-in user, a user who already holds the stock, and a
 * logged-out user. chartAsked takes the Glide request stored as the chart view's tag and reads its
 * model field.
 */
package com.selrevan.project.stock;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** One stock's detail (StockDetailedActivity): quote fields, chart tabs, add to the watch list. */
public class StockDetailedTest extends AppTestBase {

	private static String text(StockDetailedActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** The picture the chart view last asked Glide for (its request's model). */
	private static Object chartAsked(StockDetailedActivity detail) throws Exception {
		Object request = detail.findViewById(R.id.ll_stock_graph_content).getTag();
		// getDeclaredField looks only on the request's own class, and setAccessible lets
		// reflection read the field whatever its access.
		Field model = request.getClass().getDeclaredField("model");
		model.setAccessible(true);
		return model.get(request);
	}

	@Test
	public void detailShowsQuoteAndChartTabsAndAddsToTheWatchList() throws Exception {
		login("13800000002", "pass1002");
		MainActivity main = launch();
		tap(main, "自选");
		tap(main, "股票大盘");
		// Row 1 of the gainers is 002415, the stock checked below.
		StockViews.tapRow((ListView) main.findViewById(R.id.lv_stock_market_gains), 1);
		StockDetailedActivity detail = next(main);

		assertEquals("海康威视(002415)", text(detail, R.id.stock_detailed_code_name));
		assertEquals("33.60 +1.60 +5.00%", text(detail, R.id.stock_detailed_current) + " "
				+ text(detail, R.id.stock_detailed_current_point) + " " + text(detail, R.id.stock_detailed_current_probability));
		// A rising price is drawn red (#d94332).
		assertEquals(Color.parseColor("#d94332"), ((TextView) detail.findViewById(R.id.stock_detailed_current)).getCurrentTextColor());
		assertEquals("41.23万手 13.75亿 0.46%", text(detail, R.id.stock_detailed_clinch_deal) + " "
				+ text(detail, R.id.stock_detailed_trading_value) + " " + text(detail, R.id.tv_stock_detailed_exchange));

		tap(detail, "日K");
		// The chosen tab turns orange and the others stay grey. The chart asked for is the daily
		// GIF for sz002415 under the API base.
		assertEquals(Color.parseColor("#f76408"), ((TextView) detail.findViewById(R.id.tv_stock_tab_day_k)).getCurrentTextColor());
		assertEquals(Color.parseColor("#444444"), ((TextView) detail.findViewById(R.id.tv_stock_tab_minute)).getCurrentTextColor());
		assertEquals(System.getProperty("api.base") + "/newchart/daily/n/sz002415.gif", chartAsked(detail));

		View add = detail.findViewById(R.id.ll_stock_view_add);
		// Add is visible because user 10002 holds nothing. After a successful add it is hidden,
		// and exactly one my_stocks row exists, storing type and code separately.
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		settle();
		assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.getVisibility());
		JSONArray held = api.where("my_stocks", "user_id", 10002);
		assertEquals(1, held.length());
		assertEquals("sz002415", held.getJSONObject(0).getString("type") + held.getJSONObject(0).getString("code"));
	}

	@Test
	public void leavingBeforeTheQuoteArrivesLoadsNoChart() throws Exception {
		// Built directly with the code extra, skipping the market page.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailedActivity.class).putExtra("code", "sz002415");
		synchronized (api) { // the stand-in answers once the screen is gone
			Robolectric.buildActivity(StockDetailedActivity.class, intent).setup().pause().stop().destroy();
		}
		settle(); // the quote's reply used to start a chart load for the destroyed screen, which throws
	}

	@Test
	public void heldStockHidesAddAndLoggedOutAddAsksForLogin() throws Exception {
		login("13800000001", "pass1001");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailedActivity.class).putExtra("code", "sh600000");
		// User 10001 already holds sh600000, so settle lets the holding check return and hide the
		// add control.
		StockDetailedActivity held = Robolectric.buildActivity(StockDetailedActivity.class, intent).setup().get();
		settle();
		assertEquals(View.GONE, held.findViewById(R.id.ll_stock_view_add).getVisibility());

		// Logging out takes both steps: setting the current user to 0 and clearing UserInfo. The
		// assert runs without settle, so the 请登录 toast is raised during the tap itself.
		api.setCurrentUser(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().clear().commit();
		StockDetailedActivity loggedOut = Robolectric.buildActivity(StockDetailedActivity.class, intent).setup().get();
		settle();
		loggedOut.findViewById(R.id.ll_stock_view_add).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
	}
}
