package com.selrevan.project.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScrollViewPager;
import com.selrevan.project.extension.SystemHeadView;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.MqttClientUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面：首页、自选、文章、问股、直播、我的，底部菜单切换，不可滑动
 */
public class MainActivity extends MyAppCompatActivity {
	/**
	 * 底部菜单名称，与页码对应
	 */
	private static final String[] MENU_NAMES = {"home", "focu", "article", "ask", "video", "user"};

	public int userid = 0;
	/**
	 * 我的
	 */
	public UserFragment user = new UserFragment();
	/**
	 * 问股
	 */
	public AskStockFragment ask = new AskStockFragment();
	/**
	 * 自选
	 */
	public FocusFragment focus = new FocusFragment();
	/**
	 * 文章
	 */
	public ArticleFragment article = new ArticleFragment();
	/**
	 * 直播
	 */
	private VideoFragment video = new VideoFragment();
	public String menuName = MENU_NAMES[0];
	public NoScrollViewPager viewPager;
	private TextView[] menus;
	/**
	 * 私信未读条数（"我的"里私信入口的角标）
	 */
	public int letterMsgCount = 0;
	/**
	 * 默认的推送监听：收到的消息使角标加一
	 */
	public MqttClientUtils.IMessageArrivedListener mqttCallback = new MqttClientUtils.IMessageArrivedListener() {
		@Override
		public void messageArrived(String message) {
			setMsgCount(message);
		}
	};
	private MqttClientUtils mqttClient = new MqttClientUtils(mqttCallback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemHeadView.setHead(getWindow());
		setContentView(R.layout.activity_main);
		((App) getApplicationContext()).mainActivity = this;
		try {
			JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
			if (userinfo != null) {
				userid = userinfo.getInt("user_id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		getUnreadCount();
		if (userid > 0) {
			stratMqttClient();
		}

		final List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new HomeFragment());
		fragments.add(focus);
		fragments.add(article);
		fragments.add(ask);
		fragments.add(video);
		fragments.add(user);

		viewPager = (NoScrollViewPager) findViewById(R.id.main_view_pager);
		viewPager.setNoScroll(true);
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		});

		menus = new TextView[]{(TextView) findViewById(R.id.tv_menu_home), (TextView) findViewById(R.id.tv_menu_focus),
				(TextView) findViewById(R.id.tv_menu_article), (TextView) findViewById(R.id.tv_menu_ask),
				(TextView) findViewById(R.id.tv_menu_video), (TextView) findViewById(R.id.tv_menu_user)};
		View.OnClickListener menuClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				menuName = MENU_NAMES[index];
				setMenu(index);
				viewPager.setCurrentItem(index, false);
				if (index == 3 && !ask.isNetworkTong) {
					ask.loadNetwork();
				}
				if (index == 1 && !focus.isNetworkTong) {
					focus.loadViewData();
				}
				if (index == 2) {
					article.checkNetwork();
				}
				if (index == 4 && !video.isNetworkTong) {
					video.loadNetwork();
				}
			}
		};
		for (int i = 0; i < menus.length; i++) {
			menus[i].setTag(i);
			menus[i].setOnClickListener(menuClick);
		}
		setMenu(0);
	}

	/**
	 * 底部菜单选中状态
	 */
	private void setMenu(int index) {
		for (int i = 0; i < menus.length; i++) {
			menus[i].setSelected(i == index);
			menus[i].setTextColor(getResources().getColor(i == index ? R.color.nav_tab_f76408 : R.color.font_666666));
		}
	}

	/**
	 * 首页的"更多"：与点底部菜单的文章、直播相同
	 */
	public void clickButArticle() {
		menus[2].performClick();
	}

	public void clickButVideo() {
		menus[4].performClick();
	}

	/**
	 * 状态栏高度（状态栏半透明）
	 */
	public int getStatusBarHeight() {
		return new SystemHeadView(this).getStatusBarHeight();
	}

	@Override
	protected void onDestroy() {
		closeMqttCallback();
		super.onDestroy();
	}

	/**
	 * 连接推送（登录用户）
	 */
	public void stratMqttClient() {
		mqttClient.connect(userid);
	}

	/**
	 * 断开推送
	 */
	public void closeMqttCallback() {
		mqttClient.close();
	}

	/**
	 * 推送消息交给这个监听（一次一个）
	 */
	public void setMqttCallback(MqttClientUtils.IMessageArrivedListener callback) {
		mqttClient.setListener(callback);
	}

	/**
	 * 私信角标按 letterMsgCount 显示
	 */
	public void setMsgCount() {
		user.setMsgCount(letterMsgCount);
	}

	/**
	 * 收到一条推送：别人发来的（通知、问答、私信）使角标加一
	 */
	public void setMsgCount(String msgJson) {
		try {
			if (new JSONObject(msgJson).getInt("user_id") != userid) {
				letterMsgCount++;
				setMsgCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新取未读总数（最近会话的未读数之和）；未登录为0
	 */
	public void getUnreadCount() {
		if (userid <= 0) {
			letterMsgCount = 0;
			setMsgCount();
			return;
		}
		JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
		RequestParams params = new RequestParams();
		params.put("token", UserInfoUtils.createUserToken(userid, userinfo == null ? "" : userinfo.optString("auth_key")));
		HttpClientHelper.get("https://api.example/message/recent", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					JSONObject jo = new JSONObject(new String(bytes));
					List<Map<String, Object>> list = HttpUtils.getDataForJson(jo.getString("data"));
					if (jo.getInt("status") == 1 && list != null) {
						int count = 0;
						for (Map<String, Object> item : list) {
							count += Integer.parseInt(item.get("count").toString());
						}
						letterMsgCount = count;
						setMsgCount();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			}
		});
	}
}
