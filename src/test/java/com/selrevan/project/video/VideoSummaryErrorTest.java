/*
 * Builds the video summary and video error screens under Robolectric and checks that each window's
 * view tree holds its expected texts.
 */
package com.selrevan.project.video;

import android.app.Activity;

import com.selrevan.project.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;

/** The two dialog-like video screens show their layouts. */
public class VideoSummaryErrorTest extends AppTestBase {

	@Test
	public void summaryShowsItsLinksAndErrorItsMessage() throws Exception {
		// setup() drives the activity through create, start and resume, so its layout exists
		// before the search.
		Activity summary = Robolectric.buildActivity(VideoSummaryActivity.class).setup().get();
		assertNotNull(find(summary.getWindow().getDecorView(), "TA的文章"));
		assertNotNull(find(summary.getWindow().getDecorView(), "直播历史"));

		Activity error = Robolectric.buildActivity(VideoErrorActivity.class).setup().get();
		assertNotNull(find(error.getWindow().getDecorView(), "Text 直播室错误"));
	}
}
