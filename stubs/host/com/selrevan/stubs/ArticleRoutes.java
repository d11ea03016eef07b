// Stand-in for the article part of the app's own HTTP API (the real server can't be had here):
// the article front page, article lists by kind, columnists, subjects, click ranking, a user's articles,
// article detail and its web page, praise, my articles, article types, picture upload and saving an article,
// computed from ApiServer's store. Replies: status 1 = success (article/ and user/ article screens read 1),
// 0 = failure with the message in data.
// Store: articles {article_id, user_id, type 1..3, title, content, summary, label, permissions "0" public /
// "1" private, status 1 published / 0 draft, clicks, praise, created_at (s)}, article_types {type_id, name},
// article_praises {user_id, article_id}, columns {user_id, introduce, honor}, subjects {subject_id, title, img, url},
// images {image_id, user_id, name, size}.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ArticleRoutes {
	static void install(ApiServer s) {
		// {subject_size, article_size} -> newest subjects and the most praised public articles.
		s.routes.put("/article/elect", (p, srv) -> {
			JSONArray subjects = ApiServer.first(subjectRows(srv), ApiServer.num(p, "subject_size", 5));
			List<JSONObject> list = published(srv, null, null);
			list.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("praise")).reversed());
			JSONArray articles = new JSONArray();
			for (JSONObject a : list) articles.put(row(srv, a));
			return ApiServer.ok(new JSONObject().put("subjects", subjects)
					.put("articles", ApiServer.first(articles, ApiServer.num(p, "article_size", 6))));
		});
		// {type, page, page_size} -> public articles of that type, newest first.
		s.routes.put("/article", (p, srv) -> {
			JSONArray out = new JSONArray();
			for (JSONObject a : published(srv, "type", ApiServer.str(p, "type"))) out.put(row(srv, a));
			return ApiServer.ok(ApiServer.page(p, out, "articles"));
		});
		// {user_id, page, page_size} -> that user's public articles, newest first.
		s.routes.put("/article/list", (p, srv) -> {
			JSONArray out = new JSONArray();
			for (JSONObject a : published(srv, "user_id", ApiServer.str(p, "user_id"))) out.put(row(srv, a));
			return ApiServer.ok(ApiServer.page(p, out, "articles"));
		});
		// {page, page_size} -> public articles by clicks, most first.
		s.routes.put("/article/click-ranking", (p, srv) -> {
			List<JSONObject> list = published(srv, null, null);
			list.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("clicks")).reversed());
			JSONArray out = new JSONArray();
			for (JSONObject a : list) out.put(row(srv, a));
			return ApiServer.ok(ApiServer.page(p, out, "articles"));
		});
		// {page, page_size} -> columnists.
		s.routes.put("/column", (p, srv) -> {
			JSONArray cols = srv.table("columns"), out = new JSONArray();
			for (int i = 0; i < cols.length(); i++) {
				JSONObject c = cols.getJSONObject(i), u = srv.find("users", "user_id", c.getInt("user_id"));
				if (u == null) continue;
				out.put(new JSONObject().put("user_id", c.getInt("user_id")).put("nickname", u.optString("nickname"))
						.put("head_img", u.optString("head_img")).put("introduce", c.optString("introduce")));
			}
			return ApiServer.ok(ApiServer.page(p, out, "columns"));
		});
		// {pageindex, pagesize} -> subjects, newest first.
		s.routes.put("/subject", (p, srv) -> ApiServer.ok(ApiServer.page(p, subjectRows(srv), "subjects")));
		// {article_id, [token]} -> header of an article its reader may see; counts a click; is_praise for the current user.
		s.routes.put("/article/detail", (p, srv) -> {
			JSONObject a = readable(srv, ApiServer.str(p, "article_id"));
			if (a == null) return ApiServer.fail("文章不存在");
			a.put("clicks", a.optInt("clicks") + 1);
			JSONObject u = srv.find("users", "user_id", a.getInt("user_id"));
			JSONObject me = srv.currentUser();
			return ApiServer.ok(new JSONObject().put("article_id", a.getInt("article_id")).put("title", a.optString("title"))
					.put("user_name", u == null ? "" : u.optString("nickname")).put("head_img", u == null ? "" : u.optString("head_img"))
					.put("honor", honor(srv, a.getInt("user_id"))).put("created_at", a.getLong("created_at"))
					.put("praise", a.optInt("praise")).put("is_praise", me != null && praiseOf(srv, me.getInt("user_id"), a.getInt("article_id")) != null ? "1" : "0"));
		});
		// {article_id, width} -> the article body as a web page.
		s.routes.put("/article/detail-html", (p, srv) -> {
			JSONObject a = readable(srv, ApiServer.str(p, "article_id"));
			String body = a == null ? "<p>文章不存在</p>" : "<h3>" + a.optString("title") + "</h3>" + a.optString("content");
			return "<html><head><meta charset=\"utf-8\"><style>body{max-width:" + ApiServer.num(p, "width", 360)
					+ "px}img{max-width:100%}</style></head><body>" + body + "</body></html>";
		});
		// {token, item_id} -> toggles the current user's praise: data "1" praised, "-1" praise taken back.
		s.routes.put("/article/praise", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请先登录");
			JSONObject a = readable(srv, ApiServer.str(p, "item_id"));
			if (a == null) return ApiServer.fail("文章不存在");
			JSONObject mine = praiseOf(srv, me.getInt("user_id"), a.getInt("article_id"));
			JSONArray praises = srv.table("article_praises");
			if (mine == null) {
				praises.put(new JSONObject().put("user_id", me.getInt("user_id")).put("article_id", a.getInt("article_id")));
				a.put("praise", a.optInt("praise") + 1);
				return ApiServer.ok("1");
			}
			for (int i = 0; i < praises.length(); i++) if (praises.get(i) == mine) praises.remove(i);
			a.put("praise", Math.max(0, a.optInt("praise") - 1));
			return ApiServer.ok("-1");
		});
		// {token, status 1 published / 0 drafts, page, page_size} -> the current user's articles, newest first.
		s.routes.put("/article/my-creates", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请先登录");
			JSONArray out = new JSONArray();
			for (JSONObject a : sorted(srv.where("articles", "user_id", me.getInt("user_id")))) {
				if (!String.valueOf(a.optInt("status")).equals(ApiServer.str(p, "status"))) continue;
				out.put(row(srv, a).put("user_name", me.optString("nickname")).put("permissions", a.optString("permissions"))
						.put("type", a.optInt("type")).put("label", a.optString("label")));
			}
			return ApiServer.ok(ApiServer.page(p, out, "articles"));
		});
		// -> the article types [{type_id, name}].
		s.routes.put("/article/types", (p, srv) -> ApiServer.ok(srv.table("article_types")));
		// multipart {filedata, token} -> keeps the picture for the current user; data = its stored name.
		s.routes.put("/upload/img", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请先登录");
			byte[] file = srv.uploads.get(ApiServer.str(p, "filedata"));
			if (file == null || file.length == 0) return ApiServer.fail("请选择图片");
			int id = srv.nextId("images", "image_id");
			return ApiServer.ok(srv.insert("images", "image_id", new JSONObject().put("user_id", me.getInt("user_id"))
					.put("name", "upload/" + me.getInt("user_id") + "/" + id + ".jpg").put("size", file.length)).getString("name"));
		});
		// {token, title, status, type (type name), permissions, lebel, [article_id], content} -> adds the adviser's
		// article, or updates their own article_id.
		s.routes.put("/article/save", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请先登录");
			if (me.optInt("level", 1) == 1) return ApiServer.fail("只有投顾可以发表文章");
			String title = ApiServer.str(p, "title"), content = ApiServer.str(p, "content");
			JSONObject type = srv.find("article_types", "name", ApiServer.str(p, "type"));
			if (title.isEmpty()) return ApiServer.fail("请输入博文标题");
			if (type == null) return ApiServer.fail("请选择博文类型");
			if (content.isEmpty()) return ApiServer.fail("请输入博文内容");
			JSONObject a;
			if (!ApiServer.str(p, "article_id").isEmpty()) {
				a = srv.find("articles", "article_id", ApiServer.str(p, "article_id"));
				if (a == null || a.getInt("user_id") != me.getInt("user_id")) return ApiServer.fail("文章不存在");
			} else {
				a = srv.insert("articles", "article_id", new JSONObject().put("user_id", me.getInt("user_id"))
						.put("clicks", 0).put("praise", 0).put("created_at", System.currentTimeMillis() / 1000));
			}
			String text = content.replaceAll("<[^>]+>", "").trim();
			a.put("title", title).put("type", type.getInt("type_id")).put("content", content)
					.put("summary", text.length() > 100 ? text.substring(0, 100) : text).put("label", ApiServer.str(p, "lebel"))
					.put("permissions", "1".equals(ApiServer.str(p, "permissions")) ? "1" : "0")
					.put("status", "0".equals(ApiServer.str(p, "status")) ? 0 : 1);
			return ApiServer.ok(a.getInt("article_id"));
		});
	}

	/** Published public articles (optionally those whose key equals value), newest first. */
	private static List<JSONObject> published(ApiServer s, String key, String value) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : sorted(s.table("articles"))) {
			if (a.optInt("status") == 1 && "0".equals(a.optString("permissions"))
					&& (key == null || a.opt(key) != null && a.get(key).toString().equals(value))) out.add(a);
		}
		return out;
	}

	private static List<JSONObject> sorted(JSONArray t) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < t.length(); i++) out.add(t.getJSONObject(i));
		out.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("created_at")).thenComparingInt(a -> a.optInt("article_id")).reversed());
		return out;
	}

	/** An article the current reader may open: published and public, or their own. */
	private static JSONObject readable(ApiServer s, String id) throws Exception {
		JSONObject a = s.find("articles", "article_id", id);
		if (a == null) return null;
		boolean open = a.optInt("status") == 1 && "0".equals(a.optString("permissions"));
		return open || a.getInt("user_id") == s.currentUserId() ? a : null;
	}

	/** An article as the lists show it, with its author's name, avatar and honor. */
	private static JSONObject row(ApiServer s, JSONObject a) throws Exception {
		JSONObject u = s.find("users", "user_id", a.getInt("user_id"));
		return new JSONObject().put("article_id", a.getInt("article_id")).put("user_id", a.getInt("user_id"))
				.put("title", a.optString("title")).put("summary", a.optString("summary"))
				.put("nickname", u == null ? "" : u.optString("nickname")).put("head_img", u == null ? "" : u.optString("head_img"))
				.put("honor", honor(s, a.getInt("user_id"))).put("praise", a.optInt("praise")).put("clicks", a.optInt("clicks"))
				.put("created_at", a.getLong("created_at"));
	}

	private static String honor(ApiServer s, int userId) throws Exception {
		JSONObject c = s.find("columns", "user_id", userId);
		return c == null ? "" : c.optString("honor");
	}

	private static JSONArray subjectRows(ApiServer s) throws Exception {
		JSONArray t = s.table("subjects"), out = new JSONArray();
		for (int i = t.length() - 1; i >= 0; i--) {
			JSONObject o = t.getJSONObject(i);
			out.put(new JSONObject().put("subject_id", o.getInt("subject_id")).put("title", o.optString("title"))
					.put("img", o.optString("img")).put("url", o.optString("url")));
		}
		return out;
	}

	private static JSONObject praiseOf(ApiServer s, int userId, int articleId) throws Exception {
		JSONArray mine = s.where("article_praises", "user_id", userId);
		for (int i = 0; i < mine.length(); i++) {
			if (mine.getJSONObject(i).optInt("article_id") == articleId) return mine.getJSONObject(i);
		}
		return null;
	}
}
