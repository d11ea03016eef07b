// Stand-in for the profile part of the app's own HTTP API (the real server can't be had here): the
// current user's profile and its edits, the new head picture saved, followed advisers, and an adviser's
// home page (header, follow, posts), computed from ApiServer's store. The picture upload, the home page's live
// history, references and answered questions are LiveRoutes', ReferenceRoutes' and QuestionRoutes'.
// Tables: users (nickname, sex, phone, head_img), profiles (one per user: birthday in seconds, qq, email,
// address {province, city} or "", investment_year, field, introduction, summary, honor, institution_name,
// certificate), attentions {user_id follows attention_user_id, created_at} (VideoRoutes' table and /attention/add),
// talks {user_id, created_at, forward, praise, comment, types 1 = forwarded, item_type 22 titled / 23 with imgs /
// other, item_data}.
// Replies: status 1 = success, 0 = failure with the message in data.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProfileRoutes {
	static void install(ApiServer s) {
		// {} -> the current user's profile.
		s.routes.put("/user/my-info", (p, srv) -> {
			JSONObject u = srv.currentUser();
			if (u == null) return ApiServer.fail("请先登录");
			JSONObject pr = profile(srv, u.getInt("user_id"));
			return ApiServer.ok(new JSONObject().put("user_id", u.getInt("user_id")).put("nickname", u.optString("nickname"))
					.put("head_img", u.optString("head_img")).put("sex", u.optInt("sex", 3)).put("phone", u.optString("phone"))
					.put("birthday", String.valueOf(pr.optLong("birthday"))).put("qq", pr.optString("qq"))
					.put("email", pr.optString("email")).put("address", pr.opt("address"))
					.put("investment_year", pr.optString("investment_year")).put("field", pr.optString("field"))
					.put("introduction", pr.optString("introduction")));
		});
		// {sex: 1 男, 2 女, 3 保密}
		s.routes.put("/user/update-sex", (p, srv) -> {
			String sex = ApiServer.str(p, "sex");
			if (!sex.matches("[123]")) return ApiServer.fail("性别错误");
			return update(srv, true, "sex", Integer.parseInt(sex));
		});
		// {phone}: a mobile number no other user has.
		s.routes.put("/user/update-phone", (p, srv) -> {
			String phone = ApiServer.str(p, "phone");
			if (!phone.matches("1\\d{10}")) return ApiServer.fail("请输入正确的手机号");
			JSONObject other = srv.find("users", "phone", phone);
			if (other != null && other.getInt("user_id") != srv.currentUserId()) return ApiServer.fail("该手机号已被使用");
			return update(srv, true, "phone", phone);
		});
		s.routes.put("/user/update-email", (p, srv) -> {
			String email = ApiServer.str(p, "email");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ApiServer.fail("请输入正确的邮箱");
			return update(srv, false, "email", email);
		});
		s.routes.put("/user/update-qq", (p, srv) -> {
			String qq = ApiServer.str(p, "qq");
			if (!qq.matches("\\d{5,12}")) return ApiServer.fail("请输入正确的QQ号");
			return update(srv, false, "qq", qq);
		});
		// {province, city}
		s.routes.put("/user/update-address", (p, srv) -> {
			String province = ApiServer.str(p, "province"), city = ApiServer.str(p, "city");
			if (province.isEmpty() || city.isEmpty()) return ApiServer.fail("请选择您所在城市");
			return update(srv, false, "address", new JSONObject().put("province", province).put("city", city));
		});
		s.routes.put("/user/update-investment-year", (p, srv) -> {
			String year = ApiServer.str(p, "year");
			if (!year.matches("\\d{1,2}")) return ApiServer.fail("投资年限必须是纯数字");
			return update(srv, false, "investment_year", year);
		});
		s.routes.put("/user/update-field", (p, srv) -> {
			String field = ApiServer.str(p, "field");
			if (field.isEmpty()) return ApiServer.fail("请选择擅长信息");
			return update(srv, false, "field", field);
		});
		s.routes.put("/user/update-introduction", (p, srv) -> {
			String text = ApiServer.str(p, "introduction");
			if (text.isEmpty() || text.length() > 500) return ApiServer.fail("简介须为1至500字");
			return update(srv, false, "introduction", text);
		});
		// {birthday: seconds}
		s.routes.put("/user/update-birthday", (p, srv) -> {
			String birthday = ApiServer.str(p, "birthday");
			if (!birthday.matches("-?\\d+")) return ApiServer.fail("生日错误");
			return update(srv, false, "birthday", Long.parseLong(birthday));
		});
		// {headimg: a name /upload/img gave}
		s.routes.put("/user/update-headimg", (p, srv) -> {
			String img = ApiServer.str(p, "headimg");
			if (img.isEmpty()) return ApiServer.fail("请先上传图片");
			return update(srv, true, "head_img", img);
		});
		// {page, page_size} -> the advisers (level other than 1) the current user follows, newest follow first.
		s.routes.put("/user/attention-advisers", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请先登录");
			List<JSONObject> rows = newestFirst(srv.where("attentions", "user_id", me.getInt("user_id")), "created_at");
			JSONArray out = new JSONArray();
			for (JSONObject a : rows) {
				JSONObject t = srv.find("users", "user_id", a.getInt("attention_user_id"));
				if (t == null || t.optInt("level", 1) == 1) continue;
				out.put(new JSONObject().put("user_id", t.getInt("user_id")).put("nickname", t.optString("nickname"))
						.put("honor", profile(srv, t.getInt("user_id")).optString("honor"))
						.put("created_at", a.optLong("created_at")).put("head_img", t.optString("head_img")));
			}
			return ApiServer.ok(ApiServer.page(p, out, "attentions"));
		});
		// {user_id} -> an adviser's header and profile, fans and whether the current user follows.
		s.routes.put("/live/adviser-info", (p, srv) -> {
			JSONObject t = srv.find("users", "user_id", ApiServer.num(p, "user_id", 0));
			if (t == null) return ApiServer.fail("用户不存在");
			int id = t.getInt("user_id");
			JSONObject pr = profile(srv, id);
			Object address = pr.opt("address");
			JSONObject user = new JSONObject().put("user_id", id).put("nickname", t.optString("nickname"))
					.put("head_img", t.optString("head_img")).put("summary", pr.optString("summary"))
					.put("investment_year", pr.optString("investment_year")).put("introduction", pr.optString("introduction"))
					.put("institution_name", pr.optString("institution_name")).put("certificate", pr.optString("certificate"))
					.put("field", pr.optString("field")).put("address", address instanceof JSONObject ? address.toString() : "");
			return ApiServer.ok(new JSONObject().put("user", user).put("fans_count", srv.where("attentions", "attention_user_id", id).length())
					.put("is_attention", following(srv, srv.currentUserId(), id) == null ? 0 : 1));
		});
		// {user_id}: the current user stops following that adviser (following is VideoRoutes' /attention/add).
		s.routes.put("/attention/cancel", (p, srv) -> {
			if (srv.currentUser() == null) return ApiServer.fail("请先登录");
			JSONObject a = following(srv, srv.currentUserId(), ApiServer.num(p, "user_id", 0));
			if (a == null) return ApiServer.fail("未关注");
			JSONArray t = srv.table("attentions");
			for (int i = 0; i < t.length(); i++) if (t.get(i) == a) t.remove(i);
			return ApiServer.ok("已取消关注");
		});
		// {user_id, page, page_size} -> that user's posts, newest first (data is the array).
		s.routes.put("/talk/messages", (p, srv) -> ApiServer.ok(ApiServer.slice(p,
				new JSONArray(newestFirst(srv.where("talks", "user_id", ApiServer.num(p, "user_id", 0)), "created_at")))));
	}

	/** The user's profile record (created empty if missing). */
	static JSONObject profile(ApiServer s, int userId) throws Exception {
		JSONObject pr = s.find("profiles", "user_id", userId);
		if (pr == null) {
			pr = new JSONObject().put("user_id", userId).put("birthday", 0).put("address", "");
			s.table("profiles").put(pr);
		}
		return pr;
	}

	/** Sets key of the current user's record (users) or profile. */
	private static JSONObject update(ApiServer s, boolean inUsers, String key, Object value) throws Exception {
		JSONObject u = s.currentUser();
		if (u == null) return ApiServer.fail("请先登录");
		(inUsers ? u : profile(s, u.getInt("user_id"))).put(key, value);
		return ApiServer.ok("修改成功");
	}

	private static JSONObject following(ApiServer s, int userId, int adviserId) throws Exception {
		JSONArray a = s.where("attentions", "user_id", userId);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optInt("attention_user_id") == adviserId) return a.getJSONObject(i);
		}
		return null;
	}

	private static List<JSONObject> newestFirst(JSONArray rows, String key) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
		list.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
		return list;
	}
}
