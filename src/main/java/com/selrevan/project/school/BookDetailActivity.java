/*
 * Loads one book by the "bookid" extra and shows its cover, title, author, introduction and a
 * numbered chapter list. loadNetwork places a LoadNetwork helper over the content frame, and its
 * onLoadData callback runs getBookData. A status 1 reply fills the header, replaces the chapter
 * list and removes the helper. A failure before the first success goes to the helper's failure
 * state, and a later failure shows a RefreshDataView that repeats the request. Tapping a chapter
 * passes its chapter_id and title to BookChapterContentActivity.
 */
package com.selrevan.project.school;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书详情：封面、书名、作者、简介和章节目录，点章节打开阅读页
 */
public class BookDetailActivity extends MyAppCompatActivity {
    /**
     * Sent as book_id; it is null if the extra is missing.
     */
    private String bookid;
    private ImageView imgView;
    private TextView titleTextView;
    private TextView authorTextView;
    private TextView introduceTextView;
    private ListView listView;
    /**
     * Backs the adapter; each successful load clears and refills this same list, so the adapter
     * keeps its reference.
     */
    private List<Map<String, Object>> dataList;
    private CommonAdapter adapter;
    private DisplayImageOptions options;

    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    /**
     * Once true it stays true, and from then on failures show RefreshDataView instead of the
     * LoadNetwork failure state.
     */
    public boolean isNetworkTong = false;//网络是否请求成功了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        ((ImageView) findViewById(R.id.activity_book_detail_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bookid = getIntent().getStringExtra("bookid");
        initView();
        loadNetwork();
    }

    private void initView() {
        imgView = (ImageView) findViewById(R.id.activity_book_detail_img);
        titleTextView = (TextView) findViewById(R.id.activity_book_detail_title);
        authorTextView = (TextView) findViewById(R.id.activity_book_detail_author);
        introduceTextView = (TextView) findViewById(R.id.activity_book_detail_introduce);
        listView = (ListView) findViewById(R.id.activity_book_detail_listView);

        // Stub and failure both show the book placeholder, an empty URI shows the launcher icon,
        // and loaded covers are cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.li_book2)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.li_book2)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.activity_book_detail_list_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                // Chapters are numbered by list order, not by a server field: position 0 shows
                // "1".
                helper.setText(R.id.activity_book_detail_list_item_sort, Integer.toString(position + 1));
                // Every chapter map must have a title; a missing one throws when toString is
                // called.
                helper.setText(R.id.activity_book_detail_list_item_title, item.get("title").toString());
            }
        };
        listView.setAdapter(adapter);

        //打开章节阅读
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes dataList directly, since no header view is added to this
                // list.
                Map<String, Object> item = dataList.get(position);
                Intent intent = new Intent(view.getContext(), BookChapterContentActivity.class);
                intent.putExtra("chapterid", item.get("chapter_id").toString());
                intent.putExtra("title", item.get("title").toString());
                startActivity(intent);
            }
        });
    }

    public void loadNetwork() {
        // The earlier helper's view is removed first, so repeated calls do not stack two over the
        // content frame.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                getBookData();
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    //图书信息和章节目录
    private void getBookData() {
        RequestParams params = new RequestParams();
        params.put("book_id", bookid);
        HttpClientHelper.get("https://api.example/book/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        // data is a JSON string holding both the book object and the chapters
                        // array, and each is parsed on its own.
                        JSONObject data = new JSONObject(jo.getString("data"));
                        bangdingBookData(HttpUtils.getMapDataForJson(data.getString("book")));

                        // Clearing first means a retry does not duplicate chapters; a null
                        // chapters result leaves the list empty.
                        dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("chapters"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                        }
                        adapter.notifyDataSetChanged();
                        // Set before the helper is removed; after this, onFailure takes the
                        // refresh-view path.
                        isNetworkTong = true;
                        loadNetwork.removeView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error is handled like a failed request, so the user gets the same
                    // retry views as on a network error.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Before the first success the LoadNetwork helper shows its failure state; after
                // it, a RefreshDataView is placed instead.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        // The previous refresh view's layout is removed, so only one sits in the
                        // frame.
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(BookDetailActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // It removes its own layout before retrying; if the retry fails again,
                            // onFailure adds a new one.
                            contentLayout.removeView(layout);
                            getBookData();
                        }
                    };
                }
            }
        });
    }

    private void bangdingBookData(Map<String, Object> map) {
        if (map != null) {
            // title, author and introduce must all be present, or toString throws; the two entity
            // strings in title and author are each replaced with ".".
            titleTextView.setText(map.get("title").toString().replace("&amp;#8226;", ".").replace("&#183;", "."));
            authorTextView.setText(map.get("author").toString().replace("&amp;#8226;", ".").replace("&#183;", "."));
            introduceTextView.setText(map.get("introduce").toString());
            // cover_img is a path appended to the image host, and the options above supply the
            // placeholders while it loads or when it fails.
            ImageLoader.getInstance().displayImage("https://img.videoapp.example/" + map.get("cover_img").toString(), imgView, options);
        }
    }
}
