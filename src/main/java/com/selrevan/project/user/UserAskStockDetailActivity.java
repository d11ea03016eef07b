/*
 * Shows one question and its answers for the id passed in the "itemid" extra. onCreate sets up the
 * image options, the text parser and a list adapter bound to dataList, then calls
 * loadAskStockDetailData. That method requests the first page of answers. When the reply's status
 * is 1, the answers replace dataList, the adapter is told to redraw, and the header views are
 * filled from the question in the same reply. The rows and the header each take their fields from
 * a nested "data" JSON string, which is parsed again into a map with HttpUtils.
 */
package com.selrevan.project.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答详情：问题及其回答（同TeacherAskStockDetailActivity），extra "itemid"
 */
public class UserAskStockDetailActivity extends MyAppCompatActivity {

    /**
     * Comes from the launching Intent and is sent as "item_id" on the request; it is null if the
     * extra is absent.
     */
    private String itemid;
    /**
     * Backs the adapter by reference. Each entry is an answer map whose "data" value is a JSON
     * string that is parsed again for each row.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    /**
     * Shared by every avatar row: a stub image while loading or on failure, memory and disk
     * caching, and a corner radius of 5.
     */
    private DisplayImageOptions options;
    /**
     * Turns content into spanned text; the header and each row run it on text that already has its
     * prefix.
     */
    private ParseContent parseContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_ask_stock_detail);

        findViewById(R.id.activity_user_ask_stock_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
        parseContent = new ParseContent(this);
        // Must be read before loadAskStockDetailData runs at the end of onCreate, because the
        // request puts it in the params.
        itemid = getIntent().getStringExtra("itemid");

        dataList = new ArrayList<>();
        // The adapter keeps this same list, so the load callback changes dataList in place and
        // calls notifyDataSetChanged instead of building a new adapter.
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.activity_user_ask_stock_detail_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // HttpUtils keeps nested objects as JSONObject, so toString and a second parse
                // give a flat map with nickname, content, created_at and head_img.
                Map<String, Object> data = HttpUtils.getMapDataForJson(item.get("data").toString());
                helper.setText(R.id.activity_user_ask_stock_detail_list_item_nickname, data.get("nickname").toString());
                helper.setSpannedText(R.id.activity_user_ask_stock_detail_list_item_question, parseContent.parseText("【回答】：" + data.get("content").toString()));
                // The time text comes from TeacherAskStockDetailActivity's static getStandardDate,
                // so both detail screens format dates the same way.
                helper.setText(R.id.activity_user_ask_stock_detail_list_item_time, TeacherAskStockDetailActivity.getStandardDate(data.get("created_at").toString()));
                ImageView imageView = helper.getView(R.id.activity_user_ask_stock_detail_list_item_head_img);
                // head_img holds a path that is appended to the image host prefix; the loader
                // shows the stub image until the fetch finishes.
                ImageLoader.getInstance().displayImage("https://img.host.example/" + data.get("head_img").toString(), imageView, options);
            }
        };
        ((ListView) findViewById(R.id.activity_user_ask_stock_detail_listView)).setAdapter(adapter);

        loadAskStockDetailData();
    }

    private void loadAskStockDetailData() {
        RequestParams params = new RequestParams();
        // Only page 1 with a page size of 10 is requested, and no later pages are loaded by this
        // screen.
        params.put("item_id", itemid);
        params.put("page", "1");
        params.put("page_size", "10");

        HttpClientHelper.get("https://api.host.example/question/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // The body is decoded with the platform default charset.
                    JSONObject jo = new JSONObject(new String(bytes));
                    // The status arrives as a string and is parsed to an int. Only 1 counts as
                    // success; any other value leaves the list and header as they were.
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        Map<String, Object> question = HttpUtils.getMapDataForJson(data.getString("question"));
                        // Clearing first means a reload replaces the rows instead of appending to
                        // them.
                        dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("answers"));
                        // getDataForJson returns null when "answers" is not an array of objects;
                        // the list then stays cleared and no rows are shown.
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();

                        // The question's own fields are nested under "data" like an answer's.
                        // answer_count is read from the outer question map, so a count of 3 shows
                        // "3人回答".
                        Map<String, Object> q = HttpUtils.getMapDataForJson(question.get("data").toString());
                        ((TextView) findViewById(R.id.activity_user_ask_stock_detail_nickname)).setText(q.get("nickname").toString());
                        ((TextView) findViewById(R.id.activity_user_ask_stock_detail_count)).setText(question.get("answer_count").toString() + "人回答");
                        ((TextView) findViewById(R.id.activity_user_ask_stock_detail_question)).setText(parseContent.parseText("【问】：" + q.get("content").toString()));
                        ((TextView) findViewById(R.id.activity_user_ask_stock_detail_time)).setText(TeacherAskStockDetailActivity.getStandardDate(q.get("created_at").toString()));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the screen keeps whatever it already
                    // showed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }
}
