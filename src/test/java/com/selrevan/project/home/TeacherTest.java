/*
 * Drives the find-a-teacher screen as a user would, checking it against the shared api store. The
 * first test seeds advisers and opens the screen from the home button while logged in. It then
 * checks the adviser strip and the paged list with their follow states, follows and opens an
 * adviser, and logs out on the me tab to see the follow buttons re-enable. The second test
 * destroys the screen before the adviser reply is delivered, then lets the reply land.
 */
package com.selrevan.project.home;

import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selrevan.project.R;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.UserHomeActivity;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find a teacher (home → 找投顾, RecommendActivity tab 3). */
public class TeacherTest extends HomeTestBase {

	@Test
	public void advisersPagedWithFollowStatesFollowOpenAndLogout() throws Exception {
		// Starts from 林小溪 following only 陈明远 (the letters seed has her following 顾晓岚 too).
		JSONArray followed = api.table("attentions");
		// Walks backwards so that remove(i) only shifts entries already visited.
		for (int i = followed.length() - 1; i >= 0; i--) {
			if (followed.getJSONObject(i).getInt("user_id") == 10001 && followed.getJSONObject(i).getInt("attention_user_id") == 20002) {
				followed.remove(i);
			}
		}
		// Adds six level-2 users with ids 20101 to 20106, so the list holds more than its first
		// page: six rows show first and eight after one pull from the end.
		for (int i = 1; i <= 6; i++) {
			api.table("users").put(new JSONObject().put("user_id", 20100 + i).put("nickname", "投顾" + i).put("level", 2).put("head_img", ""));
		}
		// Logs in before launch so the screen reads 10001's follow states when it first loads.
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tapId(main, R.id.ll_find_teacher_but);
		RecommendActivity teachers = next(main);
		assertTrue(find(teachers.getWindow().getDecorView(), "找投顾") != null);

		ViewGroup strip = (ViewGroup) teachers.findViewById(R.id.home_teacher_ll_list);
		// The strip shows eight advisers, and child 0 opens the home page of adviser 20001.
		assertEquals(8, strip.getChildCount());
		strip.getChildAt(0).performClick();
		assertEquals("20001", started(teachers, UserHomeActivity.class).getStringExtra("teacherId"));

		ListView list = (ListView) teachers.findViewById(R.id.home_teacher_lv_live);
		assertEquals(6, rows(list));
		assertEquals("陈明远|十年A股实战，擅长价值投资", row(list, 0));
		// Row 0 (陈明远) is already followed, so its button is disabled; row 1 is not, because 20002
		// was removed above.
		assertFalse(row(list, 0, R.id.r_teacher_live_item_addfans).isEnabled());
		assertTrue(row(list, 1, R.id.r_teacher_live_item_addfans).isEnabled());
		pull((PullToRefreshScrollView) teachers.findViewById(R.id.home_teacher_fragment_scrollview), true);
		assertEquals(8, rows(list));

		// While logged in, following posts directly: there is a toast, and the pair appears in the
		// attentions table.
		tapInRow(list, 1, R.id.r_teacher_live_item_addfans);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(follows(10001, 20002));
		tapRow(list, 1);
		assertEquals("20002", started(teachers, UserHomeActivity.class).getStringExtra("teacherId"));

		// Logging out on the me tab clears the follow states; a follow then opens the login.
		tap(main, "我的");
		main.findViewById(R.id.tv_user_exit).performClick();
		settle();
		// After logout, row 0's button is enabled again, and tapping it starts LoginActivity
		// instead of following.
		assertTrue(row(list, 0, R.id.r_teacher_live_item_addfans).isEnabled());
		tapInRow(list, 0, R.id.r_teacher_live_item_addfans);
		started(teachers, LoginActivity.class);
	}

	@Test
	public void leavingBeforeTheAdvisersArriveShowsNoPictures() throws Exception {
		MainActivity main = launch();
		tapId(main, R.id.ll_find_teacher_but);
		// Builds the screen from the intent the home button started and runs it through to destroy
		// while the api object is locked, so the reply is bound only after the screen is gone.
		synchronized (api) { // the stand-in answers once the screen is gone
			Robolectric.buildActivity(RecommendActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
		}
		// The test passes if delivering the reply raises nothing.
		settle(); // binding the advisers' reply used to start picture loads for the destroyed screen, which throws
	}
}
