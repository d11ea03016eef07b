/*
 * Shows a pull-to-refresh list of articles ranked by clicks, ten per page, with author avatar,
 * nickname, honor, title, HTML-stripped summary, click count and time, and opens the article
 * detail by article_id on tap. onCreateView only builds the list; a caller starts the first fetch
 * by invoking checkNetwork, which creates a LoadNetwork overlay whose onLoadData requests the
 * current page. getLogRankData is the fetch path shared by pull down, pull up, that overlay and
 * the retry overlay, and it updates the shared page and isNetworkTong fields. loadItemNoView
 * dereferences loadNetwork, so checkNetwork has to run before any fetch succeeds.
 */
package com.selrevan.project.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.article.BlogArticleDetailActivity;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LogRankFragment extends Fragment {

    private View view;
    private PullToRefreshListView listView;
    private CommonAdapter adapter;
    private List<Map<String, Object>> dataList;

    /**
     * Last page index that loaded, starting at 1; pull up requests page + 1.
     */
    private int page = 1;
    public LoadNetwork loadNetwork;
    private LinearLayout contentNetwork, contentView;
    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    /**
     * Becomes true after the first successful load and decides whether a failure goes to
     * LoadNetwork.loadFailure or to a retry overlay.
     */
    public boolean isNetworkTong = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against container without attaching, so the parent's layout params apply to the
        // root.
        view = inflater.inflate(R.layout.log_rank_fragment, container, false);

        listView = (PullToRefreshListView)view.findViewById(R.id.listView4);

        // No fetch starts here; checkNetwork has to be called once the view exists.
        initView();
        return view;
    }

    /**
     * 网络检测
     */
    public void checkNetwork() {
        if(view != null){
            loadNetwork();//加载网络链接
        }
    }

    private void initView(){
        dataList = new ArrayList<>();

        adapter = new CommonAdapter<Map<String,Object>>(view.getContext(), dataList, R.layout.log_rank_list_item) {
            // Each adapter holds its own formatter showing month-day and hour:minute.
            private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item,int position) {
                helper.setText(R.id.log_rank_name, item.get("nickname").toString());
                helper.setText(R.id.log_rank_honor,item.get("honor").toString());
                helper.setText(R.id.log_rank_title,item.get("title").toString());
                // The summary may carry HTML markup, which removeHtml strips before display.
                helper.setText(R.id.log_rank_summary,StringUtils.removeHtml(item.get("summary").toString()));
                helper.setText(R.id.log_rank_clicks,item.get("clicks").toString());
                // created_at is in seconds and is multiplied by 1000 for the formatter; a value of
                // 60 becomes 60000 ms.
                helper.setText(R.id.log_rank_time,formatter.format(Long.parseLong(item.get("created_at").toString()) * 1000));
                // Glide loads the fixed image base path plus head_img, showing photo225 until the
                // image arrives and cropping it to the view.
                Glide.with(view.getContext()).load("https://img.picture-host.example/" + item.get("head_img").toString()).centerCrop().placeholder(R.mipmap.photo225).crossFade().into((ImageView) helper.getView(R.id.log_rank_head_icon));
            }
        };
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);// 设置是"上拉刷新"还是"下拉刷新"还是"上拉加载和下拉刷新"这三种模式
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override// 当列表被向下拉动时候调用方法
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 clears dataList on success, so a pull down replaces the list.
                getLogRankData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page changes only after a success, so a failed pull up retries the same next
                // page.
                getLogRankData(page + 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list header sits at position 0, so the tapped position is shifted by one to
                // index dataList.
                Map<String, Object> item = dataList.get(position - 1);//当前详情信息
                Intent intent = new Intent(view.getContext(),BlogArticleDetailActivity.class);
                // Each row needs a non-null article_id, passed to the detail screen as a string
                // extra.
                intent.putExtra("article_id",item.get("article_id").toString());//给指定跳转界面设置值
                startActivity(intent);
            }
        });

    }

    public void loadNetwork(){
        // Removes the previous overlay so repeated calls keep only one attached to the content
        // frame.
        if(loadNetwork != null){
            loadNetwork.removeView();
        }
        FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
        loadNetwork = new LoadNetwork(view.getContext(),contentLayout) {//实例化
            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                // Fetches whatever page was last loaded, 1 before any success.
                getLogRankData(page);//网络加载数据
            }

            @Override
            public void onBackClick() {

            }


        };
    }

    /**
     * 加载数据为空界面
     */
    public void loadItemNoView(){
        // Called after every successful fetch, so the network overlay is cleared before the empty
        // view is shown or hidden.
        loadNetwork.removeView();
        // Checks the whole list, not the last page: a page 3 with no articles after 20 rows keeps
        // the empty view hidden.
        if(dataList.size() <= 0){
            if(loadItemNoView == null){
                final FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {

                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);//显示暂无数据界面
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            }else{
                // onHideView nulls the field, so the recursive call creates a fresh empty view and
                // does not recurse again.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            if(loadItemNoView != null){
                loadItemNoView.onHideView();
            }
        }
    }

    /**
     * 点击量排行
     */
    private void getLogRankData(final int pageIndex){
        RequestParams params = new RequestParams();
        // Page number and size are sent as strings, ten rows per request.
        params.put("page",Integer.toString(pageIndex));
        params.put("page_size","10");
        HttpClientHelper.get("https://mapi.finance-portal.example/article/click-ranking", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the refresh indicator before parsing so it ends even when the body cannot
                // be parsed.
                listView.onRefreshComplete();// 上拉刷新结束
                String rdata = new String(bytes);
                try{
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Only status 1 counts as success; any other value leaves the list, page and
                    // overlays unchanged.
                    if(states == 1){
                        if(pageIndex == 1){
                            dataList.clear();
                        }
                        JSONObject data = jo.getJSONObject("data");
                        // getDataForJson turns the "articles" array into row maps; a null result
                        // appends nothing.
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("articles"));
                        // Set only when status is 1 and the articles parsed.
                        page = pageIndex;
                        if(tmpList != null){
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();//刷新数据
                        isNetworkTong = true;
                        // Runs after the adapter refresh so the empty view reflects the updated
                        // dataList.
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();// 上拉刷新结束
                // Before any successful load the LoadNetwork overlay shows the failure; afterwards
                // a retry overlay is used.
                if (loadNetwork != null && !isNetworkTong) {//当页面运行时候无网络连接
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // Removes the previous retry layout so repeated failures show a single
                    // overlay.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // The retry removes its own layout and requests the same pageIndex
                            // that failed.
                            contentLayout.removeView(layout);
                            getLogRankData(pageIndex);
                        }
                    };
                }
            }
        });
    }

}
