/*
 * Drives PersonSettingActivity for user 10001: it shows the seeded profile, its editors save
 * changes back, and the editors refuse bad input. Each editor follows one path. edit taps the
 * settings row and takes the started activity, and the test fills it in. save then taps 保存,
 * requires the editor to be finishing, and hands its result back to the settings screen before the
 * row's text is read. Refusals are read from the latest alert's error text, and closing checks on
 * the profiles row confirm no refused edit was stored. Helpers at the end force a layout pass and
 * find views by class, so the city list, skill list and birthday picker can be clicked by
 * position.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrevan.project.AppTestBase;
import com.selrevan.project.R;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonSettingTest extends AppTestBase {

	/** Me tab -> 个人设置, logged in as 10001. */
	private PersonSettingActivity openSettings() throws Exception {
		login("13800000001", "pass1001");
		MainActivity main = launch();
		tap(main, "我的");
		tap(main, "个人设置");
		return next(main);
	}

	/** Taps a settings row and follows the editor it starts. */
	private <T extends Activity> T edit(Activity setting, String row) throws Exception {
		tap(setting, row);
		return next(setting);
	}

	/** Saves in the editor and hands its result back to the settings screen, as the system does. */
	private void save(Activity setting, Activity editor) throws Exception {
		tap(editor, "保存");
		// Because save requires the editor to finish, a refused save fails here instead of passing
		// unnoticed.
		assertTrue(editor.isFinishing());
		shadowOf(setting).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		settle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Returns null when no alert has been shown. Otherwise it reads the error text of the most
	 * recent alert, which may still be one raised earlier.
	 */
	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : ((TextView) d.getWindow().findViewById(R.id.tv_dialog_error_content)).getText().toString();
	}

	private JSONObject profile() throws Exception {
		return api.find("profiles", "user_id", 10001);
	}

	@Test
	public void settingsShowTheProfileAndTextEditorsSaveIt() throws Exception {
		PersonSettingActivity setting = openSettings();
		assertEquals("林小溪", text(setting, R.id.activity_person_setting_nickname));
		assertEquals("女", text(setting, R.id.activity_person_setting_sex));
		// The expected birthday is formatted from epoch milliseconds as yyyy-MM-dd in the default
		// time zone, not written as a literal.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(631152000000L)), text(setting, R.id.activity_person_setting_birthday));
		assertEquals("13800000001", text(setting, R.id.activity_person_setting_phone_number));
		assertEquals("广东省-深圳", text(setting, R.id.activity_person_setting_city));
		assertEquals("3年", text(setting, R.id.activity_person_setting_year));

		// Phone and email share PhoneNumberModifyActivity and its content field, and the row
		// tapped decides which value is saved.
		PhoneNumberModifyActivity phone = edit(setting, "手机号");
		assertEquals("手机号设置", text(phone, R.id.activity_phone_number_modify_title));
		type(phone, R.id.activity_phone_number_modify_content, "13812345678");
		save(setting, phone);
		assertEquals("13812345678", text(setting, R.id.activity_person_setting_phone_number));

		PhoneNumberModifyActivity email = edit(setting, "邮箱");
		type(email, R.id.activity_phone_number_modify_content, "lin@example.org");
		save(setting, email);
		assertEquals("lin@example.org", text(setting, R.id.activity_person_setting_email));

		QQModifyActivity qq = edit(setting, "QQ");
		type(qq, R.id.activity_qqmodify_qq, "654321");
		save(setting, qq);
		assertEquals("654321", text(setting, R.id.activity_person_setting_qq_number));

		InvestmentYearActivity year = edit(setting, "投资年限");
		type(year, R.id.activity_investment_year_content, "15");
		save(setting, year);
		// The year is typed as 15 and shown with 年 appended.
		assertEquals("15年", text(setting, R.id.activity_person_setting_year));

		SummaryModifyActivity summary = edit(setting, "简介");
		assertEquals("业余投资者，关注消费和医药。", ((EditText) summary.findViewById(R.id.activity_summary_modify_content)).getText().toString());
		type(summary, R.id.activity_summary_modify_content, "专注医药行业");
		save(setting, summary);
		assertEquals("专注医药行业", text(setting, R.id.activity_person_setting_summary));
		// Besides the screen, the introduction is also checked in the stored profile.
		assertEquals("专注医药行业", profile().getString("introduction"));
	}

	@Test
	public void choiceEditorsAndBirthdaySave() throws Exception {
		PersonSettingActivity setting = openSettings();

		SexModifyActivity sex = edit(setting, "性别");
		tap(sex, "保密");
		save(setting, sex);
		assertEquals("保密", text(setting, R.id.activity_person_setting_sex));

		CityModifyActivity city = edit(setting, "城市");
		ExpandableListView provinces = (ExpandableListView) city.findViewById(R.id.activity_city_modify_expandablelistview);
		// 34 province groups. setSelectedGroup(11) moves the list so 浙江省 gets a row view, and
		// layout() makes the list build that view before find searches for it.
		assertEquals(34, provinces.getExpandableListAdapter().getGroupCount());
		provinces.setSelectedGroup(11);
		layout(city);
		View zhejiang = find(provinces, "浙江省");
		// Clicking the group view at its flat position expands it, and a second layout pass builds
		// the child grid that holds 杭州.
		provinces.performItemClick(zhejiang, provinces.getPositionForView(zhejiang), 0);
		layout(city);
		View hangzhou = find(provinces, "杭州");
		// The city text sits in an item view whose parent is the NoScroolGridView, so the item
		// click passes the text's parent.
		NoScroolGridView grid = (NoScroolGridView) hangzhou.getParent().getParent();
		grid.performItemClick((View) hangzhou.getParent(), grid.getPositionForView(hangzhou), 0);
		assertEquals("浙江省-杭州", text(city, R.id.activity_city_modify_content));
		save(setting, city);
		assertEquals("浙江省-杭州", text(setting, R.id.activity_person_setting_city));

		SkillModifyActivity skill = edit(setting, "擅长");
		ListView skills = (ListView) skill.findViewById(R.id.activity_skill_modify_listview);
		// Two skills are picked, at positions 6 and 0, and the settings row must show them joined
		// with a dot.
		skills.performItemClick(skills.getChildAt(6), 6, 0);
		skills.performItemClick(skills.getChildAt(0), 0, 0);
		save(setting, skill);
		assertEquals("行业分析.基本面分析", text(setting, R.id.activity_person_setting_skill));

		tap(setting, "生日");
		PopupWindow picker = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The birthday picker is a PopupWindow, and its NumberPickers are taken in tree order as
		// year, month and day.
		NumberPicker y = find(picker.getContentView(), NumberPicker.class, 0), m = find(picker.getContentView(), NumberPicker.class, 1),
				d = find(picker.getContentView(), NumberPicker.class, 2);
		y.setValue(1995);
		m.setValue(6);
		d.setValue(15);
		find(picker.getContentView(), "确定").performClick();
		settle();
		// Month 6 and day 15 must show as 06 and 15, so the date is zero-padded.
		assertEquals("1995-06-15", text(setting, R.id.activity_person_setting_birthday));
	}

	/** A profile whose address was never set (stored as null) still shows, without a city. */
	@Test
	public void settingsShowAProfileWithNoAddress() throws Exception {
		// address is set to JSON null before the screen opens, and the city row must then show an
		// empty string.
		profile().put("address", JSONObject.NULL);
		PersonSettingActivity setting = openSettings();
		assertEquals("林小溪", text(setting, R.id.activity_person_setting_nickname));
		assertEquals("", text(setting, R.id.activity_person_setting_city));
		assertEquals("3年", text(setting, R.id.activity_person_setting_year));
	}

	@Test
	public void editorsRefuseEmptyInputAndNothingChosen() throws Exception {
		PersonSettingActivity setting = openSettings();

		QQModifyActivity qq = edit(setting, "QQ");
		tap(qq, "保存");
		assertEquals("请输入正确的QQ号", alert());
		// An empty QQ number is refused and the editor stays open.
		assertFalse(qq.isFinishing());

		PhoneNumberModifyActivity email = edit(setting, "邮箱");
		// Text without @ is typed as the email, and it must be refused.
		type(email, R.id.activity_phone_number_modify_content, "lin.example.org");
		tap(email, "保存");
		assertEquals("请输入正确的邮箱", alert());

		InvestmentYearActivity year = edit(setting, "投资年限");
		tap(year, "保存");
		assertEquals("请输入您的投资年限", alert());
		type(year, R.id.activity_investment_year_content, "3a");
		tap(year, "保存");
		// 3a passes the empty check but fails the digits-only check, so the two checks raise
		// separate messages.
		assertEquals("投资年限必须是纯数字", alert());

		CityModifyActivity city = edit(setting, "城市");
		tap(city, "保存");
		assertEquals("请选择您所在城市", alert());

		SkillModifyActivity skill = edit(setting, "擅长");
		tap(skill, "保存");
		assertEquals("请选择擅长信息", alert());
		ListView skills = (ListView) skill.findViewById(R.id.activity_skill_modify_listview);
		// Four picks against a limit of three, so the fourth raises the limit alert.
		for (int i = 0; i < 4; i++) {
			skills.performItemClick(skills.getChildAt(i), i, 0);
		}
		assertEquals("最多只能选择3个", alert());

		SummaryModifyActivity summary = edit(setting, "简介");
		type(summary, R.id.activity_summary_modify_content, "");
		tap(summary, "保存");
		assertEquals("请输入您的简介", alert());
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 501; i++) {
			longText.append('字');
		}
		EditText content = (EditText) summary.findViewById(R.id.activity_summary_modify_content);
		content.setText(longText.substring(0, 500));
		content.setSelection(500);
		// 500 characters are set, the cursor moves to the end and one more is appended as typing
		// would. The editor must refuse it and keep the length at 500.
		content.getText().append('字');
		assertEquals("你输入的字数已经超过了限制！", alert());
		assertEquals(500, content.getText().length());

		// The stored profile still holds its seeded qq, field and introduction, so no refused edit
		// was saved. The emptied summary was never saved.
		assertEquals("123456", profile().getString("qq"));
		assertEquals("价值投资", profile().getString("field"));
		assertEquals("业余投资者，关注消费和医药。", profile().getString("introduction"));
	}

	private static void layout(Activity a) {
		// Measures the decor view exactly at its current size and lays it out in place, so lists
		// build views for the rows now in range.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type, int index) {
		java.util.List<View> found = new java.util.ArrayList<View>();
		collect(view, type, found);
		return (T) found.get(index);
	}

	private static void collect(View view, Class<?> type, java.util.List<View> out) {
		// A matching view is not searched further, so matches nested inside it are never
		// collected.
		if (type.isInstance(view)) {
			out.add(view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}
}
