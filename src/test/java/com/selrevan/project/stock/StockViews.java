package com.selrevan.project.stock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.selrevan.stubs.AppStart.settle;

/**
 * Test helpers for the stock screens: a list's rows as the user reads them, taps on rows, and the
 * pull gestures of the pull-to-refresh views.
 */
final class StockViews {
	private StockViews() {
	}

	/** Each row's texts joined by spaces, as the list's adapter draws them. */
	static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)).trim());
		}
		return rows;
	}

	/** Taps row {@code index} of the data (the list's header rows come before it). */
	static void tapRow(ListView list, int index) throws InterruptedException {
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/** Pulls from the end (up) as a finger would: the view's listener runs only when its mode allows it. */
	static void pullUp(PullToRefreshBase<?> view) throws Exception {
		pull(view, true);
	}

	static void pullDown(PullToRefreshBase<?> view) throws Exception {
		pull(view, false);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void pull(PullToRefreshBase view, boolean end) throws Exception {
		PullToRefreshBase.Mode mode = view.getMode();
		if (end ? !mode.showFooterLoadingLayout() : !mode.showHeaderLoadingLayout()) {
			return;
		}
		Object one = field(view, "mOnRefreshListener"), two = field(view, "mOnRefreshListener2");
		if (one != null) {
			((PullToRefreshBase.OnRefreshListener) one).onRefresh(view);
		} else if (end) {
			((PullToRefreshBase.OnRefreshListener2) two).onPullUpToRefresh(view);
		} else {
			((PullToRefreshBase.OnRefreshListener2) two).onPullDownToRefresh(view);
		}
		settle();
	}

	private static Object field(Object view, String name) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append(' ');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
