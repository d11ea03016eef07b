// Stand-in for the home tab's part of the app's own HTTP API (the real server can't be had here): the home feed
// (/home/elect), hot and fire lives, recommended and searched advisers, the live rankings and the people, question
// and gift rankings, computed from ApiServer's store:
//   ads {ad_id, img, url (a link, or a teacher's user_id)}; users (level 1 ordinary, else adviser), columns {user_id,
//   introduce, honor}; lives {live_id, user_id, title, status (3 ended), total_count} and live_messages (type 1 gift
//   with data.item_count, 21 opinion, 40 interaction); video_rooms (nickname of a teacher with no user record);
//   articles; courses and periods; stock_indices; attentions {user_id, attention_user_id}; questions {target_id};
//   answers {user_id}; orders {seller_id, item_type 1 gift, item_count, status 30 done}.
// Following itself (/attention/add, /attention/adviser) is served by the routes classes that share it.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HomeRoutes {
	static void install(ApiServer s) {
		// -> data = text of {advertising, articles (by praise), lives (by viewers), videos (by clicks), stocks (indices)}.
		s.routes.put("/home/elect", (p, srv) -> {
			JSONArray ads = new JSONArray(), articles = new JSONArray(), videos = new JSONArray(), stocks = new JSONArray();
			for (JSONObject a : ApiServer.rows(srv.table("ads"))) ads.put(new JSONObject().put("url", a.getString("url")).put("img", a.optString("img")));
			List<JSONObject> arts = new ArrayList<>();
			for (JSONObject a : ApiServer.rows(srv.table("articles")))
				if (a.optInt("status") == 1 && "0".equals(a.optString("permissions"))) arts.add(a);
			arts.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("praise")).reversed());
			for (JSONObject a : arts.subList(0, Math.min(4, arts.size()))) {
				JSONObject u = srv.find("users", "user_id", a.getInt("user_id"));
				articles.put(new JSONObject().put("article_id", a.getInt("article_id")).put("title", a.optString("title"))
						.put("praise", a.optInt("praise")).put("created_at", a.getLong("created_at"))
						.put("nickname", u == null ? "" : u.optString("nickname")).put("head_img", u == null ? "" : u.optString("head_img")));
			}
			List<JSONObject> courses = ApiServer.rows(srv.table("courses"));
			courses.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("click_count")).reversed());
			for (JSONObject c : courses.subList(0, Math.min(4, courses.size()))) {
				JSONObject u = srv.find("users", "user_id", c.getInt("user_id"));
				String url = "";
				for (JSONObject x : ApiServer.rows(srv.where("periods", "course_id", c.getInt("course_id"))))
					if (url.isEmpty() && "1".equals(x.optString("item_type"))) url = x.optString("url");
				videos.put(new JSONObject().put("course_id", c.getInt("course_id"))
						.put("data", new JSONObject().put("title", c.getString("course_name")).put("summary", c.optString("introduce"))
								.put("nickname", u == null ? "" : u.optString("nickname")).put("head_img", u == null ? "" : u.optString("head_img")).toString())
						.put("vod", new JSONObject().put("img", c.optString("img")).put("url", url).toString()));
			}
			for (JSONObject q : ApiServer.rows(srv.table("stock_indices"))) stocks.put(new JSONObject().put("type", q.getString("type")).put("code", q.getString("code")));
			return ApiServer.ok(new JSONObject().put("advertising", ads).put("articles", articles)
					.put("lives", ApiServer.first(liveRows(srv, "total_count"), 3)).put("videos", videos).put("stocks", stocks).toString());
		});
		// -> data = text of {hots: rooms on air, most viewers first}.
		s.routes.put("/live/hot", (p, srv) -> ApiServer.ok(new JSONObject().put("hots", liveRows(srv, "total_count")).toString()));
		// Advisers by fans with their room. Paged (page, page_size) -> data = [advisers]; unpaged -> data = text of
		// {fires: those of them on air}.
		s.routes.put("/live/fire", (p, srv) -> {
			JSONArray all = advisers(srv, null);
			if (p.containsKey("page")) return ApiServer.ok(ApiServer.slice(p, all));
			JSONArray fires = new JSONArray();
			for (JSONObject a : ApiServer.rows(all)) if (a.has("title")) fires.put(a);
			return ApiServer.ok(new JSONObject().put("fires", fires).toString());
		});
		// {page_size} -> data = [advisers], most fans first.
		s.routes.put("/live/elect", (p, srv) -> ApiServer.ok(ApiServer.slice(p, advisers(srv, null))));
		// {name, page, page_size} -> data = text of {live: advisers whose nickname holds name}.
		s.routes.put("/live/search", (p, srv) ->
				ApiServer.ok(new JSONObject().put("live", ApiServer.slice(p, advisers(srv, ApiServer.str(p, "name")))).toString()));
		// {pageindex, pagesize, type 1 viewers / 2 opinions / 3 interactions} -> {states, data = text of {count, live}}.
		s.routes.put("/mobile/ranking/live", (p, srv) -> {
			int type = ApiServer.num(p, "type", 1);
			JSONArray rows = liveRows(srv, type == 2 ? "opinion_count" : type == 3 ? "comment_count" : "total_count");
			return new JSONObject().put("states", 1)
					.put("data", new JSONObject().put("count", rows.length()).put("live", ApiServer.slice(p, rows)).toString());
		});
		// {page, page_size} -> {users: advisers by answers given, show = that count}.
		s.routes.put("/user/question-ranking", (p, srv) -> ranking(srv, p, "show"));
		// {page, page_size} -> {users: advisers by gifts received, counts = that count}.
		s.routes.put("/user/gift-ranking", (p, srv) -> ranking(srv, p, "counts"));
		// {page, pageSize} -> {users: advisers by fans}.
		s.routes.put("/user/fire-ranking", (p, srv) -> ApiServer.ok(new JSONObject().put("users", ApiServer.slice(p, advisers(srv, null)))));
	}

	/** Advisers (nickname holding name, when given), most fans first: the people ranking's row with the room's title and viewers. */
	private static JSONArray advisers(ApiServer s, String name) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : ApiServer.rows(s.table("users"))) {
			if (u.optInt("level", 1) == 1 || name != null && (name.isEmpty() || !u.optString("nickname").contains(name))) continue;
			int id = u.getInt("user_id"), likes = 0;
			for (JSONObject a : ApiServer.rows(s.where("articles", "user_id", id))) likes += a.optInt("praise");
			JSONObject c = s.find("columns", "user_id", id);
			JSONObject row = new JSONObject().put("user_id", id).put("nickname", u.optString("nickname")).put("head_img", u.optString("head_img"))
					.put("honor", c == null ? "" : c.optString("honor")).put("label", c == null ? "" : c.optString("introduce"))
					.put("fans", s.where("attentions", "attention_user_id", id).length()).put("like", likes)
					.put("question_count", s.where("questions", "target_id", id).length());
			JSONObject live = onAir(s, id);
			if (live != null) row.put("title", live.optString("title")).put("total_count", live.optInt("total_count"));
			out.add(row);
		}
		out.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("fans")).reversed());
		return new JSONArray(out);
	}

	/** The rooms on air (one a teacher), the most of key first, with their teacher's name and avatar. */
	private static JSONArray liveRows(ApiServer s, String key) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject l : ApiServer.rows(s.table("lives"))) {
			int teacher = l.getInt("user_id");
			if (onAir(s, teacher) != l) continue;
			JSONObject u = s.find("users", "user_id", teacher), room = s.find("video_rooms", "user_id", teacher);
			out.add(new JSONObject().put("user_id", teacher).put("title", l.optString("title")).put("total_count", l.optInt("total_count"))
					.put("nickname", u != null ? u.optString("nickname") : room != null ? room.optString("nickname") : "")
					.put("head_img", u != null ? u.optString("head_img") : "")
					.put("opinion_count", messages(s, l, 21)).put("comment_count", messages(s, l, 40)));
		}
		out.sort(Comparator.comparingInt((JSONObject r) -> r.optInt(key)).reversed());
		return new JSONArray(out);
	}

	/** The teacher's newest room that is not ended, or null. */
	private static JSONObject onAir(ApiServer s, int teacher) throws Exception {
		JSONObject last = null;
		for (JSONObject l : ApiServer.rows(s.where("lives", "user_id", teacher))) if (l.optInt("status") != 3) last = l;
		return last;
	}

	private static int messages(ApiServer s, JSONObject live, int type) throws Exception {
		int n = 0;
		for (JSONObject m : ApiServer.rows(s.where("live_messages", "live_id", live.get("live_id")))) if (m.getInt("type") == type) n++;
		return n;
	}

	/** Advisers by answers given (key "show") or gifts received (key "counts"), most first. */
	private static JSONObject ranking(ApiServer s, Map<String, String> p, String key) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : ApiServer.rows(s.table("users"))) {
			if (u.optInt("level", 1) == 1) continue;
			int id = u.getInt("user_id"), n = 0;
			if (key.equals("show")) {
				n = s.where("answers", "user_id", id).length();
			} else {
				for (JSONObject o : ApiServer.rows(s.where("orders", "seller_id", id)))
					if (o.optInt("item_type") == 1 && o.optInt("status") == 30) n += o.optInt("item_count", 1);
				for (JSONObject l : ApiServer.rows(s.where("lives", "user_id", id)))
					for (JSONObject m : ApiServer.rows(s.where("live_messages", "live_id", l.get("live_id"))))
						if (m.getInt("type") == 1) n += m.getJSONObject("data").optInt("item_count", 1);
			}
			out.add(new JSONObject().put("user_id", id).put("nickname", u.optString("nickname")).put("head_img", u.optString("head_img")).put(key, n));
		}
		out.sort(Comparator.comparingInt((JSONObject r) -> r.optInt(key)).reversed());
		return ApiServer.ok(new JSONObject().put("users", ApiServer.slice(p, new JSONArray(out))));
	}
}
