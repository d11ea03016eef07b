/*
 * Shows a paged, pull-to-refresh list of answerers, each row with a name, an answer count, a star
 * rating and a button that opens ComposeActivity to ask that person when a user id is stored.
 * Pull-down and the LoadNetwork overlay's onLoadData both request page 1, which replaces the list,
 * and pull-up requests the page after the last one that loaded. getData handles every network
 * result: it updates dataList and page, then notifies the adapter. Before any load has succeeded,
 * failures show LoadNetwork's failure view, and after that they show a RefreshDataView banner over
 * the list.
 */
package com.selrevan.project.questions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.user.ComposeActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherActivity extends MyAppCompatActivity {
	
	/**
	 * Backing list shared with the adapter; getData clears it for page 1 and appends other pages,
	 * so after successful loads it holds pages 1 through page.
	 */
	private ArrayList<Map<String,Object>> dataList;
	private CommonAdapter<Map<String,Object>> adapter;
	private ImageLoader imageLoader;
	private PullToRefreshListView listView;
	private DisplayImageOptions optionsHead;
	/**
	 * Last page that loaded with status 1; it changes only in onSuccess, so a failed pull-up asks
	 * for the same next page again.
	 */
	private int page = 1;
	/**
	 * 0 means no logged-in user, and the ask button checks this before opening ComposeActivity.
	 */
	private int userId = 0;
	public LoadNetwork loadNetwork;
	public RefreshDataView refreshDataView;
	// Set once data has been loaded successfully at least once
	private boolean isNetworkTong = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questions_teacher);
		loadUserInfo();
		// Avatar options: a stub image while loading and on failure, the launcher icon for an
		// empty URI, memory and disk caching, and rendering through Displayer.
		optionsHead = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.photo225)
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.photo225).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new Displayer(10)).build();
		imageLoader = ImageLoader.getInstance();
		findViewById(R.id.iv_teacher_back_but).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadView();
	}
	
	public void loadView() {
		listView = (PullToRefreshListView) findViewById(R.id.ptrlv_teacher_list);
		dataList = new ArrayList<>();
		adapter = new CommonAdapter<Map<String,Object>>(this, dataList, R.layout.ask_stock_teacher_item) {
			
			@Override
			public void convert(ViewHolder helper, final Map<String, Object> item, int position) {
				ImageView headImg = (ImageView) helper.getView(R.id.iv_teacher_head);
				helper.setText(R.id.tv_teacher_name, item.get("nickname").toString());
				helper.setText(R.id.tv_answer_count, item.get("counts").toString());
				TextView but = (TextView) helper.getView(R.id.ask_questions_but);
				but.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Without a stored user id only a toast appears; otherwise the row's
						// nickname goes into the compose title and its user_id is passed as
						// targetid.
						if (userId == 0) {
							showToast("请登录");
						} else {
							Intent intent = new Intent(TeacherActivity.this, ComposeActivity.class);
							intent.putExtra("title", "向「"+item.get("nickname").toString()+"」提问");
							intent.putExtra("targetid", item.get("user_id").toString());
							startActivity(intent);
						}
					}
				});
				LinearLayout layout = (LinearLayout) helper.getView(R.id.ll_score_layout);
				// Clears stars left from an earlier bind of this row, otherwise each rebind would
				// append five more.
				layout.removeAllViews();
				// The score string is floored, e.g. "3.7" gives 3: three filled stars, then two
				// empty ones; a non-numeric score throws NumberFormatException.
				addEvaluateView(layout, (int)Math.floor(Float.valueOf(item.get("score").toString())));
				imageLoader.displayImage("https://img.example/"+item.get("head_img").toString(), headImg, optionsHead);
			}
		};
		listView.setAdapter(adapter);
		// BOTH enables pull-down and pull-up; the (false, true) proxy labels the bottom loading
		// layout and (true, false) labels the top one.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getData(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Asks for the page after the last one loaded; page advances only once this
				// request succeeds.
				getData(page + 1);
			}
		});
		
		// Creates the loading overlay whose onLoadData fetches page 1.
		loadNetwork();
	}
	
	// Shows five stars, filled up to the given score
	private void addEvaluateView(LinearLayout layout, int score) {
		for (int i = 1; i <= 5; i++) {
			layout.addView(addImageView(score >= i));
		}
	}

	private ImageView addImageView(boolean isPraise) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(isPraise ? R.mipmap.ask_icon3
				: R.mipmap.ask_icon3_none);
		// 1.5 dp of horizontal padding on each side of every star, converted to pixels.
		imageView.setPadding(DisplayUtil.dip2px(this, 1.5f), 0,
				DisplayUtil.dip2px(this, 1.5f), 0);
		return imageView;
	}
	
	private void getData(final int indexPage) {
		RequestParams params = new RequestParams();
		// Pages are 1-based with 10 rows each.
		params.put("page", indexPage);
		params.put("page_size", 10);
		HttpClientHelper.get("https://api.example/live/duty-adviser",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						String data = new String(bytes);
						// Ends the pull indicator before parsing, so it stops even when parsing
						// fails.
						listView.onRefreshComplete();
						try {
							JSONObject jsonObject = new JSONObject(data);
							if (jsonObject.getInt("status") == 1) {
								ArrayList<Map<String, Object>> list = HttpUtils.getDataForArrayList(jsonObject.getString("data"));
								// E.g. a successful pull-up for page 3 sets page to 3; a page-1
								// result also drops the old rows, so a refresh replaces them
								// instead of appending duplicates.
								page = indexPage;
								if (page == 1) dataList.clear();
								// A null list keeps the current rows but still counts as a
								// successful load.
								if (list != null) {
									dataList.addAll(list);
								}
								adapter.notifyDataSetChanged();
								isNetworkTong = true;
							}
							// The overlay is removed whenever the JSON parses, even when status is
							// not 1.
							loadNetwork.removeView();
						} catch (JSONException e) {
							e.printStackTrace();
							loadFailureView();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes,
							Throwable throwable) {
						listView.onRefreshComplete();
						loadFailureView();
					}
				});
	}
	
	public void showToast(String content) {
		Toast toast = Toast.makeText(TeacherActivity.this, content,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * userId stays 0 when nothing is stored or user_id is missing; that JSONException is only
	 * logged.
	 */
	private void loadUserInfo() {
		try {
			JSONObject jsonObject = UserInfoUtils.getUserInfo(this, "UserInfo");
			if (jsonObject != null) {
				userId = jsonObject.getInt("user_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes any earlier overlay and refresh banner before creating a new LoadNetwork on the
	 * content frame, so repeated calls don't stack them.
	 */
	public void loadNetwork() {
		if (loadNetwork != null) loadNetwork.removeView();
		if (refreshDataView != null) refreshDataView.removeLayout();
		loadNetwork = new LoadNetwork(this,
				(FrameLayout) findViewById(R.id.fl_home_content_view)) {

			@Override
			public void onSetView() {
			}

			@Override
			public void onLoadData() {
				getData(1);
			}

			@Override
			public void onBackClick() {
			}
		};
	}
	
	/**
	 * Once a load has succeeded, the list keeps its rows and a RefreshDataView replaces any
	 * earlier banner on the content frame; its onRefreshData only removes its own layout and
	 * fetches nothing.
	 */
	private void loadFailureView() {
		if (loadNetwork != null && !isNetworkTong) {
			loadNetwork.loadFailure();
		} else {
			final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
			if (refreshDataView != null) contentLayout.removeView(refreshDataView.layout);
			refreshDataView = new RefreshDataView(this, contentLayout, 0) {

				@Override
				public void onRefreshData() {
					contentLayout.removeView(layout);
				}
			};
		}
	}
}
