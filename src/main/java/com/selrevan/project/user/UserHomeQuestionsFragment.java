/*
 * Shows one user's answered questions as a pull-to-refresh list, ten per page. onCreateView reads
 * the user id from the arguments, sets up image loading and builds the list through initView.
 * Pulling down requests page 1 and pulling up requests the page after the last one loaded, both
 * through getQuestionData. A response with status 1 either replaces or extends dataList, which the
 * adapter draws, and then updates an empty-list view. A failed request puts a retry view over the
 * content layout. The page counter, dataList and these overlay views are the state that the
 * callbacks share.
 */
package com.selrevan.project.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.widget.ParseContent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeQuestionsFragment extends Fragment {


    private View view;
    private ParseContent parseContent;
    private CommonAdapter adapter;
    private List<Map<String,Object>> dataList;
    private PullToRefreshListView listView;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private RefreshDataView refreshDataView;
    private LoadItemNoView loadItemNoView;


    /**
     * User whose questions are listed. It comes from the "userid" argument, is 0 if that is
     * absent, and is sent as user_id with every request.
     */
    private int userid = 0;

    /**
     * Last page that loaded with status 1. It moves only on such a success, so a failed pull-up
     * asks for the same next page again: with page 2, a pull-up requests 3, and page stays 2 until
     * that request succeeds.
     */
    private int page = 1;

    public boolean isNetworkTong = false;
    public boolean isLoadView = false;
    /**
     * Set true when a request starts and set false only when a successful load leaves the list
     * empty. It is public, so code outside the fragment can read it.
     */
    public boolean isLoadFragment = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must return a bundle here, so the fragment has to be created with
        // arguments holding "userid".
        Bundle bundle = this.getArguments();
        userid = bundle.getInt("userid",0);

        view = inflater.inflate(R.layout.fragment_user_home_questions,container,false);

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0))
                .build();
        imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader singleton with default settings for this context before
        // any row asks it for an image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));

        listView = (PullToRefreshListView) view.findViewById(R.id.home_question_listView);

        parseContent = new ParseContent(view.getContext());

        // initView uses listView and parseContent, so it must run after both are assigned.
        initView();


        return  view;
    }



    private void initView() {
        // One list backs the adapter for the fragment's whole life. Loads clear and refill it in
        // place rather than replacing it, so the adapter always sees the current rows.
        dataList = new ArrayList<>();
        // Each item holds a JSON string under "data" with a nested "answer" object. A missing key
        // throws JSONException, which is only printed, so the fields not reached stay blank and the
        // head image shows the empty-address image.
        adapter =new CommonAdapter<Map<String,Object>>(view.getContext(),dataList,R.layout.recommend_question_item) {
            @Override
            public void convert(ViewHolder helper, Map<String,Object> item, int position) {
                try {
                    // Every text is blanked first because row views are reused. If the JSON below
                    // fails part way, the row shows empty fields instead of the previous item's
                    // text.
                    helper.getView(R.id.r_question_item_count_text).setVisibility(View.GONE);
                    helper.setText(R.id.r_question_item_title, "");
                    helper.setText(R.id.r_question_item_summary, "");
                    helper.setText(R.id.r_question_item_nickname, "");
                    helper.setText(R.id.r_question_item_count, "");
                    JSONObject data = new JSONObject(item.get("data").toString());
                    JSONObject answer = new JSONObject(data.get("answer").toString());
                    helper.setSpannedText(R.id.r_question_item_title, parseContent.parseText(data.get("content").toString()));
                    helper.setSpannedText(R.id.r_question_item_summary, parseContent.parseText(answer.get("content").toString()));
                    helper.setText(R.id.r_question_item_nickname, answer.get("nickname").toString());
                    // The honor label is fixed text and is not read from the item.
                    helper.setText(R.id.r_question_item_honor, "投资顾问");
                    // The time column shows the answer's creation time formatted as month-day
                    // hour:minute.
                    helper.setText(R.id.r_question_item_count, DateTimeUtils.getTimeData(answer.getString("created_at"), "MM-dd HH:mm"));
                    ImageView imageView = (ImageView) helper.getView(R.id.r_question_item_head);
                    imageLoader.displayImage("https://images.example/" + answer.get("head_img").toString(), imageView, options);
                }catch (JSONException e){
                    e.printStackTrace();
                    imageLoader.displayImage(null, (ImageView) helper.getView(R.id.r_question_item_head), options);
                }



            }
        };
        listView.setAdapter(adapter);
        // BOTH allows pulling from the top and from the bottom. The proxies below label the footer
        // (false,true) and the header (true,false) separately.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false,true).setReleaseLabel("松开加载更多...");

        listView.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true,false).setReleaseLabel("松开刷新...");


        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getQuestionData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
               // Asks for the page after the last one that loaded; page itself advances only when
               // that request succeeds.
               getQuestionData(page + 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list counts the pull-to-refresh header row as position 0, so row i maps to
                // dataList index i-1.
                Map<String,Object> map = dataList.get(i - 1);
                Intent intent = new Intent(view.getContext(),UserAskStockDetailActivity.class);
                // The detail screen gets the item's item_id as the string extra "itemid".
                intent.putExtra("itemid",map.get("item_id").toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Requests one page of the user's answered questions (is_answer=1, ten per page) and applies
     * it when the response arrives. A pageIndex of 1 means a refresh and any higher value means an
     * append.
     */
    public void getQuestionData(final  int pageIndex){
        isLoadFragment = true;
        RequestParams params = new RequestParams();
        params.put("page",Integer.toString(pageIndex));
        params.put("is_answer",1);
        params.put("user_id",userid);
        params.put("page_size","10");

        HttpClientHelper.get("https://api.example/question/answers",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Ends the refresh animation before parsing, so the spinner stops even when the
                // body is not valid JSON or the status is not 1.
                listView.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Any other status, or a JSON error, leaves page and dataList as they were.
                    if (states == 1){
                        page = pageIndex;
                        JSONObject tmpJo = jo.getJSONObject("data");

                        // Page 1 replaces the list and later pages append. For example, after
                        // pages 1 and 2 (20 rows), a pull-down clears them and leaves only page
                        // 1's rows.
                        if (page == 1){
                            dataList.clear();
                        }
                        List<Map<String,Object>> tmpList = HttpUtils.getDataForJson(tmpJo.getString("questions"));
                        // A null result adds nothing. After a page-1 clear this leaves the list
                        // empty, which loadItemNoView then handles.
                        if (null != tmpList){
                                dataList.addAll(tmpList);
                        }
                       refreshListView();
                        // Runs after the adapter refresh, so the empty view matches the list size
                        // just applied.
                        loadItemNoView();

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_home_content_view);
                // Removes the retry view from an earlier failure, so repeated failures don't pile
                // these views up in the content layout.
                if (null != refreshDataView){
                    contentLayout.removeView(refreshDataView.layout);
                }
                refreshDataView = new RefreshDataView(view.getContext(),contentLayout) {
                    @Override
                    public void onRefreshData() {
                        // Takes its own view off the layout before asking for the page again.
                        contentLayout.removeView(layout);
                        // A retry asks again for the page whose request failed.
                        getQuestionData(pageIndex);
                    }
                };
            }
        });

    }

    private  void refreshListView(){
        adapter.notifyDataSetChanged();
    }


    /**
     * Keeps the empty-list view in step with dataList. When the list is empty it makes sure an
     * empty-view object exists; when the list has rows it removes any empty view that is showing.
     */
    private  void loadItemNoView(){
        final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.user_home_content_view);
        if(dataList.size() <= 0){
            isLoadFragment = false;
            // onShowView adds viewItemNo to the content layout and onHideView removes it. Hiding
            // also clears the field, so the next empty result builds a fresh object.
            if (null == loadItemNoView){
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
            }else{
                // An empty view already exists. Hiding it clears the field, so the recursive call
                // takes the branch above and builds a new one; the recursion goes only one level
                // deep.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        }else{
            // Rows have arrived, so any empty view is taken down, and isLoadFragment is left as it
            // was.
            if (null != loadItemNoView){
                loadItemNoView.onHideView();
            }
        }
    }

}
