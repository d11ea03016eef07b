/*
 * Shows a paged, pull-to-refresh list of unanswered questions for the stored user, and lets the
 * user open a compose screen to answer one. onCreateView builds the image options, the text
 * parser, the list adapter and the LoadNetwork holder. Data arrives through loadQuestionData,
 * started by a pull gesture, a LoadNetwork reload, a retry bar or a successful compose result. A
 * success replaces or extends dataList, records page, sets isNetworkTong and then calls
 * loadItemNoView to swap the empty-list view in or out. Failures go to LoadNetwork until the first
 * success and to a RefreshDataView retry bar after it.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TeacherQuestionFragment extends Fragment {
    /**
     * Last page index that loaded successfully. Pull-up asks for page + 1 and a LoadNetwork reload
     * asks for page itself, so a failed request leaves it unchanged and the same page is asked for
     * again.
     */
    private int page=1;
    private View view;
    private PullToRefreshListView listView;
    /**
     * Backing list shared with the adapter and the answer button. It is cleared only when page 1
     * succeeds, and it grows when later pages are appended.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private ParseContent parseContent;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    public LoadItemNoView loadItemNoView; //记录无数据显示

    public LoadNetwork loadNetwork; //记录无网络警告
    public RefreshDataView refreshDataView;
    /**
     * Set by the first reply with status 1. Before that, a failure shows the LoadNetwork
     * failure view; after it, a RefreshDataView retry bar.
     */
    public boolean isNetworkTong=false; //判断是否网络通

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and every later findViewById in this class
        // searches it, so it must be set before initView and loadNetwork run.
        view = View.inflate(getActivity(), R.layout.fragment_teacher_question, null);
        // Built before initView because convert uses these options for every head image. The stub
        // and failure images are photo225, an empty URI shows the launcher icon, and images are
        // cached in memory and on disc with 5 px rounded corners.
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片
                .build(); // 创建配置过得DisplayImageOption对象
        parseContent=new ParseContent(view.getContext());

        initView();
        // No request is sent here directly; the list fills only through the LoadNetwork callbacks,
        // a pull gesture or a compose result.
        loadNetwork();
        return view;
    }
    //初始化信息
    private void initView(){
        listView=(PullToRefreshListView) view.findViewById(R.id.fragment_teacher_question_listView);
        dataList=new ArrayList<Map<String, Object>>();
        adapter=new CommonAdapter<Map<String, Object>>(view.getContext(),dataList,R.layout.fragment_teacher_question_list_item) {
            @Override
            public void convert(ViewHolder helper, final Map<String, Object> item,final int position) {
                // Each row's data entry is a JSON string that is parsed on every bind. nickname,
                // created_at, content and head_img must all be present, because toString is called
                // on each value.
                Map<String,Object> data= HttpUtils.getMapDataForJson(item.get("data").toString());
                helper.setText(R.id.fragment_teacher_question_list_item_nickname,data.get("nickname").toString());
                helper.setText(R.id.fragment_teacher_question_list_item_time,getStandardDate(data.get("created_at").toString()));
                helper.setSpannedText(R.id.fragment_teacher_question_list_item_content,parseContent.parseText("【问】："+data.get("content").toString()));

                ImageView imageView=(ImageView) helper.getView(R.id.fragment_teacher_question_list_item_head_img);
                // head_img holds a path appended to a fixed image host; loading and rounding
                // follow the options built in onCreateView.
                ImageLoader.getInstance().displayImage("https://img.stockqa.example/" + data.get("head_img").toString(), imageView, options);

                helper.getView(R.id.fragment_teacher_question_list_item_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks the item up by the adapter position captured at bind time and
                        // passes its item_id to the compose screen.
                        Map<String, Object> map = dataList.get(position);
                        Intent intent=new Intent(v.getContext(),ComposeActivity.class);
                        intent.putExtra("title","回答问题");
                        intent.putExtra("itemid",map.get("item_id").toString());
                        // Request code 100 is what onActivityResult matches to reload page 1.
                        startActivityForResult(intent,100);

                    }
                });
            }
        };
        listView.setAdapter(adapter);
        // BOTH enables both pull gestures; the first three label calls set the footer, the last
        // three the header.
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
                // Pull-down always restarts at page 1, and the success handler clears dataList
                // only for that page.
                loadQuestionData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last success, e.g. page 3 after pages 1 and 2
                // loaded.
                loadQuestionData(page + 1);
            }
        });
    }


    //读取问答数据
    private void loadQuestionData(final int pageIndex){
        // One GET per page of 10 unanswered questions. user_id is added only when stored user info
        // exists and parses; otherwise the request goes out without it.
        RequestParams params = new RequestParams();
        JSONObject userInfo= UserInfoUtils.getUserInfo(view.getContext(),"UserInfo");
        if(userInfo!=null){
            try{
                params.put("user_id", userInfo.getInt("user_id"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");
        params.put("is_answer", "0");//0是未回答，1是已回答
        HttpClientHelper.get("https://mapi.stockqa.example/question/answers", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Ends the refresh animation before parsing, so a malformed body still releases
                // the list.
                listView.onRefreshComplete();
                String data = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(data);
                    // status is read as a string and parsed to int; any value other than 1 is sent
                    // to onFailure with a null throwable.
                    int states = Integer.parseInt(jo.getString("status"));

                    if (states == 1) {// 状态status为1时才是成功

                        JSONObject json = new JSONObject(jo.getString("data"));
                        // Page 1 replaces the list; any other page appends to it.
                        if(pageIndex==1){
                            dataList.clear();
                        }

                        List<Map<String, Object>> tmpList= HttpUtils.getDataForJson(json.getString("questions"));
                        // page advances to pageIndex even when tmpList is null, so the next
                        // pull-up asks for the page after this one.
                        page = pageIndex;
                        if(tmpList!=null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        // Not reset anywhere in this class, so after one success every failure
                        // builds a retry bar.
                        isNetworkTong = true;
                        // Runs after the list changes, so the empty-view decision sees the new
                        // size.
                        loadItemNoView();
                    }else{
                        onFailure(statusCode, headers, bytes, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON parse error takes the same failure path as a transport error.
                    onFailure(statusCode, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Also reached from onSuccess, for a status other than 1 or an unparsable body.
                listView.onRefreshComplete();
                //如果无网络请求
                if(loadNetwork!=null&&!isNetworkTong){
                    loadNetwork.loadFailure();
                }else{

                    final FrameLayout contentLayout=(FrameLayout)view.findViewById(R.id.fl_home_content_view);
                    if(refreshDataView!=null){
                        // Removing the previous bar's layout first leaves only one retry bar in
                        // the frame when failures repeat.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView=new RefreshDataView(view.getContext(),contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the very page that failed, so a failed pull-up to page 4
                            // retries page 4 rather than page + 1.
                            loadQuestionData(pageIndex);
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
        // Removes any earlier holder's view before replacing it; onSetView and onBackClick do
        // nothing here.
        if(loadNetwork!=null){
            loadNetwork.removeView();
        }
        loadNetwork=new LoadNetwork(view.getContext(),(FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {

                // Reloads page, which is still 1 until a request succeeds.
                loadQuestionData(page);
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
        //防止无网络和空对象及数据存在同时显示
        loadNetwork.removeView();
        // The removeView call above relies on loadNetwork being set, which onCreateView does
        // before any request can succeed. An empty list leads to the no-items view, and a
        // non-empty one hides any existing one.
        if(dataList.size()<=0){
            if(loadItemNoView==null){
                final FrameLayout contentLayout=(FrameLayout)view.findViewById(R.id.fl_home_content_view);

                // The holder's onShowView adds viewItemNo to the content frame; onHideView removes
                // it and clears the field.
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
                // onHideView sets loadItemNoView to null, so the recursive call below takes the
                // creation branch and recurses no further.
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
        // timeStr must be decimal epoch seconds, since Long.parseLong throws NumberFormatException
        // on anything else.
        long time = System.currentTimeMillis() - (t * 1000);//当前时间与参数时间的毫秒差
        // The float divisors make every unit round up: 90 s gives mill 90 and minute 2.
        long mill = (long) Math.ceil(time / 1000.0f);//秒前
        long minute = (long) Math.ceil(time / 60 / 1000.0f);// 分钟前
        long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);// 小时
        long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);//天前
        // A unit is used only when it is at least 2: 26 h gives day 2, so "2天前"; 3 h 10 min gives
        // hour 4; 1 s or less or a future time gives "刚刚". Day 32 and up shows the absolute date.
        if (day -1> 30) {
            // The epoch milliseconds are passed as a Long and printed as month-day hour:minute,
            // with no suffix added.
            sb.append(formatter.format(Long.parseLong(timeStr)*1000));
        } else if (day-1 > 0) {
            sb.append(day +"天");
        } else if (hour-1 > 0) {
            // 23 h 30 min gives hour ceil(23.5) = 24 while day is ceil(0.979) = 1, so this prints
            // 1天, not 24小时.
            if(hour>=24){
                sb.append("1"+"天");
            }else{
                sb.append(hour +"小时");
            }

        } else if (minute -1> 0) {
            // 59 min 30 s gives minute ceil(59.5) = 60 while hour is ceil(0.991) = 1, so the hour
            // branch is skipped and this prints 1小时.
            if (minute == 60) {
                sb.append("1" + "小时");
            } else {
                sb.append(minute + "分钟");
            }
        } else if (mill-1 > 0) {
            // 59.5 s gives mill 60 while minute is ceil(0.991) = 1, so this prints 1分钟.
            if (mill == 60) {
                sb.append("1" + "分钟");
            } else {
                sb.append(mill + "秒");
            }
        } else {
            sb.append("刚刚");
        }
        // Adds 前 to every relative result except 刚刚; exactly 31 days still reads 31天前.
        if (!sb.toString().equals("刚刚") && day - 1<=30) {
            sb.append("前");
        }
        return  sb.toString();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a compose screen that returns RESULT_OK for request 100 reloads from page 1; a
        // cancelled one changes nothing.
        if(requestCode==100&&resultCode==Activity.RESULT_OK){
            loadQuestionData(1);
        }

    }
}
