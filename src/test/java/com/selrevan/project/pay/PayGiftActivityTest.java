package com.selrevan.project.pay;

import android.content.Intent;

import com.selrevan.project.PayTestBase;

import org.junit.After;
import org.junit.Test;

import cn.beecloud.PaidBCPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayGiftActivityTest extends PayTestBase {

	@After
	public void unpaid() {
		PaidBCPay.uninstall();
	}

	/** With the Intent the gift screens build when gold is short: unpaid answers 1013, backing out 1012, paid (test-only) 1011. */
	@Test
	public void answersAsTheGiftScreensExpect() throws Exception {
		login("13800000002", "pass1002");
		PayGiftActivity pay = start(PayGiftActivity.class, gift());
		assertTrue(shown(pay).contains("鲜花\n￥10"));
		tap(pay, "确认支付");
		assertEquals(1013, shadowOf(pay).getResultCode());
		assertEquals(20, api.find("orders", "order_id", 7).getInt("status"));

		pay = start(PayGiftActivity.class, gift());
		pay.onBackPressed();
		assertEquals(1012, shadowOf(pay).getResultCode());

		PaidBCPay.install(settles());
		pay = start(PayGiftActivity.class, gift());
		tap(pay, "确认支付");
		assertEquals(1011, shadowOf(pay).getResultCode());
		assertEquals(30, api.find("orders", "order_id", 8).getInt("status"));
		assertEquals(20001, api.find("orders", "order_id", 8).getInt("seller_id"));
	}

	/** As home/GiveGiftActivity puts it (live/GiftFragment and video/VideoActivity put the same). */
	private static Intent gift() {
		return new Intent().putExtra("gift_name", "鲜花").putExtra("gift_id", 1).putExtra("gift_gold", 10).putExtra("target_id", 20001);
	}
}
