package com.selrevan.project.home;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.questions.QaTestBase;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the home tab's tests: fragments hosted as RecommendActivity hosts them, row buttons, follow icons. */
public abstract class HomeTestBase extends QaTestBase {
	/** The fragment replaced into a frame of a MyAppCompatActivity, as RecommendActivity and RankingFragment do. */
	protected static MyAppCompatActivity host(Fragment fragment) throws Exception {
		MyAppCompatActivity host = Robolectric.buildActivity(MyAppCompatActivity.class).setup().get();
		FrameLayout frame = new FrameLayout(host);
		frame.setId(View.generateViewId());
		host.setContentView(frame);
		host.getSupportFragmentManager().beginTransaction().replace(frame.getId(), fragment).commitNow();
		settle();
		return host;
	}

	/** Taps the view with that id (a button row whose label is a child TextView). */
	protected static void tapId(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		settle();
	}

	/** Taps the view id inside row i (0 = first data row) as the list draws it now. */
	protected static void tapInRow(AbsListView list, int i, int id) throws InterruptedException {
		row(list, i, id).performClick();
		settle();
	}

	/** The view id inside row i as the list draws it now. */
	protected static View row(AbsListView list, int i, int id) {
		int pos = i + (list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0);
		return list.getAdapter().getView(pos, null, list).findViewById(id);
	}

	/** The picture resource an ImageView shows. */
	protected static int icon(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** Whether the stand-in stores that user following that adviser. */
	protected boolean follows(int user, int adviser) throws Exception {
		org.json.JSONArray a = api.where("attentions", "user_id", user);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("attention_user_id") == adviser) return true;
		}
		return false;
	}

	/** The intent from last started, checked to start cls. */
	protected static android.content.Intent started(Activity from, Class<?> cls) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("nothing started", intent);
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
