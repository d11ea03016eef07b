/*
 * Shows a pull-to-refresh screen with two grids: on-duty advisers (name, answer count, star score,
 * head image, ask button) and recently answered questions. Two paged GET requests fill them. Their
 * success handlers replace the backing lists in place and notify the adapters. Pull-to-refresh,
 * the LoadNetwork retry hook and the RefreshDataView retry hook each run both requests. A failed
 * request either goes to the existing LoadNetwork or puts a RefreshDataView over the content area,
 * depending on loadNetwork and isNetworkTong. Asking a question first requires stored user info
 * under "UserInfo".
 */
package com.selrevan.project.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.questions.ListActivity;
import com.selrevan.project.questions.TeacherActivity;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.user.UserAskStockDetailActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.selrevan.project.widget.ParseContent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AskStockFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every lookup and context in the listeners goes through
     * it, so none of the loading methods can run before onCreateView.
     */
    public View view;

    /**
     * Each request handler calls onRefreshComplete on both success and failure, so the pull header
     * stops at whichever of the two requests answers first.
     */
    private PullToRefreshScrollView countentView;

    private CommonAdapter<Map<String, Object>> adapterTeacher;
    private CommonAdapter<Map<String, Object>> adapterAskStock;

    private ScrollGridView listTeacher;
    private ScrollGridView listAskStock;

    /**
     * Created once in onCreateView and handed to the adapters; the handlers clear and addAll
     * rather than assign new lists, so each adapter keeps reading the same instance.
     */
    private ArrayList<Map<String, Object>> dataTeacher;
    private ArrayList<Map<String, Object>> dataAskStock;

    private ImageLoader imageLoader;
    /**
     * The two option sets differ only in the Displayer argument: options is used for answerer
     * heads in question rows, optionsHead for adviser heads.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions optionsHead;

    private ParseContent parseContent;

    /**
     * Set true after any response whose status is 1; loadFailureView reads it to choose between a
     * RefreshDataView and loadNetwork.loadFailure.
     */
    public boolean isNetworkTong = false;
    private int userId = 0;
    public RefreshDataView refreshDataView;
    /**
     * Within this class it is only assigned by loadNetwork(), and it stays null until that method
     * is called.
     */
    public LoadNetwork loadNetwork;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment. The same image shows while loading and on failure, an empty URI
        // shows the launcher icon, and results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.photo225).showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new Displayer(0)).build();

        optionsHead = new DisplayImageOptions.Builder().showStubImage(R.mipmap.photo225).showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new Displayer(10)).build();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ask_stock, container,
                false);
        // The loader gets its default configuration here, where a context exists, before either
        // adapter calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));
        // Quick ask opens the composer with target id "0", while adviser rows pass that adviser's
        // user_id.
        view.findViewById(R.id.ll_fast_stock_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
                // No stored user info means nobody is logged in, so the composer is not opened.
                if (null == json) {
                    showToast("请登录");
                    return;
                }

                Intent intent = new Intent(view.getContext(), ComposeActivity.class);
                intent.putExtra("title", "免费问股");
                intent.putExtra("targetid", "0");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tv_recommend_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), TeacherActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tv_recommend_stock_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), ListActivity.class);
                startActivity(intent);
            }
        });
        parseContent = new ParseContent(view.getContext());
        countentView = (PullToRefreshScrollView) view.findViewById(R.id.rl_stock_content);
        dataTeacher = new ArrayList<Map<String, Object>>();
        dataAskStock = new ArrayList<Map<String, Object>>();
        // Only pull-from-start is enabled, so the labels are set on the start-side loading layout
        // only.
        countentView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        countentView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        countentView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        countentView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        countentView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Both requests run on one pull; each stops the refresh spinner independently.
                loadDutyAdviserData();
                getQuestionNewData();
            }

        });

        // onCreateView issues no request itself; the grids stay empty until a refresh path runs
        // both loaders.
        loadTeacherView();
        loadAskStockView();
        return view;
    }

    public void showToast(String content) {
        // Long toast centred on screen, used for the login prompt.
        Toast toast = Toast.makeText(view.getContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 值班老师
     */
    public void loadDutyAdviserData() {
        RequestParams params = new RequestParams();
        // Asks for page 1 with three advisers; the adapter relies on that count when it hides the
        // divider of row 2, the third and last row.
        params.put("page", 1);
        params.put("page_size", 3);
        HttpClientHelper.get("https://api.stockapp.example/live/duty-adviser", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                // Completes the pull before parsing, so the spinner stops even when the body is
                // not valid JSON.
                countentView.onRefreshComplete();
                // The overlay is removed on any HTTP success, even when the status field is not 1.
                loadNetwork.removeView();
                try {
                    JSONObject re = new JSONObject(result);

                    // A status other than 1 leaves the displayed list and isNetworkTong unchanged.
                    if (re.getInt("status") == 1) {
                        // "data" holds the adviser array as JSON text; a null result keeps the
                        // previous entries on screen.
                        ArrayList<Map<String, Object>> list = HttpUtils.getDataForArrayList(re.getString("data"));
                        if (null != list) {
                            dataTeacher.clear();
                            dataTeacher.addAll(list);
                            adapterTeacher.notifyDataSetChanged();
                        }
                        isNetworkTong = true;
                    }

                } catch (JSONException e) {
                    // A parse error is only logged; the list keeps its old contents.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                countentView.onRefreshComplete();
                // Both requests share this failure path, so one failed call is enough to show a
                // failure view.
                loadFailureView();
            }

        });
    }

    private void getQuestionNewData() {
        // Same flow as the adviser request, but asks for five items and reads the array from
        // data.questions.
        RequestParams params = new RequestParams();
        params.put("page", 1);
        params.put("page_size", 5);
        HttpClientHelper.get("https://api.stockapp.example/question/new-answers", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                countentView.onRefreshComplete();
                String result = new String(responseBody);
                loadNetwork.removeView();
                try {
                    JSONObject re = new JSONObject(result);

                    if (re.getInt("status") == 1) {
                        JSONObject jsonData = re.getJSONObject("data");
                        ArrayList<Map<String, Object>> list = HttpUtils.getDataForArrayList(jsonData.getString("questions"));

                        if (list != null) {
                            dataAskStock.clear();
                            dataAskStock.addAll(list);
                            adapterAskStock.notifyDataSetChanged();
                        }
                        isNetworkTong = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Stops the spinner before switching to a failure view, as in the adviser request.
                countentView.onRefreshComplete();
                loadFailureView();
            }

        });
    }

    /**
     * 值班老师
     */
    public void loadTeacherView() {


        listTeacher = (ScrollGridView) view.findViewById(R.id.lv_recommend_user_list);

        // Each adviser map must carry nickname, counts, user_id, score and head_img, because every
        // one is read with toString.
        adapterTeacher = new CommonAdapter<Map<String, Object>>(view.getContext(), dataTeacher, R.layout.ask_stock_teacher_item) {

            @Override
            public void convert(ViewHolder helper, final Map<String, Object> item, int position) {
                ImageView headImg = helper.getView(R.id.iv_teacher_head);
                helper.setText(R.id.tv_teacher_name, item.get("nickname").toString());
                helper.setText(R.id.tv_answer_count, item.get("counts").toString());

                TextView but = helper.getView(R.id.ask_questions_but);

                // The listener is re-set on every bind and captures this item, so a recycled row
                // always asks the adviser it currently shows.
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
                        if (null == json) {
                            showToast("请登录");
                            return;
                        }
                        Intent intent = new Intent(view.getContext(), ComposeActivity.class);
                        // The title wraps the adviser's nickname, and targetid carries their
                        // user_id, so the composer addresses that adviser.
                        intent.putExtra("title", "向「" + item.get("nickname").toString() + "」提问");
                        intent.putExtra("targetid", item.get("user_id").toString());
                        startActivity(intent);
                    }
                });

                // With three advisers per page, position 2 is the last row and loses its divider;
                // other rows set it visible again because a recycled row may have had it hidden.
                if (position == 2) {
                    helper.getView(R.id.line_ask_stock).setVisibility(View.GONE);
                } else {
                    helper.getView(R.id.line_ask_stock).setVisibility(View.VISIBLE);
                }

                LinearLayout layout = helper.getView(R.id.ll_score_layout);
                // A recycled row still holds the previous adviser's stars, so they are cleared
                // first; otherwise each bind would append five more.
                layout.removeAllViews();

                //设置老师评分
                int commentScore = (int) Math.floor(Float.valueOf(item.get("score").toString()));
                // Score text is floored: "3.7" becomes 3, giving three filled and two empty icons.
                addEvaluateView(layout, commentScore);

                // head_img is a path appended to a fixed image-host prefix.
                imageLoader.displayImage("https://img.stockapp.example/" + item.get("head_img").toString(), headImg, optionsHead);
            }
        };
        listTeacher.setAdapter(adapterTeacher);
    }

    /**
     * Always adds five icons, and icon i is filled when score >= i; a score of 0 or below gives
     * five empty icons, and 5 or above gives five filled.
     */
    private void addEvaluateView(LinearLayout layout, int score) {
        for (int i = 1; i <= 5; i++) {
            layout.addView(addImageView(score >= i ? true : false));
        }
    }

    private ImageView addImageView(boolean isPraise) {
        ImageView imageView = new ImageView(view.getContext());
        if (isPraise) {
            imageView.setImageResource(R.mipmap.ask_icon3);
        } else {
            imageView.setImageResource(R.mipmap.ask_icon3_none);
        }
        // 1.5 dp is converted to pixels for the left and right padding so the stars sit evenly
        // spaced on any screen density.
        imageView.setPadding(DisplayUtil.dip2px(view.getContext(), 1.5f), 0, DisplayUtil.dip2px(view.getContext(), 1.5f), 0);
        return imageView;
    }

    /**
     * 推荐问题
     */
    public void loadAskStockView() {

        listAskStock = (ScrollGridView) view.findViewById(R.id.lv_recommend_stock_list);
        // Each question map has a "data" field with JSON text, whose "answer" field is itself JSON
        // text; the question content is the title, the answer supplies summary, nickname and head
        // image.
        adapterAskStock = new CommonAdapter<Map<String, Object>>(view.getContext(), dataAskStock, R.layout.recommend_question_item) {

            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {

                // If the JSON fails to parse, the error is logged and the row's views keep
                // whatever they last showed.
                try {
                    JSONObject data = new JSONObject(item.get("data").toString());
                    JSONObject answer = new JSONObject(data.get("answer").toString());


                    helper.setSpannedText(R.id.r_question_item_title, parseContent.parseText(data.get("content").toString()));
                    helper.setSpannedText(R.id.r_question_item_summary, parseContent.parseText(answer.get("content").toString()));
                    helper.setText(R.id.r_question_item_nickname, answer.get("nickname").toString());
                    // The honor label is a fixed string, not read from the answer.
                    helper.setText(R.id.r_question_item_honor, "投资顾问");
                    helper.setText(R.id.r_question_item_count, item.get("answer_count").toString());
                    ImageView imageView = helper.getView(R.id.r_question_item_head);
                    imageLoader.displayImage("https://img.stockapp.example/" + answer.get("head_img").toString(), imageView, options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        listAskStock.setAdapter(adapterAskStock);

        listAskStock.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as the index into dataAskStock, and
                // item_id is sent to the detail screen.
                Map<String, Object> map = dataAskStock.get(position);
                Intent intent = new Intent(view.getContext(), UserAskStockDetailActivity.class);
                intent.putExtra("itemid", map.get("item_id").toString());
                startActivity(intent);
            }
        });
    }


    /**
     * 更新网络提示界面
     */
    public void loadNetwork() {
        // Removes any earlier overlay and retry layout before building a new LoadNetwork over
        // fl_home_content_view; only its load hook does work, running both requests.
        if (null != loadNetwork) {
            loadNetwork.removeView();
        }
        if (null != refreshDataView) {
            refreshDataView.removeLayout();
        }

        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {

            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                loadDutyAdviserData();
                getQuestionNewData();
            }

            @Override
            public void onBackClick() {
            }
        };
    }

    private void loadFailureView() {
        // Uses a RefreshDataView when no LoadNetwork exists or an earlier request succeeded;
        // otherwise LoadNetwork shows its own failure state.
        if (null == loadNetwork || isNetworkTong) {
            final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
            if (null != refreshDataView) {
                // When both requests fail, the second call removes the first call's retry layout,
                // so only one stays on screen.
                contentLayout.removeView(refreshDataView.layout);
            }

            RefreshData(contentLayout);

        } else {
            loadNetwork.loadFailure();
        }
    }

    private void RefreshData(final FrameLayout contentLayout) {
        // The retry layout removes itself from the content area before rerunning both requests, so
        // a later failure can add a fresh one.
        refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {
            @Override
            public void onRefreshData() {
                contentLayout.removeView(layout);
                loadDutyAdviserData();
                getQuestionNewData();
            }
        };
    }
}
