/*
 * Shows a paged, pull-to-refresh list of questions with an answer each, switching between a "new"
 * and a "hot" feed. A tab click stores its endpoint in Url, reloads page 1 and moves the underline
 * under that tab. Pulling down reloads page 1, and pulling up asks for page + 1. getData puts
 * results into dataList, which the adapter binds row by row from nested JSON, and it drops
 * successful responses for an endpoint that is no longer selected. LoadNetwork and RefreshDataView
 * cover the content frame with loading and failure views, and isNetworkTong decides which one a
 * failure shows.
 */
package com.selrevan.project.questions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.selrevan.project.widget.ParseContent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends MyAppCompatActivity {
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private PullToRefreshListView listView;
    private ArrayList<Map<String, Object>> dataList;
    private CommonAdapter<Map<String, Object>> adapter;
    private ParseContent parseContent;
    private TextView questionsHot;
    private TextView questionsNew;
    private View line;
    private int windowWidth = 0;
    /**
     * The endpoint of the selected tab. It starts on the "new" feed to match the underline set in
     * onCreate.
     */
    private String Url = "https://api.app.example/question/new-answers";
    public RefreshDataView refreshDataView;
    public LoadNetwork loadNetwork;
    /**
     * Becomes true after the first successful page and never goes back, which switches failures
     * from the full-screen LoadNetwork view to the smaller RefreshDataView.
     */
    private boolean isNetworkTong = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_list);
        parseContent = new ParseContent(this);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)       //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)      // 设置图片的解码类型
                .displayer(new Displayer(0))
                .build();
        imageLoader = ImageLoader.getInstance();
        // Initializes the shared ImageLoader singleton with default settings before any row asks
        // it for an image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        line = findViewById(R.id.v_questions_line_tab);
        questionsNew = (TextView) findViewById(R.id.tv_questions_new_but);
        questionsHot = (TextView) findViewById(R.id.tv_questions_hot_but);
        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        questionsNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Url = "https://api.app.example/question/new-answers";
                getData(1);
                choiceTabClick(v, true);
            }
        });
        questionsHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Url = "https://api.app.example/question/hot-answers";
                getData(1);
                choiceTabClick(v, false);
            }
        });

        loadView();

        // Places the underline under the "new" tab at startup. This is visual only and loads
        // nothing.
        choiceTabClick(questionsNew, true);

        findViewById(R.id.iv_questions_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // onCreate requests no page directly. getData(1) is reached through this overlay's
        // onLoadData, a tab click or a pull.
        loadNetwork();
    }

    public void choiceTabClick(View view, boolean isNew) {// 动画效果
        int left = 0;

        ViewGroup.LayoutParams layoutParams = line.getLayoutParams();
        // Before layout the tab's width is still 0, so a fixed 76 px stands in. This is the case
        // for the startup call from onCreate.
        int width = view.getWidth() > 0 ? view.getWidth() : 76;
        layoutParams.width = width;
        line.setLayoutParams(layoutParams);

        if (isNew) {
            // The underline sits to the left or right of the screen centre, offset by 32.5 dp.
            // With a 1080 px screen, a 76 px tab and dip2px returning 98, "new" gives 540 - 76 -
            // 98 = 366 and "hot" gives 540 + 98 = 638.
            left = (windowWidth / 2) - width - DisplayUtil.dip2px(this, 32.5f);
        } else {
            left = (windowWidth / 2) + DisplayUtil.dip2px(this, 32.5f);
        }
        // Zero duration makes the move instant.
        ViewPropertyAnimator.animate(line).translationX(left).setDuration(0);

    }

    public void loadView() {
        listView = (PullToRefreshListView) findViewById(R.id.ptrlv_questions_list);
        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.recommend_question_item) {

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int pos) {
                try {
                    // Each item's "data" field holds a JSON string with the question "content" and
                    // a nested "answer" carrying content, nickname and head_img. If a key is
                    // missing, the rest of that row's binding is skipped.
                    JSONObject data = new JSONObject(item.get("data").toString());
                    JSONObject answers = new JSONObject(data.get("answer").toString());
                    helper.setSpannedText(R.id.r_question_item_title, parseContent.parseText(data.get("content").toString()));
                    helper.setSpannedText(R.id.r_question_item_summary, parseContent.parseText(answers.get("content").toString()));
                    helper.setText(R.id.r_question_item_nickname, answers.get("nickname").toString());
                    helper.setText(R.id.r_question_item_honor, "投资顾问");
                    // answer_count is read from the item map itself, not from the nested data.
                    helper.setText(R.id.r_question_item_count, item.get("answer_count").toString());
                    ImageView imageView = helper.getView(R.id.r_question_item_head);
                    // head_img is a path appended to the image host, and the options above handle
                    // the placeholder and failure images.
                    imageLoader.displayImage("https://img.app.example/" + answers.get("head_img").toString(), imageView, options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        listView.setAdapter(adapter);

        // BOTH turns on both gestures: the top labels are for refreshing and the bottom labels for
        // loading more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        // 设置下拉刷新文本
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page holds the last page that loaded successfully, so a pull-up after a failure
                // asks for the same next page again.
                getData(page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One is subtracted so that list position 1 reads dataList entry 0, because the
                // list counts a row ahead of the data.
                Map<String, Object> map = dataList.get(position - 1);
                Intent intent = new Intent(view.getContext(), UserAskStockDetailActivity.class);

                intent.putExtra("itemid", map.get("item_id").toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Updated only in getData's success path. The getData parameter of the same name shadows it
     * there.
     */
    private int page = 1;

    private void getData(final int page) {
        // The endpoint is captured at send time so the response can be compared with the tab
        // selected when it arrives.
        final String requestUrl = Url;
        final RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("page_size", 10);
        HttpClientHelper.get(Url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If the user switched tabs while this request was running, the answer is ignored
                // and neither the list nor the refresh state is touched.
                if (!requestUrl.equals(Url)) {
                    return;
                }
                listView.onRefreshComplete();
                String JSON = new String(response);
                // loadNetwork is assigned in onCreate before any request can be sent, so it is set
                // here.
                loadNetwork.removeView();
                try {
                    JSONObject jsonObject = new JSONObject(JSON);
                    // A status other than 1 leaves the list, page and isNetworkTong unchanged.
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        ArrayList<Map<String, Object>> list = HttpUtils.getDataForArrayList(data.getString("questions"));
                        ListActivity.this.page = page;
                        // Page 1 replaces the list, and later pages append. A null list still
                        // refreshes the adapter, so a page-1 result with no questions shows an
                        // empty list.
                        if (page == 1) {
                            dataList.clear();
                        }
                        if (list != null) {
                            dataList.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Failed responses are not checked against requestUrl, so a failure from a tab
                // that is no longer selected still shows the failure view.
                loadFailureView();
            }
        });
    }

    public void loadNetwork() {
        // Removes any earlier overlays before building a new LoadNetwork on the same content
        // frame.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        if (refreshDataView != null) {
            refreshDataView.removeLayout();
        }
        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {

            @Override
            public void onBackClick() {
            }

            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                getData(1);
            }

        };

    }

    private void loadFailureView() {
        // Before any successful load, the full LoadNetwork failure view is shown. After that, a
        // RefreshDataView replaces any previous one, and its refresh action only removes its own
        // layout without requesting data.
        if (loadNetwork != null && !isNetworkTong) {
            loadNetwork.loadFailure();
        } else {
            final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
            if (refreshDataView != null)
                contentLayout.removeView(refreshDataView.layout);
            refreshDataView = new RefreshDataView(this, contentLayout, 0) {

                @Override
                public void onRefreshData() {
                    contentLayout.removeView(layout);
                }
            };
        }
    }
}
