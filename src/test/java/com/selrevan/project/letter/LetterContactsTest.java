/*
 * Tests the contacts screen reached through 我的 → 私信 → 联系人. tab() finds the list of the fragment
 * whose "type" argument matches: 0 for fans and 1 for followed users, as the tests use them.
 * tapRow() clicks a row and asserts that the started intent targets LetterDetailActivity. The
 * tests seed fans in the store, page them, carry a chat's back result into the unread count, and
 * search by nickname.
 */
package com.selrevan.project.letter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.LetterRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, as the inbox's contacts button opens them: fans and followed users, search, the chat a tap opens. */
public class LetterContactsTest extends AppTestBase {

	/**
	 * Kept so the test can read main.letterMsgCount after returning from a chat.
	 */
	private MainActivity main;

	/** 我的 → 私信 → 联系人. */
	private LetterUserActivity open() throws Exception {
		login("13800000001", "pass1001");
		main = launch();
		tap(main, "我的");
		tap(main, "私信");
		LetterActivity inbox = next(main);
		tap(inbox, "联系人");
		return next(inbox);
	}

	private static PullToRefreshListView tab(LetterUserActivity contacts, int type) {
		for (Fragment f : contacts.getSupportFragmentManager().getFragments()) {
			// Reads the fragment's view field; if no fragment has the type, the loop ends in an
			// AssertionError.
			if (f.getArguments().getInt("type") == type) {
				return (PullToRefreshListView) ((LetterUserFriendFragment) f).view.findViewById(R.id.fragment_user_friend_listView);
			}
		}
		throw new AssertionError("no tab " + type);
	}

	/** Taps row i (header rows first) of the list and returns the chat it opens. */
	private static Intent tapRow(LetterUserActivity contacts, ListView list, int i) throws Exception {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		assertEquals(LetterDetailActivity.class.getName(), chat.getComponent().getClassName());
		return chat;
	}

	@Test
	public void fansAndFollowedArePagedAndATapOpensTheChatWithThatUser() throws Exception {
		// Inserts ten users with generated ids, each following 10001, so they show as 10001's
		// fans.
		for (int i = 1; i <= 10; i++) {
			int id = api.insert("users", "user_id", new JSONObject().put("nickname", "粉丝" + i).put("head_img", "")).getInt("user_id");
			api.table("attentions").put(new JSONObject().put("user_id", id).put("attention_user_id", 10001));
		}
		LetterUserActivity contacts = open();
		PullToRefreshListView fansTab = tab(contacts, 0);
		ListView fans = fansTab.getRefreshableView();
		// The adapter count includes a header and a footer, hence the minus 2. Ten fans show on
		// the first page, and pulling from the end brings the eleventh.
		assertEquals(10, fans.getAdapter().getCount() - 2);
		Pull.pull(fansTab, true);
		settle();
		assertEquals(11, fans.getAdapter().getCount() - 2);
		// Position 1 is the first fan after the header, 周一帆 (10002).
		Intent chat = tapRow(contacts, fans, 1);
		assertEquals("10002", chat.getStringExtra("userid"));
		assertEquals("周一帆", chat.getStringExtra("nickname"));
		// Back from the chat, push goes back to the inbox: that contact's next letter is counted.
		LetterDetailActivity detail = Robolectric.buildActivity(LetterDetailActivity.class, chat).setup().get();
		settle();
		tap(detail, "返回");
		shadowOf(contacts).receiveResult(chat, shadowOf(detail).getResultCode(), null);
		// The count is read first, so the check is relative to whatever was already unread.
		int unread = main.letterMsgCount;
		LetterRoutes.letter(api, 100, 10002, 10001, "在吗");
		settle();
		assertEquals(unread + 1, main.letterMsgCount);

		tap(contacts, "我的关注");
		// Position 2 in the followed tab is 顾晓岚 (20002), and that chat intent carries type 2.
		chat = tapRow(contacts, tab(contacts, 1).getRefreshableView(), 2);
		assertEquals("20002", chat.getStringExtra("userid"));
		assertEquals(2, chat.getIntExtra("type", 0));
	}

	@Test
	public void searchByNicknameCoversTheTabsAndATapOpensTheChat() throws Exception {
		LetterUserActivity contacts = open();
		SearchView search = (SearchView) contacts.findViewById(R.id.sv_search_user_but);
		// With submit false the query still filters: the tab list hides and the search list shows
		// the single match.
		search.setQuery("晓岚", false);
		settle();
		assertEquals(View.GONE, contacts.findViewById(R.id.letter_user_tab_list).getVisibility());
		ListView found = (ListView) contacts.findViewById(R.id.search_list_view);
		assertEquals(1, found.getAdapter().getCount());
		Intent chat = tapRow(contacts, found, 0);
		assertEquals("20002", chat.getStringExtra("userid"));
		assertEquals("顾晓岚", chat.getStringExtra("nickname"));

		// Clearing the query shows the tabs again.
		search.setQuery("", false);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.letter_user_tab_list).getVisibility());
	}
}
