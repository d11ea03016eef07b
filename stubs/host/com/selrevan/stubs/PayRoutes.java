// Stand-in for the payment part of the app's own HTTP API (the real server can't be had here): gold balance,
// orders made before a BeeCloud payment, consumption records and income, computed from ApiServer's store.
// An order starts waiting (status 20); settle() is what the payment notice would do (done, 30); 10 = failed.
// item_type: 0 gold recharge, 1 gift, 2 red packet, 3 incense, 20 reference. Prices are whole yuan (1 gold = 1 yuan).
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayRoutes {
	static void install(ApiServer s) {
		// {token} -> the current user's gold.
		s.routes.put("/user/account-money", (p, srv) -> {
			JSONObject u = srv.currentUser();
			return u == null ? ApiServer.fail("请登录") : ApiServer.ok(u.optInt("money"));
		});
		// {price (gold), channel} -> a waiting recharge order.
		s.routes.put("/pay/charge", (p, srv) -> {
			int price = ApiServer.num(p, "price", 0);
			if (srv.currentUser() == null) return ApiServer.fail("请登录");
			if (price <= 0) return ApiServer.fail("请输入正确金额");
			return ApiServer.ok(order(srv, p, 0, 0, 0, "金币充值", price));
		});
		// {item_type 1 (gift: item_id, item_name, seller_id, price) or 20 (reference: item_id), channel} -> a waiting order.
		s.routes.put("/pay/order", (p, srv) -> {
			if (srv.currentUser() == null) return ApiServer.fail("请登录");
			int type = ApiServer.num(p, "item_type", 0), id = ApiServer.num(p, "item_id", 0);
			if (type == 20) {
				JSONObject r = srv.find("references", "reference_id", id);
				if (r == null || ReferenceRoutes.view(srv, r).getInt("status") != 0) return ApiServer.fail("该内参已停止订阅");
				if (r.getInt("user_id") == srv.currentUserId()) return ApiServer.fail("不能订阅自己的内参");
				if (ReferenceRoutes.boughtBy(srv, r) != null) return ApiServer.fail("您已订阅该内参");
				return ApiServer.ok(order(srv, p, 20, id, r.getInt("user_id"), r.getString("title"), r.getInt("price")));
			}
			int seller = ApiServer.num(p, "seller_id", 0), price = ApiServer.num(p, "price", 0);
			if (type != 1 || srv.find("users", "user_id", seller) == null || price <= 0) return ApiServer.fail("订单信息有误");
			return ApiServer.ok(order(srv, p, 1, id, seller, ApiServer.str(p, "item_name"), price));
		});
		// {type, status (0 all, 4 done, 3 waiting, 2 failed), page, page_size} -> the current user's orders, newest first.
		s.routes.put("/order", (p, srv) -> {
			int want = STATUS.getOrDefault(ApiServer.num(p, "status", 0), 0);
			JSONArray out = new JSONArray();
			for (JSONObject o : sorted(ApiServer.rows(srv.where("orders", "user_id", srv.currentUserId()))))
				if (o.getInt("item_type") != 0 && (want == 0 || o.getInt("status") == want)) out.put(o);
			return ApiServer.ok(ApiServer.page(p, out, "orders"));
		});
		// {token} -> the current user's income from done orders: [{item_type, price}] summed by kind.
		s.routes.put("/pay/income", (p, srv) -> {
			Map<Integer, Integer> sums = new LinkedHashMap<>();
			for (JSONObject o : ApiServer.rows(srv.where("orders", "seller_id", srv.currentUserId())))
				if (o.getInt("status") == 30) sums.merge(o.getInt("item_type"), o.getInt("price"), Integer::sum);
			JSONArray out = new JSONArray();
			for (Map.Entry<Integer, Integer> e : sums.entrySet())
				out.put(new JSONObject().put("item_type", e.getKey()).put("price", e.getValue()));
			return ApiServer.ok(out);
		});
	}

	private static final Map<Integer, Integer> STATUS = Map.of(4, 30, 3, 20, 2, 10);

	/** What the payment notice does: the order becomes done; a recharge adds its gold to the payer. */
	public static void settle(ApiServer s, String orderId) throws Exception {
		synchronized (s) {
			JSONObject o = s.find("orders", "order_id", orderId);
			o.put("status", 30);
			if (o.getInt("item_type") == 0) {
				JSONObject u = s.find("users", "user_id", o.get("user_id"));
				u.put("money", u.optInt("money") + o.getInt("price"));
			}
		}
	}

	private static JSONObject order(ApiServer s, Map<String, String> p, int type, int id, int seller, String name, int price) throws Exception {
		JSONObject o = s.insert("orders", "order_id", new JSONObject().put("user_id", s.currentUserId()).put("seller_id", seller)
				.put("item_type", type).put("item_id", id).put("item_name", name).put("item_count", Math.max(1, ApiServer.num(p, "item_count", 1)))
				.put("price", price).put("channel", ApiServer.str(p, "channel")).put("status", 20).put("created_at", ReferenceRoutes.now()));
		return new JSONObject().put("order_id", String.valueOf(o.getInt("order_id")));
	}

	/** Done orders of the item type whose key equals value. */
	static List<JSONObject> done(ApiServer s, String key, Object value, int type) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : ApiServer.rows(s.where("orders", key, value)))
			if (o.getInt("item_type") == type && o.getInt("status") == 30) out.add(o);
		return out;
	}

	static List<JSONObject> sorted(List<JSONObject> orders) {
		orders.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("created_at")).thenComparingInt(o -> o.optInt("order_id")).reversed());
		return orders;
	}
}
