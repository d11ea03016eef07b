/*
 * Shows the stored user's released articles in a pull-to-refresh list and opens an article's
 * detail screen when a row is tapped. onCreateView builds the shared image options, wires the
 * adapter and pull listeners in initView, and creates the network-failure view.
 * loadReleasedArticleData sends a GET with a token built from stored user info. On status 1 it
 * replaces the list for page 1 or appends for later pages, then loadItemNoView shows or hides the
 * empty-state view. The fields page, dataList and isNetworkTong are shared by the pull listeners,
 * the retry callbacks and the response handler.
 */
package com.selrevan.project.user;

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
import com.selrevan.project.article.BlogArticleDetailActivity;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

/**
 * Lists the stored user's released articles five per page. Pull down reloads page 1 and pull up
 * fetches the next one.
 */
public class ReleasedArticleFragment extends Fragment {

    /**
     * Root of the inflated layout; every findViewById and context lookup in this class goes
     * through it, so it must be set before initView or loadNetwork runs.
     */
    private View view;
    private LinearLayout contentNetwork;
    private PullToRefreshListView listView;
    private View noDataView;
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private DisplayImageOptions options;
    public LoadItemNoView loadItemNoView;
    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    /**
     * Last page index that loaded with status 1. It only changes in the success handler, so a
     * failed pull-up leaves it as it was and the next pull-up asks for the same page again.
     */
    private int page = 1;
    /**
     * Becomes true once a response arrives with status 1. From then on, request failures show the
     * retry overlay instead of the full-screen network-failure view.
     */
    public boolean isNetworkTong = false;
    private RelativeLayout backgrounLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.fragment_released_article, null);
        // One options object shared by every row's image load, giving placeholder images while
        // loading, when the path is empty and when loading fails.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.neican_photo)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.neican_photo)       //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        initView();
        // Must run here because loadItemNoView calls loadNetwork.removeView() with no null check,
        // so the failure view has to exist before any response is handled.
        loadNetwork();
        return view;
    }

    private void initView()
    {
        listView = (PullToRefreshListView)view.findViewById(R.id.fragment_released_article_listView);
        //设置adapter
        dataList = new ArrayList<>();
        // Each item map must hold user_name, created_at, title, summary, clicks, head_img and
        // permissions; a missing key makes get return null and the toString call throws.
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.fragment_released_article_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.fragment_released_article_list_item_nickname, item.get("user_name").toString());
                // created_at is a string of seconds since the epoch, turned into relative text by
                // getStandardDate.
                helper.setText(R.id.fragment_released_article_list_item_time, getStandardDate(item.get("created_at").toString()));
                // Strips anything between angle brackets, so "<b>Hi</b>" becomes "Hi".
                String title = item.get("title").toString().replaceAll("<[^>]+>", "");
                helper.setText(R.id.fragment_released_article_list_item_title, title);
                // Besides tags, removes "&nbsp;" entities and every plain space from the summary.
                String summary = item.get("summary").toString().replaceAll("<[^>]+>", "").replace("&nbsp;", "").replace(" ", "");
                helper.setText(R.id.fragment_released_article_list_item_summary, summary);
                helper.setText(R.id.fragment_released_article_list_item_clicks, item.get("clicks").toString());
                ImageView imageView = (ImageView) helper.getView(R.id.fragment_released_article_list_item_head);
                // head_img is a relative path joined to a fixed base address.
                ImageLoader.getInstance().displayImage("https://img.media.example/" + item.get("head_img").toString(), imageView, options);
                // A permissions value of "0" shows the public label; any other value shows the
                // private label.
                if (item.get("permissions").toString().equals("0"))
                    helper.setText(R.id.fragment_released_article_list_item_status, "公开");
                else
                    helper.setText(R.id.fragment_released_article_list_item_status, "私密");
            }
        };

        listView.setAdapter(adapter);
        //设置更多
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Proxy (false, true) sets the labels for the pull-up (end) loader.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // Proxy (true, false) sets the labels for the pull-down (start) loader.
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 makes the success handler clear dataList before adding the new rows.
                loadReleasedArticleData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last one that loaded; page only moves forward once
                // that response succeeds.
                loadReleasedArticleData(page + 1);
            }
        });

        /**------------------点击文章事件--------------------------**/
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the pull-to-refresh header, so tapping the first article gives
                // position 1 and reads dataList index 0.
                Map<String, Object> item = dataList.get(position - 1); //减去下拉刷新头部占用的位置
                Intent intent = new Intent(view.getContext(), BlogArticleDetailActivity.class);
                intent.putExtra("article_id", item.get("article_id").toString());
                startActivity(intent);
            }
        });
    }

    /** 载入网络失败 **/
    public void loadNetwork()
    {
        // Removes the old failure view so the container never holds two of them.
        if(loadNetwork != null)
            loadNetwork.removeView();
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Retry reloads the last page that loaded, which is 1 until a response succeeds.
                loadReleasedArticleData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /** 显示无内容信息 **/
    public void loadItemNoView()
    {
        loadNetwork.removeView();
        // An empty list after a successful response shows the empty-state view; a non-empty one
        // hides it.
        if(dataList.size() <= 0)
        {
            if(loadItemNoView == null)
            {
                final FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the next empty result build a fresh view.
                        ReleasedArticleFragment.this.loadItemNoView = null;
                    }
                };
            }
            else
            {
                // onHideView sets the field to null, so the recursive call takes the creation
                // branch and goes only one level deep.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }
        else
            if(loadItemNoView != null)
                loadItemNoView.onHideView();
    }

    /** ----------------------------加载已发布文章------------------------------ **/
    private void loadReleasedArticleData(final int pageIndex)
    {
        // If no user info is stored or its keys can't be read, the token is built from 0 and an
        // empty key.
        int userid = 0; //要查看其内容的用户
        String auth_key = "";
        JSONObject jsonObject = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (jsonObject != null)
        {
            try {
                userid = jsonObject.getInt("user_id");
                auth_key = jsonObject.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String token = UserInfoUtils.createUserToken(userid, auth_key);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("status", "1");
        params.put("page", Integer.toString(pageIndex));
        // Fixed page size of five rows per request.
        params.put("page_size", "5");
        HttpClientHelper.get("https://api.service.example/article/my-creates", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the pull spinner first, whatever the response contains.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // data is read in its string form and parsed again into an object.
                        JSONObject data = new JSONObject(jo.getString("data"));
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("articles"));
                        // page is set only after the articles field parsed, so a bad body leaves
                        // the paging position alone.
                        page = pageIndex;
                        // Page 1 replaces the list; other pages append. From page 2, a pull-up
                        // requests 3, and its rows go after the existing ones.
                        if (page == 1)
                        {
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // A null result leaves the list as it was, but the empty-state check below
                        // still runs.
                        if(tmpList != null)
                        {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }
                        loadItemNoView();
                        isNetworkTong = true;
                    } else {
                        // Any status other than 1 goes down the same path as a network failure,
                        // with a null throwable.
                        onFailure(i, headers, bytes, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(i, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();

                // Before the first response with status 1, the full-screen failure view is shown.
                // Afterwards a retry overlay goes on top of the loaded content.
                if(loadNetwork != null && !isNetworkTong)
                    loadNetwork.loadFailure();
                else {
                    //移除已有的刷新视图
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    // Removes the previous retry overlay so only one is stacked on the content.
                    if (refreshDataView != null)
                        contentLayout.removeView(refreshDataView.layout);
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // The overlay removes itself, then requests the same page that failed.
                            contentLayout.removeView(layout);
                            loadReleasedArticleData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    /**
     * 将秒级时间戳转换为相对时间描述
     * @return 返回相对时间描述
     */
    public static String getStandardDate(String timeStr) {

        StringBuffer sb = new StringBuffer();

        // timeStr must be a whole number of seconds since the epoch; Long.parseLong throws
        // otherwise. time is the elapsed milliseconds.
        long t = Long.parseLong(timeStr);
        long time = System.currentTimeMillis() - (t * 1000);
        // Each unit rounds up. For 90 seconds ago: mill 90, minute 2, hour 1, day 1, giving
        // "2分钟前".
        long mill = (long) Math.ceil(time/1000.0f);//秒前
        // time/60 is integer division before the float division, so tiny remainders are dropped
        // before rounding up.
        long minute = (long) Math.ceil(time/60/1000.0f);// 分钟前
        long hour = (long) Math.ceil(time/60/60/1000.0f);// 小时
        long day = (long) Math.ceil(time/24/60/60/1000.0f);// 天前

        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        // More than 31 rounded-up days prints an absolute "MM-dd HH:mm" date, and the check at the
        // end adds no suffix to it.
        if(day - 1 > 30)
        {
            String times = formatter.format(Long.parseLong(timeStr) * 1000);
            sb.append(times);
        }
        else if (day - 1 > 0) {
            // Days round up: 3.2 days ago gives day 4, so "4天前".
            sb.append(day + "天");
        } else if (hour - 1 > 0) {
            // Under a day but rounding to 24 hours, e.g. 23.5 hours, shows one day instead of
            // "24小时".
            if(hour >= 24) {
                sb.append("1天");
            }else {
                sb.append(hour + "小时");
            }
        } else if (minute - 1 > 0) {
            // 59.5 minutes rounds up to 60, so one hour is shown instead of "60分钟".
            if (minute == 60) {
                sb.append("1小时");
            } else {
                sb.append(minute + "分钟");
            }
        } else if (mill - 1 > 0) {
            // 59.5 seconds rounds up to 60, so one minute is shown instead of "60秒".
            if (mill == 60) {
                sb.append("1分钟");
            } else {
                sb.append(mill + "秒");
            }
        }
        else{
            // Reached when mill is 1 or less, i.e. up to one second ago, and also for timestamps
            // in the future, where time is negative.
            sb.append("刚刚");
        }

        // Adds the "ago" suffix to every relative value, but not to "刚刚" or to an absolute date.
        if(!sb.toString().equals("刚刚") && day - 1 <= 30)
        {
            sb.append("前");
        }

        return sb.toString();
    }

}
