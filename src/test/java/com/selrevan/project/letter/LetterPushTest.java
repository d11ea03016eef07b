/*
 * Checks the me tab's unread letter badge against pushed letters, and that the push client follows
 * the logged-in account. After logout, letters to the old user are not counted. After another
 * account logs in through LoginActivity and its result reaches main, letters to that account raise
 * the badge.
 */
package com.selrevan.project.letter;

import android.view.View;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.LetterRoutes;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The unread badge on the me tab's letters entry, and the push client following log in and out. */
public class LetterPushTest extends AppTestBase {

	private static String badge(MainActivity main) {
		TextView count = (TextView) main.findViewById(R.id.tv_user_letter_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void pushedLettersFromOthersRaiseTheBadgeWhileElsewhere() throws Exception {
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "我的");
		assertEquals("3", badge(main));
		LetterRoutes.letter(api, 100, 10002, 10001, "在吗");
		// A letter sent by 10001 itself is not counted, so only the first raises the badge from 3
		// to 4.
		LetterRoutes.letter(api, 100, 10001, 20001, "我自己发的");
		settle();
		assertEquals("4", badge(main));
		assertEquals(4, main.letterMsgCount);
	}

	@Test
	public void pushStopsOnLogoutAndStartsForTheNextLogin() throws Exception {
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "退出登录");
		// Logout hides the badge, and a later letter to 10001 leaves letterMsgCount at 0.
		assertEquals("", badge(main));
		LetterRoutes.letter(api, 100, 10002, 10001, "在吗");
		settle();
		assertEquals(0, main.letterMsgCount);

		tap(main, "登录/注册");
		// Reads the request code before next() takes the started intent, so the login result can
		// be handed back by hand.
		int code = shadowOf(main).peekNextStartedActivityForResult().requestCode;
		LoginActivity login = next(main);
		((TextView) login.findViewById(R.id.edit_text_account)).setText("13800000002");
		((TextView) login.findViewById(R.id.edit_text_paw)).setText("pass1002");
		login.findViewById(R.id.but_login_click).performClick();
		settle();
		shadowOf(main).callOnActivityResult(code, shadowOf(login).getResultCode(), null);
		settle();
		// The new account starts with no badge; one letter to 10002 makes it "1".
		assertEquals("", badge(main));
		LetterRoutes.letter(api, 100, 10001, 10002, "收到");
		settle();
		assertEquals("1", badge(main));
	}
}
