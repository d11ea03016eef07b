package com.selrevan.project.questions;

import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.home.QuestionFragment;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Hosts QuestionFragment by hand inside MyAppCompatActivity and checks its answered-question list.
 * Ten seeded answers fill the first page, newest first. A pull-up adds the two older stored
 * questions, and tapping the last row opens that question's detail screen.
 */
public class HomeQuestionTest extends QaTestBase {

	/** RecommendActivity (tab_index 2) is not in the build yet: the fragment is hosted as it does, in a frame by replace. */
	@Test
	public void answeredQuestionsPagedTapOpensThatQuestion() throws Exception {
		for (int i = 0; i < 10; i++) {
			addAnswer(addQuestion(10002, 20002, "问题" + i), 20002, "回答" + i);
		}
		ActivityController<MyAppCompatActivity> controller = Robolectric.buildActivity(MyAppCompatActivity.class);
		MyAppCompatActivity host = controller.get();
		// The theme is set before create, because an AppCompat activity needs it in place when its
		// window is built.
		host.setTheme(R.style.AppTheme);
		controller.create();
		FrameLayout frame = new FrameLayout(host);
		frame.setId(R.id.fl_home_content_view);
		host.setContentView(frame);
		host.getSupportFragmentManager().beginTransaction().replace(frame.getId(), new QuestionFragment()).commit();
		// The fragment commit is queued and only runs as the controller moves the activity through
		// start and resume, so the list exists only after this line.
		controller.start().resume().visible();
		settle();

		PullToRefreshListView ptr = (PullToRefreshListView) host.findViewById(R.id.home_question_listView);
		ListView list = ptr.getRefreshableView();
		assertEquals(10, rows(list));
		assertEquals("问题9|顾晓岚|投资顾问|回答9|1|人回答", row(list, 0));
		pull(ptr, true);
		assertEquals(12, rows(list));
		assertEquals("新能源板块后市怎么看？|陈明远|投资顾问|等回调企稳后再分批介入。|2|人回答", row(list, 10));

		// Row 11 is the oldest answered question, and its detail screen must show that question's
		// text.
		tapRow(list, 11);
		UserAskStockDetailActivity detail = next(host);
		assertTrue(texts(detail.getWindow().getDecorView()).contains("【问】：贵州茅台还能继续持有吗？"));
	}
}
