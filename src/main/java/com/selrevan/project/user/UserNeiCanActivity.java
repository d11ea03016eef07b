/*
 * Lists the signed-in user's purchased reports page by page in a pull-to-refresh list and opens a
 * detail screen for a tapped row. onCreate configures image options, builds the adapter and
 * listeners, then creates a LoadNetwork placeholder whose onLoadData requests the current page.
 * loadNeiCanData sends the stored user token with the page number and a page size of 5. Pull-down
 * requests page 1 and replaces the list, while pull-up requests page+1 and appends. After each
 * good response, loadItemNoView removes the placeholder and shows or hides an empty-list view;
 * failures go to the placeholder or a retry panel depending on isNetworkTong.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用户内参界面
 * */
public class UserNeiCanActivity extends MyAppCompatActivity {
    private RelativeLayout backgrounLayout;
    private PullToRefreshListView listView;
    private CommonAdapter adapter;
    private List<Map<String,Object>> dataList;
    /**
     * Last page that loaded with status 1; starts at 1, and both the LoadNetwork reload and
     * pull-up paging build on it.
     */
    private int page=1;
    /**
     * Shared by every row's image load; built in onCreate before initView so the adapter can use
     * it.
     */
    private DisplayImageOptions options;
    private LinearLayout contentNetwork;
    /**
     * Set once a response arrives with status 1. Before that, failures go to loadNetwork;
     * afterwards they show a RefreshDataView.
     */
    public boolean isNetworkTong = false;                    //记录是否网络通过
    /**
     * Placeholder in the content frame; replaced by loadNetwork() and removed by loadItemNoView
     * after each successful load.
     */
    public LoadNetwork loadNetwork;
    private View noDataView;
    /**
     * Non-null only while an empty-list view exists; its onHideView resets the field to null.
     */
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_nei_can);
        ((ImageView)findViewById(R.id.activity_user_nei_can_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.neican_photo)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.neican_photo)       //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)      //设置图片的解码类型
                .build();
        // Order matters: initView creates dataList and the adapter that the response callbacks
        // use, and loadNetwork() needs the content frame from the layout set above.
        initView();
        loadNetwork();
    }

    private void initView(){
        listView=(PullToRefreshListView)findViewById(R.id.activity_user_nei_can_listView);
        dataList = new ArrayList<>();
        adapter= new CommonAdapter<Map<String,Object>>(this,dataList,R.layout.activity_user_nei_can_list_item){
            // Fields of the adapter instance, so each formatter is created once and reused for
            // every row.
            SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd");
            SimpleDateFormat formatter2 = new SimpleDateFormat("MM-dd HH:mm");
            @Override
            public void convert(ViewHolder helper,Map<String,Object> item, int position) {
                helper.setText(R.id.activity_user_nei_can_list_item_title,item.get("title").toString());
                // Timestamps are Unix seconds, multiplied by 1000 for Date; e.g. start_at 60
                // becomes 60000 ms. Each row map must contain every key read here, since toString
                // is called on each value.
                helper.setText(R.id.activity_user_nei_can_list_item_serve_date,"服务期:"+formatter1.format(new Date(Long.parseLong(item.get("start_at").toString())*1000))+"至"+formatter1.format(new Date(Long.parseLong(item.get("end_at").toString())*1000)));
                helper.setText(R.id.activity_user_nei_can_list_item_summary,item.get("summary").toString());
                helper.setText(R.id.activity_user_nei_can_list_item_count,item.get("pay_count").toString()+"人订阅");
                helper.setText(R.id.activity_user_nei_can_list_item_time,"购买时间:"+formatter2.format(new Date(Long.parseLong(item.get("pay_created_at").toString())*1000)));
                helper.setText(R.id.activity_user_nei_can_list_item_price,"¥"+item.get("price").toString());
                ImageView imageView = helper.getView(R.id.activity_user_nei_can_list_item_img);
                // Image paths are relative and get the image host prefixed; the stub and failure
                // images come from options.
                ImageLoader.getInstance().displayImage("https://img.stockadvisor.example/"+item.get("reference_img").toString(), imageView, options);
                ImageView statusImg = helper.getView(R.id.activity_user_nei_can_list_item_status);
                // Status 0, 1 and 2 each pick their own icon; any other value leaves the image as
                // it is.
                if(item.get("status").toString().equals("0")){
                    statusImg.setImageResource(R.mipmap.neican_end_icon2);
                }else if(item.get("status").toString().equals("1")){
                    statusImg.setImageResource(R.mipmap.neican_end_icon3);
                }else if(item.get("status").toString().equals("2")){
                    statusImg.setImageResource(R.mipmap.neican_end_icon1);
                }
            }
        };

        listView.setAdapter(adapter);
        // BOTH enables pull-down refresh and pull-up paging; the first flag of
        // getLoadingLayoutProxy selects the header labels, the second the footer labels.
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
                loadNeiCanData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With page 2 this requests page 3; page becomes 3 only after that response
                // succeeds, so a failed pull-up asks for page 3 again next time.
                loadNeiCanData(page+1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include the header row, so position 1 maps to dataList index 0.
                Map<String,Object> map=dataList.get(position-1);
                Intent intent =new Intent(view.getContext(),UserNeiCanDetailActivity.class);
                intent.putExtra("referenceid",map.get("reference_id").toString());
                startActivity(intent);
            }
        });
    }

    private void loadNeiCanData(final int pageIndex){
        // Without stored user info the request goes out with no token; a JSON error while reading
        // the user info also leaves the token out.
        JSONObject jo= UserInfoUtils.getUserInfo(this, "UserInfo");
        RequestParams params = new RequestParams();
        if(jo!=null){
            try{
                params.put("token",UserInfoUtils.createUserToken(jo.getInt("user_id"),jo.getString("auth_key")));
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.put("page",Integer.toString(pageIndex));
        // Page size is fixed at five rows; both values are sent as strings.
        params.put("page_size","5");
        HttpClientHelper.get("https://api.stockadvisor.example/reference/my-buys", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Ends the pull animation first, whatever the response turns out to hold.
                listView.onRefreshComplete();
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // Page 1 replaces the list, and any other page appends to it.
                        if(pageIndex==1){
                            dataList.clear();
                        }
                        // A null list from the parser adds nothing, but the empty-view check below
                        // still runs.
                        List<Map<String,Object>> tmpList =HttpUtils.getDataForJson(data.getString("references"));
                        if(tmpList!=null){
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }
                        // Runs even when no rows arrived, so an empty first page shows the
                        // empty-list view.
                        loadItemNoView();
                        // The page advances only when status is 1.
                        page=pageIndex;
                        isNetworkTong = true;
                    } else {
                        // Any status other than 1, and a parse error below, reuse onFailure so the
                        // same failure UI appears; the throwable is null in this branch.
                        onFailure(statusCode, headers, responseBody, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    onFailure(statusCode, headers, responseBody, e1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                listView.onRefreshComplete();
                // Before the first response with status 1, the LoadNetwork view reports the failure.
                // After that, a retry panel replaces any earlier one.
                if ( loadNetwork == null || isNetworkTong) {
                    // The retry panel asks again for the same pageIndex that failed, e.g. page 3
                    // after a failed pull-up.
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(UserNeiCanActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            loadNeiCanData(pageIndex);
                        }
                    };
                } else
                    loadNetwork.loadFailure();
            }
        });
    }

    /**
     * Removes any earlier placeholder before building a new one in the content frame; its
     * onLoadData reloads the current page value, which is 1 on first start.
     */
    public void loadNetwork(){
        if ( loadNetwork != null)
            loadNetwork.removeView();
        loadNetwork = new LoadNetwork(UserNeiCanActivity.this,((FrameLayout) findViewById(R.id.fl_home_content_view))) {
            @Override
            public void onSetView() {
            }
            @Override
            public void onLoadData() {
                loadNeiCanData(page);
            }
            @Override
            public void onBackClick() {
            }
        };
    }

    public void loadItemNoView() {
        // loadNetwork must already exist here, which onCreate ensures before any request is sent.
        loadNetwork.removeView();
        // With an empty list, the empty-list view is created, or if one exists it is hidden and
        // this method recurses once; onHideView sets the field to null, so the second call takes
        // the create branch.
        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(UserNeiCanActivity.this) {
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
                loadItemNoView.onHideView();
                loadItemNoView();
            }

        } else if (loadItemNoView != null){
            // Rows exist, so any shown empty-list view is removed.
            loadItemNoView.onHideView();
        }
    }

}
