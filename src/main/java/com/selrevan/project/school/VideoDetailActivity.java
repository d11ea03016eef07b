/*
 * Shows one course's videos: a player at the top and a paged list of the course's periods below
 * it, filled from a server request. onCreate reads the course id, an optional video URL, title and
 * vod id from the intent, builds the views and listeners, then creates a LoadNetwork whose
 * onLoadData fetches page 1 and sizes the video area. The video is chosen in one of three ways: a
 * passed-in URL, a second request by vod_id, or the first period of type "1" once the list
 * arrives. mSeekPosition carries the playback position across pause, resume and saved state, and
 * headMap, the fetched course map, feeds the title area and the ask, follow and live-room buttons.
 */
package com.selrevan.project.school;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UniversalVideoView.VideoViewCallback so the player reports full-screen changes,
 * start, pause and buffering, and its back button, to this activity.
 */
public class VideoDetailActivity extends MyAppCompatActivity implements UniversalVideoView.VideoViewCallback {

    private static final String TAG = "VideoDetailActivity";

    View mBottomLayout;    //选择层
    UniversalVideoView mVideoView;    //视图层
    UniversalMediaController mMediaController;    //控制条
    View mVideoLayout;

    /**
     * Normal (not full-screen) height of the video area, computed from its width in
     * setVideoAreaSize and reused by onScaleChange when leaving full screen; it is 0 until that
     * runs.
     */
    private int cachedHeight;
    private boolean isFullscreen;

    /**
     * Playback position in milliseconds. onPause sets it only while a video is playing,
     * onRestoreInstanceState restores it, and a list click on a different video resets it to 0.
     */
    private int mSeekPosition;
    private static final String SEEK_POSITION_KEY = "SEEK_POSITION_KEY";    //记录点


    private String course_id;    //课程id
    /**
     * Stays null when the intent has no URL; setVideoAreaSize and the list response use that null
     * to decide where the video comes from.
     */
    private String video_url = null;    //视频地址
    private String video_title; //视频课程标题
    /**
     * A null vod_id and the value "0" are both treated as no vod id everywhere below.
     */
    private String vod_id;    //视频自己的id
    private TextView titleTextView;
    private TextView authorTextView;
    private TextView clickCountTextView;
    private ExpandableTextView expTv;

    private ImageView pageBtn1;
    private ImageView pageBtn2;
    private ImageView pageBtn3;
    private ImageView pageBtn4;

    private ListView listView;
    private TextView pageCountTextView;
    private CommonAdapter adapter;
    private List<Map<String, Object>> dataList;
    /**
     * Total number of periods reported by the server; allPage is derived from it with a page size
     * of 10.
     */
    private int count;
    private int currentPage;
    private int allPage;
    /**
     * Row view highlighted by the last list click, kept so the next click can turn it white again.
     */
    private View curSelItem = null;
    private ImageView videoPicture;
    /**
     * Course fields from the last successful list response plus clickCount; null until then, which
     * is why the ask, follow and live-room buttons return early.
     */
    private Map<String, Object> headMap;
    private ViewHolder selectedItem;

    //网络加载错误
    public LoadNetwork loadNetwork;
    /**
     * Set once any request succeeds; from then on failures show a retry view instead of the
     * LoadNetwork failure screen.
     */
    public boolean isNetworkTong = false;//网络是否连接成功
    public RefreshDataView refreshDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        // Any extra missing from the intent is read as null.
        course_id = getIntent().getStringExtra("courseid");
        video_url = getIntent().getStringExtra("video_url");
        video_title = getIntent().getStringExtra("video_title");
        vod_id = getIntent().getStringExtra("vod_id");

        // Views must be found before setClickEvent attaches listeners to them, and the adapter
        // must exist before the list response fills dataList.
        initView();
        setClickEvent();
        loadNetwork();
    }

    //加载网络
    public void loadNetwork() {
        // Removes the previous overlay so repeated calls do not stack one LoadNetwork view on
        // another.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(VideoDetailActivity.this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Page size "10" must match the divide by 10 in bangdingVideoInfoData and the
                // page-button requests.
                loadVideoDetail("1", "10");
                setVideoAreaSize();
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    private void initView() {

        mVideoLayout = findViewById(R.id.video_layout);
        mBottomLayout = findViewById(R.id.bottom_layout);

        mVideoView = (UniversalVideoView) findViewById(R.id.videoView);
        mMediaController = (UniversalMediaController) findViewById(R.id.media_controller);
        // The controller is bound before the callback and completion listener so the player has
        // its control bar from the first video.
        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoViewCallback(this);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onCompletion ");
            }
        });
        mMediaController.setEnabled(true);

        titleTextView = (TextView) findViewById(R.id.activity_video_detail_title);
        authorTextView = (TextView) findViewById(R.id.activity_video_detail_author);
        clickCountTextView = (TextView) findViewById(R.id.activity_video_detail_click_count);
        expTv = (ExpandableTextView) findViewById(R.id.activity_video_detail_expand_text_view);
        pageBtn1 = (ImageView) findViewById(R.id.activity_video_detail_page_icon1);
        pageBtn2 = (ImageView) findViewById(R.id.activity_video_detail_page_icon2);
        pageBtn3 = (ImageView) findViewById(R.id.activity_video_detail_page_icon3);
        pageBtn4 = (ImageView) findViewById(R.id.activity_video_detail_page_icon4);
        pageCountTextView = (TextView) findViewById(R.id.activity_video_detail_page_count);

        videoPicture = (ImageView) findViewById(R.id.video_picture);
        listView = (ListView) findViewById(R.id.activity_video_detail_listView);
        //禁止获取焦点
        listView.setFocusable(false);
        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.activity_video_detail_list_item) {
            // One formatter per adapter, reused for every row.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.activity_video_detail_list_item_title, item.get("period_name").toString());
                // created_at is in seconds and is multiplied by 1000 for the formatter, e.g.
                // 1500000000 becomes 1500000000000 ms.
                helper.setText(R.id.activity_video_detail_list_item_time, formatter.format(Long.parseLong(item.get("created_at").toString()) * 1000));
                // Row number is position + 1 within the current page, so it restarts at 1 on every
                // page.
                helper.setText(R.id.activity_video_detail_list_item_sort, Integer.toString(position + 1));
                ImageView imageView = helper.getView(R.id.activity_video_detail_list_item_icon);
                // Type "1" is the same type that setVideoURL and the list click treat as having a
                // playable vod URL.
                if (item.get("item_type").toString().equals("1")) {
                    imageView.setImageResource(R.mipmap.live_about_icon);
                } else {
                    imageView.setImageResource(R.mipmap.live_about_icon2);
                }
                Map<String, Object> vod = HttpUtils.getMapDataForJson(item.get("vod").toString());

                // Each row is first set to white so it only stays highlighted when it matches the
                // current video.
                helper.setBackground(R.color.nav_tab_ffffff);
                if (vod != null && vod.get("url") != null && item.get("item_id") != null) {
                    // The row matches by item_id against vod_id first and only otherwise by its
                    // vod URL against video_url; with vod_id "0" and a passed-in URL, the URL
                    // decides.
                    if (item.get("item_id").toString().equals(vod_id)) {
                        selectedItem = helper;
                        helper.setBackground(R.color.font_e3e3e3);
                    } else {
                        if (vod.get("url").toString().equals(video_url)) {
                            selectedItem = helper;
                            helper.setBackground(R.color.font_e3e3e3);
                        }
                    }

                }

            }
        };
        listView.setAdapter(adapter);

        // Paging starts at page 1 of 1 until the first response sets count and allPage.
        count = 0;
        currentPage = 1;
        allPage = 1;
    }

    /**
     * Page index and size are sent as strings; the same strings are reused if the retry view calls
     * this again.
     */
    private void loadVideoDetail(String pageindex, String pagesize) {
        RequestParams params = new RequestParams();
        params.put("course_id", course_id);
        params.put("page", pageindex);
        params.put("page_size", pagesize);

        HttpClientHelper.get("https://mapi.videoschool.example/college/periods", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset.
                String rdata = new String(responseBody);
                try {
                    isNetworkTong = true;
                    JSONObject jo = new JSONObject(rdata);
                    // Only status 1 is handled; any other status leaves the list and overlay as
                    // they were.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        count = Integer.parseInt(data.getString("total_count"));
                        headMap = HttpUtils.getMapDataForJson(data.getString("course"));
                        // clickCount is copied into the course map because bangdingVideoInfoData
                        // reads every field from that one map.
                        headMap.put("clickCount", data.get("clickCount"));
                        //标题区域
                        bangdingVideoInfoData(headMap);

                        //视频分页数据
                        dataList.clear();

                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("periods"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                            // After notifyDataSetChanged the list's height is recomputed from its
                            // rows so the whole page shows at once.
                            setListViewHeightBasedOnChildren(listView);
                        }
                        // The loading overlay is removed only after a status-1 response.
                        loadNetwork.removeView();
                        // With no URL passed in and no vod_id (or vod_id "0"), the first playable
                        // period of the list becomes the video. A passed-in URL or a real vod_id
                        // keeps the video chosen by setVideoAreaSize.
                        if (video_url == null && (vod_id == null || vod_id.equals("0"))) {
                            setVideoURL();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Before any success the LoadNetwork failure screen is shown; after one, a
                // RefreshDataView retry view is placed over the content instead.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        // The old retry view is removed first so only one is ever in the layout.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(VideoDetailActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            //继续获取数据

                            loadVideoDetail(pageindex, pagesize);
                        }
                    };
                }
            }
        });
    }

    /**
     * 绑定视频信息
     */
    private void bangdingVideoInfoData(Map<String, Object> map) {
        if (map != null) {
            titleTextView.setText(map.get("course_name").toString());
            authorTextView.setText("主播:" + map.get("nickname").toString());
            clickCountTextView.setText(map.get("clickCount").toString());
            expTv.setText(map.get("introduce").toString());
            // allPage is count divided by 10 rounded up, e.g. 25 gives 3, 30 gives 3 and 0 gives
            // 0.
            if (count % 10 == 0) {
                allPage = count / 10;
            } else {
                allPage = (count / 10) + 1;
            }
            // The page label is updated on every response, so it follows currentPage after each
            // page button.
            pageCountTextView.setText("第" + currentPage + "页/共" + allPage + "页");
        }
    }

    /**
     * 根据所有子项的高度设置ListView的高度
     */

    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        CommonAdapter listAdapter = (CommonAdapter) listView.getAdapter();
        // Without an adapter there are no rows to measure, so the height is left as is.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh with a null convertView and measured with unspecified size
            // to get its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers, e.g. 10 rows of 100 px with a 2 px divider give 1000 + 18 =
        // 1018; Math.max keeps an empty list from adding -1 dividers.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // listView.getDividerHeight()获取子项间分隔符的高度
        // params.height设置ListView完全显示需要的高度
        listView.setLayoutParams(params);
    }


    /**
     * 获取第一条视频地址
     */
    private void setVideoURL() {
        // Takes the first period of type "1" on the loaded page; if there is none, video_url stays
        // null and nothing is loaded.
        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, Object> map = dataList.get(i);
                if (map.get("item_type").toString().equals("1")) {
                    video_url = HttpUtils.getMapDataForJson(map.get("vod").toString()).get("url").toString();
                    mVideoView.setVideoPath(video_url);
                    // A restored position is applied to the new source, so a video rebuilt after a
                    // state restore continues where it was.
                    if (mSeekPosition > 0) mVideoView.seekTo(mSeekPosition);
                    mMediaController.setTitle(map.get("period_name").toString());
                    // As everywhere in this class, a newly set source is followed by pause.
                    mVideoView.pause();
                    break;
                }
            }
        }
    }

    /**
     * 设置事件不同控件监听事件
     */
    private void setClickEvent() {

        pageBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First page: buttons 1 and 2 get their _n icons and 3 and 4 their _h icons; the
                // last-page buttons use the mirror set, and a click on the current page sends no
                // request.
                if (currentPage != 1) {
                    currentPage = 1;
                    pageBtn1.setImageResource(R.mipmap.page_icon1_n);
                    pageBtn2.setImageResource(R.mipmap.page_icon2_n);
                    pageBtn3.setImageResource(R.mipmap.page_icon3_h);
                    pageBtn4.setImageResource(R.mipmap.page_icon4_h);
                    loadVideoDetail(Integer.toString(currentPage), "10");
                }
            }
        });

        pageBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrement then clamp: on page 1 the value drops to 0, is set back to 1 and no
                // request is sent.
                currentPage--;
                if (currentPage < 1) {
                    currentPage = 1;
                } else {
                    pageBtn1.setImageResource(R.mipmap.page_icon1_h);
                    pageBtn2.setImageResource(R.mipmap.page_icon2_h);
                    pageBtn3.setImageResource(R.mipmap.page_icon3_h);
                    pageBtn4.setImageResource(R.mipmap.page_icon4_h);
                    loadVideoDetail(Integer.toString(currentPage), "10");
                    // Reaching page 1 here switches the icons to the same set the first-page
                    // button uses.
                    if (currentPage == 1) {
                        pageBtn1.setImageResource(R.mipmap.page_icon1_n);
                        pageBtn2.setImageResource(R.mipmap.page_icon2_n);
                        pageBtn3.setImageResource(R.mipmap.page_icon3_h);
                        pageBtn4.setImageResource(R.mipmap.page_icon4_h);
                    }
                }
            }
        });

        pageBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Increment then clamp: with allPage 3 on page 3 the value rises to 4, is set back
                // to 3 and no request is sent.
                currentPage++;
                if (currentPage > allPage) {
                    currentPage = allPage;
                } else {
                    pageBtn1.setImageResource(R.mipmap.page_icon1_h);
                    pageBtn2.setImageResource(R.mipmap.page_icon2_h);
                    pageBtn3.setImageResource(R.mipmap.page_icon3_h);
                    pageBtn4.setImageResource(R.mipmap.page_icon4_h);
                    loadVideoDetail(Integer.toString(currentPage), "10");
                    // Reaching the last page switches the icons to the same set the last-page
                    // button uses.
                    if (currentPage == allPage) {
                        pageBtn1.setImageResource(R.mipmap.page_icon1_h);
                        pageBtn2.setImageResource(R.mipmap.page_icon2_h);
                        pageBtn3.setImageResource(R.mipmap.page_icon3_n);
                        pageBtn4.setImageResource(R.mipmap.page_icon4_n);
                    }
                }
            }
        });

        pageBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click while already on the last page sends no request.
                if (currentPage != allPage) {
                    currentPage = allPage;
                    pageBtn1.setImageResource(R.mipmap.page_icon1_h);
                    pageBtn2.setImageResource(R.mipmap.page_icon2_h);
                    pageBtn3.setImageResource(R.mipmap.page_icon3_n);
                    pageBtn4.setImageResource(R.mipmap.page_icon4_n);
                    loadVideoDetail(Integer.toString(currentPage), "10");
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears the row the adapter highlighted as the current video before highlighting
                // the clicked row.
                if (selectedItem != null) {
                    selectedItem.setBackground(R.color.nav_tab_ffffff);
                }
                // curSelItem tracks the clicked row; clicking the same row again leaves its
                // highlight unchanged.
                if (curSelItem == null) {
                    view.setBackgroundResource(R.color.font_e3e3e3);
                    curSelItem = view;
                } else {
                    if (view != curSelItem) {
                        view.setBackgroundResource(R.color.font_e3e3e3);
                        curSelItem.setBackgroundResource(R.color.nav_tab_ffffff);
                        curSelItem = view;
                    }
                }

                // The click position indexes dataList directly, so it refers to the current page's
                // periods.
                Map<String, Object> map = dataList.get(i);
                if (map.get("item_type").toString().equals("1")) {
                    Map<String, Object> vod = HttpUtils.getMapDataForJson(map.get("vod").toString());
                    // Clicking the period that is already loaded does nothing, keeping its
                    // position; only a different URL replaces the source.
                    if (!vod.get("url").toString().equals(video_url)) {
                        video_url = vod.get("url").toString();
                        // A new video starts from its beginning, also after a resume.
                        mSeekPosition = 0;
                        mVideoView.setVideoPath(video_url);
                        mMediaController.setTitle(map.get("period_name").toString());
                        mVideoView.pause();
                    }
                }
            }
        });

        findViewById(R.id.activity_video_detail_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first successful list response there is no teacher to address.
                if (headMap == null) {
                    return;
                }
                Intent intent = new Intent(view.getContext(), ComposeActivity.class);
                intent.putExtra("title", "向「" + headMap.get("nickname").toString() + "」提问");
                intent.putExtra("targetid", headMap.get("user_id").toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.activity_video_detail_attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headMap == null) {
                    return;
                }
                attentionTeacher(headMap.get("user_id").toString());
            }
        });

        findViewById(R.id.activity_video_detail_live_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headMap == null) {
                    return;
                }
                // 该讲师进入视频直播间，其他讲师进入普通直播间
                if (headMap.get("user_id") != null && Integer.parseInt(headMap.get("user_id").toString()) == 10412) {
                    Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
                    intent.putExtra("teacherId", headMap.get("user_id").toString());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(view.getContext(), LiveActivity.class);
                    intent.putExtra("teacherId", headMap.get("user_id").toString());
                    startActivity(intent);

                }
            }
        });
    }


    // 暂停时记录播放位置并暂停视频
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ");
        // Only a playing video records its position; pausing an already paused video keeps the
        // previous mSeekPosition.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mSeekPosition = mVideoView.getCurrentPosition();
            Log.d(TAG, "onPause mSeekPosition=" + mSeekPosition);
            mVideoView.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 means nothing was recorded, so no seek is made.
        if (mVideoView != null && mSeekPosition > 0) {
            mVideoView.seekTo(mSeekPosition);
        }
    }

    /**
     * 设置视频区域大小
     */
    private void setVideoAreaSize() {
        // Posting runs after layout, when getWidth is known; e.g. width 1080 gives 1080 * 405 /
        // 720 = 607.5, stored as 607.
        mVideoLayout.post(new Runnable() {
            @Override
            public void run() {
                int width = mVideoLayout.getWidth();
                cachedHeight = (int) (width * 405f / 720f);
                ViewGroup.LayoutParams videoLayoutParams = mVideoLayout.getLayoutParams();
                videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                videoLayoutParams.height = cachedHeight;
                mVideoLayout.setLayoutParams(videoLayoutParams);

                mVideoView.requestFocus();
                // A passed-in URL plays directly with the passed-in title.
                if (video_url != null) {
                    mVideoView.setVideoPath(video_url);
                    if (mSeekPosition > 0) mVideoView.seekTo(mSeekPosition);
                    mMediaController.setTitle(video_title);
                    mVideoView.pause();
                } else {
                    // A real vod_id fetches its URL; with neither a URL nor a vod_id, the list
                    // response picks the video instead.
                    if (!(vod_id == null || vod_id.equals("0"))) {
                        loadVideoURL();
                    }
                }

            }
        });
    }

    /**
     * 加载视频地址
     */

    private void loadVideoURL() {
        RequestParams params = new RequestParams();
        params.put("vod_id", vod_id);
        // Fetches the single video's URL by vod_id.
        HttpClientHelper.get("https://mapi.videoschool.example/college/video-detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int status = Integer.parseInt(jo.getString("status"));
                    if (status == 1) {
                        Map<String, Object> map = HttpUtils.getMapDataForJson(jo.getString("data"));
                        video_url = map.get("url").toString();
                        mVideoView.setVideoPath(video_url);
                        if (mSeekPosition > 0) mVideoView.seekTo(mSeekPosition);
                        // The title is set to an empty string because this response supplies no
                        // period name here.
                        mMediaController.setTitle("");
                        mVideoView.pause();
                        // Success removes the loading overlay and switches later failures to the
                        // retry view.
                        loadNetwork.removeView();
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures follow the same two paths as the list request.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(VideoDetailActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            //继续获取数据
                            loadVideoURL();
                        }
                    };
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState Position=" + mVideoView.getCurrentPosition());
        // Saves the position recorded in onPause, not the live position printed in the log line
        // above.
        outState.putInt(SEEK_POSITION_KEY, mSeekPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // getInt gives 0 when the key is absent, which the seek checks treat as no saved position.
        mSeekPosition = outState.getInt(SEEK_POSITION_KEY);
        Log.d(TAG, "onRestoreInstanceState Position=" + mSeekPosition);
    }

    @Override
    public void onScaleChange(boolean isFullscreen) {
        // Stored for onBackPressed, which leaves full screen before finishing.
        this.isFullscreen = isFullscreen;
        if (isFullscreen) {
            ViewGroup.LayoutParams layoutParams = mVideoLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoLayout.setLayoutParams(layoutParams);
            mBottomLayout.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = mVideoLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Returns to the height computed in setVideoAreaSize and shows the bottom area again.
            layoutParams.height = this.cachedHeight;
            mVideoLayout.setLayoutParams(layoutParams);
            mBottomLayout.setVisibility(View.VISIBLE);
        }

        // The action bar is hidden in full screen and shown otherwise.
        switchTitleBar(!isFullscreen);
    }

    private void switchTitleBar(boolean show) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if (show) {
                supportActionBar.show();
            } else {
                supportActionBar.hide();
            }
        }
    }

    @Override
    public void onPause(MediaPlayer mediaPlayer) { // 视频暂停
        Log.d(TAG, "onPause UniversalVideoView callback");
    }

    @Override
    public void onStart(MediaPlayer mediaPlayer) { // 视频开始播放或者从暂停到播放的回调
        Log.d(TAG, "onStart UniversalVideoView callback");
        // The cover picture is hidden once playback starts; showVideoPicture shows it again.
        videoPicture.setVisibility(View.GONE);

    }

    @Override
    public void onBufferingStart(MediaPlayer mediaPlayer) {// 视频缓冲时
        Log.d(TAG, "onBufferingStart UniversalVideoView callback");
    }

    @Override
    public void onBufferingEnd(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onBufferingEnd UniversalVideoView callback");
    }

    @Override
    public void onFinishActivity() { // 控制条返回按钮后触发
        // The control bar's back button closes the activity.
        finish();
    }

    @Override
    public void showVideoPicture() {
        videoPicture.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // In full screen, back only leaves full screen; a second back press then runs the normal
        // back handling.
        if (this.isFullscreen) {
            mVideoView.setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }

    /*
        关注老师
     */

    private void attentionTeacher(String targetid) {
        // These defaults go into the token if reading the stored user fields fails.
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
        /* 判断用户是否已经登录 */
        if (userInfo != null) {
            try {
                userid = userInfo.getInt("user_id");
                auth_key = userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestParams params = new RequestParams();
            // The request carries a token built from the logged-in user's id and auth key, and the
            // teacher's id as user_id.
            params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
            params.put("user_id", targetid);

            HttpClientHelper.post("https://mapi.videoschool.example/attention/add", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String rdata = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        if (states == 1) {
                            Toast toast = Toast.makeText(VideoDetailActivity.this, "关注成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // For any status other than 1 the server's data text is shown as the
                            // message.
                            Toast toast = Toast.makeText(VideoDetailActivity.this, jo.getString("data"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network failures only show a toast; no retry is offered.
                    Toast toast = Toast.makeText(VideoDetailActivity.this, "网路错误", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }
}
