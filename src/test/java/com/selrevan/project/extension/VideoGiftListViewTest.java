package com.selrevan.project.extension;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Gifts arriving in a video room: two channels, repeats add to a channel's count, the rest wait. */
public class VideoGiftListViewTest extends AppTestBase {

	@Test
	public void giftsShareTwoChannelsAndCountUp() throws Exception {
		Activity room = Robolectric.buildActivity(Activity.class).setup().get();
		VideoGiftListView gifts = new VideoGiftListView(room);
		room.setContentView(gifts);

		gifts.addGiftItem(gift(10001, 1, "鲜花", 2));
		gifts.addGiftItem(gift(10002, 3, "金牛", 1));
		gifts.addGiftItem(gift(10001, 4, "火箭", 1));
		gifts.addGiftItem(gift(10001, 1, "鲜花", 1));
		assertEquals(2, gifts.getChildCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("x 3", num(gifts, 0));
		assertEquals("x 1", num(gifts, 1));

		// 金牛 is done and its channel frees six seconds later: 火箭 takes it. Finished rows fade out
		// and leave the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(1, gifts.getChildCount());
		assertEquals("火箭", ((TextView) gifts.getChildAt(0).findViewById(R.id.tv_gift_img_name)).getText().toString());
	}

	private static String num(VideoGiftListView gifts, int channel) {
		return ((TextView) gifts.getChildAt(channel).findViewById(R.id.gift_item_num)).getText().toString();
	}

	/** A gift message as the room socket delivers it. */
	private static Map<String, Object> gift(int userId, int itemId, String name, int count) throws Exception {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("user_id", userId);
		m.put("item_id", itemId);
		m.put("data", new JSONObject().put("item_count", count).put("item_name", name).put("item_img", itemId + ".png")
				.put("item_id", itemId).put("price", 10).put("head_img", "").put("nickname", "u" + userId).toString());
		return m;
	}
}
