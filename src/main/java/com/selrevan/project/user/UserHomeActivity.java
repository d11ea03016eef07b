/*
 * Shows one teacher's profile screen, reached with a "teacherId" string extra, and lets the
 * signed-in user follow them, ask a question or send a private message. onCreate reads the stored
 * login, finds the views and puts a LoadNetwork overlay over the content frame; that overlay's
 * reload hook calls loadDataView. A successful profile response fills the header through
 * setUserInfoView, which also builds the five-page ViewPager of fragments. Those fragments share
 * one arguments Bundle and load their data the first time their page is selected. Any action that
 * needs an account first sends a logged-out user to LoginActivity with request code 40, and
 * onActivityResult pushes the new login state into the app's main activity.
 */
package com.selrevan.project.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.letter.LetterDetailActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.App;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心
 */
public class UserHomeActivity extends MyAppCompatActivity {
    /**
     * Set in onCreateView, which runs while the layout is inflated, so it already exists when the
     * first network response reaches setUserInfoView.
     */
    private ImageLoader imageLoader; // 图片载入器
    private DisplayImageOptions options; // 图片载入器配置

    private ImageView lineImg; //下划线图片控件
    /**
     * Width of one tab slot minus 4 px, computed in loadViewPagerAction. Zero until then.
     */
    private int line_width = 0; //下划线的移动距离
    /**
     * View id of the highlighted tab. 0 means none has been chosen yet, and setTabView then treats
     * indexTab as the one to clear.
     */
    private int selectTab = 0; //选中标签
    /**
     * 0 while logged out. Values of 0 or less make the focus, issue and letter handlers open the
     * login screen instead.
     */
    private int userid = 0;  //用户ID

    /**
     * Id of the profile being shown. It is sent as user_id in every request and passed to each
     * fragment as "userid".
     */
    private int teacherId = 0; //老师的ID

    private String token = ""; //用户进行web请求的标识
    /**
     * Filled only once the profile response has a "user" object, so the question title and the
     * letter screen get "" until then.
     */
    private String teacherName = ""; //老师的姓名

    /**
     * The current loading/failure overlay. It is replaced, never reused, each time loadNetwork()
     * runs.
     */
    private LoadNetwork loadNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //引入界面的布局文件
        setContentView(R.layout.activity_user_home);
        // Runs before any request is built, so userid and token already decide whether
        // loadDataView attaches a token.
        loadUserInfo();

        // The launching intent must carry "teacherId" as a decimal string, because it goes
        // straight to Integer.parseInt.
        teacherId = Integer.parseInt(this.getIntent().getStringExtra("teacherId"));

        headImg = (ImageView) findViewById(R.id.user_home_head_img);

        /* 返回按钮点击事件 */
        findViewById(R.id.user_home_back_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        focusBut = (LinearLayout) findViewById(R.id.user_home_focus_but);
        issueBut = (LinearLayout) findViewById(R.id.user_home_issue_but);
        letterBut = (LinearLayout) findViewById(R.id.user_home_letter_but);

        userName = (TextView) findViewById(R.id.user_home_name);
        introduction = (TextView) findViewById(R.id.user_home_introduction);
        userFans = (TextView) findViewById(R.id.user_home_fans);

        lineImg = (ImageView) findViewById(R.id.user_home_line_img);

        indexTab = (TextView) findViewById(R.id.user_home_index_tab);
        liveTab = (TextView) findViewById(R.id.user_home_live_tab);
        secretTab = (TextView) findViewById(R.id.user_home_secret_tab);
        introduceTab = (TextView) findViewById(R.id.user_home_introduce_tab);
        issueTab = (TextView) findViewById(R.id.user_home_issue_tab);


        viewPager = (ViewPager) findViewById(R.id.pave_view_content);

        // Creating the overlay is the last step, because its onLoadData hook needs every view
        // field above to be assigned already.
        this.loadNetwork();
    }


    /**
     * Removes any previous overlay first, so repeated calls do not stack overlays inside
     * fl_content_view. The hooks hide the overlay's image, route reload requests to loadDataView
     * and close the screen on back.
     */
    public void loadNetwork() {
        if (this.loadNetwork != null) {
            this.loadNetwork.removeView();
        }
        this.loadNetwork = new LoadNetwork(UserHomeActivity.this, (FrameLayout) findViewById(R.id.fl_content_view)) {
            @Override
            public void onSetView() {
                this.imageView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadData() {
                //重载加载数据
                loadDataView();
            }

            @Override
            public void onBackClick() {
                finish();
            }
        };
    }


    /**
     * 加载用户的信息
     */
    private void loadUserInfo() {
        // If no "UserInfo" record is stored, token stays "" and userid stays 0. auth_key is read
        // before user_id, so a record without user_id leaves token set while userid keeps its old
        // value.
        try {
            JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userinfo != null) {
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 加载网络数据界面显示数据
     */
    private boolean isNetworkTong = false;

    /**
     * Requests the profile with user_id = teacherId and adds a token only for a logged-in viewer.
     * The overlay stays up until a response with status 1 arrives.
     */
    private void loadDataView() {
        RequestParams params = new RequestParams();
        params.put("user_id", teacherId);
        // Anonymous viewers send no token, so the server can only report is_attention for a
        // logged-in viewer.
        if (userid > 0) {
            String tokenKey = UserInfoUtils.createUserToken(userid, token);
            params.put("token", tokenKey);
        }

        HttpClientHelper.get("https://api.example/live/adviser-info", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // status comes back as a string, so it is parsed. A value that is not a number
                    // throws NumberFormatException, which the JSONException catch does not handle.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // "data" is read as a string and parsed again, so the server sends it as
                        // nested JSON text.
                        JSONObject data = new JSONObject(jo.getString("data"));
                        setUserInfoView(data);
                        // The overlay is removed only after the views are filled. Any other status
                        // leaves it on screen.
                        loadNetwork.removeView();

                        // Once set, later failures no longer switch the overlay to its failure
                        // state.
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Failure is shown only while the overlay exists and no load has succeeded yet.
                if (loadNetwork != null && !isNetworkTong)
                    loadNetwork.loadFailure();
            }
        });
    }

    /**
     * toast 弹窗
     */
    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        // Centres the long toast instead of using the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /* 加载页面显示 */


    private ImageView headImg; //用户头像
    private TextView userName, introduction; //姓名，介绍
    private TextView userFans; //粉丝

    private LinearLayout focusBut, issueBut, letterBut; //关注，提问，私信按钮

    private TextView indexTab, liveTab, secretTab, introduceTab, issueTab; //5个标签按钮
    private ViewPager viewPager; //滑动控件
    /**
     * Index order matters: positions 0 to 4 match the switch in onPageSelected and the five tab
     * click handlers.
     */
    private ArrayList<Fragment> fragments; //模块

    /* 页面碎片处理 */
    private UserHomeFragment indexFragment; //首页
    private UserHomeLiveFragment liveFragment; //课程
    private UserHomeReferencesFragment referencesFragment; //文章
    private UserInfoFragment infoFragment; //简介
    private UserHomeQuestionsFragment questionsFragment; //问答

    /**
     * 设置页面显示数据
     *
     * @param data
     */
    private void setUserInfoView(JSONObject data) {
        // The header, name, summary and pager are filled only when "user" is present and not null.
        // fans_count and is_attention are always required, and a missing one throws and skips the
        // rest.
        try {

            if (!data.isNull("user")) {
                JSONObject user = data.getJSONObject("user");

                // head_img is a path relative to the image host. The stub and fail images come
                // from the options built in onCreateView.
                imageLoader.displayImage("https://img.example/" + user.getString("head_img"), headImg, options);
                userName.setText(user.getString("nickname"));
                // The pager is built here, not in onCreate, because every fragment needs the head
                // image and nickname from this response.
                loadViewPagerAction(user.getString("head_img"), user.getString("nickname"));
                introduction.setText(user.getString("summary"));
            }
            userFans.setText("粉丝: " + data.getString("fans_count"));
            // Any is_attention value above 0 counts as already followed.
            setFocusButView(data.getInt("is_attention") > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides which endpoint onFocusClick calls, cancel or add, and is flipped only after the
     * server reports success.
     */
    private boolean isFocusUser = false;

    /**
     * Keeps isFocusUser and the button's icon and label in step. Always change the follow state
     * through this method.
     */
    private void setFocusButView(boolean isFocus) {
        isFocusUser = isFocus;

        if (isFocus) {
            ((ImageView) findViewById(R.id.user_home_focus_but_img)).setImageResource(R.mipmap.guanzhu);
            ((TextView) findViewById(R.id.user_home_focus_but_text)).setText("已关注");
        } else {
            ((ImageView) findViewById(R.id.user_home_focus_but_img)).setImageResource(R.mipmap.homepage_icon1);
            ((TextView) findViewById(R.id.user_home_focus_but_text)).setText("加关注");
        }
    }


    /* 模块处理 */

    /**
     * 讲课页面ViewPager滚动的设置
     */
    private void loadViewPagerAction(String headImg, String nickname) {
        // Each call builds a new fragment list and adapter, replacing any earlier pager content.
        fragments = new ArrayList<>();

        // All five fragments receive this same Bundle instance as their arguments.
        Bundle bundle = new Bundle();

        bundle.putInt("userid", teacherId);
        bundle.putString("headimg", headImg);
        bundle.putString("nickname", nickname);
        /* 老师的姓名 */
        teacherName = nickname;

        // Fields keep typed references so onPageSelected can check isLoadFragment and start each
        // page's first load.
        indexFragment = new UserHomeFragment();
        liveFragment = new UserHomeLiveFragment();
        referencesFragment = new UserHomeReferencesFragment();
        infoFragment = new UserInfoFragment();
        questionsFragment = new UserHomeQuestionsFragment();

        indexFragment.setArguments(bundle);
        liveFragment.setArguments(bundle);
        referencesFragment.setArguments(bundle);
        infoFragment.setArguments(bundle);
        questionsFragment.setArguments(bundle);

        fragments.add(indexFragment);
        fragments.add(liveFragment);
        fragments.add(referencesFragment);
        fragments.add(infoFragment);
        fragments.add(questionsFragment);

        // Example: a 1080 px wide display gives 1080 / 5 - 4 = 212 px per tab step.
        line_width = getWindowManager().getDefaultDisplay().getWidth() / fragments.size() - 4;

        // FragmentStatePagerAdapter serves fragments straight from the list. The destroyItem
        // override only delegates to the superclass.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return (Fragment) fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Adds the whole-page offset for the current position plus the swipe offset
                // divided by the tab count, using integer division. With line_width 212, position
                // 1 and 540 px scrolled, this gives 212 + 108 = 320.
                float tagerX = line_width * position + positionOffsetPixels / fragments.size();
                // The 5 px shift is added on top. A duration of 0 moves the underline at once, so
                // it tracks the finger.
                ViewPropertyAnimator.animate(lineImg).translationX(tagerX + 5).setDuration(0);
            }

            @Override
            public void onPageSelected(int position) {
                // Maps each page to its tab view id. Pages 1 to 4 start their own first load here,
                // while page 0 loads without this hook.
                int id = 0;

                switch (position) {
                    case 0:
                        id = R.id.user_home_index_tab;
                        break;
                    case 1:
                        id = R.id.user_home_live_tab;
                        // isLoadFragment stops a second selection from reloading. Each fragment
                        // starts at page 1 of its data.
                        if (!liveFragment.isLoadFragment)
                            liveFragment.loadReferenceData(1);
                        break;
                    case 2:
                        id = R.id.user_home_secret_tab;
                        if (!referencesFragment.isLoadFragment)
                            referencesFragment.loadReferenceData(1);
                        break;
                    case 3:
                        id = R.id.user_home_introduce_tab;
                        if (!infoFragment.isLoadFragment)
                            infoFragment.loadData();
                        break;
                    case 4:
                        id = R.id.user_home_issue_tab;
                        if (!questionsFragment.isLoadFragment)
                            questionsFragment.getQuestionData(1);
                        break;
                }

                // Called on every page change, and setTabView ignores a repeat of the same id.
                setTabView(id);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab taps jump straight to their page without animation. onPageSelected still runs, so
        // highlighting and lazy loading behave the same as after a swipe.
        indexTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, false);
            }
        });

        liveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
            }
        });

        secretTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
            }
        });

        introduceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3, false);
            }
        });

        issueTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(4, false);
            }
        });

        // A limit of 5 covers all four other pages, so pages are kept alive rather than destroyed
        // when they scroll off screen.
        viewPager.setOffscreenPageLimit(5);
    }

    /**
     * 设置是否被选中
     *
     * @param tabId 标签的ID
     */
    private void setTabView(int tabId) {
        // Repainting is skipped when the same tab is chosen again.
        if (selectTab != tabId) {
            // At start selectTab is 0, which is not a view id. In that case indexTab is the
            // default highlighted tab and is the one greyed out. For example, the first tap on the
            // live tab greys indexTab and colours liveTab.
            if (selectTab != 0) {
                ((TextView) findViewById(selectTab)).setTextColor(getResources().getColor(R.color.font_666666));
            } else {
                ((TextView) indexTab).setTextColor(getResources().getColor(R.color.font_666666));
            }

            ((TextView) findViewById(tabId)).setTextColor(getResources().getColor(R.color.nav_tab_f76408));
            selectTab = tabId;
        }
    }

    /**
     * 加载图片ImageLoader
     */

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The image options are rebuilt and the ImageLoader singleton is fetched again for every
        // inflated view. Only the last values are used by setUserInfoView.
        options = new DisplayImageOptions.Builder()//
                .showStubImage(R.mipmap.photo75)          // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo75)       // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0))
                .build();// 创建图片配置类的容器

        // The singleton must already be configured elsewhere in the app before displayImage is
        // called.
        imageLoader = ImageLoader.getInstance();
        return super.onCreateView(parent, name, context, attrs);
    }

    /* 其他点击事件处理 */

    /**
     * 提问按钮点击事件
     *
     * @param view
     */
    public void onIssueClick(View view) {
        // Request code 40 marks a return from login, which onActivityResult handles by refreshing
        // the stored login.
        if (userid <= 0) {
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivityForResult(intent, 40);
        } else if (userid == teacherId) {
            showToast("不能给自己提问");
        } else {
            // targetid is sent as a string, and the title embeds teacherName taken from the
            // profile response.
            Intent intent = new Intent(view.getContext(), ComposeActivity.class);

            intent.putExtra("title", "向「" + teacherName + "」提问");
            intent.putExtra("targetid", String.valueOf(teacherId));

            startActivity(intent);
        }
    }

    /**
     * 私信按钮点击事件
     *
     * @param view
     */
    public void onLetterClick(View view) {
        // Same three-way rule as onIssueClick: log in first, no messages to oneself, otherwise
        // open the chat screen.
        if (userid <= 0) {
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivityForResult(intent, 40);
        } else if (userid == teacherId) {
            showToast("不能给自己发私信");
        } else {
            Intent intent = new Intent(this, LetterDetailActivity.class);

            intent.putExtra("userid", String.valueOf(teacherId));
            intent.putExtra("nickname", teacherName);
            // Type 1 selects the one-to-one chat screen.
            intent.putExtra("type", 1); //单用户聊天界面
            // Request code 9002 makes onActivityResult restore the main activity's MQTT callback
            // when the chat screen returns.
            startActivityForResult(intent, 9002);
        }
    }

    /**
     * 关注按钮点击事件
     *
     * @param view
     */
    public void onFocusClick(View view) {
        // A logged-in viewer always sends a token here. The button only works after
        // setFocusButView has set isFocusUser from a profile response.
        if (userid <= 0) {
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivityForResult(intent, 40);
        } else {
            RequestParams params = new RequestParams();
            params.put("user_id", teacherId);

            String tokenKey = UserInfoUtils.createUserToken(userid, token);
            params.put("token", tokenKey);

            // Example: if isFocusUser is true, the request cancels the follow. On success the
            // button flips to not followed.
            String url = isFocusUser ? "https://api.example/attention/cancel" : "https://api.example/attention/add";

            HttpClientHelper.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        if (states == 1) {
                            setFocusButView(!isFocusUser);
                        } else {
                            // On any status other than 1, "data" holds the message the server
                            // shows to the user.
                            showToast(jo.getString("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // The button state stays as it was, because it only changes after a successful
                    // response.
                    showToast("网络错误");
                }
            });
        }
    }

    /**
     * Both request codes update the shared main activity from App. Case 40 runs for any result
     * code, whether or not login succeeded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        App app = (App) getApplicationContext();

        switch (requestCode) {
            case 40:
                int cur_userid = this.userid;

                // Reloads userid and token from storage and copies the new id into the main
                // activity before its user view and unread count are refreshed.
                this.loadUserInfo();
                app.mainActivity.userid = this.userid;
                app.mainActivity.user.setUserInfoView();

                // The old MQTT callback is closed every time, and a new client is started only if
                // a user is now logged in.
                app.mainActivity.closeMqttCallback();
                app.mainActivity.getUnreadCount();
                if (this.userid > 0) {
                    app.mainActivity.stratMqttClient();
                }
                break;
            case 9002:
                // Returning from the chat screen hands the MQTT callback back to the main
                // activity, if it still exists.
                if (app.mainActivity != null) app.mainActivity.setMqttCallback(app.mainActivity.mqttCallback);
                break;
        }
    }
}
