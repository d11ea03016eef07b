package com.selrevan.project.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScrollViewPager;
import com.selrevan.project.extension.SystemHeadView;
import com.selrevan.project.utils.UserInfoUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
	public String menuName = MENU_NAMES[0];
	public NoScrollViewPager viewPager;
	private TextView[] menus;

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

		// 各页面随其功能加入
		final List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new Fragment());
		fragments.add(focus);
		fragments.add(article);
		fragments.add(ask);
		fragments.add(new Fragment());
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

	public void clickButFocus() {
		setMenu(1);
		if (!focus.isNetworkTong) {
			focus.loadViewData();
		}
	}

	public void clickButArticle() {
		setMenu(2);
	}

	/**
	 * 推送客户端与未读数（私信与推送随其功能加入）
	 */
	public void closeMqttCallback() {
	}

	public void getUnreadCount() {
	}

	public void stratMqttClient() {
	}

	/**
	 * 状态栏高度（状态栏半透明）
	 */
	public int getStatusBarHeight() {
		return new SystemHeadView(this).getStatusBarHeight();
	}
}
