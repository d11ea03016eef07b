// Stand-in for the paid-reference part of the app's own HTTP API (the real server can't be had here):
// advisers' references (内参), their detail and page, creating and changing them, and image upload,
// computed from ApiServer's store. A reference is bought when the current user has a done order for it
// (PayRoutes). Times are Unix seconds. status: 0 on sale, 1 ended (end_at passed), 2 stopped.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ReferenceRoutes {
	static void install(ApiServer s) {
		// {user_id, page, page_size} -> that adviser's references, newest first.
		s.routes.put("/reference/list", (p, srv) ->
				ApiServer.ok(ApiServer.page(p, views(srv, srv.where("references", "user_id", ApiServer.num(p, "user_id", 0))), "references")));
		// {page, page_size} -> the current user's own references.
		s.routes.put("/reference/my-creates", (p, srv) ->
				ApiServer.ok(ApiServer.page(p, views(srv, srv.where("references", "user_id", srv.currentUserId())), "references")));
		// {page, page_size} -> references the current user bought, last bought first, with pay_created_at.
		s.routes.put("/reference/my-buys", (p, srv) -> {
			JSONArray out = new JSONArray();
			for (JSONObject o : PayRoutes.sorted(PayRoutes.done(srv, "user_id", srv.currentUserId(), 20))) {
				JSONObject r = srv.find("references", "reference_id", o.get("item_id"));
				if (r != null) out.put(view(srv, r).put("pay_created_at", o.getLong("created_at")));
			}
			return ApiServer.ok(ApiServer.page(p, out, "references"));
		});
		// {reference_id} -> the reference with its adviser, ispay (0 not bought, 1 bought, 2 own) and pay_created_at.
		s.routes.put("/reference/detail", (p, srv) -> {
			JSONObject r = srv.find("references", "reference_id", ApiServer.num(p, "reference_id", 0));
			if (r == null) return ApiServer.fail("该内参不存在");
			JSONObject author = srv.find("users", "user_id", r.get("user_id")), bought = boughtBy(srv, r);
			JSONObject v = view(srv, r).put("nickname", author.optString("nickname")).put("head_img", author.optString("head_img"));
			v.put("ispay", r.getInt("user_id") == srv.currentUserId() ? 2 : bought != null ? 1 : 0);
			return ApiServer.ok(v.put("pay_created_at", bought == null ? 0 : bought.getLong("created_at")));
		});
		// {reference_id, width} -> the reference's page; its content only for its adviser or a buyer.
		s.routes.put("/reference/detail-html", (p, srv) -> {
			JSONObject r = srv.find("references", "reference_id", ApiServer.num(p, "reference_id", 0));
			if (r == null) return "<html><body><p>该内参不存在</p></body></html>";
			boolean open = r.getInt("user_id") == srv.currentUserId() || boughtBy(srv, r) != null;
			return "<html><body style=\"max-width:" + ApiServer.num(p, "width", 320) + "px\"><h3>" + text(r.getString("title")) + "</h3>"
					+ (open ? r.optString("content") : "<p>订阅后可查看内参内容</p>") + "</body></html>";
		});
		// {title, summary, price, start_at, end_at (yyyy-MM-dd), reference_img} -> a new reference of the current adviser.
		s.routes.put("/reference/create", (p, srv) -> {
			JSONObject u = srv.currentUser();
			if (u == null || u.optInt("level", 1) == 1) return ApiServer.fail("只有投资顾问可以发布内参");
			String title = ApiServer.str(p, "title"), summary = ApiServer.str(p, "summary"), img = ApiServer.str(p, "reference_img");
			int price = ApiServer.num(p, "price", 0);
			long start = day(ApiServer.str(p, "start_at")), end = day(ApiServer.str(p, "end_at"));
			if (title.isEmpty() || summary.isEmpty() || img.isEmpty()) return ApiServer.fail("内参信息不完整");
			if (price <= 0) return ApiServer.fail("价格须为正整数");
			if (start < 0 || end <= start) return ApiServer.fail("服务期不正确");
			JSONObject r = srv.insert("references", "reference_id", new JSONObject().put("user_id", u.getInt("user_id"))
					.put("title", title).put("summary", summary).put("price", price).put("start_at", start).put("end_at", end)
					.put("created_at", now()).put("reference_img", img).put("status", 0).put("content", ""));
			return ApiServer.ok(new JSONObject().put("reference_id", r.getInt("reference_id")));
		});
		// {reference_id, content} -> appends to the current adviser's reference.
		s.routes.put("/reference/append", (p, srv) -> {
			JSONObject r = own(srv, p);
			String content = ApiServer.str(p, "content");
			if (r == null || content.isEmpty()) return ApiServer.fail("追加内参失败");
			r.put("content", r.optString("content") + "<p>" + content + "</p>");
			return ApiServer.ok("追加成功");
		});
		// {reference_id, price} -> a new whole price.
		s.routes.put("/reference/update-price", (p, srv) -> {
			JSONObject r = own(srv, p);
			int price = ApiServer.num(p, "price", 0);
			if (r == null || price <= 0) return ApiServer.fail("修改失败");
			r.put("price", price);
			return ApiServer.ok("修改成功");
		});
		// {reference_id, end_at (seconds)} -> a later end of service.
		s.routes.put("/reference/update-endat", (p, srv) -> {
			JSONObject r = own(srv, p);
			long end;
			try {
				end = Long.parseLong(ApiServer.str(p, "end_at"));
			} catch (NumberFormatException e) {
				end = 0;
			}
			if (r == null || end <= r.getLong("end_at")) return ApiServer.fail("修改失败");
			r.put("end_at", end);
			return ApiServer.ok("修改成功");
		});
		// {reference_id} -> stops selling it.
		s.routes.put("/reference/stop-sell", (p, srv) -> {
			JSONObject r = own(srv, p);
			if (r == null) return ApiServer.fail("停止销售失败");
			r.put("status", 2);
			return ApiServer.ok("停止销售成功");
		});
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The reference as the app sees it: no content, status with "ended" worked out, pay_count from done orders,
	 * the adviser's nickname and head_img. */
	static JSONObject view(ApiServer s, JSONObject r) throws Exception {
		JSONObject v = new JSONObject(r.toString());
		v.remove("content");
		if (r.getInt("status") == 0 && r.getLong("end_at") < now()) v.put("status", 1);
		JSONObject by = s.find("users", "user_id", r.getInt("user_id"));
		v.put("nickname", by == null ? "" : by.optString("nickname")).put("head_img", by == null ? "" : by.optString("head_img"));
		return v.put("pay_count", PayRoutes.done(s, "item_id", r.getInt("reference_id"), 20).size());
	}

	private static JSONArray views(ApiServer s, JSONArray refs) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < refs.length(); i++) list.add(refs.getJSONObject(i));
		list.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("created_at")).thenComparingInt(r -> r.optInt("reference_id")).reversed());
		JSONArray out = new JSONArray();
		for (JSONObject r : list) out.put(view(s, r));
		return out;
	}

	/** The current user's done order for the reference, or null. */
	static JSONObject boughtBy(ApiServer s, JSONObject r) throws Exception {
		for (JSONObject o : PayRoutes.done(s, "item_id", r.getInt("reference_id"), 20))
			if (o.getInt("user_id") == s.currentUserId()) return o;
		return null;
	}

	/** The reference named by reference_id when the current user wrote it, else null. */
	private static JSONObject own(ApiServer s, Map<String, String> p) throws Exception {
		JSONObject r = s.find("references", "reference_id", ApiServer.num(p, "reference_id", 0));
		return r != null && r.getInt("user_id") == s.currentUserId() ? r : null;
	}

	/** "yyyy-MM-dd" as seconds at local midnight, -1 when it is no date. */
	private static long day(String date) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			return f.parse(date).getTime() / 1000;
		} catch (Exception e) {
			return -1;
		}
	}

	private static String text(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}
}
