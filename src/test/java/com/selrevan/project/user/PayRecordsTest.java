/*
 * Covers the money screens reached from the me tab through the base class's openFromMeTab: the
 * gold balance and a recharge that ends unpaid, an adviser's income totals, and the paged
 * consumption-record tabs. Assertions read the served orders and users rows together with the
 * screen text, through shown, rows and pull from PayTestBase. The last test swaps the /order route
 * for a reply whose orders is JSON null, then checks that the list empties and that the ListView
 * agrees with its adapter.
 */
package com.selrevan.project.user;

import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.PayTestBase;
import com.selrevan.project.R;
import com.selrevan.project.pay.UserPayActivity;
import com.selrevan.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PayRecordsTest extends PayTestBase {

	/** Me tab → 我的金币: the balance; a recharge makes its order and, unpaid, ends with "充值失败" and the balance unchanged. */
	@Test
	public void goldRechargeEndsUnpaid() throws Exception {
		MyGoldActivity gold = openFromMeTab("13800000001", "pass1001", "我的金币");
		TextView count = (TextView) gold.findViewById(R.id.activity_my_gold_count);
		assertEquals("500", count.getText().toString());
		tap(gold, "充值");
		UserPayActivity pay = next(gold);
		((EditText) pay.findViewById(R.id.et_user_pay_content)).setText("50");
		tap(pay, "确认充值");
		assertEquals("充值失败", ShadowToast.getTextOfLatestToast());
		// Order 7 is the recharge just made. Item type 0 and a price of 50 come from the amount
		// typed.
		JSONObject order = api.find("orders", "order_id", 7);
		assertEquals(0, order.getInt("item_type"));
		assertEquals(50, order.getInt("price"));
		// 20 is the same status that the 待支付 tab counts in consumeTabsArePaged.
		assertEquals(20, order.getInt("status"));
		pay.findViewById(R.id.activity_user_pay_back).performClick();
		// The balance is changed to 480 in the served row before answer(gold, pay) runs, so 480 on
		// screen proves the balance is fetched again on return.
		api.find("users", "user_id", 10001).put("money", 480);
		answer(gold, pay);
		assertEquals("480", count.getText().toString());
	}

	/** Me tab → 我的收入: an adviser's done orders summed by kind. */
	@Test
	public void incomeTotalsByKind() throws Exception {
		MyIncomeActivity income = openFromMeTab("13900000001", "teach2001", "我的收入");
		// After the title the text lists each kind and the sum 313.0 = 298 + 0 + 10 + 5.
		assertEquals("总收入\n¥313.0\n内参收益\n298\n红包收益\n0\n礼物收益\n10\n香火收益\n5\n", shown(income).substring("我的收入\n".length()));
	}

	/** Me tab → 消费记录: all, done, waiting and failed tabs, each paged (10 a page) from the user's orders. */
	@Test
	public void consumeTabsArePaged() throws Exception {
		login("13800000002", "pass1002");
		// Twelve orders of 10 each for 10002 with rising created_at. Eleven have status 20 and the
		// last has status 10.
		for (int i = 0; i < 12; i++) {
			api.insert("orders", "order_id", new JSONObject().put("user_id", 10002).put("seller_id", 20002).put("item_type", 1)
					.put("item_name", "鲜花").put("price", 10).put("status", i < 11 ? 20 : 10).put("created_at", 1740000000 + i));
		}
		ConsumeRecordActivity records = openFromMeTab("13800000002", "pass1002", "消费记录");
		assertEquals(10, rows(list(records, R.id.fragment_consume_status_listView)));
		pull(list(records, R.id.fragment_consume_status_listView), true);
		// The all tab shows 10 a page, and one pull reaches 14, so two of the user's orders
		// existed already.
		assertEquals(14, rows(list(records, R.id.fragment_consume_status_listView)));
		tap(records, "已完成");
		// Two done rows, so none of the twelve new orders counts as done.
		assertEquals(2, rows(list(records, R.id.fragment_consume_status_listView)));
		assertTrue(shown(records).contains("上香\"上香\"\n5\n"));
		tap(records, "待支付");
		// The waiting tab has its own list id. It shows 10 rows, then 11 after a pull, matching
		// the eleven status-20 orders.
		assertEquals(10, rows(list(records, R.id.fragment_wait_consume_listView)));
		pull(list(records, R.id.fragment_wait_consume_listView), true);
		assertEquals(11, rows(list(records, R.id.fragment_wait_consume_listView)));
		tap(records, "失败");
		// The failed tab shares the status list id and shows one row.
		assertEquals(1, rows(list(records, R.id.fragment_consume_status_listView)));
	}

	/** A pull-down whose reply holds no order list empties the rows, and the list is told of it. */
	@Test
	public void aRefreshWithNoOrderListEmptiesTheRows() throws Exception {
		ConsumeRecordActivity records = openFromMeTab("13800000002", "pass1002", "消费记录");
		PullToRefreshListView list = list(records, R.id.fragment_consume_status_listView);
		// The reply holds orders as JSON null, not an empty array.
		api.routes.put("/order", (p, srv) -> ApiServer.ok(new JSONObject().put("orders", JSONObject.NULL)));
		pull(list, false);
		assertEquals(0, rows(list));
		// ListView.getCount reports the count it took at its last update, so equality with the
		// adapter shows the list saw the change.
		assertEquals(list.getRefreshableView().getAdapter().getCount(), list.getRefreshableView().getCount());
	}

	private static PullToRefreshListView list(ConsumeRecordActivity records, int id) {
		return (PullToRefreshListView) records.findViewById(id);
	}
}
