package com.selrevan.project.live;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The special video live room, opened as the home lists open it: stream, tabs, history, new messages. */
public class VideoLiveActivityTest extends AppTestBase {

	@Test
	public void roomPlaysShowsHistoryAndReceivesMessages() throws Exception {
		login("13900000001", "teach2001");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoLiveActivity.class).putExtra("teacherId", "10412");
		VideoLiveActivity room = Robolectric.buildActivity(VideoLiveActivity.class, intent).setup().get();
		settle();

		assertEquals("rtmp://live.example/video/10412", field(room.findViewById(R.id.video_view), "path"));
		assertEquals(View.GONE, room.findViewById(R.id.video_advertising_view).getVisibility());
		for (String tab : new String[]{"观点", "互动", "今日节目", "礼物", "嘉宾"}) {
			assertNotNull(tab, find(room.getWindow().getDecorView(), tab));
		}
		MessageFragment opinions = (MessageFragment) field(room, "msgViewpoint");
		MessageFragment interactions = (MessageFragment) field(room, "msgInteraction");
		assertEquals(103, opinions.getMaxSn());
		assertEquals(105, interactions.getMaxSn());

		// Another viewer's interaction is stored for the room; the room socket (or, when it can't connect, the
		// poll five seconds later) brings it in.
		Map<String, String> p = new HashMap<String, String>();
		p.put("content", "收盘连线几点开始？");
		p.put("target_id", "10412");
		p.put("reply_id", "0");
		api.login("13800000001", "pass1001");
		api.routes.get("/live/send-interaction").handle(p, api);
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		settle();
		JSONArray stored = api.where("live_messages", "live_id", 101);
		assertEquals(stored.getJSONObject(stored.length() - 1).getInt("sn"), interactions.getMaxSn());
	}

	static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
