/*
 * Shows a paged list of items fetched as JSON, each with a title and a banner image, in a
 * pull-to-refresh list whose rows open the item's "url" through a system-chosen viewer.
 * onCreateView inflates the layout, init wires the adapter, pull handlers, click handler and image
 * options, and checkNetwork then builds a LoadNetwork overlay whose onLoadData requests the
 * current page. getZhuanTiData is the one fetch path: pull-down asks for page 1 and replaces the
 * list, pull-up asks for page + 1 and appends, and only a status-1 reply moves page. The network,
 * retry and empty-state views all go into the fl_home_content_view frame, and public fields hold
 * them so each new one replaces the one before.
 */
package com.selrevan.project.article;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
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

public class ArticleZhuanTiFrament extends Fragment {
    /**
     * Root view, set only in onCreateView; checkNetwork tests it so nothing is built before the
     * layout exists.
     */
    private View view;

    private PullToRefreshListView listView;
    private CommonAdapter adapter;
    /**
     * Rows the list shows; getZhuanTiData clears it for page 1 and appends later pages, and the
     * click handler indexes into it, so it must match what the adapter last displayed.
     */
    private List<Map<String, Object>> dataList;

    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    public LoadNetwork loadNetwork;

    /**
     * Starts at 1, so the first load through loadNetwork requests page 1 and pull-up then asks for
     * page + 1.
     */
    private int page = 1;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    /**
     * Becomes true after the first status-1 reply and is not reset here; while false, a failed
     * request goes to the LoadNetwork overlay's loadFailure, afterwards to a RefreshDataView retry
     * view.
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.article_zhuan_ti_frament, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.ArticleZhuanTiFrament_listView);
        init();
        // Runs after init so dataList, adapter and listView exist before the overlay can start a
        // load.
        checkNetwork();
        return view;
    }

    public void checkNetwork() {
        if (view != null) {
            loadNetwork();
        }
    }

    private void init() {
        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.zhuanti_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.zhuanti_list_item_title, item.get("title").toString());
                ImageView imageView = helper.getView(R.id.zhuanti_list_item_img);

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;

                // Sets the image height from the screen width: on a 1080-pixel-wide screen, (1080
                // - 60) * 306 / 690 = 312120 / 690, which integer division truncates to 452
                // pixels. requestLayout is needed because editing the existing LayoutParams does
                // not by itself remeasure the view.
                int height = (screenWidth - 60) * 306 / 690;
                imageView.getLayoutParams().height = height;
                imageView.requestLayout();

                // The item's "img" value is a path appended to the fixed host; the stub, empty-URI
                // and failure images come from options.
                ImageLoader.getInstance().displayImage("https://img.example/" + item.get("img").toString(), imageView, options);
            }
        };
        listView.setAdapter(adapter);
        // BOTH enables both pull directions, which the listener below maps to reload and next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // 上拉加载更多
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // 下拉刷新
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at page 1, which getZhuanTiData treats as a replace
                // rather than an append.
                getZhuanTiData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for one page past the last one that succeeded; page moves only when that
                // reply succeeds, so a failed pull-up asks for the same number next time.
                getZhuanTiData(page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 设置点击chufa
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts its header row at position 0, so item rows are
                // offset by one: tapping position 1 reads dataList index 0.
                Map<String, Object> resultMap = dataList.get(position - 1);
                Intent it = new Intent(Intent.ACTION_VIEW);
                // The item's "url" string becomes the data of an ACTION_VIEW intent, so the system
                // picks the activity that opens it.
                Uri uri = Uri.parse(resultMap.get("url").toString());
                it.setData(uri);
                startActivity(it);
            }
        });

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)       //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                         //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)     //设置图片的解码类型
                .build();                                   //构建完成

    }

    private void getZhuanTiData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("pageindex", Integer.toString(pageIndex));
        // Pages are requested ten items at a time.
        params.put("pagesize", "10");

        HttpClientHelper.get("https://api.example/subject", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Called before parsing so the pull indicator stops even when the body is not
                // status 1 or fails to parse.
                listView.onRefreshComplete();

                // The page cursor moves only once a response with status 1 has been parsed.
                String jsonString = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    int states = Integer.parseInt(jo.getString("status"));

                    // Any other status leaves the list, page and overlays as they were.
                    if (states == 1) {
                        JSONObject subject = new JSONObject(jo.getString("data"));
                        // Replacing on page 1 keeps a pull-down refresh from duplicating rows
                        // already shown; other pages append.
                        if (pageIndex == 1) {
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(subject.getString("subjects"));
                        page = pageIndex;
                        // A null result adds nothing, but the adapter is still told of any clear.
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();     //刷新列表
                        // Drops the first-load network overlay once data has arrived, then decides
                        // whether the empty-state view is needed.
                        if (null != loadNetwork) loadNetwork.removeView();
                        isNetworkTong = true;
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();

                // Before the first successful load, failures are reported through the network
                // overlay; after it, or when no overlay exists, a RefreshDataView is placed in the
                // content frame instead.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);

                    // Removing the previous retry layout first keeps repeated failures from
                    // stacking views in the frame.
                    if (refreshDataView != null) contentLayout.removeView(refreshDataView.layout);
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the same pageIndex that failed, after taking its own layout
                            // out of the frame.
                            getZhuanTiData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * Removes any earlier LoadNetwork overlay and puts a new one in the content frame whose
     * onLoadData fetches the current page; onSetView and onBackClick do nothing here.
     */
    public void loadNetwork() {
        if (loadNetwork != null) loadNetwork.removeView();
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // page is 1 until a reply succeeds, so the first load through the overlay is a
                // replace.
                getZhuanTiData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * With rows present it hides any empty-state view; with none it creates a LoadItemNoView tied
     * to the content frame, or, if one exists, hides it (which clears the field) and calls itself
     * so a fresh one is built. The recursion goes only one level deep because onHideView sets
     * loadItemNoView to null.
     */
    public void loadItemNoView() {
        if (dataList.size() > 0) {
            if (loadItemNoView != null) loadItemNoView.onHideView();
        } else {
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
                        // Clearing the field lets the next empty result build a new instance and
                        // ends the recursion in loadItemNoView.
                        loadItemNoView = null;
                    }
                };
            } else {
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }
    }
}
