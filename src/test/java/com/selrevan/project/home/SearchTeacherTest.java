package com.selrevan.project.home;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTeacherTest extends HomeTestBase {

	/** Home → 找投顾 → the search bar: search by name, follow (logged out it opens the login; the login notice reloads the follow states), then follow another. */
	@Test
	public void searchByNameFollowsAndLoginUpdatesFollowStates() throws Exception {
		// Starts from 林小溪 following only 陈明远 (the letters seed has her following 顾晓岚 too).
		JSONArray followed = api.table("attentions");
		for (int i = followed.length() - 1; i >= 0; i--) {
			if (followed.getJSONObject(i).getInt("user_id") == 10001 && followed.getJSONObject(i).getInt("attention_user_id") == 20002) {
				followed.remove(i);
			}
		}
		MainActivity main = launch();
		tapId(main, R.id.ll_find_teacher_but);
		RecommendActivity teachers = next(main);
		tapId(teachers, R.id.home_teacher_fragment_searchBar);
		SearchTeacherActivity search = next(teachers);
		ListView list = ((PullToRefreshListView) search.findViewById(R.id.activity_search_teacher_listview)).getRefreshableView();
		((TextView) search.findViewById(R.id.activity_search_teacher_searchBar)).setText("陈");
		settle();
		assertEquals(1, rows(list));
		assertEquals("陈明远|十年A股实战，擅长价值投资", row(list, 0));
		assertEquals(R.mipmap.index_account_icon_h, icon(row(list, 0, R.id.r_teacher_live_item_addfans)));

		tapInRow(list, 0, R.id.r_teacher_live_item_addfans);
		LoginActivity login = next(search);
		((TextView) login.findViewById(R.id.edit_text_account)).setText("13800000001");
		((TextView) login.findViewById(R.id.edit_text_paw)).setText("pass1001");
		login.findViewById(R.id.but_login_click).performClick();
		settle();
		// 林小溪 follows 陈明远 in the store: the notice reloads the ids and the row shows followed.
		assertEquals(R.mipmap.index_account_icon_n, icon(row(list, 0, R.id.r_teacher_live_item_addfans)));
		assertFalse(row(list, 0, R.id.r_teacher_live_item_addfans).isEnabled());

		((TextView) search.findViewById(R.id.activity_search_teacher_searchBar)).setText("顾");
		settle();
		assertEquals("顾晓岚|专注短线与技术分析", row(list, 0));
		android.view.View follow = row(list, 0, R.id.r_teacher_live_item_addfans);
		follow.performClick();
		settle();
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(follows(10001, 20002));
		assertEquals(R.mipmap.index_account_icon_n, icon(follow));
		assertFalse(follow.isEnabled());

		search.findViewById(R.id.activity_search_teacher_del).performClick();
		settle();
		assertEquals(0, rows(list));
	}
}
