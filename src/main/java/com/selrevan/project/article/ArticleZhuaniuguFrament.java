/*
 * Shows a paged list of articles, each with title, summary with HTML stripped, nickname, praise
 * count, time and a rounded head icon, in a pull-to-refresh list whose rows open
 * BlogArticleDetailActivity. onCreateView inflates the layout, init wires the adapter, pull
 * handlers, click handler and image options, and checkNetwork then builds a LoadNetwork overlay
 * whose onLoadData requests the current page. getZhuaniuguData is the one fetch path: pull-down
 * asks for page 1 and replaces the list, pull-up asks for page + 1 and appends, and only a
 * status-1 reply moves page. The network, retry and empty-state views share the
 * fl_home_content_view frame, and public fields hold them so each new one replaces the one before.
 */
package com.selrevan.project.article;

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
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.StringUtils;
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

public class ArticleZhuaniuguFrament extends Fragment {
    /**
     * Root view, set only in onCreateView; checkNetwork tests it so nothing is built before the
     * layout exists.
     */
    private View view;
    private PullToRefreshListView listView;
    private LinearLayout contentView, contentNetwork;

    private CommonAdapter adapter;
    /**
     * Rows the list shows; cleared for page 1, appended for later pages, and indexed by the click
     * handler, so it must match what the adapter last displayed.
     */
    private List<Map<String, Object>> dataList;

    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    public LoadNetwork loadNetwork;

    /**
     * Last page that loaded; starts at 1 so the overlay's first load requests page 1 and pull-up
     * asks for page + 1.
     */
    private int page = 1;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    /**
     * Becomes true after the first status-1 reply; while false, a failed request goes to the
     * network overlay's loadFailure, afterwards to a RefreshDataView retry view.
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.article_zhuaniugu_frament, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.ArticleZhuaniuguFrament_listView);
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
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.zaowanping_list_item) {
            // One formatter belongs to the adapter and is reused for every row bound.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // Each item map must hold title, summary, nickname, praise, created_at and
                // head_img, because toString is called on every value read here.
                helper.setText(R.id.zaowanping_list_item_title, item.get("title").toString());
                helper.setText(R.id.zaowanping_list_item_summary, StringUtils.removeHtml(item.get("summary").toString()));
                helper.setText(R.id.zaowanping_list_item_name, item.get("nickname").toString());
                helper.setText(R.id.zaowanping_list_item_praise, item.get("praise").toString());
                // created_at is read as seconds: multiplying by 1000 gives the epoch milliseconds
                // that SimpleDateFormat.format expects, shown as month-day hour:minute in the
                // device's default time zone.
                helper.setText(R.id.zaowanping_list_item_time, formatter.format(Long.parseLong(item.get("created_at").toString()) * 1000));

                ImageView imageView = helper.getView(R.id.zaowanping_list_item_headIcon);
                // The item's "head_img" value is a path appended to the fixed host; options adds
                // the rounded corners and the stub and failure images.
                ImageLoader.getInstance().displayImage("https://img.example/" + item.get("head_img").toString(), imageView, options);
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
                // Pull-down always restarts at page 1, which getZhuaniuguData treats as a replace
                // rather than an append.
                getZhuaniuguData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for one page past the last one that succeeded; a failed pull-up leaves page
                // unchanged, so the same number is asked for next time.
                getZhuaniuguData(page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 设置点击chufa
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts its header row at position 0, so tapping position
                // 1 reads dataList index 0.
                Map<String, Object> resultMap = dataList.get(position - 1);
                Intent intent = new Intent(view.getContext(), BlogArticleDetailActivity.class);
                // The detail screen receives only the article's id as a string extra under
                // "article_id".
                intent.putExtra("article_id",  resultMap.get("article_id").toString());
                startActivity(intent);
            }
        });

////////////////////////////////////加载图片的设置////////////////////////////////////////
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)       //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                         //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)     //设置图片的解码类型
                .displayer(new RoundedBitmapDisplayer(10))  //设置图片圆角半径
                .build();                                   //构建完成
////////////////////////////////////加载图片的设置////////////////////////////////////////
    }

    private void getZhuaniuguData(final int pageIndex) {
        RequestParams params = new RequestParams();
        // Ten articles per page, with type sent as the fixed value "2" on every request.
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");
        params.put("type", "2");

        HttpClientHelper.get("https://api.example/article", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Called before parsing so the pull indicator stops even when the body is not
                // status 1 or fails to parse.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));

                    // Any other status leaves the list, page and overlays as they were.
                    if (states == 1) {
                        JSONObject article = new JSONObject(jo.getString("data"));
                        // Replacing on page 1 keeps a pull-down refresh from duplicating rows
                        // already shown; other pages append.
                        if (pageIndex == 1) {
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(article.getString("articles"));
                        // The pull-up cursor moves only once a response with status 1 has parsed.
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

                // Before the first successful load, failures go through the network overlay; after
                // it, or when no overlay exists, a RefreshDataView is placed in the content frame
                // instead.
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
                            getZhuaniuguData(pageIndex);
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
                getZhuaniuguData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * With rows present it hides any empty-state view; with none it creates a LoadItemNoView tied
     * to the content frame, or, if one exists, hides it (clearing the field) and calls itself so a
     * fresh one is built. The recursion goes only one level deep because onHideView sets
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
