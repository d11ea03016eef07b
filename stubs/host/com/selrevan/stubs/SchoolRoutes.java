// Stand-in for the video-school part of the app's own HTTP API (the real server can't be had here): courses (newest,
// hottest, a course's periods, a video by id), following a course's teacher, and books (lists by type, a book with
// its chapters, a chapter's page and its neighbours), computed from ApiServer's store.
// Store: courses {course_id, course_name, user_id (teacher), introduce, img, created_at, click_count},
// periods {period_id (order in the course), course_id, period_name, created_at, item_type ("1" video), item_id (its
// vod_id), url}, books {book_id, type (0 basic, 1 technical), title, author, cover_img, introduce},
// chapters {chapter_id (order in the book), book_id, title, content}, attentions {user_id follows attention_user_id}.
// Times are Unix seconds. Replies: status 1 = success, 0 = failure with the message in data; where the app re-parses
// data as text, data is JSON text.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SchoolRoutes {
	static void install(ApiServer s) {
		// {} -> data = text of {new: [4 newest courses], hot: [4 most clicked]}, rows {course_id, course_name, nickname, img, created_at}.
		s.routes.put("/college/new-hot", (p, srv) -> ApiServer.ok(new JSONObject()
				.put("new", ApiServer.first(courseRows(srv, sorted(srv, "created_at")), 4))
				.put("hot", ApiServer.first(courseRows(srv, sorted(srv, "click_count")), 4)).toString()));
		// {page, page_size} -> data = text of {total_count, courses: [rows]}, newest / most clicked first.
		s.routes.put("/college/get-new", (p, srv) -> ApiServer.ok(ApiServer.page(p, courseRows(srv, sorted(srv, "created_at")), "courses").toString()));
		s.routes.put("/college/get-hot", (p, srv) -> ApiServer.ok(ApiServer.page(p, courseRows(srv, sorted(srv, "click_count")), "courses").toString()));
		// {course_id, page, page_size} -> data = text of {total_count, clickCount, course: {course_name, nickname, introduce,
		// user_id}, periods: [{period_name, created_at, item_type, item_id, vod: {url}}]}. Page 1 counts a click.
		s.routes.put("/college/periods", (p, srv) -> {
			JSONObject c = srv.find("courses", "course_id", ApiServer.str(p, "course_id"));
			if (c == null) return ApiServer.fail("课程不存在");
			if (ApiServer.pageOf(p) == 1) c.put("click_count", c.optInt("click_count") + 1);
			JSONObject teacher = srv.find("users", "user_id", c.getInt("user_id"));
			List<JSONObject> ps = ApiServer.rows(srv.where("periods", "course_id", c.getInt("course_id")));
			ps.sort(Comparator.comparingInt(x -> x.optInt("period_id")));
			JSONArray rows = new JSONArray();
			for (JSONObject x : ps) {
				rows.put(new JSONObject().put("period_name", x.getString("period_name")).put("created_at", x.getLong("created_at"))
						.put("item_type", x.getString("item_type")).put("item_id", x.get("item_id"))
						.put("vod", "1".equals(x.getString("item_type")) ? new JSONObject().put("url", x.getString("url")) : new JSONObject()));
			}
			JSONObject course = new JSONObject().put("course_name", c.getString("course_name"))
					.put("nickname", teacher == null ? "" : teacher.optString("nickname"))
					.put("introduce", c.optString("introduce")).put("user_id", c.getInt("user_id"));
			return ApiServer.ok(ApiServer.page(p, rows, "periods").put("clickCount", c.getInt("click_count")).put("course", course).toString());
		});
		// {vod_id} -> data = text of {url}.
		s.routes.put("/college/video-detail", (p, srv) -> {
			for (JSONObject x : ApiServer.rows(srv.where("periods", "item_id", ApiServer.str(p, "vod_id"))))
				if ("1".equals(x.getString("item_type"))) return ApiServer.ok(new JSONObject().put("url", x.getString("url")).toString());
			return ApiServer.fail("视频不存在");
		});
		// {type, page, page_size} -> data = text of {total_count, books: [{book_id, title, author, cover_img}]}, by book_id.
		s.routes.put("/book/list", (p, srv) -> {
			JSONArray rows = new JSONArray();
			for (JSONObject b : ApiServer.rows(srv.where("books", "type", ApiServer.num(p, "type", 0)))) rows.put(book(b));
			return ApiServer.ok(ApiServer.page(p, rows, "books").toString());
		});
		// {book_id} -> data = text of {book: {book_id, title, author, cover_img, introduce}, chapters: [{chapter_id, title}]}.
		s.routes.put("/book/detail", (p, srv) -> {
			JSONObject b = srv.find("books", "book_id", ApiServer.str(p, "book_id"));
			if (b == null) return ApiServer.fail("图书不存在");
			JSONArray chapters = new JSONArray();
			for (JSONObject c : chapters(srv, b.getInt("book_id"))) chapters.put(new JSONObject().put("chapter_id", c.getInt("chapter_id")).put("title", c.getString("title")));
			return ApiServer.ok(new JSONObject().put("book", book(b).put("introduce", b.optString("introduce"))).put("chapters", chapters).toString());
		});
		// {chapter_id, width} -> the chapter as an HTML page.
		s.routes.put("/book/detail-html", (p, srv) -> {
			JSONObject c = srv.find("chapters", "chapter_id", ApiServer.str(p, "chapter_id"));
			if (c == null) return "<html><body>章节不存在</body></html>";
			return "<html><body style=\"width:" + ApiServer.num(p, "width", 320) + "px\"><h3>" + c.getString("title") + "</h3><p>"
					+ c.getString("content") + "</p></body></html>";
		});
		// {chapter_id} -> data = text of [{types: "1" next | "2" previous, title, chapter_id}], only the neighbours there are.
		s.routes.put("/book/next-chapter", (p, srv) -> {
			JSONObject c = srv.find("chapters", "chapter_id", ApiServer.str(p, "chapter_id"));
			if (c == null) return ApiServer.fail("章节不存在");
			List<JSONObject> cs = chapters(srv, c.getInt("book_id"));
			int i = cs.indexOf(c);
			JSONArray out = new JSONArray();
			if (i + 1 < cs.size()) out.put(neighbour("1", cs.get(i + 1)));
			if (i > 0) out.put(neighbour("2", cs.get(i - 1)));
			return ApiServer.ok(out.toString());
		});
	}

	/** Courses, the largest key first (then the newest course_id). */
	private static List<JSONObject> sorted(ApiServer srv, String key) throws Exception {
		List<JSONObject> cs = ApiServer.rows(srv.table("courses"));
		cs.sort(Comparator.comparingLong((JSONObject c) -> c.optLong(key)).thenComparingInt(c -> c.optInt("course_id")).reversed());
		return cs;
	}

	private static JSONArray courseRows(ApiServer srv, List<JSONObject> cs) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : cs) {
			JSONObject u = srv.find("users", "user_id", c.getInt("user_id"));
			out.put(new JSONObject().put("course_id", c.getInt("course_id")).put("course_name", c.getString("course_name"))
					.put("nickname", u == null ? "" : u.optString("nickname")).put("img", c.optString("img"))
					.put("created_at", c.getLong("created_at")));
		}
		return out;
	}

	private static JSONObject book(JSONObject b) throws Exception {
		return new JSONObject().put("book_id", b.getInt("book_id")).put("title", b.getString("title"))
				.put("author", b.getString("author")).put("cover_img", b.optString("cover_img"));
	}

	/** The book's chapters in order. */
	private static List<JSONObject> chapters(ApiServer srv, int bookId) throws Exception {
		List<JSONObject> cs = ApiServer.rows(srv.where("chapters", "book_id", bookId));
		cs.sort(Comparator.comparingInt(c -> c.optInt("chapter_id")));
		return cs;
	}

	private static JSONObject neighbour(String types, JSONObject c) throws Exception {
		return new JSONObject().put("types", types).put("title", c.getString("title")).put("chapter_id", c.getInt("chapter_id"));
	}
}
