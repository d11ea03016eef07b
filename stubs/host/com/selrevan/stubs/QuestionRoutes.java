// Stand-in for the questions-and-answers part of the app's own HTTP API (the real server can't be had here):
// duty advisers, answered-question lists, an adviser's inbox, a user's own questions, question detail, asking
// and answering, computed from ApiServer's store.
// Store: questions {item_id, user_id (asker), target_id (adviser, 0 = free question), content, created_at},
// answers {answer_id, question_id, user_id (adviser), content, created_at}, duty_advisers {user_id, score}.
// Times are Unix seconds. A list row is {item_id, answer_count, data: JSON text of {nickname, head_img (the
// asker's), content, created_at, answer: JSON text of {nickname, head_img, content, created_at}}}.
// Replies: status 1 = success, 0 = failure with the message in data.
// A question to an adviser and each answer are also stored and pushed as a type-30 letter (LetterRoutes.letter)
// from the asker to the adviser, and from the adviser to the asker.
package com.selrevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class QuestionRoutes {
	private static final Comparator<JSONObject> NEWEST_QUESTION =
			Comparator.comparingLong((JSONObject q) -> q.optLong("created_at")).thenComparingInt(q -> q.optInt("item_id")).reversed();

	static void install(ApiServer s) {
		// {page, page_size} -> data = [{user_id, nickname, head_img, score, counts (answers given)}], duty order.
		s.routes.put("/live/duty-adviser", (p, srv) -> {
			JSONArray duty = srv.table("duty_advisers"), out = new JSONArray();
			for (int i = 0; i < duty.length(); i++) {
				JSONObject d = duty.getJSONObject(i), u = srv.find("users", "user_id", d.get("user_id"));
				if (u == null) continue;
				out.put(new JSONObject().put("user_id", u.getInt("user_id")).put("nickname", u.optString("nickname"))
						.put("head_img", u.optString("head_img")).put("score", d.get("score"))
						.put("counts", srv.where("answers", "user_id", u.getInt("user_id")).length()));
			}
			return ApiServer.ok(ApiServer.slice(p, out));
		});
		// Answered questions, the newest answer first; the row's answer is the newest one.
		s.routes.put("/question/new-answers", (p, srv) -> answered(srv, p, false));
		// Answered questions, the most answers first (then the newest answer).
		s.routes.put("/question/hot-answers", (p, srv) -> answered(srv, p, true));
		// Answered questions, the newest question first.
		s.routes.put("/question", (p, srv) -> {
			List<JSONObject> qs = new ArrayList<>();
			for (JSONObject q : ApiServer.rows(srv.table("questions"))) if (srv.where("answers", "question_id", q.get("item_id")).length() > 0) qs.add(q);
			qs.sort(NEWEST_QUESTION);
			return rows(srv, p, qs, 0);
		});
		// {user_id (adviser), is_answer, page, page_size}: 0 = questions to that adviser or free ones that
		// adviser has not answered, newest first; 1 = questions that adviser answered, their answer newest first.
		s.routes.put("/question/answers", (p, srv) -> {
			int uid = ApiServer.num(p, "user_id", 0);
			List<JSONObject> qs = new ArrayList<>();
			for (JSONObject q : ApiServer.rows(srv.table("questions"))) {
				JSONObject mine = latest(srv, q, uid);
				if ("1".equals(ApiServer.str(p, "is_answer")) ? mine != null
						: mine == null && uid != 0 && (q.getInt("target_id") == uid || q.getInt("target_id") == 0)) qs.add(q);
			}
			if ("1".equals(ApiServer.str(p, "is_answer"))) {
				qs.sort(Comparator.comparingLong((JSONObject q) -> answerTime(srv, q, uid)).reversed());
			} else {
				qs.sort(NEWEST_QUESTION);
			}
			return rows(srv, p, qs, uid);
		});
		// {is_answer, page, pagesize}: the current user's questions, 0 = not yet answered, 1 = answered; newest first.
		s.routes.put("/question/asks", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请登录");
			boolean answered = "1".equals(ApiServer.str(p, "is_answer"));
			List<JSONObject> qs = new ArrayList<>();
			for (JSONObject q : ApiServer.rows(srv.where("questions", "user_id", me.getInt("user_id"))))
				if ((srv.where("answers", "question_id", q.get("item_id")).length() > 0) == answered) qs.add(q);
			qs.sort(NEWEST_QUESTION);
			return rows(srv, p, qs, 0);
		});
		// {item_id, page, page_size} -> {question: {item_id, answer_count, data}, answers: [{answer_id, data}]}, answers oldest first.
		s.routes.put("/question/detail", (p, srv) -> {
			JSONObject q = srv.find("questions", "item_id", ApiServer.str(p, "item_id"));
			if (q == null) return ApiServer.fail("问题不存在");
			List<JSONObject> as = ApiServer.rows(srv.where("answers", "question_id", q.get("item_id")));
			as.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("created_at")).thenComparingInt(a -> a.optInt("answer_id")));
			JSONArray answers = new JSONArray();
			for (JSONObject a : as) answers.put(new JSONObject().put("answer_id", a.getInt("answer_id")).put("data", person(srv, a).toString()));
			JSONObject question = new JSONObject().put("item_id", q.getInt("item_id")).put("answer_count", as.size())
					.put("data", person(srv, q).toString());
			return ApiServer.ok(new JSONObject().put("question", question).put("answers", ApiServer.slice(p, answers)));
		});
		// {user_id = adviser (0 = free question), content} -> the current user asks.
		s.routes.put("/live/question", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请登录");
			String content = ApiServer.str(p, "content");
			if (content.isEmpty()) return ApiServer.fail("请输入内容");
			int target = ApiServer.num(p, "user_id", -1);
			JSONObject adviser = srv.find("users", "user_id", target);
			if (target != 0 && (adviser == null || adviser.optInt("level") == 1)) return ApiServer.fail("该老师不存在");
			JSONObject q = srv.insert("questions", "item_id", new JSONObject().put("user_id", me.getInt("user_id"))
					.put("target_id", target).put("content", content).put("created_at", now()));
			if (target != 0) LetterRoutes.letter(srv, 30, me.getInt("user_id"), target, content);
			return ApiServer.ok(new JSONObject().put("item_id", q.getInt("item_id")));
		});
		// {question_id, content} -> the current user (an adviser) answers a question to them or a free one.
		s.routes.put("/live/answer", (p, srv) -> {
			JSONObject me = srv.currentUser();
			if (me == null) return ApiServer.fail("请登录");
			if (me.optInt("level") == 1) return ApiServer.fail("只有投资顾问可以回答");
			JSONObject q = srv.find("questions", "item_id", ApiServer.str(p, "question_id"));
			if (q == null) return ApiServer.fail("问题不存在");
			int uid = me.getInt("user_id");
			if (q.getInt("target_id") != 0 && q.getInt("target_id") != uid) return ApiServer.fail("这不是向您提的问题");
			String content = ApiServer.str(p, "content");
			if (content.isEmpty()) return ApiServer.fail("请输入内容");
			JSONObject a = srv.insert("answers", "answer_id", new JSONObject().put("question_id", q.getInt("item_id"))
					.put("user_id", uid).put("content", content).put("created_at", now()));
			LetterRoutes.letter(srv, 30, uid, q.getInt("user_id"), content);
			return ApiServer.ok(new JSONObject().put("answer_id", a.getInt("answer_id")));
		});
	}

	private static JSONObject answered(ApiServer srv, java.util.Map<String, String> p, boolean hot) throws Exception {
		List<JSONObject> qs = new ArrayList<>();
		for (JSONObject q : ApiServer.rows(srv.table("questions"))) if (latest(srv, q, 0) != null) qs.add(q);
		Comparator<JSONObject> newest = Comparator.comparingLong((JSONObject q) -> answerTime(srv, q, 0));
		Comparator<JSONObject> order = hot ? Comparator.comparingInt((JSONObject q) -> count(srv, q)).thenComparing(newest) : newest;
		qs.sort(order.reversed());
		return rows(srv, p, qs, 0);
	}

	/** {"status":1, "data": {total_count, questions: [rows of the requested page]}}; the answer shown is by answerer (0 = the newest). */
	private static JSONObject rows(ApiServer srv, java.util.Map<String, String> p, List<JSONObject> qs, int answerer) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject q : qs) {
			JSONObject data = person(srv, q), a = latest(srv, q, answerer);
			if (a == null) a = latest(srv, q, 0);
			if (a != null) data.put("answer", person(srv, a).toString());
			out.put(new JSONObject().put("item_id", q.getInt("item_id")).put("answer_count", count(srv, q)).put("data", data.toString()));
		}
		return ApiServer.ok(ApiServer.page(p, out, "questions"));
	}

	/** {nickname, head_img} of the record's user_id with the record's content and created_at. */
	private static JSONObject person(ApiServer srv, JSONObject rec) throws Exception {
		JSONObject u = srv.find("users", "user_id", rec.get("user_id"));
		return new JSONObject().put("nickname", u == null ? "" : u.optString("nickname")).put("head_img", u == null ? "" : u.optString("head_img"))
				.put("content", rec.getString("content")).put("created_at", rec.getLong("created_at"));
	}

	/** The newest answer to q, by answerer (0 = by anyone), or null. */
	private static JSONObject latest(ApiServer srv, JSONObject q, int answerer) throws Exception {
		JSONObject best = null;
		for (JSONObject a : ApiServer.rows(srv.where("answers", "question_id", q.get("item_id"))))
			if ((answerer == 0 || a.getInt("user_id") == answerer) && (best == null || a.getLong("created_at") > best.getLong("created_at")
					|| a.getLong("created_at") == best.getLong("created_at") && a.getInt("answer_id") > best.getInt("answer_id"))) best = a;
		return best;
	}

	private static long answerTime(ApiServer srv, JSONObject q, int answerer) {
		try {
			JSONObject a = latest(srv, q, answerer);
			return a == null ? 0 : a.getLong("created_at") * 100000 + a.getInt("answer_id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int count(ApiServer srv, JSONObject q) {
		try {
			return srv.where("answers", "question_id", q.get("item_id")).length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
