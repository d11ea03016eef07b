/*
 * Shows one scrolling list of live-room items, picked by the "type" argument (type 1 posts
 * opinions, type 2 posts interactions), with an input bar for text, emoticons and photos below it.
 * New items come in through addItems and addItem, and pulling down fetches older ones. Every
 * item's "sn" raises maxSn, which getMaxSn reports. Each row is bound by loadItemView, which picks
 * a renderer by the item's numeric type and passes message HTML through loadContentView; there
 * tags are swapped for placeholder keys, stripped, and rebuilt into a Spanned with emoticon
 * drawables plus a grid of other images. Outgoing text goes through getMessageContent, which turns
 * bracketed emoticon names into img tags using emotKey and emotsTab, and then to one of two POST
 * methods. onCreate has to run before onCreateView, because the image loader and display options
 * it builds are used during view setup.
 */
package com.selrevan.project.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.extension.QqEmots;
import com.selrevan.project.item_adapter.GridViewPagerAdapter;
import com.selrevan.project.item_adapter.ImagerAdapter;
import com.selrevan.project.item_adapter.ImagerEmotsAdapter;
import com.selrevan.project.item_adapter.RoomItemAdapter;
import com.selrevan.project.item_adapter.RoomItemHolder;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.ImageCompress;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wq.photo.widget.PickConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    /**
     * Root layout inflated in onCreateView. Almost every helper below calls findViewById or
     * getContext on it, so none of them can run before onCreateView has returned.
     */
    public View view;
    public PullToRefreshListView listView;
    public RoomItemAdapter itemAdapter;

    /**
     * Read from the arguments with a default of 1. It chooses the older-items endpoint and the
     * JSON list key, picks which send method a message uses, and decides whether the more button
     * stays visible.
     */
    public int type;
    public String liveid;
    public int teacherid;
    /**
     * A value of 3 hides the input bar for both list types in loadMessageView.
     */
    public int livestatus;
    /**
     * For type 1, a value of 0 hides the input bar. setUserInfo rebuilds the bar only when this
     * value changes.
     */
    public int identity;
    public String token;
    /**
     * A value of 0 or below counts as not logged in: the send button then opens LoginActivity
     * instead of posting.
     */
    public int userid;

    private ImageLoader imageLoader;
    /**
     * options rounds the corners of head images. optionsImg, used for gift pictures, has no
     * rounding. Both are built in onCreate.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions optionsImg;
    private Resources resource;
    /**
     * Text colour applied by every addTextView overload, loaded from a colour resource in
     * onCreateView.
     */
    private ColorStateList csl;

    private FrameLayout bottomRollingBut;//底部滚动按钮
    /**
     * Highest "sn" seen among all received items, including those filtered out by isMessageType.
     * loadUpAddItem, addItems and addItem all raise it.
     */
    public int maxSn = 0;

    //底部操作项变量
    public LinearLayout msgButView;
    public ImageView emotBut;
    public ImageView moreBut;
    public LinearLayout emotView;
    public LinearLayout moreView;
    public LinearLayout voiceView;
    private Button butSendMsg;
    public EditText etContent;
    public int butType = 0;
    /**
     * True while the list rests at its last row. New items are then scrolled into view; otherwise
     * bottomRollingBut is shown. The value is also handed to the adapter's addItem.
     */
    public boolean isScrollBottom = true;
    /**
     * Set when loadMessageView shows the input bar. The row-click handler changes the input hint
     * only when it is true.
     */
    public boolean isButView = false;
    /**
     * Camera output file. It is created just before the camera intent starts, then read in
     * onActivityResult and uploadPhotoImg, which deletes it after the upload finishes.
     */
    private File currentfile;
    /**
     * Guards loadEmotsData so the emoticon pages are built once, on the first tap of the emoticon
     * button.
     */
    private boolean isLoadEmot = false;
    /**
     * Item id being replied to, with 0 meaning no reply. Only postSendInteractionData sends it, as
     * reply_id. A row tap, a tap on the content area, or a successful interaction send resets it.
     */
    public int replyId = 0;

    public LinearLayout emotPageView;
    /**
     * emotPosition is the index of the dot currently highlighted, emotIndex is the page just
     * selected, and emotCount is the number of emoticon pages built.
     */
    public int emotPosition = 0, emotIndex = 0, emotCount = 0;
    /**
     * Used by reflection to turn a field name such as "qq_" plus a number into a drawable resource
     * id, both in loadEmotsGridView and in imageGetter.
     */
    private Class<R.mipmap> cls = R.mipmap.class;
    /**
     * Maps an inserted emoticon name to its file name. Only the first file seen for a name is
     * kept. getMessageContent reads it and then replaces it with an empty table.
     */
    private Hashtable emotsTab = new Hashtable();//表情文件对应表
    /**
     * One entry per inserted emoticon, in insertion order, so the same name can appear more than
     * once. onDeleteEmotImg looks at the last entry and getMessageContent clears the list.
     */
    private ArrayList<String> emotKey = new ArrayList<String>();

    /**
     * Reads the arguments, builds the list adapter and pull-to-refresh settings, wires the scroll
     * and click listeners, and shows or hides the input bar. The image loader it initialises must
     * already exist, because onCreate assigns it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.live_message_fragment, container,
                false);
        // Arguments must be set before the fragment is shown; the defaults passed below only cover
        // missing keys, not a missing bundle.
        Bundle bundle = getArguments();
        type = bundle.getInt("type", 1);
        liveid = bundle.getString("liveid");
        teacherid = bundle.getInt("teacherid");
        livestatus = bundle.getInt("livestatus");
        identity = bundle.getInt("identity");
        token = bundle.getString("token", "");
        userid = bundle.getInt("userid", 0);

        msgButView = ((LinearLayout) view
                .findViewById(R.id.ll_room_live_message_view));
        resource = getActivity().getBaseContext().getResources();
        csl = resource.getColorStateList(R.color.font_444444);

        listView = (PullToRefreshListView) view.findViewById(R.id.lv_live_room_message);
        // imageLoader is the singleton fetched in onCreate. Here it gets a default configuration
        // built from the view's context before any row asks it for an image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));

        // The adapter starts empty, and its convert callback sends every row to loadItemView, so
        // all row rendering happens inside this fragment.
        itemAdapter = new RoomItemAdapter<Map<String, Object>>(view.getContext(), new ArrayList<Map<String, Object>>(), type) {
            @Override
            public void convert(RoomItemHolder helper, Map<String, Object> item, int position) {
                loadItemView(helper, item, position);
            }
        };

        listView.setAdapter(itemAdapter);
        // Only pulling at the top of the list starts a load, which calls loadUpItemData. The mode
        // changes to DISABLED once the server reports no older items.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.getLoadingLayoutProxy(false, false).setPullLabel("下拉加载...");
        listView.getLoadingLayoutProxy(false, false).setRefreshingLabel("正在加载更多...");
        listView.getLoadingLayoutProxy(false, false).setReleaseLabel("松开加载...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadUpItemData();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        // When scrolling stops, the list counts as at the bottom only if its last
                        // visible position equals the count minus two. Reaching the bottom also
                        // hides the jump button; any other resting place makes new items show it
                        // instead.
                        if (listView.getRefreshableView().getLastVisiblePosition() == listView.getRefreshableView().getCount() - 2) {
                            isScrollBottom = true;
                            bottomRollingBut.setVisibility(View.GONE);
                        } else {
                            isScrollBottom = false;
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Looked up after the scroll listener is attached but before the method returns, so it
        // exists by the time any scroll or add event reaches it.
        bottomRollingBut = ((FrameLayout) view.findViewById(R.id.fl_msg_up_item_but));

        // Needs type, identity and livestatus from the arguments above, and must run before the
        // click listener below uses bottomRollingBut.
        loadMessageView();

        bottomRollingBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on an empty list. Otherwise it jumps to the end, hides the button,
                // and marks the list as at the bottom so later items scroll into view again.
                if (itemAdapter.getCount() > 0) {
                    listView.getRefreshableView().setSelection(listView.getRefreshableView().getBottom());
                    bottomRollingBut.setVisibility(View.GONE);
                    isScrollBottom = true;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap closes the keyboard and both panels and cancels any pending reply
                // target. The hint is reset only when the input bar is in use.
                hideSoftKeyboard();
                setViewImg();//表情键盘隐藏
                replyId = 0;
                if (isButView)//在互动的时候就提示互动起来吧...
                    etContent.setHint("互动起来吧...");
            }
        });
        return view;
    }

    /**
     * 设置登录相关信息
     * @param id 用户id
     * @param t 用户token
     * @param identify 用户身份
     */
    public void setUserInfo(int id, String t, int identify) {
        // The id and token are replaced on every call. The bar is rebuilt only when identity
        // differs; for example, with type 1, going from 0 to another value makes the bar appear.
        userid = id;
        token = t;
        if (identity != identify) {
            identity = identify;
            loadMessageView();
        }
    }


    /**
     * 加载上方数据
     */
    private void loadUpItemData() {
        // With no rows there is no "sn" to page back from, so the refresh ends at once without a
        // request.
        if (itemAdapter.getCount() <= 0) {
            listView.onRefreshComplete();
            itemAdapter.notifyDataSetChanged();
        } else {
            // Row 0 is the top row. Its "sn" is sent as the cursor, asking for up to 5 items
            // before it from the endpoint chosen by type.
            Map<String, Object> model = (Map) itemAdapter.getItem(0);
            if (model != null) {
                RequestParams params = new RequestParams();
                params.put("user_id", teacherid);
                params.put("live_id", liveid);
                params.put("sn", model.get("sn").toString());
                params.put("page_size", 5);
                String url = "";
                if (type == 1)
                    url = "https://api.example/live/up-opinion";
                else
                    url = "https://api.example/live/up-interaction";
                HttpClientHelper.get(url, params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                listView.onRefreshComplete();
                                String rdata = new String(bytes);
                                try {
                                    JSONObject jo = new JSONObject(rdata);
                                    // A non-zero status is handled as success; a zero status only
                                    // ends the refresh. A total_count of 0 or less turns pulling
                                    // off for the rest of the fragment's life.
                                    int states = Integer.parseInt(jo.getString("status"));
                                    if (states != 0) {
                                        JSONObject data = new JSONObject(jo.getString("data"));
                                        if (Integer.parseInt(data.getString("total_count")) <= 0) {
                                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                                        } else {
                                            // The list sits under "opinions" for type 1 and under
                                            // "interactions" for any other type, and is parsed
                                            // into maps by HttpUtils.getDataForJson.
                                            List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString((type == 1) ? "opinions" : "interactions"));
                                            loadUpAddItem(tmpList);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // On a failed request the spinner stops and the list is redrawn;
                                // no rows change.
                                listView.onRefreshComplete();
                                itemAdapter.notifyDataSetChanged();
                            }
                        });
            }
        }
    }

    /**
     * 将获取的上面的数据进行加载
     *
     * @param tmpList 加载数据到rootView
     */
    private void loadUpAddItem(List<Map<String, Object>> tmpList) {
        // Walks the fetched page from its last element to its first, passing each kept item to
        // addUpItem. For example, a page of 5 with 3 displayable types adds 3 rows and then
        // selects position 3.
        if (tmpList != null && tmpList.size() > 0) {
            int itemCount = 0;
            for (int i = tmpList.size() - 1; i >= 0; i--) {
                if (isMessageType(Integer.parseInt(tmpList.get(i).get("type").toString()))) {
                    itemAdapter.addUpItem(tmpList.get(i));
                    itemCount++;
                }
                // The sn is read for every element, filtered or not, so maxSn also reflects items
                // that never reach the list.
                int snId = Integer.parseInt(tmpList.get(i).get("sn").toString());
                if (snId > maxSn) {
                    maxSn = snId;
                }
            }
            // When nothing was kept, the adapter is not notified; the refresh spinner was already
            // stopped in onSuccess.
            if (itemCount > 0) {
                listView.onRefreshComplete();
                itemAdapter.notifyDataSetChanged();
                listView.getRefreshableView().setSelection(itemCount);
            }
        }
    }


    /**
     * 加载底部输入界面
     */
    private void loadMessageView() {
        // Type 1 hides the bar for identity 0 or livestatus 3; type 2 hides it only for livestatus
        // 3. For any other type the bar keeps its layout visibility and isButView is not set here.
        switch (type) {
            case 1://观点
                if (identity == 0 || livestatus == 3) {
                    ((LinearLayout) view.findViewById(R.id.ll_room_live_message_view)).setVisibility(LinearLayout.GONE);
                } else {
                    ((LinearLayout) view.findViewById(R.id.ll_room_live_message_view)).setVisibility(LinearLayout.VISIBLE);
                    isButView = true;
                }
                break;
            case 2:
                if (livestatus == 3) {//直播结束
                    ((LinearLayout) view.findViewById(R.id.ll_room_live_message_view)).setVisibility(LinearLayout.GONE);
                } else {
                    ((LinearLayout) view.findViewById(R.id.ll_room_live_message_view)).setVisibility(LinearLayout.VISIBLE);
                    isButView = true;
                }
                break;
        }
        // Input widgets are looked up and wired only when the bar is in use. Otherwise etContent,
        // emotBut and the panels stay null, which is why setViewImg and itemClickRepl check them
        // first.
        if (isButView) {
            loadSendMessageBut();
            loadMoreView();
        }
    }


    /**
     * 加载底部更多元素
     */
    private void loadMoreView() {
        ((LinearLayout) view.findViewById(R.id.ll_room_live_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo picker in single-pick mode, with 4 columns, no cropping and no
                // camera button inside the picker. Picked paths are read in onActivityResult under
                // request code 10607.
                new PickConfig.Builder(getActivity())
                        .isneedcrop(false)//否需要裁剪
                        .actionBarcolor(Color.parseColor("#f76408"))//修改actionbar背景色
                        .statusBarcolor(Color.parseColor("#00000000"))
                        .isneedcamera(false)//是否需要在内部显示拍照按钮
                        .isSqureCrop(false)//裁剪是否为正方形
                        .maxPickSize(0)
                        .spanCount(4)//列数
                        .pickMode(PickConfig.MODE_SINGLE_PICK)//单选
                        .build();
            }
        });

        ((LinearLayout) view.findViewById(R.id.ll_room_live_shooting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each shot gets a fresh timestamped file. The camera writes into it through
                // EXTRA_OUTPUT, and request code 2016 is matched when the result comes back.
                currentfile = getTempFile();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentfile));
                //0则表示低质量,值越大，质量越好
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                //请求照相码
                startActivityForResult(intent, 2016);
            }
        });
    }

    /**
     * 发送图片消息
     *
     * @param imgurl 上传后的图片地址
     */
    private void loadSendImgMessage(String imgurl) {
        // imgurl is the name the upload endpoint returned, appended to a fixed image prefix. The
        // resulting tag is sent through the same methods as typed text, so newline conversion
        // still applies.
        String html = "<img  src=\"http://img.example/" + imgurl + "\" />";
        switch (type) {
            case 1:
                postSendMessageData(html);
                break;
            case 2:
                postSendInteractionData(html);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result is used only when the result is OK and the output file exists with more
        // than 10 bytes, so a cancelled or empty capture uploads nothing.
        if (requestCode == 2016 && currentfile != null && currentfile.exists() && currentfile.length() > 10) {
            if (resultCode == Activity.RESULT_OK) {
                //上传图片
                uploadPhotoImg();
            }
        }

        if (requestCode == 10607 && resultCode == Activity.RESULT_OK) {
            // Every returned path is uploaded on its own, so choosing n files starts n uploads
            // and, if they succeed, sends n separate messages.
            ArrayList<String> paths = data.getStringArrayListExtra("data");
            if (paths != null && paths.size() > 0) {
                for (int i = 0; i < paths.size(); i++) {
                    uploadImg(paths.get(i));
                }
            }
        }
    }

    /**
     * Long toast centred on screen, used to report a failed image upload.
     */
    public void showToast(String content) {
        Toast toast = Toast.makeText(view.getContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 上传图片
     *
     * @param imgName 选中的图片地址
     */
    private void uploadImg(String imgName) {
        RequestParams params = new RequestParams();
        // Uploads a compressed copy of the picked file as "filedata", together with a token built
        // from userid and token. If the file cannot be attached, only a stack trace is printed and
        // the request is still sent.
        final File file = ImageCompress.setCompressImage(imgName);
        try {
            params.put("filedata", file);
            params.put("token", UserInfoUtils.createUserToken(userid, this.token));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        HttpClientHelper.post("https://api.example/upload/img", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // The compressed copy is deleted on both success and failure. A status of
                        // 0 shows the failure toast; any other status treats "data" as the stored
                        // image name and sends it as a message.
                        file.delete();
                        String rdata = new String(bytes);
                        try {
                            JSONObject jo = new JSONObject(rdata);
                            if (jo.getInt("status") == 0) {
                                showToast("发送图片失败");
                            } else {
                                loadSendImgMessage(jo.getString("data"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        file.delete();

                    }
                });
    }

    /**
     * 上传相机文件
     */
    private void uploadPhotoImg() {
        // Same upload flow as uploadImg, but it starts from the camera file and deletes both the
        // original and the compressed copy whatever the outcome.
        if (currentfile.exists() && currentfile.length() > 0) {
            RequestParams params = new RequestParams();
            final File file = ImageCompress.setCompressImage(currentfile);
            try {
                params.put("filedata", file);
                params.put("token", UserInfoUtils.createUserToken(userid, this.token));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            HttpClientHelper.post("https://api.example/upload/img", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            currentfile.delete();
                            file.delete();
                            String rdata = new String(bytes);
                            try {
                                JSONObject jo = new JSONObject(rdata);
                                if (jo.getInt("status") == 0) {
                                    showToast("发送图片失败");
                                } else {
                                    loadSendImgMessage(jo.getString("data"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            file.delete();
                            currentfile.delete();
                        }
                    });
        }
    }

    /**
     * Builds a file in the public DCIM directory named IMG_ plus the time down to the second, in
     * the form yyyyMMddHHmmss, plus .jpg. Two calls within the same second return the same path.
     */
    public File getTempFile() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        String str = format.format(date);
        return new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "IMG_" + str + ".jpg");
    }



    /**
     * 列表回复
     * @param rId 回复的条目id
     * @param name 回复对象昵称
     */
    private void itemClickRepl(int rId,String name){
        // Closes the panels, then does nothing if the input bar was never built. Otherwise it
        // stores the reply target, shows the nickname in the hint, focuses the field and opens the
        // keyboard.
        setViewImg();
        if (etContent == null)
            return;
        replyId = rId;
        etContent.setHint("回复:"+name);
        etContent.requestFocus();
        showSoftKeyboard();
    }

    /**
     * 加载发送按钮
     */
    private void loadSendMessageBut() {
        // Wires the input bar: the send button, emoticon and more toggles, the text field, and the
        // content area. It is called only from loadMessageView when the bar is in use.
        etContent = (EditText)view.findViewById(R.id.et_room_live_message_content);
        butSendMsg = (Button) view.findViewById(R.id.but_room_live_send_msg);
        butSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no user is logged in, LoginActivity is started with request code 40; this
                // fragment's onActivityResult takes no action for that code.
                if (userid <= 0) {
                    Intent intent = new Intent(view.getContext(), LoginActivity.class);
                    startActivityForResult(intent, 40);
                } else {
                    switch (type) {
                        case 1:
                            // The typed text first goes through getMessageContent, so emoticon
                            // names become img tags before the type-specific send method runs.
                            postSendMessageData(getMessageContent());
                            break;
                        case 2:
                            postSendInteractionData(getMessageContent());
                            break;
                    }
                }
            }
        });

        emotBut = ((ImageView) view.findViewById(R.id.iv_room_live_emot_but));
        moreBut = ((ImageView) view.findViewById(R.id.iv_room_live_plug_but));
        emotView = ((LinearLayout) view.findViewById(R.id.ll_room_live_emot));
        moreView = ((LinearLayout) view.findViewById(R.id.ll_room_live_plug_view));
        voiceView = ((LinearLayout) view.findViewById(R.id.ll_room_live_record_voice));

        emotBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap builds the emoticon pages. After that, the button toggles between
                // the emoticon panel and the keyboard, closing one before opening the other.
                if (!isLoadEmot)
                    loadEmotsData();
                if (emotView.getVisibility() == View.VISIBLE) {
                    setViewImg();
                    showSoftKeyboard();
                } else {
                    hideSoftKeyboard();//隐藏软键盘
                    onClickEmotBut();
                }
            }
        });

        moreBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the emoticon button, but for the panel holding the photo and
                // camera actions.
                if (moreView.getVisibility() == View.VISIBLE) {
                    setViewImg();
                    showSoftKeyboard();
                } else {
                    hideSoftKeyboard();//隐藏软键盘
                    onClickMoreBut();
                }
            }
        });

        etContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping or focusing the text field closes the emoticon and more panels and
                // resets their icons.
                setViewImg();
            }
        });

        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setViewImg();
            }
        });

        ((LinearLayout) view.findViewById(R.id.live_message_view_content))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the content area closes the keyboard and panels, drops any
                        // reply target, and restores the default hint.
                        hideSoftKeyboard();
                        setViewImg();//表情键盘隐藏
                        replyId = 0;
                        etContent.setHint("互动起来吧... ...");
                    }
                });

        etContent.requestFocus();
        // Type 2 hides the more button, so the photo and camera actions are only reachable for
        // type 1.
        switch (type) {
            case 1:
                break;
            case 2:
                moreBut.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 加载表情实体
     *
     * @param data 一页表情数据
     */
    private NoScroolGridView loadEmotsGridView(ArrayList<Map<String, String>> data) {
        // Builds one emoticon page as a 7-column grid of 24dp icons with 10dp spacing. Each cell
        // is bound through onSetImageView below.
        NoScroolGridView gridView = new NoScroolGridView(view.getContext());
        gridView.setNumColumns(7);//表情固定为7列
        gridView.setVerticalSpacing(DisplayUtil.dip2px(view.getContext(), 10));//竖着间距
        gridView.setHorizontalSpacing(DisplayUtil.dip2px(view.getContext(), 10));//横着间距
        LinearLayout.LayoutParams gridPar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setPadding(0, DisplayUtil.dip2px(view.getContext(), 23), 0, DisplayUtil.dip2px(view.getContext(), 15));
        gridView.setLayoutParams(gridPar);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new ImagerEmotsAdapter(view.getContext(), data) {
            public AbsListView.LayoutParams viewpar = new AbsListView.LayoutParams(DisplayUtil.dip2px(view.getContext(), 24), DisplayUtil.dip2px(view.getContext(), 24));

            @Override
            public void onSetImageView(ImageView imageView, Map<String, String> item, int position) {
                try {
                    final String name = item.get("name").toString();
                    final String valueCode = item.get("value").toString();
                    // The file extension is stripped and the drawable field is looked up by
                    // reflection. For example, value "12.gif" resolves field "qq_12", while the
                    // delete entry's value "delete_emot" is used as it stands. If no field
                    // matches, a stack trace is printed and the cell gets no image or click
                    // handler.
                    String value = valueCode.replace(".gif", "").replace(".jpg", "").replace(".png", "");
                    int id = cls.getDeclaredField((name == "删除") ? value : "qq_" + value).getInt(null);
                    imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(viewpar);
                    imageView.setImageResource(id);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The delete entry removes text from the end of the field; any other
                            // cell inserts its emoticon name.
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


    /***
     * 点击表情
     *
     * @param name 表情名
     * @param img  表情对应文件名
     */
    public void onClickEmotImg(String name, String img) {
        // Appends the name in brackets and moves the cursor to the end. For example, text "hi"
        // plus name "abc" gives "hi[abc]" with the cursor at 7. The name is recorded so it can be
        // converted or deleted later.
        String content = etContent.getText().toString() + "[" + name + "]";
        etContent.setText(content);
        etContent.setSelection(content.length());
        etContent.requestFocus();
        emotKey.add(name);
        if (emotsTab.get(name) == null)
            emotsTab.put(name, img);
    }

    /**
     * 移除一个表情
     */
    public void onDeleteEmotImg() {
        // When the text ends with the last inserted emoticon in brackets, the whole bracket is
        // removed in one step. For example, "hi[abc]" with last key "abc" checks the final 5
        // characters, becomes "hi", and the cursor lands at 2.
        String etText = etContent.getText().toString();
        if (etText != null && !etText.isEmpty()) {
            String content = etText;
            if (emotKey != null && emotKey.size() > 0) {
                String key = emotKey.get(emotKey.size() - 1);
                String emKey = "[" + key + "]";
                String contentKey = content.length() >= emKey.length() ? content.substring(content.length() - emKey.length()) : "";
                if (contentKey != null && contentKey.length() > 0 && contentKey.equals(emKey)) {
                    etContent.setText(content.substring(0, content.length() - emKey.length()));//移除最后一个表情键
                    emotKey.remove(emotKey.size() - 1);
                    etContent.requestFocus();
                    etContent.setSelection(content.length() - emKey.length());
                    return;
                }
            }
            // Otherwise a single character is dropped, for example "hi!" becomes "hi". Empty text
            // is left unchanged by the check above.
            etContent.setText(content.substring(0, content.length() - 1));
            etContent.setSelection(content.length() - 1);
            etContent.requestFocus();
        }
    }

    private void loadEmotsData() {//加载表情数据
        ArrayList<NoScroolGridView> grids = new ArrayList<NoScroolGridView>();
        QqEmots emots = new QqEmots();
        // The count uses integer division before ceil. For example, 45 emoticons gives 2, and the
        // loop then requests pages 1 to 3 of 20 each; empty pages are skipped.
        int count = (int) Math.ceil(emots.getCount() / 20);
        for (int i = 0; i <= count; i++) {//分页
            ArrayList<Map<String, String>> list = emots.getPageData(i + 1, 20);
            if (list != null && list.size() > 0) {
                // Every non-empty page gets the delete entry appended, so a full page has 21
                // cells, which fills 3 rows of 7.
                list.add(list.size(), emots.setData("删除", "delete_emot"));//每页最后添加删除键
                grids.add(loadEmotsGridView(list));
            }
        }
        if (grids != null && grids.size() > 0) {
            emotCount = grids.size();
            ViewPager vp = (ViewPager) view.findViewById(R.id.vp_emot_pageview);
            vp.setAdapter(new GridViewPagerAdapter(grids));
            vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    // The modulo keeps the index within the number of dots. The old dot is reset
                    // before the new one is highlighted, and emotPosition then tracks the new
                    // page.
                    emotIndex = i % emotCount;
                    emotPageView.getChildAt(emotPosition).setBackgroundResource(R.drawable.dot_normal);
                    emotPageView.getChildAt(emotIndex).setBackgroundResource(R.drawable.dot_focused);
                    emotPosition = emotIndex;
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // The offscreen limit is set to the page count, which keeps every emoticon page built
            // while the pager scrolls.
            vp.setOffscreenPageLimit(emotCount);
            // The dots are added after the page listener is set. emotPageView, which that listener
            // uses, is assigned here before any page change can happen.
            loadEmotPageView();
        }
        // The flag is set even when no page was built, so a later tap does not try again.
        isLoadEmot = true;
    }

    /*
    点击表情
     */
    public void onClickEmotBut() {
        // setViewImg runs first so only one panel is open at a time, then the emoticon panel is
        // shown and its button icon is swapped.
        setViewImg();
        emotView.setVisibility(View.VISIBLE);
        emotBut.setImageResource(R.mipmap.input_icon_04);
    }


    /*
    点击其他
     */
    public void onClickMoreBut() {
        // Same sequence as onClickEmotBut, applied to the more panel and its button.
        setViewImg();
        moreView.setVisibility(View.VISIBLE);
        moreBut.setImageResource(R.mipmap.input_icon_04);
    }

    /*
    设置表情层
     */
    public void setViewImg() {
        // The panels and buttons exist only after loadSendMessageBut, so the null check lets row
        // and background taps call this safely even when the input bar is hidden.
        if (emotBut != null) {
            emotBut.setImageResource(R.mipmap.input_icon_05);
            moreBut.setImageResource(R.mipmap.input_icon_03);
            emotView.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);
            voiceView.setVisibility(View.GONE);
        }
    }


    /**
     * 解析内容表情
     *
     * @return 表情替换为图片标签后的内容
     */
    public String getMessageContent() {
        // Each recorded name in brackets is replaced by an img tag built from the file stored for
        // it. For example, "ok[abc]" with abc mapped to "7.gif" becomes "ok" followed by an img
        // tag whose src ends in 7.gif. Both the table and the key list are cleared here, before
        // the send result is known.
        String content = etContent.getText().toString();
        if (emotKey != null && emotKey.size() > 0) {
            for (int i = 0; i < emotKey.size(); i++) {
                String img = emotsTab.get(emotKey.get(i).toString()).toString();
                String imgCode = "<img src=\"http://static.example/emot/qq/" + img + "\" />";
                String rname = "\\[" + emotKey.get(i).toString() + "\\]";
                content = content.replaceAll(rname, imgCode);
            }
            emotKey.clear();
            emotsTab = new Hashtable();
        }
        return content;
    }

    /**
     * 发送观点
     *
     * @param content 发送内容
     */
    public void postSendMessageData(String content) {
        // Empty text is not sent. Newlines become br tags, and the message goes to teacherid. A
        // non-zero status clears the field; a failed request is only logged.
        if (content != null && !content.isEmpty()) {
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userid, this.token));
            params.put("content", regularContent(content));
            params.put("target_id", teacherid);
            HttpClientHelper.post("https://api.example/live/send-opinion", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                JSONObject jo = new JSONObject(new String(bytes));
                                int states = Integer.parseInt(jo.getString("status"));
                                if (states == 0) {

                                } else {
                                    etContent.setText("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            Log.d("LiveRoom", i + " -- I---" + throwable.getMessage());
                        }
                    });
        }
    }

    /**
     * Drops the reply target and restores the default hint after a successful interaction send.
     */
    private void setSendContentView(){
        replyId = 0;
        etContent.setHint("互动起来吧... ...");
    }

    /**
     * 正则换行
     *
     * @param content 原内容
     * @return 换行替换为<br/>后的内容
     */
    private String regularContent(String content) {
        // For example, "a\nb" becomes "a<br/>b", which loadContentView later turns back into a
        // line break.
        return content.replaceAll("\\n", "<br/>");
    }

    /**
     * 发送互动
     */
    public void postSendInteractionData(String content) {
        // Works like postSendMessageData but also sends replyId. On a non-zero status it clears
        // the reply state as well as the text field.
        if (content != null && !content.isEmpty()) {
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userid, this.token));
            params.put("content", regularContent(content));
            params.put("target_id", teacherid);
            params.put("reply_id", replyId);
            HttpClientHelper.post("https://api.example/live/send-interaction", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                JSONObject jo = new JSONObject(new String(bytes));
                                int states = Integer.parseInt(jo.getString("status"));
                                if (states == 0) {
                                } else {
                                    setSendContentView();
                                    etContent.setText("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            Log.d("LiveRoom", i + " -1- I---" + throwable.getMessage() + "--" + (bytes != null ? new String(bytes) : ""));
                        }
                    });
        }
    }


    /**
     * 加载初始化获取数据
     *
     * @param helper   容器
     * @param item     实体
     * @param position 索引
     */
    private void loadItemView(RoomItemHolder helper, Map<String, Object> item, int position) {
        // The item's "data" value is parsed as a JSON string. Types 1 to 3 share the gift renderer
        // with different fallback images, 21 and 40 have their own renderers, and any other type
        // leaves the row as the adapter created it.
        try {
            JSONObject data = new JSONObject(item.get("data").toString());

            switch (Integer.parseInt(item.get("type").toString())) {
                case 1://礼物
                    loadGiftItem(helper, item, data, position,"");
                    break;
                case 2://红包
                    loadGiftItem(helper, item, data, position,"red_packet.png");
                    break;
                case 3://抓财神
                    loadGiftItem(helper, item, data, position,"money_grandpa.png");
                    break;
                case 21://观点
                    loadMessageItem(helper, item, data, position);
                    break;
                case 40://互动
                    loadInteractionItem(helper, item, data, position);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载互动实体
     *
     * @param helper   容器
     * @param item     实体
     * @param data     信息
     * @param position 索引
     */
    private void loadInteractionItem(RoomItemHolder helper, Map<String, Object> item, JSONObject data, int position) {
        // Both containers are emptied first, so binding the same holder again does not stack views
        // from an earlier item, and the quoted block is hidden until a non-null "original" is
        // found.
        ImageView imgHade = ((ImageView) helper.getView(R.id.iv_room_live_msg_head));//头像
        LinearLayout layout = (LinearLayout) helper.getView(R.id.ll_room_live_content);//内容层
        LinearLayout view = (LinearLayout) helper.getView(R.id.ll_room_interaction_view);//互动条目层
        LinearLayout layoutOrigin = (LinearLayout) helper.getView(R.id.ll_room_live_reply_content);//引用内容层
        layoutOrigin.removeAllViews();
        layout.removeAllViews();
        layoutOrigin.setVisibility(View.GONE);
        try {
            // id and name are final so the click handler can pass them to itemClickRepl, which
            // marks this item as the reply target.
            final int id = Integer.parseInt(item.get("item_id").toString());
            final String name = data.getString("nickname");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickRepl(id,name);
                }
            });

            imageLoader.displayImage("https://img.example/" + data.getString("head_img"), imgHade, options);
            helper.setText(R.id.tv_room_live_msg_tiem, DateTimeUtils.getStandardDate(data.getString("created_at")));
            helper.setText(R.id.tv_room_live_inter_nicname, data.getString("nickname"));
            loadContentView(layout, data.getString("content"));

            // A reply shows the quoted author and text as "nickname:content", rendered by the same
            // parser as the main content.
            if (!data.isNull("original")) {
                JSONObject originalData = data.getJSONObject("original");
                layoutOrigin.setVisibility(View.VISIBLE);
                loadContentView(layoutOrigin, originalData.getString("nickname") + ":" + originalData.getString("content"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载消息实体
     *
     * @param helper   容器
     * @param item     实体
     * @param data     信息
     * @param position 索引
     */
    private void loadMessageItem(RoomItemHolder helper, Map<String, Object> item, JSONObject data, int position) {
        // Same as loadInteractionItem but without nickname, reply click or quoted block: just the
        // head, the time and the parsed content.
        ImageView imgHade = ((ImageView) helper.getView(R.id.iv_room_live_msg_head));
        LinearLayout layout = (LinearLayout) helper.getView(R.id.ll_room_live_content);
        layout.removeAllViews();
        try {
            imageLoader.displayImage("https://img.example/" + data.getString("head_img"), imgHade, options);
            helper.setText(R.id.tv_room_live_msg_tiem, DateTimeUtils.getStandardDate(data.getString("created_at")));
            loadContentView(layout, data.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 加载礼物实体
     *
     * @param helper   容器
     * @param item     实体
     * @param data     信息
     * @param position 索引
     */
    private void loadGiftItem(RoomItemHolder helper, Map<String, Object> item, JSONObject data, int position,String degImgUrl) {
        // Uses a fixed head image and builds three views: a coloured "sender gave seller" line,
        // the gift name with a 10px top margin, and the gift picture. The seller object is itself
        // parsed from a JSON string field.
        ImageView imgHade = ((ImageView) helper.getView(R.id.iv_room_live_msg_head));
        imgHade.setImageResource(R.mipmap.live_guandian_23);
        LinearLayout layout = (LinearLayout) helper.getView(R.id.ll_room_live_content);
        layout.removeAllViews();
        try {
            JSONObject seller = new JSONObject(data.getString("seller"));
            if (seller != null) {
                String name = "<font  color='#127eab' >" + data.getString("nickname") + "</font>给<font  color='#127eab' >" + seller.getString("nickname") + "</font>送";
                Spanned text = Html.fromHtml(name);
                layout.addView(addTextView(text));
                helper.setText(R.id.tv_room_live_msg_tiem, DateTimeUtils.getStandardDate(data.getString("created_at")));
                layout.addView(addTextView("礼物：" + data.getString("item_name"),10));
                String imgUrl = data.getString("item_img");
                // An empty "item_img" falls back to the per-type default, which is empty for type
                // 1.
                if(imgUrl.isEmpty())
                    imgUrl = degImgUrl;
                layout.addView(addImageView(imgUrl));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载ImageView
     *
     * @param imgUrl 礼物图片文件名
     * @return 图片控件
     */
    private ImageView addImageView(String imgUrl) {
        // The LayoutParams are in pixels, so the picture is 140 by 140 px on every screen. The
        // file name is appended to a fixed gift-image prefix.
        ImageView image = new ImageView(view.getContext());
        image.setLayoutParams(new android.view.ViewGroup.LayoutParams(140, 140));
        imageLoader.displayImage("http://static.example/gift/" + imgUrl, image, optionsImg);
        return image;
    }

    /**
     * 加载TextView
     *
     * @param content 文本
     * @return 文本控件
     */
    private TextView addTextView(String content) {
        // All three overloads use 15sp text in csl. This one and the Spanned overload add no
        // layout params; the int overload adds a top margin in pixels.
        TextView textView = new TextView(view.getContext());
        textView.setTextSize(15);
        textView.setTextColor(csl);
        textView.setText(content);
        return textView;
    }

    /**
     * 加载TextView
     *
     * @param content 文本
     * @return 文本控件
     */
    private TextView addTextView(String content, int heightTop) {
        TextView textView = new TextView(view.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, heightTop, 0, 0);
        textView.setLayoutParams(params);
        textView.setTextSize(15);
        textView.setTextColor(csl);
        textView.setText(content);
        return textView;
    }

    /**
     * 加载TextView
     *
     * @param content 文本
     * @return 文本控件
     */
    private TextView addTextView(Spanned content) {
        TextView textView = new TextView(view.getContext());
        textView.setTextSize(15);
        textView.setTextColor(csl);
        textView.setText(content);
        return textView;
    }

    /**
     * 添加list内容
     *
     * @param datas 新数据
     */
    public void addItems(List<Map<String, Object>> datas) {
        // Rows are appended in the order received, and only types accepted by isMessageType are
        // added, while every element's sn still updates maxSn. This method touches views directly,
        // which Android allows only on the main thread.
        if (datas != null && datas.size() > 0) {
            int itemCount = 0;
            for (int i = 0; i < datas.size(); i++) {
                if (isMessageType(Integer.parseInt(datas.get(i).get("type").toString()))) {
                    if (datas.get(i) != null && itemAdapter != null) {
                        itemAdapter.addItem(datas.get(i), isScrollBottom);
                        itemCount++;
                    }
                }
                int snId = Integer.parseInt(datas.get(i).get("sn").toString());
                if (snId > maxSn) {
                    maxSn = snId;
                }
            }
            if (itemCount > 0) {
                itemAdapter.notifyDataSetChanged();
                // When at the bottom, the list jumps to its end; otherwise the jump button appears
                // so the reader's position is kept.
                if (isScrollBottom) {
                    listView.getRefreshableView().setSelection(listView.getBottom());
                } else {
                    bottomRollingBut.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 判断是否是消息数据
     *
     * @param type 数据类型
     * @return 是否显示在消息列表中
     */
    private boolean isMessageType(int type) {
        // Accepts exactly the five codes that loadItemView renders, so the filter and the renderer
        // agree.
        return type == 1 || type == 2 || type == 3 || type == 21 || type == 40;
    }

    /**
     * 添加一个实体
     *
     * @param data 新数据
     */
    public void addItem(final Map<String, Object> data) {
        // maxSn is updated right away, but the adapter change is posted to the list's thread
        // through View.post, so this method can be called from a callback thread.
        if (data != null) {
            int snId = Integer.parseInt(data.get("sn").toString());
            if (snId > maxSn) {
                maxSn = snId;
            }
            if (isMessageType(Integer.parseInt(data.get("type").toString()))) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        itemAdapter.addItem(data, isScrollBottom);
                        itemAdapter.notifyDataSetChanged();
                        if (isScrollBottom) {
                            listView.getRefreshableView().setSelection(listView.getBottom());
                        } else {
                            bottomRollingBut.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }
    }

    /**
     * Highest sn recorded by any of the three add paths; 0 until an item arrives.
     */
    public int getMaxSn() {
        return maxSn;
    }

    /**
     * Fetches the ImageLoader singleton and builds both display options; both cache in memory and
     * on disk and show a placeholder while loading. This runs before onCreateView, which relies on
     * imageLoader being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225) //设置图片下载期间显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                          //设置下载的图片是否缓存在SD卡中
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        optionsImg = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.live_gift_img_n) //设置图片下载期间显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                          //设置下载的图片是否缓存在SD卡中
                .build();
    }

    /**
     * 加载解析后的内容
     *
     * @param layout  内容层
     * @param content 原始html内容
     */
    public void loadContentView(LinearLayout layout, String content) {
        // Turns stored HTML into views in stages. Line breaks, images, six-digit stock spans,
        // colour spans and links are swapped for placeholder keys; every other tag is stripped;
        // the keys are then restored as simpler HTML for Html.fromHtml. Non-emoticon images are
        // collected into a grid shown below the text.
        String regularText = content;
        // The three br spellings become a placeholder so the tag stripping below keeps the line
        // breaks; they come back as br at the end.
        regularText = regularText.replaceAll("(<br\\s+\\/>|<br\\/>|<br>)", "@#Br#@");
        // Each img tag whose src ends in jpg, gif, png or jpeg is replaced by a numbered key. The
        // returned map holds the tags under those keys, and "content" is removed so only image
        // entries are left to loop over.
        Map<String, String> imgMap = regularContent(regularText, "<img.*?src=[\\\"']([^\\\"]+)(\\.jpg|\\.gif|\\.png|\\.jpeg)[\\\"'].*?>", "@#ImgCode#@");
        String regularText1 = imgMap.get("content");
        imgMap.remove("content");
        // Spans whose data attribute holds six digits are captured whole; their inner text is
        // later shown in a fixed colour.
        Map<String, String> stockMap = regularContent(regularText1, "<span[^>]+?data=[\\\"']?([0-9]{6})[\\\"']?[^>]*>([^<]+)</span>", "@#StockCode#@");
        String regularText2 = stockMap.get("content");
        stockMap.remove("content");
        Map<String, String> colorMap = regularContent(regularText2, "<\\s*span\\s+style=[\\\"']color:(.*?)[\\\"'].*?>(.*?)<\\/span>", "@#ColorCode#@");
        String regularText3 = colorMap.get("content");
        colorMap.remove("content");
        Map<String, String> acodeMap = regularContent(regularText3, "<\\s*a\\s+href=[\\\"|'](.*?)[\\\"|'].*?>(.*?)<\\/a>", "@#ACode#@");
        String regularText4 = acodeMap.get("content");
        acodeMap.remove("content");

        List<String> imgList = new ArrayList<String>();

        // Any tag left over is removed. The placeholder keys contain no angle brackets, so they
        // survive this step.
        regularText4 = regularText4.replaceAll("<[^>]+>", "");

        // Link keys are swapped back for the full original anchor tag, so Html.fromHtml still sees
        // the link.
        if (acodeMap != null && acodeMap.size() > 0) {
            for (Map.Entry<String, String> entry : acodeMap.entrySet()) {
                regularText4 = regularText4.replace(entry.getKey(), entry.getValue());
            }
        }

        // When regularColor finds a hex colour, the span becomes a font tag around its tag-free
        // text; without one, only the plain text is kept.
        if (colorMap != null && colorMap.size() > 0) {
            for (Map.Entry<String, String> entry : colorMap.entrySet()) {
                String color = regularColor(entry.getValue());
                if (color != null && !color.isEmpty()){
                    regularText4 = regularText4.replace(entry.getKey(), "<font  color='" + color + "' >" + entry.getValue().replaceAll("<[^>]+>", "") + "</font>");

                }
                else
                    regularText4 = regularText4.replace(entry.getKey(), entry.getValue().replaceAll("<[^>]+>", ""));
            }
        }
        if (stockMap != null && stockMap.size() > 0) {
            for (Map.Entry<String, String> entry : stockMap.entrySet()) {
                regularText4 = regularText4.replace(entry.getKey(), "<font  color='#127eab' >" + entry.getValue().replaceAll("<[^>]+>", "") + "</font>");

            }
        }
        // Images from the emoticon path are restored as img tags for imageGetter to draw. Any
        // other image key is removed from the text and its matched tag text is added to imgList
        // for the grid.
        if (imgMap != null && imgMap.size() > 0) {
            for (Map.Entry<String, String> entry : imgMap.entrySet()) {
                if (entry.getValue().indexOf("http://static.example/emot") >= 0) {
                    if (entry.getValue().indexOf("curse.gif") >= 0 || entry.getValue().indexOf("cry.gif") >= 0 || entry.getValue().indexOf("smile.gif") >= 0) {
                        regularText4 = regularText4.replaceAll(entry.getValue(), "");
                    } else
                        regularText4 = regularText4.replaceAll(entry.getKey(), entry.getValue());
                } else {
                    regularText4 = regularText4.replaceAll(entry.getKey(), "");
                    imgList.add(entry.getValue());
                }
            }
        }

        // A second pass runs when an image key is still in the text. The first pass replaces three
        // named emoticon files by tag text rather than by key, so their keys can remain; this pass
        // removes or restores every image key.
        if (regularText4.indexOf("@#ImgCode#@") >= 0 && imgMap != null && imgMap.size() > 0) {
            for (Map.Entry<String, String> entryImg : imgMap.entrySet()) {
                if (entryImg.getValue().indexOf("http://static.example/emot") >= 0) {
                    if (entryImg.getValue().indexOf("curse.gif") >= 0 || entryImg.getValue().indexOf("cry.gif") >= 0 || entryImg.getValue().indexOf("smile.gif") >= 0) {
                        regularText4 = regularText4.replaceAll(entryImg.getKey(), "");
                    } else
                        regularText4 = regularText4.replaceAll(entryImg.getKey(), entryImg.getValue());

                } else {
                    regularText4 = regularText4.replaceAll(entryImg.getKey(), "");
                }
            }
        }

        regularText4 = regularText4.replaceAll("@#Br#@", "<br>");
        // imageGetter supplies drawables for emoticon img tags. When the resulting text is empty,
        // no TextView is added, so an image-only message shows just the grid.
        Spanned text = Html.fromHtml(regularText4, imageGetter, null);

        if (text.length() != 0) {
            layout.addView(addTextView(text));
        }

        if (imgList != null && imgList.size() > 0) {
            layout.addView(loadGridView(imgList));
        }
    }

    /**
     * 加载图片列表
     *
     * @param imgUrls 图片地址
     * @return 图片网格
     */
    private NoScroolGridView loadGridView(List<String> imgUrls) {
        // Builds a 4-column grid of 50dp image cells. Tapping a cell opens LivePictureActivity
        // with the cell's string passed as "src".
        NoScroolGridView gridView = new NoScroolGridView(view.getContext());
        gridView.setNumColumns(4);//图片固定为4列
        gridView.setMinimumHeight(DisplayUtil.dip2px(view.getContext(), 50));
        gridView.setVerticalSpacing(DisplayUtil.dip2px(view.getContext(), 10));
        gridView.setHorizontalSpacing(DisplayUtil.dip2px(view.getContext(), 10));
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        gridView.setAdapter(new ImagerAdapter(view.getContext(), imgUrls) {
            @Override
            public void setImageViewData(int position, String url, ImageView imageView) {
                final String urlImg = url;
                imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(view.getContext(), 50), DisplayUtil.dip2px(view.getContext(), 50)));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(view.getContext(), LivePictureActivity.class);
                        intent.putExtra("src", urlImg);
                        startActivity(intent);
                    }
                });
            }
        });
        return gridView;
    }

    /**
     * 解析颜色文件
     *
     * @param content 含style的内容
     * @return 颜色值，没有则为null
     */
    private String regularColor(String content) {
        // Returns the colour with its prefix removed. For example, a span containing color:#ff0000
        // gives "#ff0000"; with no hex colour the result is null, and the caller then keeps plain
        // text.
        Matcher matcher = Pattern.compile("(color:)\\#[a-zA-Z0-9]+").matcher(content);
        if (matcher.find()) {
            return matcher.group(0).replace("color:", "");
        }
        return null;
    }

    /**
     * 解析表情代码
     *
     * @param emot 表情图片地址
     * @return 表情编号，没有则为null
     */
    private String regularEmot(String emot) {
        // The dot in the pattern matches any character. A source ending in "/12.gif" gives "12",
        // and a source with no number before gif gives null.
        Matcher matcher = Pattern.compile("[0-9]+.gif").matcher(emot);
        if (matcher.find()) {
            return matcher.group(0).replace(".gif", "");
        }
        return null;
    }

    /**
     * 正文通用过滤
     *
     * @param content 原内容
     * @param reg     匹配正则
     * @param keyName 占位键前缀
     * @return 占位键对应的原文，以及键"content"下替换后的内容
     */
    public Map<String, String> regularContent(String content, String reg, String keyName) {
        // Each match is stored under keyName plus a running index and '#' and replaced in the text
        // by that key. For example, "a<img src='x.png'>b" with "@#ImgCode#@" yields content
        // "a@#ImgCode#@0#b" and maps "@#ImgCode#@0#" to the whole tag. "content" is a reserved key
        // for the rewritten text, and an empty keyName deletes the matches instead.
        Map<String, String> data = new HashMap<String, String>();
        int i = 0;
        Matcher matcher = Pattern.compile(reg).matcher(content);
        while (matcher.find()) {
            // The matcher keeps scanning the original string, so replacing text in content does
            // not shift later matches. Identical tags therefore all become the first key, and
            // later keys are stored but no longer appear in content.
            if (matcher.groupCount() > 0) {
                data.put(keyName + i + "#", matcher.group(0));
                if (keyName.isEmpty())
                    content = content.replace(matcher.group(0), "");
                else
                    content = content.replace(matcher.group(0), keyName + i + "#");
                i++;
            }
        }
        data.put("content", content);
        return data;
    }

    /**
     * Resolves the number found by regularEmot to the drawable field "qq_" plus that number and
     * sizes it to 24dp. Any other source, or a failed lookup, returns null.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            try {
                String start = regularEmot(source);
                if (start != null) {
                    int id = cls.getDeclaredField("qq_" + start).getInt(null);
                    Drawable drawable = getResources().getDrawable(id);
                    drawable.setBounds(0, 0, DisplayUtil.dip2px(view.getContext(), 24), DisplayUtil.dip2px(view.getContext(), 24));
                    return drawable;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * 加载表情分页下的样式
     */
    private void loadEmotPageView() {
        // Adds one dot per emoticon page, with the first dot highlighted, matching the starting
        // emotPosition of 0.
        emotPageView = (LinearLayout) view.findViewById(R.id.vp_emot_page_index);
        for (int i = 0; i < emotCount; i++) {
            if (i == 0) {
                emotPageView.addView(setDaoHangText(R.drawable.dot_focused));
            } else {
                emotPageView.addView(setDaoHangText(R.drawable.dot_normal));
            }
        }
    }

    /**
     * 设置引导图片
     */
    private View setDaoHangText(int id) {
        // One 8dp square dot with 5px margins on every side and the given background.
        View text = new View(view.getContext());
        LinearLayout.LayoutParams Viewpar = new LinearLayout.LayoutParams(
                DisplayUtil.dip2px(view.getContext(), 8), DisplayUtil.dip2px(view.getContext(), 8));
        Viewpar.setMargins(5, 5, 5, 5);
        text.setLayoutParams(Viewpar);
        text.setBackgroundResource(id);
        return text;
    }


    /**
     * 隐藏软键盘
     */
    public void hideSoftKeyboard() {
        // Hides the keyboard using the window token of whichever view in the activity has focus,
        // and does nothing when no view has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 显示软键盘
     */
    public void showSoftKeyboard() {
        // Forces the keyboard open for the message field, whether or not the field already has
        // focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(etContent, InputMethodManager.SHOW_FORCED);
    }
}
