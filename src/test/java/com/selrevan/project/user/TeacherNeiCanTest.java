/*
 * Robolectric tests of an adviser's reference (内参) screens, opened from the me tab as a teacher
 * account. One test walks the create form through each validation message in turn before a valid
 * send. The other changes price, service end date, appended content and selling state from the
 * detail screen. Each step acts on a screen, then checks the stub API's stored record or the text
 * the screen shows afterwards. The private helpers press the create form's send button, fill text
 * fields, build dates relative to today and answer the image picker with a newly written PNG file.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.PayTestBase;
import com.selrevan.project.R;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeacherNeiCanTest extends PayTestBase {

	/** Create: each missing or wrong field refused with the code's message; the new one shows on pull-down, even after paging. */
	@Test
	public void createRefusesEachFieldThenShowsOnReload() throws Exception {
		TeacherNeiCanActivity list = openFromMeTab("13900000001", "teach2001", "内参管理");
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.activity_teacher_nei_can_listView);
		// The seeded list starts with three rows; the end of the test expects four once the new
		// reference is in.
		assertEquals(3, rows(rows));
		// This pull happens before the form opens, so the final reload runs on a list that has
		// already been pulled once.
		pull(rows, true);
		tap(list, "发布");
		CreateNewNeiCanActivity create = next(list);
		// The expected messages follow the order in which the screen checks its fields, so each
		// step fills exactly the field the previous message named.
		refused(create, "请输入内参标题");
		text(create, R.id.activity_create_new_nei_can_title, "波段操作内参");
		refused(create, "请输入内参价格");
		text(create, R.id.activity_create_new_nei_can_price, "66");
		refused(create, "请输入内参服务开始时间");
		// A start date of yesterday fails the not-before-now rule, while today passes and the form
		// moves on to the missing end date.
		pickDate(create.findViewById(R.id.activity_create_new_nei_can_start_at), day(-1));
		refused(create, "内参服务开始时间不能小于当前时间");
		pickDate(create.findViewById(R.id.activity_create_new_nei_can_start_at), day(0));
		refused(create, "请输入内参服务结束时间");
		pickDate(create.findViewById(R.id.activity_create_new_nei_can_end_at), day(-1));
		refused(create, "内参服务结束时间不能小于当前时间");
		// An end date of today passes the not-before-now rule but equals the start, so it hits the
		// later-than-start rule; 30 days ahead clears it.
		pickDate(create.findViewById(R.id.activity_create_new_nei_can_end_at), day(0));
		refused(create, "内参服务结束时间不能小于或者等于内参服务开始时间");
		pickDate(create.findViewById(R.id.activity_create_new_nei_can_end_at), day(30));
		refused(create, "请选择内参封面图");
		pickImage(create, create.findViewById(R.id.activity_create_new_nei_can_img));
		refused(create, "请输入内参简介");
		text(create, R.id.activity_create_new_nei_can_content, "顺势而为的波段机会");
		tap(create, "发布");
		// A send that passes every check closes the create screen.
		assertTrue(create.isFinishing());

		JSONObject made = api.find("references", "title", "波段操作内参");
		assertEquals(66, made.getInt("price"));
		// Start today and end 30 days later gives 30 × 86400 = 2,592,000, so the stored times are
		// in seconds and both keep the same clock time.
		assertEquals(30 * 86400, made.getLong("end_at") - made.getLong("start_at"));
		pull(rows, false);
		assertEquals(4, rows(rows));
		// The new reference is expected as the first row, right after the title and its 发布 button.
		assertTrue(shown(list).startsWith("内参管理\n发布\n波段操作内参\n"));
	}

	/** The adviser's detail: price, end date, appended text and picture, stop selling; each change shows on reload. */
	@Test
	public void detailChangesShowOnReload() throws Exception {
		TeacherNeiCanActivity list = openFromMeTab("13900000001", "teach2001", "内参管理");
		tapRow((PullToRefreshListView) list.findViewById(R.id.activity_teacher_nei_can_listView), 1);
		TeacherNeiCanDetailActivity detail = next(list);
		// The tapped row's seeded reference is priced 99 before any change.
		assertTrue(shown(detail).contains("价格:¥99"));

		tap(detail, "修改价格");
		ModifyNeiCanPriceActivity price = next(detail);
		text(price, R.id.modify_nei_can_price_new_price, "88");
		tap(price, "确定");
		// Once the edit screen's result reaches the detail, its text must carry the new price.
		answer(detail, price);
		assertTrue(shown(detail).contains("价格:¥88"));

		tap(detail, "修改服务期");
		ModifyNeiCanServerDateActivity date = next(detail);
		Calendar later = Calendar.getInstance();
		// Only the end changes: the period keeps the seeded start 01-01 and is shown as month-day,
		// so 30 June 2031 appears as 06-30.
		later.set(2031, Calendar.JUNE, 30);
		pickDate(date.findViewById(R.id.modify_nei_can_server_date_select), later);
		tap(date, "确定");
		answer(detail, date);
		assertTrue(shown(detail).contains("服务期:01-01至06-30"));

		tap(detail, "追加内参");
		AddNeiCanActivity add = next(detail);
		text(add, R.id.activity_add_nei_can_content, "午后关注券商");
		pickImage(add, add.findViewById(R.id.activity_add_nei_can_imgBtn));
		tap(add, "发送");
		answer(detail, add);
		// The appended text is stored in the reference's content as HTML, a paragraph holding the
		// text followed by an image tag that points at the uploaded picture.
		String content = api.find("references", "reference_id", 1).getString("content");
		assertTrue(content, content.contains("<p>午后关注券商<img  src=\"http://img.stockapp-img.example/"));

		tap(detail, "停止销售");
		// Stopping happens on the detail screen itself; afterwards it reads 已停止销售 and ends with
		// the 发布新内参 label.
		assertTrue(shown(detail), shown(detail).contains("已停止销售") && shown(detail).endsWith("发布新内参\n"));
	}

	/**
	 * Requiring the message followed by a line break means a dialog whose first line is a longer
	 * message with the same start does not pass.
	 */
	private static void refused(Activity screen, String message) {
		screen.findViewById(R.id.activity_create_new_nei_can_send).performClick();
		assertTrue(dialog(), dialog().startsWith(message + "\n"));
	}

	private static void text(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Keeps the current clock time, so day(30) is the same time thirty days ahead and day(-1) is
	 * the same time yesterday.
	 */
	private static Calendar day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		return day;
	}

	/** Taps the picture button and answers the picker with one picture file. */
	private static void pickImage(Activity screen, android.view.View button) throws Exception {
		// The intent started by this click is the one whose result is answered below.
		button.performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		File file = File.createTempFile("cover", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 40×40 ARGB bitmap compressed to PNG gives the screen a real image file to
			// read and upload.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The chosen file goes back as a one-item string list extra named data.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("data", new ArrayList<>(Collections.singletonList(file.getPath()))));
	}
}
