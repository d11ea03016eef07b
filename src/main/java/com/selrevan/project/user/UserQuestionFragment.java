/*
 * Shows a paged, pull-to-refresh list of questions for the current user, requested with is_answer
 * set to 0, and builds each row from a JSON string nested in the item. onCreateView first sets up
 * the image options and the text parser. initView then wires the list, adapter and pull listeners,
 * and loadNetwork attaches the loading overlay, whose onLoadData fetches the page held in page.
 * Every fetch goes through loadQuestionData: on success it replaces or extends dataList and calls
 * loadItemNoView to swap overlays, and on failure it shows either the first-load failure view or a
 * retry overlay. The fields page and isNetworkTong carry state between these callbacks.
 */
package com.selrevan.project.user;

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

public class UserQuestionFragment extends Fragment {

    private View view;
    /**
     * Rows are only cleared and extended in place, and the adapter is notified after each change.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private DisplayImageOptions options;
    private PullToRefreshListView listView;
    private ParseContent parseContent;
    /**
     * Last page index that loaded successfully. It starts at 1 and is set only in onSuccess, so a
     * failed pull-up leaves it unchanged and the next pull-up asks for the same page again.
     */
    private int page = 1;
    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    /**
     * False until the first successful load. onFailure reads it to choose between the loadNetwork
     * failure view (no data yet) and a retry overlay (data already shown).
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.fragment_user_question, null);
        // Built before initView because every row's convert passes these options to ImageLoader.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)       //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)       //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(5))  //设置成圆角图片
                .build();
        // Created before initView because convert calls it for every row.
        parseContent = new ParseContent(view.getContext());
        // initView must run before loadNetwork, because the overlay's onLoadData calls
        // loadQuestionData, which uses listView, dataList and adapter. No request is made here
        // directly; requests come from onLoadData, the pull listeners and the retry overlay.
        initView();
        loadNetwork();
        return view;
    }

    private void initView() {
        listView = (PullToRefreshListView) this.view.findViewById(R.id.fragment_user_question_listView);
        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(this.view.getContext(), dataList, R.layout.fragment_user_question_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // Each item carries its fields as a JSON string under "data", and that string is
                // parsed again every time the row is bound. nickname, created_at, content and
                // head_img must all be present, since each is read with toString.
                Map<String,Object> data = HttpUtils.getMapDataForJson(item.get("data").toString());
                helper.setText(R.id.fragment_user_question_list_item_nickname,data.get("nickname").toString());
                // created_at is Unix seconds and is turned into a relative label by
                // getStandardDate.
                helper.setText(R.id.fragment_user_question_list_item_time, getStandardDate(data.get("created_at").toString()));
                // The question text gets a fixed prefix and is passed through parseContent, which
                // returns the spanned text the row shows.
                helper.setSpannedText(R.id.fragment_user_question_list_item_question,parseContent.parseText("【问】："+data.get("content").toString()));
                ImageView imageView = helper.getView(R.id.fragment_user_question_list_item_head_img);
                // head_img is a path appended to a fixed image base URL; options supply the stub
                // image, the fallback image and the rounded display.
                ImageLoader.getInstance().displayImage( "https://img.media.example/" + data.get("head_img").toString(), imageView, options);
            }
        };
        listView.setAdapter(adapter);
        // BOTH enables pull-down (reload page 1) and pull-up (next page). In getLoadingLayoutProxy
        // the first flag selects the top header and the second the bottom footer, so the lines
        // below set footer labels first and header labels after.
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
                // Pull-down always restarts from page 1, which onSuccess treats as replacing the
                // list.
                loadQuestionData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for one past the last loaded page; page itself changes only once that
                // response succeeds.
                loadQuestionData(page+1);
            }
        });
    }

    private void loadQuestionData(final int pageIndex){
        // The token is added only when stored user info exists; otherwise the request carries the
        // paging parameters alone. A JSONException on user_id or auth_key is printed, and the
        // request still goes out without a token.
        JSONObject userInfo_json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        RequestParams params = new RequestParams();
        if(userInfo_json!=null){
            try {
                params.put("token",UserInfoUtils.createUserToken(userInfo_json.getInt("user_id"),userInfo_json.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Ten items per page; is_answer 0 is sent with every request.
        params.put("page",Integer.toString(pageIndex));
        params.put("pagesize","10");
        params.put("is_answer","0");
        HttpClientHelper.get("https://mapi.service.example/question/asks",params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the pull spinner before parsing, so it ends on every path, including those
                // handed on to onFailure.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Only status 1 counts as success. Any other status goes to onFailure with a
                    // null throwable, and a JSONException below goes there too.
                    int states = Integer.parseInt(jo.getString("status"));
                    if(states==1){
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // Page 1 (the first load, a pull-down or a retry of page 1) replaces the
                        // list; later pages are appended.
                        if(pageIndex==1){
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("questions"));
                        // page advances even when the questions array yields null, so an empty
                        // page still counts as loaded.
                        page = pageIndex;
                        if(tmpList!=null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        // Marks that data has loaded once; after this, failures show the retry
                        // overlay instead of the loadNetwork failure view. loadItemNoView then
                        // clears the loading overlay and shows or hides the empty-state view
                        // according to the size of dataList.
                        isNetworkTong = true;
                        loadItemNoView();
                    }else{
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
                // Before the first success, the loadNetwork view handles the error. After it, or
                // when loadNetwork is null, a RefreshDataView is placed over the content instead.
                if(loadNetwork!=null&&!isNetworkTong){
                    loadNetwork.loadFailure();
                }else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // Any previous retry overlay is removed first, so repeated failures do not
                    // stack overlays.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retrying repeats the pageIndex that failed, so a failed pull-up
                            // retries that next page rather than page 1.
                            loadQuestionData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * Replaces any existing loading overlay with a new one on fl_home_content_view. Its onLoadData
     * reloads the current page, which stays 1 until a load succeeds.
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
                loadQuestionData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * Removes the loading overlay, then brings the empty-state view in line with dataList. It
     * relies on loadNetwork being set, which onCreateView does.
     */
    public void loadItemNoView(){
        loadNetwork.removeView();
        if(dataList.size()<=0){
            // When the list is empty and no empty-state view exists yet, one is created and bound
            // to the content layout. Its onHideView removes it and clears the field.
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
                // An existing empty-state view is hidden, which sets the field to null. The
                // recursive call therefore takes the creation branch and rebuilds it, so the
                // recursion goes only one level deep.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else {
            // When rows are present, any empty-state view is removed.
            if(loadItemNoView!=null){
                loadItemNoView.onHideView();
            }
        }
    }

    /**
     * Turns a Unix time in seconds into a relative label such as "5分钟前". 1 second or less, or any
     * future time, gives "刚刚". More than 31 days gives "MM-dd HH:mm" with no year.
     */
    public static String getStandardDate(String timeStr) {
        // Used only for times over 31 days, in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        StringBuffer sb = new StringBuffer();
        long t = Long.parseLong(timeStr);
        // Age in milliseconds. timeStr must parse as a long, or NumberFormatException is thrown.
        long time = (System.currentTimeMillis() - (t*1000));
        // Whole seconds, rounded up.
        long mill = (long) Math.ceil(time/1000.0f);     //秒前
        // For each unit the long is first integer-divided, then divided by 1000.0f and rounded up.
        // Example: 90,000 ms gives minute ceil(1500/1000.0)=2, hour ceil(25/1000.0)=1 and day
        // ceil(1/1000.0)=1, so the minute branch yields "2分钟前".
        long minute = (long) Math.ceil(time/60/1000.0f);// 分钟前
        long hour = (long) Math.ceil(time/60/60/1000.0f);  // 小时
        long day = (long) Math.ceil(time/24/60/60/1000.0f);
        // Since every count is rounded up, each test of the form x - 1 > 0 means the count is at
        // least 2.
        if ((day - 1) > 30){
            sb.append(formatter.format(Long.parseLong(timeStr)*1000));
        }else {
            if (day - 1 > 0){
                sb.append(day+"天");
            } else {
                if ((hour - 1) > 0){
                    // Exactly 86,400,000 ms gives hour 24 but day ceil(1000/1000.0)=1, so this
                    // branch prints 1天 instead of 24小时.
                    if(hour >= 24){
                        sb.append("1天");
                    }else{
                        sb.append(hour+"小时");
                    }
                }else {
                    if ((minute - 1) > 0){
                        // Rounding up can put a value exactly on 60 while the next unit is still
                        // 1. For example, 60,000 ms gives mill 60 and minute 1, which prints as
                        // 1分钟.
                        if(minute == 60){
                            sb.append("1小时");
                        }else{
                            sb.append(minute+"分钟");
                        }
                    } else {
                        if ((mill - 1) > 0){
                            if(mill == 60){
                                sb.append("1分钟");
                            }else{
                                sb.append(mill+"秒");
                            }
                        } else{
                            sb.append("刚刚");
                        }
                    }
                }
            }
        }
        // The 前 suffix goes on every relative label and is left off both 刚刚 and the absolute date.
        if(!sb.toString().equals("刚刚") && (day - 1) <= 30){
            sb.append("前");
        }
        return sb.toString();
    }
}
