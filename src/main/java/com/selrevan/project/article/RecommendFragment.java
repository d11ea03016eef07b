/*
 * Builds the recommendation page: a pull-down scroll view holding a row of subject images and a
 * grid of recommended articles, both filled from one request for 5 subjects and 6 articles.
 * getData parses the response and hands each list to its binder. One binder rebuilds the subject
 * views, and the other installs a new grid adapter. Article clicks open the article detail screen,
 * subject clicks open the subject's url, and the two more buttons forward to an IMoreClickListener
 * that the host registers through OnMoreClickListener. Failures show the LoadNetwork failure view
 * until one response has parsed, then a RefreshDataView whose retry calls getData again.
 */
package com.selrevan.project.article;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment
{

    private View view;
    private LinearLayout layout;
    private PullToRefreshScrollView scrollView;
    private ImageView moreBtnOne;
    private ImageView moreBtnTwo;
    private ScrollGridView listView;
    /**
     * A single LayoutParams instance is given to every subject view, so the margins set in
     * bangdingJingCaiZhuanTiData apply to all of them.
     */
    private LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * The same list the grid adapter shows, so a grid position indexes it directly.
     */
    private List<Map<String, Object>> articleList;

    public LoadNetwork loadNetwork; // 显示网络视图异常
    /**
     * Set once a response has parsed. After that, failures show a RefreshDataView instead of the
     * LoadNetwork failure view.
     */
    public boolean isNetworkTong = false; // 标识网络已经加载
    public RefreshDataView refreshDataView; // 刷新数据视图

    /**
     * Callbacks for the two more buttons. The host must register one with OnMoreClickListener
     * before either button can be clicked, because the click handlers call it without a check.
     */
    public interface IMoreClickListener
    {
        void OnMoreWonderfulClickListener();
        void OnMoreRecommendClickListener();
    }

    private IMoreClickListener moreClickListener;

    public void OnMoreClickListener(IMoreClickListener _moreClickListener)
    {
        moreClickListener = _moreClickListener;
    }

    private DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These options are shared by subject images and head icons. They show a stub while
        // loading and on failure, cache in memory and on disk, and round the corners with radius
        // 10.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.article_zhuanti_n)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.article_zhuanti_n).cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(10)).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
         view = inflater.inflate(R.layout.fragment_article_recommended, container, false);

        scrollView =(PullToRefreshScrollView) view.findViewById(R.id.sv_article_content_view);
        // Sets up the global ImageLoader with default settings each time the view is created,
        // before any displayImage call in the binders.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(view.getContext()));

        layout =(LinearLayout) view.findViewById(R.id.article_section_item);
        listView =(ScrollGridView) view.findViewById(R.id.article_section_listView);
        // Stops the grid from taking focus inside the scroll view.
        listView.setFocusable(false);

        moreBtnOne = (ImageView) view.findViewById(R.id.article_section_moreBtnOne);
        moreBtnTwo = (ImageView) view.findViewById(R.id.article_section_moreBtnTwo);

        // Only pull-down is enabled, and the page has no paging, so each refresh reloads both
        // sections.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 顶部下拉刷新模式

        scrollView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 设置加载到顶部时显示的文本
        scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        scrollView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        // 下拉刷新监听器
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getData();
            }
        });

        setClickEvent();
        loadNetwork();
        return view;
    }

    private void setClickEvent()
    {
        // 为文章区域ListView条目设置设置监听器,跳转到文章详情页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions map straight onto articleList, and a null entry is ignored.
                Map<String, Object> map = articleList.get(position);
                if (map != null)
                {
                    Intent intent = new Intent(view.getContext(), BlogArticleDetailActivity.class);
                    intent.putExtra("article_id",map.get("article_id").toString()); // 传递article_id数据
                    startActivity(intent);
                }
            }
        });

        moreBtnOne.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moreClickListener.OnMoreWonderfulClickListener();
            }
        });

        moreBtnTwo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moreClickListener.OnMoreRecommendClickListener();
            }
        });
    }

    // 跳转到文章列表页面
    private void openIntent(int type)
    {
        Intent intent=new Intent(view.getContext(),BlogArticleListActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void getData() {
        RequestParams params = new RequestParams();
        // Item counts for the two sections, sent as strings.
        params.put("subject_size", "5");
        params.put("article_size", "6");
        HttpClientHelper.get("https://mapi.app.example/article/elect", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String jsonString = new String(bytes);
                try {
                    // The pull animation is completed inside the try, before the JSON is parsed.
                    scrollView.onRefreshComplete();
                    JSONObject jo = new JSONObject(jsonString);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // Each subject becomes a child view of layout, replacing the previous ones.
                        bangdingJingCaiZhuanTiData(HttpUtils.getDataForJson(data.getString("subjects")));
                        bangdingRecommendBlogArticleData(HttpUtils.getDataForJson(data.getString("articles")));
                    }
                        // 移除视图
                        if (loadNetwork != null) {
                            loadNetwork.removeView();
                        }

                        isNetworkTong = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error before any success shows the LoadNetwork failure view. After a
                    // success, the error is only logged.
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                scrollView.onRefreshComplete();
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    // Only one RefreshDataView is kept: the previous one is removed from the frame
                    // before a new one is made.
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(this.layout);
                            getData();
                        }
                    };
                }
            }
        });
    }

    public void loadNetwork() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        // Reads the view field, so this must run after onCreateView has inflated it. Its
        // onLoadData hook calls getData.
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onBackClick() {
            }

            @Override
            public void onLoadData() {
                getData();
            }
        };
    }

    /**
     * setMarginStart and setMarginEnd require API level 17.
     */
    @TargetApi(17)
    // 动态绑定精彩专题数据
    private void bangdingJingCaiZhuanTiData(final List<Map<String, Object>> datalist)
    {
        if (datalist != null)
        {
            layoutParams.setMarginStart(10);
            layoutParams.setMarginEnd(10);
            // Old subject views are cleared so that a refresh does not duplicate them. A null list
            // leaves the previous ones in place.
            layout.removeAllViews();
            for (int i = 0; i < datalist.size(); i++)
            {
                View jingcaizhuantiItem = LayoutInflater.from(view.getContext()).inflate(R.layout.article_jingcaizhuanti_item, null);
                jingcaizhuantiItem.setLayoutParams(layoutParams);
                ImageView img = (ImageView) jingcaizhuantiItem.findViewById(R.id.article_jingcaizhuanti_imageView);
                ImageLoader.getInstance().displayImage("https://img.app.example/" + datalist.get(i).get("img").toString(), img, options);
                layout.addView(jingcaizhuantiItem);
                // finalI captures this item's index for the click listener, which reads the url
                // from the same list.
                final int finalI = i;
                jingcaizhuantiItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // An ACTION_VIEW intent on the url lets the system choose the app that
                        // opens it.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(datalist.get(finalI).get("url").toString()));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    // 动态绑定文章推荐区域数据
    private void bangdingRecommendBlogArticleData(final List<Map<String, Object>> dataList)
    {
        if (dataList != null)
        {
            // articleList and the new adapter share this list. A null list keeps the previous grid
            // and the previous click list.
            articleList = dataList;

            listView.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.article_recommendblogarticle_item) {
                private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    helper.setText(R.id.article_recommend_item_title, item.get("title").toString());
                    // The summary goes through StringUtils.removeHtml before display.
                    helper.setText(R.id.article_recommend_item_summary, StringUtils.removeHtml(item.get("summary").toString()));
                    helper.setText(R.id.article_recommend_item_name, item.get("nickname").toString());
                    helper.setText(R.id.article_recommend_item_praise, item.get("praise").toString());

                    // created_at is in seconds, so it is multiplied by 1000 for Date; for example,
                    // 60 becomes 60000 ms.
                    Date curDate = new Date(Long.parseLong(item.get("created_at").toString()) * 1000);
                    String time = formatter.format(curDate);
                    helper.setText(R.id.article_recommend_item_time, time);

                    ImageView imageView = helper.getView(R.id.article_recommend_item_headIcon);
                    ImageLoader.getInstance().displayImage("https://img.app.example/" + item.get("head_img").toString(), imageView, options);
                }
            });
        }
    }
}
