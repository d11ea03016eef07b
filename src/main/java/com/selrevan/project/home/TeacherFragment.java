/*
 * Shows a row of recommended teachers above a paged list of live teachers, where each list row has
 * a follow button. onCreateView builds the views, registers the fragment for login and logout
 * callbacks, and installs a LoadNetwork overlay whose onLoadData callback runs checkNetwork, which
 * requests the recommended row and the current list page. Pull-down reloads page 1 and pull-up
 * asks for the next page. page only moves forward when a page reply has status 1. Each page-1 load
 * also fetches the signed-in user's followed ids into alreadyAttentionList, which the adapter
 * reads to disable follow buttons. Request failures show the LoadNetwork failure screen until one
 * list reply has parsed (isNetworkTong); after that they show a RefreshDataView retry bar.
 */
package com.selrevan.project.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.RoundImageView;
import com.selrevan.project.interfaces.NotifyUpdateData;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.user.UserHomeActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间——老师
 */
public class TeacherFragment extends Fragment implements NotifyUpdateData {

    /**
     * Root view inflated in onCreateView; nearly every method uses it for lookups and context, so
     * they need onCreateView to have run first.
     */
    private View view;
    /**
     * Current network overlay; loadNetwork() replaces it, and it is removed once a list reply
     * parses.
     */
    public LoadNetwork loadNetwork;

    // 已关注老师集合
    private ArrayList<String> alreadyAttentionList;

    /**
     * One params object shared by every recommended-teacher item; its margins are reset to
     * 10,0,10,0 before each item uses it.
     */
    private LinearLayout.LayoutParams
            layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    // 推荐老师列表
    private LinearLayout layout;
    // 直播列表
    private ListView gvAddTeacher;
    /**
     * Backing list of the adapter; a successful page 1 clears it, and each later page appends to
     * it.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    /**
     * Last page that loaded with status 1; pull-up requests page + 1.
     */
    private int page = 1;

    // 下拉刷新控件
    private PullToRefreshScrollView scrollView;

    /**
     * Turns true after the first parsed list reply; from then on, failures show a RefreshDataView
     * instead of LoadNetwork's failure screen.
     */
    public boolean isNetworkTong = false;
    /**
     * Set true together with isNetworkTong whenever a list reply parses.
     */
    public boolean isLoadView = false; // 是否加载过数据
    /**
     * Retry bar currently shown, kept so the next failure can remove it before adding a new one.
     */
    public RefreshDataView refreshDataView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container passed in is not used.
        view = View.inflate(getActivity(), R.layout.home_teacher_fragment, null);
        alreadyAttentionList = new ArrayList<>();

        // Registers the fragment so that loginSuccess and exitLogin are called on login changes.
        NotifyUpdateDataManager.getInstance().setNotifyUpdateData(this);

        // 加载子试图
        initChildViews();
        // Runs after initChildViews because the overlay's retry path uses the adapter and scroll
        // view that initChildViews creates.
        loadNetwork();

        return view;
    }

    /* 更新网络加载界面 */
    public void loadNetwork() {
        if (loadNetwork != null) {
            // Takes the previous overlay off first so that repeated calls do not stack overlays.
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onLoadData() {
                // Retry path of the overlay: it reloads both sections.
                TeacherFragment.this.checkNetwork();
            }

            @Override
            public void onBackClick() {}

            @Override
            public void onSetView() {}
        };
    }

    /**
     * 重新检查网络时重现加载数据
     */
    public void checkNetwork() {
        // Guards against a retry firing before onCreateView has inflated the root.
        if (view != null) {
            getTeacherData();
            // Uses the current page value, which starts at 1.
            getAddTeacherData(page);
        }
    }

    /* 子视图初始化 */
    private void initChildViews() {
        layout = (LinearLayout) view.findViewById(R.id.home_teacher_ll_list);

        gvAddTeacher = (ListView) view.findViewById(R.id.home_teacher_lv_live);
        // Keeps the ListView from taking focus inside the pull-to-refresh scroll view.
        gvAddTeacher.setFocusable(false);
        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, Object>>(
                view.getContext(), dataList, R.layout.recommend_teacher_live_item) {
            @Override
            public void convert(final ViewHolder helper, Map<String, Object> item, final int position) {
                // Each item map must hold non-null nickname, label, head_img and user_id values,
                // because toString is called on each of them.
                helper.setText(R.id.r_teacher_live_item_nickname, item.get("nickname").toString());
                helper.setText(R.id.r_teacher_live_item_label, item.get("label").toString());

                ImageView img = (ImageView) helper.getView(R.id.r_teacher_live_item_head);
                // The image URL is a fixed base followed by the item's head_img value.
                Glide.with((Context) TeacherFragment.this.view.getContext())
                        .load("https://images.example/" + item.get("head_img").toString())
                        .asBitmap().centerCrop()
                        .placeholder(R.mipmap.photo225).into(img);

                final ImageView guanzhuBtn = (ImageView) helper.getView(R.id.r_teacher_live_item_addfans);
                // Both branches set the image and the enabled state because row views are reused,
                // so the state left by a previous item must be overwritten.
                if (alreadyAttentionList.contains(item.get("user_id").toString())) {
                    guanzhuBtn.setImageResource(R.mipmap.index_account_icon_n);
                    guanzhuBtn.setEnabled(false);
                } else {
                    guanzhuBtn.setImageResource(R.mipmap.index_account_icon_h);
                    guanzhuBtn.setEnabled(true);
                }
                // 添加关注按钮事件
                guanzhuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the id from dataList at click time, using the position captured
                        // when the row was bound.
                        attentionTeacher(guanzhuBtn, dataList.get(position).get("user_id").toString());
                    }
                });
            }
        };
        gvAddTeacher.setAdapter(adapter);

        // 下拉刷新控件
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.home_teacher_fragment_scrollview);
        // BOTH enables the pull-down refresh and the pull-up load-more gestures.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        // 设置滑动时显示的文本
        scrollView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        scrollView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        scrollView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        scrollView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        scrollView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        // 下拉刷新控件事件监听器
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 刷新
                getAddTeacherData(1);
            }

            // page is not incremented here; it only advances when the reply succeeds, so after a
            // failure the next pull asks for the same page again.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 加载更多
                getAddTeacherData(page + 1);
            }
        });

        // 搜索栏点击事件
        view.findViewById(R.id.home_teacher_fragment_searchBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the teacher search screen.
                Intent intent = new Intent(view.getContext(), SearchTeacherActivity.class);
                startActivity(intent);
            }
        });
    }

    /* 获取推荐老师信息 */
    private void getTeacherData() {
        // Asks for 10 recommended teachers, with no page parameter.
        RequestParams params = new RequestParams();
        params.put("page_size", "10");
        HttpClientHelper.get("https://api.example/live/elect", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // status arrives as a string and is parsed to int; any nonzero status binds
                    // the data, whereas the list and follow requests require exactly 1.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states != 0) {
                        bindingTeacherData(HttpUtils.getDataForJson(jo.getString("data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Logs the error body when one came back, otherwise an empty message.
                Log.d("财视界", bytes != null ? new String(bytes) : "");
                /* 重新加载 */
                if (loadNetwork != null && !isNetworkTong) {
                    // Only the list reply sets isNetworkTong, so a failure here before any list
                    // success shows the full failure screen.
                    loadNetwork.loadFailure();
                } else {
                    final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_home_content_view);
                    if (refreshDataView != null) {
                        // Removes the previous retry bar so only one is shown at a time.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {
                        @Override
                        public void onRefreshData() {
                            // Inside the RefreshDataView subclass, layout resolves to the bar's
                            // own inherited field, so the bar removes itself before retrying.
                            contentLayout.removeView(layout);
                            /* 重新加载 */
                            getTeacherData();
                        }
                    };
                }
            }
        });
    }

    private void bindingTeacherData(List<Map<String, Object>> data) {
        if (data != null && isAdded()) {
            // Old items are removed so a reload replaces the row; a null result, or a reply after
            // the screen is gone (Glide refuses a destroyed activity), leaves the current items in place.
            layout.removeAllViews();
            layoutParams.setMargins(10, 10, 0, 0);

            for (int i = 0; i < data.size(); i++) {

                // Inflated with no parent, so the layout params must be set on the item explicitly
                // below.
                View userItem = LayoutInflater.from(view.getContext()).inflate(R.layout.recommend_teacher_userinfo_item, null);
                layoutParams.setMargins(10, 0, 10, 0);
                userItem.setLayoutParams(layoutParams);

                RoundImageView img = ((RoundImageView) userItem.findViewById(R.id.r_teacher_userinfo_item_head));
                Glide.with(view.getContext())
                        .load("https://images.example/" + data.get(i).get("head_img").toString())
                        .asBitmap().centerCrop()
                        .placeholder(R.mipmap.photo225).into(img);

                ((TextView) userItem.findViewById(R.id.r_teacher_userinfo_item_nickname))
                        .setText(data.get(i).get("nickname").toString());

                // Copied into a final local so the click listener keeps this item's id.
                final String userId = data.get(i).get("user_id").toString();
                userItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(view.getContext(), UserHomeActivity.class);
                        intent.putExtra("teacherId", String.valueOf(userId));
                        startActivity(intent);

                    }
                });

                // Items are added in reply order, so the row mirrors the server's ordering.
                layout.addView(userItem);
            }
        }
    }

    /* 获取加载更多老师 */
    public void getAddTeacherData(final int pageIndex) {

        // A page-1 load also refreshes the followed-ids set, but only when user info is stored.
        if (pageIndex == 1) {
            JSONObject userInfo = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
            if (userInfo != null) {
                loadAlreadyAttentionData(); // 已关注老师ID集合
            }
        }

        RequestParams params = new RequestParams();
        params.put("page", pageIndex);
        // Pages hold 6 rows.
        params.put("page_size", "6");
        HttpClientHelper.get("https://api.example/live/fire", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Stops the refresh spinner before parsing, so it also stops when the JSON is
                // invalid.
                scrollView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = jo.getInt("status");
                    if (states == 1) {
                        // Example: with page 2 shown, a pull-up sends 3; a status-1 reply sets
                        // page to 3 and appends the new rows.
                        page = pageIndex;
                        if (page == 1) {
                            // Only page 1 replaces the rows; later pages are appended after the
                            // existing ones.
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jo.getString("data"));
                        // A null data result leaves the rows unchanged but still re-measures the
                        // list.
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        refreshListView();
                    }
                    // Removed on any reply that parses, including ones whose status is not 1.
                    if (loadNetwork != null) {
                        loadNetwork.removeView();
                    }
                    isLoadView = true;
                    isNetworkTong = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Stops the spinner on failure too, so the gesture can be repeated.
                scrollView.onRefreshComplete();
                Log.d("财视界", bytes != null ? new String(bytes) : "");
                /* 重新加载 */
                if (loadNetwork != null && !isNetworkTong) {
                    // Before any list success, the overlay's failure screen is shown; after that,
                    // an inline retry bar is shown instead.
                    loadNetwork.loadFailure();
                } else {
                    final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {
                        @Override
                        public void onRefreshData() {
                            // The bar removes itself, then retries the same pageIndex that failed.
                            contentLayout.removeView(layout);
                            /* 重新加载 */
                            getAddTeacherData(pageIndex);
                        }
                    };
                }
            }
        });
    }

    private void refreshListView() {
        // Notified before the isAdded check so the adapter always matches dataList.
        adapter.notifyDataSetChanged();
        // A reply after the screen is gone measures no rows: their pictures would load for a
        // destroyed activity, which Glide refuses.
        if (!isAdded()) {
            return;
        }
        // The ListView sits inside a scroll view, so it is given the full height of all its rows
        // to show them without its own scrolling.
        setListViewHeightBasedOnChildren(gvAddTeacher);

        // 添加Item点击事件
        gvAddTeacher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(view.getContext(), UserHomeActivity.class);
                intent.putExtra("teacherId", dataList.get(position).get("user_id").toString());
                startActivity(intent);
            }
        });
    }

    // 设置ListView视图
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        CommonAdapter listAdapter = (CommonAdapter) listView.getAdapter();
        // Nothing to measure when no adapter is set.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // Builds a fresh view for every row, with no convertView, just to measure it.
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs in both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Full height is the item heights plus one divider between each pair: 4 items of 150px
        // with a 2px divider give 600 + 2*3 = 606. With no items the count term is held at 0,
        // giving a height of zero.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Fetches the ids of teachers the signed-in user follows and stores them in
     * alreadyAttentionList for the adapter.
     */
    private void loadAlreadyAttentionData() {
        // If user info is missing or lacks a field, these defaults are passed to createUserToken.
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (userInfo != null) {
            try {
                userid = userInfo.getInt("user_id");
                auth_key = userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RequestParams params = new RequestParams();
        params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
        HttpClientHelper.get("https://api.example/attention/adviser", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Only a status-1 reply replaces the set; any other reply keeps the previous
                    // ids.
                    if (Integer.parseInt(jo.getString("status")) == 1) {

                        alreadyAttentionList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jo.getString("data"));
                        if (tmpList != null) {
                            for (Map<String, Object> tmpMap : tmpList) {
                                alreadyAttentionList.add(tmpMap.get("attention_user_id").toString());
                                // Redraws the list so that follow buttons reflect the updated set.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure the previous set is kept as it is.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /* 关注老师 */
    private void attentionTeacher(final ImageView guanzhuBtn, final String targetid) {
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        // The follow request is sent only when user info is stored; otherwise the login screen
        // opens.
        if (userInfo != null) {
            try {
                userid = userInfo.getInt("user_id");
                auth_key = userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
            // The id of the teacher to follow.
            params.put("user_id", targetid);
            HttpClientHelper.post("https://api.example/attention/add", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        // Status 1 means the follow was accepted.
                        if (Integer.parseInt(jo.getString("status")) == 1) {
                            Toast toast = Toast.makeText(view.getContext(), "关注成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // On success this row's button changes and the id is added to
                            // alreadyAttentionList.
                            alreadyAttentionList.add(targetid);
                            guanzhuBtn.setImageResource(R.mipmap.index_account_icon_n);
                            guanzhuBtn.setEnabled(false);
                        } else {
                            // On any other status, the reply's data string is shown as the
                            // message.
                            Toast toast = Toast.makeText(view.getContext(), jo.getString("data"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Network failure leaves the button enabled, so the user can tap it again.
                    Toast toast = Toast.makeText(view.getContext(), "网路错误", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        } else {
            // Not signed in, so the login screen opens instead of a request.
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void loginSuccess() {
        // After a login, the followed ids are fetched again so the buttons show that user's
        // follows.
        loadAlreadyAttentionData();
    }

    @Override
    public void exitLogin() {
        // After a logout the set is emptied and the list redrawn, so every follow button is
        // enabled again.
        alreadyAttentionList.clear();
        adapter.notifyDataSetChanged();
    }
}
