/*
 * Lists articles of type 3 with author, praise count, time and a rounded avatar, in a
 * pull-to-refresh list with 10 rows per page. onCreateView runs init to build the adapter,
 * listeners and image options, then checkNetwork places a LoadNetwork overlay whose onLoadData
 * loads the stored page. getShaizhanjiData is the single request path: a status of 1 replaces or
 * extends dataList, records the page, removes the overlay and updates the no-data view. Failures
 * before any success go to the overlay; failures after one show a retry view that repeats the
 * failed page.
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
import android.widget.RelativeLayout;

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

public class ArticleShaizhanjiFrament extends Fragment {

    private View view;
    private LinearLayout contentView;
    private RelativeLayout backgrounLayout;
    private PullToRefreshListView listView;
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    /**
     * Last page that loaded; it changes only on success, so pull-up asks for page + 1 until that
     * page arrives.
     */
    private int page = 1;
    private View noDataView;
    private DisplayImageOptions options;
    private LinearLayout contentNetwork;
    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    public RefreshDataView refreshDataView;
    /**
     * Becomes true on the first successful load and decides which failure view onFailure uses.
     */
    public boolean isNetworkTong = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.article_shaizhanji_frament, null);
        init();
        checkNetwork();
        return view;
    }

    //检测网络
    public void checkNetwork() {
        if(view != null) {
            loadNetwork();
        }
    }

    private void init() {
        listView = (PullToRefreshListView)view.findViewById(R.id.ArticleShaizhanjiFrament_listView);
        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.zaowanping_list_item) {
            // One formatter is shared by all rows and uses the device's default time zone, giving
            // text such as "03-07 14:05".
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {

                helper.setText(R.id.zaowanping_list_item_title, item.get("title").toString());
                // HTML is stripped from the summary before display; each row map needs title,
                // summary, nickname, praise, created_at and head_img.
                helper.setText(R.id.zaowanping_list_item_summary, StringUtils.removeHtml(item.get("summary").toString()));
                helper.setText(R.id.zaowanping_list_item_name, item.get("nickname").toString());
                helper.setText(R.id.zaowanping_list_item_praise, item.get("praise").toString());
                // created_at holds seconds, and multiplying by 1000 gives the milliseconds the
                // formatter expects, so 60 becomes 60000.
                helper.setText(R.id.zaowanping_list_item_time, formatter.format(Long.parseLong(item.get("created_at").toString()) * 1000));

                ImageView imageView = helper.getView(R.id.zaowanping_list_item_headIcon);
                // head_img is a path appended to the image host, and options supplies the
                // placeholder and rounded corners.
                ImageLoader.getInstance().displayImage("https://img.example/" + item.get("head_img").toString(), imageView, options);
            }
        };
        listView.setAdapter(adapter);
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
                // A refresh asks for page 1, and the list is cleared only when that response
                // arrives with status 1.
                getShaizhanjiData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getShaizhanjiData(page + 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is one ahead of dataList, so position 1 maps to index 0.
                Map<String, Object> item = dataList.get(position - 1);
                Intent intent = new Intent(view.getContext(), BlogArticleDetailActivity.class);
                intent.putExtra("article_id", item.get("article_id").toString());
                startActivity(intent);
            }
        });
        // Built at the end of init; convert reads it only when rows exist, which is after a load
        // that starts once init has returned. The stub image shows while loading and on failure,
        // the launcher icon shows for an empty URI, images are cached in memory and on disc, and
        // corners are rounded with radius 10.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    /**
     * Asks for 10 articles of type "3" on the given page; the final pageIndex is kept for the
     * callbacks and for any retry.
     */
    private void getShaizhanjiData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");
        params.put("type", "3");

        HttpClientHelper.get("https://api.example/article", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Ending the refresh first means the indicator stops even when parsing throws or
                // the status is not 1.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Other status values change nothing but the refresh indicator.
                    if(states == 1) {
                        JSONObject article = new JSONObject(jo.getString("data"));
                        // Page 1 replaces all rows; any higher page appends to them.
                        if(pageIndex == 1) dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(article.getString("articles"));
                        // page is recorded only after both the data object and the articles field
                        // have parsed.
                        page = pageIndex;
                        // When parsing gives null, no rows are added, but the adapter is still told
                        // of any clear.
                        if(tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();
                        //判断是否存在网络回调提示
                        if(loadNetwork != null) {
                            loadNetwork.removeView();
                        }
                        //判断是否存在没有数据回调提示
                        loadItemNoView();
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // The overlay handles failures only until a first success; after that, or when no
                // overlay exists, a retry view is used.
                if(loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                }else {
                    final FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
                    if(refreshDataView != null) {
                        // The old retry view is removed before a new one is made, so only one is
                        // in the frame at a time.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // The retry repeats the page that failed, e.g. page 2 again after a
                            // failed page 2.
                            getShaizhanjiData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    //加载网络逻辑
    public void loadNetwork() {
        // The previous overlay is removed so that calling checkNetwork again does not leave two
        // overlays.
        if(loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Uses page, which is 1 at first and the last loaded page afterwards.
                getShaizhanjiData(page);
            }

            @Override
            public void onBackClick() {
            }
        };
    }
    //加载没有数据的逻辑
    public void loadItemNoView() {
        // With data present, an existing no-data view is hidden, which also clears the field.
        if(dataList.size() > 0) {
            if(loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
            return ;
        }
        // A no-data view is created only when none exists; onShowView makes it visible and adds it
        // to the content frame.
        if(loadItemNoView == null) {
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
                    // Resetting to null lets the next empty result build a new view and ends the
                    // recursion below.
                    loadItemNoView = null;
                }
            };
        }else {
            // Hiding clears the field, so the recursive call creates exactly one fresh view and
            // returns.
            loadItemNoView.onHideView();
            loadItemNoView();
        }
    }
}
