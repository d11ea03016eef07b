/*
 * Robolectric tests of a teacher's home page, opened by tapping the first adviser in the home
 * tab's teacher list. They cover its header, follow toggle, ask and letter buttons, and its posts,
 * live, references, profile and questions tabs. openHome skips a test through assumeTrue unless
 * inBuild accepts the home activity's class name, then walks from the launcher to the page and
 * confirms it targets teacher 20001. Checks read texts from the screen, counts from the stub API's
 * tables, or the class and extras of the next intent the page starts. Two tests seed nine ended
 * references, and one wraps the reference list route so its first call fails.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Test;

import static com.selrevan.project.user.MyTeacherTest.inBuild;
import static com.selrevan.project.user.MyTeacherTest.pullUp;
import static com.selrevan.project.user.MyTeacherTest.rows;
import static com.selrevan.project.user.MyTeacherTest.tapRow;
import static com.selrevan.project.user.MyTeacherTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A teacher's home page, reached from the launcher through the home tab's teacher list. UserHomeActivity and its tabs open the
 * rooms, letters, questions and references screens: they join the build with those (until then these tests are skipped).
 */
public class UserHomeTest extends AppTestBase {
	/**
	 * Kept as a name string, so the tests refer to the home activity with no class literal and
	 * inBuild checks it at run time.
	 */
	private static final String HOME = "com.selrevan.project.user.UserHomeActivity";

	/** Home → 找投顾 → the first adviser's row (陈明远, 20001). */
	private Activity openHome() throws Exception {
		// A false assumption marks the test as skipped, not failed.
		assumeTrue(inBuild(HOME));
		MainActivity main = launch();
		main.findViewById(R.id.ll_find_teacher_but).performClick();
		settle();
		Activity teachers = next(main);
		ListView advisers = (ListView) teachers.findViewById(R.id.home_teacher_lv_live);
		// Position getHeaderViewsCount() is the first data row, past any header views of the list.
		tapRow(advisers, advisers.getHeaderViewsCount());
		Activity home = next(teachers);
		// The page receives the adviser's id as a string extra.
		assertEquals("20001", home.getIntent().getStringExtra("teacherId"));
		return home;
	}

	/**
	 * Takes the next intent the activity started and fails unless it targets the named class; the
	 * intent is returned so its extras can be checked.
	 */
	private static Intent started(Activity from, String cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls, intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Calls settle after the click, before returning to the caller's checks.
	 */
	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	private static PullToRefreshListView list(Activity a, int id) {
		return (PullToRefreshListView) a.findViewById(id);
	}

	@Test
	public void headerShowsFollowStateAndFollowToggles() throws Exception {
		// This user does not yet follow 20001, and the fans count of 1 is someone else's follow.
		login("13800000002", "pass1002");
		Activity home = openHome();
		assertEquals("陈明远", ((TextView) home.findViewById(R.id.user_home_name)).getText().toString());
		assertEquals("粉丝: 1", ((TextView) home.findViewById(R.id.user_home_fans)).getText().toString());
		assertEquals("加关注", ((TextView) home.findViewById(R.id.user_home_focus_but_text)).getText().toString());

		click(home, R.id.user_home_focus_but);
		assertEquals("已关注", ((TextView) home.findViewById(R.id.user_home_focus_but_text)).getText().toString());
		// Following adds a second attention row for 20001 and the second click removes it again,
		// so the count goes 1 → 2 → 1.
		assertEquals(2, api.where("attentions", "attention_user_id", 20001).length());
		click(home, R.id.user_home_focus_but);
		assertEquals("加关注", ((TextView) home.findViewById(R.id.user_home_focus_but_text)).getText().toString());
		assertEquals(1, api.where("attentions", "attention_user_id", 20001).length());
	}

	@Test
	public void askAndLetterOpenTheirScreensOrLogin() throws Exception {
		// No login in this test, so the ask button leads to the login screen first.
		Activity home = openHome();
		click(home, R.id.user_home_issue_but);
		Activity login = next(home);
		assertEquals("com.selrevan.project.login_register.LoginActivity", login.getClass().getName());
		((TextView) login.findViewById(R.id.edit_text_account)).setText("13800000001");
		((TextView) login.findViewById(R.id.edit_text_paw)).setText("pass1001");
		click(login, R.id.but_login_click);
		// The login screen's result code and intent are handed to the home page by hand as an
		// activity result, then settled.
		shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle();

		click(home, R.id.user_home_issue_but);
		// Once logged in, the same button starts the compose screen with a title naming the
		// adviser and the adviser's id as targetid.
		Intent ask = started(home, "com.selrevan.project.user.ComposeActivity");
		assertEquals("向「陈明远」提问", ask.getStringExtra("title"));
		assertEquals("20001", ask.getStringExtra("targetid"));
		click(home, R.id.user_home_letter_but);
		Intent letter = started(home, "com.selrevan.project.letter.LetterDetailActivity");
		assertEquals("20001", letter.getStringExtra("userid"));
		assertEquals("陈明远", letter.getStringExtra("nickname"));
		// The letter intent carries type as an int; reading 1 rather than the default 0 shows the
		// extra was set.
		assertEquals(1, letter.getIntExtra("type", 0));
	}

	@Test
	public void postsTabIsPagedByFive() throws Exception {
		Activity home = openHome();
		PullToRefreshListView posts = list(home, R.id.lv_talk_msg_list);
		// The first page shows five posts and one pull-up brings only one more, so the second page
		// holds a single post.
		assertEquals(5, rows(posts.getRefreshableView()));
		pullUp(posts);
		assertEquals(6, rows(posts.getRefreshableView()));
	}

	@Test
	public void liveTabShowsTheRoomOnAirAndHistoryByYear() throws Exception {
		Activity home = openHome();
		tap(home, "直播");
		assertEquals("今日盘中直播：关注量能", ((TextView) home.findViewById(R.id.user_home_live_title)).getText().toString());
		assertEquals("人气：120", ((TextView) home.findViewById(R.id.user_home_live_number)).getText().toString());
		PullToRefreshListView lives = list(home, R.id.lv_live_history_list);
		ListView rows = lives.getRefreshableView();
		assertEquals(12, rows(rows)); // 2025, 7 rooms, 2024, 3 rooms
		assertEquals("2025", text(rows.getAdapter().getView(1, null, rows), R.id.tv_live_history_item_title));
		// The refresh listener is read from the view's private field and called directly, as a
		// finished pull would call it.
		PullToRefreshBase.OnRefreshListener<ListView> more = org.robolectric.util.ReflectionHelpers.getField(lives, "mOnRefreshListener");
		more.onRefresh(lives);
		settle();
		// That load adds one row, 12 → 13, after which the list switches pulling off because no
		// further page remains.
		assertEquals(13, rows(rows));
		assertEquals(PullToRefreshBase.Mode.DISABLED, lives.getMode());

		// Tapping a room row starts LiveActivity for that room, live 11 here, together with the
		// teacher id.
		tapRow(rows, 2);
		Intent room = started(home, "com.selrevan.project.live.LiveActivity");
		assertEquals("20001", room.getStringExtra("teacherId"));
		assertEquals("11", room.getStringExtra("liveid"));
		click(home, R.id.user_home_live_new);
		// The new-live button starts the same activity with no liveid extra.
		assertNull(started(home, "com.selrevan.project.live.LiveActivity").getStringExtra("liveid"));
	}

	/** The adviser's home on its 内参 tab, with nine ended references added to the seeded ones (page 1 shows 10). */
	private Activity openReferencesWithNineOld() throws Exception {
		// Nine ended rows plus the seeded ones fill the first page of ten and leave two for the
		// second, as the later count of 12 shows.
		for (int i = 0; i < 9; i++) {
			api.insert("references", "reference_id", new JSONObject().put("user_id", 20001).put("title", "旧内参" + i).put("start_at", 1600000000)
					.put("end_at", 1610000000).put("created_at", 1600000000 + i).put("price", 50).put("status", 2));
		}
		Activity home = openHome();
		tap(home, "内参");
		return home;
	}

	@Test
	public void referencesTabListsAndOpensAReference() throws Exception {
		Activity home = openReferencesWithNineOld();
		ListView refs = list(home, R.id.lv_home_user_references_list).getRefreshableView();
		assertEquals(10, rows(refs));
		pullUp(list(home, R.id.lv_home_user_references_list));
		// Switching to 简介 and back to 内参 comes before counting, so the count is taken on the list
		// as the tab shows it again.
		tap(home, "简介");
		tap(home, "内参");
		assertEquals(12, rows(refs));
		View first = refs.getAdapter().getView(1, null, refs);
		assertEquals("新股申购参考", text(first, R.id.tv_user_home_references_title));
		// The first data row is a seeded reference whose status text reads 已结束.
		assertEquals("已结束", text(first, R.id.tv_user_home_references_status));
		first.findViewById(R.id.but_home_user_references_click).performClick();
		// The row's button opens the reference detail with the id as the string extra referenceid,
		// 3 here.
		assertEquals("3", started(home, "com.selrevan.project.live.ReferenceDetailActivity").getStringExtra("referenceid"));
	}

	@Test
	public void referencesRetryAfterAFailedPullUpLoadsTheNextPage() throws Exception {
		Activity home = openReferencesWithNineOld();
		ListView refs = list(home, R.id.lv_home_user_references_list).getRefreshableView();
		assertEquals(10, rows(refs));

		// The pull-up for page 2 meets a server error once; the retry bar asks for page 2 again.
		final ApiServer.Route route = api.routes.get("/reference/list");
		api.routes.put("/reference/list", new ApiServer.Route() {
			boolean failed;

			@Override
			public Object handle(java.util.Map<String, String> p, ApiServer s) throws Exception {
				if (!failed) {
					failed = true;
					throw new IllegalStateException("server error");
				}
				return route.handle(p, s);
			}
		});
		pullUp(list(home, R.id.lv_home_user_references_list));
		((View) find(home.getWindow().getDecorView(), "网络连接失败,请稍后重试").getParent()).performClick();
		settle();
		tap(home, "简介");
		tap(home, "内参");
		// Twelve rows, the same count as a successful pull-up, means the retry fetched page 2.
		assertEquals(12, rows(refs));
	}

	@Test
	public void profileTabShowsTheAdvisersProfile() throws Exception {
		Activity home = openHome();
		tap(home, "简介");
		assertEquals("12年", ((TextView) home.findViewById(R.id.tv_user_investment_year)).getText().toString());
		assertEquals("上海市", ((TextView) home.findViewById(R.id.tv_user_address)).getText().toString());
		assertEquals("明远证券投资咨询有限公司", ((TextView) home.findViewById(R.id.tv_user_certificate_name)).getText().toString());
		// The content field group holds two child views for this adviser.
		assertEquals(2, ((android.view.ViewGroup) home.findViewById(R.id.ll_content_field)).getChildCount());
	}

	@Test
	public void questionsTabListsAnsweredQuestionsAndOpensOne() throws Exception {
		Activity home = openHome();
		tap(home, "问答");
		ListView questions = list(home, R.id.home_question_listView).getRefreshableView();
		// Two answered questions are listed, and the first row's nickname is the adviser's own.
		assertEquals(2, rows(questions));
		assertEquals("陈明远", text(questions.getAdapter().getView(1, null, questions), R.id.r_question_item_nickname));
		tapRow(questions, 1);
		// Tapping the row opens the question detail with the id as the string extra itemid, 2
		// here.
		assertEquals("2", started(home, "com.selrevan.project.user.UserAskStockDetailActivity").getStringExtra("itemid"));
	}
}
