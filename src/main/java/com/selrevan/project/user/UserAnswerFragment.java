/*
 * Shows a paged, pull-to-refresh list of answered questions fetched with the stored user's token.
 * Each row shows the question, one answer's text and author, the answer count and a relative time.
 * Tapping a row opens UserAskStockDetailActivity for that row's item_id. loadAnswerData fetches a
 * page: a success replaces or extends dataList, records page, sets isNetworkTong and calls
 * loadItemNoView. Failures go to LoadNetwork before the first success and to a RefreshDataView
 * retry bar after it.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.ParseContent;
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
 * 我的问答
 */
public class UserAnswerFragment extends Fragment {
    /**
     * Last page loaded successfully; the first fetch through onLoadData asks for page 1.
     */
    private int page = 1;
    private View view;
    private PullToRefreshListView listView;
    /**
     * Backing list shared with the adapter and the item click listener; page 1 replaces it and
     * later pages append to it.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private ParseContent parseContent;
    private View noDataView;

    public LoadItemNoView loadItemNoView; //记录无数据显示
    public LoadNetwork loadNetwork; //记录无网络警告
    public RefreshDataView refreshDataView;
    private LinearLayout contentNetwork;
    private RelativeLayout backgrounLayout;
    /**
     * Becomes true on the first reply with status 1 and is not reset here. It decides whether a
     * failure calls loadFailure or builds a retry bar.
     */
    public boolean isNetworkTong=false; //判断是否网络通

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. ParseContent is built before initView because the adapter
        // formats text with it on every bind.
        view = View.inflate(getActivity(), R.layout.fragment_user_answer, null);
        parseContent=new ParseContent(view.getContext());
        initView();
        // Creates the LoadNetwork holder last because it needs the inflated content frame; no
        // request is sent here directly.
        loadNetwork();
        return view;
    }
    //初始化信息
    private void initView(){
        listView=(PullToRefreshListView) view.findViewById(R.id.fragment_user_answer_listView);
        dataList=new ArrayList<Map<String, Object>>();
        adapter=new CommonAdapter<Map<String, Object>>(view.getContext(),dataList,R.layout.fragment_user_answer_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item,int position) {
                // The row's data is a JSON string, and the answer inside it is another JSON
                // string; both are parsed on every bind. nickname and the answer text come from
                // answer, created_at and the question from data, and answer_count from the row.
                // Each must be present, because toString is called on it.
                Map<String,Object> data= HttpUtils.getMapDataForJson(item.get("data").toString());
                Map<String,Object> answer= HttpUtils.getMapDataForJson(data.get("answer").toString());
                helper.setText(R.id.fragment_user_answer_list_item_nickname,answer.get("nickname").toString());
                helper.setText(R.id.fragment_user_answer_list_item_time,getStandardDate(data.get("created_at").toString()));
                helper.setSpannedText(R.id.fragment_user_answer_list_item_answer, parseContent.parseText("【回答】："+answer.get("content").toString()));
                helper.setSpannedText(R.id.fragment_user_answer_list_item_question, parseContent.parseText("【问】："+data.get("content").toString()));

                // e.g. an answer_count of 3 shows 3人回答.
                helper.setText(R.id.fragment_user_answer_list_item_count,item.get("answer_count").toString() + "人回答");
            }
        };

        listView.setAdapter(adapter);
        // BOTH enables pull-down refresh and pull-up paging; the footer labels are set first, then
        // the header labels.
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
                // Pull-down restarts at page 1, and a success then clears dataList before adding
                // rows.
                loadAnswerData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for one past the last successful page. A failure leaves page unchanged, so
                // the next pull asks for the same page again.
                loadAnswerData(page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting one maps the list position back to dataList, assuming one header row
                // ahead of the data rows; tapping the first data row reads dataList.get(0).
                Map<String, Object> map = dataList.get(position-1);

                Intent intent = new Intent(view.getContext(), UserAskStockDetailActivity.class);
                intent.putExtra("itemid", map.get("item_id").toString());
                startActivity(intent);
            }
        });
    }


    //读取问答数据
    private void loadAnswerData(final int pageIndex) {


        // One GET per page. The token is added only when stored user info exists and both user_id
        // and auth_key parse.
        RequestParams params = new RequestParams();
        JSONObject userInfo= UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (userInfo != null) {
            try {
                params.put("token", UserInfoUtils.createUserToken(userInfo.getInt("user_id"), userInfo.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.put("page", Integer.toString(pageIndex));
        // This request names the size pagesize, fixed at 10, and is_answer 1 asks for answered
        // items.
        params.put("pagesize", "10");
        params.put("is_answer", "1");//0是未回答，1是已回答
        HttpClientHelper.get("https://mapi.stockqa.example/question/asks", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Ends the refresh animation before parsing, so a malformed body still releases
                // the list.
                listView.onRefreshComplete();

                String data = new String(bytes);

                try {

                    JSONObject jo = new JSONObject(data);
                    int states = Integer.parseInt(jo.getString("status"));
                    // status is read as a string and parsed; any value other than 1 goes to
                    // onFailure with a null throwable.
                    if (states == 1) {// 状态status为1时才是成功
                        JSONObject json = new JSONObject(jo.getString("data"));
                        if(pageIndex==1){
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(json.getString("questions"));
                        // page takes pageIndex on every reply with status 1, even when tmpList is
                        // null.
                        page = pageIndex;
                        if(tmpList!=null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }
                        isNetworkTong = true;
                        // Called after the list changes, so the empty view reflects the new size.
                        loadItemNoView();
                    }else{
                        onFailure(statusCode, headers, bytes, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON parse error ends up in the same failure path.
                    onFailure(statusCode, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Also reached from onSuccess, for a status other than 1 or an unparsable body.
                listView.onRefreshComplete();

                //如果无网络请求
                if(loadNetwork!=null&&!isNetworkTong){
                    // Before any success, the LoadNetwork holder is told of the failure.
                    loadNetwork.loadFailure();
                }else{
                    final FrameLayout contentLayout=(FrameLayout)view.findViewById(R.id.fl_home_content_view);
                    if(refreshDataView!=null){
                        // Any earlier retry bar is removed before a new one is added, so repeated
                        // failures leave one bar.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView=new RefreshDataView(view.getContext(),contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // The bar's retry removes its own layout and asks again for the page
                            // that failed.
                            loadAnswerData(pageIndex);
                        }
                    };
                }
            }
        });
    }
    /**
     * 加载无网络
     */
    public void loadNetwork(){
        // Removes the previous holder's view, if any, before creating a new one bound to the
        // content frame; onSetView and onBackClick do nothing here.
        if(loadNetwork!=null){
            loadNetwork.removeView();
        }
        loadNetwork=new LoadNetwork(view.getContext(),(FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {

                // Reloads the current page, which is 1 on the first load.
                loadAnswerData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }
    /**
     * 加载数据为零
     */
    public void loadItemNoView(){
        //  防止无网络和空对象及数据存在同时显示
        loadNetwork.removeView();
        // Relies on loadNetwork being non-null, which onCreateView ensures. An empty list leads to
        // the no-items view; a non-empty one hides any that exists.
        if(dataList.size()<=0){
            if(loadItemNoView==null){
                final FrameLayout contentLayout=(FrameLayout)view.findViewById(R.id.fl_home_content_view);

                // onShowView adds viewItemNo to the content frame; onHideView removes it and
                // clears the field, so a later call builds a new holder.
                loadItemNoView=new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView=null;
                    }
                };

            }else{
                // Once onHideView has cleared the field, the recursive call builds a new holder
                // and returns without recursing again.
                loadItemNoView.onHideView();
                //重新显示
                loadItemNoView();
            }
        }else if(loadItemNoView!=null){
            loadItemNoView.onHideView();
        }
    }

    //将秒级时间戳转为相对时间描述
    public static String getStandardDate(String timeStr) {
        // Uses the default locale and time zone, and is only reached for items more than 31 days
        // old.
        SimpleDateFormat formatter=new SimpleDateFormat("MM-dd HH:mm");
        StringBuffer sb = new StringBuffer();
        long t = Long.parseLong(timeStr) ;//参数为秒级时间戳
        // timeStr is epoch seconds; Long.parseLong throws NumberFormatException for non-numeric
        // input.
        long time = System.currentTimeMillis() - (t * 1000);//当前时间与参数时间的毫秒差
        // The float divisors round every unit up: 90 s gives minute 2, so "2分钟前".
        long mill = (long) Math.ceil(time / 1000.0f);//秒前
        long minute = (long) Math.ceil(time / 60 / 1000.0f);// 分钟前
        long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);// 小时
        long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);//天前
        // A unit is used only when it is at least 2: 26 h gives "2天前", 1 s or less or a future time
        // gives "刚刚", and day 32 and up gives the absolute date.
        if (day -1> 30) {
            // Printed as month-day hour:minute with no suffix; exactly 31 days still reads 31天前.
            sb.append(formatter.format(Long.parseLong(timeStr)*1000));
        } else if (day-1 > 0) {
            sb.append(day +"天");
        } else if (hour-1 > 0) {
            // 23 h 30 min rounds hour up to 24 while day is still 1, so this prints 1天.
            if(hour>=24){
                sb.append("1"+"天");
            }else{
                sb.append(hour +"小时");
            }

        } else if (minute -1> 0) {
            // 59 min 30 s rounds minute up to 60 while hour is still 1, so this prints 1小时.
            if (minute == 60) {
                sb.append("1" + "小时");
            } else {
                sb.append(minute + "分钟");
            }
        } else if (mill-1 > 0) {
            // 59.5 s gives mill 60 while minute is 1, so this prints 1分钟; 5 s gives 5秒.
            if (mill == 60) {
                sb.append("1" + "分钟");
            } else {
                sb.append(mill + "秒");
            }
        } else {
            sb.append("刚刚");
        }
        // Every result except 刚刚 and the absolute date gets the 前 suffix.
        if (!sb.toString().equals("刚刚") && day - 1<=30) {
            sb.append("前");
        }
        return  sb.toString();
    }
}
