/*
 * Shows a paged, pull-to-refresh grid of course videos and opens a detail screen for the tapped
 * one. The intent's "title" extra picks which of two list endpoints feeds the grid, and both pull
 * gestures and the loading overlay's retry go through checkNetwork. Each accepted reply appends
 * its courses to the shared dataList, clearing it first for page 1, then updates the adapter and
 * the empty-state overlay. The page field moves only when a reply with status 1 arrives, and
 * isNetworkTong decides whether a failure shows the full-screen loading failure or a smaller retry
 * view.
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
import android.widget.RelativeLayout;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreVideoActivity extends MyAppCompatActivity {

    private TextView titleTextView;
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView gridView;

    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private DisplayImageOptions options;
    /**
     * Last page that a status-1 reply confirmed; it starts at 1, and a pull-up asks for page + 1
     * without changing it, so a failed or rejected pull-up asks for the same page again next time.
     */
    private int page = 1;
    private String title;

    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    public LoadItemNoView loadItemNoView;
    /**
     * Becomes true once any reply arrives from the newest-video endpoint, even one that fails to
     * parse, or once the hot endpoint returns status 1; it is never reset, so from then on network
     * failures show a RefreshDataView instead of the overlay's failure state.
     */
    public boolean isNetworkTong = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_video);

        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.activity_more_video_gridView);

        ((ImageView) findViewById(R.id.activity_more_video_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initView must run first because it reads the title that checkNetwork compares and builds
        // the dataList and adapter that the response handlers fill.
        initView();
        loadNetwork();
    }

    private void checkNetwork(int pageIndex) {
        // title must be non-null here, so the activity needs the "title" extra; any value other
        // than this exact literal selects the hot endpoint.
        if (title.equals("最新视频")) {
            getNewVideoData(pageIndex);
        } else {
            getHotVideoData(pageIndex);
        }
    }

    private void initView() {
        titleTextView = (TextView) findViewById(R.id.activity_more_video_title);
        title = getIntent().getStringExtra("title");
        titleTextView.setText(title);

        // The (false, true) proxy sets the footer labels used for pull-up paging, and the (true,
        // false) proxy below sets the header labels used for pull-down refresh.
        mPullRefreshGridView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        mPullRefreshGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        mPullRefreshGridView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        mPullRefreshGridView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        mPullRefreshGridView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        mPullRefreshGridView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                // Pull-down always asks for page 1, whose accepted reply clears dataList before
                // adding, so the grid is replaced rather than extended.
                checkNetwork(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                // page itself only becomes page + 1 inside the success handler; with page 3 this
                // requests page 4, and page stays 3 until a status-1 reply comes back.
                checkNetwork(page + 1);
            }
        });

        gridView = mPullRefreshGridView.getRefreshableView();

        dataList = new ArrayList<>();
        // The adapter holds the same dataList instance the handlers clear and fill, so
        // notifyDataSetChanged is enough to redraw; the handlers never assign a new list.
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.activity_more_video_grid_item) {

            // Created once per adapter and reused for every cell; it renders only the date part of
            // the timestamp.
            private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.activity_more_video_grid_item_title, item.get("course_name").toString());
                helper.setText(R.id.activity_more_video_grid_item_name, item.get("nickname").toString());

                // created_at is treated as seconds and scaled to milliseconds for the formatter,
                // e.g. 1500000000 becomes 1500000000000; a non-numeric value throws
                // NumberFormatException.
                long time = Long.parseLong(item.get("created_at").toString()) * 1000;
                helper.setText(R.id.activity_more_video_grid_item_time, formatter.format(time));


                ImageView imageView = (ImageView) helper.getView(R.id.activity_more_video_grid_item_img);

                String imgUrl = "https://img.videoapp.example/" + item.get("img").toString();
                // options is assigned after the adapter is built but before the grid draws any
                // cell, so convert sees the built options.
                ImageLoader.getInstance().displayImage(imgUrl, imageView, options);

                // Each image is half the screen width minus 30 pixels wide, with height at a
                // 495:323 width-to-height ratio; on a 1080-pixel display w = 525 and h = 525 * 323
                // / 495 = 342 after integer division.
                int w = (getWindowManager().getDefaultDisplay().getWidth() - 30) / 2;
                int h = w * 323 / 495;
                imageView.getLayoutParams().height = h;
                imageView.requestLayout();

                RelativeLayout backView = (RelativeLayout) helper.getView(R.id.activity_more_video_grid_item_backView);
                // Drawable alpha runs from 0 to 255, so 80 leaves the background about one third
                // opaque.
                backView.getBackground().setAlpha(80);
            }
        };
        gridView.setAdapter(adapter);

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.video_default)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.video_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataList directly, which matches the grid because the adapter
                // draws from the same list.
                Map<String, Object> data = dataList.get(position);
                Intent intent = new Intent(view.getContext(), VideoDetailActivity.class);
                intent.putExtra("courseid", data.get("course_id").toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Requests one page of ten courses from the newest endpoint; pageIndex is final so the
     * callbacks can store it into page on success and request it again on retry.
     */
    private void getNewVideoData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");

        HttpClientHelper.get("https://mapi.videoapp.example/college/get-new", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Ends the pull animation before looking at the reply, so it stops whatever the
                // reply contains.
                mPullRefreshGridView.onRefreshComplete();

                String rdata = new String(responseBody);
                // Captured before isNetworkTong is set, so the catch block can still tell whether
                // this was the first reply; a parse error on the first reply shows the overlay's
                // failure state, on later replies it is only logged.
                boolean firstReply = !isNetworkTong;
                try {
                    isNetworkTong = true;
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // A reply with any other status changes nothing beyond ending the pull
                    // animation and setting isNetworkTong.
                    if (states == 1) {
                        // Only a reply with status 1 counts as this page having been answered.
                        page = pageIndex;
                        JSONObject course = new JSONObject(jo.getString("data"));

                        // page has just been set to pageIndex, so only a page-1 reply, such as one
                        // from a pull-down, clears the list.
                        if (page == 1) {
                            dataList.clear();
                        }

                        // A null list leaves dataList and the grid as they were, but
                        // loadItemNoView below still runs.
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(course.getString("courses"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        // Removes the loading overlay and shows or hides the empty-state view
                        // according to whether dataList is empty.
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (loadNetwork != null && firstReply) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPullRefreshGridView.onRefreshComplete();

                // Before any reply has been recorded, the overlay shows its failure state;
                // afterwards a RefreshDataView is placed over the content.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);

                    if (refreshDataView != null) {
                        // Dropping the previous retry view first keeps only one over the content
                        // when failures repeat.
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(MoreVideoActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retrying requests the pageIndex that failed, not the current page.
                            getNewVideoData(pageIndex);
                        }
                    };
                }
            }
        });
    }


    /**
     * Same flow as getNewVideoData against the hot endpoint, except that isNetworkTong is set only
     * after a status-1 reply is processed, so earlier replies that fail to parse or carry another
     * status still leave failures routed to the overlay.
     */
    private void getHotVideoData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");

        HttpClientHelper.get("https://mapi.videoapp.example/college/get-hot", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mPullRefreshGridView.onRefreshComplete();

                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        page = pageIndex;
                        JSONObject course = new JSONObject(jo.getString("data"));

                        if (page == 1) {
                            dataList.clear();
                        }

                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(course.getString("courses"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }

                        loadItemNoView();
                        // Set after loadItemNoView has run, so the catch block below still sees
                        // false for a first reply that breaks during parsing.
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPullRefreshGridView.onRefreshComplete();

                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);

                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(MoreVideoActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            getHotVideoData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * Replaces any earlier loading overlay with a new one over fl_home_content_view; its
     * onLoadData requests the current page, which is still 1 until a status-1 reply has been
     * processed.
     */
    public void loadNetwork() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {

            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                checkNetwork(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * Called after each status-1 reply; loadNetwork must already exist because it is used without
     * a null check.
     */
    public void loadItemNoView() {
        loadNetwork.removeView();

        // A non-empty list hides the empty-state view; its onHideView removes it from the content
        // and clears the loadItemNoView field.
        if (dataList.size() > 0) {
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        } else {
            // No empty-state view exists yet, so one is created over the same content frame as the
            // loading overlay.
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);

                loadItemNoView = new LoadItemNoView(MoreVideoActivity.this) {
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
                // An existing empty-state view is hidden first, which sets the field to null, so
                // the recursive call takes the creation branch and replaces it with a fresh one;
                // the recursion goes only one level deep.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }
    }
}
