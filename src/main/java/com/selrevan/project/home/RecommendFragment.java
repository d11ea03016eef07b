/*
 * Builds the home recommendation screen. It inflates the layout, pads the search header below the
 * status bar and wires the navigation buttons. It then fills an advert carousel and article, live,
 * video and stock grids from one home-feed request. getData is the single loading path; it is
 * reached from the LoadNetwork overlay's onLoadData callback, from pull-to-refresh and from the
 * retry view made after a later failure, and on success it hands each JSON section to a binding
 * method in a fixed order, with the stock section starting a second request for quotes.
 * isNetworkTong, loadNetwork and refreshDataView together decide how a failure is shown, while the
 * carousel shares adCount, index and oldPosition with its row of page dots.
 */
package com.selrevan.project.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.article.BlogArticleDetailActivity;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.interfaces.EventClick;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.main.MainActivity;
import com.selrevan.project.school.VideoDetailActivity;
import com.selrevan.project.stock.StockActivity;
import com.selrevan.project.stock.StockDetailedActivity;
import com.selrevan.project.stock.StockSearchActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.StockUtils;
import com.selrevan.project.widget.AutoScrollViewPager;
import com.selrevan.project.widget.DisplayUtil;
import com.selrevan.project.widget.ImagePagerAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are found once in onCreateView; each successful load replaces the grid adapters instead of
 * appending to them, so a refresh shows only the newest feed.
 */
public class RecommendFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every findViewById and Context lookup in the listeners
     * and callbacks goes through it, so they all assume onCreateView has already run.
     */
    public View view;
    private AutoScrollViewPager viewPager;
    private ImageView imgLeft, imgRighto;
    private TextView nicknameLeft, nicknameRight;
    private LinearLayout mainLayout;
    /**
     * Number of real adverts from the last non-empty load; onPageSelected takes a remainder by it,
     * so it is only used after getAdvertisingData has set it above zero.
     */
    private int adCount = 0;
    /**
     * Real advert index, from 0 to adCount-1, of the page selected last.
     */
    private int index;
    private ImageLoader imageLoader;
    private DisplayImageOptions options, optionsOne, optionsTwo;
    private ScrollGridView gvLive, gvStock, gridView, gvVideo;
    /**
     * Dot index currently drawn as focused; loadAdvertising resets it to 0 and onPageSelected
     * moves it, so one dot at a time carries the focused drawable.
     */
    private int oldPosition;
    private LinearLayout contentView;
    private PullToRefreshScrollView contentHome;
    /**
     * Retry view shown inside ll_home_content_view after a failure that follows an earlier
     * success; it is kept so that the next failure or success can detach it before anything else
     * is added.
     */
    public RefreshDataView refreshDataView;
    public FrameLayout headLayout;
    public View systemHead;
    /**
     * Loading and failure overlay placed in fl_home_content_view; loadNetwork replaces it and a
     * successful getData removes it.
     */
    public LoadNetwork loadNetwork;

    /**
     * Top padding in pixels for the header: the status bar height plus 10dp.
     */
    private int topHeight = 0;
    private int endScrollX = 0;
    private int endScrollY = 0;

    /**
     * 网络正常
     */
    public boolean isNetworkTong = false;

    /**
     * 加载背景
     */
    public boolean isHeadBackground=false;

    public boolean isRunnableStarting=false;

    public boolean isLoadView = false;
    /**
     * It does not call getData directly; the LoadNetwork created at its end and the
     * pull-to-refresh listener are the two hooks set here that do.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view= View.inflate(getActivity(), R.layout.home_recommend_fragment,null);
        headLayout = (FrameLayout) view.findViewById(R.id.fl_search_head_view);
        // Example: at density 3, dip2px gives 30px; with a 72px status bar topHeight is 102, so
        // the header gets 102px of padding above and 30px below.
        int dipHeight = DisplayUtil.dip2px(view.getContext(),10);
        // Casts the context to MainActivity, so this fragment can only be hosted by that activity.
        topHeight = ((MainActivity)view.getContext()).getStatusBarHeight() + dipHeight;
        headLayout.setPadding(0,topHeight,0,dipHeight);
        //视频封面图片option
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.img_video_cover)// 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.img_video_cover)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.img_video_cover)// 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        //圆角展示图片Option
        optionsOne = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        //头像展示Option
        optionsTwo = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0))
                .build();

        // The loader is a shared singleton; init is called again with a default configuration each
        // time the view is created.
        imageLoader= ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));
        contentHome= (PullToRefreshScrollView) view.findViewById(R.id.rl_recommend_view_content);
        gridView= (ScrollGridView) view.findViewById(R.id.recommend_gv_article);//首页文章
        // Grids inside the scroll view are made non-focusable so that taking focus does not scroll
        // the page down to them; the advert pager at the top is the one left focusable.
        gridView.setFocusable(false);
        gvLive= (ScrollGridView) view.findViewById(R.id.recommend_gv_live);//首页直播
        gvLive.setFocusable(false);
        gvStock= (ScrollGridView) view.findViewById(R.id.recommend_gv_stock);//首页股票
        gvStock.setFocusable(false);
        gvVideo= (ScrollGridView) view.findViewById(R.id.recommend_gv_video);//首页视频
        gvVideo.setFocusable(false);

        imgLeft= (ImageView) view.findViewById(R.id.recommend_iv_video_img);//左边视频缩略图
        imgRighto= (ImageView) view.findViewById(R.id.recommend_iv_video_img1);//右边边视频缩略图
        nicknameLeft= (TextView) view.findViewById(R.id.recommend_iv_video_nickname);//左边视频昵称
        nicknameRight= (TextView) view.findViewById(R.id.recommend_iv_video_nickname1);//右边边视频昵称

        mainLayout= (LinearLayout) view.findViewById(R.id.ll_page_view);//页码
        viewPager= (AutoScrollViewPager) view.findViewById(R.id.asvp_home_ad);
        viewPager.setFocusable(true);
        contentView = (LinearLayout)view.findViewById(R.id.ll_home_content_view);


        // This floating button and ll_stock_layout_but further down both open StockActivity with
        // no extras.
        view.findViewById(R.id.but_stock_float).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), StockActivity.class);
                startActivity(intent);
            }
        });

        // Opens RecommendActivity on tab 4 with the title 学院, the same target as
        // ll_college_layout_but further down; title and tab_index travel together, so change them
        // as a pair.
        view.findViewById(R.id.ll_hot_video_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), RecommendActivity.class);
                intent.putExtra("title","学院");
                intent.putExtra("tab_index",4);
                startActivity(intent);
            }
        });


        view.findViewById(R.id.ll_hot_live_more_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike the RecommendActivity shortcuts, this switches the host MainActivity's
                // own pager instead of starting an activity, so it depends on the host's public
                // menuName, clickButVideo and viewPager.
                MainActivity mian=(MainActivity)getActivity();
                mian.menuName="video";
                mian.clickButVideo();
                // Switch to tab 4 (直播) without animation, after the menu state has been set through
                // menuName and clickButVideo.
                mian.viewPager.setCurrentItem(4,false);
            }
        });

        view.findViewById(R.id.ll_hot_article_more_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MainActivity mian=(MainActivity)getActivity();
                mian.menuName="article";
                mian.clickButArticle();
                // Same pattern for tab 2 (文章) with "article".
                mian.viewPager.setCurrentItem(2,false);
            }
        });


        view.findViewById(R.id.ll_home_search_stock_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), StockSearchActivity.class);
                startActivity(intent);
            }
        });

        // Each RecommendActivity shortcut pairs a title with a tab_index; across the shown buttons
        // these are 1 直播, 2 问答, 3 找投顾, 4 学院 (used twice) and 5 排行榜.
        view.findViewById(R.id.ll_find_teacher_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), RecommendActivity.class);
                intent.putExtra("title","找投顾");
                intent.putExtra("tab_index",3);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.ll_live_layout_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), RecommendActivity.class);
                intent.putExtra("title","直播");
                intent.putExtra("tab_index",1);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.ll_question_layout_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), RecommendActivity.class);
                intent.putExtra("title","问答");
                intent.putExtra("tab_index",2);
                startActivity(intent);
            }
        });

        //更多股票
        view.findViewById(R.id.ll_stock_layout_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), StockActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.ll_college_layout_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), RecommendActivity.class);
                intent.putExtra("title","学院");
                intent.putExtra("tab_index",4);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.ll_ranking_layout_but).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), RecommendActivity.class);
                intent.putExtra("title","排行榜");
                intent.putExtra("tab_index",5);
                startActivity(intent);
            }
        });



        // Only pulling down from the top refreshes; the three labels are set on the start-side
        // loading layout, the one this mode uses.
        contentHome.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        contentHome.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
        contentHome.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
        contentHome.getLoadingLayoutProxy(true,false).setReleaseLabel("松开刷新...");

        // A pull runs the same getData as the first load; both its success and failure handlers
        // call onRefreshComplete to end the spinner.
        contentHome.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getData();
            }
        });

        setScrollChangeListener();

        loadNetwork();

        return view;
    }

    /**
     * isHeadBackground records the state already applied, so each crossing of the threshold posts
     * exactly one background change instead of one per scroll event; posting queues the change on
     * the header's UI thread.
     */
    private void setScrollChangeListener() {
        contentHome.setScrollChangedListener(new PullToRefreshScrollView.IScrollChangedListener() {
            @Override
            public void onScrollChangedListener(int l, int t, int oldl, int oldt, int m, int n, int x, int maxOverScrollY, boolean isOnTouchEvent) {
                // 滚动超过200时显示头部背景，否则清除
                if( oldt >= 200){
                    // Example: scrolling through offsets 150, 199, 200 and 260 posts one change
                    // when 200 is reached and none after it; scrolling back under 200 posts one
                    // clear. The check uses oldt, the previous offset, so the switch happens one
                    // scroll event after the line is crossed.
                    if( !isHeadBackground ){
                        isHeadBackground = true;
                        headLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                headLayout.setBackgroundResource(R.color.colorPrimary);
                            }
                        });
                    }
                }else{
                    if( isHeadBackground ){
                        isHeadBackground = false;
                        headLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null drawable removes the colour, leaving the header
                                // transparent over the content.
                                headLayout.setBackgroundDrawable(null);
                            }
                        });
                    }
                }
            }

        });
    }


    /**
     * Sections are bound in the order adverts, articles, lives, videos and stocks; the stock step
     * only starts another asynchronous request, so its grid fills in later than the rest.
     */
    public void getData() {
        HttpClientHelper.get("https://api.stockapp.example/home/elect", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata=new String(bytes);
                try {
                    // onRefreshComplete comes first so the pull spinner stops even when the
                    // parsing below throws JSONException.
                    contentHome.onRefreshComplete();
                    JSONObject jo=new JSONObject(rdata);
                    // The data field is read as a string and parsed again, so the feed sections
                    // are taken from it rather than from jo.
                    JSONObject data=new JSONObject(jo.getString("data"));
	                int states=Integer.parseInt(jo.getString("status"));
                    // Only a nonzero status counts as success; a zero status stops the spinner but
                    // leaves the views, the overlays and isNetworkTong as they were.
                    if(states!=0){

                        getAdvertisingData(HttpUtils.getDataForJson(data.getString("advertising")));//广告

                        bindingArticleData(HttpUtils.getDataForJson(data.getString("articles")));//首页文章

                        bindingLiveData(HttpUtils.getDataForJson(data.getString("lives")));//首页直播

                        bindingVideoData(HttpUtils.getDataForJson(data.getString("videos")));//首页视频

                        loadStockSinna(HttpUtils.getDataForJson(data.getString("stocks")));//首页股票

                        // Once set, isNetworkTong stays true for the fragment's life, which moves
                        // every later failure from the overlay to the inline retry view.
                        isNetworkTong=true;
                        if(loadNetwork!=null)loadNetwork.removeView();
                        // A retry view left from an earlier failure is detached; the field keeps
                        // its object, and onFailure detaches it again before making a new one.
                        if(refreshDataView!=null)contentView.removeView(refreshDataView.layout);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                contentHome.onRefreshComplete();
                // Before any success, a failure goes to the overlay's loadFailure; after a
                // success, or when loadNetwork is null, the visible content stays and a retry view
                // is added instead.
                if(loadNetwork!=null&&!isNetworkTong)loadNetwork.loadFailure();
                else{
                    // This is the same layout as contentView, looked up again into a final local
                    // so that the anonymous subclass below can use it.
                    final LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.ll_home_content_view);
                    if( refreshDataView != null){
                        contentLayout.removeView(RecommendFragment.this.refreshDataView.layout);
                    }
                    // onRefreshData detaches this retry view before calling getData, so a second
                    // failure adds a fresh one rather than stacking a duplicate under it.
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout,0){
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            getData();
                        }
                    };
                }
            }
        });
    }

    /**
     * Any existing overlay is removed before a new one is created, so only one covers
     * fl_home_content_view; onSetView and onBackClick are empty, and only onLoadData acts, by
     * running getData.
     */
    public void loadNetwork(){
        if(loadNetwork!=null)loadNetwork.removeView();
        loadNetwork=new LoadNetwork(view.getContext(),(FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override public void onSetView() {

            }

            @Override public void onLoadData() {
                getData();
            }

            @Override public void onBackClick() {

            }
        };
    }

    /**
     * 绑定文章
     *
     * @param dataArticle
     */
    private void bindingArticleData(final List<Map<String, Object>> dataArticle) {

        // A null list leaves the previous adapter and click listener in place.
        if (dataArticle != null) {

            gridView.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), dataArticle, R.layout.recommend_article_item) {
                // One formatter per adapter, used by convert with the device's default time zone.
                private SimpleDateFormat   formatter = new SimpleDateFormat("MM-dd HH:mm");
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    if (item != null) {
                        helper.setText(R.id.r_article_item_title, item.get("title").toString());
                        helper.setText(R.id.r_article_item_praise, item.get("praise").toString());
                        helper.setText(R.id.r_article_item_nickname, item.get("nickname").toString());
                        // created_at holds seconds, and multiplying by 1000 gives the milliseconds
                        // that format expects. Example: 1500000000 becomes 1500000000000 and is
                        // shown as month-day plus hour:minute.
                        helper.setText(R.id.r_article_item_created, formatter.format(Long.parseLong(item.get("created_at").toString())*1000l));

                        ImageView imageView = (ImageView)helper.getView(R.id.r_article_item_head);
                        // head_img is a relative path appended to the image host; optionsTwo shows
                        // the stub while loading and applies Displayer(0) to the avatar.
                        imageLoader.displayImage("https://img.stockapp.example/"+item.get("head_img").toString(), imageView, optionsTwo);
                    }
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes dataArticle directly because the grid shows one cell per
                    // list item, with no header.
                    Map<String, Object> item = (Map<String, Object>) dataArticle.get(i);
                    Intent intent = new Intent(view.getContext(), BlogArticleDetailActivity.class);
                    intent.putExtra("article_id", item.get("article_id").toString());
                    startActivity(intent);
                }
            });
        }

    }



    /**
     * 首页直播
     *
     * @param dataLive
     */
    private void bindingLiveData(final List<Map<String, Object>> dataLive) {
        if (dataLive != null) {
            // saiz is the last index; an empty list gives -1, which no position matches.
            final int saiz = dataLive.size() - 1;
            gvLive.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), dataLive, R.layout.recommend_home_live_item) {
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    helper.setText(R.id.r_live_item_summary, item.get("title").toString());
                    helper.setText(R.id.r_live_item_fans, item.get("total_count").toString());
                    helper.setText(R.id.r_live_item_nickname, item.get("nickname").toString());
                    // Both branches set the visibility because convert may get a recycled cell
                    // whose divider was hidden for another position. Example: with 3 lives saiz is
                    // 2, so only the third row drops its bottom line.
                    if (position == saiz) helper.getView(R.id.live_item_line_bottom).setVisibility(View.GONE);
                    else helper.getView(R.id.live_item_line_bottom).setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView)helper.getView(R.id.r_live_item_head);
                    imageLoader.displayImage("https://img.stockapp.example/"+item.get("head_img").toString(), imageView, optionsTwo);
                }
            });
            gvLive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> item = (Map<String, Object>) dataLive.get(position);
	                // Same id rule as the advert click in getAdvertisingData; change both
	                // together. A missing user_id opens nothing, as LiveActivity needs it.
	                if(item.get("user_id")!=null&&Integer.parseInt(item.get("user_id").toString())==10412){
		                Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
		                intent.putExtra("teacherId", item.get("user_id").toString());
		                startActivity(intent);
	                }else if(item.get("user_id")!=null){
		                Intent intent = new Intent(view.getContext(), LiveActivity.class);
		                intent.putExtra("teacherId", item.get("user_id").toString());
		                startActivity(intent);
	                }
                }
            });

        }
    }

    /**
     * 首页股票
     *
     * @param data
     */
    private void loadStockSinna(final List<Map<String, Object>> data) {
        // Builds the quote list as "s_" plus type plus code plus a comma for each stock, keeping
        // the trailing comma. Example: type sh and code 600000 give "s_sh600000,".
        String stock = "";
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> model = data.get(i);
            stock += "s_" + model.get("type").toString() + model.get("code").toString() + ",";
        }
        // An empty stock list leaves the string empty, so no quote request is sent and the stock
        // grid keeps what it showed.
        if (stock != null && !stock.isEmpty()) {
            HttpClientHelper.get("http://hq.sinajs.cn/list=" + stock, new RequestParams(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        // The quote response is decoded as GBK before StockUtils.regularCode turns
                        // it into one map per stock.
                        String rdata = new String(bytes, "GBK");
                        bindingStockData(StockUtils.regularCode(rdata));

                    }catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }

                // Quote failures are ignored: the grid keeps its previous contents and no retry is
                // scheduled.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });

        }
    }

    /**
     * 绑定股票
     *
     * @param data
     */
    private void bindingStockData(final List<Map<String, String>> data) {
        if (data != null) {
            gvStock.setAdapter(new CommonAdapter<Map<String, String>>(view.getContext(), data, R.layout.recommend_home_stock_item) {
                // The pattern always prints two decimals and at least one integer digit. Example:
                // 3.1 becomes 3.10 and 0.456 becomes 0.46.
                DecimalFormat df = new DecimalFormat("######0.00");//保留两位小数

                @Override
                public void convert(ViewHolder helper, Map<String, String> item, int position) {
                    helper.setText(R.id.r_stock_item_price, df.format(Float.parseFloat(item.get("points").toString())));
                    helper.setText(R.id.r_stock_item_code, item.get("code").toString());
                    helper.setText(R.id.r_stock_item_codename, item.get("name").toString());
                    // A ratio below zero is shown in green with no added sign, because the
                    // formatted value already carries its minus; zero or above gets a plus sign
                    // and red. Example: -1.234 shows as -1.23% in green, and 0 shows as +0.00% in
                    // red.
                    float data = Float.parseFloat(item.get("ratio").toString());
                    if (data < 0) {
                        helper.setText(R.id.r_stock_item_range, df.format(data) + "%");
                        ((TextView) helper.getView(R.id.r_stock_item_range)).setTextColor(Color.parseColor("#22ac38"));
                    }else{
                        helper.setText(R.id.r_stock_item_range, "+"+df.format(data) + "%");
                        ((TextView) helper.getView(R.id.r_stock_item_range)).setTextColor(Color.parseColor("#d94332"));

                    }
                }
            });

            gvStock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The detail screen receives code2, not the code shown in the cell, as its
                    // code extra; both keys come from the maps that StockUtils.regularCode builds.
                    Map<String,String>item= (Map<String, String>) data.get(i);

                    Intent intent = new Intent(view.getContext(), StockDetailedActivity.class);
                    intent.putExtra("code", item.get("code2").toString());
                    startActivity(intent);
                }
            });
        }
    }


    /**
     * 首页视频
     */
    private void bindingVideoData(final List<Map<String, Object>> data) {

        if (data != null) {
            //热门视频
            List<Map<String, Object>> dataVideo = new ArrayList<Map<String, Object>>();
            // The first two videos go to the hot slots: they are copied into dataVideo and removed
            // from data, which changes the list the caller passed in. remove(0) runs twice because
            // the second item shifts to index 0 after the first removal. Example: 5 videos give 2
            // hot and 3 in the grid; a single video leaves dataVideo empty and stays in the grid.
            if (data.size() >= 2) {
                dataVideo.add(data.get(0));
                dataVideo.add(data.get(1));
                data.remove(0);
                data.remove(0);
            }

            // videos is the same list as data, not a copy, so the adapter, the divider check and
            // the click lookups all see the list after the two removals.
            final List<Map<String, Object>> videos = data;

            bindingHotVideo(dataVideo);

            // With nothing left, the grid's previous adapter is not replaced.
            if (data.size() > 0) {
                gvVideo.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), videos, R.layout.recommend_home_video_item) {

                    // jo is shared across convert calls and overwritten for each cell; the cell's
                    // fields come from the item's data entry, which is itself a JSON string.
                    public JSONObject jo;
                    @Override
                    public void convert(ViewHolder helper, Map<String, Object> item, int position) {

                        try {
                            jo=new JSONObject(item.get("data").toString());
                            helper.setText(R.id.r_video_item_title,jo.get("title").toString());
                            helper.setText(R.id.r_video_item_summary, jo.get("summary").toString());
                            helper.setText(R.id.r_video_item_nickname, jo.get("nickname").toString());

                            ImageView imageView=(ImageView)helper.getView(R.id.head_video_img);
                            imageLoader.displayImage("https://img.stockapp.example/"+jo.get("head_img").toString(), imageView, optionsTwo);
                            // The last cell hides its divider; data.size() here is the trimmed
                            // list, so 3 remaining videos hide it at position 2.
                            if (data.size() - 1 == position) {
                                helper.getView(R.id.line_view_video).setVisibility(View.GONE);
                            } else {
                                helper.getView(R.id.line_view_video).setVisibility(View.VISIBLE);
                            }

                        }catch (JSONException e){
                            // A cell whose data string fails to parse skips the rest of convert,
                            // so its texts, avatar and divider are not updated.
                            e.printStackTrace();
                        }

                    }
                });
                gvVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Map<String,Object>map= (Map<String, Object>) videos.get(i);

                        // vod and data are decoded into maps only when clicked; the URL comes from
                        // vod, the title from data and course_id from the item itself, the same
                        // three extras the hot slots send.
                        Map<String,Object>vod= HttpUtils.getMapDataForJson(map.get("vod").toString());
                        Map<String,Object> data=HttpUtils.getMapDataForJson(map.get("data").toString());
                        Intent intent = new Intent(view.getContext(), VideoDetailActivity.class);
                        intent.putExtra("courseid", map.get("course_id").toString());
                        intent.putExtra("video_url",vod.get("url").toString());
                        intent.putExtra("video_title", data.get("title").toString());
                        startActivity(intent);
                    }
                });
            }

        }
    }

    /**
     * 热门视频
     * @param data
     */
    private void bindingHotVideo(final List<Map<String, Object>> data) {
        // Fewer than two entries leaves both hot slots unchanged, which is what happens when
        // bindingVideoData passes an empty list.
        if (data != null && data.size() >= 2) {
            try {
                // The item's data entry gives title and nickname and its vod entry gives the cover
                // img; the title goes to nicknameLeft and the nickname to index_tuijian_name1.
                JSONObject user = new JSONObject(data.get(0).get("data").toString());
                JSONObject vod = new JSONObject(data.get(0).get("vod").toString());
                String leftName=user.get("title").toString();
                nicknameLeft.setText(leftName);
                imageLoader.displayImage("https://img.stockapp.example/" + vod.get("img").toString(), imgLeft, options);
                ((TextView)view.findViewById(R.id.index_tuijian_name1)).setText(user.get("nickname").toString());
                RelativeLayout ll=(RelativeLayout)view.findViewById(R.id.index_tuijian_backView1);
                // Alpha 80 out of 255 makes the caption background about 31% opaque.
                ll.getBackground().setAlpha(80);
                //左边视频点击事件
                view.findViewById(R.id.index_tuijian_video1).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v)
                    {
                        // Reads data.get(0) when clicked; data is the fresh dataVideo list from
                        // this load, and the local data declared just below shadows it for the
                        // rest of the method.
                        Map<String,Object>map= (Map<String, Object>) data.get(0);

                        Map<String,Object>vod= HttpUtils.getMapDataForJson(map.get("vod").toString());
                        Map<String,Object> data=HttpUtils.getMapDataForJson(map.get("data").toString());
                        Intent intent = new Intent(v.getContext(), VideoDetailActivity.class);
                        intent.putExtra("courseid", map.get("course_id").toString());
                        intent.putExtra("video_url",vod.get("url").toString());
                        intent.putExtra("video_title", data.get("title").toString());

                        startActivity(intent);
                    }
                });

                // The right slot mirrors the left using index 1; a JSONException in the left half
                // skips the right slot entirely, because both share one try.
                final JSONObject userRight = new JSONObject(data.get(1).get("data").toString());
                JSONObject vodRight = new JSONObject(data.get(1).get("vod").toString());
                String rightName=userRight.get("title").toString();
                nicknameRight.setText(rightName);
                imageLoader.displayImage("https://img.stockapp.example/" + vodRight.get("img").toString(), imgRighto, options);
                ((TextView)view.findViewById(R.id.index_tuijian_name2)).setText(userRight.get("nickname").toString());

                RelativeLayout llRight=(RelativeLayout)view.findViewById(R.id.index_tuijian_backView2);
                llRight.getBackground().setAlpha(80);

                //右边视频点击事件
                view.findViewById(R.id.index_tuijian_video2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String,Object>map= (Map<String, Object>) data.get(1);

                        Map<String,Object>vod= HttpUtils.getMapDataForJson(map.get("vod").toString());
                        Map<String,Object> data=HttpUtils.getMapDataForJson(map.get("data").toString());
                        Intent intent = new Intent(v.getContext(), VideoDetailActivity.class);
                        intent.putExtra("courseid", map.get("course_id").toString());
                        intent.putExtra("video_url",vod.get("url").toString());
                        intent.putExtra("video_title", data.get("title").toString());

                        startActivity(intent);

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取广告
     *
     * @param data
     */
    private void getAdvertisingData(final List<Map<String, Object>> data) {
        // An empty advert list leaves the pager, the dots and adCount from the previous load.
        if (data.size() > 0) {
            // adCount is set before the adapter and page listener are attached, because
            // onPageSelected takes a remainder by it.
            adCount = data.size();
            loadAdvertising(adCount);
            viewPager.setAdapter(new ImagePagerAdapter(view.getContext(), data, new EventClick() {
                @Override
                public void eventClick(int position, Map<String, Object> data) {//点击广告
                    // The url entry holds either a link or a numeric user id; any text containing
                    // "http" gets id 0 and is opened through ACTION_VIEW, and other text is parsed
                    // as the id.
                    String text = data.get("url").toString();

                    int userid = 0;
                    if (text.indexOf("http") > -1) userid = 0;
                    else userid = Integer.parseInt(text);

                    // An id above zero opens a live screen, with 10412 choosing VideoLiveActivity
                    // as in the live grid's click rule; zero or a negative id falls through to
                    // ACTION_VIEW with the raw text.
                    if (userid > 0) {
	                    if(userid== 10412){
		                    Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
		                    intent.putExtra("teacherId", String.valueOf(userid));
		                    startActivity(intent);
	                    }else{
		                    Intent intent = new Intent(view.getContext(), LiveActivity.class);
		                    intent.putExtra("teacherId", String.valueOf(userid));
		                    startActivity(intent);
	                    }

                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(text));
                        startActivity(intent);
                    }
                }
            }));
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int i, float v, int i1) {

                }

                @Override public void onPageSelected(int i) {
                    // The pager position is virtual, and i % adCount maps it onto the dots.
                    // Example: with 3 adverts, position 1073741824 gives index 1.
                    index = i % adCount;
                    // The old dot is reset before the new one is focused, so when index equals
                    // oldPosition that dot still ends up focused.
                    mainLayout.getChildAt(oldPosition).setBackgroundResource(R.drawable.dot_normal);
                    mainLayout.getChildAt(index).setBackgroundResource(R.drawable.dot_focused);
                    oldPosition = index;
                }

                @Override public void onPageScrollStateChanged(int i) {

                }
            });
            // Pages advance every 3000 ms.
            viewPager.setInterval(3 * 1000);
            viewPager.startAutoScroll();
            // Starts near the middle of the int range at a multiple of adCount, so the first page
            // maps to index 0 and matches the dot drawn focused. Example: Integer.MAX_VALUE / 2 is
            // 1073741823, which divides by 3, so 3 adverts start there; with 2 adverts the
            // remainder is 1 and the start is 1073741822.
            viewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % adCount);
        }

    }

    /**
     * 页码
     *
     * @param size
     */
    private void loadAdvertising(int size) {
        // Clearing first keeps a refresh from adding a second row of dots; oldPosition goes back
        // to 0 because dot 0 is the one drawn focused.
        mainLayout.removeAllViews();
        oldPosition = 0;
        for (int i = 0; i < size; i++) {
            if (i == 0) mainLayout.addView(setDaoHangText(R.drawable.dot_focused));
            else mainLayout.addView(setDaoHangText(R.drawable.dot_normal));
        }
    }

    /**
     * 页码圆点
     *
     * @param id
     * @return
     */
    private View setDaoHangText(int id) {
        View text = new View(view.getContext());
        // Each dot is 8dp square; setMargins takes raw pixels, so the 5px gap does not scale with
        // screen density.
        LinearLayout.LayoutParams Viewpar = new LinearLayout.LayoutParams(DisplayUtil.dip2px(view.getContext(), 8), DisplayUtil.dip2px(view.getContext(), 8));
        Viewpar.setMargins(5, 5, 5, 5);
        text.setLayoutParams(Viewpar);
        text.setBackgroundResource(id);
        return text;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Auto-scroll stops while the fragment is paused and restarts in onResume; the null check
        // covers calls made before onCreateView has found the pager.
        if (viewPager != null) viewPager.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewPager != null) viewPager.startAutoScroll();
    }
}
