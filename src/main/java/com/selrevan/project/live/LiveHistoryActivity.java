/*
 * Shows a teacher's past live sessions as a timeline grouped by year, loading them page by page
 * from the live history endpoint. loadHistoryView builds the list and its adapter, then calls
 * loadNetwork, which creates the loading overlay whose onLoadData requests the current page; each
 * pull-up asks for page + 1. Each successful response goes through setDataItem, which adds year
 * header rows and places each record after the last record of its year. loadItemNoView then
 * removes the overlay and shows or hides the empty-state view. Failures show either the overlay's
 * failure state or a retry view, depending on whether any load has succeeded yet.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class LiveHistoryActivity extends MyAppCompatActivity  {

    private PullToRefreshListView listView;
    /**
     * Rows for the adapter. Each map has a "type" of "0" (year header, with the year under the
     * "tiem" key), "1" (ordinary record) or "2" (record drawn with the closing icon). Record rows
     * also carry live_id, title, created_at and user_id.
     */
    private ArrayList<Map<String, String>> dataList;
    private CommonAdapter<Map<String, String>> adapter;
    /**
     * Maps a four-digit year string to the dataList index of the most recently placed record of
     * that year, so the next record of the same year goes one slot after it. It is kept across
     * pages, so a year that already has an entry gets no second header.
     */
    private Map<String, Integer> yearList = new HashMap<>();
    /**
     * Teacher whose history is listed, read from the "teacherid" extra (0 when the extra is
     * absent) and sent as user_id.
     */
    private int teacherid;

    /**
     * Last page that loaded successfully; pull-up asks for page + 1 and the overlay's reload asks
     * for page itself.
     */
    private int page = 1;
    private int pageSize = 10;
    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;
    /**
     * Set after the first successful response; from then on, failures show a retry view instead of
     * the loading overlay's failure state.
     */
    public boolean isNetworkTong = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_history);

        this.teacherid = this.getIntent().getIntExtra("teacherid", 0);
        loadHistoryView();
    }

    // 初始化历史直播页面
    private void loadHistoryView(){
        listView = (PullToRefreshListView)findViewById(R.id.lv_live_history_list);
        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, String>>(
                this, dataList, R.layout.live_history_item
        ) {
            @Override
            public void convert(ViewHolder helper, Map<String, String> item, int position) {
                TextView time = helper.getView(R.id.iv_live_history_item_time);
                ImageView img = helper.getView(R.id.iv_live_history_item_img);

                View line = helper.getView(R.id.live_history_bottom_line);
                String title = "";
                String timeName = "";
                // The line is made visible again on every bind, because a recycled row view may
                // last have been a year header, which hid it.
                line.setVisibility(View.VISIBLE);
                // The row type picks the icon, the text size and the time label: the header shows
                // a fixed label with the year as its title, and record rows show the title with
                // the month and day of created_at.
                switch (item.get("type")){
                    case "0":
                        time.setTextSize(COMPLEX_UNIT_SP, 14);
                        time.setGravity(Gravity.CENTER);
                        timeName = "时间";
                        img.setImageResource(R.mipmap.live_history_start);
                        title = item.get("tiem");
                        line.setVisibility(View.GONE);
                        break;
                    case "1":
                        time.setTextSize(COMPLEX_UNIT_SP, 12);
                        time.setGravity(Gravity.CENTER);
                        img.setImageResource(R.mipmap.live_history_midtime);
                        title = item.get("title");
                        timeName = DateTimeUtils.getTimeData(item.get("created_at"), "MM-dd");
                        break;
                    // Type 2 keeps whatever text size and gravity the recycled view last had,
                    // because only the other two cases set them.
                    case "2":
                        img.setImageResource(R.mipmap.live_history_last_icon);
                        title = item.get("title");
                        timeName = DateTimeUtils.getTimeData(item.get("created_at"), "MM-dd");
                        break;
                }

                helper.setText(R.id.tv_live_history_item_title, title);
                time.setText(timeName);
            }
        };
        listView.setAdapter(adapter);
        // Only pull-up is enabled, so the list grows page by page and is never reloaded by pulling
        // down.
        listView.setMode((PullToRefreshBase.Mode.PULL_FROM_END));
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // page holds the last page that loaded, so a failed pull-up asks for the same next
                // page again.
                loadReferenceData(page + 1);
            }
        });

        // 返回
        ((ImageView)findViewById(R.id.live_history_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by one from dataList, with index 0 taken by the
                // pull-to-refresh list's header view. Year header rows (type "0") are skipped, so
                // only record rows open a session.
                Map<String, String> item = dataList.get(position - 1);
                if(item != null){
                    if(!item.get("type").equals("0")) {
                        Intent intent = new Intent(LiveHistoryActivity.this, LiveActivity.class);
                        // Both ids are passed as strings taken from the row map.
                        intent.putExtra("teacherId", item.get("user_id"));
                        intent.putExtra("liveid", item.get("live_id"));
                        startActivity(intent);
                    }
                }
            }
        });

        // The first request is made through the overlay's onLoadData callback, with page still at
        // 1.
        loadNetwork();
    }

    // 装入数据
    private void setDataItem(List<Map<String, Object>> tmpList){
        // Before new records are added, a final row of type "2" is turned back into an ordinary
        // row, so the closing icon can move to the new page's last record.
        if(dataList != null && dataList.size() > 0){
            Map<String, String> hashLast = dataList.get(dataList.size() - 1);
            if(hashLast.get("type") == "2"){
                hashLast.put("type", "1");
                dataList.set(dataList.size() - 1, hashLast);
            }
        }
        // 处理数据为映射表
        for(int i = 0; i < tmpList.size(); i++){
            // Example on an empty list with records from years A, A, B: the first adds a header at
            // 0, stores 1 and lands at 1. The second goes to 2 and stores 2. The third adds a
            // header at 3, stores 4 and lands at 4.
            String years = DateTimeUtils.getTimeData(tmpList.get(i).get("created_at").toString(), "yyyy");
            int index;
            if(yearList.containsKey(years)){
                index = yearList.get(years) + 1; // 插入到该年份最后一项之后
                // 更新年份对应list的位置
                yearList.put(years, index);
            }else{
                HashMap<String, String> hashTop = new HashMap<>();
                hashTop.put("type", "0");
                hashTop.put("tiem", years);
                dataList.add(hashTop);
                // The stored value equals the index the new record takes, right after its header.
                yearList.put(years, dataList.size()); // 取索引最后一位
                index = dataList.size();
            }

            Map<String, String> hash = new HashMap<>();
            // Only the last record of this response is typed "2".
            if(i + 1 == tmpList.size()) {
                hash.put("type", "2");
            }else{
                hash.put("type", "1");
            }
            hash.put("live_id", tmpList.get(i).get("live_id").toString());
            hash.put("title", tmpList.get(i).get("title").toString());
            hash.put("created_at", tmpList.get(i).get("created_at").toString());
            hash.put("user_id", tmpList.get(i).get("user_id").toString());
            // Inserting by index rather than appending lets a record of a year already in the list
            // go after that year's other records.
            dataList.add(index, hash);
        }
    }

    // 加载历史直播数据
    private void loadReferenceData(final int pageIndex){
        RequestParams params = new RequestParams();
        // teacherid and pageSize are sent as ints and page as its decimal string.
        params.put("user_id", teacherid);
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", pageSize);

        HttpClientHelper.get("https://mapi.sample.example/live/histories", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The pull-up spinner is ended before parsing, so it stops even when the body is
                // rejected.
                listView.onRefreshComplete();
                String jsonString = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    // status arrives as a string and must parse to 1. data is itself a JSON string
                    // and is parsed a second time.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // Page 1 replaces the list; later pages add to it.
                        if(pageIndex == 1){
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("historys"));
                        if(tmpList != null){
                            setDataItem(tmpList);
                            adapter.notifyDataSetChanged();
                        }
                        // page advances only on success, so a failed pull-up retries the same
                        // page.
                        page = pageIndex;
                        // Pull-up is switched off once page * pageSize reaches total_count. With
                        // 10 per page and 25 in total, page 3 gives 30 > 25. With exactly 20 in
                        // total, page 2 gives 20, which also switches it off.
                        if((page * pageSize) >= data.getInt("total_count")){
                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                        isNetworkTong = true;
                        loadItemNoView();
                    } else {
                        // A status other than 1 is handled like a network failure, with a null
                        // throwable.
                        onFailure(statusCode, headers, responseBody, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, responseBody, e);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                listView.onRefreshComplete();
                // Before any load succeeds, the loading overlay shows its own failure state;
                // afterwards a retry view covers the content instead. Any earlier retry view is
                // removed first, so only one sits in the layout.
                if (loadNetwork == null || isNetworkTong) {
                    FrameLayout contentLayout = (FrameLayout)findViewById(R.id.live_history_content);
                    if(refreshDataView != null){
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(LiveHistoryActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the exact page that failed, which may be 1 or a later page.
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
        // The previous overlay is removed first, so calling this again does not stack overlays in
        // the content layout.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(LiveHistoryActivity.this, (FrameLayout)findViewById(R.id.live_history_content)){
            @Override
            public void onSetView(){

            }

            @Override
            public void onLoadData() {
                // Uses page, not page + 1, so the overlay reloads the last page that succeeded, or
                // page 1 before any success.
                loadReferenceData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    public void loadItemNoView(){
        // Called after each successful load; the loading overlay is removed whether or not data
        // arrived.
        loadNetwork.removeView();
        if(dataList.size() <= 0){
            // An empty list shows the empty-state view. If one already exists, it is hidden (which
            // nulls the field) and the recursive call builds a fresh one, so the recursion goes
            // only one level deep.
            if(loadItemNoView == null){
                final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.live_history_content);
                loadItemNoView = new LoadItemNoView(LiveHistoryActivity.this) {
                    @Override
                    public void onShowView(){
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView(){
                        contentLayout.removeView(viewItemNo);
                        // Nulling the field is what lets the next call recreate the view and ends
                        // the recursion above.
                        loadItemNoView = null;
                    }
                };
            }else{
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            // With data present, any empty-state view left from an earlier load is removed.
            if(loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }
}
