/*
 * Shows two grids of video courses, newest and hottest, fetched together from one HTTP endpoint,
 * with pull-to-refresh and buttons that open more-video, recommended-book and video-detail
 * screens. onCreateView finds the views, wires the click and refresh listeners, then builds a
 * LoadNetwork overlay whose onLoadData hook calls getData. getData parses the response, hands the
 * "new" and "hot" lists to the two binding methods, and removes the overlay when status is 1. On
 * failure, the isNetworkTong flag picks the path: before any response has parsed, the overlay
 * shows its failure state; after that, a RefreshDataView is laid over the content, and its retry
 * calls getData again.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.school.MoreVideoActivity;
import com.selrevan.project.school.RecommendBookActivity;
import com.selrevan.project.school.VideoDetailActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomFragment extends Fragment {
    private View view;
    private GridView gridViewOne;
    private GridView gridViewTwo;
    private LinearLayout moreOne;
    private LinearLayout moreTwo;
    private LinearLayout recommendBookBtn;
    private DisplayImageOptions options;
    /**
     * Keep the lists last bound to each grid so the item click handlers can turn a clicked
     * position back into that row's map; each successful bind replaces them.
     */
    private List<Map<String, Object>> dataListOne;
    private List<Map<String, Object>> dataListTwo;
    private PullToRefreshScrollView scrollView;
    /**
     * Created by loadNetwork() over the content frame; it stays null until onCreateView has run.
     */
    public LoadNetwork loadNetwork;
    /**
     * Retry overlay used for failures after the first parsed response; before a new one is built,
     * the old one's layout is removed so only one is shown.
     */
    public RefreshDataView refreshDataView;
    /**
     * Set once a response body parses as JSON, whatever its status, and never reset in the code
     * shown.
     */
    public boolean isNetworkTong = false;//判断网络是否通信过一次
    public boolean isLoadView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared by both grid adapters: the stub image while loading or on failure, the launcher
        // icon for an empty URI, and caching in memory and on disc.
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.video_default)
                .showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnFail(R.mipmap.video_default)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_room, container, false);
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.sv_room_content_view);
        gridViewOne = (GridView) view.findViewById(R.id.fragment_room_gridViewOne);
        gridViewTwo = (GridView) view.findViewById(R.id.fragment_room_gridViewTwo);
        moreOne = (LinearLayout) view.findViewById(R.id.fragment_room_moreOne);
        moreTwo = (LinearLayout) view.findViewById(R.id.fragment_room_moreTwo);
        recommendBookBtn = (LinearLayout) view.findViewById(R.id.fragment_room_recommend_book);
        setClickEvent();
        // Only a pull from the top triggers a refresh, and each refresh refetches both grids
        // through getData.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        scrollView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getData();
            }
        });
        // Runs after the views are found because the overlay needs the view's context and content
        // frame; the overlay's onLoadData hook is what calls getData.
        loadNetwork();
        return view;
    }

    /**
     * Both "more" buttons open the same MoreVideoActivity and differ only in the title extra
     * passed to it.
     */
    private void setClickEvent() {
        moreOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), MoreVideoActivity.class);
                intent.putExtra("title", "最新视频");
                startActivity(intent);
            }
        });
        moreTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), MoreVideoActivity.class);
                intent.putExtra("title", "最热视频");
                startActivity(intent);
            }
        });
        recommendBookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), RecommendBookActivity.class);
                startActivity(intent);
            }
        });
        // Shows a short toast centred on the screen instead of opening another screen.
        view.findViewById(R.id.fragment_room_recommend_yuanchuang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(view.getContext(),"此功能待开发!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        });
    }

    /**
     * Single request that fills both grids; the pull-to-refresh listener, the overlay's onLoadData
     * and the retry overlay all come here.
     */
    private void getData() {
        HttpClientHelper.get("https://mapi.videoschool.example/college/new-hot", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset.
                String rdata = new String(bytes);
                try {
                    // Ends the pull indicator before parsing, so it also stops when parsing
                    // throws.
                    RoomFragment.this.scrollView.onRefreshComplete();
                    JSONObject jo = new JSONObject(rdata);
                    // status arrives as a string and is parsed to an int; only 1 binds data and
                    // clears the overlay, and any other value leaves the grids as they were.
                    int status = Integer.parseInt(jo.getString("status"));
                    if (status == 1) {
                        // data is read as a string and parsed again; its "new" and "hot" entries
                        // are turned into lists of maps by HttpUtils.getDataForJson.
                        JSONObject data = new JSONObject(jo.getString("data"));
                        bangdingNewVideoData(HttpUtils.getDataForJson(data.getString("new")));
                        bangdingHotVideoData(HttpUtils.getDataForJson(data.getString("hot")));
                        loadNetwork.removeView();
                    }
                    // Set even when status is not 1, so any later failure takes the retry-overlay
                    // path instead of the load-failure path.
                    isNetworkTong = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is handled like a network failure and leaves isNetworkTong
                    // unchanged.
                    onFailure(i, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                RoomFragment.this.scrollView.onRefreshComplete();
                // Before the first parsed response, failure goes to the LoadNetwork overlay; after
                // it, or when that overlay is null, a retry view is built instead.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    // The same frame that holds the LoadNetwork overlay.
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                    if (RoomFragment.this.refreshDataView != null) {
                        // Removes any earlier retry view so repeated failures don't stack
                        // overlays.
                        contentLayout.removeView(RoomFragment.this.refreshDataView.layout);
                    }
                    RoomFragment.this.refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // Retry removes its own layout first; if the new request fails again,
                            // a fresh retry view is created.
                            contentLayout.removeView(layout);
                            getData();
                        }
                    };
                }
            }
        });
    }

    /**
     * Public so the screen can be reset: it removes any existing overlay and builds a new one,
     * with empty view-setup and back hooks.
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
                getData();
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * 绑定最热视频数据到组建中
     */
    private void bangdingHotVideoData(List<Map<String, Object>> dataList) {
        // A null list leaves the hot grid, its adapter and dataListTwo unchanged.
        if (dataList != null) {
            dataListTwo = dataList;
            // Each row map must supply course_name, nickname, img and course_id, and toString is
            // called on each one.
            gridViewTwo.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.video_room_grid_item) {
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    helper.setText(R.id.video_room_grid_item_title, item.get("course_name").toString());
                    helper.setText(R.id.video_room_grid_item_name, item.get("nickname").toString());
                    //图片顺延显示
                    ImageView imageView = (ImageView) helper.getView(R.id.video_room_grid_item_img);
                    // The img value is appended to the image host's base URL.
                    ImageLoader.getInstance().displayImage("https://img.videoschool.example/" + item.get("img").toString(), imageView, options);
                    //重新调整视图布局大小
                    int imgWidth = (getActivity().getWindowManager().getDefaultDisplay().getWidth() - 30) / 2;
                    int imgHeight = imgWidth * 323 / 495;
                    imageView.getLayoutParams().height = imgHeight;
                    imageView.requestLayout();
                    //标题背景设置透明
                    RelativeLayout layout = (RelativeLayout) helper.getView(R.id.video_room_grid_title_backView);
                    // An alpha of 80 out of 255 makes the title strip mostly see-through.
                    layout.getBackground().setAlpha(80);
                }
            });
            gridViewTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes dataListTwo, which holds the same list the adapter was
                    // given.
                    Map<String, Object> map = dataListTwo.get(i);
                    if (map != null) {
                        Intent intent = new Intent(view.getContext(), VideoDetailActivity.class);
                        intent.putExtra("courseid", map.get("course_id").toString());
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * 绑定最新视频数据到组建中
     */
    private void bangdingNewVideoData(List<Map<String, Object>> dataList) {
        // A null list leaves the new grid, its adapter and dataListOne unchanged.
        if (dataList != null) {
            dataListOne = dataList;
            gridViewOne.setAdapter(new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.video_room_grid_item) {
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    helper.setText(R.id.video_room_grid_item_title, item.get("course_name").toString());
                    helper.setText(R.id.video_room_grid_item_name, item.get("nickname").toString());
                    //图片顺延显示
                    ImageView imageView = (ImageView) helper.getView(R.id.video_room_grid_item_img);
                    ImageLoader.getInstance().displayImage("https://img.videoschool.example/" + item.get("img").toString(), imageView, options);
                    //重新调整视图布局大小
                    int imgWidth = (getActivity().getWindowManager().getDefaultDisplay().getWidth() - 30) / 2;
                    int imgHeight = imgWidth * 323 / 495;
                    imageView.getLayoutParams().height = imgHeight;
                    imageView.requestLayout();
                    //标题背景设置透明
                    RelativeLayout layout = (RelativeLayout) helper.getView(R.id.video_room_grid_title_backView);
                    layout.getBackground().setAlpha(80);
                }
            });
            gridViewOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position maps into dataListOne, which was set from the same list given
                    // to this grid's adapter.
                    Map<String, Object> map = dataListOne.get(i);
                    Intent intent = new Intent(view.getContext(), VideoDetailActivity.class);
                    intent.putExtra("courseid", map.get("course_id").toString());
                    startActivity(intent);
                }
            });
        }
    }
}
