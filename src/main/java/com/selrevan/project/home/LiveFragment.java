/*
 * Fills two grids of live rooms from two HTTP endpoints, and wires three header tabs that open
 * HomeLiveActivity on a chosen page. onCreateView sets up image loading and pull-to-refresh, then
 * loadNetworkView creates a LoadNetwork overlay whose onLoadData fires both requests. Each request
 * parses a JSON reply and binds its list into one grid; on a non-zero status it also sets the
 * shared isNetworkTong flag and removes the overlay. Failures show the overlay's failure state
 * until the first success, and a RefreshDataView after it. Tapping a grid item opens a live-room
 * activity for that row's user_id.
 */
package com.selrevan.project.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; all later view lookups and contexts come from it, so the
     * requests and binders depend on onCreateView having run.
     */
    private View view;
    /**
     * Filled by getLiveHotData from the "fires" list of /live/fire.
     */
    private ScrollGridView gvHot;
    /**
     * Filled by getLiveFireData from the "hots" list of /live/hot.
     */
    private ScrollGridView gvHotClick;
    private PullToRefreshScrollView contentView;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public RefreshDataView refreshDataView;
    public LoadNetwork loadNetwork;
    /**
     * Either request sets this on success, and nothing here clears it. It decides whether a
     * failure shows the LoadNetwork failure state or a RefreshDataView.
     */
    public boolean isNetworkTong =false; //是否已成功获取数据
    public boolean isLoadView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        view = View.inflate(getActivity(), R.layout.home_live_fragment, null);

        // Rows show photo225 while an image loads or when it fails, and ic_launcher for an empty
        // URI; images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0))
                .build();
        imageLoader = ImageLoader.getInstance();//加载服务类
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));

        contentView = (PullToRefreshScrollView) view.findViewById(R.id.sv_live_content_view); //内容视图
        gvHotClick = (ScrollGridView) view.findViewById(R.id.recommend_live_gv_hot);
        gvHot = (ScrollGridView) view.findViewById(R.id.recommend_live_gv_fire);

        //允许下拉刷新
        contentView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // 下拉刷新文字设置
        contentView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        contentView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        contentView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        // 下拉刷新更新监听器
        contentView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override // 刷新
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Both grids reload together. Each response calls onRefreshComplete, so the first
                // one to return ends the pull indicator.
                getLiveFireData();
                getLiveHotData();
            }
        });

        loadTabClick(); //标签点击事件

        loadNetworkView(); //检测网络打开视图
        return view;
    }

    public void loadNetworkView() {
        // Removes the previous overlay first, so repeated calls don't stack overlays in the
        // content frame.
        if(loadNetwork!=null) {loadNetwork.removeView();}
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                getLiveFireData();
                getLiveHotData();
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    public void getLiveFireData(){
        // Requests /live/hot and binds its "hots" list into gvHotClick; getLiveHotData mirrors
        // this for /live/fire and gvHot.
        HttpClientHelper.get("https://api.live-app.example/live/hot", new RequestParams(),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform's default charset.
                String rdata = new String(responseBody);
                try {
                    contentView.onRefreshComplete(); //请求成功取消刷新方法
                    JSONObject jo = new JSONObject(rdata);
                    // "data" is read as a string and parsed again, so it can arrive either as a
                    // nested object or as JSON text inside a string.
                    JSONObject data = new JSONObject(jo.getString("data"));
                    int states = Integer.parseInt(jo.getString("status"));
                    // A status of 0 leaves the grid, the overlay and isNetworkTong unchanged, with
                    // only the pull indicator stopped; any other status counts as success.
                    if (states != 0) {
                        bindingHotClickData(HttpUtils.getDataForJson(data.getString("hots")));//绑定最热数据

                        isNetworkTong = true;
                        if(loadNetwork!=null) loadNetwork.removeView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is passed to onFailure directly, so parse errors get the same
                    // offline handling as network errors.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                contentView.onRefreshComplete(); //请求失败取消刷新方法
                //联网失败，加载断网视图
                if(loadNetwork != null && isNetworkTong == false){ //判断是否有这个视图
                    loadNetwork.loadFailure();
                }else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // Removes an earlier retry view, so repeated failures leave only one.
                    if(refreshDataView != null) contentLayout.removeView(refreshDataView.layout);
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout,0) {
                        @Override
                        public void onRefreshData() {
                            // The retry view removes itself before reloading; if the reload fails
                            // again, a new one is created.
                            contentLayout.removeView(layout);
                            getLiveFireData();
                            getLiveHotData();
                        }
                    };
                }
            }
        });
    }

    public void getLiveHotData(){
        HttpClientHelper.get("https://api.live-app.example/live/fire", new RequestParams(),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    contentView.onRefreshComplete(); //请求成功取消刷新方法
                    JSONObject jo = new JSONObject(rdata);
                    JSONObject data = new JSONObject(jo.getString("data"));
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states != 0) {
                        bindingHotData(HttpUtils.getDataForJson(data.getString("fires")));//绑定最火数据

                        isNetworkTong = true;
                        if(loadNetwork!=null) loadNetwork.removeView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                contentView.onRefreshComplete(); //请求失败取消刷新方法
                //联网失败，加载断网视图
                if(loadNetwork != null && isNetworkTong == false){ //判断是否有这个视图
                    loadNetwork.loadFailure();
                }else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    if(refreshDataView != null) contentLayout.removeView(refreshDataView.layout);
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout,0) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            getLiveFireData();
                            getLiveHotData();
                        }
                    };
                }
            }
        });
    }

    private void bindingHotClickData(final List<Map<String, Object>> data) {
        // A null list leaves the grid's previous adapter and click handler in place.
        if(data!=null) {
            // Index of the last row. For example, 5 items give count 4, so only position 4 hides
            // its bottom divider; an empty list gives -1, which matches no row.
            final int count=data.size()-1;
            gvHotClick.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), data, R.layout.recommend_home_live_item) {
                private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    // Each item needs title, total_count, nickname and head_img, since toString is
                    // called on each value.
                    helper.setText(R.id.r_live_item_summary, item.get("title").toString()); //简介
                    helper.setText(R.id.r_live_item_fans, item.get("total_count").toString()); //支持人数
                    helper.setText(R.id.r_live_item_nickname, item.get("nickname").toString());
                    if (count == position) {//判断是否是最后一行,隐藏分割线
                        helper.getView(R.id.live_item_line_bottom).setVisibility(View.GONE);
                    } else {
                        // Setting VISIBLE explicitly means a row view that once hid its divider
                        // shows it again when it is bound to another position.
                        helper.getView(R.id.live_item_line_bottom).setVisibility(View.VISIBLE);
                    }
                    //设置头像信息
                    ImageView imageView = helper.getView(R.id.r_live_item_head);
                    // head_img is a path appended to the image host's base address.
                    imageLoader.displayImage("https://img.live-app.example/"+item.get("head_img").toString(), imageView, options);
                }
            });
            gvHotClick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same list the adapter was built from, captured here as
                    // final.
                    Map<String, Object> item = data.get(position);
                    // One specific user_id opens VideoLiveActivity, and every other user opens
                    // LiveActivity. Both pass the user_id as "teacherId"; a row without one opens
                    // nothing, as LiveActivity needs it.
                    if(item.get("user_id") != null && Integer.parseInt(item.get("user_id").toString()) == 10412){ //该用户进入视频直播页面
                        Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
                        intent.putExtra("teacherId", item.get("user_id").toString());
                        startActivity(intent);
                    }else if(item.get("user_id") != null){
                        Intent intent = new Intent(view.getContext(), LiveActivity.class);
                        intent.putExtra("teacherId", item.get("user_id").toString());
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void bindingHotData(final List<Map<String, Object>> data) {
        if(data!=null) {
            // Same last-row divider rule as in bindingHotClickData.
            final int count=data.size()-1;
            gvHot.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), data, R.layout.recommend_home_live_item) {
                private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    helper.setText(R.id.r_live_item_summary, item.get("title").toString()); //简介
                    helper.setText(R.id.r_live_item_fans, item.get("total_count").toString()); //支持人数
                    helper.setText(R.id.r_live_item_nickname, item.get("nickname").toString());
                    if (count == position) {//判断是否是最后一行,隐藏分割线
                        helper.getView(R.id.live_item_line_bottom).setVisibility(View.GONE);
                    } else {
                        helper.getView(R.id.live_item_line_bottom).setVisibility(View.VISIBLE);
                    }
                    //设置头像信息
                    ImageView imageView = helper.getView(R.id.r_live_item_head);
                    imageLoader.displayImage("https://img.live-app.example/"+item.get("head_img").toString(), imageView, options);
                }
            });
            gvHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> item = data.get(position);
                    // Routes like the gvHotClick handler: the same single user_id goes to
                    // VideoLiveActivity, and any other non-null user_id goes to LiveActivity.
                    if(item.get("user_id") != null && Integer.parseInt(item.get("user_id").toString()) == 10412){ //该用户进入视频直播页面
                        Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
                        intent.putExtra("teacherId", item.get("user_id").toString());
                        startActivity(intent);
                    }else if(item.get("user_id") != null){
                        Intent intent = new Intent(view.getContext(), LiveActivity.class);
                        intent.putExtra("teacherId", item.get("user_id").toString());
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Each of the three header tabs launches HomeLiveActivity, passing 0, 1 or 2 as the page to
     * open there.
     */
    private void loadTabClick() {
        LinearLayout hot = (LinearLayout) view.findViewById(R.id.ll_hot_home_live_tab);
        hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent(0);
            }
        });

        LinearLayout viewTab = (LinearLayout) view.findViewById(R.id.ll_view_home_live_tab);
        viewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent(1);
            }
        });

        LinearLayout msg = (LinearLayout)view.findViewById( R.id.ll_msg_home_live_tab);
        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent(2);
            }
        });
    }

    /**
     * type becomes the intent's "type" extra, which HomeLiveActivity passes to setCurrentItem to
     * choose its first page.
     */
    private void openIntent(int type){
        Intent intent = new Intent(view.getContext(), HomeLiveActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
