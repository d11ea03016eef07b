/*
 * Shows a user's live-stream history as a timeline grouped under year header rows, plus a banner
 * for a current live when the server reports one. onCreateView only builds the list; no request is
 * made until loadReferenceData is called, either by its public callers or by the pull-up listener
 * with page + 1. A successful page-1 reply refreshes the banner and empties the timeline.
 * setDataItem then merges entries into dataList, inserting year headers and marking each batch's
 * last entry, and loadItemNoView shows or removes an empty-data placeholder. Pulling is disabled
 * once page × pageSize exceeds the server's total.
 */
package com.selrevan.project.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.live.VideoLiveActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeLiveFragment extends Fragment {

    private View view;
    private CommonAdapter<Map<String,String>> adapter;
    private PullToRefreshListView listView;                    //动态列表视图
    private RefreshDataView refreshDataView;  //刷新数据控件
    private LoadItemNoView loadItemNoView;    //展示无数据控件
    private ArrayList<Map<String, String>> dataList;

    /**
     * Last page whose history was merged; the next pull asks for page + 1.
     */
    private int page = 1;
    private int pageSize = 10;
    private int userid = 0;
    /**
     * Maps each year string to the dataList index where the next entry of that year is inserted.
     * It is cleared together with dataList on page 1.
     */
    private Map<String,Integer> yearList = new HashMap<String,Integer>();
    /**
     * Set true when a request starts and back to false when a reply leaves the list empty.
     */
    public  boolean isLoadFragment = false;   //是否已经加载了Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_home_live, container, false);
        Bundle bundle = this.getArguments();
        userid = bundle.getInt("userid", 0);
        // Only builds the list; loading starts when loadReferenceData is called.
        loadView();
        return view;
    }

    private void loadView() {
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_live_history_list);
        dataList = new ArrayList<>();

        Context context = view.getContext();
        // Each map's "type" is "0" for a year header whose year is under "tiem", "1" for a middle
        // entry, or "2" for a batch's last entry. Each type gets its own icon, and entries show
        // created_at as month-day.
        adapter = new CommonAdapter<Map<String, String>>(context, dataList, R.layout.live_history_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, String> item, int position) {
                TextView time = helper.getView(R.id.iv_live_history_item_time);
                ImageView img = helper.getView(R.id.iv_live_history_item_img);
                View line = helper.getView(R.id.live_history_bottom_line);
                String title = "";
                String timeName = "";
                switch (item.get("type")) {
                    case "0":
                        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        time.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                        timeName = "时间";
                        img.setImageResource(R.mipmap.live_history_start);
                        title = item.get("tiem");
                        // Header rows hide the bottom line.
                        line.setVisibility(View.GONE);
                        break;
                    case "1":
                        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        time.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                        img.setImageResource(R.mipmap.live_history_midtime);
                        title = item.get("title");
                        timeName = DateTimeUtils.getTimeData(item.get("created_at"),"MM-dd");
                        break;
                    case "2":
                        img.setImageResource(R.mipmap.live_history_last_icon);
                        title = item.get("title");
                        timeName = DateTimeUtils.getTimeData(item.get("created_at"),"MM-dd");
                        break;
                }
                helper.setText(R.id.tv_live_history_item_title, title);
                time.setText(timeName);
            }
        };
        listView.setAdapter(adapter);

        //上拉加载数据
        listView.setMode(PullToRefreshListView.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadReferenceData( page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position runs one ahead of the dataList index, so one is subtracted.
                // Year headers do nothing; other rows open LiveActivity with that entry's user_id
                // and live_id.
                Map<String, String> item = dataList.get(position - 1);
                if (item != null){
                    if (!item.get("type").equals("0")) {
                        Intent intent = new Intent(view.getContext(), LiveActivity.class);
                        intent.putExtra("teacherId", item.get("user_id"));
                        intent.putExtra("liveid", item.get("live_id"));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    public void loadReferenceData(final int indexPage)
    {
       // Marked before the reply arrives, so the fragment counts as loaded while the request is
       // outstanding.
       isLoadFragment = true;
       RequestParams params = new RequestParams();
       params.put("user_id",userid);
       params.put("page",indexPage);
       params.put("page_size",pageSize);

       HttpClientHelper.get("https://api.example/live/histories", params, new AsyncHttpResponseHandler() {
           @Override
           public void onSuccess(int i, Header[] headers, byte[] bytes) {
               listView.onRefreshComplete();
               String jsonString = new String(bytes);
               try {
                   JSONObject jo = new JSONObject(jsonString);
                   int status = Integer.parseInt(jo.getString("status"));
                   if (status == 1) {
                       // data carries "live", "historys" and "total_count". A missing key throws
                       // JSONException, which is only printed.
                       JSONObject tmp = new JSONObject(jo.getString("data"));

                       // Only the first page refreshes the banner and resets the timeline.
                       if (indexPage  == 1 ){
                           Object isLive = tmp.get("live");
                           // A Boolean in "live" means there is no current live, so the banner is
                           // hidden; any other value is parsed as the live object.
                           if (isLive instanceof Boolean){
                               view.findViewById(R.id.user_home_live_new).setVisibility(View.GONE);
                           } else {
                               view.findViewById(R.id.user_home_live_new).setVisibility(View.VISIBLE);
                               JSONObject live = new JSONObject(tmp.getString("live"));
                               ((TextView)view.findViewById(R.id.user_home_live_title)).setText(live.getString("title").isEmpty() ? "" : live.getString("title"));
                               ((TextView)view.findViewById(R.id.user_home_live_number)).setText(live.getString("total_count").isEmpty() ? "人气：0" : "人气：" + live.getString("total_count"));

                               // Only user id 10412 opens VideoLiveActivity; any other id opens
                               // LiveActivity. Both pass the id as a string extra.
                               final int user_id = live.getInt("user_id");
                               view.findViewById(R.id.user_home_live_new).setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       if (user_id > 0 && user_id == 10412) {
                                           Intent intent = new Intent(view.getContext(), VideoLiveActivity.class);
                                           intent.putExtra("teacherId", String.valueOf(user_id));
                                           startActivity(intent);
                                       } else {
                                           Intent intent = new Intent(view.getContext(), LiveActivity.class);
                                           intent.putExtra("teacherId", String.valueOf(user_id));
                                           startActivity(intent);
                                       }
                                   }
                               });
                           }
                           // Cleared after the banner is filled and before the new history is
                           // merged, so a page-1 reply replaces the whole timeline and resets the
                           // year indexes.
                           dataList.clear();
                           yearList.clear();
                       }

                       List<Map<String,Object>> tmpList =  HttpUtils.getDataForJson(tmp.getString("historys"));
                       if( tmpList!=null) {
                           // page advances only when entries arrived. A null list keeps it, so the
                           // next pull asks for the same page again.
                           page = indexPage;
                           setDataItem(tmpList);
                       } else {
                           adapter.notifyDataSetChanged();
                           loadItemNoView();
                       }

                       // For example, with pageSize 10, page 3 and total_count 25, 30 > 25
                       // disables pulling, while a total_count of 30 still allows one more pull.
                       if (page * pageSize > tmp.getInt("total_count")) {
                           listView.setMode(PullToRefreshListView.Mode.DISABLED);
                       }
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }

           @Override
           public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

               listView.onRefreshComplete();

               // One retry overlay at a time. Retry asks again for the page that failed.
               final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_home_content_view);
               if(refreshDataView!=null) {
                   contentLayout.removeView(refreshDataView.layout);
               }
               refreshDataView = new RefreshDataView( view.getContext(), contentLayout) {
                   @Override
                   public void onRefreshData() {
                       contentLayout.removeView(layout);
                       loadReferenceData(indexPage);
                   }
               };
           }
       });
    }

    /**
     * Appends one batch, placing each entry after the last entry of its year and adding a header
     * first for a year not seen before. On an empty list with entries from years A, A, B: header A
     * goes at 0, e0 at 1 and yearList[A] becomes 1; the second A goes at 2; header B goes at 3 and
     * e2 at 4.
     */
    private void setDataItem(List<Map<String,Object>> tmpList)
    {
        if(dataList != null && dataList.size()>0) {

            /* 最后一项类型为2时将它修改为1 */
            Map<String, String> hashLast = dataList.get(dataList.size() - 1);
            // When more entries arrive, the previous batch's last entry is re-marked "1", so the
            // end icon moves to the newest batch end.
            if (hashLast.get("type") == "2" && !tmpList.isEmpty()) {
                hashLast.put("type", "1");
                dataList.set(dataList.size() - 1, hashLast);
            }
        }

        for (int i = 0; i < tmpList.size(); i++) {
            String years =  DateTimeUtils.getTimeData(tmpList.get(i).get("created_at").toString(), "yyyy");
            int index = 0;
            if (yearList.containsKey(years)) {
                index = yearList.get(years) + 1;
                yearList.put(years,index);
            } else {
                Map<String,String> hashTop = new HashMap<String, String>();
                hashTop.put("type", "0");
                hashTop.put("tiem", years);
                dataList.add(hashTop);
                // The stored index is the slot right after the new header, where this entry is
                // inserted.
                yearList.put(years,dataList.size());
                index = dataList.size();
            }

            Map<String,String> hash = new HashMap<String,String>();
            /* 1.中间部分 2.底部部分 */
            if (i + 1 == tmpList.size()) {
                hash.put("type", "2");
            } else {
                hash.put("type", "1");
            }
            hash.put("live_id", tmpList.get(i).get("live_id").toString());
            hash.put("title", tmpList.get(i).get("title").toString());
            hash.put("created_at", tmpList.get(i).get("created_at").toString());
            hash.put("user_id", tmpList.get(i).get("user_id").toString());
            // Inserting at index instead of appending keeps each entry under its own year's
            // header.
            dataList.add(index, hash);
        }
        adapter.notifyDataSetChanged();
        loadItemNoView();
    }

    /**
     * With no rows, this clears isLoadFragment and creates a placeholder, or removes the old one
     * and calls itself once to build a fresh one. With rows, it removes any placeholder. The list
     * itself stays visible.
     */
    private void loadItemNoView() {
        if(dataList.size()<=0){
            isLoadFragment = false;
            if(loadItemNoView == null){
                // The placeholder goes into user_live_content_view, a different frame from the
                // retry overlay's user_home_content_view.
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_live_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    @Override
                    public void onShowView() {
                        viewItemNo.setVisibility(View.VISIBLE);
                        contentLayout.addView(viewItemNo);
                    }

                    @Override
                    public void onHideView() {
                        contentLayout.removeView(viewItemNo);
                        // Clearing the field ends the recursive call after one round.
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
