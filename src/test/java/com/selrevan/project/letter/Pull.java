/*
 * Calls the refresh listener of a pull-to-refresh view directly, reading PullToRefreshBase's
 * private listener fields by reflection, as releasing a pull would.
 */
package com.selrevan.project.letter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.reflect.Field;

/** The user's pull on a pull-to-refresh view: what releasing past its header (or footer) calls. */
class Pull {
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void pull(PullToRefreshBase view, boolean fromEnd) throws Exception {
		Field one = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		Field two = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		one.setAccessible(true);
		two.setAccessible(true);
		// A single OnRefreshListener wins and gets onRefresh whatever the direction; otherwise the
		// two-way listener gets pull-up for fromEnd true and pull-down for false.
		if (one.get(view) != null) {
			((PullToRefreshBase.OnRefreshListener) one.get(view)).onRefresh(view);
		} else if (fromEnd) {
			((PullToRefreshBase.OnRefreshListener2) two.get(view)).onPullUpToRefresh(view);
		} else {
			((PullToRefreshBase.OnRefreshListener2) two.get(view)).onPullDownToRefresh(view);
		}
	}
}
