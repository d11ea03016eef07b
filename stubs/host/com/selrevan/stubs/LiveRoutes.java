// Stand-in for the text live rooms' part of the app's own HTTP API (the real server can't be had here):
// a teacher's room with its opinions and interactions, older messages, sending, picture upload, gifts and
// gold, the teacher's past rooms and the room's poll (/lp), computed from ApiServer's store.
// Tables: lives {live_id, user_id (the teacher), title, status 1 live / 2 away / 3 ended, created_at, total_count},
// live_messages {sn, live_id, type 1 gift / 21 opinion / 40 interaction, item_id, user_id (sender), data},
// gifts {gift_id, gift_name, price, img}; gold is users.money. Each message stored is also pushed to the
// room's open sockets (RoomSocket). Replies: status 0 = failure with the message in data.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class LiveRoutes {
	/** Messages of each tab that a room opens with (the newest, oldest first). */
	static final int FIRST_MESSAGES = 5;

	static void install(ApiServer s) {
		// {user_id = teacher, token} -> the teacher's current room (identity 1 for its teacher); each visit counts.
		s.routes.put("/live/detail", (p, srv) -> {
			JSONObject live = currentLive(srv, ApiServer.num(p, "user_id", 0));
			if (live == null) return ApiServer.fail("该老师暂无直播");
			live.put("total_count", live.optInt("total_count") + 1);
			return room(srv, live);
		});
		// {user_id, live_id, token} -> that (past) room.
		s.routes.put("/live/history", (p, srv) -> {
			JSONObject live = srv.find("lives", "live_id", ApiServer.num(p, "live_id", 0));
			if (live == null) return ApiServer.fail("直播不存在");
			return room(srv, live);
		});
		// {user_id, live_id, sn, page_size} -> the page_size messages before sn, and how many are before sn.
		s.routes.put("/live/up-opinion", (p, srv) -> older(srv, p, false, "opinions"));
		s.routes.put("/live/up-interaction", (p, srv) -> older(srv, p, true, "interactions"));
		// {token, content, target_id} -> an opinion in the target's room, by the room's teacher only.
		s.routes.put("/live/send-opinion", (p, srv) -> {
			JSONObject u = srv.currentUser(), live = currentLive(srv, ApiServer.num(p, "target_id", 0));
			String content = ApiServer.str(p, "content");
			if (u == null) return ApiServer.fail("请登录");
			if (live == null || live.getInt("status") == 3) return ApiServer.fail("直播已结束");
			if (live.getInt("user_id") != u.getInt("user_id")) return ApiServer.fail("只有老师可以发表观点");
			if (content.isEmpty()) return ApiServer.fail("请输入内容");
			store(srv, live, 21, 0, u, new JSONObject().put("head_img", u.optString("head_img")).put("content", content));
			return ApiServer.ok("发送成功");
		});
		// {token, content, target_id, reply_id} -> an interaction in the target's room, quoting reply_id when given.
		s.routes.put("/live/send-interaction", (p, srv) -> {
			JSONObject u = srv.currentUser(), live = currentLive(srv, ApiServer.num(p, "target_id", 0));
			String content = ApiServer.str(p, "content");
			if (u == null) return ApiServer.fail("请登录");
			if (live == null || live.getInt("status") == 3) return ApiServer.fail("直播已结束");
			if (content.isEmpty()) return ApiServer.fail("请输入内容");
			Object original = JSONObject.NULL;
			JSONObject replied = srv.find("live_messages", "sn", ApiServer.num(p, "reply_id", 0));
			if (replied != null && replied.getInt("type") == 40 && replied.getInt("live_id") == live.getInt("live_id")) {
				JSONObject d = replied.getJSONObject("data");
				original = new JSONObject().put("nickname", d.getString("nickname")).put("content", d.getString("content"));
			}
			store(srv, live, 40, 0, u, new JSONObject().put("nickname", u.getString("nickname"))
					.put("head_img", u.optString("head_img")).put("content", content).put("original", original));
			return ApiServer.ok("发送成功");
		});
		s.routes.put("/gift", (p, srv) -> ApiServer.ok(srv.table("gifts")));
		// {token} -> the current user's gold.
		s.routes.put("/user/account-money", (p, srv) -> {
			JSONObject u = srv.currentUser();
			return u == null ? ApiServer.fail("请登录") : ApiServer.ok(u.optInt("money"));
		});
		// {token, seller_id, item_id = gift, item_type, price, item_count} -> pays the gift in gold (status 10) and
		// shows it in the seller's room.
		s.routes.put("/pay/account", (p, srv) -> {
			JSONObject u = srv.currentUser(), gift = srv.find("gifts", "gift_id", ApiServer.num(p, "item_id", 0));
			JSONObject seller = srv.find("users", "user_id", ApiServer.num(p, "seller_id", 0));
			int count = Math.max(1, ApiServer.num(p, "item_count", 1));
			if (u == null) return ApiServer.fail("请登录");
			if (gift == null || seller == null) return ApiServer.fail("礼物不存在");
			int cost = gift.getInt("price") * count;
			if (u.optInt("money") < cost) return ApiServer.fail("金币不足");
			u.put("money", u.optInt("money") - cost);
			JSONObject live = currentLive(srv, seller.getInt("user_id"));
			if (live != null) {
				store(srv, live, 1, gift.getInt("gift_id"), u, new JSONObject().put("nickname", u.getString("nickname"))
						.put("seller", new JSONObject().put("nickname", seller.getString("nickname")))
						.put("item_name", gift.getString("gift_name")).put("item_img", gift.getString("img")).put("item_count", count));
			}
			return ApiServer.reply(10, "赠送成功");
		});
		// {user_id, page, page_size} -> the teacher's ended rooms, newest first.
		s.routes.put("/live/histories", (p, srv) -> {
			JSONArray lives = srv.where("lives", "user_id", ApiServer.num(p, "user_id", 0)), past = new JSONArray();
			for (int i = lives.length() - 1; i >= 0; i--) {
				JSONObject l = lives.getJSONObject(i);
				if (l.getInt("status") == 3) past.put(new JSONObject().put("live_id", l.get("live_id")).put("title", l.get("title"))
						.put("created_at", l.get("created_at")).put("user_id", l.get("user_id")));
			}
			// live: the teacher's room not yet ended (the teacher's home page shows it above the list), else false.
			JSONObject now = currentLive(srv, ApiServer.num(p, "user_id", 0));
			Object live = now == null || now.getInt("status") == 3 ? false : new JSONObject().put("title", now.get("title"))
					.put("total_count", String.valueOf(now.opt("total_count"))).put("user_id", now.get("user_id"));
			return ApiServer.ok(ApiServer.page(p, past, "historys").put("live", live));
		});
		// The room's poll: {sn, u, l = teacher} -> frames of the teacher's current room from sn on, or null.
		s.routes.put("/lp", (p, srv) -> {
			JSONObject live = currentLive(srv, ApiServer.num(p, "l", 0));
			JSONArray out = live == null ? new JSONArray() : framesAfter(srv, live, ApiServer.num(p, "sn", 0) - 1);
			return ApiServer.ok(out.length() == 0 ? null : out);
		});
	}

	/** The teacher's room that is not ended (newest), else the newest one, or null. */
	static JSONObject currentLive(ApiServer s, int teacher) throws Exception {
		JSONArray lives = s.where("lives", "user_id", teacher);
		JSONObject last = null;
		for (int i = 0; i < lives.length(); i++) {
			JSONObject l = lives.getJSONObject(i);
			if (last == null || l.getInt("status") != 3 || last.getInt("status") == 3) last = l;
		}
		return last;
	}

	/** A stored message as the app parses it: {cmd "s", type, sn, item_id, data}. */
	static JSONObject frame(JSONObject m) throws Exception {
		return new JSONObject().put("cmd", "s").put("type", m.get("type")).put("sn", m.get("sn"))
				.put("item_id", m.get("item_id")).put("data", m.get("data"));
	}

	/** Frames of the room's messages with sn above the given one, oldest first. */
	static JSONArray framesAfter(ApiServer s, JSONObject live, int sn) throws Exception {
		JSONArray all = s.where("live_messages", "live_id", live.get("live_id")), out = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("sn") > sn) out.put(frame(all.getJSONObject(i)));
		return out;
	}

	private static JSONObject room(ApiServer s, JSONObject live) throws Exception {
		JSONObject u = s.currentUser(), owner = s.find("users", "user_id", live.get("user_id"));
		Object identity = u == null ? JSONObject.NULL : u.getInt("user_id") == live.getInt("user_id") ? 1 : 0;
		JSONObject head = new JSONObject().put("live_id", live.get("live_id")).put("user_id", live.get("user_id"))
				.put("title", live.get("title")).put("status", live.get("status")).put("total_count", live.optInt("total_count"))
				.put("nickname", owner.getString("nickname")).put("head_img", owner.optString("head_img")).put("identity", identity);
		return ApiServer.ok(new JSONObject().put("live", head)
				.put("opinions", last(tab(s, live, false, Integer.MAX_VALUE), FIRST_MESSAGES))
				.put("interactions", last(tab(s, live, true, Integer.MAX_VALUE), FIRST_MESSAGES)));
	}

	private static JSONObject older(ApiServer s, Map<String, String> p, boolean interactions, String key) throws Exception {
		JSONObject live = s.find("lives", "live_id", ApiServer.num(p, "live_id", 0));
		if (live == null) return ApiServer.fail("直播不存在");
		JSONArray before = tab(s, live, interactions, ApiServer.num(p, "sn", 0));
		return ApiServer.ok(new JSONObject().put("total_count", before.length()).put(key, last(before, ApiServer.sizeOf(p, FIRST_MESSAGES))));
	}

	/** Frames of one tab (interactions = type 40, opinions = the rest) with sn below the given one, oldest first. */
	private static JSONArray tab(ApiServer s, JSONObject live, boolean interactions, int belowSn) throws Exception {
		JSONArray all = s.where("live_messages", "live_id", live.get("live_id")), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if ((m.getInt("type") == 40) == interactions && m.getInt("sn") < belowSn) out.put(frame(m));
		}
		return out;
	}

	private static JSONArray last(JSONArray a, int n) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, a.length() - n); i < a.length(); i++) out.put(a.get(i));
		return out;
	}

	/** Stores a message in the room (sn = next number, item_id = the gift or, for chat, the sn) and pushes it. */
	private static void store(ApiServer s, JSONObject live, int type, int itemId, JSONObject sender, JSONObject data) throws Exception {
		data.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
		JSONObject m = s.insert("live_messages", "sn", new JSONObject().put("live_id", live.get("live_id")).put("type", type)
				.put("user_id", sender.get("user_id")).put("data", data));
		m.put("item_id", itemId > 0 ? itemId : m.getInt("sn"));
		RoomSocket.push(s, live.getInt("user_id"), frame(m));
	}
}
