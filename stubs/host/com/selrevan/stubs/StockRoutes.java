// Stand-in for the watch-list part of the app's own HTTP API (the real server can't be had here):
// a user's stocks in the store's my_stocks, stocks known from stock_quotes (see QuoteRoutes).
// Replies: status 0 = failure with the message in data, 1 = success (stock/ reads 0 vs. other).
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class StockRoutes {
	static void install(ApiServer s) {
		// {token, page, page_size} -> the current user's stocks, oldest first: {total_count, stocks: [{type, code}]}.
		s.routes.put("/stock/my", (p, srv) -> {
			if (srv.currentUser() == null) return ApiServer.fail("请登录");
			JSONArray out = new JSONArray(), mine = mine(srv);
			for (int i = 0; i < mine.length(); i++) {
				JSONObject m = mine.getJSONObject(i);
				out.put(new JSONObject().put("type", m.getString("type")).put("code", m.getString("code")));
			}
			return ApiServer.ok(ApiServer.page(p, out, "stocks"));
		});
		// {code = text, page, page_size} -> stocks whose code or name contains the text: {total_count, stocks: [{code, name, type}]}.
		s.routes.put("/stock/search", (p, srv) -> {
			String text = ApiServer.str(p, "code");
			JSONArray all = srv.table("stock_quotes"), out = new JSONArray();
			for (int i = 0; i < all.length() && !text.isEmpty(); i++) {
				JSONObject q = all.getJSONObject(i);
				if (q.getString("code").contains(text) || q.getString("name").contains(text))
					out.put(new JSONObject().put("code", q.getString("code")).put("name", q.getString("name")).put("type", q.getString("type")));
			}
			return ApiServer.ok(ApiServer.page(p, out, "stocks"));
		});
		// {code = 6 digits, token} -> adds the stock to the current user's list.
		s.routes.put("/stock/add", (p, srv) -> {
			if (srv.currentUser() == null) return ApiServer.fail("请登录");
			JSONObject q = srv.find("stock_quotes", "code", ApiServer.str(p, "code"));
			if (q == null) return ApiServer.fail("没有这只股票");
			if (held(srv, q.getString("type") + q.getString("code")) != null) return ApiServer.fail("已在自选中");
			srv.insert("my_stocks", "id", new JSONObject().put("user_id", srv.currentUserId())
					.put("type", q.getString("type")).put("code", q.getString("code")));
			return ApiServer.ok("添加成功");
		});
		// {code = 6 digits, token} -> status 1 when the stock is in the current user's list, else 0.
		s.routes.put("/stock/exist", (p, srv) -> {
			JSONObject q = srv.find("stock_quotes", "code", ApiServer.str(p, "code"));
			boolean held = srv.currentUser() != null && q != null && held(srv, q.getString("type") + q.getString("code")) != null;
			return held ? ApiServer.ok("已添加") : ApiServer.fail("未添加");
		});
		// {code = text, token, page, page_size} -> the current user's stocks whose code or name contains the text:
		// {total_count, stocks: [{code2, name, currentPrice}]}.
		s.routes.put("/stock/search-my", (p, srv) -> {
			if (srv.currentUser() == null) return ApiServer.fail("请登录");
			String text = ApiServer.str(p, "code");
			JSONArray mine = mine(srv), out = new JSONArray();
			for (int i = 0; i < mine.length(); i++) {
				String symbol = mine.getJSONObject(i).getString("type") + mine.getJSONObject(i).getString("code");
				JSONObject q = QuoteRoutes.quote(srv, symbol);
				if (q != null && (symbol.contains(text) || q.getString("name").contains(text)))
					out.put(new JSONObject().put("code2", symbol).put("name", q.getString("name"))
							.put("currentPrice", String.format(Locale.ROOT, "%.2f", q.getDouble("price"))));
			}
			return ApiServer.ok(ApiServer.page(p, out, "stocks"));
		});
		// {code = "sh600000,sz000002", token} -> removes those stocks from the current user's list.
		s.routes.put("/stock/remove", (p, srv) -> {
			if (srv.currentUser() == null) return ApiServer.fail("请登录");
			int removed = 0;
			for (String symbol : ApiServer.str(p, "code").split(",")) {
				JSONObject m = held(srv, symbol.trim());
				if (m == null) continue;
				JSONArray t = srv.table("my_stocks");
				for (int i = t.length() - 1; i >= 0; i--) if (t.getJSONObject(i) == m) t.remove(i);
				removed++;
			}
			return removed == 0 ? ApiServer.fail("没有可删除的股票") : ApiServer.ok("删除成功");
		});
	}

	/** The current user's watch-list records, oldest first. */
	private static JSONArray mine(ApiServer s) throws Exception {
		return s.where("my_stocks", "user_id", s.currentUserId());
	}

	/** The current user's record for a symbol such as "sh600000", or null. */
	private static JSONObject held(ApiServer s, String symbol) throws Exception {
		JSONArray mine = mine(s);
		for (int i = 0; i < mine.length(); i++) {
			JSONObject m = mine.getJSONObject(i);
			if (symbol.equals(m.getString("type") + m.getString("code"))) return m;
		}
		return null;
	}
}
