/*
 * Drives the stock tab of MainActivity and the standalone StockActivity under Robolectric: the
 * watch-list page for logged-out and logged-in users, the market page's index figures before and
 * after a refresh, and switching between the two pages. Logins go either through the base class's
 * login before launch or through logIn, which walks LoginActivity and hands its result code 40
 * back to MainActivity. Views are found by id or by their shown text. settle() lets queued work
 * finish before values are read.
 */
package com.selrevan.project.stock;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.login_register.RegisterActivity;
import com.selrevan.project.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock tab (FocusFragment in MainActivity) and StockActivity: watch list, market page, refresh, login. */
public class StockTabTest extends AppTestBase {

	/**
	 * The pull-to-refresh wrapper holds the real ListView, so rows and adapters are read from
	 * getRefreshableView and not from the wrapper.
	 */
	private static ListView watchList(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.lv_stock_search_list)).getRefreshableView();
	}

	@Test
	public void loggedOutWatchListAsksForLoginThenShowsTheList() throws Exception {
		MainActivity main = launch();
		tap(main, "自选");
		tap(main, "注册");
		// While logged out, tapping 注册 only starts RegisterActivity. The test checks the started
		// component's class and never runs that activity.
		assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Logs in from the watch-list page itself. Afterwards 注册 must be gone, which shows the
		// page swapped to the list.
		logIn(main, "登录", "13800000001", "pass1001");
		assertNull(find(main.getWindow().getDecorView(), "注册"));
		// The user has 3 stocks, so the empty notice stays hidden; the rows rest on StockUtils' blank regexes: none.
		assertEquals(View.GONE, main.findViewById(R.id.stock_my_frament_no_data).getVisibility());
		assertEquals(0, StockViews.rows(watchList(main)).size());
		assertEquals("林小溪", ((TextView) main.findViewById(R.id.tv_user_nickname)).getText().toString());

		// Logging out and in from the me tab swaps the watch-list page as well.
		tap(main, "我的");
		tap(main, "退出登录");
		tap(main, "自选");
		// After 退出登录 on the me tab, the watch-list page must show the logged-out prompt again
		// without a relaunch.
		assertNotNull(find(main.getWindow().getDecorView(), "登录后查看我的自选股"));
		tap(main, "我的");
		// On the me tab the login button reads 登录/注册, so logIn is given that label. 10002 is a
		// second account, so the page has to follow a change of user.
		logIn(main, "登录/注册", "13800000002", "pass1002");
		tap(main, "自选");
		assertNull(find(main.getWindow().getDecorView(), "登录后查看我的自选股"));
	}

	/** Taps the login button shown, logs in on LoginActivity and hands its result back as the system would. */
	private void logIn(MainActivity main, String button, String account, String password) throws Exception {
		tap(main, button);
		// peek leaves the request queued for next(main), and the saved intent is the one
		// receiveResult must be matched against.
		Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
		LoginActivity login = next(main);
		((EditText) login.findViewById(R.id.edit_text_account)).setText(account);
		((EditText) login.findViewById(R.id.edit_text_paw)).setText(password);
		login.findViewById(R.id.but_login_click).performClick();
		settle();
		// Result code 40 is what LoginActivity must set after a good login. The same code is
		// passed back so MainActivity treats the login as done.
		assertEquals(40, shadowOf(login).getResultCode());
		// Robolectric does not deliver activity results on its own, so the result goes back by
		// hand with no data intent.
		shadowOf(main).receiveResult(asked, 40, null);
		settle();
	}

	@Test
	public void loggedInTabShowsWatchListAndMarketAndRefreshes() throws Exception {
		// Logging in before launch lets the tab open straight on the list, with 编辑 shown.
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "自选");
		assertNotNull(find(main.getWindow().getDecorView(), "编辑"));
		assertEquals(View.GONE, main.findViewById(R.id.stock_my_frament_no_data).getVisibility());

		tap(main, "股票大盘");
		TextView shanghai = (TextView) main.findViewById(R.id.tv_stock_market_shangzheng_point);
		assertEquals("3094.67", shanghai.getText().toString());
		// Raising the first index's price in the served data and clicking refresh shows the page
		// fetches again rather than keeping its first values. 3200.5 must show with two decimals,
		// as 3200.50.
		api.store.getJSONArray("stock_indices").getJSONObject(0).put("price", 3200.5);
		main.findViewById(R.id.iv_stock_refresh).performClick();
		settle();
		assertEquals("3200.50", shanghai.getText().toString());
		// The change line agrees with the new price against a base of 3122.74: 3200.50 - 3122.74 =
		// 77.76, and 77.76 / 3122.74 ≈ 0.0249, which gives +2.49%.
		assertEquals("+77.76 +2.49%", ((TextView) main.findViewById(R.id.tv_stock_market_shangzheng_countent)).getText().toString());
	}

	@Test
	public void emptyWatchListShowsTheNoticeUntilRefreshFindsAStock() throws Exception {
		// User 10002 starts with an empty watch list, so the no-data notice begins visible.
		login("13800000002", "pass1002");
		MainActivity main = launch();
		tap(main, "自选");
		assertEquals(View.VISIBLE, main.findViewById(R.id.stock_my_frament_no_data).getVisibility());
		// Adds a watched stock for 10002 behind the screen's back, so only the refresh click can
		// make the page see it.
		api.insert("my_stocks", "id", new JSONObject().put("user_id", 10002).put("type", "sh").put("code", "600000"));
		main.findViewById(R.id.iv_stock_refresh).performClick();
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.stock_my_frament_no_data).getVisibility());
	}

	@Test
	public void stockActivitySwitchesBetweenWatchListAndMarket() throws Exception {
		// StockActivity is built directly from a plain intent with no login call first, so its
		// watch-list page shows 注册.
		StockActivity stock = Robolectric.buildActivity(StockActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StockActivity.class)).setup().get();
		settle();
		assertNotNull(find(stock.getWindow().getDecorView(), "注册"));
		tap(stock, "股票大盘");
		assertNull(find(stock.getWindow().getDecorView(), "注册"));
		assertEquals("9553.12", ((TextView) stock.findViewById(R.id.tv_stock_market_shenzheng_point)).getText().toString());
		// The market tab's label must turn #f76408 once that tab is chosen.
		assertEquals(Color.parseColor("#f76408"), ((TextView) stock.findViewById(R.id.tv_market_stock_tab)).getCurrentTextColor());
		stock.findViewById(R.id.iv_stock_back_but).performClick();
		// The back icon finishes the activity. isFinishing is checked right after the click, with
		// no settle.
		assertTrue(stock.isFinishing());
	}
}
