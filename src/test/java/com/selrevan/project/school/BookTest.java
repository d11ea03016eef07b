/*
 * Walks the book section of the school page. recommend() reaches RecommendBookActivity from the
 * app's home, and each test starts fresh from there. The tests check the two four-book grids, the
 * paged "more" list with pull-up and pull-down, and a book's detail with its chapter reader. Each
 * step reads the screen opened by the previous tap, through next or started.
 */
package com.selrevan.project.school;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.selrevan.project.R;
import com.selrevan.project.home.RecommendActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookTest extends SchoolTestBase {

	/** Home → 学院 → the school page's book button. */
	private RecommendBookActivity recommend() throws Exception {
		RecommendActivity school = college();
		tapId(school, R.id.fragment_room_recommend_book);
		return next(school);
	}

	@Test
	public void recommendShowsTwoSectionsOfFourWithMoreAndDetail() throws Exception {
		RecommendBookActivity books = recommend();
		GridView basic = (GridView) books.findViewById(R.id.activity_recommend_book_gridViewOne);
		GridView technical = (GridView) books.findViewById(R.id.activity_recommend_book_gridViewTwo);
		// Each section shows four books: grid One holds the basic section and grid Two the
		// technical section, whose titles their "more" buttons pass on.
		assertEquals(4, basic.getAdapter().getCount());
		assertEquals(4, technical.getAdapter().getCount());
		assertEquals("股票作手回忆录|埃德温.勒菲弗", row(basic, 0));
		assertEquals("日本蜡烛图技术|史蒂夫.尼森", row(technical, 0));

		// moreTwo belongs to the technical section, so its intent carries the title 技术分析. started
		// only checks the intent; it does not make that screen current.
		tapId(books, R.id.activity_recommend_book_moreTwo);
		assertEquals("技术分析", started(books, MoreBookActivity.class).getStringExtra("title"));
		// The third technical book carries bookid 14, so ids are not row positions.
		tapRow(technical, 2);
		assertEquals("14", started(books, BookDetailActivity.class).getStringExtra("bookid"));
	}

	@Test
	public void moreBooksPageUpAndReloadFromTheTop() throws Exception {
		RecommendBookActivity books = recommend();
		tapId(books, R.id.activity_recommend_book_moreOne);
		MoreBookActivity more = next(books);
		assertEquals("基础入门", ((TextView) more.findViewById(R.id.activity_more_book_title)).getText().toString());
		PullToRefreshGridView ptr = (PullToRefreshGridView) more.findViewById(R.id.activity_more_book_gridView);
		GridView grid = ptr.getRefreshableView();
		// The first page holds ten books. Pull-up appends the eleventh.
		assertEquals(10, grid.getAdapter().getCount());

		pull(ptr, true);
		assertEquals(11, grid.getAdapter().getCount());
		assertEquals("基金投资入门|张华", row(grid, 10));
		// Pull-down reloads only page one, dropping the count back from eleven to ten.
		pull(ptr, false);
		assertEquals(10, grid.getAdapter().getCount());

		// After the reload, row 1 is bookid 2, so the order starts from the top again.
		tapRow(grid, 1);
		BookDetailActivity detail = next(more);
		assertEquals("2", detail.getIntent().getStringExtra("bookid"));
		assertEquals("聪明的投资者", ((TextView) detail.findViewById(R.id.activity_book_detail_title)).getText().toString());
	}

	@Test
	public void bookDetailShowsChaptersAndReadingStepsToTheEnds() throws Exception {
		RecommendBookActivity books = recommend();
		tapRow((GridView) books.findViewById(R.id.activity_recommend_book_gridViewOne), 0);
		BookDetailActivity detail = next(books);
		assertEquals("股票作手回忆录", ((TextView) detail.findViewById(R.id.activity_book_detail_title)).getText().toString());
		assertEquals("埃德温.勒菲弗", ((TextView) detail.findViewById(R.id.activity_book_detail_author)).getText().toString());
		ListView chapters = (ListView) detail.findViewById(R.id.activity_book_detail_listView);
		// Three chapters; each row renders its number, then its title.
		assertEquals(3, chapters.getAdapter().getCount());
		assertEquals("2|第二章 对赌行", row(chapters, 1));

		tapRow(chapters, 0);
		BookChapterContentActivity reader = next(detail);
		TextView title = (TextView) reader.findViewById(R.id.activity_book_chapter_content_title);
		WebView page = (WebView) reader.findViewById(R.id.activity_book_chapter_content_webView);
		assertEquals("第一章 初入号子", title.getText().toString());
		// The reader loads the chapter's HTML from the API base given as a system property. Only
		// the prefix up to width= is compared, so the width value is not fixed by the test.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("api.base") + "/book/detail-html?chapter_id=1&width="));

		// On chapter one, "previous" only shows a toast. Two "next" taps reach chapter three and a
		// third shows the end toast. "Previous" then lands on chapter two, proving the position
		// never moved past the last chapter.
		tapId(reader, R.id.activity_book_chapter_content_before);
		assertEquals("没有上一节了", ShadowToast.getTextOfLatestToast());
		tapId(reader, R.id.activity_book_chapter_content_next);
		tapId(reader, R.id.activity_book_chapter_content_next);
		assertEquals("第三章 大作手", title.getText().toString());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("chapter_id=3&"));
		tapId(reader, R.id.activity_book_chapter_content_next);
		assertEquals("没有下一节了", ShadowToast.getTextOfLatestToast());
		tapId(reader, R.id.activity_book_chapter_content_before);
		assertEquals("第二章 对赌行", title.getText().toString());
	}
}
