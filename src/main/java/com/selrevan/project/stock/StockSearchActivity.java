/*
 * Shows a stock search screen: each edit of the query field resets to page 1 and fetches matching
 * stocks, and pulling up from the list bottom fetches the next page and appends it to the shared
 * dataList. Each request captures its page and query text, so a late response for an older query
 * or page is dropped instead of mixing into the list. Tapping a row opens the detail screen, and
 * tapping a row's add icon posts that code for the logged-in user. Codes added successfully go
 * into addedCodes, so rebound rows keep the highlighted icon.
 */
package com.selrevan.project.stock;

import android.content.Intent;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StockSearchActivity extends MyAppCompatActivity {

    private EditText contentEdit;
    private ImageView cancelBut;
    private PullToRefreshListView myList;
    /**
     * One-based page number. It is advanced before a load-more request and moved back when that
     * request fails.
     */
    private int page = 1;
    private int pageSize = 10;
    private ArrayList<Map<String,Object>> dataList;
    private CommonAdapter<Map<String,Object>> adapter;
    private String token;
    /**
     * Zero until loadUserInfo finds a stored user. addStock treats any value at or below zero as
     * not logged in.
     */
    private int userid = 0;
    /**
     * Codes added during this screen's life. The adapter reads it on every bind, because recycled
     * row views would otherwise show a stale icon.
     */
    private Set<String> addedCodes = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_search);

        loadUserInfo();


        cancelBut = (ImageView) findViewById(R.id.iv_stock_search_content_cancel);

        myList = (PullToRefreshListView) findViewById(R.id.lv_stock_search_list);
        // Only pulling up from the bottom is enabled; it acts as load more, and there is no
        // pull-down refresh.
        myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        myList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        myList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        myList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before loading because loadSearchData sends whatever page
                // currently holds.
                page = page + 1;
                loadSearchData();
            }
        });

        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String,Object>>(this,dataList,R.layout.stock_search_item) {
            @Override
            public void convert(ViewHolder helper, Map<String,Object> item, int position) {
                // Each row map must hold non-null "code" and "name" values, or toString throws
                // here.
                final String code = item.get("code").toString();

                helper.setText(R.id.tv_stock_search_code,code);
                helper.setText(R.id.tv_stock_search_code_name, item.get("name").toString());
                final ImageView view = helper.getView(R.id.iv_stock_search_add_code);
                // The icon is set on both branches because the same view may last have shown a
                // different code.
                if (addedCodes.contains(code)) {
                    view.setImageResource(R.mipmap.stock_add_icon_h);
                } else {
                    view.setImageResource(R.mipmap.stock_add_icon_n);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addStock(code,view);
                    }
                });
            }
        };
        myList.setAdapter(adapter);

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The data index is position minus one, since the pull-to-refresh list counts a
                // header row at position 0.
                Map<String,Object> item = dataList.get(position - 1);
                if (item != null) {

                    Intent intent = new Intent(view.getContext(), StockDetailedActivity.class);
                    // The detail key is the type joined to the code, for example type "sh" and
                    // code "600000" give "sh600000".
                    intent.putExtra("code", item.get("type").toString() + item.get("code").toString());

                    startActivity(intent);
                }
            }
        });



        contentEdit = (EditText) findViewById(R.id.et_stock_search_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility is changed only on a transition, so the cancel icon shows exactly
                // while the field has text.
                if (contentEdit.getText().toString().isEmpty() && cancelBut.getVisibility() == View.VISIBLE) {
                    cancelBut.setVisibility(View.GONE);
                } else if (!contentEdit.getText().toString().isEmpty() && cancelBut.getVisibility() == View.GONE) {
                    cancelBut.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the clear done by the cancel icon, restarts at page 1.
                // Empty text makes loadSearchData return without a request.
                page = 1;
                loadSearchData();
            }
        });

        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.setText("");
            }
        });

        loadSearchData();

        ImageView backview = (ImageView) findViewById(R.id.iv_stock_search_back);
        backview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




    }


    private void loadSearchData()
    {
        final String content = contentEdit.getText().toString();
        // Snapshot taken so the callbacks can tell whether the user has since typed or paged on.
        final int requestPage = page;

        if (content.isEmpty()) {
            return;
        }


        RequestParams params = new RequestParams();
        params.put("code",content);
        params.put("page", page);
        params.put("page_size", pageSize);

        HttpClientHelper.get("https://api.stockapp.example/stock/search", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The refresh indicator is stopped before the staleness check, so discarded
                // responses still end the loading state.
                myList.onRefreshComplete();
                // Stale if a newer page was requested or the query text changed; such a response
                // must not touch dataList.
                if (requestPage != page || !content.equals(contentEdit.getText().toString())) {
                    return;
                }
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // In this endpoint a nonzero status means success.
                    if (states != 0) {
                        // The first page replaces the list and turns pulling back on, since an
                        // earlier last page may have disabled it.
                        if (page == 1) {
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                            myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                        JSONObject model = new JSONObject(jo.getString("data"));
                        if (model.getInt("total_count") > 0) {
                            // With pageSize 10 and total_count 25, page 2 gives 20, which is not
                            // above 25, so pulling stays on; page 3 gives 30, which is above 25,
                            // so pulling is disabled.
                            if (page * pageSize > model.getInt("total_count"))
                            {
                                myList.setMode(PullToRefreshBase.Mode.DISABLED);
                            }

                            dataList.addAll(HttpUtils.getDataForJson(model.getString("stocks")));
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the page is moved back, so the next pull asks for the same
                    // page again.
                    if (page > 1) {
                        page = page - 1;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                myList.onRefreshComplete();
                // Roll back only for a load-more request that is still current; otherwise a newer
                // request already owns page.
                if (requestPage > 1 && requestPage == page && content.equals(contentEdit.getText().toString())) {
                    page = requestPage - 1;
                }
            }
        });
    }


    /**
     * Reads the stored "UserInfo" object. If it is absent, token stays null and userid stays 0,
     * which blocks adding stocks.
     */
    private void loadUserInfo() {
        try {
            JSONObject userinfo =UserInfoUtils.getUserInfo(this,"UserInfo");

            if (userinfo != null) {
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String content) {
        Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    private void addStock(final String code, final ImageView view) {
        // With no stored user, a login prompt is shown and no request is made.
        if (userid <= 0) {
            showToast("请登录");
        } else {

            long timestatmp = System.currentTimeMillis();
            RequestParams params = new RequestParams();
            params.put("code", code);

            // The token is built from the user id and the stored auth key.
            params.put("token",  UserInfoUtils.createUserToken(userid, token));

            HttpClientHelper.post("https://api.stockapp.example/stock/add", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {//回调函数，并获得服务器json返回代码，拿到states代码并进行操作

                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        // 0 means refusal, with the message in "data".
                        if (states == 0) {
                            showToast(jo.getString("data"));
                        } else {
                            showToast("加入成功");
                            // The icon is updated in place, and the code is recorded so later
                            // binds of this row keep it highlighted.
                            view.setImageResource(R.mipmap.stock_add_icon_h);
                            addedCodes.add(code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A network failure leaves both the icon and addedCodes unchanged.
                    showToast("加入失败");
                }
            });
        }
    }


}
