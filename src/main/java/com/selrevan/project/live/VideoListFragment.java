/*
 * Lists a teacher's programs for today, with a count taken from the fragment arguments shown in
 * the praise text. onCreateView reads the arguments, builds the list and its adapter in
 * initChildViews, then loadData fetches the programs and a course id from the server and replaces
 * the rows. Each row's status string picks its icon, label and tap action: "formerly" rows open
 * the video detail for playback, while "will" and every other status only show a toast. The "more"
 * link and playback taps both pass the course id that loadData stores.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.school.VideoDetailActivity;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends Fragment {

    private View view;

    //更多直播剧目
    private TextView moreText;

    //点赞文字
    private TextView praiseText;
    //点赞按钮
    private ImageView praiseImage;
    //总数（来自参数）
    private String total_count;
    //某课程期（ID）
    private String course_id;

    private ListView listView;
    /**
     * Shared with the adapter; loadData replaces its contents in place so the adapter keeps the
     * same list reference.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;

    /**
     * Sent as user_id in the program request; getInt returns 0 when the argument is missing.
     */
    private int teacherid=0;//老师的ID


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_video_list, container,false);

        // getArguments must not be null: the fragment has to be created with a Bundle holding
        // "total_count" and "teacherid".
        Bundle bundle=getArguments();
        total_count=bundle.getString("total_count");
        teacherid=bundle.getInt("teacherid");

        initChildViews();

        //加载数据
        loadData();

        //更多直播剧目的监听
        view.findViewById(R.id.fragment_video_list_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // course_id is only set after a successful load, so a tap before that passes a
                // null extra.
                Intent intent=new Intent(view.getContext(),VideoDetailActivity.class);
                intent.putExtra("courseid",course_id);
                startActivity(intent);
            }
        });

        return view;
    }


    private void initChildViews(){
         moreText =(TextView) view.findViewById(R.id.fragment_video_list_more);
         praiseText=(TextView)view.findViewById(R.id.fragment_video_list_praise_text);
         praiseText.setText(total_count);
         praiseImage=(ImageView)view.findViewById(R.id.fragment_video_list_praise_btn);


         listView=(ListView)view.findViewById(R.id.fragment_video_list_listview);

        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList, R.layout.fragment_video_list_item) {

            // One formatter per adapter, formatting in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {

                helper.setText(R.id.fragment_video_list_item_title,"财富密码"+item.get("title"));
                // start_at and end_at are seconds since the epoch multiplied by 1000 into
                // milliseconds; for example 5400 becomes 5400000 ms, shown as 01:30 in UTC. Both
                // must be numeric strings or parseLong throws.
                helper.setText(R.id.fragment_video_list_item_time,"时间: "+ formatter.format(Long.parseLong(item.get("start_at").toString()) * 1000L)+"-"
                        +formatter.format(Long.parseLong(item.get("end_at").toString()) * 1000L)+"(工作日)");
                helper.setText(R.id.fragment_video_list_item_auther,"主持: "+item.get("presenter"));

                //组件
                ImageView imageView=(ImageView)helper.getView(R.id.fragment_video_list_item_play);

                //视频状态
                TextView textView=(TextView)helper.getView(R.id.fragment_video_list_item_states);

                // "formerly" is a finished program with playback, "will" one not yet started;
                // every other status is shown as live.
                if(item.get("status").toString().equals("formerly")){
                    imageView.setImageResource(R.mipmap.new_todaylive_icon3);
                    textView.setTextColor(VideoListFragment.this.getResources().getColor(R.color.nav_tab_ffffff));
                    textView.setText("回放");
                }else if(item.get("status").toString().equals("will")){
                    imageView.setImageResource(R.mipmap.new_todaylive_icon5);
                    textView.setTextColor(VideoListFragment.this.getResources().getColor(R.color.font_666666));
                    textView.setText("未开始");
                }else{
                    imageView.setImageResource(R.mipmap.new_todaylive_icon4);
                    textView.setTextColor(VideoListFragment.this.getResources().getColor(R.color.nav_tab_ffffff));
                    textView.setText("正在直播");
                }
            }
        };
        listView.setAdapter(adapter);
        //监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Playback rows need a vod_id in the item; the other statuses only show a short
                // centred toast.
                Map<String,Object> map=(Map<String,Object>)dataList.get(i);

                if(map.get("status").toString().equals("formerly")){


                    Intent intent=new Intent(view.getContext(),VideoDetailActivity.class);
                    intent.putExtra("courseid",course_id);
                    intent.putExtra("vod_id",map.get("vod_id").toString());
                    startActivity(intent);

                }else if(map.get("status").toString().equals("will")){
                    Toast toast=Toast.makeText(view.getContext(),"直播尚未开始", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();

                }else{

                    Toast toast=Toast.makeText(view.getContext(),"正在直播",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();

                }
            }
        });
    }


    /**
     * Only status 1 updates course_id and the list. "data" is parsed before the status check, so a
     * response whose data is not a JSON object string ends in the JSONException catch with nothing
     * changed.
     */
    private void loadData(){
        RequestParams rp=new RequestParams();
        rp.put("user_id",teacherid);

        HttpClientHelper.get("http://www.project.example/mobile/live/today-programs", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata=new String(bytes);

                try {
                    JSONObject jo=new JSONObject(rdata);
                    JSONObject data=new JSONObject((jo.getString("data")));

                    int status=Integer.parseInt(jo.getString("status"));

                    if(status==1) {

                        course_id=data.getString("course_id");

                        // A null result leaves the previous rows in place; otherwise the rows are
                        // swapped and the adapter redraws.
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("programs"));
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

            // A failed request changes nothing, and the list keeps whatever it showed before.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }
}
