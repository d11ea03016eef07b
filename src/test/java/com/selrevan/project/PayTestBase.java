package com.selrevan.project;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.stubs.AppStart;
import com.selrevan.stubs.PayRoutes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppTestBase plus what the reference and payment tests use: shown text, dialogs, answers, list pulls, date popups. */
public abstract class PayTestBase extends AppTestBase {

	/** Logs in, launches the app and opens the me tab's entry that reads label. */
	protected <T extends Activity> T openFromMeTab(String phone, String password, String label) throws Exception {
		login(phone, password);
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, label);
		return next(main);
	}

	/** Launches the app and taps the home page's live row: the live room it asks for, opened as AppStart opens a tapped screen. */
	protected LiveActivity homeLiveRoom(int row) throws Exception {
		MainActivity main = launch();
		GridView lives = (GridView) main.findViewById(R.id.recommend_gv_live);
		lives.performItemClick(lives.getAdapter().getView(row, null, lives), row, row);
		return AppStart.open(api, shadowOf(main).getNextStartedActivity());
	}

	/** Starts the screen with the extras a caller puts in its Intent. */
	protected static <T extends Activity> T start(Class<T> screen, Intent extras) throws Exception {
		T activity = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		settle();
		return activity;
	}

	/** The payment notice for an order, as the stand-in's server would get it (for the test-only paid BCPay). */
	protected Consumer<String> settles() {
		return id -> {
			try {
				PayRoutes.settle(api, id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	/** Hands the finished callee's answer to the caller that started it for a result. */
	protected static void answer(Activity caller, Activity callee) throws InterruptedException {
		assertTrue("still open: " + callee, callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		settle();
	}

	/** All text shown in the activity's window. */
	protected static String shown(Activity activity) {
		StringBuilder out = new StringBuilder();
		text(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The text of the dialog shown last. */
	protected static String dialog() {
		StringBuilder out = new StringBuilder();
		text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void text(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Rows the list holds (its header and footer left out). */
	protected static int rows(PullToRefreshListView list) {
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps the list's row (0 = first data row). */
	protected static void tapRow(PullToRefreshListView list, int row) {
		ListView view = list.getRefreshableView();
		int position = row + view.getHeaderViewsCount();
		view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
	}

	/** Pulls the list up (next page) or down (page 1) as a finger would. */
	@SuppressWarnings("unchecked")
	protected static void pull(PullToRefreshListView list, boolean up) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
		if (up) {
			listener.onPullUpToRefresh(list);
		} else {
			listener.onPullDownToRefresh(list);
		}
		settle();
	}

	/** Taps the field, turns the date popup's wheels to day and confirms. */
	protected static void pickDate(View field, Calendar day) {
		field.performClick();
		ViewGroup root = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup wheels = (ViewGroup) root.getChildAt(1);
		((NumberPicker) wheels.getChildAt(0)).setValue(day.get(Calendar.YEAR));
		((NumberPicker) wheels.getChildAt(1)).setValue(day.get(Calendar.MONTH) + 1);
		((NumberPicker) wheels.getChildAt(2)).setValue(day.get(Calendar.DAY_OF_MONTH));
		((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
	}
}
