/*
 * Lists the advisers the user follows, ten per page, in a pull-to-refresh list: pulling down
 * reloads page 1 and pulling up asks for the next page. loadMyTeacherData is the single fetch
 * path, started by the loading overlay's onLoadData hook, by both pull gestures and by the retry
 * view. On status 1 it replaces or extends dataList, updates page and then calls loadItemNoView to
 * show or hide the empty-list view. dataList is shared with the adapter, so it is changed in place
 * and followed by notifyDataSetChanged. Tapping a row opens a live screen for that adviser.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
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

public class MyTeacherActivity extends MyAppCompatActivity {

    private PullToRefreshListView listView;
    public LoadNetwork loadNetwork; //请求网络
    public boolean isNetworkTong = false; //是否网络通了
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;
    private RelativeLayout backgrounLayout;  //背景


    private DisplayImageOptions options;
    /**
     * The same list instance the adapter reads from; it is never reassigned after initView.
     */
    private List<Map<String,Object>> dataList;
    private CommonAdapter adapter;
    private LinearLayout contentNetwork;
    private View noDataView;
    /**
     * Last page that loaded successfully. It starts at 1 and advances only when a response
     * succeeds, so a failed pull-up asks for the same page again next time.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_teacher);

        ImageView back = (ImageView) findViewById(R.id.activity_my_teacher_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //图片选项
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.photo225) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)  //质量
                .displayer(new RoundedBitmapDisplayer((5))) //是否设置为圆角，弧度为多少
                .build();

        initView();
        loadNetwork();
    }

    /**
     * 加载网络状态
     */
    public void loadNetwork(){

        // Dropping the old overlay first stops two overlays from stacking in the content frame.
        if(loadNetwork != null){
            loadNetwork.removeView();
        }

        loadNetwork = new LoadNetwork(MyTeacherActivity.this,(FrameLayout) findViewById(R.id.fl_home_content_view)){

            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Uses the current page, which is 1 on the first load.
                loadMyTeacherData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * 没有数据显示
     */
    public void loadItemNoView(){
        // Called only after a successful load, so the loading overlay is no longer needed.
        loadNetwork.removeView();
        // For an empty list, the empty-state view is created if missing. If one already exists, it
        // is hidden and the method recurses; the recursive call creates a fresh view because
        // onHideView cleared the field. For a non-empty list, any empty-state view is hidden.
        if(dataList.size() <= 0){
            if(loadItemNoView == null){
                final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(MyTeacherActivity.this) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field is what lets the recursive call above create a new
                        // instance and stop after one extra level.
                        loadItemNoView = null;
                    }
                };
            }else{
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            if( loadItemNoView != null){
                loadItemNoView.onHideView();
            }
        }
    }

    private void initView(){
        listView = (PullToRefreshListView)findViewById(R.id.activity_my_teacher_listView);
        dataList = new ArrayList<>();

        adapter = new CommonAdapter<Map<String, Object>>(MyTeacherActivity.this,dataList,R.layout.activity_my_teacher_list_item) {
            // Each adapter has its own formatter, which uses the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.activity_my_teacher_list_item_nickname,item.get("nickname").toString());
                helper.setText(R.id.activity_my_teacher_list_item_honor,item.get("honor").toString()); //荣耀
                // created_at is in seconds and the formatter takes milliseconds, so it is
                // multiplied by 1000. For example, 1500000000 becomes 1500000000000 ms, which is
                // then formatted as a yyyy-MM-dd date.
                helper.setText(R.id.activity_my_teacher_list_item_time,formatter.format(Long.parseLong(item.get("created_at").toString()) * 1000)); //时间

                ImageView imageView = (ImageView) helper.getView(R.id.activity_my_teacher_list_item_head_img);
                // head_img is a path appended to the image host; options supply the placeholder,
                // the failure image and the rounded corners.
                ImageLoader.getInstance().displayImage("https://img.sample-img.example/" + item.get("head_img").toString(),imageView,options); //加载图片
            }
        };

        listView.setAdapter(adapter);
        // BOTH enables the pull-down and pull-up gestures handled below. The labels set next
        // belong to the bottom (false, true) and top (true, false) loading layouts.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚上拉时，显示的提示
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads page 1, which replaces the list.
                loadMyTeacherData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last loaded one; page itself changes only when that
                // response succeeds.
                loadMyTeacherData(page + 1);
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one ahead of dataList, so position 1 is dataList index 0.
                Map<String,Object> item = dataList.get(position - 1); //请从1开始
                // Rows without a user_id do nothing when tapped.
                if(item.get("user_id") != null){
                    // One specific user id opens VideoLiveActivity and every other id opens
                    // LiveActivity; both receive the id as a string in the teacherId extra.
                    if(Integer.parseInt(item.get("user_id").toString()) == 10412){
                        Intent intent = new Intent(view.getContext(),VideoLiveActivity.class); //该老师进入视频直播
                        intent.putExtra("teacherId",item.get("user_id").toString());
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(view.getContext(),LiveActivity.class);
                        intent.putExtra("teacherId",item.get("user_id").toString());
                        startActivity(intent);
                    }
                }

            }
        });



    }


    /**
     * 获取关注的老师
     */
    private void loadMyTeacherData(final int pageIndex){

        RequestParams params = new  RequestParams();
        JSONObject userInfo = UserInfoUtils.getUserInfo(MyTeacherActivity.this,"UserInfo");
        if(userInfo != null){
            try {
                // Without stored user info no token is sent, but the page parameters are still
                // added.
                params.put("token",UserInfoUtils.createUserToken(userInfo.getInt("user_id"),userInfo.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.put("page",Integer.toString(pageIndex));
        params.put("page_size","10");
        HttpClientHelper.get("https://mapi.sample-host.example/user/attention-advisers", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Ends the pull animation first, so the list is released whatever the response
                // contains.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if(states == 1){
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // Page 1 replaces the list, both on the first load and on pull-down; other
                        // pages are appended.
                        if(pageIndex == 1){
                            dataList.clear();
                        }
                        //追加返回的数据
                        List<Map<String,Object>> tmpList = HttpUtils.getDataForJson(data.getString("attentions"));
                        // Set before the null check, so a page whose attentions parse to null
                        // still counts as loaded.
                        page = pageIndex;
                        if(tmpList != null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        // From now on, failures show the retry view rather than the overlay's
                        // failure state.
                        isNetworkTong = true;
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Same choice as on the first load: the overlay shows the failure before any
                // success, and the retry view is used after.
                if(loadNetwork != null && isNetworkTong == false){
                    loadNetwork.loadFailure();
                }else{
                    final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.fl_home_content_view);
                    if(refreshDataView != null){
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(MyTeacherActivity.this,contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the exact page that failed, so a failed pull-up is repeated
                            // rather than skipped.
                            loadMyTeacherData(pageIndex);
                        }
                    };

                }
            }
        });
    }
}
