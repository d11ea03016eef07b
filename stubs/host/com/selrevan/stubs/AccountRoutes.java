// Stand-in for the account part of the app's own HTTP API (the real server can't be had here):
// login, third-party login, SMS codes, registration and password reset, computed from ApiServer's store.
// Replies: status 0 = failure with the message in data, 1 = success (login_register/ reads 0 vs. other).
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRoutes {
	static void install(ApiServer s) {
		// {user_id = phone or user id, pwd} -> the user; becomes the current user.
		s.routes.put("/login", (p, srv) -> {
			String account = ApiServer.str(p, "user_id"), pwd = ApiServer.str(p, "pwd");
			JSONObject u = srv.find("users", "phone", account);
			if (u == null) u = srv.find("users", "user_id", account);
			if (u == null || pwd.isEmpty() || !pwd.equals(u.optString("password"))) return ApiServer.fail("账号或密码错误");
			return logIn(srv, u);
		});
		// {type, openid} -> the user bound to that identity (type matched as given), else status 0.
		s.routes.put("/oauth-login", (p, srv) -> {
			JSONObject u = byOauth(srv, ApiServer.str(p, "type"), ApiServer.str(p, "openid"));
			return u == null ? ApiServer.fail("该账号未绑定手机号") : logIn(srv, u);
		});
		// {phone} -> makes a 6-digit code and keeps it for the phone.
		s.routes.put("/register/phone-code", (p, srv) -> {
			String phone = ApiServer.str(p, "phone");
			if (!phone.matches("1\\d{10}")) return ApiServer.fail("请输入正确的手机号");
			String code = String.format("%06d", srv.random.nextInt(1000000));
			srv.codes.put(phone, code);
			System.out.println("[ApiServer] SMS code for " + phone + ": " + code);
			return ApiServer.ok("验证码已发送");
		});
		// {key = phone, code} -> status 1 when it is the code last sent to that phone.
		s.routes.put("/user/compare-code", (p, srv) -> {
			String phone = ApiServer.str(p, "key");
			if (!codeMatches(srv, phone, ApiServer.str(p, "code"))) return ApiServer.fail("验证码错误");
			srv.verified.add(phone);
			return ApiServer.ok("验证成功");
		});
		// {nickname, password, phone, sex} -> new ordinary user (phone verified, not yet registered).
		s.routes.put("/register/phone", (p, srv) -> {
			String phone = ApiServer.str(p, "phone"), name = ApiServer.str(p, "nickname"), pwd = ApiServer.str(p, "password");
			if (!srv.verified.contains(phone)) return ApiServer.fail("请先验证手机号");
			if (srv.find("users", "phone", phone) != null) return ApiServer.fail("该手机号已注册");
			if (name.isEmpty()) return ApiServer.fail("请输入昵称");
			newUser(srv, name, phone, pwd, ApiServer.num(p, "sex", 3));
			srv.verified.remove(phone);
			srv.codes.remove(phone);
			return ApiServer.ok("注册成功");
		});
		// {nickname, type, phone, openid, sex} -> binds the identity to the phone's user (created if new); logs in.
		s.routes.put("/register/oauth", (p, srv) -> {
			String phone = ApiServer.str(p, "phone"), type = ApiServer.str(p, "type"), openid = ApiServer.str(p, "openid");
			if (!srv.verified.contains(phone)) return ApiServer.fail("请先验证手机号");
			if (type.isEmpty() || openid.isEmpty()) return ApiServer.fail("第三方账号信息缺失");
			if (byOauth(srv, type, openid) != null) return ApiServer.fail("该第三方账号已绑定");
			JSONObject u = srv.find("users", "phone", phone);
			if (u == null) {
				String name = ApiServer.str(p, "nickname");
				if (name.isEmpty()) return ApiServer.fail("请输入昵称");
				u = newUser(srv, name, phone, "", ApiServer.num(p, "sex", 3));
			} else if (oauthOf(u, type) != null) {
				return ApiServer.fail("该手机号已绑定其他账号");
			}
			if (!u.has("oauth")) u.put("oauth", new JSONArray());
			u.getJSONArray("oauth").put(new JSONObject().put("type", type).put("openid", openid));
			srv.verified.remove(phone);
			srv.codes.remove(phone);
			return logIn(srv, u);
		});
		// {phone, code, password} -> sets the phone's user's password (code as sent by /register/phone-code).
		s.routes.put("/user/reset-password", (p, srv) -> {
			String phone = ApiServer.str(p, "phone"), pwd = ApiServer.str(p, "password");
			if (!codeMatches(srv, phone, ApiServer.str(p, "code"))) return ApiServer.fail("验证码错误");
			JSONObject u = srv.find("users", "phone", phone);
			if (u == null) return ApiServer.fail("该手机号未注册");
			u.put("password", pwd);
			srv.codes.remove(phone);
			srv.verified.remove(phone);
			return ApiServer.ok("密码已重置");
		});
	}

	private static boolean codeMatches(ApiServer s, String phone, String code) {
		String sent = s.codes.get(phone);
		return sent != null && sent.equals(code);
	}

	private static JSONObject logIn(ApiServer s, JSONObject u) throws Exception {
		s.setCurrentUser(u.getInt("user_id"));
		return ApiServer.ok(ApiServer.userView(u));
	}

	private static JSONObject oauthOf(JSONObject u, String type) throws Exception {
		JSONArray a = u.optJSONArray("oauth");
		for (int i = 0; a != null && i < a.length(); i++)
			if (type.equals(a.getJSONObject(i).optString("type"))) return a.getJSONObject(i);
		return null;
	}

	private static JSONObject byOauth(ApiServer s, String type, String openid) throws Exception {
		JSONArray users = s.table("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject o = oauthOf(users.getJSONObject(i), type);
			if (o != null && o.optString("openid").equals(openid) && !openid.isEmpty()) return users.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject newUser(ApiServer s, String name, String phone, String pwd, int sex) throws Exception {
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 32; i++) key.append(Integer.toHexString(s.random.nextInt(16)));
		JSONObject u = new JSONObject().put("nickname", name).put("phone", phone).put("password", pwd)
				.put("sex", sex < 1 || sex > 3 ? 3 : sex).put("head_img", "").put("level", 1).put("money", 0)
				.put("auth_key", key.toString()).put("oauth", new JSONArray());
		return s.insert("users", "user_id", u);
	}
}
