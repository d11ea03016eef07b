package com.selrevan.project.live;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The special video live room, opened from the launcher's home page: stream, tabs, history, new messages. */
public class VideoLiveActivityTest extends AppTestBase {

	@Test
	public void roomPlaysShowsHistoryAndReceivesMessages() throws Exception {
		login("13900000001", "teach2001");
		MainActivity main = launch();
		tapVideoRoom(main);
		VideoLiveActivity room = next(main);
		assertEquals("10412", room.getIntent().getStringExtra("teacherId"));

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

	/** The launcher's home page lists its lives by viewers: the special video room (10412) comes first; tap it. */
	static void tapVideoRoom(MainActivity main) {
		GridView lives = (GridView) main.findViewById(R.id.recommend_gv_live);
		lives.performItemClick(lives.getAdapter().getView(0, null, lives), 0, 0);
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
