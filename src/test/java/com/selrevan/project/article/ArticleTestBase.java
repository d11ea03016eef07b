package com.selrevan.project.article;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the article screens: pulling lists, counting and tapping their rows, seeding articles. */
public abstract class ArticleTestBase extends AppTestBase {

	/**
	 * Pulls the view down (reload) or up (next page): puts it in the state a drag past its edge leaves
	 * (released to refresh, in that direction) and lifts the finger.
	 */
	protected static void pull(PullToRefreshBase<?> view, boolean down) throws Exception {
		set(view, "mCurrentMode", down ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.PULL_FROM_END);
		set(view, "mIsBeingDragged", true);
		Method setState = PullToRefreshBase.class.getDeclaredMethod("setState", PullToRefreshBase.State.class, boolean[].class);
		setState.setAccessible(true);
		setState.invoke(view, PullToRefreshBase.State.RELEASE_TO_REFRESH, new boolean[0]);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Lets replies arrive until done holds (at most 5 s). */
	protected static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = PullToRefreshBase.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Rows the list shows (without the pull-to-refresh header and footer). */
	protected static int rows(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	protected static void tapRow(PullToRefreshListView list, String text) throws Exception {
		tapRow(list.getRefreshableView(), text);
	}

	/** Taps the row of the list that shows text (once it does). */
	protected static void tapRow(final AbsListView list, final String text) throws Exception {
		until(() -> row(list, text) != null);
		View row = row(list, text);
		if (row == null) {
			throw new AssertionError("no row shows " + text);
		}
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	private static View row(AbsListView list, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}

	/** Adds an article to the stand-in's store. */
	protected JSONObject addArticle(int userId, int type, String title, int status, String permissions) throws Exception {
		return api.insert("articles", "article_id", new JSONObject().put("user_id", userId).put("type", type)
				.put("title", title).put("content", "<p>" + title + "</p>").put("summary", title).put("label", "")
				.put("permissions", permissions).put("status", status).put("clicks", 0).put("praise", 0)
				.put("created_at", 1717000000));
	}
}
