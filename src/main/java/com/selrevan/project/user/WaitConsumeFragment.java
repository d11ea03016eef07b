/*
 * Shows a paged, pull-to-refresh list of the user's orders and labels each row's item type and
 * status from numeric codes. onCreateView runs initView to wire the list, adapter and pull
 * listeners, then loadNetwork attaches the loading overlay, whose onLoadData fetches the page held
 * in page. Each fetch goes through loadData, which sends a token built from stored user info. On
 * success it replaces or extends dataList and then updates the empty-state view; on failure it
 * shows either the first-load failure view or a retry overlay. The fields page and isNetworkTong
 * carry state between these callbacks.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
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

/**
 * Order list requested with type 1 and status 3. It uses the same pull-to-refresh and overlay
 * handling as the question list.
 */
public class WaitConsumeFragment extends Fragment {

    private View view;
    private CommonAdapter adapter;
    private List<Map<String, Object>> dataList;
    private PullToRefreshListView listView;
    /**
     * Last page index that loaded successfully. It is set only in onSuccess, so a failed pull-up
     * asks for the same next page again.
     */
    private int page = 1;
    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    /**
     * False until the first successful load. onFailure uses it to pick the loadNetwork failure
     * view or the retry overlay.
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(),R.layout.fragment_wait_consume,null);
        initView();
        loadNetwork();
        return view;
    }

    private void initView() {
        listView = (PullToRefreshListView) this.view.findViewById(R.id.fragment_wait_consume_listView);

        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(),dataList,R.layout.fragment_wait_consume_list_item){
            // One formatter per adapter, and it includes the year.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // Item type codes 1, 2, 3 and 20 map to labels; any other code leaves the label
                // empty, so the title shows only the quoted name.
                String typeStr = "";
                if(item.get("item_type").toString().equals("1")){
                    typeStr = "礼物";
                }else if(item.get("item_type").toString().equals("2")){
                    typeStr = "红包";
                }else if(item.get("item_type").toString().equals("3")){
                    typeStr = "上香";
                }else if(item.get("item_type").toString().equals("20")){
                    typeStr = "投资内参";
                }

                // The title is the type label followed by the item name in double quotes.
                helper.setText(R.id.fragment_wait_consume_list_item_title,typeStr+"\""+(item.get("item_name").toString())+"\"");
                // created_at is Unix seconds, multiplied by 1000 for the formatter.
                helper.setText(R.id.fragment_wait_consume_list_item_time,formatter.format(Long.parseLong(item.get("created_at").toString())*1000));
                // price is shown as the raw string from the response.
                helper.setText(R.id.fragment_wait_consume_list_item_price,item.get("price").toString());
                // Status codes 30, 1, 10 and 20 map to labels; any other code leaves the status
                // text empty.
                String status = "";
                if(item.get("status").toString().equals("30")){
                    status = "已完成";
                }else if(item.get("status").toString().equals("1")){
                    status = "已过期";
                }else if(item.get("status").toString().equals("10")){
                    status = "失败";
                }else if(item.get("status").toString().equals("20")){
                    status = "待支付";
                }
                helper.setText(R.id.fragment_wait_consume_list_item_status,status);
            }
        };
        listView.setAdapter(adapter);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always reloads page 1, which replaces the list.
                loadData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the next page, whose rows are added.
                loadData(page+1);
            }
        });

    }

    private void loadData(final int pageIndex){
        // Defaults used when no user info is stored or a field fails to read. The token is then
        // built from user id 0 and an empty key, and it is sent with every request.
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo_json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if(userInfo_json!=null){
            try {
                userid = userInfo_json.getInt("user_id");
                auth_key = userInfo_json.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String token = UserInfoUtils.createUserToken(userid,auth_key);
        RequestParams params = new RequestParams();
        // Ten orders per page, with type 1 and status 3 sent on every request.
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size","10");
        params.put("type","1");
        params.put("token",token);
        params.put("status","3");
        HttpClientHelper.get("https://mapi.service.example/order",params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the pull spinner first, so it ends on every path, including those handed
                // on to onFailure.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Only status 1 counts as success. Any other status, and any JSONException,
                    // goes to onFailure.
                    int states = Integer.parseInt(jo.getString("status"));
                    if(states==1){
                        JSONObject data = new JSONObject(jo.getString("data"));
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("orders"));
                        // page is set before the clear check, so that check is the same as testing
                        // pageIndex. page also advances when orders yields null.
                        page = pageIndex;
                        // Page 1 replaces the list; later pages are added.
                        if(page==1) dataList.clear();
                        if(tmpList!=null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }
                        // Overlays are updated before isNetworkTong is set; loadItemNoView does
                        // not read that flag, so the order makes no difference.
                        loadItemNoView();
                        isNetworkTong = true;
                    }else {
                        onFailure(i, headers, bytes, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(i, headers, bytes, e);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Before the first success, the loadNetwork view reports the error. After it, or
                // when loadNetwork is null, a retry overlay is shown.
                if(loadNetwork!=null&&!isNetworkTong){
                    loadNetwork.loadFailure();
                }else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // The previous retry overlay is removed, so repeated failures leave only one.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the same pageIndex that failed, so a failed pull-up retries
                            // that next page rather than page 1.
                            loadData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * Replaces any existing loading overlay with a new one; its onLoadData reloads the current
     * page.
     */
    public void loadNetwork(){
        if(loadNetwork!=null){
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(),(FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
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

    /**
     * Removes the loading overlay, then shows the empty-state view when dataList is empty and
     * removes it otherwise. It relies on loadNetwork having been set in onCreateView.
     */
    public void loadItemNoView(){
        loadNetwork.removeView();
        if(dataList.size()<=0){
            if(loadItemNoView==null){
                final FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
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
            }else {
                // Hiding nulls the field, so the recursive call rebuilds the empty-state view and
                // stops after one level.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else {
            if(loadItemNoView!=null){
                loadItemNoView.onHideView();
            }
        }
    }

}
