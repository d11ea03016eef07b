/*
 * Lists users ranked for questions, ten per page from the question-ranking endpoint, and lets the
 * user act on one row through a popup. A LoadNetwork overlay triggers getQuestionRankData, and
 * pulls request page 1 or the next page. A successful reply updates dataList, page and
 * isNetworkTong, and then loadItemNoView settles the empty view. A row's button records its
 * position in selectedRow and starts QuestionRankPopupActivity for a result. onActivityResult then
 * reads the chosen option and, using selectedRow, opens the compose screen or a live screen, or
 * sends a follow request through addAttention.
 */
package com.selrevan.project.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.user.ComposeActivity;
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

/**
 * 问答排行
 */
public class QuestionRankFragment extends Fragment {
    private View view;
    private PullToRefreshListView listView;
    private CommonAdapter adapter;
    private List<Map<String, Object>> dataList;
    /**
     * Position of the row whose button was tapped last. onActivityResult and addAttention read
     * dataList at this index after the popup returns.
     */
    private int selectedRow;
    public LoadItemNoView loadItemNoView;

    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;

    private int page = 1;
    /**
     * Becomes true after the first successful page. Until then, failures go to the loading overlay
     * instead of a retry view.
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.question_rank_fragment,container,false);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);

        initView();
        loadNetwork();
        return view;
    }

    // 查看网络是否加载数据
    public void checkNetwork() {
        // Rebuilds the loading overlay rather than fetching directly; its onLoadData callback then
        // requests the current page. Before onCreateView has run, view is null and nothing
        // happens.
        if (view != null) {
            loadNetwork();
        }
    }

    public void loadNetwork() {
        // 取消加载数据
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        // 创建加载数据
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {

            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                getQuestionRankData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }
    private void initView() {
        // Looked up again although onCreateView already assigned it; both calls return the same
        // view.
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.question_rank_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, final int position) {
                // The rank shown is the adapter position plus one, so position 0 shows 1.
                // Positions 0 to 2 each get their own colour, and every later row gets the grey
                // one.
                helper.setText(R.id.question_sort, Integer.toString(position + 1));
                helper.setText(R.id.question_name, item.get("nickname").toString());
                helper.setText(R.id.question_count, item.get("show").toString());

                TextView sortText=helper.getView(R.id.question_sort);
                if (position == 0) {
                    sortText.setTextColor(getResources().getColor(R.color.font_ffb22d));
                } else if (position == 1) {
                    sortText.setTextColor(getResources().getColor(R.color.font_d94332));
                } else if (position == 2) {
                    sortText.setTextColor(getResources().getColor(R.color.font_18b5ee));
                } else {
                    sortText.setTextColor(getResources().getColor(R.color.font_999999));
                }
                // The listener captures this row's position. Request code 1000 is the code
                // onActivityResult checks for.
                helper.getView(R.id.question_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedRow=position;
                        Intent intent=new Intent(view.getContext(),QuestionRankPopupActivity.class);
                        startActivityForResult(intent,1000);
                    }
                });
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
                getQuestionRankData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with page at 3, a pull-up asks for 4. page becomes 4 only if that reply
                // has status 1.
                getQuestionRankData(page+1);
            }
        });
    }

    // 获取问答排行数据
    public void getQuestionRankData(final int indePage) {
        // Asks for one page of ten ranked users. indePage is final so the callbacks can use it for
        // clearing, for recording and for retry.
        RequestParams params=new RequestParams();
        params.put("page", Integer.toString(indePage));
        params.put("page_size", "10");
        HttpClientHelper.get("https://mapi.app.example/user/question-ranking",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo=new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if(states == 1){
                        JSONObject tmpJo = jo.getJSONObject("data");

                        // Uses the requested page, not the stored one, to choose between replacing
                        // the rows (page 1) and appending to them.
                        if(indePage==1){
                            dataList.clear();
                        }

                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(tmpJo.getString("users"));
                        if(tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();
                        // Recorded only on success. Page 1 replaces the list and later pages
                        // append.
                        page=indePage;
                        isNetworkTong = true;
                        loadItemNoView();
                    } else {
                        // A status other than 1 goes through the failure path with a null
                        // throwable. A rejected request therefore shows the same overlay or retry
                        // view as a network error.
                        onFailure(i, headers, bytes, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON takes the same failure path and passes the exception along.
                    onFailure(i, headers, bytes, e);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();

                // Before the first successful load the overlay shows its failure state. After
                // that, the rows stay and a retry view is built instead.
                if (loadNetwork != null && !isNetworkTong) {
                    // 网络加载提示
                    loadNetwork.loadFailure();
                } else {
                    // Any earlier retry layout is removed from ll_content_view before a new
                    // RefreshDataView takes the field.
                    final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {

                        @Override
                        public void onRefreshData() {
                            // 重新刷新网络
                            contentLayout.removeView(layout);
                            // Retries the exact page that failed. For example, a failed pull-up
                            // for page 4 retries page 4 while page still holds 3.
                            getQuestionRankData(indePage);
                        }
                    };
                }
            }
        });
    }
    // 加载无数据标志
    public void loadItemNoView() {
        // 取消加载数据
        if (loadNetwork != null) {
            // Every call ends the loading overlay before the empty check.
            loadNetwork.removeView();
        }


        // 设置无信息标志
        if (dataList.size() <= 0) {
            // With no rows, a missing empty view is built. An existing one is hidden, which nulls
            // the field, and the recursive call then builds a new one.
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
                        // Clearing the field lets the next empty result build a fresh instance.
                        loadItemNoView = null;
                    }
                };
            } else {
                loadItemNoView.onHideView();
                loadItemNoView();
            }

        } else {
            // With rows present, any empty view is detached and the field is cleared.
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理弹窗返回的选项
        if(requestCode==1000&&resultCode==Activity.RESULT_OK){
            // The popup writes 1, 2 or 3. A missing extra yields 0, which matches no case and does
            // nothing. A popup closed by its background returns without RESULT_OK and fails the
            // check above.
            int index=data.getIntExtra("index",0);
            switch (index){
                case 1: {
                    // Opens the compose screen with a title naming the selected user and that
                    // user's id as the target.
                    Intent wintent=new Intent(view.getContext(),ComposeActivity.class);
                    wintent.putExtra("title","向「"+dataList.get(selectedRow).get("nickname").toString()+"」提问");
                    wintent.putExtra("targetid",dataList.get(selectedRow).get("user_id").toString());
                    startActivity(wintent);
                    break;
                }
                case 2:
                    // One specific user_id opens the video live screen and any other id opens
                    // LiveActivity. Both pass the id as teacherId.
                    if(dataList.get(selectedRow).get("user_id")!=null&&Integer.parseInt(dataList.get(selectedRow).get("user_id").toString())==10412){
                        Intent twintent=new Intent(view.getContext(), VideoLiveActivity.class);
                        twintent.putExtra("teacherId",dataList.get(selectedRow).get("user_id").toString());
                        startActivity(twintent);
                    }else{
                        Intent wintent=new Intent(view.getContext(),LiveActivity.class);
                        wintent.putExtra("teacherId",dataList.get(selectedRow).get("user_id").toString());
                        startActivity(wintent);
                    }
                    break;
                case 3:
                    addAttention();
                    break;
            }
        }
    }
    private void addAttention(){
        // Reads the stored login record. Without it the user is sent to the login screen and no
        // request is made.
        JSONObject userInfo= UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if(userInfo==null){
            Intent intent=new Intent(view.getContext(), LoginActivity.class);
            startActivity(intent);
        }else{
            int userid=0;
            String auth_key="";
            // If either field is absent, the exception is only printed and the initial values stay
            // for the token.
            try {
                userid=userInfo.getInt("user_id");
                auth_key=userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestParams rparams=new RequestParams();
            // The token is built from the logged-in user's id and auth key, while user_id names
            // the user in the selected row to follow.
            rparams.put("token", UserInfoUtils.createUserToken(userid,auth_key));
            rparams.put("user_id",dataList.get(selectedRow).get("user_id").toString());
            HttpClientHelper.post("https://mapi.app.example/attention/add", rparams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo=new JSONObject(rdata);
                        int states= Integer.parseInt(jo.getString("status"));
                        // Status 1 shows a centred success toast. Any other status shows the
                        // server's "data" field as the message.
                        if(states==1){
                            Toast toast=Toast.makeText(view.getContext(),"关注成功!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            Toast toast=Toast.makeText(view.getContext(),jo.get("data").toString(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A transport failure shows a no-network toast and changes nothing else.
                    Toast toast=Toast.makeText(view.getContext(),"关注失败，无网络",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }


}
