/*
 * Shows a one-to-one message thread with another user: it pages the history from a server, appends
 * messages pushed through an MQTT listener, and lets the user write text with inline emoticons and
 * send it. onCreate reads the other user's id and nickname from the intent, wires the
 * pull-to-refresh list and creates a LoadNetwork overlay whose onLoadData requests page pageIndex
 * through loadMsgData. Older pages are put in front of the list by loadUpMsgData when the user
 * pulls down. The first load with a nonzero status registers callback through setMqttCallback, so
 * setMessageData can filter pushed messages and append them. Emoticon picks are recorded in
 * emotKey and emotsTab, which getMessageContent uses to turn bracketed markers into img tags when
 * a message is sent.
 */
package com.selrevan.project.letter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.extension.QqEmots;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.RoomMessageView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.GridViewPagerAdapter;
import com.selrevan.project.item_adapter.ImagerEmotsAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.App;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.MqttClientUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterDetailActivity extends MyAppCompatActivity {
    private PullToRefreshListView listView;
    /**
     * One map per message, oldest first: loadMsgData and setMessageData append at the end, and
     * loadUpMsgData inserts older pages at index 0. Each map must carry "user_id" and a "data"
     * JSON string holding created_at, head_img and content, because setListItemView reads these.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter<Map<String, Object>> itemAdapter;
    /**
     * token is the stored auth_key. Requests never send it directly; each request derives its
     * "token" parameter from userid and token through UserInfoUtils.createUserToken.
     */
    private String token = "", tokenUserLetter = null;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private String itemTime = null;
    /**
     * pageIndex starts at 1 and records the last page requested. loadMsgData sets it whatever the
     * status is, while loadUpMsgData sets it only on a nonzero status. activityOpenType comes from
     * the "type" extra, defaults to 2, and decides whether setMessageData reports to
     * letterActivity or to mainActivity. emotPosition and emotIndex track the highlighted page
     * dot, and emotCount is the number of emoticon pages.
     */
    private int userid = 0, pageIndex = 1, pageSize = 10, emotPosition = 0, emotIndex = 0, emotCount = 0, activityOpenType = 2;
    private String targetid, targetNickname;

    private RoomMessageView messageView;
    private EditText etContent;
    /**
     * Used by reflection to turn an emoticon file name into a mipmap resource id in
     * loadEmotsGridView.
     */
    private Class<R.mipmap> cls = R.mipmap.class;
    /**
     * Names of the inserted emoticons in insertion order, duplicates included. onDeleteEmotImg
     * pops the last one, and getMessageContent replaces every name listed.
     */
    private ArrayList<String> emotKey = new ArrayList<String>();
    /**
     * isLoadEmot makes the emoticon pages build once, and isLoadToken makes the MQTT callback
     * register once. isScrollBottom records whether the list rested on its last row and decides
     * whether new rows auto-scroll. isNetworkTong turns true after the first nonzero-status load,
     * and from then on load failures show a RefreshDataView retry instead of the LoadNetwork
     * failure state.
     */
    private boolean isLoadEmot = false,isLoadToken=false, isScrollBottom = true, isLoadItem = true,isNetworkTong=false;
    /**
     * Maps an emoticon name to its image file name with extension. Only the first pick of a name
     * is stored.
     */
    private Hashtable emotsTab = new Hashtable();
    private ImageView emotBut, moreBut;
    private LinearLayout emotPageView;
    private LinearLayout emotView, moreView, voiceView;
    /**
     * Maps a list position, as a string, to the created_at of the row that anchors the time-gap
     * check in setListItemView. It is cleared before pages are prepended, because prepending
     * shifts every position.
     */
    private Map<String,String> dataTime = new HashMap<>();
    public LoadItemNoView loadItemNoView;
    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_detail);
        activityOpenType = getIntent().getIntExtra("type", 2);
        // Avatars get corners rounded with radius 10 and show photo225 while loading, for an empty
        // URI and on failure.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)          //在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.mipmap.photo225)  //image连接地址为空时
                .showImageOnFail(R.mipmap.photo225)       //image加载失败
                .cacheInMemory(true)                 //是否緩存都內存中
                .cacheOnDisc(true)                   //是否緩存到sd卡上
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        imageLoader = ImageLoader.getInstance();

        // Must run before any request, because every token is built from userid and token. If no
        // user info is stored, they stay 0 and "".
        loadUserInfo();
        findViewById(R.id.but_ret_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 9002 to the calling activity before finishing.
                setResult(9002);
                finish();
            }
        });

        // Renders each message's content string into a view for the bubble built in
        // setListItemView.
        messageView = new RoomMessageView(this);

        // targetid must be numeric text, because setMessageData parses it with Integer.parseInt.
        targetid = getIntent().getStringExtra("userid");
        targetNickname = getIntent().getStringExtra("nickname");
        ((TextView) findViewById(R.id.letter_det_nickname)).setText(targetNickname);

        listView = (PullToRefreshListView) findViewById(R.id.lv_letter_msg_list);
        dataList = new ArrayList<>();
        // The row layout serves only as a container. setListItemView clears it and adds the time
        // header and bubble on every bind, so a recycled row never keeps old children.
        itemAdapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.letter_message_time_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                LinearLayout layout = helper.getView(R.id.letter_msg_context_view);
                setListItemView(layout, item, position);
            }
        };
        listView.setAdapter(itemAdapter);
        // Only a pull at the top triggers a refresh, and a refresh loads older messages.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.getLoadingLayoutProxy(false, false).setPullLabel("下拉加载...");
        listView.getLoadingLayoutProxy(false, false).setRefreshingLabel("正在加载更多...");
        listView.getLoadingLayoutProxy(false, false).setReleaseLabel("松开加载...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing is needed because the coming prepend shifts every position, which would
                // leave stored times under the wrong keys.
                dataTime.clear();
                // Asks for the next older page. pageIndex advances only when that response has a
                // nonzero status, so after a failure or a zero status the next pull requests the
                // same page again.
                loadUpMsgData(pageIndex+1);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // When scrolling stops, the last visible row is compared with the last
                        // index. For example, with a count of 25 and last visible position 24 the
                        // list counts as at the bottom, and new messages scroll into view;
                        // otherwise the reader keeps their place.
                        if (((ListView) listView.getRefreshableView()).getLastVisiblePosition() == ((ListView) listView.getRefreshableView()).getCount() - 1) {
                            isScrollBottom = true;
                        } else {
                            isScrollBottom = false;
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        etContent = (EditText) findViewById(R.id.et_room_live_message_content);
        // Must run after listView and etContent are assigned, because it attaches listeners to
        // both.
        loadView();
        loadNetwork();
    }

    /**
     * Replaces any existing overlay with a new LoadNetwork on the content frame. Its onLoadData is
     * the path that calls loadMsgData(pageIndex); onSetView and onBackClick do nothing.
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
                loadMsgData(pageIndex);
            }

            @Override
            public void onBackClick() {
            }
        };

    }

    /**
     * Removes the loading overlay, then matches the empty placeholder to dataList. If the list is
     * empty and no placeholder exists, it creates a LoadItemNoView whose onShowView adds
     * viewItemNo to the content frame and whose onHideView removes it and nulls the field. If the
     * list is not empty, an existing placeholder is hidden. loadNetwork must already be set, which
     * onCreate ensures.
     */
    public void loadItemNoView() {
        loadNetwork.removeView();
        if (dataList.size() <= 0) {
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
                // onHideView sets loadItemNoView to null, so the recursive call takes the creation
                // branch and recurses no deeper. The result is a fresh placeholder.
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
     * Binds the input bar. The emoticon and plus buttons toggle their panels against the soft
     * keyboard. Taps on the text field, the content frame or the list close every panel, and the
     * send button calls sendMessage. The two panels are never open together, because
     * onClickEmotBut and onClickMoreBut call setViewImg first.
     */
    private void loadView() {
        emotBut = (ImageView) findViewById(R.id.iv_room_live_emot_but);
        moreBut = (ImageView) findViewById(R.id.iv_room_live_plug_but);
        emotView = (LinearLayout) findViewById(R.id.ll_room_live_emot);
        moreView = (LinearLayout) findViewById(R.id.ll_room_live_plug_view);
        voiceView = (LinearLayout) findViewById(R.id.ll_room_live_record_voice);
        emotBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pages are built on the first tap only. isLoadEmot is set at the end of
                // loadEmotsData even when no page was produced, so the build is not tried again.
                if(!isLoadEmot){
                    loadEmotsData();
                }
                // An open panel is closed and the keyboard comes back; otherwise the keyboard is
                // hidden and the panel opens.
                if (emotView.getVisibility() == View.VISIBLE) {
                    setViewImg();
                    showSoftKeyboard();
                } else {
                    hideSoftKeyboard();
                    onClickEmotBut();
                }
            }
        });
        etContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewImg();
            }
        });
        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setViewImg();
            }
        });
        moreBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreView.getVisibility() == View.VISIBLE) {
                    setViewImg();
                    showSoftKeyboard();
                } else {
                    hideSoftKeyboard();
                    onClickMoreBut();
                }
            }
        });
        findViewById(R.id.fl_home_content_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewImg();
                hideSoftKeyboard();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setViewImg();
                hideSoftKeyboard();
            }
        });
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewImg();
                hideSoftKeyboard();
            }
        });

        findViewById(R.id.but_room_live_send_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    /**
     * Replaces each "[name]" marker, for each name in emotKey, with an img tag built from that
     * name's file in emotsTab. The brackets are escaped because replaceAll treats its first
     * argument as a regex. For example, emotKey ["smile"] with smile→"1.gif" turns "hi[smile]"
     * into "hi<img src=\".../1.gif\" />". A repeated name is fully replaced on its first pass and
     * matches nothing on later passes.
     */
    public String getMessageContent() {
        String content = etContent.getText().toString();
        if (emotKey != null && emotKey.size() > 0) {
            for (int i = 0; i < emotKey.size(); i++) {
                String img = emotsTab.get(emotKey.get(i).toString()).toString();
                String imgCode = "<img src=\"http://common.img-host.example/emot/qq/" + img + "\" />";
                String rname = "\\[" + emotKey.get(i).toString() + "\\]";
                content = content.replaceAll(rname, imgCode);
            }
        }

        return content;
    }

    /**
     * Shows content as a long toast centred on screen.
     */
    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Empty input only produces a toast. Otherwise the method posts the target id, a derived token
     * and the converted content. A response with status 1 clears the field; any other status
     * leaves the text for another try, and a failure is only logged. The sent message is not added
     * to dataList here; the list grows only through the page loads and setMessageData.
     */
    private void sendMessage() {
        String content = etContent.getText().toString();
        if (content != null && !content.isEmpty() && content.length() > 0) {
            RequestParams params = new RequestParams();
            String tokenKey = UserInfoUtils.createUserToken(userid, token);
            params.put("user_id", targetid);
            params.put("token", tokenKey);
            // The emptiness check above uses the raw text. The conversion to img tags happens only
            // here. The emot bookkeeping is cleared only once the server accepts the message.
            params.put("content", getMessageContent());

            HttpClientHelper.post("https://mapi.msg-host.example/message/send", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        // Only status 1 counts as accepted.
                        if (states == 1) {
                            etContent.setText("");
                            // Keys and images are reset after each accepted send, so markers left over or typed by
                            // hand in later messages stay as plain text.
                            emotKey.clear();
                            emotsTab = new Hashtable();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // bytes is null when no response arrived
                    if (bytes != null) {
                        Log.d("LetterDetail", new String(bytes));
                    }
                }
            });
        } else {
            showToast("请输入内容");
        }
    }

    /**
     * Puts both buttons back to their idle icons and hides all three panels. It does nothing until
     * loadView has looked the views up, which the emotBut null check covers.
     */
    public void setViewImg() {
        if (emotBut != null) {
            emotBut.setImageResource(R.mipmap.input_icon_05);
            moreBut.setImageResource(R.mipmap.input_icon_03);
            emotView.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);
            voiceView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the other panels, then opens the plus panel and gives its button the active icon
     * input_icon_04.
     */
    public void onClickMoreBut() {
        setViewImg();
        moreView.setVisibility(View.VISIBLE);
        moreBut.setImageResource(R.mipmap.input_icon_04);
    }

    /**
     * Closes the other panels, then opens the emoticon panel and gives its button the active icon
     * input_icon_04.
     */
    public void onClickEmotBut() {
        setViewImg();
        emotView.setVisibility(View.VISIBLE);
        emotBut.setImageResource(R.mipmap.input_icon_04);
    }

    /**
     * Builds one row: an optional time header, then a bubble chosen by sender. If the previous
     * position has a stored time, minutes is the gap DateTimeUtils reports between that time and
     * this message. Otherwise this message's own time is stored under its position, and minutes
     * stays 0. Bound in order, position 0 stores its time, position 1 compares against it and gets
     * a header when 7 minutes apart, and position 2 finds no entry for position 1, so it stores
     * its own time and becomes the next anchor.
     */
    public void setListItemView(LinearLayout layout, Map<String, Object> item, int position) {
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.removeAllViews();
        try {
            JSONObject data = new JSONObject(item.get("data").toString());
            long minutes=0;
            String itemTimeStr = dataTime.get(String.valueOf(position-1));
            if(itemTimeStr!=null&&!itemTimeStr.isEmpty()){
                minutes = DateTimeUtils.getTimeDataByMinutes(itemTimeStr, data.get("created_at").toString());
            }else{
                dataTime.put(String.valueOf(position), data.get("created_at").toString());
            }
            // A gap of 5 or more minutes puts a centred date header above the bubble.
            if (minutes >= 5) {
                View viewLayout = LayoutInflater.from(this).inflate(R.layout.letter_message_time_item, null, false);

                LinearLayout timeLayout = (LinearLayout) viewLayout.findViewById(R.id.letter_msg_context_view);
                timeLayout.setGravity(Gravity.CENTER);
                timeLayout.setPadding(0, DisplayUtil.dip2px(this, 15), 0, DisplayUtil.dip2px(this, 12));
                TextView textView = (TextView) viewLayout.findViewById(R.id.letter_message_time);
                textView.setText(DateTimeUtils.getDay(data.get("created_at").toString()));
                layout.addView(viewLayout);
            }

            int layoutId = 0;
            // The item's user_id is compared with the logged-in user: own messages use the "my"
            // layout, and the other user's messages use the plain one.
            if (userid == Integer.parseInt(item.get("user_id").toString())) {
                layoutId = R.layout.letter_message_my_item;
            } else {
                layoutId = R.layout.letter_message_item;
            }

            View view = LayoutInflater.from(this).inflate(layoutId, null, false);
            ImageView headImg = (ImageView) view.findViewById(R.id.letter_msg_user_head_img);
            LinearLayout content = (LinearLayout) view.findViewById(R.id.ll_message_content_view);

            // The avatar URL is the image host followed by the head_img path taken from the
            // message data.
            imageLoader.displayImage("https://img.img-host.example/" + data.get("head_img").toString(), headImg, options);
            content.addView(messageView.loadContentView(data.getString("content")));
            layout.addView(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载用户数据
     */
    private void loadUserInfo() {
        // Missing user info leaves token and userid at their defaults, and a JSON error is printed
        // and ignored.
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
     * Fetches one page of the thread and appends it to dataList. pageIndex is set and the refresh
     * spinner is stopped even when the status is 0. Only a nonzero status adds rows, auto-scrolls
     * when isScrollBottom is true, removes the loading overlay and updates the placeholder through
     * loadItemNoView, and registers the MQTT callback on the first such load.
     */
    private void loadMsgData(final int page) {
        final RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userid, token);
        params.put("user_id", targetid);
        params.put("token", tokenKey);
        params.put("page", page);
        params.put("page_size", pageSize);

        HttpClientHelper.get("https://mapi.msg-host.example/message/user-msg", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    LetterDetailActivity.this.pageIndex = page;
                    listView.onRefreshComplete();
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // isNetworkTong flips here, so any later failure shows the retry view instead
                    // of the overlay's failure state.
                    if (states != 0) {
                        isNetworkTong = true;
                        List<Map<String, Object>> list = HttpUtils.getDataForJson(jo.getString("data"));
                        if (list != null) {
                            dataList.addAll(list);
                            itemAdapter.notifyDataSetChanged();
                            if (isScrollBottom) {
                                ((ListView)listView.getRefreshableView()).setSelection(((ListView)listView.getRefreshableView()).getCount() - 1);
                            }
                        }

                        loadItemNoView();
                        if(!isLoadToken){
                            setMqttCallback();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Before any nonzero-status load, the LoadNetwork overlay shows its failure state.
                // After that, any previous retry view is removed and a new RefreshDataView is
                // shown; its onRefreshData removes itself and requests the same page again.
                if (loadNetwork != null&&!isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(LetterDetailActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            loadMsgData(page);
                        }
                    };
                }
            }
        });
    }

    /**
     * Handles one pushed message. The message must hold "type", "target_id" and "user_id", or a
     * JSONException propagates to callback. It joins this thread only if its type is 100 and both
     * its sender and its target are one of the two participants. For example, with targetid "42"
     * and userid 7, user_id 42 with target_id 7 matches, but user_id 42 with target_id 9 does not.
     */
    private void setMessageData(String message) throws Exception {
        JSONObject data = new JSONObject(message);
        if (data.getString("type") != null) {
            int target_id = data.getInt("target_id");
            int user_id = data.getInt("user_id");
            App app = (App) getApplicationContext();
            if (data.getInt("type") == 100&&(Integer.parseInt(targetid) == user_id ||userid == user_id)
                    &&(Integer.parseInt(targetid) == target_id || userid == target_id)) {
                // A matching message is appended, shown, auto-scrolled when at the bottom, and
                // reported as read. When opened with type 2, it is also passed to letterActivity
                // with false.
                dataList.add(HttpUtils.getMapDataForJson(message));
                itemAdapter.notifyDataSetChanged();
                loadItemNoView();
                if (isScrollBottom) {
                    listView.getRefreshableView().setSelection(listView.getRefreshableView().getCount() - 1);
                }
                postSelectItemClick();
                if (activityOpenType == 2) {
                    app.letterActivity.parsingLetterMsg(message, false);
                }
            } else {
                // A non-matching message goes to letterActivity with true when opened with type 2,
                // and otherwise to mainActivity.setMsgCount.
                if (activityOpenType == 2) {
                    app.letterActivity.parsingLetterMsg(message, true);
                } else {
                    app.mainActivity.setMsgCount(message);
                }
            }

        }
    }

    /**
     * Tells the read endpoint that type-100 messages from targetid have been read. The response
     * status is parsed but not acted on, and failures are ignored.
     */
    public void postSelectItemClick() {
        RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userid, token);
        params.put("target_id", targetid);
        params.put("type", 100);
        params.put("token", tokenKey);

        HttpClientHelper.get("https://mapi.msg-host.example/message/read", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    jo.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    /**
     * Hands callback to the main activity's MQTT client through App, so app.mainActivity must
     * already be set. isLoadToken stops later page loads from registering it again.
     */
    private void setMqttCallback() {
        App app = (App) getApplicationContext();
        app.mainActivity.setMqttCallback(callback);
        isLoadToken=true;
    }

    /**
     * Every pushed message passes through setMessageData. Any exception, including parse errors
     * and a non-numeric targetid, is printed and the message is dropped.
     */
    public MqttClientUtils.IMessageArrivedListener callback = new MqttClientUtils.IMessageArrivedListener() {
        @Override
        public void messageArrived(String msg) {
            try {
                setMessageData(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches an older page and inserts it at index 0, so the list stays oldest first. Unlike
     * loadMsgData, it advances pageIndex only on a nonzero status and does not auto-scroll or
     * register the MQTT callback. Its failure handling matches loadMsgData's.
     */
    private void loadUpMsgData(final int  page) {
        final RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userid, token);
        params.put("user_id", targetid);
        params.put("token", tokenKey);
        params.put("page", page);
        params.put("page_size", pageSize);

        HttpClientHelper.get("https://mapi.msg-host.example/message/user-msg", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    listView.onRefreshComplete();
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states != 0) {
                        LetterDetailActivity.this.pageIndex = page;
                        List<Map<String, Object>> list = HttpUtils.getDataForJson(jo.getString("data"));
                        if (list != null) {
                            dataList.addAll(0,list);
                            itemAdapter.notifyDataSetChanged();
                            loadItemNoView();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                if (loadNetwork != null&&!isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(LetterDetailActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Cleared again because a successful retry also prepends rows and
                            // shifts positions.
                            dataTime.clear();
                            loadUpMsgData(page);
                        }
                    };
                }
            }
        });
    }


    /**
     * Hides the keyboard for whichever view has focus, and does nothing when no view has focus.
     */
    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * SHOW_FORCED opens the keyboard for etContent even if the input method would not open it on
     * its own.
     */
    public void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etContent, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Adds one dot per emoticon page, with the first one focused. It needs emotCount set, which
     * loadEmotsData does before calling it.
     */
    private void loadEmotPageView() {
        emotPageView = (LinearLayout) findViewById(R.id.vp_emot_page_index);
        for (int i = 0; i < emotCount; i++) {
            if (i == 0) {
                emotPageView.addView(setDaoHangText(R.drawable.dot_focused));
            } else {
                emotPageView.addView(setDaoHangText(R.drawable.dot_normal));
            }
        }
    }

    /**
     * Makes an 8dp square dot with the given background. Its margins are 5 pixels, because
     * setMargins takes pixel values.
     */
    private View setDaoHangText(int id) {
        View text = new View(LetterDetailActivity.this);
        LinearLayout.LayoutParams Viewpar = new LinearLayout.LayoutParams(DisplayUtil.dip2px(LetterDetailActivity.this, 8),
                DisplayUtil.dip2px(LetterDetailActivity.this, 8));
        Viewpar.setMargins(5, 5, 5, 5);
        text.setLayoutParams(Viewpar);
        text.setBackgroundResource(id);
        return text;
    }

    /**
     * Builds the emoticon pager. The loop asks QqEmots for pages 1 through count+1 of 20 entries
     * and keeps only pages that come back non-empty. A page count one too high therefore adds no
     * empty grid. Each kept page becomes a 7-column grid with a delete cell after its emoticons,
     * so a full page fills 3 rows of 7.
     */
    private void loadEmotsData() {
        ViewPager vp;
        ArrayList<NoScroolGridView> grids = new ArrayList<NoScroolGridView>();
        QqEmots emots = new QqEmots();
        int count = (int) Math.ceil(emots.getCount() / 20);
        for (int i = 0; i <= count; i++) {
            ArrayList<Map<String, String>> list = emots.getPageData(i + 1, 20);
            if (list != null && list.size() > 0) {
                // The delete entry is always the last cell of a page. Its name is the one
                // onSetImageView checks, and its image field is delete_emot.
                list.add(list.size(), emots.setData("删除", "delete_emot"));
                grids.add(loadEmotsGridView(list));
            }
        }

        if (grids != null && grids.size() > 0) {
            emotCount = grids.size();
            vp = (ViewPager) findViewById(R.id.vp_emot_pageview);
            vp.setAdapter(new GridViewPagerAdapter(grids));
            vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Moves the focused dot from the previous page to the selected one. The modulo
                    // keeps the index within 0..emotCount-1.
                    emotIndex = i % emotCount;
                    emotPageView.getChildAt(emotPosition).setBackgroundResource(R.drawable.dot_normal);
                    emotPageView.getChildAt(emotIndex).setBackgroundResource(R.drawable.dot_focused);
                    emotPosition = emotIndex;
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // Keeping as many offscreen pages as there are pages keeps every grid alive while
            // swiping.
            vp.setOffscreenPageLimit(emotCount);
            loadEmotPageView();
        }
        isLoadEmot=true;
    }

    /**
     * Creates one 7-column emoticon grid with 10dp spacing, and each cell is sized 24dp. Each
     * image comes from the R.mipmap field named by the file with .gif, .jpg or .png removed, with
     * "qq_" in front for emoticons. For example, "14.gif" resolves to field qq_14, while the
     * delete entry resolves to delete_emot.
     */
    private NoScroolGridView loadEmotsGridView(ArrayList<Map<String, String>> data) {
        NoScroolGridView gridView = new NoScroolGridView(this);
        LetterDetailActivity activity = this;
        gridView.setNumColumns(7);
        gridView.setVerticalSpacing(DisplayUtil.dip2px(LetterDetailActivity.this, 10));
        gridView.setHorizontalSpacing(DisplayUtil.dip2px(LetterDetailActivity.this, 10));

        LinearLayout.LayoutParams gridPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setPadding(0, DisplayUtil.dip2px(activity, 23), 0, DisplayUtil.dip2px(activity, 15));
        gridView.setLayoutParams(gridPar);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new ImagerEmotsAdapter(this, data) {
            public AbsListView.LayoutParams viewpar = new AbsListView.LayoutParams(
                    DisplayUtil.dip2px(activity, 24),
                    DisplayUtil.dip2px(activity, 24));

            @Override
            public void onSetImageView(final ImageView imageView, Map<String, String> item, int position) {
                try {
                    final String name = item.get("name").toString();
                    String valueCode = item.get("value").toString();
                    final String value = valueCode.replace(".gif", "").replace(".jpg", "").replace(".png", "");
                    // emot images are R.mipmap fields prefixed with "qq_", except the delete icon
                    int id = (cls.getDeclaredField((name != "删除" ? "qq_" : "") + value).getInt(null));
                    // These lines run only after the field lookup succeeds. A missing field is
                    // printed, and the cell is left without an image or click handler.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(viewpar);
                    imageView.setImageResource(id);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The delete cell acts as a backspace. Every other cell appends its
                            // marker and records the emoticon.
                            if (name == "删除") {
                                onDeleteEmotImg();
                            } else {
                                onClickEmotImg(name, valueCode);
                            }
                        }
                    });
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });

        return gridView;
    }

    /**
     * Deletes from the end of the text, wherever the cursor is. If the text ends with the marker
     * of the most recently inserted emoticon, the whole marker is removed and that key is popped.
     * For example, "hi[smile]" with emotKey ["smile"] becomes "hi" with emotKey empty, while
     * "hi[smile]x" loses only the "x". Empty text is left unchanged, and emotsTab entries are
     * never removed here.
     */
    public void onDeleteEmotImg() {
        String etText;
        etText = etContent.getText().toString();
        if (etText != null && !etText.isEmpty()) {
            String emKey;
            String key;
            String content = etText;
            if (emotKey != null && emotKey.size() > 0) {
                key = emotKey.get(emotKey.size() - 1);
                emKey = "[" + key + "]";
                // A text shorter than the marker yields "", so substring never gets a negative
                // index.
                String contentKey = content.length() >= emKey.length() ? content.substring(content.length() - emKey.length()) : "";
                if (contentKey != null && contentKey.length() > 0 && contentKey.equals(emKey)) {
                    etContent.setText(content.substring(0, content.length() - emKey.length()));
                    emotKey.remove(emotKey.size() - 1);
                    etContent.requestFocus();
                    // The cursor goes to the new end: the old length minus the marker length.
                    etContent.setSelection(content.length() - emKey.length());
                    return;
                }
            }

            etContent.setText(content.substring(0, content.length() - 1));
            etContent.setSelection(content.length() - 1);
            etContent.requestFocus();
        }
    }

    /**
     * Appends "[name]" at the end, whatever the cursor position, and moves the cursor there. The
     * name is recorded in emotKey each time, so repeats are kept. The image file goes into
     * emotsTab only on the first pick of that name.
     */
    public void onClickEmotImg(String name, String img) {
        String content = etContent.getText().toString() + ("[" + name + "]");
        etContent.setText(content);
        etContent.setSelection(content.length());
        etContent.requestFocus();
        emotKey.add(name);
        if (emotsTab.get(name) == null) {
            emotsTab.put(name, img);
        }
    }
}
