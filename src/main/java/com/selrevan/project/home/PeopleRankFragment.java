/*
 * Shows a paged ranking of teachers in a pull-to-refresh list and lets the user ask a teacher a
 * question, follow a teacher, or open a teacher's live screen. Rows come from a ranking endpoint
 * ten at a time; a pull down reloads page 1 and a pull up asks for the page after `page`. When
 * page 1 loads and user info is stored, a second request fetches the followed teacher ids, and row
 * drawing uses that set to show each follow button's state. Login and logout callbacks from the
 * update manager refresh or clear that set. Overlays for no network, no items and retry are placed
 * in the same content frame.
 */
package com.selrevan.project.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.interfaces.NotifyUpdateData;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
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

public class PeopleRankFragment extends Fragment implements NotifyUpdateData {

    /**
     * Root of the inflated layout; the adapter, the HTTP callbacks and the overlays read it, so it
     * must be set before any of them run.
     */
    private View view;
    private PullToRefreshListView listView;
    /**
     * Last page that loaded with status 1; it is only advanced in the success handler, so a failed
     * pull up leaves it unchanged and a retry asks for the same page again.
     */
    private int page = 1;
    private CommonAdapter adapter;
    /**
     * Shared by the adapter and the HTTP callbacks; the rows are replaced on a page-1 success and
     * appended on later pages.
     */
    private List<Map<String, Object>> dataList;

    /*检查网络视图*/
    public LoadNetwork loadNetwork;
    /*无项目可以点击刷新数据*/
    public LoadItemNoView loadItemNoView;
    /*刷新数据失败*/
    public RefreshDataView refreshDataView;
    /*是否网络通的*/
    public boolean isNetworkTong = false;

    /**
     * Teacher ids as strings, compared with each row's "user_id" text while rows are drawn.
     */
    private ArrayList<String> alreadyAttentionList;    //已经关注的老师ID
    /**
     * Registers this fragment with the shared update manager before the list is built, so login
     * and logout events reach loginSuccess and exitLogin.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.people_rank_fragment, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView3);
        alreadyAttentionList = new ArrayList<>();
        NotifyUpdateDataManager.getInstance().setNotifyUpdateData(this);
        initView();
        return view;
    }

    //开始检查网络
    public void checkNetwork(){
        // Only acts after onCreateView has inflated the layout; before that it does nothing.
        if (view != null) {
            loadNetwork();
        }
    }

    private void initView() {
        dataList = new ArrayList<>();
        // The adapter holds the same list object as dataList, so later clear and addAll calls only
        // need notifyDataSetChanged to show up.
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.people_rank_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, final int position) {
                helper.setText(R.id.people_rank_name, item.get("nickname").toString());
                helper.setText(R.id.people_rank_honor, item.get("honor").toString());
                helper.setText(R.id.people_rank_skill, item.get("label").toString());
                helper.setText(R.id.people_rank_like, item.get("like").toString());
                helper.setText(R.id.people_rank_fans, item.get("fans").toString());
                helper.setText(R.id.people_rank_discuss, item.get("question_count").toString());
                ImageView imageView = (ImageView) helper.getView(R.id.people_rank_head_icon);
                Glide.with(view.getContext()).load("https://img.rank.example/" + item.get("head_img").toString()).centerCrop().placeholder(R.mipmap.photo225).crossFade().into(imageView);
                final ImageView guanzhuBtn = (ImageView) helper.getView(R.id.people_rank_guanzhu);
                // Both branches set the image and the enabled flag, because a reused row view may
                // still carry the previous row's follow state.
                if (alreadyAttentionList.contains(item.get("user_id").toString())) {
                    guanzhuBtn.setImageResource(R.mipmap.attention_icon2_h);
                    guanzhuBtn.setEnabled(false);
                }else {
                    guanzhuBtn.setImageResource(R.mipmap.index_guanzhu_08);
                    guanzhuBtn.setEnabled(true);
                }
                // The click handlers read dataList at the captured position when clicked, not the
                // item object passed to convert.
                helper.getView(R.id.people_rank_zhixun).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), ComposeActivity.class);
                        intent.putExtra("title", "向「" + dataList.get(position).get("nickname").toString() + "」提问");
                        intent.putExtra("targetid", dataList.get(position).get("user_id").toString());
                        startActivity(intent);
                    }
                });
                guanzhuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is passed in so a successful follow can switch this row's
                        // icon at once without redrawing the list.
                        attentionTeacher(guanzhuBtn, dataList.get(position).get("user_id").toString());
                    }
                });
            }
        };
        listView.setAdapter(adapter);

        // BOTH enables the pull down that reloads page 1 and the pull up that loads the next page,
        // each with its own labels below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        //刷新加载监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                getPeopleRankData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载
                getPeopleRankData(page + 1);
            }
        });
        //点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Subtracts one because the list reports positions with the pull-to-refresh header
                // row counted first, so row 1 maps to dataList index 0.
                Map<String, Object> tmp = dataList.get(i - 1);
                // The one user id 10412 opens VideoLiveActivity; every other teacher opens
                // LiveActivity, and both receive the id as "teacherId".
                if (tmp.get("user_id") != null && Integer.parseInt(tmp.get("user_id").toString()) == 10412){
                    Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
                    intent.putExtra("teacherId", tmp.get("user_id").toString());
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(view.getContext(), LiveActivity.class);
                    intent.putExtra("teacherId", tmp.get("user_id").toString());
                    startActivity(intent);
                }
            }
        });
    }

    //关注老师
    private void attentionTeacher(final ImageView guanzhuBtn, final String targetid) {
        int userid = 0;
        String auth_key = "";
        // With no stored user info the user is sent to the login screen and no request is made; if
        // the keys are missing, the defaults set above are used to build the token.
        JSONObject jsonObject = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (jsonObject != null) {
            try {
                userid = jsonObject.getInt("user_id");
                auth_key = jsonObject.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //去登录
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        RequestParams params = new RequestParams();
        // The token is built from the logged-in user's id and auth key, and "user_id" holds the
        // teacher being followed.
        params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
        params.put("user_id", targetid);
        HttpClientHelper.post("https://mapi.rank.example/attention/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(rdata);
                    // 1 under "status" means the follow was recorded.
                    if (Integer.parseInt(jsonObject.getString("status")) == 1) {
                        Toast mToast = Toast.makeText(view.getContext(), "关注成功", Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();
                        // Record the followed teacher so redrawn rows keep the followed state.
                        alreadyAttentionList.add(targetid);
                        guanzhuBtn.setImageResource(R.mipmap.attention_icon2_h);
                        guanzhuBtn.setEnabled(false);
                    } else {
                        // On any other status the server's "data" text is shown as the message.
                        Toast mToast = Toast.makeText(view.getContext(), jsonObject.getString("data"), Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                Toast mToast = Toast.makeText(view.getContext(), "网路错误", Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
    }

    //加载人气榜数据
    private void getPeopleRankData(final int pageIndex) {
        // The followed-teacher ids are reloaded only on a page-1 load and only when user info is
        // stored, so a pull up never re-fetches them.
        if (pageIndex == 1) {
            //加载已经关注的老师ID列表
            JSONObject jsonObject = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
            if (jsonObject != null) {
                loadAlreadyAttentionData();
            }
        }
        RequestParams params = new RequestParams();
        params.put("page", Integer.toString(pageIndex));
        params.put("pageSize", "10");
        HttpClientHelper.get("https://mapi.rank.example/user/fire-ranking", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Ends the pull animation first in both handlers, so it stops even if parsing the
                // body fails below.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // Clearing only on page 1 makes a pull down replace the rows while a pull
                        // up appends to them.
                        if (pageIndex == 1) {
                            dataList.clear();
                        }
                        List<Map<String, Object>> tmpList = null;
                        tmpList = HttpUtils.getDataForJson(jo.getJSONObject("data").getString("users"));
                        // page is updated even if "users" parses to null, so the next pull up
                        // still moves forward.
                        page = pageIndex;
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Set after any parsed response, whatever its status, and it changes how later
                    // failures are shown; a JSONException skips both this flag and the empty-list
                    // check.
                    isNetworkTong = true;
                    loadItemNoView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Before any response has parsed, a failure is reported through the no-network
                // view if one exists; after that, or when none exists, a retry view is shown.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {

                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);

                    // Removes the previous retry view's layout before making a new one, so
                    // repeated failures do not stack overlays in the frame.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // Retries the same pageIndex that failed, so a failed pull up is
                            // retried as that page and not as page 1.
                            getPeopleRankData(pageIndex);
                        }
                    };
                }

            }
        });
    }

    //加载已经关注的老师数据
    private void loadAlreadyAttentionData() {
        // Without stored user info the request is still sent, with a token built from these
        // defaults.
        int userid = 0;
        String auth_key = "";
        JSONObject jsonObject = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (jsonObject != null) {
            try {
                userid = jsonObject.getInt("user_id");
                auth_key = jsonObject.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RequestParams params = new RequestParams();
        params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
        HttpClientHelper.get("https://mapi.rank.example/attention/adviser", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(rdata);
                    if (Integer.parseInt(jsonObject.getString("status")) == 1) {
                        // The old ids are cleared only on status 1, so a failed request or a
                        // non-success status keeps the previous set.
                        alreadyAttentionList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jsonObject.getString("data"));
                        if (tmpList != null) {
                            for (Map<String, Object> tmpMap : tmpList) {
                                // Stores "attention_user_id" as text so it matches the row
                                // "user_id" strings checked in convert.
                                alreadyAttentionList.add(tmpMap.get("attention_user_id").toString());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast mToast = Toast.makeText(view.getContext(), "网路错误", Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });

    }

//    无网络
    public void loadNetwork(){
        // Removes any earlier no-network view before making a new one in the same frame.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {
            }

            @Override
            public void onLoadData() {
                // Retries with the current page field, which is 1 until a page loads.
                getPeopleRankData(page);
            }

            @Override
            public void onBackClick() {
            }
        };
    }

//    无项目
    public void loadItemNoView(){
        // Reached after a successful response, so any no-network view is taken down first.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        if (dataList.size() <= 0) {
            // With no rows and no existing view, a new empty view is built that adds itself to the
            // content frame when shown and removes itself when hidden.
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
                        loadItemNoView = null;
                    }
                };
            } else {
                // onHideView removes the old view and sets the field to null, so the recursive
                // call then takes the branch above and builds a fresh one; the recursion runs at
                // most once.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            // When rows exist, any empty view still shown is hidden and dropped.
            if (loadItemNoView != null) {
                loadItemNoView.onHideView();
            }
        }
    }

    @Override
    public void loginSuccess() {
        // Fetches the followed ids again for the newly logged-in user; rows redraw once the
        // response has been applied.
        loadAlreadyAttentionData();
    }

    @Override
    public void exitLogin() {
        // Clears the followed ids and redraws, so every follow button goes back to its enabled
        // state.
        alreadyAttentionList.clear();
        adapter.notifyDataSetChanged();
    }

}
