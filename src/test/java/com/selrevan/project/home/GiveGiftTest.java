/*
 * Logged in as user 10002, goes home → 排行榜 → 礼物 → the first row's 送礼 and checks the gift screen
 * for target 20001. It checks the title, the grid sitting lower than the content view, the four
 * gifts and the 120 gold balance. Sending the 10-gold 鲜花 shows a dialog and takes the gold to 110,
 * both on screen and in the store. Picking 跑车 at 1000 gold starts PayGiftActivity with the gift's
 * name, price and the target id.
 */
package com.selrevan.project.home;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.pay.PayGiftActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiveGiftTest extends HomeTestBase {

	/** Home → 排行榜 → 礼物 → the first row's 送礼: the gift list and gold; a gift the gold covers is sent, a dearer one goes to payment. */
	@Test
	public void sendsAffordableGiftAndPaysForDearOne() throws Exception {
		login("13800000002", "pass1002");
		MainActivity main = launch();
		tapId(main, R.id.ll_ranking_layout_but);
		RecommendActivity ranking = next(main);
		tapId(ranking, R.id.layout_gift);
		tapInRow(((PullToRefreshListView) ranking.findViewById(R.id.listView2)).getRefreshableView(), 0, R.id.gift_rank_list_item_sendbtn);
		GiveGiftActivity give = next(ranking);
		assertEquals("20001", give.getIntent().getStringExtra("targetid"));
		GridView grid = (GridView) give.findViewById(R.id.activity_give_gift_gridview);
		assertEquals("给「陈明远」送礼", ((TextView) give.findViewById(R.id.activity_give_gift_title)).getText().toString());
		// Comparing tops checks the layout, not just the data: the grid must start below the top
		// of gift_content_view.
		assertTrue(grid.getTop() > give.findViewById(R.id.gift_content_view).getTop());
		assertEquals(4, rows(grid));
		assertEquals("鲜花|10金币", row(grid, 0));
		assertEquals("120", ((TextView) give.findViewById(R.id.tv_user_gold_count)).getText().toString());

		tapRow(grid, 0);
		// Gift 0 is selected first and only sent by 赠送; 120 − 10 = 110 is the expected balance
		// afterwards.
		tap(give, "赠送");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("110", ((TextView) give.findViewById(R.id.tv_user_gold_count)).getText().toString());
		assertEquals(110, api.find("users", "user_id", 10002).getInt("money"));

		// Tapping 跑车 (index 2) starts payment straight away, with no 赠送, since its 1000 gold is
		// more than the 110 left.
		tapRow(grid, 2);
		Intent pay = shadowOf(give).getNextStartedActivity();
		assertEquals(PayGiftActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("跑车", pay.getStringExtra("gift_name"));
		assertEquals(1000, pay.getIntExtra("gift_gold", 0));
		assertEquals(20001, pay.getIntExtra("target_id", 0));
	}
}
