/*
 * Shows one live room: it reads a teacher id and an optional live id from the launching intent,
 * fetches the room details over HTTP, fills the header views and builds four pager pages (two
 * message lists, gifts, more) with an underline that follows paging. New messages arrive over a
 * WebSocket whose URL carries the highest sequence number either message list holds. When the
 * socket closes, the activity falls back to HTTP polling every five seconds, and successful polls
 * try the socket again on a schedule kept in bindingCount. The chain runs loadDataView, then
 * loadNetwork, whose onLoadData callback runs getLiveData, then bindingLiveData,
 * bindingMessageData and loadWebSocket. isClosed, set in onDestroy, stops any further poll or
 * reconnect from being scheduled.
 */
package com.selrevan.project.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.autobahn.WebSocket;
import com.selrevan.project.autobahn.WebSocketConnection;
import com.selrevan.project.autobahn.WebSocketException;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.main.App;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.user.UserHomeActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own WebSocket observer, so socket callbacks arrive here and feed the same parsing
 * path that the HTTP poll uses.
 */
public class LiveActivity extends MyAppCompatActivity implements WebSocket.WebSocketConnectionObserver {
    private ArrayList<android.support.v4.app.Fragment> fragments;
    // 底部下划线
    private View line;
    // Tab文字
    private TextView ideaTab;
    private TextView interTab;
    private TextView giftTab;
    private TextView moreTab;
    // viewpager
    private ViewPager viewPager;
    // Viewpager 显示的Fragment
    public MessageFragment msgViewpoint;
    public MessageFragment msgInteraction;
    public GiftFragment giftFragment;
    public MoreFragment moreFragment;
    private ImageView headImg;
    // 图片加载
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    // token
    private String token = "";
    /**
     * Room identity reported by the detail response; it stays 0 when that field is absent or null,
     * and is only passed on to the message fragments.
     */
    private int identity = 0;
    /**
     * Logged-in user id from stored user info; 0 means no user, so no token is sent and the socket
     * and poll URLs carry u=0.
     */
    private int userid = 0;

    // 直播间id
    private String liveId;
    // 老师id
    private int teacherId;
    // 直播老师
    private String nickname;
    // 直播状态
    private int liveStatus;
    // line 宽度
    private int line_width;
    /**
     * Counts successful polls: the first 13 (0 to 12) each retry the socket, and after that only
     * every 120th does, e.g. counts 120 and 240.
     */
    private int bindingCount = 0;

    private int communicationType = 1;

    /**
     * Created lazily on the first poll; runnable must stay the same instance so that
     * removeCallbacks can cancel a pending poll.
     */
    private Handler handler = null;
    private Runnable runnable;
    // Set when the activity is destroyed, so no further poll or reconnect is scheduled.
    private boolean isClosed = false;

    /**
     * Pause between one poll finishing and the next being posted, in milliseconds (5 s).
     */
    private long delayMillis = 5000;

    // 使用控件Load数据
    public LoadNetwork loadNetwork;
    /**
     * True when the interaction list was the last message tab chosen; it decides which message
     * fragment receives activity results and the setViewImg call.
     */
    private boolean isInteract = false;
    /**
     * Set once room details load successfully, so a later failed request does not replace the
     * loaded page with the failure view.
     */
    private boolean isNetworkTong = false;

    /**
     * The one connection object for this activity; every reconnect calls connect on it again, and
     * onDestroy disconnects it.
     */
    private final WebSocketConnection mConnection = new WebSocketConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .displayer(new Displayer(0))
                .build();
        ImageView back = (ImageView) findViewById(R.id.iv_room_live_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                finish();
            }
        });
        // Runs after the back button is wired, so leaving works even while the room is still
        // loading.
        loadDataView();
    }

    //load
    public void loadDataView() {
        loadUserInfo();
        // The launching intent must carry teacherId as a decimal string, or parseInt throws and
        // the activity fails to start.
        teacherId = Integer.parseInt(getIntent().getStringExtra("teacherId"));
        // liveid is optional; when it is present, getLiveData asks the history endpoint for that
        // broadcast rather than the current room.
        if (getIntent().getStringExtra("liveid") != null) {
            liveId = getIntent().getStringExtra("liveid");
        }
        loadNetwork();
    }

    //Network
    public void loadNetwork() {
        // Drops any previous loading view before attaching a new one, so repeated calls do not
        // stack overlays.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        // The loading overlay is placed over the content frame, and its onLoadData hook is the
        // only place that starts getLiveData from here.
        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                getLiveData();
            }

            @Override
            public void onBackClick() {
            }
        };
    }

    // 获取用户信息
    private void loadUserInfo() {

        JSONObject userinfo = null;
        try {
            // Missing stored user info leaves token empty and userid at 0, so the room loads as a
            // guest.
            userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userinfo != null) {
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    // 加载数据
    private void getLiveData() {
        final LiveActivity activity = this;
        // The default endpoint gives the current room of teacherId; a known liveId switches to the
        // history endpoint and adds live_id.
        String url = "https://mapi.broadcaster.example/live/detail";
        RequestParams params = new RequestParams();
        params.put("user_id", teacherId);
        if (liveId != null && !liveId.isEmpty()) {
            url = "https://mapi.broadcaster.example/live/history";
            params.put("live_id", liveId);
        }
        // A token is only built and sent when a user is logged in.
        if (userid > 0) {
            params.put("token", UserInfoUtils.createUserToken(userid, token));
        }
        HttpClientHelper.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    // 取消加载网络图标
                    loadNetwork.removeView();
                    JSONObject jo = new JSONObject(rdata);
                    // status is read as a string and parsed, so a missing or non-numeric status
                    // throws outside the JSONException catch.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 0) {
                        // Status 0 means the server refused the request: data holds the message to
                        // show, and both dialog buttons close the room.
                        DialogMessage dialogMessage = new DialogMessage(activity) {

                            @Override
                            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }
                        };
                        dialogMessage.ErrorMessage(jo.getString("data"));
                    } else {
                        // Marked before binding so that a failure from any later call of
                        // getLiveData keeps the loaded page instead of showing the failure view.
                        isNetworkTong = true;
                        JSONObject dataJson = new JSONObject(jo.getString("data"));
                        bindingLiveData(dataJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The failure view only appears if no load has succeeded yet.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                }
            }
        });
    }

    // 绑定数据到页面
    private void bindingLiveData(JSONObject dataJson) {
        // Rebuilds the fragments and the pager adapter each time it runs, including the reload
        // triggered from onActivityResult.
        if (dataJson != null) {
            viewPager = (ViewPager) findViewById(R.id.vp_room_live_msgViewPage);
            try {
                JSONObject live = dataJson.getJSONObject("live");
                fragments = new ArrayList<>();
                msgViewpoint = new MessageFragment();
                msgInteraction = new MessageFragment();
                giftFragment = new GiftFragment();
                moreFragment = new MoreFragment();

                line = (View) findViewById(R.id.live_room_view_line);
                // 直播老师图标 头像
                headImg = (ImageView) findViewById(R.id.riv_room_live_teacher_head);
                imageLoader.displayImage("https://img.broadcaster.example/" + live.getString("head_img"), headImg, options);
                TextView name = (TextView) findViewById(R.id.tv_room_live_teacher_name);
                name.setText(live.getString("nickname"));
                TextView state = (TextView) findViewById(R.id.tv_room_live_teacher_state);
                state.setText(getLiveStatus(live.getInt("status")));
                TextView title = (TextView) findViewById(R.id.tv_room_live_title);
                title.setText(live.getString("title"));
                TextView fans = (TextView) findViewById(R.id.tv_room_live_fans);
                fans.setText(live.getString("total_count"));
                // Server values replace the intent's liveId and teacherId, so the socket, polling
                // and profile link use the ids the server returned.
                liveId = live.getString("live_id");
                teacherId = live.getInt("user_id");
                liveStatus = live.getInt("status");
                // identity is optional in the response; it keeps its earlier value when the field
                // is null.
                if (!live.isNull("identity")) {
                    identity = live.getInt("identity");
                }

                nickname = live.getString("nickname");

                headImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LiveActivity.this, UserHomeActivity.class);
                        intent.putExtra("teacherId", String.valueOf(teacherId));
                        startActivity(intent);
                    }
                });
                // type 1 marks the opinion list and type 2 the interaction list; both get the same
                // room and user values.
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                bundle.putString("liveid", liveId);
                bundle.putInt("teacherid", teacherId);
                bundle.putInt("livestatus", liveStatus);
                bundle.putInt("identity", identity);
                bundle.putString("token", token);
                bundle.putInt("userid", userid);
                msgViewpoint.setArguments(bundle);

                Bundle bundleInter = new Bundle();
                bundleInter.putInt("type", 2);
                bundleInter.putString("liveid", liveId);
                bundleInter.putInt("teacherid", teacherId);
                bundleInter.putInt("livestatus", liveStatus);
                bundleInter.putInt("identity", identity);
                bundleInter.putString("token", token);
                bundleInter.putInt("userid", userid);

                // The gift and more pages share one Bundle that carries only the teacher id.
                Bundle bundleMore = new Bundle();
                bundleMore.putInt("teacherid", teacherId);
                moreFragment.setArguments(bundleMore);
                giftFragment.setArguments(bundleMore);
                msgInteraction.setArguments(bundleInter);
                fragments.add(msgViewpoint);
                fragments.add(msgInteraction);
                fragments.add(giftFragment);
                fragments.add(moreFragment);
                // 底部线条宽度，tab总宽度
                line_width = (getWindowManager().getDefaultDisplay().getWidth() - dip2px(60)) / fragments.size();
                line.getLayoutParams().width = line_width;
                line.requestLayout();
                // tab文字
                ideaTab = (TextView) findViewById(R.id.tab_room_live_idea);
                interTab = (TextView) findViewById(R.id.tab_room_live_interact);
                giftTab = (TextView) findViewById(R.id.tab_room_live_gift);
                moreTab = (TextView) findViewById(R.id.tab_room_live_more);

                ideaTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                interTab.setTextColor(getResources().getColor(R.color.font_444444));
                giftTab.setTextColor(getResources().getColor(R.color.font_444444));
                moreTab.setTextColor(getResources().getColor(R.color.font_444444));

                // Zero-duration reset so the first tab starts highlighted at normal scale before
                // any page change.
                ViewPropertyAnimator.animate(ideaTab).scaleX(1f).setDuration(0);
                ViewPropertyAnimator.animate(ideaTab).scaleY(1f).setDuration(0);
                // Needs fragments filled and the four tab views found first, because it builds the
                // adapter from the list and sets listeners on the tabs.
                loadViewPagerAction();
                // A limit of 4 covers the three neighbours of any of the four pages, so no page is
                // destroyed while the room is open.
                viewPager.setOffscreenPageLimit(4);
                // Seeds both lists from the opinions and interactions arrays of the response, then
                // bindingMessageData may open the socket.
                bindingMessageData(HttpUtils.getDataForJson(dataJson.getString("opinions")), HttpUtils.getDataForJson(dataJson.getString("interactions")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // 加载消息数据
    private void bindingMessageData(List<Map<String, Object>> opinion, List<Map<String, Object>> interaction) {
        // Either array may fail to parse into null, and that list is then left empty.
        if (opinion != null) {
            msgViewpoint.addItems(opinion);
        }
        if (interaction != null) {
            msgInteraction.addItems(interaction);
        }
        // Status 3 (shown as ended by getLiveStatus) gets no socket or polling; only the loaded
        // history is displayed.
        if (liveStatus != 3) {
            loadWebSocket();
        }
    }

    // dip转px
    public int dip2px(float dipValue) {
        // Rounds to the nearest pixel; e.g. 60 dp at density 2.0 gives 60 * 2.0 + 0.5 = 120.5,
        // cast to 120.
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }


    // 底部滚动条
    private void loadViewPagerAction() {
        // Pages come straight from the fragments list, so the pager shows them in the order they
        // were added: opinion, interaction, gift, more.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // viewpager滑动
                float tagerX = line_width * position + positionOffsetPixels / fragments.size();
                // Underline x is whole tabs passed plus the drag scaled by the tab count; e.g. at
                // page 1 with 540 px dragged and 225 px tabs, 225 + 540 / 4 = 360 (integer
                // division).
                ViewPropertyAnimator.animate(line).translationX(tagerX).setDuration(0);
            }

            // 选中viewpager
            @Override
            public void onPageSelected(int position) {
                changeState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 点击事件切换
        ideaTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set here as well as in changeState, because selecting the page already showing
                // may not trigger onPageSelected.
                isInteract = false;
                viewPager.setCurrentItem(0, false);
            }
        });
        interTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isInteract = true;
                viewPager.setCurrentItem(1, false);
            }
        });
        giftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
            }
        });
        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3, false);
            }
        });
    }

    // 改变tab动画
    private void changeState(int position) {
        // 软键盘
        hideSoftKeyboard();
        // Resets every tab to the normal colour, then the switch highlights only the chosen one.
        ideaTab.setTextColor(getResources().getColor(R.color.font_444444));
        interTab.setTextColor(getResources().getColor(R.color.font_444444));
        giftTab.setTextColor(getResources().getColor(R.color.font_444444));
        moreTab.setTextColor(getResources().getColor(R.color.font_444444));

        ViewPropertyAnimator.animate(ideaTab).scaleX(1f).setDuration(200);
        ViewPropertyAnimator.animate(ideaTab).scaleY(1f).setDuration(200);
        ViewPropertyAnimator.animate(interTab).scaleX(1f).setDuration(200);
        ViewPropertyAnimator.animate(interTab).scaleY(1f).setDuration(200);
        ViewPropertyAnimator.animate(giftTab).scaleX(1f).setDuration(200);
        ViewPropertyAnimator.animate(giftTab).scaleY(1f).setDuration(200);
        ViewPropertyAnimator.animate(moreTab).scaleX(1f).setDuration(200);
        ViewPropertyAnimator.animate(moreTab).scaleY(1f).setDuration(200);

        // Each case calls setViewImg on a message list that is not the one being shown: the other
        // list for tabs 0 and 1, and for tabs 2 and 3 the list chosen last.
        switch (position) {
            case 0:
                msgInteraction.setViewImg();
                isInteract = false;
                ideaTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(ideaTab).scaleX(1f).setDuration(200);
                ViewPropertyAnimator.animate(ideaTab).scaleY(1f).setDuration(200);
                break;
            case 1:
                msgViewpoint.setViewImg();
                isInteract = true;
                interTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(interTab).scaleX(1f).setDuration(200);
                ViewPropertyAnimator.animate(interTab).scaleY(1f).setDuration(200);
                break;
            case 2:
                if (isInteract) {
                    msgInteraction.setViewImg();
                } else {
                    msgViewpoint.setViewImg();
                }
                giftTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(giftTab).scaleX(1f).setDuration(200);
                ViewPropertyAnimator.animate(giftTab).scaleY(1f).setDuration(200);
                break;
            case 3:
                if (isInteract) {
                    msgInteraction.setViewImg();
                } else {
                    msgViewpoint.setViewImg();
                }
                moreTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(moreTab).scaleX(1f).setDuration(200);
                ViewPropertyAnimator.animate(moreTab).scaleY(1f).setDuration(200);
                break;
        }
    }

    //获取直播状态名
    private String getLiveStatus(int status) {
        // Maps 1 to live and 2 to temporarily away; 3 and any other value both show ended.
        String livestatus = "直播结束";
        switch (status) {
            case 1:
                livestatus = "直播中";
                break;
            case 2:
                livestatus = "暂时离开";
                break;
            case 3:
                livestatus = "直播结束";
                break;
            default:
                livestatus = "直播结束";
                break;
        }
        return livestatus;
    }

    private String getSocketUrl() {
        // Resumes from the newer of the two lists; e.g. vSn 57 and iSn 60 give sn=60.
        int vSn = msgViewpoint.getMaxSn();
        int iSn = msgInteraction.getMaxSn();
        int i = vSn > iSn ? vSn : iSn;
        return "wss://im.broadcaster.example/ws?u=" + userid + "&l=" + teacherId + "&sn=" + i;
    }

    private void loadWebSocket() {
        try {
            // A malformed URL is dropped quietly, and a connect error is only logged, with no poll
            // started here.
            final URI url = new URI(getSocketUrl());
            mConnection.connect(url, this);
        } catch (URISyntaxException e) {
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    }

    // 轮询数据
    private void pollingWebData() {
        // After onDestroy no new poll is posted, so a late socket close or failed request ends the
        // cycle.
        if (isClosed) {
            return;
        }
        // Built once and reused, so the cancel calls in loadPollingData and onDestroy match what
        // was posted.
        if (handler == null) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // 加载数据
                    loadPollingData();
                }
            };
        }
        handler.postDelayed(runnable, delayMillis);
    }

    //加载轮询消息数据
    private void loadPollingData() {
        communicationType = 2;
        // Polling asks for the message after the newest one held; e.g. vSn 57 and iSn 60 give
        // sn=61.
        int vSn = msgViewpoint.getMaxSn();
        int iSn = msgInteraction.getMaxSn();
        int maxSn = vSn > iSn ? vSn : iSn;
        RequestParams params = new RequestParams();
        params.put("sn", maxSn + 1);
        params.put("u", userid);
        params.put("l", teacherId);
        HttpClientHelper.get("https://im.broadcaster.example/lp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // A response that arrives after onDestroy is ignored, so it neither touches the
                // lists nor schedules more work.
                if (isClosed) {
                    return;
                }
                String rdata = new String(bytes);
                parsingMessage(rdata, false);
                // Cancels the pending poll before reconnecting; if the socket closes again,
                // onClose starts polling once more.
                if (bindingCount <= 12) {
                    bindingCount++;
                    handler.removeCallbacks(runnable);
                    loadWebSocket();
                } else if (bindingCount % 120 == 0) {
                    bindingCount++;
                    handler.removeCallbacks(runnable);
                    loadWebSocket();
                } else {
                    bindingCount++;
                    handler.postDelayed(runnable, delayMillis);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed request schedules a retry after the usual delay, unless the activity is
                // closed.
                pollingWebData();
            }
        });
    }

    // 解析数据
    private void parsingMessage(String rdata, boolean isWs) {
        // A message that fails to parse into a map is dropped.
        Map<String, Object> decode = HttpUtils.getMapDataForJson(rdata);
        if (decode != null) {
            if (!isWs) {
                // Poll responses wrap a list under data; a missing value or the literal text null
                // means no new messages.
                if (decode.get("data") == null || decode.get("data").toString().equals("null")) {
                } else {
                    // Messages are applied in the order the server listed them.
                    List<Map<String, Object>> arrd = HttpUtils.getDataForJson(decode.get("data").toString());
                    if (arrd != null) {
                        for (int b = 0; b < arrd.size(); b++) {
                            // 加载数据
                            loadMessageData(arrd.get(b));
                        }
                    }
                }
            } else {
                // A socket frame holds a single message, so it is handled directly.
                loadMessageData(decode);
            }
        }
    }

    //加载新数据
    private void loadMessageData(Map<String, Object> arrd) {
        // Only cmd s adds a message; d and every other command are ignored.
        String ev = arrd.get("cmd").toString();
        switch (ev) {
            case "s":
                // Type 40 goes to the interaction list and every other type to the opinion list.
                if (Integer.parseInt(arrd.get("type").toString()) == 40) {
                    msgInteraction.addItem(arrd);

                } else {
                    msgViewpoint.addItem(arrd);
                }
                break;
            case "d":
                break;
            default:
                break;
        }
    }

    // 隐藏软键盘
    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, since there is then no window token to hide the
        // keyboard from.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 40 triggers a full refresh: user info is reread, the room is refetched and
        // the main activity's user state and unread count are updated.
        if (resultCode == 40) {
            int userid = this.userid;
            hideSoftKeyboard();
            // Must come before getLiveData and the main activity update, both of which read the
            // refreshed token and userid.
            loadUserInfo();
            getLiveData();
            App app = (App) getApplicationContext();
            app.mainActivity.userid = this.userid;
            app.mainActivity.user.setUserInfoView();
            app.mainActivity.closeMqttCallback();
            app.mainActivity.getUnreadCount();
            // The MQTT client is restarted only when a user is logged in after the refresh.
            if (this.userid > 0) {
                app.mainActivity.stratMqttClient();
            }

        }
        // Every result, whatever its code, also goes to the message list the user chose last.
        if (isInteract) {
            msgInteraction.onActivityResult(requestCode, resultCode, data);
        } else {
            msgViewpoint.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onDestroy() {
        // Set first so that poll callbacks already in flight see it and schedule nothing more.
        isClosed = true;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        // Closing here can still call onClose, which returns at once because isClosed is already
        // true.
        mConnection.disconnect();
        super.onDestroy();
    }

    @Override
    public void onOpen() {
        Log.d("LiveRoom", "onOpen:");
    }

    @Override
    public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
        Log.d("LiveRoom", "onClose:");
        // A closed or failed connection falls back to polling, which retries the socket.
        pollingWebData();
    }

    @Override
    public void onTextMessage(String payload) {
        // Socket frames share the parsing path with polling, marked as single-message input.
        parsingMessage(payload, true);
    }

    @Override
    public void onRawTextMessage(byte[] payload) {
    }

    @Override
    public void onBinaryMessage(byte[] payload) {
    }
}
