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
import com.selrevan.project.user.MyArticleActivity;
import com.selrevan.project.utils.UserInfoUtils;

import org.json.JSONObject;

/**
 * 我的：登录用户信息与用户中心入口
 */
public class UserFragment extends Fragment {
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_user, container, false);
		((SystemHeadView) view.findViewById(R.id.user_system_head)).setSystemHead(true);
		view.findViewById(R.id.tv_user_my_article).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyArticleActivity.class));
			}
		});
		setUserInfoView();
		return view;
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
		// 我的文章：投顾（level不为1）才有
		view.findViewById(R.id.tv_user_my_article).setVisibility(
				userinfo != null && userinfo.optInt("level", 1) != 1 ? View.VISIBLE : View.GONE);
	}
}
