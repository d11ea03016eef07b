/*
 * Shows the signed-in user's message list: a row for system notices, a row for questions and
 * answers, and one row per chat partner. The list is fetched from the server on pull-to-refresh or
 * retry, then kept current by MQTT messages that the main activity forwards to this screen's
 * callback. Each row is a Map<String,String> in dataList that the adapter renders. Rows are read
 * or cleared by tap or swipe, and the main activity's unread counter goes down on read and up as
 * messages arrive. isItemCSJ and isItemQuestion record which system rows exist, and that decides
 * where new chat rows are inserted.
 */
package com.selrevan.project.letter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.MySwipeMenuListView;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.RoomMessageView;
import com.selrevan.project.item_adapter.CommonMenuAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.App;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.user.TeacherAskStockActivity;
import com.selrevan.project.user.UserAskStockActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.MqttClientUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row maps use "type" "0" for system rows, with "id" 0 for notices and 1 for questions, and "type"
 * "1" for chat rows keyed by the partner's "user_id". Each row also holds name, msg, msg_count,
 * time and sn.
 */
public class LetterActivity extends MyAppCompatActivity {

    // data数组集合
    private ArrayList<Map<String, String>> dataList;
    // 自定义的适配器
    private CommonMenuAdapter adapter;
    // 侧滑菜单ListView
    private MySwipeMenuListView listView;
    /**
     * Shared image loader and its options, used only for chat partners' avatars in convert().
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Pull-to-refresh wrapper around the list; each pull re-runs getMsgUserData, which ends the
     * refresh on success and on failure.
     */
    private PullToRefreshScrollView contentView;
    /**
     * Overlay helpers that each attach a view to fl_home_content_view: a loading/failure view, an
     * empty-list view and a retry view.
     */
    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;

    /**
     * Filled by loadUserInfo; each request sends createUserToken(userid, token), and a userid of 0
     * or less makes getMsgUserData show a login toast instead of calling the server.
     */
    private String token = "";
    private int userid = 0;      // 用户ID
    /**
     * Level 1 opens UserAskStockActivity from the questions row; any other level opens
     * TeacherAskStockActivity.
     */
    private int userlevel = 1;
    /**
     * Set after the first successful bind so the MQTT callback is handed to the main activity
     * once; onActivityResult re-registers it separately.
     */
    private boolean isLoadToken = false;


    /**
     * True once the notice row (id 0) is in dataList; setItemList and setSystemItem use it to keep
     * new rows below the system rows.
     */
    private boolean isItemCSJ = false;

    /**
     * True once the questions row (id 1) is in dataList; together with isItemCSJ it gives the
     * count of system rows at the top.
     */
    private boolean isItemQuestion = false;

    /**
     * Becomes true after the first successful load, so later failures show a RefreshDataView retry
     * panel instead of the LoadNetwork failure state.
     */
    private boolean isNetworkTong = false;

    /**
     * Resource class searched by reflection in imageGetter for emoticon drawables named "qq_" plus
     * a number.
     */
    private Class cls = R.mipmap.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_letter);
        // Must run before any request, because every request builds its token from userid and
        // token.
        loadUserInfo();

        // The back button clears this activity from App so nothing keeps referring to it, then
        // finishes with result code 9001.
        findViewById(R.id.but_letter_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((App) getApplicationContext()).setLetterActivity(null);
                setResult(9001);
                finish();
            }
        });
        imageLoader = ImageLoader.getInstance();
        // Avatars with an empty or failing URI fall back to photo225, and loaded images are cached
        // in memory.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .displayer(new Displayer(0))
                .build();

        contentView = (PullToRefreshScrollView) findViewById(R.id.rl_letter_view_content);
        // Only pulling from the top is enabled, so a pull reloads the whole list and there is no
        // load-more at the bottom.
        contentView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        contentView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        contentView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        contentView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        contentView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getMsgUserData();
            }
        });

        listView = (MySwipeMenuListView) findViewById(R.id.ptr_letter_list_view);
        // 实例化一个adapter
        dataList = new ArrayList<>();
        adapter = new CommonMenuAdapter(this, dataList, R.layout.activity_letter_item, 2) {

            private ImageView imageView;

            @Override
            public void convert(ViewHolder helper, Map<String, String> item, int position) {
                helper.setText(R.id.letter_item_user_name, item.get("name"));
                TextView text = (TextView) helper.getView(R.id.letter_item_user_msg);
                // The message text goes through loadLetterContent with imageGetter, so emoticon
                // image references in it become inline 18dp drawables.
                text.setText(RoomMessageView.loadLetterContent(item.get("msg"), imageGetter));

                TextView textView = (TextView) helper.getView(R.id.letter_item_msg_count);
                helper.setText(R.id.letter_item_user_time, item.get("time"));
                // Unread badge: "0" hides it, "7" shows 7, and "150" shows an ellipsis because
                // anything over 99 is collapsed; msg_count must be numeric or parseInt throws.
                if (Integer.parseInt(item.get("msg_count")) > 0) {
                    if (Integer.parseInt(item.get("msg_count")) > 99) {
                        textView.setText("…");
                    } else {
                        textView.setText(item.get("msg_count"));
                    }
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                imageView = (ImageView) helper.getView(R.id.letter_item_user_head);
                // System rows use fixed icons, id 0 and id 1 each get their own and any other id
                // gets photo75; chat rows load head_img from the image host.
                if (Integer.parseInt(item.get("type")) == 0) {
                    switch (Integer.parseInt(item.get("id"))) {
                        case 0:
                            imageView.setImageResource(R.mipmap.sixin_list_icon_03);
                            break;
                        case 1:
                            imageView.setImageResource(R.mipmap.sixin_list_icon_06);
                            break;
                        default:
                            imageView.setImageResource(R.mipmap.photo75);
                            break;
                    }
                } else if (Integer.parseInt(item.get("type")) == 1) {
                    imageLoader.displayImage("https://img.example/" + item.get("head_img"), imageView, options);
                }
            }
        };
        listView.setAdapter(adapter);


        // Each swipe menu holds one 75dp button: a red delete button for view type 1 and a white
        // ignore button otherwise. The view type comes from the adapter.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                openItem.setWidth(dp2px(75));

                if (menu.getViewType() == 1) {
                    // set item title
                    openItem.setTitle("删除");
                    openItem.setTitleColor(Color.WHITE);
                    openItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                } else {
                    // set item title
                    openItem.setTitle("忽略");
                    openItem.setTitleColor(Color.parseColor("#444444"));
                    openItem.setBackground(new ColorDrawable(Color.parseColor("#ffffff")));
                }

                // set item title fontsize
                openItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        // 消息面板，点击打开对应的消息
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a row subtracts its unread count from the main activity's counter,
                // zeroes it locally and tells the server it was read, all before navigating.
                Map<String, String> model = dataList.get(position);
                final int count = Integer.parseInt(model.get("msg_count"));
                if (count > 0) {
                    setHomeMsgCount(count);
                }
                model.put("msg_count", "0");
                dataList.set(position, model);
                adapter.notifyDataSetChanged();
                // 数据已经读取
                postSelectItemClick(model);

                // Chat rows open the conversation with request code 9002 so onActivityResult can
                // take back the MQTT callback; the extras carry the partner id as a String.
                if (Integer.parseInt(model.get("type")) == 1) {
                    if (model != null) {
                        Intent intent = new Intent(LetterActivity.this, LetterDetailActivity.class);
                        intent.putExtra("userid", model.get("user_id"));
                        intent.putExtra("nickname", model.get("name"));
                        intent.putExtra("type", 2);
                        startActivityForResult(intent, 9002);
                    }
                } else {
                    // The intent declared under case 0 is still in scope in case 1 because the
                    // switch shares one block, and case 1 assigns it before use.
                    switch (Integer.parseInt(model.get("id"))) {
                        case 0:
                            Intent intent = new Intent(LetterActivity.this, LetterSystemActivity.class);
                            intent.putExtra("userid", userid);
                            startActivity(intent);
                            break;
                        case 1:
                            // userlevel comes from the stored user info and defaults to 1 if none
                            // was loaded.
                            if (userlevel == 1) {
                                intent = new Intent(view.getContext(), UserAskStockActivity.class);
                            } else {
                                intent = new Intent(view.getContext(), TeacherAskStockActivity.class);
                            }
                            startActivity(intent);
                            break;
                    }
                }
            }
        });

        // listener menu item click event
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Map<String, String> model = dataList.get(position);
                if (menu.getViewType() == 1) {
                    // The row is removed from dataList only after the server returns status 1,
                    // using the row captured when the menu was tapped.
                    deleteItem(model.get("sn"), position);
                } else {
                    // Ignore clears the row's local badge and posts the read notice, but unlike a
                    // tap it neither lowers the main activity's counter nor opens any screen.
                    model.put("msg_count", "0");
                    dataList.set(position, model);
                    adapter.notifyDataSetChanged();
                    postSelectItemClick(model);
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        findViewById(R.id.letter_user_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LetterActivity.this, LetterUserActivity.class);
                startActivity(intent);
            }
        });

        // The LoadNetwork overlay's onLoadData callback calls getMsgUserData. Registering in App
        // afterwards lets other code reach this activity until the back button clears it.
        loadNetwork();
        ((App)getApplicationContext()).setLetterActivity(this);
    }

    // 设置底部信息栏的未读条数
    public void setHomeMsgCount(int count) {
        // Subtracts count from the main activity's letterMsgCount and floors it at zero, e.g. 5
        // minus 3 gives 2, and 2 minus 5 gives 0, then refreshes the display; app.mainActivity
        // must be set.
        App app = (App) getApplicationContext();
        if (app.mainActivity.letterMsgCount - count >= 0) {
            app.mainActivity.letterMsgCount = app.mainActivity.letterMsgCount - count;
            app.mainActivity.setMsgCount();
        } else {
            app.mainActivity.letterMsgCount = 0;
            app.mainActivity.setMsgCount();
        }
    }

    /**
     * Returns the first run of digits followed by any character and "gif", with the literal ".gif"
     * stripped, e.g. "face/12.gif" gives "12"; returns null when nothing matches.
     */
    public String regularEmot(String emot) {
        Pattern pattern = Pattern.compile("[0-9]+.gif");
        Matcher matcher = pattern.matcher(emot);
        boolean rs = matcher.find();
        if (rs == true) {
            return matcher.group(0).replace(".gif", "");
        } else {
            return null;
        }
    }

    /**
     * Resolves an image source to R.mipmap field "qq_" plus the number, e.g. "12.gif" to qq_12,
     * sized 18dp square; returns null when there is no number or the lookup throws, for example
     * when no such field exists.
     */
    public Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            try {
                String id = regularEmot(source);
                if (id != null) {
                    // getInt(null) reads the static resource id from the generated resource class.
                    Field field = cls.getDeclaredField("qq_" + id);
                    int r_id = field.getInt(null);
                    Drawable drawable = getResources().getDrawable(r_id);
                    drawable.setBounds(0, 0, DisplayUtil.dip2px(LetterActivity.this, 18), DisplayUtil.dip2px(LetterActivity.this, 18));
                    return drawable;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Keys are read in order, so a missing "user_id" throws after token is set and leaves userid
     * at 0; missing or unreadable info keeps the defaults.
     */
    private void loadUserInfo() {
        try {
            JSONObject json = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (json != null) {
                token = json.getString("auth_key");
                userid = json.getInt("user_id");
                userlevel = json.getInt("level");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the recent-conversations list. On success it replaces dataList; on failure it shows
     * the failure overlay or a retry panel depending on isNetworkTong.
     */
    private void getMsgUserData() {
        if (userid <= 0) {
            showToast("请登录");

        } else {
            RequestParams params = new RequestParams();
            String tokenKey = UserInfoUtils.createUserToken(userid, token);
            params.put("token", tokenKey);
            HttpClientHelper.get("https://api.example/message/recent", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Ends the pull-to-refresh animation before parsing, so a malformed body still
                    // stops the spinner.
                    contentView.onRefreshComplete();
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        // On status 1 the list is rebuilt from scratch. Both system-row flags are
                        // reset because bindingData sets them again from the rows it adds.
                        if (jo.getInt("status") == 1) {
                            dataList.clear();
                            isItemCSJ = false;
                            isItemQuestion = false;
                            isNetworkTong = true;
                            bindingData(HttpUtils.getDataForJson(jo.getString("data")));
                            loadItemNoView();
                        }
                        // Runs for any parseable response, so the loading overlay is removed even
                        // when status is not 1, though then the list is left unchanged.
                        loadNetwork.removeView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    contentView.onRefreshComplete();
                    // Before the first successful load the LoadNetwork overlay shows its failure
                    // state. Afterwards, or if loadNetwork is null, any previous retry panel is
                    // removed and a new one is added.
                    if (loadNetwork != null && isNetworkTong == false) {
                        loadNetwork.loadFailure();
                    } else {
                        // The retry panel removes itself and calls getMsgUserData again when
                        // triggered.
                        final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                        if (refreshDataView != null) {
                            contentLayout.removeView(refreshDataView.layout);
                        }
                        refreshDataView = new RefreshDataView(LetterActivity.this, contentLayout) {
                            @Override
                            public void onRefreshData() {
                                contentLayout.removeView(layout);
                                getMsgUserData();
                            }
                        };
                    }
                }
            });
        }
    }

    /**
     * Removes the previous overlay before creating a new one, so repeated calls leave one
     * LoadNetwork attached; its onLoadData hook is what starts the first fetch.
     */
    public void loadNetwork() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                getMsgUserData();
            }

            @Override
            public void onBackClick() {
            }
        };
    }

    /**
     * Keeps the empty-list view in step with dataList: it is created when the list is empty and
     * hidden when the list has rows. LoadItemNoView's onShowView attaches viewItemNo to the
     * content frame.
     */
    public void loadItemNoView() {
        if (dataList.size() <= 0) {
            // If an empty view already exists, onHideView detaches it and nulls the field, so the
            // recursive call builds a fresh one and does not loop.
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(this) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            } else {
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }

    /**
     * Converts server rows into display rows. Type "0" becomes the notice row (id 0), type "30"
     * becomes the questions row (id 1), and type "100" becomes a chat row with the partner's name,
     * id and avatar; rows with no type are skipped.
     */
    private void bindingData(List<Map<String, Object>> data) {
        if (data != null) {
            for (Map<String, Object> item : data) {
                Map<String, String> model = new HashMap<String, String>();
                if (item.get("type") != null) {
                    switch (item.get("type").toString()) {
                        case "0":
                            model.put("type", "0");
                            model.put("id", "0");
                            model.put("name", "星河通知");
                            isItemCSJ = true;
                            break;
                        case "30":
                            model.put("type", "0");
                            model.put("id", "1");
                            model.put("name", "我的问答");
                            isItemQuestion = true;
                            break;
                        case "100":
                            model.put("type", "1");
                            // Chat rows need nickname, user_id and head_img present, since
                            // toString on a missing value throws and aborts the whole bind.
                            model.put("name", item.get("nickname").toString());
                            model.put("user_id", item.get("user_id").toString());
                            model.put("head_img", item.get("head_img").toString());
                            break;
                    }
                    // Fields shared by every row type; created_at is turned into display text by
                    // DateTimeUtils.getTimeData.
                    model.put("sn", item.get("sn").toString());
                    model.put("msg_count", item.get("count").toString());
                    model.put("msg", item.get("content").toString());
                    model.put("time", DateTimeUtils.getTimeData(item.get("created_at").toString()));
                    dataList.add(model);
                }
            }
            adapter.notifyDataSetChanged();

            // The MQTT callback is registered only after the first successful load, so live
            // messages are merged into a list that already holds server data.
            if (isLoadToken == false) {
                App app = (App) getApplicationContext();
                app.mainActivity.setMqttCallback(callback);
                isLoadToken = true;
            }
        }
    }

    /**
     * Long toast centred on screen, used for the login prompt and network errors.
     */
    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Converts dp to whole pixels at the device density, e.g. 75dp at density 2.0 gives 150px; the
     * fraction is truncated.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Passes each MQTT payload to parsingLetterMsg with counting on and swallows any exception, so
     * a malformed message only prints a stack trace.
     */
    public MqttClientUtils.IMessageArrivedListener callback = new MqttClientUtils.IMessageArrivedListener() {

        @Override
        public void messageArrived(String message) {
            try {
                parsingLetterMsg(message, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Merges one live message into the list. Types 0 and 30 update the notice or questions row and
     * add 1 to the home counter when isShowCount is set. Type 100 updates a chat row only when the
     * current user is the sender or the target.
     */
    public void parsingLetterMsg(String message, boolean isShowCount) throws Exception {
        JSONObject json;
        JSONObject data = new JSONObject(message);
        if (data.getString("type") != null) {
            // getInt accepts the type whether it is sent as a number or as a numeric string.
            switch (data.getInt("type")) {
                case 0:
                    json = new JSONObject(data.getString("data"));
                    setSystemItem(json.getString("content"), 0, json.getString("created_at"));
                    isItemCSJ = true;
                    loadItemNoView();
                    if (isShowCount) {
                        setHomeMsgCount();
                    }
                    break;
                case 30:
                    json = new JSONObject(data.getString("data"));
                    setSystemItem(json.getString("content"), 1, json.getString("created_at"));
                    isItemQuestion = true;
                    loadItemNoView();
                    if (isShowCount) {
                        setHomeMsgCount();
                    }
                    break;
                case 100:
                    int target_id = data.getInt("target_id");
                    int user_id = data.getInt("user_id");
                    JSONObject modelList = null;
                    // Example: with userid 7, a message with user_id 3 and target_id 7 is
                    // incoming, so isUser is true and the row is keyed by "3"; with user_id 7 and
                    // target_id 3 the user sent it.
                    if (target_id == userid || user_id == userid) {
                        json = new JSONObject(data.getString("data"));
                        String created_at = json.getString("created_at");
                        String content = json.getString("content");
                        String sn = data.getString("sn");
                        String nickname, head_img;
                        // For incoming messages the sender's name and avatar come from the data
                        // object; for sent ones they come from its nested target_user object.
                        if (target_id == userid) {
                            nickname = json.getString("nickname");
                            head_img = json.getString("head_img");
                        } else {
                            modelList = new JSONObject(json.getString("target_user"));
                            nickname = modelList.getString("nickname");
                            head_img = modelList.getString("head_img");
                        }
                        // loadItemNoView runs afterwards for every type 100 message, even one that
                        // matched neither party, so the empty view stays in step with dataList.
                        setItemList(target_id == userid, sn, String.valueOf(user_id), String.valueOf(target_id), nickname, content, created_at, head_img, isShowCount);
                    }
                    loadItemNoView();
                    break;
            }
        }
    }

    /**
     * Adds exactly 1 to the main activity's unread counter with no upper limit; called once per
     * counted live message.
     */
    private void setHomeMsgCount() {
        App app = (App) getApplicationContext();
        app.mainActivity.letterMsgCount = app.mainActivity.letterMsgCount + 1;
        app.mainActivity.setMsgCount();
    }

    /**
     * Updates or adds the chat row for one message. An incoming counted message moves the row to
     * the top of the chat section with its count raised by one. Any other message updates the row
     * in place.
     */
    private void setItemList(boolean isUser, String sn, String userId, String targetId, String nickname, String msg, String time, String head_img, boolean isShowCount) {
        boolean isEquals = false;
        int index = 0;
        // index is the number of system rows at the top: 0 with neither, 1 with one, 2 with both.
        // New incoming chats are inserted just below them.
        if (isItemCSJ || isItemQuestion) {
            index = 1;
        }
        if (isItemCSJ && isItemQuestion) {
            index = 2;
        }
        // A row matches when its user_id equals either party, so the partner's row is found
        // whether the message came in or went out.
        if (dataList.size() > 0) {
            for (Map<String, String> item : dataList) {
                int listIndex = dataList.indexOf(item);
                if (Integer.parseInt(item.get("type")) == 1) {
                    if (item.get("user_id").equals(userId) || item.get("user_id").equals(targetId)) {
                        isEquals = true;
                        // Only a message from the partner with isShowCount set raises the count
                        // and the home counter; outgoing messages and uncounted replays take the
                        // in-place branch.
                        if (isUser == true && item.get("user_id").equals(userId) && isShowCount) {
                            int count = Integer.parseInt(item.get("msg_count")) + 1;
                            item.put("name", nickname);
                            item.put("msg_count", String.valueOf(count));
                            item.put("msg", msg);
                            item.put("time", DateTimeUtils.getTimeData(time));
                            item.put("head_img", head_img);
                            item.put("sn", sn);
                            // Removing and re-adding moves the row to index; the break that
                            // follows stops the for-each loop before it continues over the changed
                            // list.
                            dataList.remove(listIndex);
                            dataList.add(index,item);
                            adapter.notifyDataSetChanged();
                            setHomeMsgCount();
                        } else {
                            // Only sn, msg and time are refreshed here, so the row keeps its name,
                            // avatar and unread count.
                            item.put("sn", sn);
                            item.put("msg", msg);
                            item.put("time", DateTimeUtils.getTimeData(time));
                            dataList.remove(listIndex);
                            dataList.add(listIndex, item);
                            adapter.notifyDataSetChanged();
                        }
                        // Stops after the first matching partner row, so at most one row is
                        // updated per message.
                        break;
                    }
                }
            }
        }
        // No matching row: an incoming chat is inserted below the system rows with count 1, while
        // a sent message is appended at the end with count 0.
        if (isEquals == false) {
            HashMap<String, String> model = new HashMap<>();
            model.put("type", "1");
            model.put("name", nickname);
            model.put("user_id", isUser ? userId : targetId);
            model.put("msg", msg);
            model.put("time", DateTimeUtils.getTimeData(time));
            model.put("head_img", head_img);
            model.put("sn", sn);
            if (isUser == true) {
                model.put("msg_count", "1");
                dataList.add(index, model);
                adapter.notifyDataSetChanged();
            } else {
                model.put("msg_count", "0");
                dataList.add(model);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates or inserts the system row whose id equals type (0 notices, 1 questions). An existing
     * row stays where it is with its count raised by one; a new row starts at count 1.
     */
    private void setSystemItem(String msg, int type, String time) {
        boolean isEquals = false;
        int index = 0;
        // A new questions row goes at position 1 when the notice row already exists, otherwise at
        // 0; a new notice row always goes at 0.
        if (isItemCSJ && type == 1) {
            index = 1;
        }
        if (dataList.size() > 0) {
            for (Map<String, String> item : dataList) {
                // Only system rows are compared, so a chat row can never be taken for a system
                // row.
                if (Integer.parseInt(item.get("type")) == 0 && Integer.parseInt(item.get("id")) == type) {
                    isEquals = true;
                    index = dataList.indexOf(item);
                    item.put("msg_count", String.valueOf(Integer.parseInt(item.get("msg_count")) + 1));
                    item.put("msg", msg);
                    item.put("time", DateTimeUtils.getTimeData(time));
                    dataList.remove(index);
                    dataList.add(index, item);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        // Reached when no matching system row exists; the caller sets the matching flag only after
        // this returns.
        if (isEquals == false) {
            HashMap<String, String> model = new HashMap<>();
            model.put("type", "0");
            model.put("name", type == 0 ? "星河通知" : "我的问答");
            model.put("id", String.valueOf(type));
            model.put("msg", msg);
            model.put("time", DateTimeUtils.getTimeData(time));
            model.put("msg_count", "1");
            dataList.add(index, model);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells the server a row was read. Chat rows send the partner id with type 100; system rows
     * send the user's own id with type 30 for questions or 0 for notices, matching the codes read
     * in bindingData.
     */
    public void postSelectItemClick(Map<String, String> model) {
        if (model != null) {
            RequestParams params = new RequestParams();
            String tokenKey = UserInfoUtils.createUserToken(userid, token);
            // type and user_id or id must be numeric strings, since parseInt throws on missing or
            // non-numeric values.
            if (Integer.parseInt(model.get("type")) == 1) {
                params.put("target_id", Integer.parseInt(model.get("user_id")));
                params.put("type", 100);
            } else {
                params.put("target_id", userid);
                params.put("type", Integer.parseInt(model.get("id")) == 1 ? 30 : 0);
            }
            params.put("token", tokenKey);
            HttpClientHelper.get("https://api.example/message/read", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        // The status is parsed but not acted on, so the local list does not depend
                        // on this reply; only a failure shows a toast.
                        jo.getInt("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showToast("网络错误");
                }
            });
        }
    }

    /**
     * Asks the server to hide the conversation with this sn; position is used only to capture the
     * row before the request is sent.
     */
    public void deleteItem(String sn, final int position) {
        // remove(Object) later finds the first row whose map contents equal this one, even if rows
        // have moved while the request was pending.
        final Map<String, String> target = dataList.get(position);
        RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userid, token);
        params.put("sn", sn);
        params.put("token", tokenKey);
        HttpClientHelper.get("https://api.example/message/hide", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (jo.getInt("status") == 1) {
                        // Any status other than 1 leaves the row in place without a message; a
                        // network failure shows a toast.
                        dataList.remove(target);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("网络错误");
            }
        });
    }

    /**
     * On return from a chat opened with 9002, the MQTT callback is handed back to the main
     * activity. This happens only while App still holds both this activity and the main activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9002:
                App app = (App) getApplicationContext();
                if (app.letterActivity != null && app.mainActivity != null) {
                    app.mainActivity.setMqttCallback(callback);
                }
                break;
        }
    }

}
