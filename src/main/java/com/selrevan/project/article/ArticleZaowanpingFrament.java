/*
 * Shows a paged list of articles from a remote endpoint in a pull-to-refresh list, with overlays
 * for a failed first load, for later failures and for an empty result. onCreateView builds the
 * views, init wires the adapter and the pull and click listeners, and checkNetwork installs the
 * LoadNetwork overlay, whose onLoadData asks for the current page. Every request goes through
 * getZaowanpingData. A status-1 reply replaces the list (page 1) or extends it, records the page,
 * removes the load overlay and then runs loadItemNoView. The callbacks share dataList, page and
 * isNetworkTong and read the view inflated in onCreateView, so init cannot run before it.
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

public class ArticleZaowanpingFrament extends Fragment {
    /**
     * Root inflated in onCreateView; checkNetwork does nothing while it is null, and every overlay
     * is attached to its fl_home_content_view frame.
     */
    private View view;
    private PullToRefreshListView listView;
    private CommonAdapter adapter;
    /**
     * The adapter holds this same list, so changes made here show up after notifyDataSetChanged;
     * convert and onItemClick read each map by key.
     */
    private List<Map<String,Object>> dataList;
    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;
    /**
     * Last page whose response had status 1. Any other response leaves it unchanged, so the
     * next pull-up asks for the same page again.
     */
    private int page = 1;
    private DisplayImageOptions options;
    /**
     * Set to true by the first status-1 reply and never reset here; from then on a failed request
     * shows a RefreshDataView instead of the LoadNetwork failure state.
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = View.inflate(getActivity(),R.layout.article_zaowanping_frament, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.ArticleZaowanpingFrament_listView);
        init();
        // view has just been assigned, so checkNetwork always installs the LoadNetwork overlay
        // when the view is created.
        checkNetwork();
        return view;
    }
    public void checkNetwork() {
        if (view != null) {
            loadNetwork();
        }
    }
    // init
    private void init() {
        // Created before the adapter because the adapter is handed this exact list.
        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String,Object>>(view.getContext(),dataList,R.layout.zaowanping_list_item) {
            // One formatter for all rows; the pattern has no zone, so times use the device's
            // default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
            @Override
            public void convert(ViewHolder helper, Map<String,Object> item, int position) {
                helper.setText(R.id.zaowanping_list_item_title,item.get("title").toString());
                helper.setText(R.id.zaowanping_list_item_summary, StringUtils.removeHtml(item.get("summary").toString()));
                helper.setText(R.id.zaowanping_list_item_name,item.get("nickname").toString());
                helper.setText(R.id.zaowanping_list_item_praise,item.get("praise").toString());
                // created_at holds seconds and is scaled to milliseconds, so 1,000 becomes
                // 1,000,000 ms before it is formatted as month-day hour:minute.
                helper.setText(R.id.zaowanping_list_item_time,formatter.format(Long.parseLong(item.get("created_at").toString())*1000));
                ImageView imageView = (ImageView) helper.getView(R.id.zaowanping_list_item_headIcon);
                // options is read when each row is bound, not when the adapter is built, so it may
                // be assigned further down in init.
                ImageLoader.getInstance().displayImage("https://img.newsapp.example/" + item.get("head_img").toString(), imageView,options);
            }
        };
        // set adapter
        listView.setAdapter(adapter);

        // set listView Mode BOTH
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The proxy (false, true) sets the bottom pull-up labels, and (true, false) below sets the
        // top pull-down ones.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Always page 1, which makes the success handler clear the list before adding
                // rows.
                getZaowanpingData(1);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last successful one: after pages 1 and 2 have
                // loaded, page is 2 and this requests 3.
                getZaowanpingData(page+1);
            }
        });
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225) // 在加载中或加载失败图片 可省略
                .showImageForEmptyUri(R.mipmap.ic_launcher)// 如果加载URI时所获取的URL为空可省略
                .showImageOnFail(R.mipmap.photo225) // 在加载失败图片 可省略
                .cacheInMemory(true) // 缓存到内存
                .cacheOnDisc(true)  // 缓存到硬盘
                .bitmapConfig(Bitmap.Config.ARGB_8888) // 设置ARGB是图片质量 8888最高 4444最低
                .displayer(new RoundedBitmapDisplayer(10))  // 设置圆角图片
                .build();
        // onItemClick
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position runs one ahead of dataList, so i - 1 maps position 1 to the
                // first article.
                Map<String,Object> item = dataList.get(i - 1);
                Intent intent = new Intent(view.getContext(), BlogArticleDetailActivity.class);
                intent.putExtra("article_id",item.get("article_id").toString());
                startActivity(intent);
            }
        });
    }
    /**
     * Fetches ten items of type 1 for pageIndex; the handlers capture pageIndex, so a retry
     * repeats exactly this page.
     */
    private void getZaowanpingData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size","10");
        params.put("type","1");
        HttpClientHelper.get("https://mapi.newsapp.example/article", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The spinner is closed before parsing, so a malformed body does not leave it
                // running.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Only status 1 is handled; any other status leaves the list, page and
                    // overlays as they were.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // data is read as a string and parsed again as its own object holding the
                        // articles array.
                        JSONObject article = new JSONObject(jo.getString("data"));
                        if (pageIndex == 1) { //清空列表
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(article.getString("articles"));
                        // Recorded only once a response with status 1 has been parsed.
                        page = pageIndex;
                        // A null result adds no rows, yet the adapter is still told of any clear,
                        // the loading overlay is still removed and the empty check still runs.
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();
                        if (loadNetwork != null)
                            loadNetwork.removeView();
                        isNetworkTong = true;
                        // Runs after the list is updated, so the empty view follows the new size
                        // of dataList.
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Before any success, and only if an overlay exists, the failure goes to
                // LoadNetwork; otherwise, including when loadNetwork is null, a RefreshDataView is
                // shown.
                if (loadNetwork != null && !isNetworkTong)
                    loadNetwork.loadFailure();
                else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // Only one retry view is kept: an earlier one is taken off the frame before
                    // the field is replaced.
                    if (refreshDataView != null)
                        contentLayout.removeView(refreshDataView.layout);
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the failed page, not page + 1, after removing its own
                            // layout.
                            getZaowanpingData(pageIndex);
                        }
                    };
                }
            }
        });
    }
    /**
     * Replaces any previous overlay with a new one; its onLoadData loads page, which stays 1 until
     * a reply succeeds.
     */
    public void loadNetwork() {
        if (loadNetwork != null)
            loadNetwork.removeView();
        loadNetwork = new LoadNetwork(view.getContext(),(FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                getZaowanpingData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }
    public void loadItemNoView() {
        // An empty list gets a LoadItemNoView; a non-empty list drops any that is shown.
        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }
                    // Clearing the field here is how loadItemNoView tells that no empty view is
                    // present.
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        loadItemNoView = null;
                    }
                };
            } else {
                // Hiding sets the field to null, so the recursive call takes the creation branch
                // once and stops there.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else if (loadItemNoView != null) {
            loadItemNoView.onHideView();
        }
    }
}
