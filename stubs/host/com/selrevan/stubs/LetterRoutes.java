// Stand-in for the letters part of the app's own HTTP API (the real server can't be had here): the inbox, private
// messages, notices, contacts; computed from ApiServer's store. Table "letters": {sn, type (0 notice, 30 Q&A,
// 100 private), user_id (sender, 0 = system), target_id, content, created_at (s), read, hidden (user ids)};
// table "attentions": {user_id follows attention_user_id}. Every letter stored is pushed through PushBroker to
// csj/<user id>/<type> of its target (and of its sender for private ones), as {type, data, sn, user_id, target_id}.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LetterRoutes {
	static void install(ApiServer s) {
		// {token} -> the current user's conversations: the notice row, the Q&A row, then peers, latest first.
		s.routes.put("/message/recent", (p, srv) -> {
			int me = srv.currentUserId();
			Map<String, JSONObject> rows = new LinkedHashMap<>();
			List<JSONObject> mine = mine(srv, me);
			for (int i = mine.size() - 1; i >= 0; i--) {
				JSONObject l = mine.get(i);
				int type = l.getInt("type"), peer = peerOf(l, me);
				String key = type == 100 ? "100/" + peer : String.valueOf(type);
				JSONObject row = rows.get(key);
				if (row == null) {
					JSONObject u = srv.find("users", "user_id", peer);
					row = new JSONObject().put("type", type).put("sn", l.getInt("sn")).put("count", 0)
							.put("content", l.getString("content")).put("created_at", l.getLong("created_at"))
							.put("user_id", peer).put("nickname", u == null ? "" : u.getString("nickname"))
							.put("head_img", u == null ? "" : u.getString("head_img"));
					rows.put(key, row);
				}
				if (l.getInt("target_id") == me && !l.getBoolean("read")) row.put("count", row.getInt("count") + 1);
			}
			JSONArray out = new JSONArray();
			for (String key : new String[]{"0", "30"}) if (rows.containsKey(key)) out.put(rows.remove(key));
			for (JSONObject row : rows.values()) out.put(row);
			return ApiServer.ok(out);
		});
		// {target_id, type}: 100 marks read what target_id sent the current user; 0/30 all of that type to them.
		s.routes.put("/message/read", (p, srv) -> {
			int me = srv.currentUserId(), type = ApiServer.num(p, "type", -1), from = ApiServer.num(p, "target_id", 0);
			for (JSONObject l : mine(srv, me))
				if (l.getInt("type") == type && l.getInt("target_id") == me && (type != 100 || l.getInt("user_id") == from))
					l.put("read", true);
			return ApiServer.ok("");
		});
		// {sn} -> hides the current user's conversation holding that letter (until a new letter comes).
		s.routes.put("/message/hide", (p, srv) -> {
			int me = srv.currentUserId();
			JSONObject hit = null;
			for (JSONObject l : mine(srv, me)) if (l.getInt("sn") == ApiServer.num(p, "sn", 0)) hit = l;
			if (hit == null) return ApiServer.fail("会话不存在");
			for (JSONObject l : mine(srv, me))
				if (l.getInt("type") == hit.getInt("type") && peerOf(l, me) == peerOf(hit, me)) l.getJSONArray("hidden").put(me);
			return ApiServer.ok("");
		});
		// {user_id = peer, page, page_size} -> letters with the peer, newest page first, each page oldest first.
		s.routes.put("/message/user-msg", (p, srv) -> {
			int me = srv.currentUserId(), peer = ApiServer.num(p, "user_id", 0);
			JSONArray all = new JSONArray();
			JSONArray t = srv.table("letters");
			for (int i = t.length() - 1; i >= 0; i--) {
				JSONObject l = t.getJSONObject(i);
				if (l.getInt("type") == 100 && peerOf(l, me) == peer && (l.getInt("user_id") == me || l.getInt("target_id") == me))
					all.put(l);
			}
			JSONArray page = ApiServer.slice(p, all), out = new JSONArray();
			for (int i = page.length() - 1; i >= 0; i--) out.put(row(srv, page.getJSONObject(i)));
			return ApiServer.ok(out);
		});
		// {user_id = peer, content} -> a private letter from the current user.
		s.routes.put("/message/send", (p, srv) -> {
			int me = srv.currentUserId(), peer = ApiServer.num(p, "user_id", 0);
			if (me == 0) return ApiServer.fail("请登录");
			if (peer == me || srv.find("users", "user_id", peer) == null) return ApiServer.fail("用户不存在");
			if (ApiServer.str(p, "content").isEmpty()) return ApiServer.fail("请输入内容");
			letter(srv, 100, me, peer, ApiServer.str(p, "content"));
			return ApiServer.ok("发送成功");
		});
		// {page, page_size} -> the current user's notices, newest first; data as text {msg: [...]}.
		s.routes.put("/msg-system/all", (p, srv) -> {
			int me = srv.currentUserId();
			JSONArray all = new JSONArray();
			List<JSONObject> mine = mine(srv, me);
			for (int i = mine.size() - 1; i >= 0; i--)
				if (mine.get(i).getInt("type") == 0) all.put(new JSONObject().put("content", mine.get(i).getString("content"))
						.put("created_at", mine.get(i).getLong("created_at")));
			return ApiServer.ok(ApiServer.page(p, all, "msg").toString());
		});
		// {nickname} -> other users whose nickname holds it.
		s.routes.put("/attention/search", (p, srv) -> {
			String name = ApiServer.str(p, "nickname");
			JSONArray users = srv.table("users"), out = new JSONArray();
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (!name.isEmpty() && u.getString("nickname").contains(name) && u.getInt("user_id") != srv.currentUserId())
					out.put(person(u));
			}
			return ApiServer.ok(out);
		});
		// {page, page_size} -> who follows the current user / whom they follow; data as text {fans|attentions: [...]}.
		s.routes.put("/user/fans", (p, srv) -> ApiServer.ok(ApiServer.page(p, people(srv, "attention_user_id", "user_id"), "fans").toString()));
		s.routes.put("/user/attentions", (p, srv) -> ApiServer.ok(ApiServer.page(p, people(srv, "user_id", "attention_user_id"), "attentions").toString()));
	}

	/** Stores a letter (type 0 notice with from = 0, 30 Q&A, 100 private) and pushes it; returns it. */
	public static JSONObject letter(ApiServer s, int type, int from, int to, String content) throws Exception {
		JSONObject l = s.insert("letters", "sn", new JSONObject().put("type", type).put("user_id", from).put("target_id", to)
				.put("content", content).put("created_at", System.currentTimeMillis() / 1000).put("read", false)
				.put("hidden", new JSONArray()));
		JSONObject sender = s.find("users", "user_id", from), target = s.find("users", "user_id", to);
		JSONObject data = new JSONObject().put("content", content).put("created_at", l.getLong("created_at"));
		if (type == 100) {
			data.put("nickname", sender.getString("nickname")).put("head_img", sender.getString("head_img"))
					.put("target_user", person(target));
		}
		String msg = new JSONObject().put("type", type).put("data", data.toString()).put("sn", l.getInt("sn"))
				.put("user_id", from).put("target_id", to).toString();
		PushBroker.publish("csj/" + to + "/" + type, msg);
		if (type == 100) PushBroker.publish("csj/" + from + "/" + type, msg);
		return l;
	}

	/** The user's letters (received, or private ones sent; not hidden by them), oldest first. */
	private static List<JSONObject> mine(ApiServer s, int me) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray t = s.table("letters");
		for (int i = 0; me != 0 && i < t.length(); i++) {
			JSONObject l = t.getJSONObject(i);
			boolean hidden = false;
			for (int j = 0; j < l.getJSONArray("hidden").length(); j++) hidden |= l.getJSONArray("hidden").getInt(j) == me;
			if ((l.getInt("target_id") == me || l.getInt("type") == 100 && l.getInt("user_id") == me) && !hidden) out.add(l);
		}
		return out;
	}

	private static int peerOf(JSONObject l, int me) throws Exception {
		return l.getInt("user_id") == me ? l.getInt("target_id") : l.getInt("user_id");
	}

	/** A chat row: {user_id, sn, data: text {created_at, head_img, content}}. */
	private static JSONObject row(ApiServer s, JSONObject l) throws Exception {
		JSONObject u = s.find("users", "user_id", l.getInt("user_id"));
		return new JSONObject().put("user_id", l.getInt("user_id")).put("sn", l.getInt("sn")).put("data", new JSONObject()
				.put("created_at", l.getLong("created_at")).put("head_img", u.getString("head_img")).put("content", l.getString("content")).toString());
	}

	private static JSONObject person(JSONObject u) throws Exception {
		return new JSONObject().put("user_id", u.getInt("user_id")).put("nickname", u.getString("nickname")).put("head_img", u.getString("head_img"));
	}

	/** Users on the `other` side of the current user's attentions where `mine` is them. */
	private static JSONArray people(ApiServer s, String mine, String other) throws Exception {
		JSONArray a = s.where("attentions", mine, s.currentUserId()), out = new JSONArray();
		for (int i = 0; i < a.length(); i++) out.put(person(s.find("users", "user_id", a.getJSONObject(i).getInt(other))));
		return out;
	}
}
