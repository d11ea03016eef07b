/*
 * Shows a pull-to-refresh list of recommended questions, each with its first answer's author,
 * avatar and answer count, fetched ten at a time from the question endpoint. onCreateView builds
 * the image options and the list, then loadNetwork puts up a loading overlay whose onLoadData
 * callback starts getQuestionData. Pulls on the list call the same method for page 1 or for the
 * next page. Its callbacks update the shared dataList, the page counter and isNetworkTong, and
 * loadItemNoView then decides whether an empty-state view is needed. Tapping a row opens the
 * detail screen for that row's item id.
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
import com.selrevan.project.user.UserAskStockDetailActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.widget.ParseContent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class QuestionFragment extends Fragment {
    private View view;
    private PullToRefreshListView listView;
    private CommonAdapter adapter;
    /**
     * Backing rows for the adapter. Each map holds a JSON-encoded "data" string plus
     * "answer_count" and "item_id", which convert and the click handler read.
     */
    private List<Map<String, Object>> dataList;
    private LoadItemNoView loadItemNoView;
    private ParseContent parseContent;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    /**
     * Last page loaded successfully, starting at 1. A pull-up asks for page + 1, and a retry asks
     * for page itself.
     */
    private int page = 1;
    /**
     * Becomes true after the first successful response and then stays true. It decides whether a
     * failure shows the overlay's failure state (nothing loaded yet) or a retry view over the
     * existing rows.
     */
    public boolean isNetworkTong = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_question_fragment, container, false);

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)// 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)// 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)// 设置图片的解码类型
                .displayer(new Displayer(0))// 是否图片加载好后渐入的动画时间
                .build();// 构建完成

        imageLoader = ImageLoader.getInstance();
        // ImageLoader.getInstance returns a shared instance, so this configures it with default
        // settings from this view's context before any row asks it to display an avatar.
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext())); // ImageLoader初始化
        listView = (PullToRefreshListView) view.findViewById(R.id.home_question_listView);

        parseContent = new ParseContent(view.getContext());


        // 初始化视图
        initView();
        // Must run after initView, because the overlay's onLoadData callback calls
        // getQuestionData, which uses listView and adapter.
        loadNetwork();

        return view;
    }

    /**
     * Fetches the current page again once the view exists. Before onCreateView has run, view is
     * null and the call does nothing.
     */
    public void checkNetwork() {
        if (view != null) {
            getQuestionData(page);
        }
    }

    // 初始化视图
    private void initView() {
        dataList = new ArrayList<Map<String, Object>>();
        // Each row parses the item's "data" string as JSON and then its nested "answer" object.
        // The question text and the answer text go through parseContent to become styled text. The
        // avatar URL is the image host followed by the answer's head_img path. A malformed record
        // throws JSONException, which is printed, and this call sets none of that row's remaining
        // fields.
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.recommend_question_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, final int position) {
                try {
                    JSONObject data = new JSONObject(item.get("data").toString());
                    JSONObject answer = new JSONObject(data.get("answer").toString());
                    helper.setSpannedText(R.id.r_question_item_title, parseContent.parseText(data.get("content").toString()));
                    helper.setSpannedText(R.id.r_question_item_summary, parseContent.parseText(answer.get("content").toString()));
                    helper.setText(R.id.r_question_item_nickname, answer.get("nickname").toString());
                    helper.setText(R.id.r_question_item_honor, "投资顾问");
                    helper.setText(R.id.r_question_item_count, item.get("answer_count").toString());
                    ImageView imageView = helper.getView(R.id.r_question_item_head);

                    imageLoader.displayImage("https://img.app.example/" + answer.get("head_img").toString(), imageView, options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        listView.setAdapter(adapter);
        // BOTH enables pull-down at the top (refresh) and pull-up at the bottom (load more). The
        // label sets below belong to the footer (false, true) and the header (true, false).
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
                getQuestionData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after page 2 has loaded, a pull-up requests page 3. If that request
                // fails, page stays 2 and the next pull-up asks for 3 again.
                getQuestionData(page+1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position runs one ahead of dataList, so i - 1 picks the matching
                // map; position 1 opens the first item.
                Map<String, Object> map = dataList.get(i - 1);
                Intent intent = new Intent(view.getContext(), UserAskStockDetailActivity.class);
                intent.putExtra("itemid", map.get("item_id").toString());
                startActivity(intent);
            }
        });
    }

    // 获取推荐问答数据
    public void getQuestionData(final int indexPage) {
        // Requests one page of ten questions. indexPage is final so the callbacks can copy it into
        // page, and they do so only after the server confirms it.
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(indexPage));
        params.put("page_size", "10");
        HttpClientHelper.get("https://mapi.app.example/question", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Ends the pull indicator before the body is examined, so it stops on every
                // successful reply whatever the body holds.
                listView.onRefreshComplete();

                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Any status other than 1 is dropped without further action: page, rows and
                    // isNetworkTong stay as they were.
                    if (states == 1) {
                        JSONObject tmpJo = jo.getJSONObject("data");
                        // Recorded only on success, so the next pull-up continues from this page.
                        page = indexPage;

                        // Page 1 (pull-down or first load) replaces the rows; any other page
                        // appends to them.
                        if (page == 1) {
                            dataList.clear();
                        }

                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(tmpJo.getString("questions"));
                        // A null result adds no rows, but the adapter is still told of any clear and
                        // the empty check below still runs.
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();

                        // Runs after the rows change so the empty check sees the new size. It also
                        // removes the loading overlay.
                        loadItemNoView();
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body before anything has loaded shows the overlay's failure
                    // state. Once content exists, the error is only printed.
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // With the overlay present and no successful load yet, the failure goes to the
                // overlay. Otherwise the current rows stay and a retry view is built.
                if (loadNetwork != null && !isNetworkTong) {
                    // 网络加载提示
                    loadNetwork.loadFailure();
                } else {
                    // Any earlier retry layout is taken out of ll_content_view before a new
                    // RefreshDataView replaces the field.
                    final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {

                        @Override
                        public void onRefreshData() {
                            // 重新刷新网络
                            contentLayout.removeView(layout);
                            // Retries the last successfully loaded page, which the field holds
                            // when the retry is tapped, not the page that failed.
                            getQuestionData(page);
                        }
                    };
                }
            }
        });

    }

    /**
     * Replaces any existing loading overlay with a new one on fl_home_content_view. Only its
     * onLoadData callback does anything here, and that callback is what starts the fetch.
     */
    public void loadNetwork() {
        // 取消加载数据
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        // 创建加载数据
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {

            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                getQuestionData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    // 加载无数据标志
    public void loadItemNoView() {
        // 取消加载数据
        if (loadNetwork != null) {
            // Every call ends the loading overlay before the empty check.
            loadNetwork.removeView();
        }


        // 设置无信息标志
        if (dataList.size() <= 0) {
            // With no rows and no empty view yet, one is built whose show attaches viewItemNo to
            // the content frame. If one already exists, hiding it sets the field to null, so the
            // recursive call takes the build branch and recurses only once.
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
                        // Clearing the field lets the next empty result build a fresh instance.
                        loadItemNoView = null;
                    }
                };
            } else {
                loadItemNoView.onHideView();
                loadItemNoView();
            }

        } else {
            // With rows present, any empty view is detached and the field is cleared.
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }

        }
    }
}
