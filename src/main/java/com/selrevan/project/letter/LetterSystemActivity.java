/*
 * Shows the signed-in user's system messages as a paged list that loads more when pulled up from
 * the bottom. onCreate sets up the adapter and the pull listener, then builds a LoadNetwork view
 * whose reload hook fetches the current page. loadData requests one page, and a good response
 * either replaces the list (page 1) or appends to it, then updates the empty-list placeholder.
 * page only moves forward when a page parses, so a failed pull asks for the same next page again.
 * Until any page has loaded, failures show the LoadNetwork error; after that they show a retry
 * view.
 */
package com.selrevan.project.letter;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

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
import com.selrevan.project.utils.UserInfoUtils;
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

public class LetterSystemActivity extends MyAppCompatActivity {
    private List<Map<String, Object>> dataList; //数据源

    private CommonAdapter<Map<String, Object>> adapter; // 适配器

    /**
     * Last page that loaded; it starts at 1 and is only set from a successful response.
     */
    private int page = 1;
    private int pageSize = 10;
    private PullToRefreshListView listView; // 滚动加载

    public LoadItemNoView loadItemNoView; // 没有数据加载的样式；
    public RefreshDataView refreshDataView; // 刷新按钮加载；
    public LoadNetwork loadNetwork ; // 当前网络服务连接;
    /**
     * Set after the first successful page; from then on, failures show the retry view instead of
     * the LoadNetwork failure.
     */
    public boolean isNetworkTong = false; //数据请求成功匹配之前的问题

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_system);

        listView = (PullToRefreshListView) findViewById(R.id.lv_letter_system_list);
        findViewById(R.id.but_letter_system_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LetterSystemActivity.this.finish();
            }
        });

        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.letter_system_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item,int position) {
                // Each row map must hold created_at and content; DateTimeUtils formats the time by
                // day.
                helper.setText(R.id.tv_letter_system_tiem, DateTimeUtils.getTimeDataByDay(item.get("created_at").toString())); // 时间;
                helper.setText(R.id.tv_letter_system_title, item.get("content").toString()); // 内容
            }
        };
        listView.setAdapter(adapter);



        // Only pulling from the bottom is enabled, so the list can load further pages but has no
        // pull-down refresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Asks for the page after the last one loaded, for example page 2 while page
                    // is 1; page only moves when that response succeeds.
                    loadData(page+1); // 加载中
            }
        });


        loadNetwork();
    }

    /**
     * Removes any earlier LoadNetwork view before building a new one in the same content frame.
     */
    public void loadNetwork() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(LetterSystemActivity.this, (FrameLayout)findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                loadData(page);
            }

            @Override
            public void onBackClick() {
            }
        };
    }

    // 没有数据请求提示
    public void loadItemNoView() {
        // The loading view is removed first, whatever the list holds.
        loadNetwork.removeView();
        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {

                final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(LetterSystemActivity.this) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the next empty result build a new placeholder.
                        loadItemNoView = null;
                    }
                };
            } else {
                // With an empty list and a placeholder already present, the placeholder is removed
                // (which nulls the field), and the recursive call builds a fresh one.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }

    private void loadData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("page", pageIndex);
        params.put("page_size", pageSize);
        JSONObject userInfo =  UserInfoUtils.getUserInfo(this,"UserInfo");
        // Without stored user info, the request goes out without a token.
        if(userInfo != null) {
            try {
                params.put("token", UserInfoUtils.createUserToken(userInfo.getInt("user_id"), userInfo.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HttpClientHelper.get("https://api.sample.example/msg-system/all", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                listView.onRefreshComplete(); //控件刷新内容成功
                // The page index is stored only after a status 1 body has parsed; otherwise the
                // response is handled as a failure.
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // status arrives as a string and is parsed to an int; only 1 counts as
                    // success.
                    int states = Integer.parseInt(jo.getString("status"));
                    if(states == 1){
                        // The message array sits under data.msg, where data is itself a JSON
                        // string.
                        List<Map<String, Object>> list = HttpUtils.getDataForJson(new JSONObject(jo.getString("data")).getString("msg"));
                        page = pageIndex;
                        isNetworkTong =true;
                        // A page 1 response clears the list; later pages are appended.
                        if(page == 1){
                            dataList.clear();
                        }
                        if(list != null){
                            dataList.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        loadItemNoView();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any other status, or a JSON parse error, is sent on to onFailure with a null
                // throwable.
                onFailure(i, headers, bytes, null);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete(); //控件刷新内容成功[未加载数据]
                // Before any page has loaded, the LoadNetwork view shows the failure; after that,
                // a retry view replaces any earlier one.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(LetterSystemActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retry asks again for the same page that failed.
                            loadData(pageIndex);
                        }
                    };
                }
            }
        });
    }
}
