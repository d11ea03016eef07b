/*
 * Lists a teacher's paid reference items in a pull-to-refresh list: pulling down reloads page 1,
 * pulling up requests page + 1, and a tap opens ReferenceDetailActivity for that item.
 * loadReferenceView sets up the adapter and listeners, then calls loadNetwork, whose overlay calls
 * loadReferenceData for the current page. Each successful response replaces or extends dataList
 * with the server's maps as they are. loadItemNoView then removes the overlay and shows or hides
 * the empty-state view. isNetworkTong decides whether later failures go to the overlay or to a
 * retry view laid over the content.
 */
package com.selrevan.project.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveReferenceActivity extends MyAppCompatActivity {
    private PullToRefreshListView listView;
    /**
     * Holds the server's item maps unchanged. The adapter reads price, title, start_at, end_at,
     * summary, pay_count, status and reference_img from each, and clicks read reference_id.
     */
    private ArrayList<Map<String, Object>> dataList;
    private CommonAdapter<Map<String, Object>> adapter;
    private int teacherid;
    /**
     * Last page that loaded; it is set as soon as a response with status 1 arrives.
     */
    private int page = 1;
    /**
     * Becomes true after the first successful response and switches failures from the overlay to
     * the retry view.
     */
    private boolean isNetworkTong = false;
    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_reference);

        this.teacherid = this.getIntent().getIntExtra("teacherid", 0);
        ((ImageView)findViewById(R.id.reference_list_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadReferenceView();
    }

    /**
     * Looks up a resource id by name within the given resource type for this package;
     * getIdentifier returns 0 when no such name exists.
     */
    private int getResource(String imgName,String path) {
        Context ctx = getBaseContext();
        //the resource is int valued
        int resId=getResources().getIdentifier(imgName,path,ctx.getPackageName());
        return resId;
    }

    // 初始化参考文献页面
    private void loadReferenceView(){
        listView = (PullToRefreshListView)findViewById(R.id.lv_live_reference_list);
        dataList = new ArrayList<>();
        // Kept as a local so the adapter's Glide call can use the activity as its context.
        Context activity = this;
        adapter = new CommonAdapter<Map<String, Object>>(
                this, dataList, R.layout.live_reference_item
        ) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                ImageView stateImg = helper.getView(R.id.iv_reference_item_state);
                ImageView coverImg = helper.getView(R.id.iv_reference_item_img);
                TextView payBut = helper.getView(R.id.iv_reference_item_buy);
                // The price is parsed as a double and truncated, so "19.9" shows as 19.
                helper.setText(R.id.iv_reference_item_price, "￥" + (int)Double.parseDouble(item.get("price").toString()));
                helper.setText(R.id.iv_reference_item_title, item.get("title").toString());
                helper.setText(R.id.iv_reference_item_time, "服务期: " +
                        DateTimeUtils.getTimeData(item.get("start_at").toString(), "yyyy-MM-dd") + "至" +
                        DateTimeUtils.getTimeData(item.get("end_at").toString(), "yyyy-MM-dd"));
                helper.setText(R.id.iv_reference_item_summary, item.get("summary").toString());
                helper.setText(R.id.iv_reference_item_subscribe, item.get("pay_count").toString() + "人订阅");

                // 状态图标和按钮
                String imgName = "neican_end_icon1";
                // Statuses 0, 1 and 2 each pick an icon by name, and 1 and 2 also gray the buy
                // button. Any other value keeps the default icon name.
                switch (Integer.parseInt(item.get("status").toString())) {
                    case 0:
                        imgName = "neican_end_icon2";
                        break;
                    case 1:
                        imgName = "neican_end_icon3";
                        payBut.setBackgroundResource(R.drawable.but_gray_shape);
                        break;
                    case 2:
                        imgName = "neican_end_icon1";
                        payBut.setBackgroundResource(R.drawable.but_gray_shape);
                        break;
                }
                stateImg.setImageResource(getResource(imgName, "mipmap"));

                // The cover path from reference_img is appended to a fixed image host; centerCrop
                // fills the view, and the placeholder shows until the image loads.
                Glide.with((Context) activity)
                        .load("https://img.sample.example/" + item.get("reference_img").toString())
                        .centerCrop()
                        .placeholder(R.mipmap.neican_photo)
                        .crossFade()
                        .into(coverImg);
            }
        };

        listView.setAdapter(adapter);
        // BOTH enables pull-down and pull-up; the two label sets below are for the end and start
        // loading layouts respectively.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always reloads from page 1, which clears the list once the request
                // succeeds.
                loadReferenceData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadReferenceData(page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One is subtracted because position counts the list's header row ahead of
                // dataList index 0.
                Map<String, Object> data = dataList.get(position - 1);

                Intent intent = new Intent(LiveReferenceActivity.this, ReferenceDetailActivity.class);
                intent.putExtra("referenceid", data.get("reference_id").toString());
                startActivity(intent);
            }
        });

        // 请求数据
        this.loadNetwork();
    }

    // 加载数据
    private void loadReferenceData(final int pageIndex){
        RequestParams params = new RequestParams();
        params.put("user_id", teacherid); // 老师id
        params.put("page", Integer.toString(pageIndex));
        // Page size is fixed at 10 and sent as a string. No total count is read, so pull-up stays
        // available after the last page.
        params.put("page_size", "10");

        HttpClientHelper.get("https://mapi.sample.example/reference/list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                listView.onRefreshComplete();
                String jsonString = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // page is updated before the reset check, so page 1 clears the list and
                        // later pages append to it.
                        page = pageIndex;
                        if(page == 1){
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmp = HttpUtils.getDataForJson(data.getString("references"));
                        if(tmp != null){
                            dataList.addAll(tmp);
                            adapter.notifyDataSetChanged();
                        }
                        // Only status 1 updates anything; other statuses leave the list and
                        // overlays as they were.
                        loadItemNoView();
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body reports failure through the overlay only while nothing has
                    // loaded yet; after that, it only ends the spinner.
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                listView.onRefreshComplete();
                // Before any success, the overlay shows its failure state. After one, a retry view
                // replaces any earlier one and repeats the failed page.
                if (loadNetwork == null || isNetworkTong) {
                    FrameLayout contentLayout = (FrameLayout)findViewById(R.id.live_reference_content);
                    if(refreshDataView != null){
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(LiveReferenceActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            loadReferenceData(pageIndex);
                        }
                    };
                } else {
                    loadNetwork.loadFailure();
                }
            }
        });
    }

    // 加载网络
    public void loadNetwork(){
        // An earlier overlay is removed, so repeated calls leave only one.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(LiveReferenceActivity.this, (FrameLayout)findViewById(R.id.live_reference_content)){
            @Override
            public void onSetView(){

            }

            @Override
            public void onLoadData() {
                // Reloads the last successful page, or page 1 before any success.
                loadReferenceData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    public void loadItemNoView(){
        // Runs after each successful load: the overlay goes away, then the empty-state view is
        // shown for an empty list and removed otherwise.
        loadNetwork.removeView();
        if(dataList.size() <= 0){
            if(loadItemNoView == null){
                final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.live_reference_content);
                loadItemNoView = new LoadItemNoView(LiveReferenceActivity.this) {
                    @Override
                    public void onShowView(){
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView(){
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            }else{
                // Hiding nulls the field, so the recursive call takes the other branch and builds
                // a fresh view.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            if(loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }
}
