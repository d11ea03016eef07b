/*
 * Shows a paged list of users, either fans or followed users depending on the "type" argument,
 * fetched from a server and bound to a pull-to-refresh list. onCreateView reads the stored login,
 * builds the adapter and pull listeners, then calls loadNetwork, whose onLoadData callback calls
 * loadData for the current page. loadData and its callbacks share page, dataList and adapter: page
 * 1 replaces the list, later pages append, and each reply with status 1 calls loadItemNoView to
 * show or hide the empty-data view. Tapping a row opens LetterDetailActivity, and its result is
 * passed on to the hosting LetterUserActivity.
 */
package com.selrevan.project.letter;

import android.content.Context;
import android.content.Intent;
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
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class LetterUserFriendFragment extends Fragment {

	public View view;
    /**
     * page holds the last page the server answered with status 1; pageSize is sent as page_size on
     * every request.
     */
    private int page = 1,pageSize=10;
    public LoadNetwork loadNetwork;//网络加载提示
    /**
     * Set to true by the first successful response; onFailure uses it to choose between the
     * LoadNetwork failure screen (nothing loaded yet) and a retry banner over existing data.
     */
    public boolean isNetworkTong = false;//网络是否连接
    public RefreshDataView refreshDataView;//刷新提示
    public Context context;
    private CommonAdapter<Map<String,Object>> adapter ;
    private List<Map<String,Object>> dataList;

    private PullToRefreshListView listView;
    /**
     * Read from the "type" argument; 1 selects the attentions URL and the "attentions" JSON key,
     * and any other value selects fans.
     */
    private int typeFragment;//0 我的粉丝，1，我的关注
    private DisplayImageOptions options;//精细设置
    private ImageLoader imageLoader;

    private String token;//用户登录令牌
    /**
     * Stays 0 and token stays null when no stored user info exists.
     */
    private int userid = 0;//用户id

    //数据为空显示
    public LoadItemNoView loadItemNoView;//无数据时显示
    /**
     * The view is inflated first because context, loadUserInfo and loadNetwork all read it;
     * loadUserInfo runs before any loadData call so token and userid are set when the first
     * request is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.fragment_letter_user_friend, container,
                false);
    	context = view.getContext();
    	
    	options = new DisplayImageOptions.Builder()
		.showStubImage(R.mipmap.photo225)// 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.mipmap.photo225)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.mipmap.photo225)// 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(10))// 设置成圆角图片
		.build(); // 构建完成
    	imageLoader = ImageLoader.getInstance();
        //获取列表类型
        typeFragment = getArguments().getInt("type",0);

        loadUserInfo();//加载用户
    	listView = (PullToRefreshListView)view.findViewById(R.id.fragment_user_friend_listView);
        dataList = new ArrayList<Map<String,Object>>();
        // The adapter wraps dataList itself, so loadData changes rows by clearing or adding to
        // dataList and then calling notifyDataSetChanged.
        adapter = new CommonAdapter<Map<String,Object>>(view.getContext(),dataList,R.layout.letter_user_friend_item) {
        	
    	@Override
    	 public void convert(ViewHolder helper, Map<String,Object> item, int position) {
    		ImageView headImg = helper.getView(R.id.user_friend_head_img);
    		helper.setText(R.id.user_friend_nickname,item.get("nickname").toString());
    		
    		//用户头像
    		imageLoader.displayImage("https://img.sample.example/"+item.get("head_img").toString(), headImg, options);
    	}
        };
     	listView.setAdapter(adapter);
     	
     	// BOTH enables pull-down and pull-up; getLoadingLayoutProxy(false, true) addresses the
     	// pull-up footer labels and (true, false) the pull-down header labels.
     	listView.setMode(PullToRefreshBase.Mode.BOTH);//设置上下拉刷新
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载..."); // 刚上拉时，正常状态的提示语
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载..."); // 加载时的提示语
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多..."); // 上拉达到一定距离时，显示的提示语
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，正常状态的提示语
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新..."); // 刷新时的提示语
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新..."); // 下拉达到一定距离时，显示的提示语
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
                // Pull-down always asks for page 1, which makes onSuccess empty dataList before
                // adding the reply.
                loadData(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last one loaded, e.g. with page 3 the request is for
                // page 4.
                int pageIndex = page+1;
				loadData(pageIndex);
			}
        	
        });
          
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The pull-to-refresh header occupies list position 0, so position 1 maps to
				// dataList index 0.
				Map<String,Object> model = dataList.get(position - 1);
				
				Intent intent = new Intent(context, LetterDetailActivity.class);
				intent.putExtra("userid",model.get("user_id").toString());
			    intent.putExtra("nickname",model.get("nickname").toString());
			    intent.putExtra("type",2);
			    // Request code 9002 is the one onActivityResult checks before calling the host
			    // activity.
			    startActivityForResult(intent, 9002);
			}
		});
        
        
        loadNetwork();
    	return view;
    }

    //加载网络
    public void loadNetwork(){
        // Removes the previous overlay before building a new one so repeated calls do not stack
        // overlays in the content layout.
        if(loadNetwork!=null){
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(),(FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                // Loads the current value of page, which is 1 until a reply with status 1 changes
                // it.
                loadData(page);
            }

            @Override
            public void onBackClick() {

            }
        };
    }
    //无数据显示
    public void loadItemNoView(){

        // Called after each reply with status 1, so the loading overlay is removed first. With an
        // empty list, a missing view is created; an existing one is hidden, which nulls the field,
        // and the method calls itself once to take the creation branch. With data present, any
        // shown view is hidden.
        loadNetwork.removeView();
        if(dataList.size()<=0){
        if(loadItemNoView==null){
            FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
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
            loadItemNoView.onHideView();
            loadItemNoView();//重试
        }
        }else{
            if(loadItemNoView!=null){
                loadItemNoView.onHideView();
            }
        }
    }
    /**
     * Reads the stored "UserInfo" JSON; if auth_key is present but user_id is missing, the
     * exception is printed and token is set while userid stays 0.
     */
    private void loadUserInfo() {

        try {
            JSONObject userinfo = UserInfoUtils.getUserInfo(view.getContext(),"UserInfo");
            if(userinfo!=null){
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request from the combined user token, the requested page and page_size, and picks
     * the URL from typeFragment; pageIndex is final so the callbacks can retry the same page.
     */
    private void loadData(final int pageIndex) {
        RequestParams params = new RequestParams();
        String userToken = UserInfoUtils.createUserToken(userid,token);
        params.put("token", userToken);
        params.put("page",pageIndex);
        params.put("page_size",pageSize);
        String urlPath = "";
        if(typeFragment==1){
        	urlPath = "https://api.sample.example/user/attentions";//关注
        }else{
        	urlPath = "https://api.sample.example/user/fans";//粉丝
        }
        HttpClientHelper.get(urlPath, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The page number only advances once a response with status 1 arrives, so a failed
                // pull-up retries the same page. For example, at page 2 a pull-up requests 3, and
                // page stays 2 until that reply arrives.
                listView.onRefreshComplete();

                String rdata = new String(bytes);

                isNetworkTong = true;
                try {
                    // Page 1 empties the list as soon as any reply arrives, before the status
                    // field is read.
                    if(pageIndex ==1){
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    JSONObject jo = new JSONObject(rdata);

                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        page = pageIndex;
                        // The "data" field is itself a JSON string and is parsed a second time.
                        JSONObject  data =   new JSONObject(jo.getString("data"));
                        List<Map<String,Object>> list = null;

                      if(typeFragment==1){
                    	   list = HttpUtils.getDataForJson(data.getString("attentions"));
     	          	  }else{
     	          		list = HttpUtils.getDataForJson(data.getString("fans"));
     	          	   }
                        if(list!=null){
                                dataList.addAll(list);
                            adapter.notifyDataSetChanged();
                            }
                        // Runs even when the parsed list is null, so the empty view reflects the
                        // whole dataList, not just this page.
                        loadItemNoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                listView.onRefreshComplete();
                // Before any success the LoadNetwork failure display is used; afterwards a
                // RefreshDataView banner replaces any earlier one, and its retry removes itself
                // and requests the same pageIndex again.
                if(loadNetwork!=null&&isNetworkTong==false){
                    loadNetwork.loadFailure();//直接显示失败
                }else{
                    FrameLayout contentLayout = (FrameLayout)view.findViewById(R.id.fl_home_content_view);
                    if(refreshDataView!=null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(view.getContext(),contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            loadData(pageIndex);

                        }
                    };
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cast requires the fragment to be hosted by LetterUserActivity; any other host throws
        // ClassCastException here.
        if (requestCode == 9002) {
            ((LetterUserActivity) getActivity()).handBackPush();
        }
    }
}
