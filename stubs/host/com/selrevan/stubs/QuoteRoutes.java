// Stand-in for the outside quote feeds the stock screens read (hq.sinajs.cn, qt.gtimg.cn,
// vip.stock.finance.sina.com.cn; the real servers can't be had here). The same api.base setting sends
// them to ApiServer, told apart by path. Every reply is computed from the store's stock_indices,
// stock_quotes and stock_sectors and the request, in the feeds' text formats, encoded in GBK.
// Chart pictures (image.sinajs.cn/newchart/...) have no route: they stay unloaded.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuoteRoutes {
	static final Charset GBK = Charset.forName("GBK");

	static void install(ApiServer s) {
		// hq.sinajs.cn/list=s_sh000001,s_sz000002, -> one line per code asked: name,price,change,change%,volume,amount.
		s.routes.put("/list=*", (p, srv) -> {
			StringBuilder out = new StringBuilder();
			for (String asked : p.get("*").split(",")) {
				if (asked.isEmpty()) continue;
				JSONObject q = quote(srv, asked.replaceFirst("^s_", ""));
				out.append("var hq_str_").append(asked).append("=\"");
				if (q != null) {
					String f = q.has("open") ? "%.2f" : "%.3f";
					out.append(q.getString("name")).append(',').append(String.format(Locale.ROOT, f, q.getDouble("price")))
							.append(',').append(String.format(Locale.ROOT, f, change(q))).append(',').append(String.format(Locale.ROOT, "%.2f", percent(q)))
							.append(',').append(q.getLong("volume")).append(',').append(q.getLong("amount"));
				}
				out.append("\";\n");
			}
			return out.toString().getBytes(GBK);
		});
		// qt.gtimg.cn?q=sh600000 -> v_sh600000="1~name~code~price~prev~open~volume~outer~inner~...~"; (49 fields).
		s.routes.put("/", (p, srv) -> {
			StringBuilder out = new StringBuilder();
			for (String asked : ApiServer.str(p, "q").split(",")) {
				JSONObject q = quote(srv, asked);
				if (q == null || !q.has("open")) {
					out.append("v_pv_none_match=\"1\";\n");
					continue;
				}
				out.append("v_").append(asked).append("=\"").append(String.join("~", tencentFields(q))).append("~\";\n");
			}
			return out.toString().getBytes(GBK);
		});
		// Ranking of all stocks: sorted by the field `sort` (asc=1 rising, else falling), paged by page/num; past the end [].
		s.routes.put("/quotes_service/api/json_v2.php/Market_Center.getHQNodeData", (p, srv) -> {
			List<JSONObject> rows = new ArrayList<>();
			JSONArray all = srv.table("stock_quotes");
			for (int i = 0; i < all.length(); i++) rows.add(rankRow(all.getJSONObject(i)));
			String key = rows.isEmpty() || rows.get(0).has(ApiServer.str(p, "sort")) ? ApiServer.str(p, "sort") : "changepercent";
			Comparator<JSONObject> by = Comparator.comparingDouble(o -> o.optDouble(key, 0));
			rows.sort("1".equals(ApiServer.str(p, "asc")) ? by : by.reversed());
			return ApiServer.slice(p, new JSONArray(rows)).toString().getBytes(GBK);
		});
		// Industry sectors, hottest first: var S_Finance_bankuai_sinaindustry = {"id":"id,name,count,...,leader name",...}
		s.routes.put("/q/view/newSinaHy.php", (p, srv) -> {
			List<String[]> sectors = new ArrayList<>();
			JSONArray t = srv.table("stock_sectors");
			for (int i = 0; i < t.length(); i++) {
				String[] f = sector(srv, t.getJSONObject(i));
				if (f != null) sectors.add(f);
			}
			sectors.sort(Comparator.comparingDouble((String[] f) -> Double.parseDouble(f[5])).reversed());
			Map<String, Object> obj = new LinkedHashMap<>();
			for (String[] f : sectors) obj.put(f[0], String.join(",", f));
			return ("var S_Finance_bankuai_sinaindustry = " + new JSONObject(obj) + "\n").getBytes(GBK);
		});
	}

	/** The stock or index for a symbol such as "sh600000", or null. */
	static JSONObject quote(ApiServer s, String symbol) throws Exception {
		for (String table : new String[]{"stock_quotes", "stock_indices"}) {
			JSONArray t = s.table(table);
			for (int i = 0; i < t.length(); i++) {
				JSONObject q = t.getJSONObject(i);
				if (symbol.equals(q.getString("type") + q.getString("code"))) return q;
			}
		}
		return null;
	}

	static double change(JSONObject q) throws Exception {
		return q.getDouble("price") - q.getDouble("prev");
	}

	static double percent(JSONObject q) throws Exception {
		return change(q) * 100 / q.getDouble("prev");
	}

	private static String f2(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	/** Turnover in % of the floating shares (volume in lots of 100, float_cap in 亿元). */
	private static double turnover(JSONObject q) throws Exception {
		return q.getLong("volume") * 100.0 / (q.getDouble("float_cap") * 1e8 / q.getDouble("price")) * 100;
	}

	private static List<String> tencentFields(JSONObject q) throws Exception {
		double price = q.getDouble("price"), prev = q.getDouble("prev");
		long volume = q.getLong("volume"), outer = volume * 52 / 100;
		List<String> f = new ArrayList<>();
		f.add("sh".equals(q.getString("type")) ? "1" : "51");
		f.add(q.getString("name"));
		f.add(q.getString("code"));
		f.add(f2(price));
		f.add(f2(prev));
		f.add(f2(q.getDouble("open")));
		f.add(String.valueOf(volume));
		f.add(String.valueOf(outer));
		f.add(String.valueOf(volume - outer));
		for (int i = 1; i <= 5; i++) { // bids 1-5, then asks 1-5: price, lots
			f.add(f2(price - 0.01 * i));
			f.add(String.valueOf(100 * i));
		}
		for (int i = 1; i <= 5; i++) {
			f.add(f2(price + 0.01 * i));
			f.add(String.valueOf(100 * i));
		}
		f.add(""); // recent trades
		f.add(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		f.add(f2(change(q)));
		f.add(f2(percent(q)));
		f.add(f2(q.getDouble("high")));
		f.add(f2(q.getDouble("low")));
		f.add(f2(price) + "/" + volume + "/" + q.getLong("amount") * 10000);
		f.add(String.valueOf(volume));
		f.add(String.valueOf(q.getLong("amount")));
		f.add(f2(turnover(q)));
		f.add(f2(q.getDouble("pe")));
		f.add("");
		f.add(f2(q.getDouble("high")));
		f.add(f2(q.getDouble("low")));
		f.add(f2((q.getDouble("high") - q.getDouble("low")) * 100 / prev));
		f.add(f2(q.getDouble("float_cap")));
		f.add(f2(q.getDouble("total_cap")));
		f.add(""); // price/book
		f.add(f2(prev * 1.1));
		f.add(f2(prev * 0.9));
		return f;
	}

	private static JSONObject rankRow(JSONObject q) throws Exception {
		double price = q.getDouble("price");
		return new JSONObject().put("symbol", q.getString("type") + q.getString("code")).put("code", q.getString("code"))
				.put("name", q.getString("name")).put("trade", String.format(Locale.ROOT, "%.3f", price))
				.put("pricechange", Math.round(change(q) * 1000) / 1000.0)
				.put("changepercent", Math.round(percent(q) * 1000) / 1000.0)
				.put("settlement", String.format(Locale.ROOT, "%.3f", q.getDouble("prev"))).put("open", String.format(Locale.ROOT, "%.3f", q.getDouble("open")))
				.put("high", String.format(Locale.ROOT, "%.3f", q.getDouble("high"))).put("low", String.format(Locale.ROOT, "%.3f", q.getDouble("low")))
				.put("volume", q.getLong("volume") * 100).put("amount", q.getLong("amount") * 10000)
				.put("per", q.getDouble("pe")).put("mktcap", q.getDouble("total_cap") * 10000).put("nmc", q.getDouble("float_cap") * 10000)
				.put("turnoverratio", Math.round(turnover(q) * 1000) / 1000.0);
	}

	/**
	 * One sector's 13 fields: id, name, stocks, average price, average change, average change %, volume (shares),
	 * amount (yuan), then its leading stock: symbol, change %, price, change, name. Null for a sector without stocks.
	 */
	private static String[] sector(ApiServer s, JSONObject sector) throws Exception {
		JSONArray stocks = s.where("stock_quotes", "sector", sector.getString("id"));
		if (stocks.length() == 0) return null;
		double price = 0, change = 0, percent = 0;
		long volume = 0, amount = 0;
		JSONObject lead = null;
		for (int i = 0; i < stocks.length(); i++) {
			JSONObject q = stocks.getJSONObject(i);
			price += q.getDouble("price");
			change += change(q);
			percent += percent(q);
			volume += q.getLong("volume") * 100;
			amount += q.getLong("amount") * 10000;
			if (lead == null || percent(q) > percent(lead)) lead = q;
		}
		int n = stocks.length();
		return new String[]{sector.getString("id"), sector.getString("name"), String.valueOf(n), f2(price / n), f2(change / n),
				f2(percent / n), String.valueOf(volume), String.valueOf(amount), lead.getString("type") + lead.getString("code"),
				f2(percent(lead)), f2(lead.getDouble("price")), f2(change(lead)), lead.getString("name")};
	}
}
