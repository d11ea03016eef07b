// Stand-in for the app's own HTTP API (the real server can't be had here).
// A small local server: routes by path only, keeps an in-memory store seeded from stubs/api-data.json,
// and computes every reply from that store and the request. Requests carry no usable token, so the
// user who logged in last here is the "current user".
package com.selrevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
	/**
	 * One endpoint: request params (query + form + multipart text) -> reply (JSONObject/JSONArray as JSON, String as HTML,
	 * byte[] as given). A route whose path ends in "*" answers every path that starts with the part before it, and
	 * gets the rest of the path as param "*".
	 */
	public interface Route {
		Object handle(Map<String, String> p, ApiServer s) throws Exception;
	}

	/** System property naming the data file; default is relative to the project root. */
	public static final String DATA_PROPERTY = "api.data";
	public static final String DATA_DEFAULT = "stubs/api-data.json";

	public final Map<String, Route> routes = new HashMap<>();
	/** Uploaded files of multipart requests, by file name (the param itself holds the file name). */
	public final Map<String, byte[]> uploads = new HashMap<>();
	/** Last SMS code "sent" to each phone, and phones whose code passed /user/compare-code. */
	public final Map<String, String> codes = new HashMap<>();
	public final Set<String> verified = new HashSet<>();
	/** Each request's method and URI as sent (query included), in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final Random random = new Random();
	public JSONObject store;
	private HttpServer http;
	private int currentUserId;

	public ApiServer() {
		AccountRoutes.install(this);
		QuestionRoutes.install(this);
		LiveRoutes.install(this);
		ReferenceRoutes.install(this);
		PayRoutes.install(this);
		QuoteRoutes.install(this);
		StockRoutes.install(this);
		ArticleRoutes.install(this);
		VideoRoutes.install(this);
		SchoolRoutes.install(this);
		LetterRoutes.install(this);
		HomeRoutes.install(this);
		ProfileRoutes.install(this);
	}

	public String start() throws Exception {
		return start(0);
	}

	/** Loads the data file, starts listening on 127.0.0.1:port (0 = any) and returns "http://127.0.0.1:PORT". */
	public synchronized String start(int port) throws Exception {
		File f = new File(System.getProperty(DATA_PROPERTY, DATA_DEFAULT));
		store = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		currentUserId = 0;
		uploads.clear();
		codes.clear();
		verified.clear();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
		return baseUrl();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void serve(HttpExchange ex) {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] b;
		try {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			if (path.isEmpty()) path = "/";
			Map<String, String> p = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] raw = readAll(ex.getRequestBody());
			if (ct != null && ct.startsWith("multipart/form-data")) parseMultipart(raw, ct, p);
			else if (raw.length > 0) parseForm(new String(raw, StandardCharsets.UTF_8), p);
			Route r = routes.get(path);
			for (String k : routes.keySet()) {
				if (r == null && k.endsWith("*") && path.startsWith(k.substring(0, k.length() - 1))) {
					r = routes.get(k);
					p.put("*", path.substring(k.length() - 1));
				}
			}
			Object out;
			synchronized (this) {
				out = r == null ? null : r.handle(p, this);
			}
			if (r == null) {
				code = 404;
				b = reply(0, "no route " + path).toString().getBytes(StandardCharsets.UTF_8);
			} else if (out instanceof byte[]) {
				type = "application/octet-stream";
				b = (byte[]) out;
			} else if (out instanceof String) {
				type = "text/html; charset=utf-8";
				b = ((String) out).getBytes(StandardCharsets.UTF_8);
			} else {
				b = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
			}
			System.out.println("[ApiServer] " + ex.getRequestMethod() + " " + path + " " + p + " -> " + code);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			b = reply(0, "server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- request parsing ----

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private static void parseForm(String s, Map<String, String> p) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Text parts become params; a file part becomes param = file name, its bytes go to uploads. */
	private void parseMultipart(byte[] raw, String ct, Map<String, String> p) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) return;
		String all = new String(raw, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(bm.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h);
			String content = part.substring(h + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher n = NAME.matcher(head), fn = FILENAME.matcher(head);
			if (!n.find()) continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fn.find()) {
				p.put(n.group(1), fn.group(1));
				uploads.put(fn.group(1), bytes);
			} else {
				p.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ---- replies ----

	/** {"status": status, "data": data}. */
	public static JSONObject reply(int status, Object data) {
		try {
			return new JSONObject().put("status", status).put("data", data == null ? JSONObject.NULL : data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static JSONObject ok(Object data) {
		return reply(1, data);
	}

	public static JSONObject fail(String message) {
		return reply(0, message);
	}

	public static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	public static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(str(p, key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ---- paging: page from page/pageindex, size from page_size/pagesize/pageSize/size/num ----

	public static int pageOf(Map<String, String> p) {
		return Math.max(1, num(p, "page", num(p, "pageindex", 1)));
	}

	public static int sizeOf(Map<String, String> p, int def) {
		for (String k : new String[]{"page_size", "pagesize", "pageSize", "size", "num"}) {
			int n = num(p, k, 0);
			if (n > 0) return n;
		}
		return def;
	}

	/** The requested page of items (page 1 = first; past the end = empty). */
	public static JSONArray slice(Map<String, String> p, JSONArray items) throws Exception {
		int size = sizeOf(p, 10), from = (pageOf(p) - 1) * size;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(items.length(), from + size); i++) out.put(items.get(i));
		return out;
	}

	/** {"total_count": n, listKey: [requested page]}. */
	/** The rows of a table or list as objects. */
	public static List<JSONObject> rows(JSONArray a) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	/** The first n items. */
	public static JSONArray first(JSONArray a, int n) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < Math.min(n, a.length()); i++) out.put(a.get(i));
		return out;
	}

	public static JSONObject page(Map<String, String> p, JSONArray items, String listKey) throws Exception {
		return new JSONObject().put("total_count", items.length()).put(listKey, slice(p, items));
	}

	// ---- store helpers ----

	/** The named array of the store (created empty if missing). */
	public JSONArray table(String name) throws Exception {
		if (!store.has(name)) store.put(name, new JSONArray());
		return store.getJSONArray(name);
	}

	/** First record of the table whose key equals value (compared as text), or null. */
	public JSONObject find(String name, String key, Object value) throws Exception {
		JSONArray t = table(name);
		for (int i = 0; i < t.length(); i++) {
			JSONObject o = t.getJSONObject(i);
			if (o.has(key) && o.get(key).toString().equals(String.valueOf(value))) return o;
		}
		return null;
	}

	/** All records of the table whose key equals value (compared as text). */
	public JSONArray where(String name, String key, Object value) throws Exception {
		JSONArray t = table(name), out = new JSONArray();
		for (int i = 0; i < t.length(); i++) {
			JSONObject o = t.getJSONObject(i);
			if (o.has(key) && o.get(key).toString().equals(String.valueOf(value))) out.put(o);
		}
		return out;
	}

	/** Largest idKey in the table + 1 (1 when empty). */
	public int nextId(String name, String idKey) throws Exception {
		JSONArray t = table(name);
		int max = 0;
		for (int i = 0; i < t.length(); i++) max = Math.max(max, t.getJSONObject(i).optInt(idKey));
		return max + 1;
	}

	/** Adds the record with a fresh idKey and returns it. */
	public JSONObject insert(String name, String idKey, JSONObject rec) throws Exception {
		rec.put(idKey, nextId(name, idKey));
		table(name).put(rec);
		return rec;
	}

	// ---- current user (the one who logged in last here) ----

	/** The current user's record in the store, or null. */
	public synchronized JSONObject currentUser() throws Exception {
		return currentUserId == 0 ? null : find("users", "user_id", currentUserId);
	}

	public synchronized int currentUserId() {
		return currentUserId;
	}

	/** Makes user_id the current user (0 = nobody). */
	public synchronized void setCurrentUser(int userId) {
		currentUserId = userId;
	}

	/** Logs a user in as /login does and returns the login data (tries and tests start behind the login screen). */
	public synchronized JSONObject login(String account, String password) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("user_id", account);
		p.put("pwd", password);
		return ((JSONObject) routes.get("/login").handle(p, this)).getJSONObject("data");
	}

	/** The code the stand-in last "sent" by SMS to phone, or null. */
	public synchronized String sentCode(String phone) {
		return codes.get(phone);
	}

	/** A user as the app sees it (login data): the record without password and oauth identities. */
	public static JSONObject userView(JSONObject user) throws Exception {
		JSONObject v = new JSONObject(user.toString());
		v.remove("password");
		v.remove("oauth");
		return v;
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = new ApiServer();
		String url = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("ApiServer listening on " + url + " (data " + System.getProperty(DATA_PROPERTY, DATA_DEFAULT) + ")");
	}
}
