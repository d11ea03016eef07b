package com.selrevan.project;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrevan.project.main.MainActivity;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.stubs.ApiServer;
import com.selrevan.stubs.AppStart;
import com.selrevan.stubs.RoomSocket;
import com.selrevan.stubs.PushBroker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in (fresh store each test) and the push broker, points the app at them and launches the app
 * from its manifest's launcher, as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApiServer api;
	protected RoomSocket room;

	@Before
	public void startServer() throws Exception {
		api = new ApiServer();
		room = new RoomSocket(api);
		System.setProperty("api.base", room.open(api.start()));
		System.setProperty("mqtt.broker", PushBroker.start());
	}

	@After
	public void stopServer() throws Exception {
		room.close();
		api.stop();
		System.clearProperty("api.base");
		PushBroker.stop();
		System.clearProperty("mqtt.broker");
	}

	/** The launcher activity, started from the manifest. */
	protected MainActivity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = (MainActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		return main;
	}

	/** Logs in on the stand-in and stores the reply as LoginActivity does. */
	protected JSONObject login(String account, String password) throws Exception {
		JSONObject user = api.login(account, password);
		UserInfoUtils.setUserInfo(RuntimeEnvironment.getApplication(), "UserInfo", user.toString());
		return user;
	}

	/** Lets background replies arrive and the main looper handle them. */
	protected static void settle() throws InterruptedException {
		AppStart.settle();
	}

	/** Starts the activity that {@code from} last asked to start, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		T activity = (T) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		settle();
		return activity;
	}

	/** Taps the shown view whose text is {@code text}. */
	protected static void tap(Activity activity, String text) throws InterruptedException {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("nothing shown reads " + text, view);
		view.performClick();
		settle();
	}

	protected static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
