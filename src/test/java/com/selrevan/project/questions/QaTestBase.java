package com.selrevan.project.questions;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.user.ComposeActivity;

import org.json.JSONObject;

import java.lang.reflect.Field;

/** Helpers for the questions-and-answers tests: pulls as a finger would, rows as shown, store records. */
public abstract class QaTestBase extends AppTestBase {
	private static long time = 1761000000;

	/** Pulls the view down (reload) or up (next page) and lets go, as a finger would, then lets the replies arrive. */
	protected static void pull(PullToRefreshBase<?> view, boolean up) throws Exception {
		set(view, "mCurrentMode", up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
		set(view, "mState", PullToRefreshBase.State.RELEASE_TO_REFRESH);
		set(view, "mIsBeingDragged", true);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle();
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Rows of the list, header and footer rows left out. */
	protected static int rows(AbsListView list) {
		int headers = list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount()
				+ ((android.widget.ListView) list).getFooterViewsCount() : 0;
		return list.getAdapter().getCount() - headers;
	}

	/** The texts of row i (0 = first data row) as the list draws it, joined by '|'. */
	protected static String row(AbsListView list, int i) {
		int pos = i + headers(list);
		return texts(list.getAdapter().getView(pos, null, list));
	}

	/** Taps row i (0 = first data row). */
	protected static void tapRow(AbsListView list, int i) throws InterruptedException {
		int pos = i + headers(list);
		Adapter a = list.getAdapter();
		list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
		settle();
	}

	/** Visible texts under view, joined by '|'. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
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

	private static int headers(AbsListView list) {
		return list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0;
	}

	/** Types the text into the compose screen and sends it. */
	protected static void send(ComposeActivity compose, String text) throws Exception {
		((EditText) compose.findViewById(R.id.activity_compose_content)).setText(text);
		tap(compose, "发送");
	}

	/** A question in the stand-in's store (later ones are newer); returns its item_id. */
	protected int addQuestion(int asker, int adviser, String content) throws Exception {
		return api.insert("questions", "item_id", new JSONObject().put("user_id", asker).put("target_id", adviser)
				.put("content", content).put("created_at", time++)).getInt("item_id");
	}

	protected void addAnswer(int question, int adviser, String content) throws Exception {
		api.insert("answers", "answer_id", new JSONObject().put("question_id", question).put("user_id", adviser)
				.put("content", content).put("created_at", time++));
	}
}
