/*
 * Lists one user's references with their title, service period, price, subscriber count and
 * status, ten per page in a pull-to-refresh list. onCreateView reads the user id, sets image
 * options and builds the list through loadView. Pulling down loads page 1 and pulling up loads the
 * next page, both through loadReferenceData. A status-1 response replaces or extends dataList,
 * turns pulling off when the first page comes back empty, updates the empty-list view and then
 * redraws. A failed request shows a retry view that reloads the same page.
 */
package com.selrevan.project.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.ReferenceDetailActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeReferencesFragment extends Fragment {

    private View view;
    private PullToRefreshListView listView;
    /**
     * Last page that loaded with status 1. Only a successful response moves it, so a failed
     * pull-up retries the same next page.
     */
    private int page = 1;
    /**
     * User whose references are listed. It comes from the "userid" argument, is 0 if that is
     * absent, and is sent as user_id.
     */
    private int userid = 0;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private CommonAdapter<Map<String,Object>> adapter;
    private List<Map<String,Object>> dataList;
    private  RefreshDataView refreshDataView;
    private LoadItemNoView loadItemNoView;

    /**
     * True from the start of each request. A successful load that leaves the list empty sets it
     * back to false; a load that returns rows leaves it true.
     */
    public boolean isLoadFragment = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_home_references,container,false);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0))
                .build();
        imageLoader = ImageLoader.getInstance();
        // A bundle must be supplied as the fragment's arguments.
        Bundle bundle = this.getArguments();
        userid = bundle.getInt("userid",0);
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_home_user_references_list);
        loadView();
        return  view;
    }

    private void loadView() {
        dataList = new ArrayList<>();
        // Held final so the row button listeners below can use it to start the detail screen.
        final Context  context = view.getContext();
        adapter = new CommonAdapter<Map<String,Object>>(context,dataList,R.layout.user_home_references_item) {
            @Override
            public void convert(ViewHolder helper,Map<String,Object> item, int position) {
                // Each item must carry title, start_at, end_at, price, pay_count, nickname,
                // head_img, status and reference_id. Each is read with toString(), so a missing
                // key ends the bind with an exception.
                helper.setText(R.id.tv_user_home_references_title,item.get("title").toString());
                // The service period is the start and end dates, each formatted yyyy-MM-dd and
                // joined by "至".
                helper.setText(R.id.tv_user_home_references_time,"服务期: " + DateTimeUtils.getTimeData(item.get("start_at").toString(),"yyyy-MM-dd")+"至"+DateTimeUtils.getTimeData(item.get("end_at").toString(),"yyyy-MM-dd"));
                helper.setText(R.id.tv_user_home_references_price,"￥"+item.get("price").toString());
                helper.setText(R.id.tv_user_home_references_pay_count, item.get("pay_count").toString() + "人订阅");
                helper.setText(R.id.tv_user_home_references_name,item.get("nickname").toString());
                ImageView headImg = (ImageView) helper.getView(R.id.tv_user_home_references_head_img);
                TextView status = (TextView) helper.getView(R.id.tv_user_home_references_status);
                Button but = (Button) helper.getView(R.id.but_home_user_references_click);
                // A new listener is set on every bind, so a reused row's button opens the
                // reference of the item the row now shows.
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =  new Intent(context,ReferenceDetailActivity.class);
                        intent.putExtra("referenceid",item.get("reference_id").toString());
                        startActivity(intent);
                    }
                });
                imageLoader.displayImage("https://images.example/" + item.get("head_img").toString(),headImg,options);
               // status must be an integer string, or parseInt throws. Values 0 and 1 show the
               // same in-progress label and badge and differ only in the button background. Value
               // 2 shows the ended label with its own badge. Any other value changes nothing, so a
               // reused row keeps its previous look.
               switch (Integer.parseInt(item.get("status").toString())){
                   case 0:
                       status.setText("更新中");
                       status.setBackgroundResource(R.drawable.references_status_shape);
                       but.setBackgroundResource(R.drawable.but_room_sheape);
                       break;
                   case 1:
                       status.setText("更新中");
                       status.setBackgroundResource(R.drawable.references_status_shape);
                       but.setBackgroundResource(R.drawable.pay_but_5_999999_shape);
                       break;
                   case 2:
                       status.setText("已结束");
                       status.setBackgroundResource(R.drawable.references_status_h_shape);
                       but.setBackgroundResource(R.drawable.pay_but_5_999999_shape);
                       break;
               }

            }
        };
        listView.setAdapter(adapter);

        // Both pull directions start switched on; loadReferenceData may switch them off when the
        // first page is empty.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false,true).setReleaseLabel("松开加载更多...");

        listView.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true,false).setReleaseLabel("松开刷新...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadReferenceData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests the page after the last one that loaded successfully.
                loadReferenceData(page+1);
            }
        });
    }

    /**
     * Loads one page of ten references for the user. A pageIndex of 1 refreshes and higher pages
     * append. It is public, so it can also be started from outside the fragment.
     */
    public void loadReferenceData(final int pageIndex){
        isLoadFragment = true;
        RequestParams params = new RequestParams();
        params.put("user_id",userid);
        params.put("page",Integer.toString(pageIndex));
        params.put("page_size","10");

        HttpClientHelper.get("https://api.example/reference/list",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the refresh animation before parsing, so it ends even on bad JSON or a
                // status other than 1.
                listView.onRefreshComplete();
                String jsonString = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1){
                        JSONObject data = new JSONObject(jo.getString("data"));
                        page = pageIndex;
                        // Page 1 clears the list before adding, so a pull-down replaces everything
                        // shown, while later pages append.
                        if (page == 1){
                            dataList.clear();
                        }
                        List<Map<String,Object>> tmpList = HttpUtils.getDataForJson(data.getString("references"));
                        if (null != tmpList){
                            dataList.addAll(tmpList);
                        }
                        // An empty first page turns off both pull directions, so the list can no
                        // longer be pulled either way. Only a later successful call to
                        // loadReferenceData that returns rows, or that loads a page other than 1,
                        // sets BOTH again. For example, for a user with no references, page 1
                        // returns none and the mode becomes DISABLED.
                        if (page == 1 && dataList.size() == 0){
                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }else{
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                       // The empty view is updated before the adapter redraws the list.
                       loadItemNoView();
                        adapter.notifyDataSetChanged();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Takes down the retry view from an earlier failure before building a new one.
                if (null != refreshDataView){
                    refreshDataView.frameLayout.removeView(refreshDataView.layout);
                }
                refreshDataView = new RefreshDataView(view.getContext(),(FrameLayout) view.findViewById(R.id.user_live_content_view)) {
                    @Override
                    public void onRefreshData() {
                        // Clears the field so a later failure doesn't try to remove this view a
                        // second time.
                        refreshDataView = null;
                        frameLayout.removeView(layout);
                        // The retry requests the same page that failed to load.
                        loadReferenceData(pageIndex);
                    }
                };
            }
        });
    }


    /**
     * Shows or clears the empty-list view for the current dataList, inside the
     * user_live_content_view container.
     */
    private  void loadItemNoView(){
        if(dataList.size() <= 0){
            isLoadFragment = false;
            if (null == loadItemNoView){
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_live_content_view);
                // onShowView adds viewItemNo to the container and onHideView removes it. Hiding
                // also clears the field, so the next empty result builds a new object.
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            }else{
                // An empty view already exists. Hiding it clears the field, so the recursive call
                // builds a new one through the branch above and stops after one level.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            // Rows are present, so any empty view is removed.
            if (null != loadItemNoView){
                loadItemNoView.onHideView();
            }
        }
    }


}
