package com.selrevan.project.questions;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selrevan.project.R;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the 问股 tab: the duty-adviser grid with answer counts and filled stars, and the
 * newest-answers grid. After an answer is added to question 3, a pull-down reloads both grids.
 * Tapping the first answer then opens that question's detail screen.
 */
public class AskTabTest extends QaTestBase {

	@Test
	public void dutyAdvisersAndNewestAnswersPullReloadsTapOpensDetail() throws Exception {
		MainActivity main = launch();
		tap(main, "问股");
		ScrollGridView advisers = (ScrollGridView) main.findViewById(R.id.lv_recommend_user_list);
		ScrollGridView answers = (ScrollGridView) main.findViewById(R.id.lv_recommend_stock_list);
		assertEquals(2, rows(advisers));
		assertEquals("陈明远|回答|2|提问", row(advisers, 0));
		assertEquals(4, stars(advisers, 0));
		assertEquals(3, stars(advisers, 1));
		assertEquals("新能源板块后市怎么看？|陈明远|投资顾问|等回调企稳后再分批介入。|2|人回答", row(answers, 0));

		// Once adviser 20002 answers question 3, the pull-down must show that adviser at 2 answers
		// and put this answer at the top of the newest grid.
		addAnswer(3, 20002, "可以小额分批定投。");
		pull((PullToRefreshScrollView) main.findViewById(R.id.rl_stock_content), false);
		assertEquals("顾晓岚|回答|2|提问", row(advisers, 1));
		assertEquals("银行股适合定投吗？|顾晓岚|投资顾问|可以小额分批定投。|1|人回答", row(answers, 0));

		tapRow(answers, 0);
		UserAskStockDetailActivity detail = next(main);
		assertTrue(texts(detail.getWindow().getDecorView()).contains("【问】：银行股适合定投吗？"));
	}

	/**
	 * Counts the star images drawn from R.mipmap.ask_icon3 in one adviser row. The row must hold
	 * exactly five images, so a score of 4 shows four of these and one other.
	 */
	private static int stars(ScrollGridView advisers, int row) {
		LinearLayout score = (LinearLayout) advisers.getAdapter().getView(row, null, advisers).findViewById(R.id.ll_score_layout);
		int filled = 0;
		for (int i = 0; i < score.getChildCount(); i++) {
			if (shadowOf(((ImageView) score.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.mipmap.ask_icon3) {
				filled++;
			}
		}
		assertEquals(5, score.getChildCount());
		return filled;
	}
}
