/*
 * Shows a stock ranking list, loaded page by page from an external quote service and sorted by
 * changepercent. onCreate wires the back button, builds the list through loadStockView, which also
 * fires the first load, and adds a refresh button. loadRankingData requests the current page; page
 * 1 replaces dataList and later pages append to it. Pulling up advances the page, and a failure
 * moves it back. Tapping a row opens StockDetailedActivity with that row's symbol.
 */
package com.selrevan.project.stock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class StockFloatActivity extends MyAppCompatActivity {

    private PullToRefreshListView myList;
    private CommonAdapter<Map<String, Object>> adapter;
    private int page = 1;
    /**
     * Sent as num, the number of rows per page.
     */
    private int pageSize = 20;
    private ArrayList<Map<String, Object>> dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_float);

        ImageView back = (ImageView)findViewById(R.id.iv_stock_search_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        loadStockView();

        ImageView refreshImg = (ImageView)findViewById(R.id.iv_stock_refresh);
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the list right away, so the screen is blank until the first page arrives
                // again.
                page = 1;
                if(myList!=null && dataList!=null){
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    loadRankingData();
                }
            }
        });
    }

    /**
     * 加载股票排行列表
     */
    private void loadStockView(){
        myList = (PullToRefreshListView)findViewById(R.id.lv_stock_float_list);

        //加载显示更多时状态
        myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        myList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        myList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        myList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        //上拉动作
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                page += 1;
                loadRankingData();
            }
        });

        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(this,dataList,R.layout.recommend_home_stock_item) {
            // Always two decimals, with at least one integer digit: 3.1 shows as "3.10".
            private DecimalFormat df = new DecimalFormat("######0.00");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.r_stock_item_codename,item.get("name").toString());
                helper.setText(R.id.r_stock_item_code,item.get("code").toString());

                // The trade value is shown as the row's price. Both fields are parsed as doubles,
                // so a non-numeric value throws while the row is being bound.
                double open = Double.parseDouble(item.get("trade").toString());
                double changepercent = Double.parseDouble(item.get("changepercent").toString());

                TextView range = (TextView)helper.getView(R.id.r_stock_item_range);
                helper.setText(R.id.r_stock_item_price,df.format(open));


                // Positive changes are red with an explicit "+", for example 2 → "+2.00%". Zero
                // and negative changes are green, and a negative keeps the minus sign from the
                // format: -1.5 → "-1.50%", 0 → "0.00%".
                if(changepercent>0){
                    range.setTextColor(getResources().getColor(R.color.font_d94332));
                    range.setText("+" + df.format(changepercent) + "%");
                }else{
                    range.setTextColor(getResources().getColor(R.color.font_22ac38));
                    range.setText(df.format(changepercent) + "%");
                }


            }
        };

        myList.setAdapter(adapter);
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView position is one ahead of the dataList index. The detail screen
                // receives the symbol field, not the code field shown in the row.
                Map<String,Object> item = dataList.get(position - 1);
                if(item!=null){
                    Intent intent = new Intent(view.getContext(), StockDetailedActivity.class);
                    intent.putExtra("code",item.get("symbol").toString());
                    startActivity(intent);
                }
            }
        });

        loadRankingData();
    }

    /**
     * 加载股票排行榜
     */
    private void loadRankingData(){
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("num", pageSize);
        // asc is "0" with sort on changepercent; the remaining parameters are sent as fixed
        // values.
        params.put("sort", "changepercent");
        params.put("asc", "0");
        params.put("node", "hs_a");
        params.put("symbol", "");
        params.put("_s_r_a", "sort");
        params.put("qq-pf-to", "pcqq.c2c");

        HttpClientHelper.get("http://vip.stock.finance.sina.com.cn/quotes_service/api/json_v2.php/Market_Center.getHQNodeData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                myList.onRefreshComplete();
                try {
                    // The reply bytes are decoded as GBK before JSON parsing.
                    String jsonString = new String(bytes,"GBK");
                    if(page ==1){
                        dataList.clear();
                    }
                    // If parsing returns null, the list and adapter are left as they were. Nothing
                    // here disables pull-up, so further pages can always be requested.
                    List<Map<String, Object>> data = HttpUtils.getDataForJson(jsonString);
                    if(data!=null){
                        dataList.addAll(data);
                        adapter.notifyDataSetChanged();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                myList.onRefreshComplete();
                // Moves back from a failed page so the next pull retries it; page never drops
                // below 1.
                if(page > 1){
                    page -= 1;
                }
            }
        });
    }
}
