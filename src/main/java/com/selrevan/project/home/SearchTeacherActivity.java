/*
 * Searches by name as the user types, shows results ten per page in a pull-up list, and lets a
 * logged-in user follow an entry from its row. Every text change starts a fresh page 1 search
 * through loadSearchData. Pulling up appends the next page through loadMoreSearchData, and both
 * methods drop replies whose query no longer matches the search bar. alreadyAttentionList holds
 * the ids of followed users: loadAlreadyAttentionData refills it, attentionTeacher extends it, and
 * each row reads it to choose its follow icon. The activity registers itself for login callbacks,
 * so a login started from the follow button reloads that list.
 */
package com.selrevan.project.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.interfaces.NotifyUpdateData;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MyAppCompatActivity;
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

public class SearchTeacherActivity extends MyAppCompatActivity implements NotifyUpdateData {

    private EditText searchBar;
    private ImageView delBtn;
    private PullToRefreshListView listView;

    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;

    /**
     * This is the last page requested for the current text. A fresh search sets it to 1, each pull
     * adds 1, and a refused or failed pull takes the 1 back.
     */
    private int page;//直播列表的page
    /**
     * Holds followed user ids as strings, compared against the string form of each row's user_id.
     */
    private ArrayList<String> alreadyAttentionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_teacher);

        // The list must exist before initChildViews, because the adapter's convert reads it for
        // every row.
        alreadyAttentionList = new ArrayList<>();

        // Registers this activity to receive the loginSuccess and exitLogin callbacks below.
        NotifyUpdateDataManager.getInstance().setNotifyUpdateData(this);

        initChildViews();
        setClickEvent();
    }

    private void initChildViews() {
        searchBar = (EditText) findViewById(R.id.activity_search_teacher_searchBar);
        delBtn = (ImageView) findViewById(R.id.activity_search_teacher_del);
        listView = (PullToRefreshListView) findViewById(R.id.activity_search_teacher_listview);

        dataList = new ArrayList<>();
        // The adapter renders dataList directly, so every change to that list below is followed by
        // notifyDataSetChanged.
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.recommend_teacher_live_item) {
            @Override
            public void convert(ViewHolder helper, final Map<String, Object> item, final int position) {
                // Each result map must carry nickname, label, head_img and user_id; a missing key
                // makes toString throw.
                helper.setText(R.id.r_teacher_live_item_nickname, item.get("nickname").toString());
                helper.setText(R.id.r_teacher_live_item_label, item.get("label").toString());
                ImageView img = (ImageView) helper.getView(R.id.r_teacher_live_item_head);
                Glide.with(SearchTeacherActivity.this).load("https://img.example/" + item.get("head_img").toString())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.mipmap.photo225)
                        .into(img);
                final ImageView guanzhuBtn = (ImageView) helper.getView(R.id.r_teacher_live_item_addfans);
                // Row views are reused, so both branches set the icon and the enabled state.
                // Otherwise a recycled row could keep a disabled button from an earlier followed
                // entry.
                if (alreadyAttentionList.contains(item.get("user_id").toString())) {
                    guanzhuBtn.setImageResource(R.mipmap.index_account_icon_n);
                    guanzhuBtn.setEnabled(false);
                } else {
                    guanzhuBtn.setImageResource(R.mipmap.index_account_icon_h);
                    guanzhuBtn.setEnabled(true);
                }
                guanzhuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the id from dataList at click time by the bound position. It
                        // passes this row's button so a successful reply can update it in place.
                        attentionTeacher(guanzhuBtn, dataList.get(position).get("user_id").toString());
                    }
                });

            }
        };
        listView.setAdapter(adapter);

        // Only pulling from the bottom triggers a load; there is no pull-down refresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // Each pull runs loadMoreSearchData. Every path there ends with onRefreshComplete so the
        // loading footer stops.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMoreSearchData();
            }
        });
    }

    private void setClickEvent() {
        findViewById(R.id.activity_search_teacher_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchBar.getText().toString().isEmpty() && delBtn.getVisibility() == View.VISIBLE) {
                    delBtn.setVisibility(View.GONE);
                } else {
                    delBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit reruns a page 1 search, including the clear done by the delete
                // button. Empty text just clears the list with no request.
                loadSearchData();
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean flag = false;
                // Accepts either the keyboard's search action or an Enter key. keyEvent is null
                // for plain editor actions, hence the null check before reading its key code.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    // Searches the current text again after hiding the keyboard. Returning true
                    // marks the action as handled.
                    loadSearchData();
                    flag = true;
                }
                return flag;
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires the text watcher, so afterTextChanged empties the result list.
                searchBar.setText("");
            }
        });

    }

    private void loadSearchData() {
        // The page is reset before the text is checked, so the next pull after any fresh search
        // asks for page 2.
        page = 1;
        // The query is captured so the reply can be compared with whatever the bar holds when it
        // arrives.
        final String content = searchBar.getText().toString();
        if (content.isEmpty()) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        } else {
            JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userInfo != null) {
                // For a logged-in user, the followed ids are refreshed with each search in a
                // separate request. Its reply can land before or after the results.
                loadAlreadyAttentionData();
            }

            RequestParams params = new RequestParams();
            params.put("name", content);
            params.put("page", page);
            params.put("page_size", 10);
            HttpClientHelper.get("https://api.example/live/search", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A stale reply is dropped. For example, a request for "ab" that returns after
                    // the user typed "abc" is ignored, because the "abc" edit sent its own
                    // request.
                    if (!content.equals(searchBar.getText().toString())) {
                        return;
                    }
                    String rdata = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        if (Integer.parseInt(jo.getString("status")) == 1) {
                            // The data field is itself parsed as a JSON object and the rows are
                            // read from its live field. A null list, a status other than 1, or a
                            // failed request leaves the shown results unchanged.
                            List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(new JSONObject(jo.getString("data")).getString("live"));
                            if (tmpList != null) {
                                dataList.clear();
                                dataList.addAll(tmpList);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
    }

    private void loadMoreSearchData() {
        // The page is advanced before the empty check. With empty text no request is sent, and
        // page stays advanced until loadSearchData resets it.
        page++;
        final String content = searchBar.getText().toString();
        if (content.isEmpty()) {
            // Nothing to load, so the pull indicator is stopped at once.
            listView.onRefreshComplete();
        } else {
            RequestParams params = new RequestParams();
            params.put("name", content);
            params.put("page", page);
            params.put("page_size", 10);
            HttpClientHelper.get("https://api.example/live/search", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // This runs before the staleness check, so the footer stops even for an
                    // outdated reply.
                    listView.onRefreshComplete();
                    // A reply for text that has since changed belongs to an older search.
                    if (!content.equals(searchBar.getText().toString())) {
                        return;
                    }
                    String rdata = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        if (Integer.parseInt(jo.getString("status")) == 1) {
                            List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(new JSONObject(jo.getString("data")).getString("live"));
                            if (tmpList != null) {
                                // Appends to the shown rows, unlike loadSearchData, which replaces
                                // them.
                                dataList.addAll(tmpList);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A refused page rolls the counter back so the next pull asks for the
                            // same page again. For example, page 2 becomes 3, the server refuses,
                            // page returns to 2, and the next pull requests 3 again.
                            page--;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    listView.onRefreshComplete();
                    // The roll-back happens only if the text is unchanged. If the user typed while
                    // a page 2 request was out, loadSearchData has already reset page to 1, and
                    // taking 1 away would leave 0.
                    if (content.equals(searchBar.getText().toString())) {
                        page--;
                    }
                }
            });
        }
    }

    /**
     * Builds the user token from the stored user_id and auth_key. If no user info is stored or a
     * field is missing, it falls back to 0 and "".
     */
    private void loadAlreadyAttentionData() {
        String auth_key = "";
        int userid = 0;

        JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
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
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // On status 1, the list is cleared and refilled with each entry's
                    // attention_user_id, and the adapter is refreshed so follow icons match. Any
                    // other status or a failure keeps the previous ids.
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        alreadyAttentionList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jo.getString("data"));
                        if (tmpList != null) {
                            for (Map<String, Object> tmpMap: tmpList) {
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    /**
     * A logged-out user is sent to LoginActivity and no request is made. loginSuccess later
     * reloads the followed ids.
     */
    private void attentionTeacher(final ImageView guanzhuBtn, final String targetid) {
        String auth_key = "";
        int userid = 0;

        JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
        if (userInfo != null) {
            try {
                userid = userInfo.getInt("user_id");
                auth_key = userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestParams params = new RequestParams();
            // The token is built the same way as in loadAlreadyAttentionData, with the followed
            // user passed as user_id.
            params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
            params.put("user_id", targetid);
            HttpClientHelper.post("https://api.example/attention/add", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String rdata = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        if (Integer.parseInt(jo.getString("status")) == 1) {
                            Toast toast = Toast.makeText(SearchTeacherActivity.this, "关注成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // On success the id is recorded and the tapped button gets the followed
                            // icon and is disabled to block a repeat request.
                            alreadyAttentionList.add(targetid);
                            guanzhuBtn.setImageResource(R.mipmap.index_account_icon_n);
                            guanzhuBtn.setEnabled(false);
                        } else {
                            // On refusal, the server's data field is shown as the message.
                            Toast toast = Toast.makeText(SearchTeacherActivity.this, jo.getString("data"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }




    @Override
    public void loginSuccess() {
        // After a login, this reloads the followed ids so rows already on screen switch to the
        // followed icon.
        loadAlreadyAttentionData();
    }

    @Override
    public void exitLogin() {

    }
}
