/*
 * Shows the guests returned for one teacher id as a list where each row has a follow button, and
 * opens a summary screen when a row is tapped. onCreateView builds the avatar image options, reads
 * the teacher id, sets up the list and adapter, then starts loading. Two lists are shared with the
 * row adapter: dataList holds the row maps from the guest request, and alreadyAttentionList holds
 * the user ids this account already follows, which decide whether a row's follow button is
 * enabled. Login and logout notifications refresh the followed ids, so the buttons update without
 * reloading the rows.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.interfaces.NotifyUpdateData;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTeacherFragment extends Fragment implements NotifyUpdateData {

    private View view;
    private ListView listView;
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    /**
     * Ids are kept as strings and compared with each row's user_id string. The list is cleared on
     * logout and refilled from the followed-advisers request.
     */
    private ArrayList<String> alreadyAttentionList;
    private DisplayImageOptions options;
    /**
     * Stays 0 when the arguments bundle has no teacherid entry, since Bundle.getInt defaults to 0.
     * It is sent as user_id in the guest request.
     */
    private int teacherid = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_teacher, container, false);

        // A placeholder image is shown while loading, for an empty uri and on failure. Images are
        // cached in memory and on disk and drawn with rounded corners of radius 10.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        teacherid = getArguments().getInt("teacherid");

        // The views and the adapter must exist before loadData, because the response callbacks
        // write into dataList and notify the adapter.
        initChildViews();
        loadData();

        return view;
    }

    private void initChildViews() {
        listView = (ListView)view.findViewById(R.id.fragment_video_teacher_listview);
        dataList = new ArrayList<>();
        // Each row binds to one map in dataList. The adapter keeps this list reference, so new
        // data reaches the screen only by clearing and refilling the same list and then notifying.
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.fragment_video_teacher_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, final int position) {
                helper.setText(R.id.fragment_video_teacher_list_item_name, item.get("nickname").toString());
                // When the introduction value turns into the literal text null through toString, a
                // fixed placeholder text is shown instead.
                if (item.get("introduction").toString().equals("null")) {
                    helper.setText(R.id.fragment_video_teacher_list_item_summary, "暂无");
                } else {
                    helper.setText(R.id.fragment_video_teacher_list_item_summary, item.get("introduction").toString());
                }

                ImageView imageView = helper.getView(R.id.fragment_video_teacher_list_item_head_img);
                ImageLoader.getInstance().displayImage("https://img.media-cdn.example/" + item.get("head_img").toString(), imageView, options);

                final ImageView guanzhuBtn = helper.getView(R.id.fragment_video_teacher_list_item_attention);
                // Rows for users who are already followed get the other icon and a disabled
                // button, so the same user can't be followed twice from this list.
                if (alreadyAttentionList.contains(item.get("user_id").toString())) {
                    guanzhuBtn.setImageResource(R.mipmap.index_account_icon_n);
                    guanzhuBtn.setEnabled(false);
                } else {
                    guanzhuBtn.setImageResource(R.mipmap.index_account_icon_h);
                    guanzhuBtn.setEnabled(true);
                }
                // The listener looks the row up by position when it is clicked, so it sends the
                // user_id of whatever map is at that position at click time.
                guanzhuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attentionTeacher(guanzhuBtn, dataList.get(position).get("user_id").toString());
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        // Tapping a row passes the nickname, image path and raw introduction to the summary
        // screen, which does its own null-text check.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, Object> map = dataList.get(i);
                Intent intent = new Intent(view.getContext(), VideoTeacherSummaryActivity.class);
                intent.putExtra("nickname", map.get("nickname").toString());
                intent.putExtra("head_img", map.get("head_img").toString());
                intent.putExtra("introduction", map.get("introduction").toString());
                startActivity(intent);
            }
        });

        // Must be assigned before any row is drawn or any attention response arrives, because
        // convert and the callbacks read it.
        alreadyAttentionList = new ArrayList<>();

        // Registers this fragment for login and logout callbacks, so loginSuccess and exitLogin
        // can update the follow buttons.
        NotifyUpdateDataManager.getInstance().setNotifyUpdateData(this);
    }


    /**
     * Fetches the followed ids only when a stored user exists, then requests the guest list for
     * teacherid in every case. On status 1 the rows are replaced in place. A null parse result
     * leaves the old rows, and a failed request or a JSON error changes nothing.
     */
    private void loadData() {
        JSONObject user_json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (user_json != null) {
            loadAlreadyAttentionData();
        }

        RequestParams params = new RequestParams();
        params.put("user_id", teacherid);
        HttpClientHelper.get("http://www.portal.example/mobile/live/guests", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jo.getString("data"));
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
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    /**
     * Builds a token from the stored user id and auth_key, falling back to 0 and an empty key if
     * the stored JSON lacks them. It then asks for the users this account follows. On status 1 the
     * list is cleared and refilled with each entry's attention_user_id, and the adapter is
     * refreshed after each added id.
     */
    private void loadAlreadyAttentionData() {
        int userid = 0;
        String auth_key = "";
        JSONObject user_json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (user_json != null) {
            try {
                userid = user_json.getInt("user_id");
                auth_key = user_json.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestParams params = new RequestParams();
        params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
        HttpClientHelper.get("https://mapi.portal.example/attention/adviser", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        alreadyAttentionList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jo.getString("data"));
                        if (tmpList != null) {
                            for (Map<String, Object> tmpMap : tmpList) {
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

            }
        });
    }

    /**
     * Without a stored user this opens the login screen instead of sending the request. On success
     * the followed id is added to alreadyAttentionList and the rows are redrawn.
     */
    private void attentionTeacher(final ImageView guanzhuBtn, final String targetid) {
        int userid = 0;
        String auth_key = "";
        JSONObject user_json = UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
        if (user_json != null) {
            try {
                userid = user_json.getInt("user_id");
                auth_key = user_json.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The token plus the target's user id. The request runs only inside this branch, when
            // a stored user exists.
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userid, auth_key));
            params.put("user_id", targetid);

            HttpClientHelper.post("https://mapi.portal.example/attention/add", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        if (Integer.parseInt(jo.getString("status")) == 1) {
                            Toast toast = Toast.makeText(view.getContext(), "关注成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Adding the id locally disables this row's button on the redraw,
                            // without fetching the followed ids again.
                            alreadyAttentionList.add(targetid);
                            adapter.notifyDataSetChanged();
                        } else {
                            // For any other status, the server's data text is shown as the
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
                    Toast toast = Toast.makeText(view.getContext(), "网路错误", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        } else {
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Called through NotifyUpdateDataManager after a login. It fetches the followed ids again, so
     * buttons for users who are already followed become disabled.
     */
    @Override
    public void loginSuccess() {
        loadAlreadyAttentionData();
    }

    @Override
    public void exitLogin() {
        // After logout no id counts as followed, so every row's button is enabled again on the
        // redraw.
        alreadyAttentionList.clear();
        adapter.notifyDataSetChanged();
    }
}
