/*
 * Builds the "mine" tab from the login record stored under "UserInfo". That record drives the
 * nickname, the login and exit buttons, the adviser-only entries and the letter badge, and it
 * gates every user-center entry. Login, logout and a return from LoginActivity all run
 * setUserInfoView, which writes the user id into MainActivity, and then restartPush, which reads
 * that id to decide whether to start the push client, so the refresh must come first. A return
 * from the letter list (request 9001) hands the push callback back to MainActivity.
 */
package com.selrevan.project.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.SystemHeadView;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.letter.LetterActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.user.ConsumeRecordActivity;
import com.selrevan.project.user.MyGoldActivity;
import com.selrevan.project.user.MyIncomeActivity;
import com.selrevan.project.user.MyTeacherActivity;
import com.selrevan.project.user.PersonSettingActivity;
import com.selrevan.project.user.TeacherNeiCanActivity;
import com.selrevan.project.user.UserNeiCanActivity;
import com.selrevan.project.user.MyArticleActivity;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.video.TeacherVideoActivity;

import org.json.JSONObject;

/**
 * 我的：登录用户信息与用户中心入口
 */
public class UserFragment extends Fragment {
	/**
	 * Root view kept for setMsgCount and setUserInfoView, which can be called from outside; both
	 * do nothing while it is null, before onCreateView.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_user, container, false);
		((SystemHeadView) view.findViewById(R.id.user_system_head)).setSystemHead(true);
		//登录/注册
		view.findViewById(R.id.tv_user_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), LoginActivity.class), 40);
			}
		});
		//退出登录
		view.findViewById(R.id.tv_user_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfoUtils.setUserInfo(getActivity(), "UserInfo", "");
				NotifyUpdateDataManager.getInstance().exitLogin();
				// Must run before restartPush: it resets MainActivity.userid to 0, so restartPush
				// does not start a push client for the user who just left.
				setUserInfoView();
				restartPush();
			}
		});
		//私信（返回时推送交回主界面）；按类名启动，私信列表随问股、直播间的类进入构建
		view.findViewById(R.id.tv_user_letter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), LetterActivity.class), 9001);
			}
		});
		// Runs before addEntry, which only attaches listeners; the visibility of the adviser-only
		// entries is settled here.
		setUserInfoView();
		addEntry(R.id.tv_user_my_article, MyArticleActivity.class);
		addEntry(R.id.tv_user_teacher_video, TeacherVideoActivity.class);
		addEntry(R.id.tv_user_neican, UserNeiCanActivity.class);
		addEntry(R.id.tv_user_teacher_neican, TeacherNeiCanActivity.class);
		addEntry(R.id.tv_user_consume, ConsumeRecordActivity.class);
		addEntry(R.id.tv_user_gold, MyGoldActivity.class);
		addEntry(R.id.tv_user_income, MyIncomeActivity.class);
		addEntry(R.id.tv_user_setting, PersonSettingActivity.class);
		addEntry(R.id.tv_user_teacher, MyTeacherActivity.class);
		return view;
	}

	/**
	 * 登录界面返回（第三方注册后也经此返回），按存储的用户刷新
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 40 is the request code of the login button; entries opened through addEntry use
		// startActivity and never arrive here.
		if (requestCode == 40) {
			setUserInfoView();
			restartPush();
		}
		if (requestCode == 9001) {
			// The fragment must be hosted by MainActivity; the cast throws otherwise.
			MainActivity main = (MainActivity) getActivity();
			main.setMqttCallback(main.mqttCallback);
		}
	}

	/**
	 * 私信入口的未读角标，0 时隐藏
	 */
	public void setMsgCount(int count) {
		if (view != null) {
			TextView badge = (TextView) view.findViewById(R.id.tv_user_letter_count);
			// Counts above 99 show "…" to keep the badge short, e.g. 150 shows "…" and 7 shows
			// "7".
			badge.setText(count > 99 ? "…" : String.valueOf(count));
			// Zero or a negative count hides the badge.
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 登录用户变了：推送换成当前用户的，重新取未读数，自选页换成当前用户的
	 */
	private void restartPush() {
		MainActivity main = (MainActivity) getActivity();
		// The order matters: the old push callback is closed and the unread count is fetched again
		// for whoever is now stored, and a new client starts only when setUserInfoView has left a
		// user id above 0.
		main.focus.checkIsUserLoading();
		main.closeMqttCallback();
		main.getUnreadCount();
		if (main.userid > 0) {
			main.stratMqttClient();
		}
	}

	/**
	 * 入口：已登录时打开该页面（我的金币带上已存储的余额），未登录时打开登录页
	 */
	private void addEntry(int id, final Class<?> screen) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject userinfo = UserInfoUtils.getUserInfo(getActivity(), "UserInfo");
				// With no stored login the tap opens LoginActivity instead of the chosen screen;
				// because it is started without a request code, logging in from here does not
				// refresh this tab through onActivityResult.
				Intent intent = new Intent(getActivity(), userinfo == null ? LoginActivity.class : screen);
				if (userinfo != null) {
					// Every entry gets the "gold" extra as a string taken from the stored money; a
					// record without money gives "0".
					intent.putExtra("gold", String.valueOf(userinfo.optInt("money")));
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * 按已存储的登录用户显示
	 */
	public void setUserInfoView() {
		if (view == null) {
			return;
		}
		JSONObject userinfo = UserInfoUtils.getUserInfo(getActivity(), "UserInfo");
		TextView nickname = (TextView) view.findViewById(R.id.tv_user_nickname);
		if (userinfo != null) {
			nickname.setText(userinfo.optString("nickname"));
		} else {
			nickname.setText("未登录");
		}
		((MainActivity) getActivity()).userid = userinfo != null ? userinfo.optInt("user_id") : 0;
		setMsgCount(((MainActivity) getActivity()).letterMsgCount);
		view.findViewById(R.id.tv_user_login).setVisibility(userinfo != null ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.tv_user_exit).setVisibility(userinfo != null ? View.VISIBLE : View.GONE);
		// 我的文章、视频直播：投顾（level不为1）才有
		int adviser = userinfo != null && userinfo.optInt("level", 1) != 1 ? View.VISIBLE : View.GONE;
		view.findViewById(R.id.tv_user_my_article).setVisibility(adviser);
		view.findViewById(R.id.tv_user_teacher_video).setVisibility(adviser);
	}
}
