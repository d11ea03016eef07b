/*
 * Shows another user's articles, picked by the user_id intent extra, in a pull-to-refresh list
 * that loads ten rows per page. Pulling down requests page 1 and replaces the rows, and pulling up
 * requests the page after the last one loaded and appends its rows. Each parsed response fills
 * dataList, which the CommonAdapter renders, and then loadItemNoView shows or removes the
 * empty-list view. Failures use the LoadNetwork failure view until one request has succeeded, and
 * afterwards a RefreshDataView whose retry repeats the same page.
 */
package com.selrevan.project.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HisArticleActivity extends MyAppCompatActivity {

    private String userid; // 用户id
    private PullToRefreshListView listView;
    private List<Map<String, Object>> dataList; // 用于存放当前页数据源
    private CommonAdapter adapter; // 使用通用的Adapter
    /**
     * Last page that loaded successfully. Pull-up asks for page + 1, and this value changes only
     * when a response with status 1 parses.
     */
    private int page = 1; // 默认页码值第一页
    private RelativeLayout backgrounLayout;
    private View noDataView;
    public LoadNetwork loadNetwork; // 显示网络视图异常
    public RefreshDataView refreshDataView; // 刷新数据视图
    public LoadItemNoView loadItemNoView; // 无数据视图
    /**
     * Set by the first successful response. From then on, failures show a RefreshDataView instead
     * of the LoadNetwork failure view.
     */
    public boolean isNetworkTong = false; // 标识网络已经加载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_article);

        ImageView back = (ImageView) findViewById(R.id.his_article_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        init();
        loadNetwork();
    }

    private void init()
    {
        Intent myIntent = getIntent();
        userid = myIntent.getStringExtra("user_id"); // 获取他人用户id
        listView = (PullToRefreshListView)findViewById(R.id.his_article_listView);

        dataList = new ArrayList<Map<String, Object>>();
        adapter=new CommonAdapter<Map<String, Object>>(this,dataList,R.layout.log_rank_list_item) {
            // One formatter serves every row, using month-day hour:minute in the device's default
            // time zone.
            private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // Every row map must carry these keys, because toString is called on each value
                // directly.
                helper.setText(R.id.log_rank_name,item.get("nickname").toString());
                helper.setText(R.id.log_rank_honor,item.get("honor").toString());
                helper.setText(R.id.log_rank_title,item.get("title").toString());
                helper.setText(R.id.log_rank_summary,item.get("summary").toString());
                helper.setText(R.id.log_rank_clicks,item.get("clicks").toString());

                // created_at is in seconds and Date takes milliseconds, so a value of 60 becomes
                // 60000, one minute past the epoch.
                Date curDate = new Date(Long.parseLong(item.get("created_at").toString()) * 1000);
                String time = formatter.format(curDate);
                helper.setText(R.id.log_rank_time, time);

                ImageView imageView = helper.getView(R.id.log_rank_head_icon);
                // Glide loads the head image from the image host plus the row's head_img path,
                // centre-cropped, and shows the placeholder until it arrives.
                Glide.with((Context) HisArticleActivity.this).load("https://img.app.example/" + item.get("head_img").toString()).centerCrop().placeholder(R.mipmap.photo225).crossFade().into(imageView);
            }
        };

        listView.setAdapter(adapter); // 为ListView绑定Adapter数据源

        // BOTH mode is what lets the listener below receive both pull-down and pull-up callbacks.
        listView.setMode(PullToRefreshBase.Mode.BOTH);// 同时可以上拉和下拉
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 设置加载到底部时显示的文本
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 设置加载到顶部时显示的文本
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // A refresh always restarts at page 1, and onSuccess clears dataList when the
                // loaded page is 1.
                getHisArticleData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // For example, with page 3 loaded this asks for 4. If that request fails, page
                // stays 3, so the next pull asks for 4 again.
                getHisArticleData(page+1);
            }
        });

        // 设置Item项单击事件监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The click position runs one ahead of dataList, so position 1 reads index 0.
                Map<String, Object> map = dataList.get(position -1);
                Intent intent = new Intent(view.getContext(),BlogArticleDetailActivity.class);
                intent.putExtra("article_id",map.get("article_id").toString()); // 传递article_id数据
                startActivity(intent);
            }
        });
    }

    // 获取他人的的文章数据
    private void getHisArticleData(final int pageIndex)
    {
        RequestParams params = new RequestParams();
        params.put("user_id",userid);
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");

        HttpClientHelper.get("https://mapi.app.example/article/list", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                // The pull animation ends before parsing starts, so it stops even when parsing
                // throws.
                listView.onRefreshComplete();
                String jsonString = new String(bytes);
                try
                {
                    JSONObject jo = new JSONObject(jsonString);
                    // Any status other than 1 leaves the rows, the page and the overlay views as
                    // they were.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1)
                    {
                        JSONObject article = new JSONObject(jo.getString("data"));
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(article.getString("articles"));
                        // The page advances only once the response has parsed.
                        page = pageIndex;

                        if(page ==1){
                            // Page 1 replaces the rows instead of appending to them.
                            dataList.clear();
                        }

                        // A null list adds no rows.
                        if(tmpList !=null){
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();
                        // Runs after the adapter update, so the empty view reflects the new row
                        // count.
                        loadItemNoView();  // 加载无数据视图
                        if (loadNetwork != null) {
                            loadNetwork.removeView();
                        }

                        isNetworkTong = true;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // Parse errors take the same path as network failures.
                    onFailure(i, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                listView.onRefreshComplete();
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                }
                else
                {
                    // Only one RefreshDataView is kept: the previous one is removed from the frame
                    // before a new one is made.
                    final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(HisArticleActivity.this,contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(this.layout);
                            // The retry repeats the page that failed, not page + 1.
                            getHisArticleData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * Replaces any earlier LoadNetwork overlay on the content frame. Its onLoadData hook requests
     * the current page, which stays 1 until a load succeeds.
     */
    public void loadNetwork()
    {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        loadNetwork = new LoadNetwork(HisArticleActivity.this,(FrameLayout)findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onBackClick() {

            }

            @Override
            public void onLoadData() {
                getHisArticleData(page);
            }
        };
    }

    /**
     * 加载无数据提示视图
     */
    public void loadItemNoView()
    {
        // With no rows and no view yet, a LoadItemNoView is created. If one already exists, it is
        // hidden first, which nulls the field, and the recursive call then creates a fresh one.
        // With rows, any existing one is hidden.
        if (dataList.size() <= 0)
        {
            if (loadItemNoView == null)
            {
                final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(HisArticleActivity.this) {
                    @Override
                    public void onShowView()
                    {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the next empty result create a new instance.
                        loadItemNoView = null;
                    }
                };
            }
            else
            {
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }
        else
        {
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }
}
