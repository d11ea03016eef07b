/*
 * Checks that a new head picture, taken from the gallery or shot with the camera, is uploaded and
 * stored for user 10001. choose walks the me tab to PersonSettingActivity, opens
 * HeadImgModifyActivity through 头像, taps one choice and returns the sheet's result to the settings
 * screen. returnResult copies a finished activity's code and data back, as the system would.
 * Before choosing, the gallery test writes a PNG into DCIM so the picker has an item. The camera
 * test writes the PNG to the path the capture intent names and answers RESULT_OK.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeadImgModifyTest extends AppTestBase {

	/** Me tab -> 个人设置 -> 头像, logged in as 10001; taps the sheet's choice and hands its result back. */
	private PersonSettingActivity choose(String choice) throws Exception {
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "个人设置");
		PersonSettingActivity setting = next(main);
		tap(setting, "头像");
		HeadImgModifyActivity sheet = next(setting);
		tap(sheet, choice);
		returnResult(setting, sheet);
		return setting;
	}

	/**
	 * An activity's result only counts once it has finished, so this asserts isFinishing before
	 * passing the code and data back. The sender's own intent is used as the request to match.
	 */
	private static void returnResult(Activity to, Activity from) throws Exception {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	private static void writePicture(File file) throws Exception {
		file.getParentFile().mkdirs();
		// try-with-resources closes the stream, so the file is complete before the app reads it.
		// PNG ignores the quality argument of 100.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Whether a picture reached the stand-in and 10001's head picture is no longer the seeded one. */
	private boolean headIsUploaded() throws Exception {
		String head = api.find("users", "user_id", 10001).getString("head_img");
		// All three conditions must hold: an upload was recorded, and head_img is now non-empty
		// and differs from the seeded avatar/10001.png.
		return !api.uploads.isEmpty() && !head.isEmpty() && !head.equals("avatar/10001.png");
	}

	@Test
	public void galleryPictureIsUploadedAndSavedAsHead() throws Exception {
		writePicture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "me.png"));
		PersonSettingActivity setting = choose("从相册选择");
		// The sheet's gallery result must make the settings screen start a picker, which next()
		// then takes.
		Activity picker = next(setting);
		GridView grid = findGrid(picker.getWindow().getDecorView());
		// Clicks the grid's first item, passing its child view along with position and id 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		tap(picker, "完成");
		returnResult(setting, picker);
		assertTrue(headIsUploaded());
		assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraShotIsUploadedAndSavedAsHead() throws Exception {
		PersonSettingActivity setting = choose("拍照");
		Intent capture = shadowOf(setting).getNextStartedActivity();
		// The capture intent must carry EXTRA_OUTPUT. The test writes the picture to that path
		// itself, so the answer needs no data intent.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		writePicture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK, null);
		settle();
		assertTrue(headIsUploaded());
	}

	/**
	 * Depth-first search that returns the first GridView met, or null when the tree holds none.
	 */
	private static GridView findGrid(android.view.View v) {
		if (v instanceof GridView) {
			return (GridView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}
}
