/*
 * Shows one question and its answers for the itemid passed in by TeacherAnswerFragment. onCreate
 * builds the list adapter and then requests the first page of ten answers. A response with status
 * 1 stores the question in questionMap and replaces dataList with the answers. refreshListView
 * then redraws the list and fills the question header views. Failed requests and other statuses
 * change nothing on screen.
 */
package com.selrevan.project.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.widget.ParseContent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我是老师 -> 向讲师提问 ->回答详情
 */
public class TeacherAskStockDetailActivity extends MyAppCompatActivity {

    /**
     * Read from the intent extra "itemid" before the request is built, and sent to the server as
     * item_id.
     */
    private String itemid;
    private ListView listView;
    /**
     * Question record from the last successful response. It stays null until then, and
     * refreshListView checks for that before filling the header.
     */
    private Map<String,Object> questionMap;
    private List<Map<String,Object>> dataList;
    private CommonAdapter adapter;

    private DisplayImageOptions options;
    private ParseContent parseContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_ask_stock_detail);

        ((ImageView)findViewById(R.id.activity_teacher_ask_stock_detail_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //设置参数
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)// 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)// 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)//设置图片颜色格式，高质量色彩
                .displayer(new RoundedBitmapDisplayer(5))// 设置图片圆角弧度
                .build();

        parseContent = new ParseContent(TeacherAskStockDetailActivity.this);

        itemid = getIntent().getStringExtra("itemid");

        initView();
        loadAskStockDetailData();

    }

    private void initView(){

        listView = (ListView)findViewById(R.id.activity_teacher_ask_stock_detail_listView);
        listView.setFocusable(false);

        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String,Object>>(TeacherAskStockDetailActivity.this,dataList,R.layout.activity_user_ask_stock_detail_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String,Object> item, int position) {

                // Each answer row keeps its fields as a JSON string under "data"; nickname,
                // content, created_at and head_img must all be present.
                Map<String,Object> data =  HttpUtils.getMapDataForJson(item.get("data").toString());

                helper.setText(R.id.activity_user_ask_stock_detail_list_item_nickname,data.get("nickname").toString());
                helper.setSpannedText(R.id.activity_user_ask_stock_detail_list_item_question,parseContent.parseText("【回答】："+data.get("content").toString()));
                helper.setText(R.id.activity_user_ask_stock_detail_list_item_time,getStandardDate(data.get("created_at").toString()));


                ImageView imageView = helper.getView(R.id.activity_user_ask_stock_detail_list_item_head_img);
                ImageLoader.getInstance().displayImage("https://img.host.example/"+data.get("head_img").toString(),imageView,options);

            }
        };

        listView.setAdapter(adapter);
    }

    private void loadAskStockDetailData(){

        RequestParams params = new RequestParams();
        // Only the first page of ten answers is requested; this screen fetches no further pages.
        params.put("item_id",itemid);
        params.put("page","1");
        params.put("page_size","10");

        HttpClientHelper.get("https://api.host.example/question/detail",params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // refreshListView runs only inside this branch, so another status leaves the
                    // list and header as they were. A JSON error is printed and otherwise ignored
                    // in the same way.
                    if (states == 1){
                        JSONObject data = new JSONObject(jo.getString("data"));

                        questionMap = HttpUtils.getMapDataForJson(data.getString("question"));
                        // Clearing before adding makes the list show exactly this response's
                        // answers rather than piling them up.
                        dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("answers"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }

                    refreshListView();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    private void refreshListView(){

        adapter.notifyDataSetChanged();

        if (questionMap != null){

            // The question's display fields are in a nested JSON string under "data", while
            // answer_count sits on the outer map.
            Map<String,Object> data = HttpUtils.getMapDataForJson(questionMap.get("data").toString());

            ((TextView)findViewById(R.id.activity_teacher_ask_stock_detail_nickname)).setText(data.get("nickname").toString());
            ((TextView)findViewById(R.id.activity_teacher_ask_stock_detail_count)).setText(questionMap.get("answer_count").toString()+"人回答");
            ((TextView)findViewById(R.id.activity_teacher_ask_stock_detail_question)).setText(parseContent.parseText("【问】："+data.get("content").toString()));
            ((TextView)findViewById(R.id.activity_teacher_ask_stock_detail_time)).setText(getStandardDate(data.get("created_at").toString()));

        }
    }

    /**
     * Sets the list height to the sum of its rows, so every row shows without scrolling. Each row
     * is built by the adapter and measured with measure(0, 0), which means unspecified width and
     * height. The dividers between rows are then added; for example, three 100 px rows with a 2 px
     * divider give 300 + 2 × 2 = 304 px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        CommonAdapter listAdapter = (CommonAdapter) listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);// 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到的整个ListView完整显示需要的高度
        listView.setLayoutParams(params);// 把宽高赋给ListView
    }

    /**
     * Applies the same relative-time rules as TeacherAnswerFragment.getStandardDate. A timestamp
     * 90 minutes old gives time = 5400000 ms, minute = 90, hour = ceil(1.5) = 2 and day =
     * ceil(0.062) = 1. day - 1 is 0, so both day tests fail, while hour - 1 > 0 and hour < 24 give
     * "2小时前".
     */
    public static String getStandardDate(String timeStr) {

        StringBuffer sb = new StringBuffer();
        SimpleDateFormat formatter= new SimpleDateFormat("MM-dd HH:mm");
        long t = Long.parseLong(timeStr);
        long time = (System.currentTimeMillis() - (t*1000));
        long mill = (long) Math.ceil(time/1000.0f);//秒前
        long minute = (long) Math.ceil(time/60/1000.0f);// 分钟前
        long hour = (long) Math.ceil(time/60/60/1000.0f);// 小时
        long day = (long) Math.ceil(time/24/60/60/1000.0f);// 天前

        if (day - 1 > 30){
            sb.append(formatter.format(Long.parseLong(timeStr)*1000));
        }else{
            if (day - 1 > 0){
                sb.append(day + "天");
            } else {
                if (hour - 1 > 0){
                    if (hour >= 24){// 1天以内的
                        sb.append("1天");
                    } else{
                        sb.append(hour + "小时");
                    }
                } else {
                    if (minute - 1 > 0){
                        // minute reaches exactly 60 just under an hour. For example, 59.5 min
                        // gives minute = 60 and hour = ceil(0.991) = 1, so the hour test fails and
                        // the label is "1小时前".
                        if (minute == 60){
                            sb.append("1小时");
                        } else{
                            sb.append(minute + "分钟");
                        }
                    } else {
                        if (mill - 1 > 0){
                            // Likewise, 59.5 s gives mill = 60 and minute = 1, so the result is
                            // "1分钟前" rather than "60秒前".
                            if (mill == 60){
                                sb.append("1分钟");
                            } else{
                                sb.append(mill + "秒");
                            }
                        } else {
                            sb.append("刚刚");
                        }
                    }
                }
            }
        }

        if (sb.toString().equals("刚刚") || day - 1 > 30){

        }else{
            sb.append("前");
        }

        return  sb.toString();
    }
}
