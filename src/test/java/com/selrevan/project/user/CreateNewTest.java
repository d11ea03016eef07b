/*
 * Exercises CreateNewActivity by publishing an article with a chosen type, a privacy flag, a
 * label, text and two gallery pictures, then by refusing empty or untyped articles. The first test
 * writes two PNG files to the public Pictures directory so PickPhotoActivity has items to list. It
 * clicks them by grid position and hands the picker's result back to CreateNewActivity. After 发布
 * it waits for the activity to finish. It then checks the saved articles row and the two stored
 * images, whose names must appear as img tags in the content, and finally finds the new title in
 * the published list of MyArticleActivity.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.R;
import com.selrevan.project.article.ArticleTestBase;
import com.selrevan.project.main.MainActivity;
import com.wq.photo.widget.PickPhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateNewTest extends ArticleTestBase {

	@Test
	public void writeWithPicturesThenItShowsInPublished() throws Exception {
		// The directory is created first because the picture files are written straight into it.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// Two 40x30 PNGs give the picker's grid positions 0 and 1 to click.
		for (int i = 0; i < 2; i++) ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "p" + i + ".png"));
		login("13900000001", "teach2001");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "我的文章");
		MyArticleActivity mine = next(main);
		mine.findViewById(R.id.activity_my_article_create).performClick();
		final CreateNewActivity create = next(mine);
		// Three type entries are listed, and the first, 早晚评, comes preselected.
		assertEquals(3, ((LinearLayout) create.findViewById(R.id.activity_create_new_typeview)).getChildCount());
		assertEquals("早晚评", text(create, R.id.activity_create_new_type_text));

		create.findViewById(R.id.activity_create_new_typebtn).performClick();
		// Opening the type button and tapping 晒战绩 changes the type, and the saved row must later
		// show type 3.
		tap(create, "晒战绩");
		// A single click on the private toggle is what the saved permissions of "1" must come
		// from.
		create.findViewById(R.id.activity_create_new_private).performClick();
		((EditText) create.findViewById(R.id.activity_create_new_title)).setText("本月战绩");
		((EditText) create.findViewById(R.id.activity_create_new_labeltext)).setText("战绩");
		((EditText) create.findViewById(R.id.activity_create_new_content)).setText("收益8%");
		create.findViewById(R.id.activity_create_new_imgBtn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick.intent).setup().get();
		// The picker's views are reached by child order, with the grid as the content root's
		// second child. Any change to the picker's layout order breaks this lookup.
		ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		GridView grid = (GridView) screen.getChildAt(1);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		tap(picker, "完成");
		// The picker's own result code and data are passed back. A drawable in the second image
		// slot shows both pictures arrived.
		shadowOf(create).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertNotNull(((ImageView) create.findViewById(R.id.activity_create_new_img2)).getDrawable());

		tap(create, "发布");
		// The finish is awaited with until, polling, rather than asserted right after the tap.
		until(create::isFinishing);
		assertTrue(create.isFinishing());
		JSONObject saved = api.find("articles", "title", "本月战绩");
		assertEquals(3, saved.getInt("type"));
		assertEquals("1", saved.getString("permissions"));
		assertEquals("战绩", saved.getString("label"));
		assertEquals(1, saved.getInt("status"));
		// Exactly two rows in images, one for each picked picture.
		assertEquals(2, api.table("images").length());
		String content = saved.getString("content");
		assertTrue(content.startsWith("收益8%"));
		for (int i = 0; i < 2; i++) {
			// Each stored image name must sit in the content inside an img tag, with two spaces
			// after img and the image host's base address before the name.
			assertTrue(content.contains("<img  src=\"http://img.blog.example/" + api.table("images").getJSONObject(i).getString("name") + "\" />"));
		}

		final PullToRefreshListView released = (PullToRefreshListView) mine.findViewById(R.id.fragment_released_article_listView);
		// Pulling the published list after publishing must settle on 4 rows, one of them the new
		// title that tapRow then opens.
		pull(released, true);
		until(() -> rows(released) == 4);
		tapRow(released, "本月战绩");
	}

	@Test
	public void emptyTitleMissingTypeAndEmptyBodyAreRefused() throws Exception {
		login("13900000001", "teach2001");
		// The article count is taken first so the end can prove no refused attempt saved a row.
		int before = api.table("articles").length();
		CreateNewActivity create = open();
		tap(create, "发布");
		// With an empty title, the title check fires first. Its message is read from the app's
		// error dialog.
		assertEquals("请输入博文标题", dialogText());
		((EditText) create.findViewById(R.id.activity_create_new_title)).setText("标题");
		tap(create, "发布");
		// With a title but neither content nor picture, the body check fires next.
		assertEquals("请输入博文内容或选择图片", dialogText());

		// Emptying article_types before reopening leaves no type to preselect, so with title and
		// content filled only the type check can fail.
		api.store.put("article_types", new JSONArray());
		create = open();
		((EditText) create.findViewById(R.id.activity_create_new_title)).setText("标题");
		((EditText) create.findViewById(R.id.activity_create_new_content)).setText("正文");
		tap(create, "发布");
		assertEquals("请选择博文类型", dialogText());
		assertEquals(before, api.table("articles").length());
	}

	/** CreateNewActivity as MyArticleActivity's create icon starts it. */
	private CreateNewActivity open() throws Exception {
		// A bare intent with no extras, so the screen opens blank rather than on a draft.
		CreateNewActivity create = Robolectric.buildActivity(CreateNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateNewActivity.class)).setup().get();
		settle();
		return create;
	}

	private static String dialogText() {
		// Only the latest AlertDialog is read, so each check must come right after the tap that
		// raised it.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_error_content)).getText().toString();
	}
}
