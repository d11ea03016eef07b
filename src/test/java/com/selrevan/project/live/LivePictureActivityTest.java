package com.selrevan.project.live;

import android.content.Intent;
import android.widget.ImageView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

public class LivePictureActivityTest extends AppTestBase {

	/** A message's picture opens large (the src extra is the whole img tag, as MessageFragment sends it); a tap closes it. */
	@Test
	public void showsThePictureAndTapCloses() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePictureActivity.class)
				.putExtra("src", "<img  src=\"http://img.example/upload/chart1.jpg\" />");
		LivePictureActivity picture = Robolectric.buildActivity(LivePictureActivity.class, intent).setup().get();
		ImageView image = (ImageView) picture.findViewById(R.id.iv_live_picture_but);
		assertTrue(image.isShown());
		image.performClick();
		assertTrue(picture.isFinishing());
	}
}
