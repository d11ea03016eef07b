/*
 * Checks the followed-teachers screen for user 10001. Eleven more followed advisers are added, and
 * the list must then show a first page of 10 rows. A pull up brings the total to 13, and a pull
 * down returns to the first 10. Tapping a row starts LiveActivity with that teacher's id as a
 * String extra. The helpers count the data rows behind the list's header wrapper, call the
 * pull-to-refresh listener straight from its private field, and click rows by raw adapter
 * position.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyTeacherActivity opens the live rooms: it joins the build with them (until then this test is skipped). */
public class MyTeacherTest extends AppTestBase {

	/**
	 * Class.forName loads and initialises each named class in turn. The first one not found makes
	 * the result false, and an empty argument list gives true.
	 */
	static boolean inBuild(String... classes) {
		for (String c : classes) {
			try {
				Class.forName(c);
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The cast expects a HeaderViewListAdapter, which ListView only uses when header or footer
	 * views are added. Counting the wrapped adapter leaves those extra rows out.
	 */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static void pullUp(PullToRefreshListView list) throws Exception {
		// ReflectionHelpers reads the listener field directly, so onPullUpToRefresh runs without
		// the gesture or the mode check a finger would meet.
		PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		l.onPullUpToRefresh(list);
		settle();
	}

	static String text(android.view.View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	static void tapRow(ListView list, int position) {
		// position is a raw adapter position with header rows included, and the id argument is
		// always 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	@Test
	public void followedTeachersArePagedAndATapOpensTheRoom() throws Exception {
		assumeTrue(inBuild("com.selrevan.project.user.MyTeacherActivity"));
		// Eleven advisers with empty head pictures, each followed by 10001 with a later created_at
		// than the one before.
		for (int i = 0; i < 11; i++) {
			JSONObject t = api.insert("users", "user_id", new JSONObject().put("nickname", "顾问" + i).put("level", 2).put("head_img", ""));
			api.table("attentions").put(new JSONObject().put("user_id", 10001).put("attention_user_id", t.getInt("user_id"))
					.put("created_at", 1600000000 + i));
		}
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "关注的老师");
		Activity teachers = next(main);
		PullToRefreshListView list = (PullToRefreshListView) teachers.findViewById(R.id.activity_my_teacher_listView);
		// Only 10 of the 13 followed teachers fit the first page.
		assertEquals(10, rows(list.getRefreshableView()));
		assertEquals("陈明远", text(list.getRefreshableView().getAdapter().getView(1, null, list), R.id.activity_my_teacher_list_item_nickname));
		pullUp(list);
		// 13 - 11 = 2 follows existed before this test added its own.
		assertEquals(13, rows(list.getRefreshableView()));
		PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		// The pull down drops the extra rows and reloads only the first page.
		l.onPullDownToRefresh(list);
		settle();
		assertEquals(10, rows(list.getRefreshableView()));

		tapRow(list.getRefreshableView(), 1);
		Intent room = shadowOf(teachers).getNextStartedActivity();
		assertEquals("com.selrevan.project.live.LiveActivity", room.getComponent().getClassName());
		// The row at position 1, shown earlier as 陈明远, must carry teacher id 20001.
		assertEquals("20001", room.getStringExtra("teacherId"));
	}
}
