/*
 * Opens a letter conversation through the UI and checks it against the shared api store. open()
 * logs in as 13800000001, goes through the me tab to the inbox and clicks 周一帆's row. contents()
 * reads the chat's unwrapped adapter, whose items are maps holding a "data" JSON string with a
 * "content" field. The tests seed letters with LetterRoutes.letter, pull for older history, send
 * text with an emoticon, start a chat from contacts, and push letters while the chat is open.
 */
package com.selrevan.project.letter;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.LetterRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation opened from the inbox: history pages, sending with emoticons, pushes while it is open. */
public class LetterChatTest extends AppTestBase {
	/**
	 * Set by open() and the contacts test, so later asserts can read the me tab's unread badge.
	 */
	private MainActivity main;

	/** The chat with 周一帆, opened from 林小溪's inbox. */
	private LetterDetailActivity open() throws Exception {
		login("13800000001", "pass1001");
		main = launch();
		tap(main, "我的");
		tap(main, "私信");
		LetterActivity inbox = next(main);
		ListView rows = (ListView) inbox.findViewById(R.id.ptr_letter_list_view);
		// Clicks every row whose map "name" is 周一帆; the loop does not stop at the first match.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if ("周一帆".equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("name"))) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
			}
		}
		// Lets the click's work finish before next() takes the chat activity it started.
		settle();
		return next(inbox);
	}

	private static ListAdapter rows(LetterDetailActivity chat) {
		PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.lv_letter_msg_list);
		// The pull-to-refresh list wraps its adapter with header and footer rows; unwrapping
		// counts only the message rows.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** The shown messages' contents, top to bottom. */
	private static List<String> contents(LetterDetailActivity chat) throws Exception {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rows(chat).getCount(); i++) {
			// Each item's "data" is a JSON string, parsed to reach its "content".
			out.add(new JSONObject(((Map<?, ?>) rows(chat).getItem(i)).get("data").toString()).getString("content"));
		}
		return out;
	}

	/** The text a row shows. */
	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder out = new StringBuilder();
		// Recurses depth first and joins the text of every TextView; any other leaf view adds
		// nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	@Test
	public void historyShowsTheNewestPageAndOlderPagesOnPullingDownInOrder() throws Exception {
		// Eleven type-100 letters that alternate direction: odd i goes from 10002 to 10001, even i
		// from 10001 to 10002, each with content "第i条".
		for (int i = 1; i <= 11; i++) {
			LetterRoutes.letter(api, 100, i % 2 == 0 ? 10001 : 10002, i % 2 == 0 ? 10002 : 10001, "第" + i + "条");
		}
		LetterDetailActivity chat = open();
		assertEquals("周一帆", ((TextView) chat.findViewById(R.id.letter_det_nickname)).getText().toString());
		List<String> shown = contents(chat);
		// The newest page holds ten letters, oldest at the top: 第2条 to 第11条. 第1条 and the earlier
		// seeded letter wait for the next page.
		assertEquals(10, shown.size());
		assertEquals("第2条", shown.get(0));
		assertEquals("第11条", shown.get(9));
		assertEquals("第11条", text(rows(chat).getView(9, null, null)));

		// Pulling down (fromEnd false) prepends the older page: 10 + 第1条 + the seeded "周末一起看盘？"
		// gives 12.
		Pull.pull((PullToRefreshListView) chat.findViewById(R.id.lv_letter_msg_list), false);
		settle();
		shown = contents(chat);
		assertEquals(12, shown.size());
		assertEquals("周末一起看盘？", shown.get(0));
		assertEquals("第1条", shown.get(1));
		assertEquals("第11条", shown.get(11));
	}

	@Test
	public void aMessageWithAnEmoticonIsSentAndArrivesBackOnce() throws Exception {
		LetterDetailActivity chat = open();
		// Sending with empty input only shows a toast.
		tap(chat, "发送");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		EditText input = (EditText) chat.findViewById(R.id.et_room_live_message_content);
		input.setText("你好");
		chat.findViewById(R.id.iv_room_live_emot_but).performClick();
		settle();
		GridView page = (GridView) ((ViewPager) chat.findViewById(R.id.vp_emot_pageview)).getChildAt(0);
		// The first cell of the first emoticon page appends the tag "[玫瑰]" to the input.
		page.getChildAt(0).performClick();
		assertEquals("你好[玫瑰]", input.getText().toString());
		tap(chat, "发送");

		JSONArray letters = api.table("letters");
		// The newest letters row is the one just sent; its tag has become an img element before
		// storing, and the input is cleared.
		JSONObject sent = letters.getJSONObject(letters.length() - 1);
		assertEquals(10002, sent.getInt("target_id"));
		assertEquals("你好<img src=\"http://common.img-host.example/emot/qq/50.gif\" />", sent.getString("content"));
		assertEquals("", input.getText().toString());
		List<String> shown = contents(chat);
		// Only two messages show, the earlier seeded one and the sent one, so the sent letter
		// coming back is not added a second time.
		assertEquals(2, shown.size());
		assertEquals(sent.getString("content"), shown.get(1));
	}

	@Test
	public void aFirstMessageToAContactAddsAnInboxRowThatOpensTheChatWithThem() throws Exception {
		login("13800000001", "pass1001");
		main = launch();
		tap(main, "我的");
		tap(main, "私信");
		LetterActivity inbox = next(main);
		tap(inbox, "联系人");
		LetterUserActivity contacts = next(inbox);
		tap(contacts, "我的关注");
		// Fragment index 1 is the followed tab; position 2 counts the list's header row first, and
		// here it is 顾晓岚.
		Fragment followed = contacts.getSupportFragmentManager().getFragments().get(1);
		ListView list = ((PullToRefreshListView) followed.getView().findViewById(R.id.fragment_user_friend_listView)).getRefreshableView();
		list.performItemClick(null, 2, 0);
		LetterDetailActivity chat = next(contacts);
		((EditText) chat.findViewById(R.id.et_room_live_message_content)).setText("你好");
		tap(chat, "发送");

		ListView rows = (ListView) inbox.findViewById(R.id.ptr_letter_list_view);
		// A first letter to a new contact adds their row at the end of the inbox; clicking it
		// starts a chat with userid 20002.
		int last = rows.getAdapter().getCount() - 1;
		assertEquals("顾晓岚", ((Map<?, ?>) rows.getAdapter().getItem(last)).get("name"));
		rows.performItemClick(rows.getAdapter().getView(last, null, rows), last, 0);
		assertEquals("20002", shadowOf(inbox).getNextStartedActivity().getStringExtra("userid"));
	}

	@Test
	public void pushesWhileTheChatIsOpenAreAppendedAndMarkedReadOrGoToTheInbox() throws Exception {
		LetterDetailActivity chat = open();
		// Opening the chat leaves the me tab badge at 2.
		assertEquals("2", ((TextView) main.findViewById(R.id.tv_user_letter_count)).getText().toString());
		// A letter from the open peer is appended to the chat, and its stored row is marked read.
		JSONObject mine = LetterRoutes.letter(api, 100, 10002, 10001, "在吗");
		settle();
		assertEquals("在吗", contents(chat).get(1));
		assertTrue(mine.getBoolean("read"));

		// A letter from another sender stays out of the chat and raises the badge from 2 to 3.
		LetterRoutes.letter(api, 100, 20001, 10001, "另一位的私信");
		settle();
		assertEquals(2, contents(chat).size());
		assertEquals("3", ((TextView) main.findViewById(R.id.tv_user_letter_count)).getText().toString());
	}
}
