/*
 * Shows a paged, pull-to-refresh ranking of users by count and lets the viewer open a gift-sending
 * screen for any row. Pulling down reloads page 1, which replaces the rows, and pulling up asks
 * for the page after the last one loaded, which appends rows. Every reply flows into dataList,
 * which the adapter shares, and then into loadItemNoView, which shows or removes an empty-state
 * overlay. Failures show the LoadNetwork failure view until one load has succeeded, and after that
 * a RefreshDataView that retries the same page. checkNetwork, loadNetwork and loadItemNoView all
 * use the inflated root, so they work only after onCreateView.
 */
package com.selrevan.project.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.RoundImageView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftRankFragment extends Fragment {
    /**
     * Root view from onCreateView; while it is null, checkNetwork does nothing.
     */
    private View view;
    /**
     * Last page that loaded with status 1; it starts at 1, and pull-up asks for page + 1.
     */
    private int page = 1;
    //列表内容
    private PullToRefreshListView listView;
    public RefreshDataView refreshDataView;
    public LoadNetwork loadNetwork;
    public LoadItemNoView loadItemNoView;
    /**
     * Becomes true after the first successful load, and no shown code sets it back, so later
     * failures always take the retry-overlay branch.
     */
    public boolean isNetworkTong = false;
    private CommonAdapter adapter;
    /**
     * Rows shared with the adapter; each map needs the keys nickname, counts, head_img and
     * user_id.
     */
    private List<Map<String, Object>> dataList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gift_rank_fragment, container, false);
        // Looked up before initView, because initView attaches the adapter and listeners to it.
        listView = (PullToRefreshListView) view.findViewById(R.id.listView2);
        initView();
        return view;
    }

    public void checkNetwork() {
        if (view != null) {
            loadNetwork();
        }
    }

    private void initView() {
        dataList = new ArrayList<Map<String, Object>>();
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.gift_rank_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, final int position) {
                // The rank is 1-based from the position, so the first row shows "1".
                helper.setText(R.id.gift_sort, Integer.toString(position + 1));
                helper.setText(R.id.gift_name, item.get("nickname").toString());
                helper.setText(R.id.gift_count, item.get("counts").toString());
                RoundImageView imageView = (RoundImageView) helper.getView(R.id.gift_icon);
                // The avatar URL is a fixed host prefix plus head_img, centre-cropped into the
                // round image, with a placeholder until it loads.
                Glide.with((Context) GiftRankFragment.this.view.getContext())
                        .load("https://img.media.example/" + item.get("head_img").toString())
                        .asBitmap().centerCrop()
                        .placeholder(R.mipmap.photo225).into(imageView);
                TextView sortText = (TextView) helper.getView(R.id.gift_sort);
                // The first three ranks each get their own colour, and position 3 onward falls
                // back to grey.
                if (position == 0) {
                    sortText.setTextColor(getResources().getColor(R.color.font_ffb22d));
                } else if (position == 1) {
                    sortText.setTextColor(getResources().getColor(R.color.font_d94332));
                } else if (position == 2) {
                    sortText.setTextColor(getResources().getColor(R.color.font_18b5ee));
                } else {
                    sortText.setTextColor(getResources().getColor(R.color.font_999999));
                }
                // The listener is replaced each time the row is bound, so a click reads the row
                // currently at this position from dataList.
                helper.getView(R.id.gift_rank_list_item_sendbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), GiveGiftActivity.class);
                        // GiveGiftActivity shows the title naming this user and reads user_id
                        // through the targetid extra.
                        intent.putExtra("title", "给「" + dataList.get(position).get("nickname").toString() + "」送礼");
                        intent.putExtra("targetid", dataList.get(position).get("user_id").toString());
                        startActivity(intent);
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        // BOTH enables the header and the footer; the (false, true) proxy labels the pull-up
        // footer and (true, false) labels the pull-down header.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");//pull event lable
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Always page 1, so a successful pull-down clears the old rows first.
                getGiftRankData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page moves forward only on success, so a failed pull-up asks for the same page
                // again: after page 2, a pull-up requests 3, and if that fails page stays 2.
                getGiftRankData(page + 1);
            }
        });
    }

    /**
     * Fetches one page of 10 rows; pageIndex is final so the failure retry can request the same
     * page again.
     */
    private void getGiftRankData(final int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(pageIndex));
        params.put("page_size", "10");
        HttpClientHelper.get("https://mapi.service.example/user/gift-ranking", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The refresh indicator is stopped before parsing, so it ends even when the status
                // is not 1 or the JSON fails.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // The status arrives as a string; any value other than 1 leaves the rows and
                    // page unchanged.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject tmpJo = jo.getJSONObject("data");
                        // Page 1 replaces the list and later pages append to it; a null user list
                        // adds no rows.
                        if (pageIndex == 1) {
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(tmpJo.getString("users"));
                        // page takes pageIndex only once a reply with status 1 has parsed.
                        page = pageIndex;
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        // Notifies the adapter first, then marks the network as reached, then lets
                        // loadItemNoView choose the empty state from the new row count.
                        adapter.notifyDataSetChanged();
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
                // A null loadNetwork also falls through to the retry overlay.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        // Removes the previous retry overlay so repeated failures don't stack
                        // overlays in the frame.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // The overlay removes itself before retrying the page that failed.
                            contentLayout.removeView(layout);
                            getGiftRankData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * Replaces any existing loading overlay with a new one in the content frame; its onLoadData
     * requests the current page.
     */
    public void loadNetwork() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                getGiftRankData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * Clears the loading overlay, then picks the empty state from dataList's current size.
     */
    public void loadItemNoView() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        if (dataList.size() <= 0) {
            if (loadItemNoView == null) {
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                // Only builds the empty-state object; adding its view to the frame happens in
                // onShowView.
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the next empty result build a fresh instance.
                        loadItemNoView = null;
                    }
                };
            } else {
                // Hiding nulls the field, so the recursive call takes the creation branch and
                // recursion stops after one level.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            // Rows exist, so any empty-state view is taken off the frame.
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }
}
