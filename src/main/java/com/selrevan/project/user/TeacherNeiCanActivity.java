/*
 * Shows the list of items the signed-in teacher has published, fetched from a paged endpoint five
 * at a time, with pull-down to reload from page 1 and pull-up to append the next page. onCreate
 * builds the image options and the list, then calls loadNetwork, whose overlay starts the first
 * request through loadTeacherNeiCanData. Each successful response updates the shared dataList and
 * page, sets isNetworkTong, and calls loadItemNoView to remove the loading overlay and show or
 * hide the empty-list view. A failure shows the loading overlay's failure state until the first
 * success; after that it shows a RefreshDataView that retries the same page.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师点击进入，管理内参的页面，可以查看到自己发布的有多少内参 涉及到用户信息
 */
public class TeacherNeiCanActivity extends MyAppCompatActivity{
    private PullToRefreshListView listView;
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private DisplayImageOptions options;
    public RefreshDataView refreshDataView;
    /**
     * Last page that loaded successfully. It is set only when a response has status 1, so a failed
     * pull-up asks for the same next page again.
     */
    private int page = 1;
    /**
     * Becomes true after the first successful load and is never reset. onFailure uses it to choose
     * between the loading overlay's failure state and a retry view.
     */
    private boolean isNetworkTong = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_nei_can);
        ImageView backImg = (ImageView) findViewById(R.id.activity_teacher_nei_can_back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherNeiCanActivity.this.finish();
            }
        });
        // The create button opens CreateNewNeiCanActivity through the listener field at the end of
        // the class.
        findViewById(R.id.activity_teacher_nei_can_create).setOnClickListener(createNewNeiCanListener);

        // 使用ImageLoader之前初始化一些属性
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.neican_photo)  //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.neican_photo)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // initView must come first: loadTeacherNeiCanData returns without sending anything while
        // listView is null, and the success path writes to dataList and adapter.
        initView();
        loadNetwork();
    }

    private void initView(){

        listView = (PullToRefreshListView) findViewById(R.id.activity_teacher_nei_can_listView);
        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.activity_user_nei_can_list_item) {
            SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd");
            // formatter1 gives month-day for the service period. formatter2 adds hour and minute
            // for the publish time.
            SimpleDateFormat formatter2 = new SimpleDateFormat("MM-dd HH:mm");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.activity_user_nei_can_list_item_title, item.get("title").toString());

                // The server sends times in seconds, while Date takes milliseconds. For example,
                // 86400 becomes 86,400,000 ms, one day after the epoch.
                String startTime = formatter1.format(new Date(Long.parseLong(item.get("start_at").toString()) * 1000));
                String endTime = formatter1.format(new Date(Long.parseLong(item.get("end_at").toString()) * 1000));
                helper.setText(R.id.activity_user_nei_can_list_item_serve_date, "服务期:" + startTime + "至" + endTime);
                helper.setText(R.id.activity_user_nei_can_list_item_summary, item.get("summary").toString());
                helper.setText(R.id.activity_user_nei_can_list_item_count, item.get("pay_count").toString() + "人订阅");
                String time = formatter2.format(new Date(Long.parseLong(item.get("created_at").toString()) * 1000));
                helper.setText(R.id.activity_user_nei_can_list_item_time, "发布时间:" + time);
                helper.setText(R.id.activity_user_nei_can_list_item_price, "¥" + item.get("price").toString());

                ImageView img = helper.getView(R.id.activity_user_nei_can_list_item_img);
                // reference_img is a path that is appended to the fixed image host. The stub or
                // fail image is shown while loading or when loading fails.
                ImageLoader.getInstance().displayImage("https://images.example/" + item.get("reference_img").toString(), img, options);

                ImageView statusImg = helper.getView(R.id.activity_user_nei_can_list_item_status);
                // Status "0", "1" and "2" each select a different icon. Any other value sets no
                // image on statusImg.
                if (item.get("status").toString().equals("0")) {
                    statusImg.setImageResource(R.mipmap.neican_end_icon2);
                }
                else if (item.get("status").toString().equals("1")) {
                    statusImg.setImageResource(R.mipmap.neican_end_icon3);
                }
                else if (item.get("status").toString().equals("2")) {
                    statusImg.setImageResource(R.mipmap.neican_end_icon1);
                }
            }
        };
        listView.setAdapter(adapter);

        //可以下拉刷新上拉加载
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚开始上拉时，显示的提示
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 正在上拉加载时显示的提示
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 将立即上拉刷新时显示的提示
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚开始下拉刷新时显示的提示
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 正在下拉刷新时显示的提示
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");// 将立即下拉刷新时显示的提示
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always requests page 1. On success, that page replaces dataList
                // instead of being appended.
                loadTeacherNeiCanData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests the page after the last successful one. If page is 2, this asks
                // for 3, and page becomes 3 only when that request succeeds.
                loadTeacherNeiCanData(page + 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions here count the refresh header row at position 0, so position 1 is
                // dataList index 0.
                Map<String, Object> map = dataList.get(position - 1);
                Intent intent = new Intent(view.getContext(), TeacherNeiCanDetailActivity.class);
                intent.putExtra("referenceid", map.get("reference_id").toString());
                startActivity(intent);
            }
        });
    }


    /**
     * Requests one page of the teacher's items and applies the result. Page 1 replaces the list,
     * and any other page is appended. Both onSuccess and onFailure end the refresh animation
     * first, so the pull gesture never stays spinning.
     */
    private void loadTeacherNeiCanData(final int pageIndex){
        if (listView == null) {
            return;
        }

        JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
        RequestParams params = new RequestParams();
        // Without stored user info, the request is still sent, just with no token. A JSONException
        // while reading user_id or auth_key also leaves the token out.
        if (userInfo != null) {
            try {
                params.put("token", UserInfoUtils.createUserToken(userInfo.getInt("user_id"), userInfo.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.put("page", Integer.toString(pageIndex));
        // Page size is fixed at five items per request.
        params.put("page_size", "5");
        HttpClientHelper.get("https://api.example/reference/my-creates", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                listView.onRefreshComplete();
                String rdata = new String(response);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Only status 1 updates the list. Any other status is handled as a failure.
                    if (states == 1) {
                        // data arrives as a JSON string, so it is parsed a second time before
                        // references is read.
                        JSONObject data = new JSONObject(jo.getString("data"));
                        if (pageIndex == 1) {
                            dataList.clear();
                        }

                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("references"));
                        // page is updated even when references yields no list, so an empty later
                        // page still advances the pull-up counter.
                        page = pageIndex;
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        // Marks that a load has succeeded. From then on, failures show the retry
                        // view instead of the initial overlay's failure state.
                        isNetworkTong = true;
                        loadItemNoView();
                    } else {
                        // A status other than 1 is passed to onFailure with a null error, like a
                        // transport failure.
                        onFailure(statusCode, headers, response, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or missing keys also end in onFailure, after the stack trace
                    // is printed.
                    onFailure(statusCode, headers, response, e);
                }
            }
            // 老师进入了内参页面，根本就没有通
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                listView.onRefreshComplete();
                // Before any success, the failure is reported through the LoadNetwork overlay,
                // whose onLoadData retries the current page.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                }
                else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    // Any earlier retry view is removed first, so only one stays in the content
                    // frame.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(TeacherNeiCanActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // The retry removes its own layout and asks for the same pageIndex
                            // that failed, not necessarily page.
                            loadTeacherNeiCanData(pageIndex);
                        }
                    };
                }
            }
        });
    }


    //加载loadNetwork网络
    public LoadNetwork loadNetwork;
    /**
     * Replaces any existing loading overlay with a new one in fl_home_content_view. Its onLoadData
     * loads the current page, which is 1 on the first call from onCreate.
     */
    public void loadNetwork(){
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
        loadNetwork = new LoadNetwork(TeacherNeiCanActivity.this, contentLayout) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                loadTeacherNeiCanData(page);
            }

            @Override
            public void onBackClick() {
            }
        };
    }

    //加载loadItemNoView网络,有没有内参
    public LoadItemNoView loadItemNoView;
    /**
     * Called after each successful load. It removes the loading overlay, which assumes loadNetwork
     * has already been created by onCreate. It then shows the empty-list view when dataList is
     * empty and hides it otherwise.
     */
    public void loadItemNoView(){
        loadNetwork.removeView();
        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                // The view is only constructed here. Adding it to the frame happens in onShowView.
                loadItemNoView = new LoadItemNoView(TeacherNeiCanActivity.this) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }
                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the next empty result build a fresh instance.
                        loadItemNoView = null;
                    }
                };
            }
            else {
                // When a view already exists, hiding it nulls the field, so the recursive call
                // takes the first branch and builds a new one. The recursion therefore stops after
                // one level.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }
        else {
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }

    //老师点击内参页中的创建时的监听器
    private View.OnClickListener createNewNeiCanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No result is awaited, so the list is not reloaded when the create screen returns.
            Intent intent = new Intent(v.getContext(), CreateNewNeiCanActivity.class);
            startActivity(intent);
        }
    };





}
