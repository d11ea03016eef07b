/*
 * Builds LetterSystemActivity directly with a userid extra and checks how notices page. Eleven
 * seeded notices plus the existing welcome notice make twelve. The first page shows the ten
 * newest, and pulling from the end appends the remaining two, with the welcome notice last.
 */
package com.selrevan.project.letter;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.stubs.LetterRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Notices, as the inbox's notice row opens them: newest first, ten a page, the next page on pulling up. */
public class LetterSystemTest extends AppTestBase {

	@Test
	public void noticesArePagedNewestFirst() throws Exception {
		login("13800000001", "pass1001");
		for (int i = 1; i <= 11; i++) {
			LetterRoutes.letter(api, 0, 0, 10001, "通知" + i);
		}
		// userid goes in as an int extra, not a string.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LetterSystemActivity.class).putExtra("userid", 10001);
		LetterSystemActivity notices = Robolectric.buildActivity(LetterSystemActivity.class, intent).setup().get();
		settle();
		PullToRefreshListView list = (PullToRefreshListView) notices.findViewById(R.id.lv_letter_system_list);
		// Unwraps the header adapter so counts cover only notice rows.
		ListAdapter rows = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
		assertEquals(10, rows.getCount());
		TextView first = (TextView) rows.getView(0, null, list.getRefreshableView()).findViewById(R.id.tv_letter_system_title);
		// Newest first: the last seeded notice tops the page.
		assertEquals("通知11", first.getText().toString());

		Pull.pull(list, true);
		settle();
		assertEquals(12, rows.getCount());
		// Item 11, the last, is a map whose "content" is the welcome notice, the oldest.
		assertEquals("欢迎使用星河私信", ((Map<?, ?>) rows.getItem(11)).get("content"));
	}
}
