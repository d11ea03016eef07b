/*
 * Takes a user through an adviser's reference list, the reference detail screen and the purchase
 * flow through PayReferenceActivity. The payment SDK answers unpaid unless a test calls
 * PaidBCPay.install, and the @After hook uninstalls it, so a paid answer set in one test is
 * removed before the next. Each test logs in as a different account, and the account decides
 * whether the detail's button reads 订阅, 查看 or 编辑 and which screen it starts.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.PayTestBase;
import com.selrevan.project.R;
import com.selrevan.project.pay.PayReferenceActivity;
import com.selrevan.project.user.TeacherNeiCanDetailActivity;
import com.selrevan.project.user.UserNeiCanDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.beecloud.PaidBCPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveReferenceTest extends PayTestBase {

	@After
	public void unpaid() {
		PaidBCPay.uninstall();
	}

	/**
	 * Home → the live row of 陈明远's room → 更多 → 内参: the adviser's references with price, period and state; a tap
	 * opens the detail, where buying another's goes through PayReferenceActivity and the unpaid SDK answer comes back
	 * as 23, "支付错误".
	 */
	@Test
	public void adviserReferencesOpenTheirDetailWhereBuyingEndsUnpaid() throws Exception {
		login("13800000002", "pass1002");
		LiveActivity room = homeLiveRoom(1);
		tap(room, "更多");
		tap(room, "内参");
		LiveReferenceActivity list = next(room);
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.lv_live_reference_list);
		// This adviser has three references. The second row is the one with the ended state icon,
		// and tapping it opens the detail checked below.
		assertEquals(3, rows(rows));
		String text = shown(list);
		assertTrue(text, text.contains("新股申购参考") && text.contains("￥99") && text.contains("服务期: 2025-01-01至2030-12-31")
				&& text.contains("1人订阅"));
		// getChildAt reads the drawn child views, so index 1 is the second visible row.
		// getCreatedFromResId tells which resource the icon's drawable was built from.
		ImageView stopped = (ImageView) rows.getRefreshableView().getChildAt(1).findViewById(R.id.iv_reference_item_state);
		assertEquals(R.mipmap.neican_end_icon1, shadowOf(stopped.getDrawable()).getCreatedFromResId());
		tapRow(rows, 1);
		ReferenceDetailActivity detail = next(list);
		assertTrue(shown(detail).contains("每日盘前精选短线机会"));

		assertEquals("订阅", button(detail).getText().toString());
		button(detail).performClick();
		PayReferenceActivity pay = next(detail);
		assertTrue(shown(pay).contains("短线掘金内参\n￥99"));
		tap(pay, "确认支付");
		// After answer(detail, pay), the unpaid outcome is checked on every side: result code 23
		// and a 支付错误 toast, an order row stored for user 10002 with status 20, and a detail button
		// that still reads 订阅.
		answer(detail, pay);
		assertEquals(23, shadowOf(pay).getResultCode());
		assertEquals("支付错误", ShadowToast.getTextOfLatestToast());
		JSONObject order = api.find("orders", "order_id", 7);
		assertEquals(10002, order.getInt("user_id"));
		assertEquals(20, order.getInt("status"));
		assertEquals("订阅", button(detail).getText().toString());
	}

	/** The detail's button: a bought one opens its content, the adviser's own opens the adviser's detail. */
	@Test
	public void detailOpensBoughtOrOwnReference() throws Exception {
		login("13800000001", "pass1001");
		// Account 10001 has bought reference 1, so its button reads 查看 and starts
		// UserNeiCanDetailActivity. Logged in as the adviser, the same reference shows 编辑 and
		// starts TeacherNeiCanDetailActivity.
		ReferenceDetailActivity bought = detail(1);
		assertEquals("查看", button(bought).getText().toString());
		button(bought).performClick();
		assertEquals(UserNeiCanDetailActivity.class.getName(), shadowOf(bought).getNextStartedActivity().getComponent().getClassName());

		login("13900000001", "teach2001");
		ReferenceDetailActivity own = detail(1);
		assertEquals("编辑", button(own).getText().toString());
		button(own).performClick();
		assertEquals(TeacherNeiCanDetailActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
	}

	/** Paid (test-only SDK answer): 21, "支付成功", the content opens and the button turns to 查看. */
	@Test
	public void paidBuyOpensTheContent() throws Exception {
		// Switches the SDK answer to paid for this test only; unpaid() uninstalls it afterwards.
		PaidBCPay.install(settles());
		login("13800000002", "pass1002");
		ReferenceDetailActivity detail = detail(1);
		button(detail).performClick();
		PayReferenceActivity pay = next(detail);
		tap(pay, "确认支付");
		answer(detail, pay);
		// On a paid answer the detail starts the content screen, and its button now reads 查看.
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(UserNeiCanDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("查看", button(detail).getText().toString());
	}

	/** As LiveReferenceActivity and UserHomeReferencesFragment open it. */
	private static ReferenceDetailActivity detail(int id) throws Exception {
		// The id travels as a String extra named "referenceid", for example "1" for id 1.
		return start(ReferenceDetailActivity.class, new Intent().putExtra("referenceid", String.valueOf(id)));
	}

	private static Button button(ReferenceDetailActivity detail) {
		return (Button) detail.findViewById(R.id.iv_reference_pay_but);
	}
}
