package com.selrevan.project.home;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.pay.PayGiftActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiveGiftTest extends HomeTestBase {

	/** The gift list and gold; a gift the gold covers is sent, a dearer one goes to payment. */
	@Test
	public void sendsAffordableGiftAndPaysForDearOne() throws Exception {
		login("13800000002", "pass1002");
		// Opened as the gift ranking's send button opens it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiveGiftActivity.class)
				.putExtra("title", "给「陈明远」送礼").putExtra("targetid", "20001");
		GiveGiftActivity give = Robolectric.buildActivity(GiveGiftActivity.class, intent).setup().get();
		settle();
		GridView grid = (GridView) give.findViewById(R.id.activity_give_gift_gridview);
		assertEquals("给「陈明远」送礼", ((TextView) give.findViewById(R.id.activity_give_gift_title)).getText().toString());
		assertEquals(4, rows(grid));
		assertEquals("鲜花|10金币", row(grid, 0));
		assertEquals("120", ((TextView) give.findViewById(R.id.tv_user_gold_count)).getText().toString());

		tapRow(grid, 0);
		tap(give, "赠送");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("110", ((TextView) give.findViewById(R.id.tv_user_gold_count)).getText().toString());
		assertEquals(110, api.find("users", "user_id", 10002).getInt("money"));

		tapRow(grid, 2);
		Intent pay = shadowOf(give).getNextStartedActivity();
		assertEquals(PayGiftActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("跑车", pay.getStringExtra("gift_name"));
		assertEquals(1000, pay.getIntExtra("gift_gold", 0));
		assertEquals(20001, pay.getIntExtra("target_id", 0));
	}
}
