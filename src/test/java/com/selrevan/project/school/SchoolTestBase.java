package com.selrevan.project.school;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.home.RecommendActivity;
import com.selrevan.project.main.MainActivity;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the video-school tests: rows as shown, taps on rows, pulls, and the screen an activity asked for. */
public abstract class SchoolTestBase extends AppTestBase {

	/** Launches the app and opens the school page: the home page's 学院 button starts RecommendActivity on its college tab. */
	protected RecommendActivity college() throws Exception {
		MainActivity main = launch();
		tapId(main, R.id.ll_college_layout_but);
		return next(main);
	}

	/** The texts of row i as the adapter draws it, joined by '|'. */
	protected static String row(AdapterView<?> list, int i) {
		StringBuilder out = new StringBuilder();
		collect(list.getAdapter().getView(i, null, list), out);
		return out.toString();
	}

	protected static void tapRow(AdapterView<?> list, int i) throws InterruptedException {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		settle();
	}

	protected static void tapId(Activity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Runs the list's pull-down (reload) or pull-up (next page) handler and lets the reply arrive. */
	protected static <T extends View> void pull(PullToRefreshBase<T> view, boolean up) throws InterruptedException {
		PullToRefreshBase.OnRefreshListener2<T> listener = ReflectionHelpers.getField(view, "mOnRefreshListener2");
		if (up) {
			listener.onPullUpToRefresh(view);
		} else {
			listener.onPullDownToRefresh(view);
		}
		settle();
	}

	/** The intent the activity last asked to start, checked to open cls. */
	protected static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
