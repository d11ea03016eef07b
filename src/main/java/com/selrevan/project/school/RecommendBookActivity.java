/*
 * Shows two four-book previews, fetched from one list endpoint with type 0 and type 1, in two
 * non-scrolling grids, and opens a book list or book detail screen on taps. The loading overlay's
 * retry starts both requests together, and their handlers share isNetworkTong, isLoadFailed,
 * loadNetwork and refreshDataView. A section that succeeds while no section has failed removes the
 * overlay; a failure before any success puts the overlay into its failure state, and failures
 * after that show a retry view that reloads only the failing section. Each section keeps its own
 * data list, which its adapter and click listener both read.
 */
package com.selrevan.project.school;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.NoScroolGridView;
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

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendBookActivity extends MyAppCompatActivity {

    private ScrollView contentView;
    private LinearLayout contentNetwork;
    private LinearLayout moreOne;
    private LinearLayout moreTwo;
    private NoScroolGridView gridViewOne;
    private NoScroolGridView gridViewTwo;

    private List<Map<String, Object>> dataListOne;
    private List<Map<String, Object>> dataListTwo;
    private DisplayImageOptions options;

    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    /**
     * Becomes true once either section succeeds with no failure recorded since the last overlay
     * retry; it is never reset, so from then on failures show a RefreshDataView.
     */
    public boolean isNetworkTong = false;
    /**
     * Set by a failure before any success and cleared when the overlay retries; while set, a
     * successful section fills its grid but leaves the overlay and isNetworkTong as they are.
     */
    private boolean isLoadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_book);

        ((ImageView) findViewById(R.id.activity_recommend_book_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gridViewOne = (NoScroolGridView) findViewById(R.id.activity_recommend_book_gridViewOne);
        gridViewTwo = (NoScroolGridView) findViewById(R.id.activity_recommend_book_gridViewTwo);

        moreOne = (LinearLayout) findViewById(R.id.activity_recommend_book_moreOne);
        moreTwo = (LinearLayout) findViewById(R.id.activity_recommend_book_moreTwo);

        // Built before loadNetwork runs, so the adapters created in the response handlers find
        // options already set.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.li_book2)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.li_book2)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        setClickEvent();
        loadNetwork();
    }

    /**
     * Replaces any earlier overlay with a new one over fl_home_content_view.
     */
    public void loadNetwork() {
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }

        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {

            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Cleared before both requests start, so a failure from the previous round does
                // not keep the overlay up after this round succeeds.
                isLoadFailed = false;
                getBasicBookData();
                getTechnologyBookData();
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    private void setClickEvent() {
        moreOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MoreBookActivity.class);
                // Each section's link opens the same list screen with its own fixed title string.
                intent.putExtra("title", "基础入门");
                startActivity(intent);
            }
        });

        moreTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MoreBookActivity.class);
                intent.putExtra("title", "技术分析");
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches the first four type-0 books for the first section; only page 1 is ever requested.
     */
    private void getBasicBookData() {
        RequestParams params = new RequestParams();
        params.put("type", "0");
        params.put("page", "1");
        params.put("page_size", "4");

        HttpClientHelper.get("https://mapi.videoapp.example/book/list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject books = new JSONObject(jo.getString("data"));
                        dataListOne = HttpUtils.getDataForJson(books.getString("books"));
                        // A null list skips binding, yet the overlay handling below still runs as
                        // for a full reply.
                        bangdingBasicBookData(dataListOne);
                        // Unless a section has already failed, whichever section succeeds first
                        // removes the loading view, and the later one calls removeView once more.
                        if (!isLoadFailed) {
                            isNetworkTong = true;
                            loadNetwork.removeView();
                        }
                    } else {
                        // A reply with any other status is passed to this handler's own onFailure
                        // with a null error, so it is treated like a network error.
                        onFailure(statusCode, headers, responseBody, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error, such as a missing "data" or "books" key, also goes to
                    // onFailure, passing the exception along.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // isLoadFailed is set here so the other section's success in the same round leaves
                // the overlay in its failure state.
                if (loadNetwork != null && !isNetworkTong) {
                    isLoadFailed = true;
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);

                    // Both sections keep their retry view in this one field, so a second failing
                    // section removes the first one's view, and its retry then reloads only the
                    // second section.
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(RecommendBookActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            // The retry reloads only this section; isLoadFailed and the overlay
                            // are left as they are.
                            getBasicBookData();
                        }
                    };
                }
            }
        });
    }

    /**
     * A null list leaves the grid with whatever adapter it had; otherwise a new adapter is set on
     * every successful reply.
     */
    private void bangdingBasicBookData(List<Map<String, Object>> dataList) {
        if (dataList != null) {
            gridViewOne.setAdapter(new CommonAdapter<Map<String, Object>>(RecommendBookActivity.this, dataList, R.layout.activity_recommend_book_grid_item) {
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    helper.setText(R.id.activity_recommend_book_grid_item_title, item.get("title").toString());

                    // Both escaped-entity sequences in the author name become a period before
                    // display; the title in this section is shown unchanged.
                    String author = item.get("author").toString().replace("&amp;#8226;", ".").replace("&#183;", ".");
                    helper.setText(R.id.activity_recommend_book_grid_item_author, author);

                    ImageView imageView = (ImageView) helper.getView(R.id.activity_recommend_book_grid_item_img);
                    String imgUrl = "https://img.videoapp.example/" + item.get("cover_img").toString();
                    ImageLoader.getInstance().displayImage(imgUrl, imageView, options);
                }
            });

            gridViewOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // dataListOne is the list this grid's adapter was built from, so position
                    // matches the tapped cell.
                    Map<String, Object> data = dataListOne.get(position);

                    Intent intent = new Intent(view.getContext(), BookDetailActivity.class);
                    // book_id goes to the detail screen as a string under the "bookid" key.
                    intent.putExtra("bookid", data.get("book_id").toString());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Same request as getBasicBookData with type 1, feeding the second grid and dataListTwo.
     */
    private void getTechnologyBookData() {
        RequestParams params = new RequestParams();
        params.put("type", "1");
        params.put("page", "1");
        params.put("page_size", "4");

        HttpClientHelper.get("https://mapi.videoapp.example/book/list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        JSONObject books = new JSONObject(jo.getString("data"));
                        dataListTwo = HttpUtils.getDataForJson(books.getString("books"));
                        bangdingTechnologyBookData(dataListTwo);
                        // As in the first section, a success after a failure in this round fills
                        // the grid but leaves the overlay in its failure state.
                        if (!isLoadFailed) {
                            isNetworkTong = true;
                            loadNetwork.removeView();
                        }
                    } else {
                        onFailure(statusCode, headers, responseBody, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (loadNetwork != null && !isNetworkTong) {
                    isLoadFailed = true;
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);

                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(RecommendBookActivity.this, contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            getTechnologyBookData();
                        }
                    };
                }
            }
        });
    }

    /**
     * A null list leaves this grid with whatever adapter it had, just as in the first section.
     */
    private void bangdingTechnologyBookData(List<Map<String, Object>> dataList) {
        if (dataList != null) {
            gridViewTwo.setAdapter(new CommonAdapter<Map<String, Object>>(RecommendBookActivity.this, dataList, R.layout.activity_recommend_book_grid_item) {
                @Override
                public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                    // Unlike the first section, the title here also gets the two entity
                    // replacements.
                    String name = item.get("title").toString().replace("&amp;#8226;", ".").replace("&#183;", ".");
                    helper.setText(R.id.activity_recommend_book_grid_item_title, name);

                    String author = item.get("author").toString().replace("&amp;#8226;", ".").replace("&#183;", ".");
                    helper.setText(R.id.activity_recommend_book_grid_item_author, author);

                    ImageView imageView = (ImageView) helper.getView(R.id.activity_recommend_book_grid_item_img);
                    String imgUrl = "https://img.videoapp.example/" + item.get("cover_img").toString();
                    ImageLoader.getInstance().displayImage(imgUrl, imageView, options);
                }
            });

            gridViewTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // dataListTwo is the list this grid's adapter was built from, so position
                    // matches the tapped cell.
                    Map<String, Object> data = dataListTwo.get(position);

                    Intent intent = new Intent(view.getContext(), BookDetailActivity.class);
                    intent.putExtra("bookid", data.get("book_id").toString());
                    startActivity(intent);
                }
            });
        }
    }
}
