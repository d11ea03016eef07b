package com.selrevan.project.pay;

import android.content.Intent;
import android.widget.GridView;

import com.selrevan.project.PayTestBase;
import com.selrevan.project.R;
import com.selrevan.project.live.LiveActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.beecloud.PaidBCPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayGiftActivityTest extends PayTestBase {

	@After
	public void unpaid() {
		PaidBCPay.uninstall();
	}

	/** Home → the live row of 陈明远's room → 礼物 → a gift dearer than the gold: unpaid, it answers 1013 and the room says so. */
	@Test
	public void shortOfGoldTheGiftGoesToPaymentWhichEndsUnpaid() throws Exception {
		login("13800000002", "pass1002");
		LiveActivity room = homeLiveRoom(1);
		tap(room, "礼物");
		GridView gifts = (GridView) room.giftFragment.getView().findViewById(R.id.gv_room_live_list);
		gifts.performItemClick(gifts.getAdapter().getView(2, null, gifts), 2, 2);
		PayGiftActivity pay = next(room);
		assertTrue(shown(pay).contains("跑车\n￥1000"));
		tap(pay, "确认支付");
		answer(room, pay);
		assertEquals(1013, shadowOf(pay).getResultCode());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(20, api.find("orders", "order_id", 7).getInt("status"));
		assertEquals(20001, api.find("orders", "order_id", 7).getInt("seller_id"));
	}

	/** With the Intent the gift screens build: backing out answers 1012, paid (test-only) 1011. */
	@Test
	public void cancelledOrPaidAnswers() throws Exception {
		login("13800000002", "pass1002");
		PayGiftActivity pay = start(PayGiftActivity.class, gift());
		pay.onBackPressed();
		assertEquals(1012, shadowOf(pay).getResultCode());

		PaidBCPay.install(settles());
		pay = start(PayGiftActivity.class, gift());
		tap(pay, "确认支付");
		assertEquals(1011, shadowOf(pay).getResultCode());
		assertEquals(30, api.find("orders", "order_id", 7).getInt("status"));
		assertEquals(20001, api.find("orders", "order_id", 7).getInt("seller_id"));
	}

	/** As home/GiveGiftActivity puts it (live/GiftFragment and video/VideoActivity put the same). */
	private static Intent gift() {
		return new Intent().putExtra("gift_name", "鲜花").putExtra("gift_id", 1).putExtra("gift_gold", 10).putExtra("target_id", 20001);
	}
}
