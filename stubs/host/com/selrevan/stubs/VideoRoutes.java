// Stand-in for the video-room part of the app's own HTTP API (the real server can't be had here): the live-room
// list, a teacher's video room and its opinions, broadcasting (open/close), the special video live room with its
// programmes and guests, and following a guest. Sending, gifts, gold, picture upload and the poll (/lp) are the text
// rooms' endpoints (LiveRoutes), which the video rooms share. Computed from ApiServer's store:
//   video_rooms   {user_id, nickname?, introduction, title, img, status (1 live, 2 away, 3 ended), video_status
//                  (1 = video on air), created_at, total_count, opinion_count, comment_count, equipment, video_url}
//   video_programs {user_id, course_id, programs[]}, video_guests {room_id, user_id, introduction},
//   attentions {user_id, attention_user_id, created_at};
// and the text rooms' tables, whose messages the video rooms share: lives {live_id, user_id (the teacher), title,
//   status, created_at, total_count}, live_messages {sn, live_id, type (1 gift, 21 opinion, 40 interaction), item_id,
//   user_id (sender), data}. A teacher's room is the teacher's live that is
//   not ended (newest), else the newest. Messages go out as frames {cmd "s", type, sn, item_id, data}.
// The follow paths are shared with other screens: they are only added when no other routes class has added them.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VideoRoutes {
	static void install(ApiServer s) {
		// {page, page_size, order_name} -> {total_count, lives[]}, most first by order_name.
		s.routes.put("/live/list", (p, srv) -> {
			String order = ApiServer.str(p, "order_name");
			if (!order.equals("opinion_count") && !order.equals("comment_count")) order = "total_count";
			List<JSONObject> rooms = ApiServer.rows(srv.table("video_rooms"));
			final String key = order;
			rooms.sort((a, b) -> b.optInt(key) - a.optInt(key));
			JSONArray lives = new JSONArray();
			for (JSONObject r : rooms) {
				lives.put(new JSONObject().put("user_id", r.getInt("user_id")).put("nickname", nickname(srv, r))
						.put("title", r.optString("title")).put("img", r.optString("img")).put("status", r.optInt("status"))
						.put("video_status", r.optInt("video_status")).put("created_at", r.optString("created_at"))
						.put("total_count", r.optInt("total_count")));
			}
			return ApiServer.ok(ApiServer.page(p, lives, "lives"));
		});
		// {user_id} -> the teacher's video room as its viewers and its host see it.
		s.routes.put("/live-video/detail", (p, srv) -> {
			int teacher = ApiServer.num(p, "user_id", 0);
			JSONObject room = srv.find("video_rooms", "user_id", teacher), user = srv.find("users", "user_id", teacher);
			if (room == null && user == null) return ApiServer.fail("直播间不存在");
			JSONObject live = null;
			if (room != null) {
				boolean onAir = room.optInt("video_status") == 1;
				live = new JSONObject().put("equipment", room.optInt("equipment", 2)).put("status", onAir ? 1 : 0)
						.put("video_url", onAir ? room.optString("video_url") : "").put("total_count", room.optInt("total_count"));
			}
			JSONObject host = new JSONObject().put("nickname", user != null ? user.optString("nickname") : nickname(srv, room))
					.put("head_img", user != null ? user.optString("head_img") : room.optString("img"))
					.put("introduction", room != null ? val(room, "introduction") : JSONObject.NULL);
			JSONArray opinions = opinions(srv, currentLive(srv, teacher), Integer.MAX_VALUE);
			JSONArray recent = new JSONArray();
			for (int i = Math.max(0, opinions.length() - 5); i < opinions.length(); i++) recent.put(opinions.get(i));
			int me = srv.currentUserId();
			return ApiServer.ok(new JSONObject().put("live", live == null ? JSONObject.NULL : live).put("user", host)
					.put("attention", me > 0 && follows(srv, me, teacher)).put("max_sn", maxSn(srv, currentLive(srv, teacher)))
					.put("adviser_auth", me == teacher).put("opinions", recent));
		});
		// {user_id, sn, page_size} -> {states, data{count = opinions older than sn, opinion = the newest page_size of them}}.
		s.routes.put("/live-video/up-opinion", (p, srv) -> {
			JSONArray older = opinions(srv, currentLive(srv, ApiServer.num(p, "user_id", 0)), ApiServer.num(p, "sn", 0));
			JSONArray page = new JSONArray();
			for (int i = Math.max(0, older.length() - ApiServer.sizeOf(p, 5)); i < older.length(); i++) page.put(older.get(i));
			return states(1, new JSONObject().put("count", older.length()).put("opinion", page));
		});
		// Broadcasting (the current user is the host): cover and title, open, close.
		s.routes.put("/live-video/get-info", (p, srv) -> {
			JSONObject me = adviser(srv);
			if (me == null) return ApiServer.fail("您还不是投资顾问");
			JSONObject room = srv.find("video_rooms", "user_id", me.getInt("user_id"));
			return ApiServer.ok(new JSONObject().put("img", room == null ? "" : room.optString("img"))
					.put("title", room == null ? "" : room.optString("title")));
		});
		// {img?, title?} -> the room goes on air; data = the publish settings for the streaming SDK (JSON text).
		s.routes.put("/live-video/open", (p, srv) -> {
			JSONObject me = adviser(srv);
			if (me == null) return ApiServer.fail("您还不是投资顾问");
			int uid = me.getInt("user_id");
			JSONObject room = srv.find("video_rooms", "user_id", uid);
			if (room == null) {
				room = new JSONObject().put("user_id", uid).put("introduction", JSONObject.NULL).put("total_count", 0)
						.put("opinion_count", 0).put("comment_count", 0).put("equipment", 2).put("img", "").put("title", "");
				srv.table("video_rooms").put(room);
			}
			if (!ApiServer.str(p, "img").isEmpty()) room.put("img", ApiServer.str(p, "img"));
			if (!ApiServer.str(p, "title").isEmpty()) room.put("title", ApiServer.str(p, "title"));
			if (room.optString("img").isEmpty()) return ApiServer.fail("请上传封面");
			room.put("status", 1).put("video_status", 1).put("created_at", now()).put("video_url", "rtmp://live.example/video/" + uid);
			JSONObject live = currentLive(srv, uid);
			if (live == null || live.getInt("status") == 3) {
				live = srv.insert("lives", "live_id", new JSONObject().put("user_id", uid).put("created_at", now()).put("total_count", 0));
			}
			live.put("title", room.optString("title")).put("status", 1);
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < 16; i++) key.append(Integer.toHexString(srv.random.nextInt(16)));
			JSONObject stream = new JSONObject().put("id", "z1.live." + uid).put("hub", "live").put("title", String.valueOf(uid))
					.put("publishKey", key.toString()).put("publishSecurity", "static")
					.put("hosts", new JSONObject().put("publish", new JSONObject().put("rtmp", "publish.live.example"))
							.put("live", new JSONObject().put("rtmp", "live.example")));
			return ApiServer.ok(stream.toString());
		});
		s.routes.put("/live-video/close", (p, srv) -> {
			JSONObject me = srv.currentUser();
			JSONObject room = me == null ? null : srv.find("video_rooms", "user_id", me.getInt("user_id"));
			if (room == null) return ApiServer.fail("直播间不存在");
			room.put("status", 3).put("video_status", 0);
			JSONObject live = currentLive(srv, me.getInt("user_id"));
			if (live != null) live.put("status", 3);
			return ApiServer.ok("直播已结束");
		});
		// The special video live room: {user_id} -> {url, poster} of its stream.
		s.routes.put("/mobile/live/video", (p, srv) -> {
			JSONObject room = srv.find("video_rooms", "user_id", ApiServer.num(p, "user_id", 0));
			if (room == null) return ApiServer.fail("直播间不存在");
			return ApiServer.ok(new JSONObject().put("url", room.optInt("video_status") == 1 ? room.optString("video_url") : "")
					.put("poster", srv.baseUrl() + "/" + room.optString("img")));
		});
		// {targetid, liveid?, userid?} -> {states, data{live_id, user_id, status, identity, nickname, total_count}};
		// identity 1 = the user is the room's host (may post opinions).
		s.routes.put("/mobile/live/index", (p, srv) -> {
			int target = ApiServer.num(p, "targetid", 0), uid = ApiServer.num(p, "userid", 0);
			JSONObject room = srv.find("video_rooms", "user_id", target), live = currentLive(srv, target);
			if (room == null || live == null) return states(0, "直播间不存在");
			return states(1, new JSONObject().put("live_id", live.getInt("live_id")).put("user_id", target)
					.put("status", live.getInt("status")).put("identity", uid > 0 && uid == target ? 1 : 0).put("nickname", nickname(srv, room))
					.put("total_count", room.optInt("total_count")));
		});
		// {userid = the teacher, liveid, pagesize} -> {states, data{opinion, interact}}: the newest messages of each kind.
		s.routes.put("/mobile/live/message", (p, srv) -> {
			int size = ApiServer.sizeOf(p, 5);
			List<JSONObject> opinion = new ArrayList<>(), interact = new ArrayList<>();
			for (JSONObject m : ApiServer.rows(srv.where("live_messages", "live_id", ApiServer.num(p, "liveid", 0))))
				(m.optInt("type") == 40 ? interact : opinion).add(frame(m));
			return states(1, new JSONObject().put("opinion", last(opinion, size)).put("interact", last(interact, size)));
		});
		s.routes.put("/mobile/live/today-programs", (p, srv) -> {
			JSONObject day = srv.find("video_programs", "user_id", ApiServer.num(p, "user_id", 0));
			if (day == null) return ApiServer.fail("今日暂无节目");
			return ApiServer.ok(new JSONObject().put("course_id", val(day, "course_id")).put("programs", day.getJSONArray("programs")));
		});
		s.routes.put("/mobile/live/guests", (p, srv) -> {
			JSONArray out = new JSONArray();
			for (JSONObject g : ApiServer.rows(srv.where("video_guests", "room_id", ApiServer.num(p, "user_id", 0)))) {
				JSONObject u = srv.find("users", "user_id", g.getInt("user_id"));
				if (u == null) continue;
				out.put(new JSONObject().put("user_id", u.getInt("user_id")).put("nickname", u.optString("nickname"))
						.put("head_img", u.optString("head_img")).put("introduction", val(g, "introduction")));
			}
			return ApiServer.ok(out);
		});

		// ---- following, shared with other screens ----
		share(s, "/attention/adviser", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请登录");
			JSONArray out = new JSONArray();
			for (JSONObject a : ApiServer.rows(srv.where("attentions", "user_id", me.getInt("user_id"))))
				out.put(new JSONObject().put("attention_user_id", a.getInt("attention_user_id")));
			return ApiServer.ok(out);
		});
		share(s, "/attention/add", (p, srv) -> {
			JSONObject me = srv.currentUser();
			int target = ApiServer.num(p, "user_id", 0);
			if (me == null) return ApiServer.fail("请登录");
			if (srv.find("users", "user_id", target) == null) return ApiServer.fail("用户不存在");
			if (target == me.getInt("user_id")) return ApiServer.fail("不能关注自己");
			if (follows(srv, me.getInt("user_id"), target)) return ApiServer.fail("已关注");
			srv.table("attentions").put(new JSONObject().put("user_id", me.getInt("user_id")).put("attention_user_id", target)
					.put("created_at", System.currentTimeMillis() / 1000));
			return ApiServer.ok("关注成功");
		});
	}

	private static void share(ApiServer s, String path, ApiServer.Route route) {
		s.routes.putIfAbsent(path, route);
	}

	/** A stored message as the app parses it. */
	private static JSONObject frame(JSONObject m) throws Exception {
		return new JSONObject().put("cmd", "s").put("type", m.get("type")).put("sn", m.get("sn"))
				.put("item_id", m.get("item_id")).put("user_id", m.get("user_id")).put("data", m.get("data"));
	}

	/** The teacher's live that is not ended (newest), else the newest one, or null. */
	private static JSONObject currentLive(ApiServer s, int teacher) throws Exception {
		JSONObject last = null;
		for (JSONObject l : ApiServer.rows(s.where("lives", "user_id", teacher)))
			if (last == null || l.getInt("status") != 3 || last.getInt("status") == 3) last = l;
		return last;
	}

	private static JSONObject states(int states, Object data) throws Exception {
		return new JSONObject().put("states", states).put("data", data);
	}

	/** The live's opinions (type 21) with sn below before, oldest first. */
	private static JSONArray opinions(ApiServer s, JSONObject live, int before) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject m : ApiServer.rows(live == null ? new JSONArray() : s.where("live_messages", "live_id", live.getInt("live_id"))))
			if (m.optInt("type") == 21 && m.getInt("sn") < before) out.put(frame(m));
		return out;
	}

	private static int maxSn(ApiServer s, JSONObject live) throws Exception {
		int max = 0;
		for (JSONObject m : ApiServer.rows(live == null ? new JSONArray() : s.where("live_messages", "live_id", live.getInt("live_id"))))
			max = Math.max(max, m.getInt("sn"));
		return max;
	}

	private static JSONArray last(List<JSONObject> items, int size) {
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, items.size() - size); i < items.size(); i++) out.put(items.get(i));
		return out;
	}

	private static boolean follows(ApiServer s, int userId, int target) throws Exception {
		for (JSONObject a : ApiServer.rows(s.where("attentions", "user_id", userId)))
			if (a.getInt("attention_user_id") == target) return true;
		return false;
	}

	/** The current user when an adviser (level other than 1), else null. */
	private static JSONObject adviser(ApiServer s) throws Exception {
		JSONObject me = s.currentUser();
		return me != null && me.optInt("level", 1) != 1 ? me : null;
	}

	private static String nickname(ApiServer s, JSONObject room) throws Exception {
		JSONObject u = s.find("users", "user_id", room.getInt("user_id"));
		return u != null ? u.optString("nickname") : room.optString("nickname");
	}

	/** The value, or JSON null when the key is missing (the app reads these keys unconditionally). */
	private static Object val(JSONObject o, String key) throws Exception {
		return o.has(key) ? o.get(key) : JSONObject.NULL;
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
