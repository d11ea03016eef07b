/*
 * Shows a paged grid of live rooms fetched from a list endpoint and sorted by whichever of three
 * fields the tabs select. onCreateView inflates the layout and sets up image loading, then
 * loadView wires the adapter, pull-to-refresh, item clicks and tabs. Every fetch goes through
 * loadVideoData, whose success path commits the page number, replaces or appends rows in dataLive
 * and calls loadItemNoView. Its failure path shows either a retry banner or the first-load network
 * view, chosen by isNetworkTong and loadNetwork. The handlers share page, orderName and dataLive.
 */
package com.selrevan.project.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.extension.ScrollGridView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.video.VideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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

/**
 * 直播间 Fragment
 */
public class VideoFragment extends Fragment
{
	/** 视图主布局 */
	private		View					view;
	/** 上拉刷新容器 */
	private		PullToRefreshScrollView	countentView;
	/** 直播间列表 GridView */
	private		ScrollGridView			gvVideoLive;
	/** 直播间列表 Adapter */
	private		CommonAdapter<Map<String, Object>>	commonAdapter;
	/** 直播间列表 数据集合 */
	private		List<Map<String, Object>>	dataLive;
	/** 当前页数 */
	private		int						page = 1;

	/** 网络状态 视图对象 */
	public		LoadNetwork				loadNetwork;
	/** 刷新数据显示 视图对象 */
	public		RefreshDataView			refreshDataView;
	/** 暂无数据显示 视图对象 */
	private		LoadItemNoView			loadItemNoView;

	/** 热榜 Tab */
	public		TextView				hotTab;
	/** 观点榜 Tab */
	public		TextView				opinionTab;
	/** 互动榜 Tab */
	public		TextView				interactTab;

	/** 图片显示配置 */
	private		DisplayImageOptions	options;
	/** 视图加载完成 加载图片类 */
	private		ImageLoader			imageLoader;
	
	/** 屏幕宽度 */
	private		int						widthWindow = 0;
	
	/** 是否已成功访问过网络 */
	public		boolean isNetworkTong = false;

    /** 获取视频列表的时候 排序的字段 */
    public String orderName = "total_count";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to its
		// container.
		view = inflater.inflate(R.layout.fragment_video_main, container, false);

		//加载图片配置
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.img_video_cover)		//设置图片下载期间显示的图片
					.showImageForEmptyUri(R.mipmap.img_video_cover)  //设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.mipmap.img_video_cover)	    //设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true)							//设置下载的图片是否缓存在内存中
					.cacheOnDisc(true)								//设置下载的图片是否缓存在SD卡中
				  	.bitmapConfig(Bitmap.Config.ARGB_8888) 
				  	.build();			//创建配置过得DisplayImageOption对象
		// The loader is a process-wide singleton; the display options built above are passed on
		// each displayImage call instead.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));

		// loadView looks everything up through view, so it must run after the inflate; widthWindow
		// is read later by convert, when rows are bound.
		loadView();		//加载界面

		//获取屏幕宽度
		this.widthWindow = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		return view;
	}

	// 加载视图显示
	public void loadView()
	{
		// 找到列表视图容器
		countentView = (PullToRefreshScrollView) view.findViewById(R.id.rl_video_view_content);
		// 找到直播间列表 GridView 视图
		gvVideoLive = (ScrollGridView) view.findViewById(R.id.video_gv_live_list);
		// 设置直播间列表数据
		dataLive = new ArrayList<Map<String, Object>>();
		// 创建直播间列表适配器
		commonAdapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataLive, R.layout.video_fragment_item) {
			@Override
			public void convert(ViewHolder helper, Map<String, Object> item, int position) {
				// 获取封面图片ImageView
				ImageView imageView = (ImageView) helper.getView(R.id.user_head_img);
				//设置封面图片高度为屏幕宽度的一半
				int width = (widthWindow - 3) / 2;
				// Worked example: a 1080 px wide screen gives (1080 - 3) / 2 = 538 px of cover
				// height in integer division.
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,width));

				// Each item must hold non-null status, video_status, created_at, img, title,
				// nickname and total_count values, since toString is called on each of them.
				String status = item.get("status").toString();// 视频状态
				String title = "直播";					//直播类型或直播时间
				// 直播状态
				String live_status = item.get("video_status").toString();
				// A video_status of 1 shows the live badge and keeps the title "直播". Otherwise the
				// badge is hidden, and a non-empty status other than 1 (for example "2") replaces
				// the title with the created_at date. Non-numeric text makes parseInt throw.
				if(live_status != null && !live_status.isEmpty() && Integer.parseInt(live_status) == 1){
					helper.getView(R.id.video_live_status).setVisibility(View.VISIBLE);
				}else{
					helper.getView(R.id.video_live_status).setVisibility(View.GONE);
					if (status != null) {
						String createTime = item.get("created_at").toString();
						if(!status.isEmpty() && Integer.parseInt(status) != 1){
							title = DateTimeUtils.getStandardDateToDay(createTime);		//直播时间
						}
					}
				}

				//加载封面图片
				imageLoader.displayImage("https://img.livestream.example/" + item.get("img").toString(), imageView, options);

				//直播类型或时间
				helper.setText(R.id.video_live_type,title);

				helper.setText(R.id.video_title_name, item.get("title").toString());		//视频名称

				helper.setText(R.id.tv_user_nikename, item.get("nickname").toString());		//直播人名
				// For example, a total_count of 25 is shown as "25人".
				helper.setText(R.id.tv_user_count, item.get("total_count").toString() + "人");		//直播间人数
			}
		};
		// The adapter wraps dataLive itself, so changes to that list appear after
		// notifyDataSetChanged.
		gvVideoLive.setAdapter(commonAdapter);

		// BOTH enables the header (pull-down) and the footer (pull-up). Proxy (false, true) labels
		// the footer and (true, false) labels the header.
		countentView.setMode(PullToRefreshBase.Mode.BOTH);
		countentView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		countentView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		countentView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

		countentView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		countentView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		countentView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

		countentView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Page 1 makes onSuccess clear the list, so a pull-down replaces the rows rather
				// than appending.
				loadVideoData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Asks for the page after the last one that loaded; page itself moves only when
				// the response parses.
				loadVideoData(page + 1);
			}
		});

		gvVideoLive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes dataLive directly because the grid's adapter is backed by
				// that same list.
				Map<String, Object> user = dataLive.get(position);
				if (user != null) {
					String live_status = user.get("video_status").toString();
					// The live case passes teacherId as an int and the other case passes it as a
					// String, so each receiving activity must read the extra with the matching
					// type.
					if(live_status != null && !live_status.isEmpty() && Integer.parseInt(live_status) == 1){
						Intent intent = new Intent(view.getContext(), VideoActivity.class);
						intent.putExtra("teacherId", Integer.parseInt(user.get("user_id").toString()));
						startActivity(intent);
					}else{
						//去直播间
						Intent intent = new Intent(view.getContext(), LiveActivity.class);
						intent.putExtra("teacherId", user.get("user_id").toString());
						startActivity(intent);
					}
				}
			}
		});

		loadTabClick();
	}

	/**
	 * Each tab sets orderName before calling loadVideoData(1), so the request carries the new sort
	 * field and starts from page 1. chooseTabClick then restyles the tabs from that same field.
	 */
	private void loadTabClick(){
		hotTab = (TextView)view.findViewById(R.id.tv_live_hot_tab);
		opinionTab = (TextView)view.findViewById(R.id.tv_live_view_tab);
		interactTab = (TextView)view.findViewById(R.id.tv_live_interact_tab);

		//菜单切换，点击事件
		hotTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(orderName != "total_count"){
                    orderName = "total_count";
                    loadVideoData(1);
                    chooseTabClick();
                }
            }
		});

		opinionTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderName != "opinion_count"){
                    orderName = "opinion_count";
                    loadVideoData(1);
					chooseTabClick();
                }
			}
		});

		interactTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderName != "comment_count"){
                    orderName = "comment_count";
                    loadVideoData(1);
                    chooseTabClick();
                }
			}
		});
	}

	/** 直播间 Tab 点击设置选中样式 */
	private void chooseTabClick(){
		// All three tabs are reset to white text with no background first, so only the case
		// matched below is highlighted; a value matching no case leaves every tab plain.
		this.hotTab.setTextColor(Color.parseColor("#ffffff"));
		this.hotTab.setBackgroundDrawable(null);

		this.opinionTab.setTextColor(Color.parseColor("#ffffff"));
		this.opinionTab.setBackgroundDrawable(null);

		this.interactTab.setTextColor(Color.parseColor("#ffffff"));
		this.interactTab.setBackgroundDrawable(null);

		switch(this.orderName){
			case "total_count" :		//热度榜
				this.hotTab.setTextColor(Color.parseColor("#f76408"));
				this.hotTab.setBackgroundResource(R.drawable.video_head_tab_h_sheape);
				break;
			case "opinion_count" :		//观点榜
				this.opinionTab.setTextColor(Color.parseColor("#f76408"));
				this.opinionTab.setBackgroundResource(R.drawable.video_head_tab_h_sheape);
				break;
			case "comment_count" :		//互动榜
				this.interactTab.setTextColor(Color.parseColor("#f76408"));
				this.interactTab.setBackgroundResource(R.drawable.video_head_tab_h_sheape);
				break;
		}
	}

	/**
	 * 加载直播间列表数据
	 * @param pageIndex 切换的页数
	 */
	public void loadVideoData(final int pageIndex) {
		RequestParams params = new RequestParams();
		// pageIndex is sent as requested; the field page changes only in onSuccess.
		params.put("page", pageIndex);
		// The page size is fixed at 10, and each pull-up adds at most that many rows.
		params.put("page_size", 10);		//默认获取 10条数据
		// orderName is read when the request is built, so a tab switch must assign it before
		// calling here.
		params.put("order_name", orderName);

		HttpClientHelper.get("https://mapi.livestream.example/live/list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {	//请求成功回调
				// 收起刷新框
				countentView.onRefreshComplete();
				// The body is decoded with the platform default charset before JSON parsing.
				String rdata = new String(bytes);
				try {
					JSONObject data = new JSONObject(rdata);
					// A status of 0 returns early: page, the list and isNetworkTong stay
					// unchanged, and the empty-data check below is skipped.
					if(data.getInt("status") == 0){
						return;
					}
					// The rows sit under data.lives and are turned into maps by HttpUtils.
					List<Map<String,Object>> list = HttpUtils.getDataForJson(data.getJSONObject("data").getString("lives"));
					// The page number is committed only after a parsed, non-zero status, so a
					// failed pull-up keeps the old page and the retry at 332 requests the failed
					// page again.
					page = pageIndex;
					// The list is cleared and notified before appending, so a refresh or tab
					// switch drops old rows even when lives yields null.
					if (page == 1) {
						dataLive.clear();
						commonAdapter.notifyDataSetChanged();
					}
					if (list != null) {
						dataLive.addAll(list);				//添加直播间列表数据显示
						if (dataLive.size() > 0) {
							commonAdapter.notifyDataSetChanged();
						}
					}
					//标识网络访问成功
					isNetworkTong = true;
				} catch (JSONException e) {
					// A parse error thrown before the page assignment leaves page as it was; in
					// both cases control falls through to the empty-data check.
					e.printStackTrace();
				}
				// Runs after both parsed and malformed bodies, but not after the status-0 return.
				loadItemNoView();	//判断是否显示 暂无数据 视图
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {	//请求错误回调
				// 收起刷新框
				countentView.onRefreshComplete();
				// A retry banner in the list area is used once any load has succeeded or when no
				// network view exists; otherwise the full network-failure view set up by
				// loadNetwork() reports the error.
				if(loadNetwork == null || isNetworkTong){
					// 获取显示列表的容器视图
					final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.fl_content_list);
					if(refreshDataView != null){
						// The previous banner is removed first, so repeated failures do not stack
						// banners in the layout.
						contentLayout.removeView(refreshDataView.layout);
					}
					// 显示提示用户刷新视图
					refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {
						@Override
						public void onRefreshData() {
							// The banner removes its own layout before retrying, so a second
							// failure builds a fresh one in the same place.
							contentLayout.removeView(layout);
							loadVideoData(pageIndex);
						}
					};
				}else{
					// Applies only while no load has succeeded and loadNetwork() has created the
					// failure view.
					loadNetwork.loadFailure();		//第一次，或者清除成功访问状态时执行
				}
			}
		});
	}

	/** 加载网络请求失败显示视图 */
	public void loadNetwork(){
		// 移除网络请求失败视图
		if(loadNetwork != null){
			// Any earlier failure view and retry banner are removed before a new view is built
			// over the fragment's content frame.
			loadNetwork.removeView();
		}

		// 移除刷新提示视图
		if(refreshDataView != null){
			refreshDataView.removeLayout();
		}

		// 显示网络请求失败视图
		loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout)view.findViewById(R.id.fl_home_content_view)) {
			@Override
			public void onLoadData() {
				// Retries the current page, which stays 1 until a load succeeds.
				loadVideoData(page);
			}

			@Override
			public void onSetView() {
			}

			@Override
			public void onBackClick() {
			}
		};
	}

	/** 判断是否显示 暂无数据 视图 */
	public void loadItemNoView() {
		// 移除网络请求失败视图
		if (loadNetwork != null) {
			// This is reached only after a response was handled, so the network-failure view is
			// always cleared here.
			loadNetwork.removeView();
		}

		if(dataLive.size() <= 0){
			// The first empty result only constructs the placeholder; onShowView is not called in
			// this branch.
			if (loadItemNoView == null) {
				final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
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
			} else {
				// onHideView removes the view and nulls the field, so the recursive call takes the
				// creation branch and the recursion stops after one level.
				loadItemNoView.onHideView();
				loadItemNoView();
			}
		}else{
			if(loadItemNoView != null){
				// With rows present, any placeholder is removed and its field cleared, so a later
				// empty result builds a new one.
				loadItemNoView.onHideView();
			}
		}
	}
}
