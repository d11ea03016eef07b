/*
 * Shows a paged grid of books in one of two categories, chosen by comparing the "title" intent
 * extra with the label 基础入门: that label fetches type 0, and anything else fetches type 1. Pulling
 * down requests page 1 and replaces the list, while pulling up requests the next page and appends
 * to it. Both fetch methods share the page counter, the list behind the adapter and the
 * isNetworkTong flag, and on success call loadItemNoView to remove the network-failure view and
 * show or hide the empty-list view. Failures show the full failure view until one request has
 * succeeded, and a retry view after that. Tapping a book opens BookDetailActivity with its id.
 */
package com.selrevan.project.school;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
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

/**
 * 更多图书列表
 */
public class MoreBookActivity extends MyAppCompatActivity {
    private TextView titleTextView;
    /**
     * Category label from the launching intent; every fetch, refresh and retry path compares it
     * with 基础入门 to choose the request type, so it must be set before any of them fires.
     */
    private String title;

    private PullToRefreshGridView mPullRefreshGridView;
    private GridView gridView;
    /**
     * The fetch handlers clear and append to this same instance and then notify the adapter that
     * was built around it.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private DisplayImageOptions options;
    /**
     * Last page confirmed by a status 1 reply; it starts at 1, pull-up asks for page + 1, and the
     * retry in loadNetwork asks for page itself.
     */
    private int page = 1;

    //自定义
    public LoadNetwork loadNetwork;//网络加载失败时显示的界面
    public LoadItemNoView loadItemNoView;//没有数据时显示无数据的界面
    public RefreshDataView refreshDataView;//加载数据失败时显示重试的界面
    /**
     * Set on the first status 1 reply and never reset in this class; from then on a failed request
     * shows the retry view instead of the full network-failure view.
     */
    public boolean isNetworkTong = false;//网络是否请求成功了，true表示请求网络成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_book);

        ImageView back = (ImageView) findViewById(R.id.activity_more_book_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initView reads mPullRefreshGridView and assigns gridView, so it must run after this
        // lookup and before the click listener below is attached to gridView.
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.activity_more_book_gridView);
        initView();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = dataList.get(position);

                // BookDetailActivity receives the row's book_id as a string under the extra key
                // bookid.
                Intent intent = new Intent(view.getContext(), BookDetailActivity.class);
                intent.putExtra("bookid", item.get("book_id").toString());
                startActivity(intent);
            }
        });

        //网络加载失败时显示的界面
        loadNetwork();
    }

    private void initView() {
        titleTextView = (TextView) findViewById(R.id.activity_more_book_title);
        title = getIntent().getStringExtra("title");
        titleTextView.setText(title);

        // 设置上拉刷新文本
        mPullRefreshGridView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        // The two flags select which loading layout is changed: (false, true) targets the bottom,
        // pull-up end, and (true, false) below targets the top, pull-down end.
        mPullRefreshGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        mPullRefreshGridView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // 设置下拉刷新文本
        mPullRefreshGridView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        mPullRefreshGridView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        mPullRefreshGridView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        // Pull-down always asks for page 1, which the success handler treats as a reset. For
        // example, after pages 1 and 2 have loaded, a pull-down requests page 1, and a successful
        // reply sets page back to 1 and clears the list before adding the new rows.
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                //下拉 刷新
                if (title.equals("基础入门")) {
                    getBasicBookData(1);
                } else {
                    getTechnologyBookData(1);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                //上拉 加载更多
                if (title.equals("基础入门")) {
                    getBasicBookData(page + 1);
                } else {
                    getTechnologyBookData(page + 1);
                }
            }
        });
        // gridView is the plain GridView inside the pull-to-refresh wrapper, and the adapter and
        // click listener go on it rather than on the wrapper.
        gridView = mPullRefreshGridView.getRefreshableView();
        dataList = new ArrayList<>();
        // convert runs for each bound row and reads the title, author and cover_img keys from that
        // row's map.
        adapter = new CommonAdapter<Map<String, Object>>(MoreBookActivity.this, dataList,
                R.layout.activity_recommend_book_grid_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // Both HTML-entity spellings are shown as a period; this local title shadows the
                // activity's field only inside convert.
                String title = item.get("title").toString().replace("&amp;#8226;", ".").replace("&#183;", ".");
                helper.setText(R.id.activity_recommend_book_grid_item_title, title);

                String author = item.get("author").toString().replace("&amp;#8226;", ".").replace("&#183;", ".");
                helper.setText(R.id.activity_recommend_book_grid_item_author, author);

                ImageView imageView = (ImageView) helper.getView(R.id.activity_recommend_book_grid_item_img);
                // cover_img is a path appended to the image host, and the options supply a stub
                // image while loading and on failure.
                String url = "https://img.bookcdn.example/" + item.get("cover_img").toString();
                ImageLoader.getInstance().displayImage(url, imageView, options);
            }
        };
        gridView.setAdapter(adapter);

        // Building options after setAdapter works because convert reads the field each time a row
        // is bound, not when the adapter is created; images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.li_book2)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.li_book2)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    //基础入门
    private void getBasicBookData(final int pageIndex) {
        // Requests page pageIndex of category type 0 with ten books per page; pageIndex is kept by
        // the handlers so that a retry asks for the same page.
        RequestParams params = new RequestParams();
        params.put("type", "0");
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");
        HttpClientHelper.get("https://api.bookshop.example/book/list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The refresh indicator is stopped before parsing, so it also ends for replies
                // whose status is not 1 or whose body fails to parse.
                mPullRefreshGridView.onRefreshComplete();

                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // status arrives as a string and is parsed to an int; any value other than 1
                    // leaves the list, page and views unchanged.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // The page only advances once a reply with status 1 arrives, so a failed
                        // pull-up leaves it unchanged and the next pull-up asks for the same page
                        // again. For example, with page 2 a pull-up requests 3; success sets page
                        // to 3, failure keeps 2.
                        page = pageIndex;

                        JSONObject books = new JSONObject(jo.getString("data"));
                        // Page 1 means a fresh load, so the old rows are dropped before the new
                        // ones go in, while later pages append.
                        if (page == 1) dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(books.getString("books"));
                        // A null result adds nothing and skips the adapter notify, but the flag
                        // and the views below are still updated.
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        // Marking success before loadItemNoView means any later failure takes the
                        // retry-view branch.
                        isNetworkTong = true;
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that fails to parse shows the failure view only before the first
                    // success; after that the grid keeps its rows and nothing is shown.
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                mPullRefreshGridView.onRefreshComplete();
                // Before any success the full-screen failure view handles retry; after that, a
                // RefreshDataView is placed in the content frame instead.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    // Any earlier retry view is removed first, so repeated failures leave only one
                    // in the frame.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(MoreBookActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // The retry view removes itself before retrying the page that the
                            // failed request asked for.
                            contentLayout.removeView(layout);
                            if (title.equals("基础入门")) {
                                getBasicBookData(pageIndex);
                            } else {
                                getTechnologyBookData(pageIndex);
                            }
                        }
                    };
                }
            }
        });
    }

    //技术图书
    private void getTechnologyBookData(int pageIndex) {
        // Mirrors getBasicBookData with type 1; its handlers share page, dataList and
        // isNetworkTong with it, so replies from either category update the same grid.
        RequestParams params = new RequestParams();
        params.put("type", "1");
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");
        HttpClientHelper.get("https://api.bookshop.example/book/list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                mPullRefreshGridView.onRefreshComplete();

                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // The page is set here as in the basic-book handler.
                        page = pageIndex;

                        JSONObject books = new JSONObject(jo.getString("data"));
                        if (page == 1) dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(books.getString("books"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        isNetworkTong = true;
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                mPullRefreshGridView.onRefreshComplete();
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    // As in the basic-book handler, the retry removes its own layout and then
                    // re-requests the failed pageIndex.
                    refreshDataView = new RefreshDataView(MoreBookActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            if (title.equals("基础入门")) {
                                getBasicBookData(pageIndex);
                            } else {
                                getTechnologyBookData(pageIndex);
                            }
                        }
                    };
                }
            }
        });
    }





    //自定义====================
    //初始化显示网络加载失败
    public void loadNetwork() {
        // Only one failure view is kept: the older one is removed before a new one is attached to
        // the content frame.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Retrying from this view asks for the last confirmed page, not the page of the
                // request that failed; before any success that is page 1.
                if (title.equals("基础入门")) {
                    getBasicBookData(page);
                } else {
                    getTechnologyBookData(page);
                }
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    //网络请求数据成功后调用，（没有数据时显示）
    public void loadItemNoView() {
        // loadNetwork must already exist, which onCreate ensures by calling loadNetwork(); the
        // failure view is removed after every successful reply.
        loadNetwork.removeView();

        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                // onShowView adds viewItemNo to the content frame, and onHideView removes it and
                // nulls the field so that a later call can build a new one.
                loadItemNoView = new LoadItemNoView(this) {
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
                // Hiding sets loadItemNoView to null, so the recursive call takes the creation
                // branch and recurses only once; for example, a second empty reply drops the old
                // view and builds a fresh one.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            // With rows present, any empty-list view is removed and its field cleared.
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }
}
