/*
 * Shows the current user's answered questions in a pull-to-refresh list, ten rows per server page.
 * Pulling down requests page 1, which clears dataList before refilling it. Pulling up requests
 * page + 1 and appends the rows, and page only moves forward when a response with status 1
 * arrives. dataList backs the adapter, and tapping a row opens TeacherAskStockDetailActivity with
 * that row's item_id. A failure shows the LoadNetwork failure state until a first load succeeds
 * (isNetworkTong) and a RefreshDataView retry panel after that; loadItemNoView() shows an
 * empty-list panel when no rows remain.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.selrevan.project.widget.ParseContent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我是老师 -> 向讲师提问 ->  回答
 */
public class TeacherAnswerFragment extends Fragment {
    private View view;
    private PullToRefreshListView listView;

    /**
     * Last page index that the server answered with status 1, and the page that pull-up counts
     * from. For example, after pages 1 and 2 have loaded, page is 2 and pull-up requests 3.
     */
    private int page = 1;
    private List<Map<String,Object>> dataList;
    private CommonAdapter adapter;

    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;
    /**
     * Set to true after the first successful load and never reset in this class. From then on,
     * failures show a RefreshDataView instead of the LoadNetwork failure state.
     */
    public boolean isNetworkTong = false;

    private DisplayImageOptions options;
    private ParseContent parseContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.fragment_teacher_answer,null);

        //设置参数
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)// 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)// 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)//设置图片颜色格式，高质量色彩
                .displayer(new RoundedBitmapDisplayer(5))// 设置图片圆角弧度
                .build();

        parseContent = new ParseContent(view.getContext());

        // initView runs first so that listView, dataList and adapter exist before the LoadNetwork
        // callback can reach loadAnswerData.
        initView();
        loadNetwork();
        return view;
    }

    private void initView(){
        listView = (PullToRefreshListView) view.findViewById(R.id.fragment_teacher_answer_listView);

        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String,Object>>(view.getContext(), dataList, R.layout.fragment_teacher_answer_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String,Object> item, int position) {
                // Each row keeps its fields as a JSON string under "data", and the answer is a
                // further JSON string nested under "answer". Both are parsed on every bind, so
                // each key read below must be present.
                Map<String,Object> data =  HttpUtils.getMapDataForJson(item.get("data").toString());
                Map<String,Object> answer = HttpUtils.getMapDataForJson(data.get("answer").toString());;


                helper.setText(R.id.fragment_teacher_answer_list_item_nickname,answer.get("nickname").toString());
                // created_at is a Unix time in seconds, because getStandardDate multiplies it by
                // 1000 before comparing it with the clock.
                helper.setText(R.id.fragment_teacher_answer_list_item_time,getStandardDate(data.get("created_at").toString()));
                helper.setSpannedText(R.id.fragment_teacher_answer_list_item_answer,parseContent.parseText("【回答】："+answer.get("content").toString()));
                helper.setSpannedText(R.id.fragment_teacher_answer_list_item_question,parseContent.parseText("【问】："+data.get("content").toString()));
                // answer_count comes from the outer row map, not from the nested "data" object.
                helper.setText(R.id.fragment_teacher_answer_list_item_count,item.get("answer_count").toString()+"人回答");

                ImageView imageView = helper.getView(R.id.fragment_teacher_answer_list_item_head_img);
                // head_img is a relative path appended to a fixed image host prefix. options
                // supplies the stub image, the failure image and the rounded corners.
                ImageLoader.getInstance().displayImage("https://img.host.example/"+data.get("head_img").toString(),imageView, options);
            }
        };

        listView.setAdapter(adapter);

        // 设置刷新方式为上拉和下拉都有效
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // 设置上拉时显示的字符串
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // 设置下拉时显示的字符串
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        // A failed pull-up leaves page unchanged, so the next pull-up asks for the same page
        // again.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadAnswerData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadAnswerData(page+1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions reported by the pull-to-refresh list count a leading header row, so
                // row position 1 maps to dataList index 0.
                Map<String,Object> map = dataList.get(position -1 );

                Intent detail = new Intent(view.getContext(), TeacherAskStockDetailActivity.class);
                // item_id is passed under the extra key "itemid", which
                // TeacherAskStockDetailActivity reads and sends back to the server as item_id.
                detail.putExtra("itemid",map.get("item_id").toString());
                startActivity(detail);
            }
        });
    }

    /**
     * Detaches any previous LoadNetwork view before creating a new one in the content frame. Its
     * onLoadData callback requests the current page; onSetView and onBackClick do nothing.
     */
    public void loadNetwork(){
        if (loadNetwork != null){
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(),(FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                loadAnswerData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * Called after each successful load to sync the empty-list panel with dataList. It requires
     * loadNetwork to exist already, because it removes that view first.
     */
    public void loadItemNoView(){
        loadNetwork.removeView();

        if (dataList.size() <= 0){
            if (loadItemNoView == null){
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
            }else{
                // onHideView removes the panel and sets the field to null, so the recursive call
                // takes the creation branch and builds a fresh panel.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            if (loadItemNoView != null){
                loadItemNoView.onHideView();
            }
        }
    }

    /**
     * Sends page, page_size 10 and is_answer 1, plus user_id when stored user info exists.
     * pageIndex is captured so that success and retry both refer to the page that was actually
     * asked for.
     */
    private void loadAnswerData(final int pageIndex){
        JSONObject userInfo = UserInfoUtils.getUserInfo(view.getContext(),"UserInfo");
        RequestParams params = new RequestParams();
        if (userInfo != null) {
            try {
                // If the stored user info lacks an integer user_id, the exception is only printed
                // and the request goes out without user_id.
                params.put("user_id", userInfo.getInt("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.put("page",Integer.toString(pageIndex));
        params.put("page_size","10");
        params.put("is_answer","1");

        HttpClientHelper.get("https://api.host.example/question/answers",params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The pull indicator is stopped before parsing, so it clears whether the body
                // turns out valid or not.
                listView.onRefreshComplete();

                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Only status 1 counts as success. Any other value is passed to onFailure with
                    // a null throwable, so it takes the same path as a network error.
                    if (states == 1){

                        JSONObject data = new JSONObject(jo.getString("data"));

                        // Page 1 replaces the list rather than appending to it, so a pull-down
                        // refresh never duplicates rows.
                        if (pageIndex == 1){
                            dataList.clear();
                        }

                        List<Map<String,Object>> tmpList = HttpUtils.getDataForJson(data.getString("questions"));
                        // page advances even when the "questions" array parses to null, so the
                        // next pull-up moves past an empty page.
                        page = pageIndex;
                        if (tmpList != null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        isNetworkTong = true;
                        loadItemNoView();
                    }else{
                        onFailure(statusCode, headers, bytes, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body also goes through onFailure, with the parse exception as
                    // the throwable.
                    onFailure(statusCode, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                listView.onRefreshComplete();

                // Once data has loaded, any earlier retry panel is removed and replaced by a new
                // one, so at most one created here stays attached.
                if (loadNetwork == null || isNetworkTong){
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null){
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // The retry repeats the page that failed. For example, a failed
                            // pull-up for page 3 retries page 3, not page 1.
                            loadAnswerData(pageIndex);
                        }
                    };
                }else{
                    // Before any success, the failure is shown through the LoadNetwork placeholder
                    // instead.
                    loadNetwork.loadFailure();
                }
            }
        });
    }

    /**
     * Turns a Unix timestamp in seconds into a relative label. For example, a timestamp 45 s old
     * gives time = 45000 ms, mill = 45, minute = ceil(0.75) = 1, hour = 1 and day = 0. Only mill -
     * 1 > 0 holds, so the result is "45秒" followed by "前".
     */
    public static String getStandardDate(String timeStr) {

        StringBuffer sb = new StringBuffer();
        SimpleDateFormat formatter= new SimpleDateFormat("MM-dd HH:mm");
        long t = Long.parseLong(timeStr);
        long time = (System.currentTimeMillis() - (t*1000));
        // All four divide by a float and round up, e.g. 61 s gives minute = 2.
        long mill = (long) Math.ceil(time/1000.0f);//秒前
        long minute = (long) Math.ceil(time/60/1000.0f);// 分钟前
        long hour = (long) Math.ceil(time/60/60/1000.0f);// 小时
        long day = (long) Math.ceil(time/24/60/60/1000.0f);// 天前

        // day - 1 > 30 means day is 32 or more. Such a time is shown as an absolute month-day and
        // time in the device's default time zone, formatted from the same seconds value converted
        // to milliseconds.
        if (day - 1 > 30){
            sb.append(formatter.format(Long.parseLong(timeStr)*1000));
        }else{
            if (day - 1 > 0){
                sb.append(day + "天");
            } else {
                if (hour - 1 > 0){
                    // hour >= 24 while day <= 1 occurs just under a day. For example, 23.5 h gives
                    // hour = ceil(23.5) = 24 and day = ceil(0.979) = 1, shown as "1天前".
                    if (hour >= 24){// 1天以内的
                        sb.append("1天");
                    } else{
                        sb.append(hour + "小时");
                    }
                } else {
                    if (minute - 1 > 0){
                        if (minute == 60){
                            sb.append("1小时");
                        } else{
                            sb.append(minute + "分钟");
                        }
                    } else {
                        if (mill - 1 > 0){
                            if (mill == 60){
                                sb.append("1分钟");
                            } else{
                                sb.append(mill + "秒");
                            }
                        } else {
                            // Reached for 1 s or less, and for future timestamps where time is
                            // negative.
                            sb.append("刚刚");
                        }
                    }
                }
            }
        }

        // "刚刚" and absolute dates take no suffix; every other label gets "前", e.g. "5小时" becomes
        // "5小时前".
        if (sb.toString().equals("刚刚") || day - 1 > 30){

        }else{
            sb.append("前");
        }

        return  sb.toString();
    }
}
