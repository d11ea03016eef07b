/*
 * Shows a user's posts in a pull-to-refresh list, fetched page by page from a talk-messages
 * endpoint for the user id passed in the fragment arguments. onCreateView reads the arguments,
 * initView wires the adapter and pull listeners, and getMsgData sends the request. Its handler
 * fills dataList, the list the adapter reads, and then loadItemNoView switches between the list
 * and an empty-data placeholder. pageIndex is shared state: pulling down resets it to 1, pulling
 * up advances it before each request, and the handler reads it to decide whether to replace or
 * append. A failed request puts a retry overlay over the content frame.
 */
package com.selrevan.project.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.RoomMessageView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.widget.DisplayUtil;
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

public class UserHomeFragment extends Fragment {

    /**
     * Root of the inflated layout. Every later findViewById call and every Context used to build
     * views comes from it, so it must be set in onCreateView before initView or getMsgData run.
     */
    private View view;
    /**
     * The user's identity is copied from the arguments. headImg and nickname are drawn on every
     * row, so all posts appear under this one user rather than per-item names.
     */
    private int userid;
    private  String headImg = "";
    private  String nickname = "";
    /**
     * Builds the text and content views for the row bodies; one instance is shared by all rows.
     */
    private RoomMessageView contentMsg;
    private RefreshDataView refreshDataView;  //刷新数据控件
    private LoadItemNoView loadItemNoView;    //展示无数据控件

    /**
     * 1-based page sent by getMsgData. Page 1 replaces dataList, while higher pages append to it.
     */
    private int pageIndex = 1;
    private int pageSize = 5;

    private DisplayImageOptions options; //加载图片
    private ImageLoader imageLoader;

    /**
     * Backing list of the adapter, holding one map per post as parsed from the response.
     */
    private ArrayList<Map<String, Object>> dataList;
    private CommonAdapter<Map<String, Object>> adapter;
    private PullToRefreshListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shared by every displayImage call here: a placeholder while loading and on failure, with
        // memory and disk caching.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        imageLoader = ImageLoader.getInstance();

        view = inflater.inflate(R.layout.fragment_user_home, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_talk_msg_list);
        // The fragment must be created with an arguments Bundle; "userid" falls back to 0 when
        // absent.
        Bundle bundle = this.getArguments();
        userid = bundle.getInt("userid", 0);
        headImg = bundle.getString("headimg");
        nickname = bundle.getString("nickname");
        // initView must run first so that listView has its adapter and dataList exists before the
        // first response arrives.
        initView();
        getMsgData();
        return view;
    }

    private void  initView() {
        contentMsg = new RoomMessageView(view.getContext());
        dataList = new ArrayList<>();
        // Rows are built by hand inside item_content_view because each post's body depends on its
        // forward flag and its item_type.
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.user_home_talk_item) {
            //定义显示时间的格式
            private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                helper.setText(R.id.item_user_name, nickname);
                ImageView img = helper.getView(R.id.item_head_img);
                imageLoader.displayImage("https://media.example/" + headImg, img, options);
                // created_at is read as seconds and multiplied by 1000 because the formatter takes
                // milliseconds, then shown as month-day hour:minute.
                helper.setText(R.id.item_user_time, formatter.format(  Long.parseLong(item.get("created_at").toString()) * 1000));
                helper.setText(R.id.item_forwarding_count, item.get("forward").toString());
                helper.setText(R.id.item_praise_count, item.get("praise").toString());
                helper.setText(R.id.item_comments_count , item.get("comment").toString());

                LinearLayout layout = helper.getView(R.id.item_content_view);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Rows are reused, so the children left from the previous post are removed and the
                // white background is restored before this post is built.
                layout.removeAllViews();
                layout.setBackgroundColor(Color.parseColor("#ffffff"));

                try {
                    // item_data is a JSON string. Each getString below throws JSONException when
                    // its key is missing, which stops building this row there and leaves whatever
                    // was already added.
                    JSONObject data = new JSONObject(item.get("item_data").toString());
                    /* 转发操作 */
                    if (Integer.parseInt(item.get("types").toString()) == 1){
                        layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                        LinearLayout layout1 = addLinearLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
                                LinearLayout.HORIZONTAL, 10, 10, 10 , 0);
                        layout1.addView(contentMsg.addTextView("转发", 0, 0, 0, 10, R.color.font_777777, 14));
                        layout1.addView(contentMsg.addTextView("@" + data.getString("nickname"), 0, 0, 0, 10, R.color.font_444444, 14));
                        layout.addView(layout1);
                    }

                    // item_type 22 shows a title and content, with a 50dp image beside them when
                    // forwarded; 23 shows content followed by its images; any other value shows
                    // only the content.
                    switch (Integer.parseInt(item.get("item_type").toString())) {
                        case 22:
                            if (Integer.parseInt(item.get("types").toString()) == 1) {
                                LinearLayout layout2 = addLinearLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.HORIZONTAL, 10, 0, 10 , 0);

                                // The default avatar is set here, and the head_img load below
                                // replaces it asynchronously.
                                ImageView imageView = addImageView();
                                LinearLayout layout3 = addLinearLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.VERTICAL, 0, 0, 0, 15);

                                layout3.addView(contentMsg.addTextView(data.getString("title"), 0, 0, 0, 10, R.color.font_195db0, 15));
                                layout3.addView(contentMsg.addTextView(data.getString("content"), 0, 0, 0, 0, R.color.font_666666, 14));

                                layout2.addView(imageView);
                                layout2.addView(layout3);

                                layout.addView(layout2);
                                imageLoader.displayImage("https://media.example/" +  data.getString("head_img"), imageView, options);
                            } else {
                                layout.addView(contentMsg.addTextView(data.getString("title"), 0, 0, 0, 10, R.color.font_195db0, 15));
                                layout.addView(contentMsg.addTextView(data.getString("content"), 0, 0, 0, 0, R.color.font_666666, 14));
                            }
                            break;
                        case 23:
                            String content = data.getString("content");
                            // Each non-empty comma-separated name in imgs becomes an img tag after
                            // the text. For example, "a.jpg,,b.jpg" adds two tags and skips the
                            // empty piece.
                            if (data.getString("imgs") != null && !data.getString("imgs").isEmpty()) {
                                String[] imgList = data.getString("imgs").split(",");
                                for (int i = 0; i < imgList.length ; i++) {
                                    if (!imgList[i].isEmpty()) {
                                        content = content + "<img src=\"https://media.example/" + imgList[i] + "\">";
                                    }
                                }
                            }
                            layout.addView(contentMsg.loadContentView(content));
                            break;
                        default:

                           layout.addView(contentMsg.loadContentView(data.getString("content")));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        listView.setAdapter(adapter);
        /* 下拉刷新的处理 */
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            //下啦处理 网络操作
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
               // Resetting to 1 makes the handler clear dataList before adding the fresh first
               // page.
               pageIndex = 1;
               getMsgData();
            }

            @Override
            //上拉处理 网络操作
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request; if the reply fails to parse, the
                // handler steps it back.
                pageIndex++;
                getMsgData();
            }
        });

    }

    /**
     * Margins are given in dp and converted to pixels through DisplayUtil, so a left value of 10
     * becomes 10dp on any screen density.
     */
    private LinearLayout addLinearLayout( int width, int height, int orientation, int left, int top, int right, int bottom) {
        Context context = view.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height);

        params.setMargins(DisplayUtil.dip2px(context, left),
                DisplayUtil.dip2px(context, top),
                DisplayUtil.dip2px(context, right),
                DisplayUtil.dip2px(context, bottom));

        layout.setLayoutParams(params);

        return layout;
    }

    /**
     * A square 50dp image with a 10dp right margin, preset to the default avatar until the real
     * image loads.
     */
    private ImageView addImageView() {
        ImageView imageView = new ImageView(view.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dip2px(view.getContext(), 50),
                DisplayUtil.dip2px(view.getContext(), 50));
        params.setMargins(0, 0, DisplayUtil.dip2px(view.getContext(), 10), 0);
        imageView.setImageResource(R.mipmap.photo225);

        imageView.setLayoutParams(params);
        return imageView;
    }

    /**
     * Sends userid, pageIndex and pageSize. The callback reads pageIndex when the reply arrives,
     * not when the request was sent.
     */
    private void getMsgData() {
        RequestParams params = new RequestParams();
        params.put("user_id", userid);
        params.put("page", pageIndex);
        params.put("page_size", pageSize);

        HttpClientHelper.get( "https://api.example/talk/messages", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Ends the pull animation whatever the reply holds.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Page 1 clears the list before the status check, so a first-page reply with a
                    // status other than 1 leaves the list empty and shows the placeholder.
                    if (pageIndex <= 1) {
                        dataList.clear();
                    }

                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // A null list adds nothing, and the adapter is not notified.
                        List<Map<String, Object>> list = HttpUtils.getDataForJson(jo.getString("data"));
                        if (list != null) {
                            dataList.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Runs after every reply that parses, so the placeholder follows dataList's
                    // size.
                    loadItemNoView();
                } catch (JSONException e) {
                    // Steps back the page that failed to parse so the next pull-up asks for it
                    // again; page 1 is never lowered.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                listView.onRefreshComplete();

                // Only one retry overlay exists, since the previous one is removed first. Retrying
                // removes the overlay and repeats getMsgData with pageIndex unchanged, so the same
                // page is requested again.
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_home_content_view);
                if(refreshDataView!=null) {
                    contentLayout.removeView(refreshDataView.layout);
                }
                refreshDataView = new RefreshDataView( view.getContext(), contentLayout) {
                    @Override
                    public void onRefreshData() {
                        contentLayout.removeView(layout);
                        getMsgData();
                    }
                };
            }
        });
    }

    /**
     * With no rows, this creates a placeholder if none exists. Otherwise it removes the existing
     * one and calls itself once to build a fresh one, which works because onHideView resets the
     * field to null. With rows, it removes any placeholder.
     */
    public void loadItemNoView() {
        if(dataList.size()<=0){
            if(loadItemNoView == null){
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_home_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        // Showing the placeholder hides the list, and hiding it shows the list
                        // again.
                        listView.setVisibility(View.GONE);
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        listView.setVisibility(View.VISIBLE);
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the recursive call create a new placeholder
                        // instead of looping.
                        loadItemNoView = null;
                    }
                };
            }else{
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            if(loadItemNoView!=null) {
                loadItemNoView.onHideView();
            }
        }
    }
}
