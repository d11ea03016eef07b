/*
 * Opens the seeded draft 草稿：下周策略 from the 草稿箱 tab of MyArticleActivity and checks that
 * CreateNewActivity comes up filled with the draft's title, type, label and private-label colour.
 * After new content is typed and 发布 tapped, it waits for the editor to finish. It then checks that
 * the row with article_id 6 now holds the new content, with type 2 and permissions "1" kept and no
 * article added.
 */
package com.selrevan.project.user;

import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.article.ArticleTestBase;
import com.selrevan.project.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EditDraftTest extends ArticleTestBase {

	@Test
	public void draftOpensFilledInAndSavingUpdatesIt() throws Exception {
		login("13900000001", "teach2001");
		// Counting first lets the last assert prove that saving updated the draft instead of
		// adding a new article.
		int before = api.table("articles").length();
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "我的文章");
		MyArticleActivity mine = next(main);
		tap(mine, "草稿箱");
		tapRow((PullToRefreshListView) mine.findViewById(R.id.fragment_drafts_article_listView), "草稿：下周策略");
		final CreateNewActivity edit = next(mine);
		assertEquals("草稿：下周策略", text(edit, R.id.activity_create_new_title));
		assertEquals("抓牛股", text(edit, R.id.activity_create_new_type_text)); // still the draft's type once the types arrived
		assertEquals("策略", text(edit, R.id.activity_create_new_labeltext));
		// The private label's colour must be font_444444, matching the draft's stored permissions.
		assertEquals(edit.getResources().getColor(R.color.font_444444),
				((TextView) edit.findViewById(R.id.activity_create_new_private_text)).getCurrentTextColor());

		((EditText) edit.findViewById(R.id.activity_create_new_content)).setText("下周关注成交量与北向资金");
		tap(edit, "发布");
		until(edit::isFinishing);
		// 6 is the draft's article_id, and the edit must land in that same row.
		JSONObject draft = api.find("articles", "article_id", 6);
		assertEquals("下周关注成交量与北向资金", draft.getString("content"));
		assertEquals(2, draft.getInt("type"));
		assertEquals("1", draft.getString("permissions"));
		assertEquals(before, api.table("articles").length());
	}
}
