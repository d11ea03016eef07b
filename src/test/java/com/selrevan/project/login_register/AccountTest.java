/*
 * Runs each account flow from a fresh launch: password login, phone registration followed by
 * login, weixin and QQ login, password reset, and logout. start() registers a listener on
 * NotifyUpdateDataManager that records each login or exit notice in told, and reset() clears that
 * listener and the social identities after every test. open() records the request code each child
 * activity was started with, and back() later delivers that child's result to its parent, so a
 * chain of screens is unwound one step at a time.
 */
package com.selrevan.project.login_register;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.interfaces.NotifyUpdateData;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.utils.UserInfoUtils;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the app's start: the me tab, its login entry, the login chain. */
public class AccountTest extends AppTestBase {
	/**
	 * Notices received by the listener that start() installs, in arrival order: "login" or "exit".
	 */
	private final List<String> told = new ArrayList<>();
	/**
	 * The request code of each started child, keyed by the child activity, so back() can pass it
	 * to onActivityResult.
	 */
	private final Map<Activity, Integer> requestCodes = new HashMap<>();

	@After
	public void reset() {
		NotifyUpdateDataManager.getInstance().setNotifyUpdateData(null);
		UMShareAPI.resetIdentities();
	}

	/** Launches the app and listens to login/logout notices as the app's screens do. */
	private MainActivity start() throws Exception {
		MainActivity main = launch();
		NotifyUpdateDataManager.getInstance().setNotifyUpdateData(new NotifyUpdateData() {
			public void loginSuccess() {
				told.add("login");
			}

			public void exitLogin() {
				told.add("exit");
			}
		});
		return main;
	}

	private LoginActivity openLogin(MainActivity main) throws Exception {
		tap(main, "我的");
		tap(main, "登录/注册");
		return open(main);
	}

	/** Follows the activity {@code from} just started, keeping the request code it used. */
	private <T extends Activity> T open(Activity from) throws Exception {
		// peek reads the pending request without consuming it, so next(from) can still take the
		// same started Intent.
		int code = shadowOf(from).peekNextStartedActivityForResult().requestCode;
		T activity = next(from);
		requestCodes.put(activity, code);
		return activity;
	}

	/** {@code from} has finished: hands its result to {@code to}, as the system does when {@code to} comes back. */
	private void back(Activity to, Activity from) throws Exception {
		// The child must already be finishing. Its result code and Intent are then delivered to
		// the parent with the request code stored for that child.
		assertTrue(from.isFinishing());
		shadowOf(to).callOnActivityResult(requestCodes.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	private void logIn(LoginActivity login, String account, String pwd) throws Exception {
		type(login, R.id.edit_text_account, account);
		type(login, R.id.edit_text_paw, pwd);
		click(login, R.id.but_login_click);
	}

	private static JSONObject stored() {
		return UserInfoUtils.getUserInfo(RuntimeEnvironment.getApplication(), "UserInfo");
	}

	private static boolean shows(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text) != null;
	}

	/**
	 * Steps the main looper one second at a time; for example, tick(2) takes two steps.
	 */
	private static void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void passwordLoginShowsTheUserOnTheMeTab() throws Exception {
		MainActivity main = start();
		LoginActivity login = openLogin(main);
		logIn(login, "13800000002", "wrong");
		// A wrong password shows a dialog reading 账号或密码错误 and stores no user.
		View dialog = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_content);
		assertEquals("账号或密码错误", ((TextView) dialog).getText().toString());
		assertNull(stored());

		logIn(login, "13800000002", "pass1002");
		// A successful login sets result code 40. Once back() delivers it, main shows the user and
		// the logout entry, exactly one "login" notice has arrived, and the password appears
		// nowhere in the requests the API recorded.
		assertEquals(40, shadowOf(login).getResultCode());
		back(main, login);
		assertEquals(10002, stored().getInt("user_id"));
		assertEquals(10002, main.userid);
		assertTrue(shows(main, "周一帆"));
		assertTrue(shows(main, "退出登录"));
		assertEquals(Arrays.asList("login"), told);
		assertFalse("password sent in a URL", api.requests.toString().contains("pass1002"));
	}

	@Test
	public void registerByPhoneThenLogInWithTheNewAccount() throws Exception {
		MainActivity main = start();
		LoginActivity login = openLogin(main);
		tap(login, "注册");
		RegisterActivity register = open(login);
		type(register, R.id.register_et_phone, "13700000009");
		tap(register, "获取验证码");
		tick(1);
		// One second after the code request the timer reads 59; after three seconds it reads 57.
		assertEquals("59", ((TextView) register.findViewById(R.id.register_tv_time)).getText().toString());
		tick(2);
		assertTrue(shows(register, "57"));
		// The API keeps the code it sent to this phone, and the test types that code back.
		type(register, R.id.register_et_code, api.sentCode("13700000009"));
		tap(register, "下一步");

		RegisterUser user = open(register);
		type(user, R.id.registeruser_et_name, "新用户");
		type(user, R.id.registeruser_et_paw, "abc");
		tap(user, "女");
		tap(user, "完成注册");
		// Choosing 女 stores sex 2 for the new user.
		assertEquals(2, api.find("users", "phone", "13700000009").getInt("sex"));
		RegisterSucceed succeed = open(user);
		assertTrue(shows(succeed, "新用户"));

		tap(succeed, "去登录");
		LoginActivity again = open(succeed);
		logIn(again, "13700000009", "abc");
		// Unwinds the chain from the second login screen back to register, each parent receiving
		// its child's result. At the end register is finishing and the stored user has the new
		// nickname; pressing back on the first login screen still returns to main, which shows the
		// new user.
		back(succeed, again);
		back(user, succeed);
		back(register, user);
		assertTrue(register.isFinishing());
		assertEquals("新用户", stored().getString("nickname"));
		login.onBackPressed();
		back(main, login);
		assertTrue(shows(main, "新用户"));
	}

	@Test
	public void weixinKnownIdentityLogsIn() throws Exception {
		MainActivity main = start();
		LoginActivity login = openLogin(main);
		// For a known identity the weixin button logs straight in as account 10001, without
		// opening another screen.
		click(login, R.id.img_but_weixin);
		back(main, login);
		assertEquals(10001, stored().getInt("user_id"));
		assertTrue(shows(main, "林小溪"));
		assertEquals(Arrays.asList("login"), told);
	}

	@Test
	public void unknownQqIdentityRegistersThroughRegisterOauthAndEndsLoggedIn() throws Exception {
		MainActivity main = start();
		LoginActivity login = openLogin(main);
		// An unknown QQ identity finishes LoginActivity and opens RegisterOauth with the QQ
		// nickname. After a phone number and code are entered, the openid is stored on the new
		// user, one login notice is sent, and RegisterOauth finishes.
		click(login, R.id.img_but_qq);
		RegisterOauth oauth = next(login);
		assertTrue(login.isFinishing());
		assertTrue(shows(oauth, "qq-user-1"));
		type(oauth, R.id.oaut_et_phone, "13700000008");
		tap(oauth, "获取验证码");
		type(oauth, R.id.oaut_et_code, api.sentCode("13700000008"));
		tap(oauth, "完成");

		assertTrue(oauth.isFinishing());
		assertEquals(Arrays.asList("login"), told);
		assertEquals("qq-openid-1", api.find("users", "phone", "13700000008").getJSONArray("oauth").getJSONObject(0).getString("openid"));
		// main then receives LoginActivity's result and shows the QQ nickname.
		back(main, login);
		assertEquals("qq-user-1", stored().getString("nickname"));
		assertTrue(shows(main, "qq-user-1"));
	}

	@Test
	public void forgottenPasswordEndsWithTheNewPasswordWorking() throws Exception {
		MainActivity main = start();
		LoginActivity login = openLogin(main);
		// Resets the password by phone code; the same login screen then logs in with the new
		// password.
		tap(login, "忘记密码");
		ForgetPasswordActivity forget = next(login);
		type(forget, R.id.forget_et_phone, "13800000002");
		tap(forget, "获取验证码");
		type(forget, R.id.forget_et_code, api.sentCode("13800000002"));
		type(forget, R.id.forget_et_paw, "new1002");
		tap(forget, "确定");
		assertTrue(forget.isFinishing());

		logIn(login, "13800000002", "new1002");
		back(main, login);
		assertEquals(10002, stored().getInt("user_id"));
	}

	@Test
	public void logOutFromTheMeTab() throws Exception {
		// Logged in before launch, so the me tab opens as user 10001. Logging out clears the
		// stored user, resets userid to 0, sends one exit notice and shows the logged-out entries.
		login("13800000001", "pass1001");
		MainActivity main = start();
		tap(main, "我的");
		assertEquals(10001, main.userid);
		tap(main, "退出登录");
		assertNull(stored());
		assertEquals(Arrays.asList("exit"), told);
		assertEquals(0, main.userid);
		assertTrue(shows(main, "登录/注册"));
		assertTrue(shows(main, "未登录"));
	}
}
