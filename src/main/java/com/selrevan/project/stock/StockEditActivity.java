/*
 * Shows the signed-in user's saved stocks, filtered by the search box, and lets the user pick rows
 * and remove them on the server. Every text change resets to page 1, clears the selection and
 * calls findUserStock. Pulling up past the end increments page and calls it again. findUserStock
 * sends a paged GET; page 1 replaces dataList and later pages append to it. Selected rows are kept
 * as code2 strings in seteleCode, which the adapter reads to pick each row's icon. deleteStock
 * posts those codes joined by commas, then reloads from page 1.
 */
package com.selrevan.project.stock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.selrevan.project.R;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StockEditActivity extends MyAppCompatActivity {

    private PullToRefreshListView myList;
    private EditText contentEdit;
    /**
     * One-based page index, sent as page. Pull-up raises it, a new search or a delete resets it to
     * 1, and a failed load of the latest request lowers it again.
     */
    private int page = 1;
    private int pageSize = 10;
    private String token;
    private int userid = 0;
    private CommonAdapter<Map<String, Object>> adapter;
    /**
     * Codes (code2 values) of the selected rows, in tap order. The adapter reads it to choose each
     * row's icon, and getSeleteStock joins it for the delete request.
     */
    private ArrayList<String> seteleCode = new ArrayList<>();
    /**
     * Maps a selected code to its dataList index at tap time; it is updated alongside seteleCode.
     */
    private Map<String, Integer> seteleMap = new HashMap<>();
    private ImageView cancelBut;
    private ArrayList<Map<String, Object>> dataList;
    /**
     * Counts findUserStock calls so that replies from superseded requests can be dropped. For
     * example, typing "60" then "600" sends two requests; only the second carries the current
     * value, so the first reply is ignored.
     */
    private int requestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_edit);

        // Must run before the first findUserStock, which refuses to send anything while userid is
        // still 0.
        loadUserInfo();

        cancelBut = (ImageView)findViewById(R.id.iv_stock_edit_content_cancel);

        myList = (PullToRefreshListView)findViewById(R.id.lv_stock_edit_list);
        //加载显示更多时状态
        myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        myList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        myList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        myList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        //上拉动作
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances the page before the request; onFailure moves it back so the next pull
                // asks for the same page.
                page += 1;
                findUserStock();
            }
        });

        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(this,dataList,R.layout.stock_edit_item) {

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                ImageView view = (ImageView)helper.getView(R.id.tv_stock_edit_item_select);

                // The icon is recomputed from seteleCode on every bind, so recycled rows show the
                // right state after scrolling: the delete icon for selected rows, the search icon
                // otherwise.
                if(seteleCode.indexOf(item.get("code2").toString())>-1){
                    view.setImageResource(R.mipmap.stock_del);
                }else{
                    view.setImageResource(R.mipmap.stock_sosuo);
                }

                helper.setText(R.id.tv_stock_edit_item_name,item.get("name").toString());
                helper.setText(R.id.tv_stock_edit_item_code,item.get("code2").toString());
                helper.setText(R.id.tv_stock_edit_item_price,item.get("currentPrice").toString());

            }
        };

        myList.setAdapter(adapter);
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ListView position runs one ahead of the dataList index, so position 1 maps
                // to dataList index 0.
                Map<String,Object> item = dataList.get(position - 1);
                if(item!=null){
                    ImageView imgView = (ImageView)view.findViewById(R.id.tv_stock_edit_item_select);
                    // Toggles the row's selection and updates the tapped row's icon directly
                    // rather than rebinding the whole list.
                    int index = seteleCode.indexOf(item.get("code2").toString());
                    if(index>-1){
                        seteleCode.remove(index);
                        imgView.setImageResource(R.mipmap.stock_sosuo);
                        seteleMap.remove(item.get("code2").toString());
                    }else{
                        seteleCode.add(item.get("code2").toString());
                        imgView.setImageResource(R.mipmap.stock_del);
                        seteleMap.put(item.get("code2").toString(),position-1);
                    }

                }
            }
        });

        contentEdit = (EditText)findViewById(R.id.et_stock_edit_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the box has text; the visibility checks
                // skip calls that would change nothing.
                if(contentEdit.getText().toString().isEmpty()){
                    if(cancelBut.getVisibility()==View.VISIBLE){
                        cancelBut.setVisibility(View.GONE);
                    }
                }else{
                    if(cancelBut.getVisibility()==View.GONE){
                        cancelBut.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing through the cancel button, restarts at page 1,
                // drops the selection and sends a new query. Because each keystroke sends a
                // request, requestSeq discards the older replies.
                page = 1;
                seteleCode.clear();
                findUserStock();
            }
        });

        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher above, which reloads the unfiltered list.
                contentEdit.setText("");
            }
        });


        ImageView cancel = (ImageView)findViewById(R.id.iv_stock_edit_back);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //初始化加载数据
        findUserStock();

        ImageView delBut = (ImageView)findViewById(R.id.stock_edit_delete);
        delBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete needs at least one selected code; otherwise only a prompt is shown.
                if(seteleCode.size()<=0){
                    showToast("未选中删除的股票");
                    return;
                }

                deleteStock();

            }
        });

    }

    /**
     * 加载用户登录信息
     */
    private void loadUserInfo()
    {
        try {
            JSONObject userinfo = UserInfoUtils.getUserInfo(this,"UserInfo");
            // If no stored info is found, token stays null and userid stays 0, so findUserStock
            // shows the login prompt.
            if(userinfo!=null){
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 提示消息
     */
    private void showToast(String content){
        Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     *  查找用户设置的股票信息
     */
    private void findUserStock() {
        if(userid<=0){
            showToast("请登录");
            return;
        }

        String content = contentEdit.getText().toString();
        if(content.isEmpty()){
            content = "";
        }
        RequestParams params = new RequestParams();
        params.put("code",content);
        // The token parameter is built from the user id and the stored auth key.
        params.put("token", UserInfoUtils.createUserToken(userid,token));
        params.put("page",page);
        params.put("page_size",pageSize);
        final int seq = ++requestSeq;

        HttpClientHelper.get("https://mapi.quotes-app.example/stock/search-my", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the pull indicator before the staleness check, so it also ends when a
                // superseded reply arrives.
                myList.onRefreshComplete();
                if (seq != requestSeq) {
                    return;
                }
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    final int states = Integer.parseInt(jo.getString("status"));

                    // A status of 0 leaves the list as it was.
                    if (states == 0) {
                        return;
                    }

                    // A first page replaces everything. It also re-enables pull-up, which an
                    // earlier last page may have disabled.
                    if(page==1){
                        dataList.clear();
                        seteleCode.clear();
                        myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        seteleMap.clear();
                    }

                    JSONObject model = new JSONObject(jo.getString("data"));
                    if (model.getInt("total_count") > 0) {

                        // Turns pull-up off once the loaded rows reach past the total. For
                        // example, with a total of 25 and a page size of 10, page 3 gives 30 > 25
                        // and pull-up is disabled. With a total of exactly 20, page 2 gives 20,
                        // which is not greater, so pull-up stays on.
                        if (page * pageSize > model.getInt("total_count")) {
                            myList.setMode(PullToRefreshBase.Mode.DISABLED);
                        }

                        List<Map<String, Object>> list = HttpUtils.getDataForJson(model.getString("stocks"));
                        if(list!=null){
                            dataList.addAll(list);
                        }

                    }
                    // Runs even when total_count is 0, so an emptied first page is redrawn as an
                    // empty list.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                myList.onRefreshComplete();
                // Only the latest request rolls the page back, and never below 1.
                if (seq == requestSeq && page > 1) {
                    page -= 1;
                }
            }
        });

    }

    /**
     * 删除股票列表
     */
    private void deleteStock(){
        RequestParams params = new RequestParams();
        // Sends every selected code in one comma-separated string.
        params.put("code",getSeleteStock());
        params.put("token",UserInfoUtils.createUserToken(userid,token));

        HttpClientHelper.post("https://mapi.quotes-app.example/stock/remove", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {

                    JSONObject jo = new JSONObject(rdata);
                    final int states = Integer.parseInt(jo.getString("status"));

                    if (states == 0)
                    {
                        // On status 0 the server's data text is shown as the message and no reload
                        // happens.
                        showToast(jo.getString("data"));
                        return;
                    }
                    // Reloads from page 1 with the current search text.
                    page = 1;
                    // Going back to page 1 makes the reply clear dataList and the selection before
                    // refilling the list.
                    findUserStock();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("删除失败，请稍后重试");
            }
        });
    }

    /**
     * 获取选中的股票
     */
    private String getSeleteStock(){
        // Joins the codes with commas and no trailing comma: ["600000","000001"] gives
        // "600000,000001". An empty selection gives "", though the delete button already blocks
        // that case.
        String content = "";
        for(int i=0;i<seteleCode.size();i++){
            content += seteleCode.get(i) +((seteleCode.size()-1) == i?"":",");
        }
        return content;
    }
}
