/*
 * Shows a pull-to-refresh list of live rows fetched ten per page, each with an avatar, title,
 * nickname and a count whose source field and label depend on the "type" argument. onCreateView
 * sets up image loading, the adapter and both refresh directions, then builds a LoadNetwork
 * overlay whose onLoadData callback requests the current page. loadGetData is the single fetch
 * path: pull down asks for page 1, pull up for page + 1, and a success replaces or appends rows in
 * dataList, which the adapter reads directly. The page and isNetworkTong fields are shared state:
 * page moves only after a page arrives, and isNetworkTong decides which failure view appears.
 */
package com.selrevan.project.home;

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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selrevan.project.utils.HttpClientHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveListFragment extends Fragment {

    private View view;
    private PullToRefreshListView tvView;
    private CommonAdapter adapter;
    private List<Map<String, Object>> dataList;

    /**
     * type picks both the count field shown per row and the server type sent by getRequestParam;
     * page holds the last page index that loaded, starting at 1.
     */
    private int type = 0, page = 1;
    public LoadNetwork loadNetwork;
    private LinearLayout contentNetwork, countentView;
    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    /**
     * Becomes true after the first non-empty successful load; until then a failure goes to
     * LoadNetwork.loadFailure, afterwards to a RefreshDataView retry overlay.
     */
    public boolean isNetworkTong = false;

    // 图片加载相关
    private ImageLoader imageLoader;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.home_live_list_fragment, null);
        //配置图片加载及显示选项
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)//设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)//设置图片的解码类型
                .displayer(new Displayer(0))
                .build();

        // ImageLoader is a process-wide singleton, so this fragment's init call configures it for
        // every user of getInstance.
        imageLoader = ImageLoader.getInstance();
        //初始化ImageLoader
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));

        tvView = (PullToRefreshListView)view.findViewById(R.id.lv_home_list_item);

        initView();

        // Runs after initView because the overlay's onLoadData calls loadGetData, which needs
        // tvView and the adapter already set up.
        checkNetwork();

        return view;
    }

    /**
     * 检测网络
     */

    public void checkNetwork(){
        // view is null until onCreateView has run, so a call made before then does nothing.
        if(view != null){
            loadNetwork();
        }
    }

    /**
     * 网络连接相关
     */
    public void loadNetwork(){
        // Drops the previous overlay first so repeated calls keep at most one LoadNetwork
        // attached.
        if(loadNetwork != null){
            loadNetwork.removeView();
        }
        FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
        // The overlay lives in fl_home_content_view; onLoadData fetches the current page, which is
        // 1 until a load succeeds.
        loadNetwork = new LoadNetwork(view.getContext(),contentLayout) {//实例化
            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                loadGetData(page);//网络加载数据
            }

            @Override
            public void onBackClick() {

            }


        };
    }


    /**
     * 加载数据为空界面
     */
    public void loadItemNoView(){
        // With no rows, builds a LoadItemNoView that adds viewItemNo to the content frame on show
        // and removes it and clears the field on hide; with rows, it hides any existing one.
        if(dataList.size() <= 0){
            if(loadItemNoView == null){
                final FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {

                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);//显示暂无数据界面
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            }else{
                // onHideView sets loadItemNoView to null, so the recursive call takes the creation
                // branch and the recursion stops after one level.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            if(loadItemNoView != null){
                loadItemNoView.onHideView();
            }
        }
    }

    private void initView(){
        // The fragment expects arguments carrying "type"; Bundle.getInt gives 0 when the key is
        // absent, which selects the participant count.
        type = getArguments().getInt("type");

        dataList = new ArrayList<>();

        // convert calls toString on title, nickname, head_img and the chosen count, so each row
        // map must hold non-null values for those keys.
        adapter = new CommonAdapter<Map<String,Object>>(view.getContext(), dataList, R.layout.recommend_home_live_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item,int position) {
                helper.setText(R.id.r_live_item_summary, item.get("title").toString());
                helper.setText(R.id.r_live_item_nickname, item.get("nickname").toString());
                // Type 0 shows total_count with "人参与", 1 opinion_count with "条观点", 2 comment_count
                // with "条互动"; any other type sets neither view.
                if(type == 0){
                    helper.setText(R.id.r_live_item_fans,item.get("total_count").toString());
                    helper.setText(R.id.r_live_item_type,"人参与");
                }else if(type == 1){
                    helper.setText(R.id.r_live_item_fans,item.get("opinion_count").toString());
                    helper.setText(R.id.r_live_item_type,"条观点");
                }else if(type == 2){
                    helper.setText(R.id.r_live_item_fans,item.get("comment_count").toString());
                    helper.setText(R.id.r_live_item_type,"条互动");
                }

                ImageView imageView = helper.getView(R.id.r_live_item_head);
                // The avatar address is a fixed image base path followed by the row's head_img
                // value, loaded with the stub and failure images set in onCreateView.
                imageLoader.displayImage("https://img.picture-host.example/" + item.get("head_img").toString(), imageView, options);
            }
        };
        tvView.setAdapter(adapter);
        tvView.setMode(PullToRefreshBase.Mode.BOTH);// 设置是"上拉刷新"还是"下拉刷新"还是"上拉加载和下拉刷新"这三种模式
        // The (false, true) proxy targets the bottom pull-up labels, the (true, false) proxy the
        // top pull-down labels.
        tvView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        tvView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        tvView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        tvView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        tvView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        tvView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        tvView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//当列表被向下拉动时候调用方法
                // Always page 1; on success page 1 clears dataList, so a pull down replaces the
                // list instead of appending.
                loadGetData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//当列表被向上拉动时候调用方法
                // Example: with page 2 loaded this requests 3; page changes only on success, so
                // after a failure the next pull up asks for 3 again.
                loadGetData(page + 1);
            }
        });

    }

    private void loadGetData(final int pageIndex) {
        // Requests pageIndex with a page size of 10; the server type comes from getRequestParam.
        HttpClientHelper.get("http://www.finance-portal.example/mobile/ranking/live",getRequestParam(pageIndex,10),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the refresh indicator before parsing so it ends even when the body is
                // empty or malformed.
                tvView.onRefreshComplete();// 上拉刷新结束
                String rdata = new String(bytes);
                try{
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("states"));
                    // A nonzero states value means success; a zero leaves the list, page and
                    // overlays untouched.
                    if(states != 0){
                        // data is read as a string and parsed again into its own object.
                        JSONObject live = new JSONObject(jo.getString("data"));
                        // An empty page shows the empty view without clearing dataList, so rows
                        // from earlier pages stay visible.
                        if(Integer.parseInt(live.getString("count")) <= 0){
                            loadItemNoView();
                        }else{
                            if(pageIndex == 1){
                                dataList.clear();
                            }
                            // Set only once rows for this page have been received.
                            page = pageIndex;
                            // getDataForJson turns the "live" array into row maps; a null result
                            // appends nothing but still refreshes the list.
                            List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(live.getString("live"));
                            if(tmpList != null){
                                dataList.addAll(tmpList);
                            }
                            refreshListView();
                            // Once rows are on screen the network overlay is no longer needed.
                            if(loadNetwork != null){
                                loadNetwork.removeView();
                            }
                            isNetworkTong = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                tvView.onRefreshComplete();// 上拉刷新结束
                // Before any successful load the LoadNetwork overlay reports the failure; after
                // one, a retry overlay is shown instead.
                if (loadNetwork != null && !isNetworkTong) {//当页面运行时候无网络连接
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // Removes the previous retry layout so repeated failures leave only one
                    // overlay in the frame.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // The retry removes its own layout and re-requests the same pageIndex
                            // that failed, keeping page-1 or next-page semantics.
                            contentLayout.removeView(layout);
                            loadGetData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    private void refreshListView(){
        // Re-registers the item click listener on each successful load; each call replaces the
        // earlier listener.
        adapter.notifyDataSetChanged();
        tvView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list places its header at position 0, so position 1 maps to
                // dataList index 0.
                Map<String,Object> item = dataList.get(position - 1);//当前详情信息
                // Rows without user_id do nothing when tapped.
                if(item.get("user_id") == null){
                    return;
                }
                // One specific user_id opens VideoLiveActivity and every other id opens
                // LiveActivity; both receive the id as the teacherId extra.
                if(item.get("user_id") != null && Integer.parseInt(item.get("user_id").toString()) == 10412){
                    Intent intent = new Intent(view.getContext(),VideoLiveActivity.class);
                    intent.putExtra("teacherId",item.get("user_id").toString());//给指定跳转界面设置值
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(view.getContext(),LiveActivity.class);
                    intent.putExtra("teacherId",item.get("user_id").toString());//给指定跳转界面设置值
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Maps type 0, 1 and 2 to server types 1, 2 and 3, and any other type to 1; for example type 1
     * on page 2 sends pageindex=2, pagesize=10, type=2.
     */
    private RequestParams getRequestParam(int page, int size){
        RequestParams params = new RequestParams();
        params.put("pageindex",page);
        params.put("pagesize",size);
        switch (type){
            case 0:
                params.put("type",1);
                break;
            case 1:
                params.put("type",2);
                break;
            case 2:
                params.put("type",3);
                break;
            default:
                params.put("type",1);
                break;
        }
        return params;
    }

}
