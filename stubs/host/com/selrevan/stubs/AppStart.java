package com.selrevan.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's stand-in: starts the stand-in servers, launches the manifest's launcher activity under
 * Robolectric, lets the replies arrive, prints the visible text of the screen and writes a PNG of it.
 * Run: mvn -q test -Dtest=AppStart [-Dstart.taps="我的,登录"] (each tap: the nearest clickable view or list row holding the shown text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer api = new ApiServer();
		RoomSocket room = new RoomSocket(api);
		System.setProperty("api.base", room.open(api.start()));
		System.setProperty("mqtt.broker", PushBroker.start());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		String taps = System.getProperty("start.taps", "");
		for (String text : taps.split(",")) {
			if (text.isEmpty()) {
				continue;
			}
			View target = find(activity.getWindow().getDecorView(), text);
			if (target == null) {
				throw new AssertionError("nothing shown reads \"" + text + "\"");
			}
			while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
				target = (View) target.getParent();
			}
			if (target.isClickable() || !(target.getParent() instanceof AdapterView)) {
				target.performClick();
			} else {
				// A row of a list or grid: the list's item click, as a finger's touch on the row gives.
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
			}
			settle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				activity = open(api, started);
			}
		}
		StringBuilder out = new StringBuilder();
		text(activity.getWindow().getDecorView(), out);
		System.out.println("== " + activity.getClass().getName() + "\n" + out);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("== screen written to target/screen.png");
		room.close();
		api.stop();
		PushBroker.stop();
	}

	/** Starts the screen the intent names; its first reply waits (the stand-in's lock) until it is laid out, as on a phone. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(ApiServer api, Intent intent) throws Exception {
		T activity;
		synchronized (api) {
			activity = (T) Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		settle();
		return activity;
	}

	/** Runs the main looper until the background replies have come in and been handled (a second of quiet). */
	public static void settle() throws InterruptedException {
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 20; i++) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void text(View view, StringBuilder out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text(group.getChildAt(i), out);
			}
		}
	}
}
