/*
 * Shows a signed-in user's watch list of stocks as a paged pull-up list, or a sign-in and register
 * prompt when no user id is stored. onCreate reads the stored user info and inflates one of two
 * layouts into the field view, which onCreateView wires up and returns. Loading a page first asks
 * the app server for the user's stock codes, then sends those codes to a second quote endpoint,
 * and the parsed quote rows are appended to dataList, which the adapter renders. The page,
 * isNetworkTong and overlay fields carry state between these asynchronous replies, and after a
 * login result updateLoadView swaps the layout and rebuilds this chain.
 */
package com.selrevan.project.stock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.login_register.RegisterActivity;
import com.selrevan.project.main.App;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.StockUtils;
import com.selrevan.project.utils.UserInfoUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MyStockFragment extends Fragment {

    private View view;

    /**
     * token and userid are filled by loadUserInfo; a userid above zero is what every branch here
     * treats as signed in.
     */
    private String token = null;
    private int userid = 0;

    // 获取股票数据需要的基础数据
    private int page = 1;
    /**
     * page holds the last page the server confirmed; with pageSize 10, page 3 covers items 21 to
     * 30.
     */
    private int pageSize = 10;

    /**
     * 股票列表
     */
    private PullToRefreshListView myList;
    /**
     * 数据
     */
    private ArrayList<Map<String, String>> dataList;
    /**
     * 数据适配器
     */
    private CommonAdapter<Map<String, String>> adapter;

    /**
     * Found inside the list layout; it is made visible only when page 1 reports a total of zero.
     */
    public View noDataView;

    /**
     * 是否为自选股票视图 true为显示自选股票
     */
    public boolean isMyStock = false;
    /**
     * 是否为网络已通 true 为通
     */
    public boolean isNetworkTong = false;

    /**
     * Overlay built by loadNetwork() whose retry reloads page 1; it is removed at the start of
     * each successful reply.
     */
    public LoadNetwork loadNetwork;

    public LoadItemNoView loadItemNoView;

    public RefreshDataView refreshDataView;

    /**
     * Relies on onCreate having filled view and userid; with a user it wires the list and builds
     * the network overlay, but no data request is sent from here directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (userid > 0) {
            isMyStock = true;
            loadMyStockView();
            loadNetwork();
        } else {
            isMyStock = false;
            loadLoginView();
        }

        return view;
    }

    /**
     * 页面刷新
     */
    public void refreshData() {
        // Reloading page 1 makes the reply clear dataList, so a refresh replaces the list rather
        // than appending to it.
        if (isMyStock) {
            loadMyStockData(1);
        }
    }

    /**
     * 更新页面(用于登录返回后刷新数据界面)
     */
    public void updateLoadView() {
        // Clears the content container and inflates the layout matching the freshly read user; the
        // local view below only shadows the field, and lookups on the field still find the new
        // child because it sits inside the field's tree.
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.mtock_layout_content_view);
        layout.removeAllViews();

        // Must run before the branch so the userid test reflects the login that just finished.
        loadUserInfo();

        if (userid > 0) {
            View view = View.inflate(getActivity(), R.layout.stock_my_frament, null);
            view.setId(0);
            layout.addView(view);

            isMyStock = true;
            loadMyStockView();
            loadNetwork();
        } else {
            View view = View.inflate(getActivity(), R.layout.stock_login_view, null);
            view.setId(0);
            layout.addView(view);

            isMyStock = false;
            loadLoginView();
        }
    }

    /**
     * 加载我的自选股票界面
     */
    private void loadMyStockView() {

        // Every lookup here goes through the field view, so the my-stock layout must already be
        // inside it or these calls get null.
        noDataView = view.findViewById(R.id.stock_my_frament_no_data);

        LinearLayout searchBut = (LinearLayout) view.findViewById(R.id.ll_stock_my_search_but);
        searchBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), StockSearchActivity.class);
                startActivity(intent);
            }
        });

        myList = (PullToRefreshListView) view.findViewById(R.id.lv_stock_search_list);

        dataList = new ArrayList<Map<String, String>>();

        adapter = new CommonAdapter<Map<String, String>>(view.getContext(), dataList, R.layout.stock_my_item) {
            // Keeps at least one integer digit and exactly two decimals, so 3.1 shows as "3.10"
            // and 0.5 as "0.50".
            DecimalFormat df = new DecimalFormat("######0.00");

            @Override
            public void convert(ViewHolder helper, Map<String, String> item, int position) {

                helper.setText(R.id.tv_stock_my_item_name, item.get("name").toString());

                helper.setText(R.id.tv_stock_my_item_code, item.get("code").toString());

                helper.setText(R.id.tv_stock_my_item_point, df.format(Float.parseFloat(item.get("points").toString())));

                TextView textView = (TextView) helper.getView(R.id.tv_stock_my_item_floating);

                double ratio = Double.parseDouble(item.get("ratio").toString());

                // A ratio of -100 or less shows "----" in grey; otherwise 1.5 shows "+1.50%" on
                // red, -0.3 shows "-0.30%" on green, and exactly 0 shows "0.00%" on green since
                // only positive values get the plus sign and red.
                if (ratio <= -100) {
                    textView.setTextColor(getResources().getColor(R.color.font_444444));
                    textView.setText("----");
                } else {
                    textView.setTextColor(getResources().getColor(R.color.nav_tab_ffffff));
                    textView.setText((ratio > 0 ? "+" : "") + df.format(ratio) + "%");

                    if (ratio > 0) {
                        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_red_sheape));
                    } else {
                        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_green_sheape));
                    }
                }
            }
        };
        myList.setAdapter(adapter);

        // Only pulling up from the end is enabled, so the gesture always means load the next page.
        myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        myList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        myList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        myList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last confirmed one; page itself advances only when
                // that reply succeeds.
                loadMyStockData(page + 1);
            }
        });

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The refreshable list counts a header row at position 0, so list position 1 maps
                // to dataList index 0.
                Map<String, String> model = dataList.get(position - 1);

                if (model != null) {
                    Intent intent = new Intent(view.getContext(), StockDetailedActivity.class);

                    // The detail screen is opened with code2, not the code shown in the row.
                    intent.putExtra("code", model.get("code2").toString());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 获取我的自选股列表数据
     *
     * @param pageIndex
     */
    private void loadMyStockData(final int pageIndex) {
        RequestParams params = new RequestParams();
        // The token is rebuilt from the stored id and auth key on each request.
        params.put("token", UserInfoUtils.createUserToken(userid, token));
        params.put("page", pageIndex);
        params.put("page_size", pageSize);

        HttpClientHelper.get("https://mapi.stockapp.example/stock/my", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // The pull spinner is stopped before parsing so it ends even if parsing throws.
                myList.onRefreshComplete();

                String rdata = new String(bytes);

                try {

                    if (loadNetwork != null) {
                        loadNetwork.removeView();
                    }

                    JSONObject jo = new JSONObject(rdata);

                    // A nonzero status is handled as a usable reply; any other status leaves page,
                    // list and views unchanged.
                    if (Integer.parseInt(jo.getString("status")) != 0) {

                        isNetworkTong = true;

                        // page only moves forward after a reply with a success status, so a failed
                        // pull asks for the same next page again.
                        page = pageIndex;

                        // Clearing happens here, before the quotes for the new page arrive, so
                        // page 1 replaces the list while later pages append.
                        if (page == 1) {
                            dataList.clear();
                        }

                        jo = new JSONObject(jo.getString("data"));


                        // An empty account on page 1 disables pulling and shows the no-data view;
                        // any other reply re-enables pulling, which the check below may switch off
                        // again.
                        if (page == 1 && jo.getInt("total_count") <= 0) {
                            myList.setMode(PullToRefreshBase.Mode.DISABLED);
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            myList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            noDataView.setVisibility(View.GONE);
                        }

                        if (jo.getInt("total_count") <= 0) {
                            loadItemNoView();
                        } else {

                            // Pulling stops once this page reaches past the total: with pageSize
                            // 10 and total 25, page 3 gives 30 > 25 and disables it, while page 2
                            // gives 20 and keeps it on.
                            if (page * pageSize > jo.getInt("total_count")) {
                                myList.setMode(PullToRefreshBase.Mode.DISABLED);
                            }

                            // The stock array is parsed into maps and passed on for the quote
                            // request; dataList is filled only from that second reply.
                            if (jo.getString("stocks") != null && !jo.getString("stocks").isEmpty()) {
                                List<Map<String, Object>> stockList = HttpUtils.getDataForJson(jo.getString("stocks"));

                                loadStockSinna(stockList);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body shows the retry overlay for the same page.
                    showRetryView(pageIndex);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                myList.onRefreshComplete();

                // Before any usable reply, a failure goes to the network overlay whose retry
                // reloads page 1; after one, a retry overlay re-requests only the failed page.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    showRetryView(pageIndex);
                }
            }
        });
    }

    /**
     * A retry view over the content that asks for pageIndex again.
     */
    private void showRetryView(final int pageIndex) {
        // Any earlier retry layout is removed first, so repeated failures leave a single overlay
        // in the container.
        final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
        if (refreshDataView != null) {
            contentLayout.removeView(refreshDataView.layout);
        }
        refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
            @Override
            public void onRefreshData() {
                // The overlay removes itself before repeating the request, so a new failure can
                // add a fresh one.
                contentLayout.removeView(layout);
                loadMyStockData(pageIndex);
            }
        };
    }

    /**
     * 加载网络视图
     */
    public void loadNetwork() {

        // The old overlay view is removed before a new one is built so overlays do not pile up in
        // the container.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        if (userid > 0) {
            loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
                @Override
                public void onLoadData() {
                    // Starts again from page 1, which replaces the list.
                    loadMyStockData(1);
                }

                @Override
                public void onBackClick() {

                }

                @Override
                public void onSetView() {

                }
            };
        }
    }

    /**
     * 没有列表数据
     */
    public void loadItemNoView() {

        // Only an empty list gets an overlay; with items present, any existing overlay is hidden.
        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {

                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);

                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            } else {
                // onHideView nulls the field, so the recursive call takes the first branch and
                // builds a new overlay.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }

    /**
     * 获取新浪股票数据
     *
     * @param data
     */
    private void loadStockSinna(List<Map<String, Object>> data) {

        String param = "";

        // A null stock list disables further pulls and sends no quote request.
        if (data == null) {
            myList.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            for (int i = 0; i < data.size(); i++) {

                Map<String, Object> stock = data.get(i);

                // Each entry adds "s_", its type, its code and a trailing comma, so type "ab" and
                // code "123" give "s_ab123,"; all entries go out as one query value.
                param += "s_" + stock.get("type").toString() + stock.get("code").toString() + ",";
            }

            // An empty stock array leaves the string empty and no quote request is sent.
            if (param != null && !param.isEmpty()) {
                HttpClientHelper.get("http://hq.sinajs.cn/list=" + param, new RequestParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            // The quote body is decoded as GBK before StockUtils.regularCode turns
                            // it into rows; a failed quote request does nothing, leaving the list
                            // as it was.
                            String rdata = new String(bytes, "GBK");

                            bindingStockData(StockUtils.regularCode(rdata));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
        }
    }

    /**
     * 绑定列表数据
     *
     * @param values
     */
    private void bindingStockData(List<Map<String, String>> values) {

        // Rows are appended and never replaced; page 1 depends on the earlier clear in
        // loadMyStockData.
        if (values != null) {
            dataList.addAll(values);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        try {
            JSONObject model = UserInfoUtils.getUserInfo(getActivity(), "UserInfo");

            // Without stored info the user is reset to signed out; a JSONException keeps whatever
            // values were set before it was thrown.
            if (model != null) {
                token = model.getString("auth_key");
                userid = model.getInt("user_id");
            } else {
                userid = 0;
                token = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载登录视图
     */
    private void loadLoginView() {
        Button loginBut = (Button) view.findViewById(R.id.stock_login_but);
        loginBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 登录
                Intent intent = new Intent(view.getContext(), LoginActivity.class);
                // Request codes 40 and 30 reach onActivityResult, but only 40 has a case there, so
                // a register result is ignored.
                startActivityForResult(intent, 40);
            }
        });

        Button registeredBut = (Button) view.findViewById(R.id.stock_registered_but);
        registeredBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 注册
                Intent intent = new Intent(view.getContext(), RegisterActivity.class);
                startActivityForResult(intent, 30);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 首先获取用户信息
        loadUserInfo();

        // The layout is chosen here, before onCreateView, from the user read just above;
        // onCreateView's branch has to agree with this choice.
        if (userid > 0) {
            view = View.inflate(getActivity(), R.layout.stock_my_frament, null);
        } else {
            view = View.inflate(getActivity(), R.layout.stock_login_view, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 40: //登录
                // Login counts as successful only when the login screen returns result code 40.
                if (resultCode == 40) { // 登录成功

                    App app = (App) view.getContext().getApplicationContext();

                    // updateLoadView rereads userid, so it has to run before the id is copied to
                    // the main activity.
                    updateLoadView();

                    app.mainActivity.userid = userid;

                    app.mainActivity.user.setUserInfoView();

                    // The message client is always closed here and restarted only if a user id is
                    // now set.
                    app.mainActivity.closeMqttCallback();

                    app.mainActivity.getUnreadCount();

                    if (userid > 0) {
                        app.mainActivity.stratMqttClient();
                    }
                }
                break;
        }
    }
}
