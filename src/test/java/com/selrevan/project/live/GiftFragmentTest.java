/*
 * Tests the live room's gift fragment, opening the room with LiveRoomTest's helpers. The grid
 * shows four gifts and a gold balance read from the store. Sending gift 1 costs 50 gold (500 →
 * 450), shows a success dialog and adds a chat line. Picking gift 2 (跑车, 1000 gold, more than the
 * balance) starts PayGiftActivity with the gift and target extras. Picking the same cell twice
 * unchecks it, so sending only shows a toast.
 */
package com.selrevan.project.live;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.selrevan.project.live.LiveRoomTest.fromHome;
import static com.selrevan.project.live.LiveRoomTest.openRoom;
import static com.selrevan.project.live.LiveRoomTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gift tab: gifts, my gold, sending an affordable gift, buying an unaffordable one. */
public class GiftFragmentTest extends AppTestBase {

	private static GridView gifts(LiveActivity room) {
		return (GridView) room.giftFragment.getView().findViewById(R.id.gv_room_live_list);
	}

	/** Taps the gift cell at position (the row view is returned, its check mark toggles). */
	private static View pick(LiveActivity room, int position, View cell) {
		GridView grid = gifts(room);
		// Reuses a passed cell so a second tap toggles the check mark on the same view.
		if (cell == null) cell = grid.getAdapter().getView(position, null, grid);
		// Passes the position as the item id as well.
		grid.performItemClick(cell, position, position);
		return cell;
	}

	private static String gold(LiveActivity room) {
		return ((TextView) room.giftFragment.getView().findViewById(R.id.tv_user_gold_count)).getText().toString();
	}

	@Test
	public void affordableGiftIsPaidInGoldAndShownInTheRoom() throws Exception {
		login("13800000001", "pass1001");
		LiveActivity room = fromHome(api, launch());
		tap(room, "礼物");
		assertEquals(4, gifts(room).getAdapter().getCount());
		assertEquals("500", gold(room));
		pick(room, 1, null);
		tap(room, "赠送");
		assertEquals("450", gold(room));
		// The balance drops both on screen and in the users table.
		assertEquals(450, api.find("users", "user_id", 10001).getInt("money"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(find(dialog.getWindow().getDecorView(), "赠送成功"));
		String[] lines = rows(room.msgViewpoint).split("\n");
		// The last chat line names the gift sent, 掌声.
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("礼物：掌声"));
	}

	@Test
	public void unaffordableGiftOpensPayment() throws Exception {
		login("13800000001", "pass1001");
		LiveActivity room = fromHome(api, launch());
		tap(room, "礼物");
		pick(room, 2, null);
		Intent pay = shadowOf(room).getNextStartedActivity();
		assertEquals("com.selrevan.project.pay.PayGiftActivity", pay.getComponent().getClassName());
		assertEquals("跑车", pay.getStringExtra("gift_name"));
		assertEquals(3, pay.getIntExtra("gift_id", 0));
		assertEquals(1000, pay.getIntExtra("gift_gold", 0));
		// The target is the room's adviser, 20001.
		assertEquals(20001, pay.getIntExtra("target_id", 0));
	}

	/** Un-checking the chosen gift leaves nothing to send (it used to pay for it all the same). */
	@Test
	public void uncheckedGiftIsNotSent() throws Exception {
		login("13800000001", "pass1001");
		LiveActivity room = openRoom(api, "20001");
		tap(room, "礼物");
		// The inner pick checks cell 1 and returns it; picking it again unchecks it.
		pick(room, 1, pick(room, 1, null));
		tap(room, "赠送");
		assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());
		// Nothing was charged, so the balance stays at 500.
		assertEquals(500, api.find("users", "user_id", 10001).getInt("money"));
	}
}
