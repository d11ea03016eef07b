/*
 * Shows the signed-in user's draft articles in a pull-to-refresh list, five per request, and opens
 * the editor for a tapped draft. onCreateView builds the list and adapter and then creates the
 * network loader, whose load callback calls loadDraftsArticleData with the current page. Each
 * successful response replaces dataList (page 1) or extends it (later pages), then loadItemNoView
 * swaps the loading overlay for an empty-state view when no rows are listed. Failures go to the
 * loader's failure state or to a retry overlay that re-requests the same page. The page field,
 * dataList and the overlays in the shared content frame are the state these paths share.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadItemNoView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.ParcelableMap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 草稿箱
 */
public class DraftsArticleFragment extends Fragment {
	private View view;
	private LinearLayout contentNetwork;
	private RelativeLayout backgrounLayout;
	private PullToRefreshListView listView;
	/**
	 * Backing list the adapter renders; it is cleared only when a page-1 response succeeds, and
	 * otherwise only appended to.
	 */
	private List<Map<String, Object>> dataList;
	private CommonAdapter adapter;
	private View noDataView;
	private DisplayImageOptions options;
	/**
	 * Current retry overlay in the content frame; each failure removes the previous one before
	 * creating a new one, so only one is attached.
	 */
	public RefreshDataView refreshDataView;
	public LoadNetwork loadNetwork;
	public LoadItemNoView loadItemNoView;
	/**
	 * Last page the server confirmed. A pull-up asks for page + 1, so after a failed request the
	 * same next page is asked for again: with page at 2, a failed load of 3 leaves page at 2.
	 */
	private int page = 1;
	/**
	 * While false and a loader exists, request failures show the loader's failure state; when
	 * true, they show a retry overlay instead.
	 */
	public boolean isNetworkTong = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the content frame fl_home_content_view inside it hosts the
		// loading, empty-state and retry overlays.
		view = View.inflate(getActivity(), R.layout.fragment_drafts_article,
				null);
		// Uses a placeholder while loading and on failure, and the launcher icon when the URI is
		// empty; decoded images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.neican_photo)
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.neican_photo).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		// initView must run first, because it creates dataList and the adapter that the loader's
		// first response fills.
		initView();
		loadNetwork();
		return view;
	}

	/**
	 * Replaces any existing loader overlay with a new one on the content frame. Its onLoadData
	 * hook requests the current page, which is 1 on first creation.
	 */
	public void loadNetwork() {
		if (loadNetwork != null)
			loadNetwork.removeView();
		loadNetwork = new LoadNetwork(view.getContext(),
				(FrameLayout) view.findViewById(R.id.fl_home_content_view)) {

			@Override
			public void onSetView() {

			}

			@Override
			public void onLoadData() {
				loadDraftsArticleData(page);

			}

			@Override
			public void onBackClick() {

			}

		};
	}

	/**
	 * Called after each successful response. It removes the loading overlay, then shows an
	 * empty-state view when dataList has no rows, or hides it when rows exist. It relies on
	 * loadNetwork having been created in onCreateView.
	 */
	public void loadItemNoView() {
		loadNetwork.removeView();
		if (dataList.size() <= 0) {
			if (loadItemNoView == null) {
				final FrameLayout contentLayout = (FrameLayout) view
						.findViewById(R.id.fl_home_content_view);
				loadItemNoView = new LoadItemNoView(view.getContext()) {

					@Override
					public void onShowView() {
						viewItemNo.setVisibility(View.VISIBLE);
						contentLayout.addView(viewItemNo);
					}

					@Override
					public void onHideView() {
						contentLayout.removeView(viewItemNo);
						// Clearing the field lets the next empty result build a fresh view; the
						// else branch below depends on this to end its recursion.
						loadItemNoView = null;
					}

				};
			} else {
				// An existing empty view is removed and the method is re-entered. Because
				// onHideView nulled the field, the second call takes the creation branch and
				// builds a new view.
				loadItemNoView.onHideView();
				loadItemNoView();
			}
		} else {
			if (loadItemNoView != null)
				loadItemNoView.onHideView();
		}
	}

	/**
	 * 设置view
	 */
	private void initView() {
		// 草稿列表
		listView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_drafts_article_listView);
		dataList = new ArrayList<Map<String, Object>>();
		adapter = new CommonAdapter<Map<String, Object>>(view.getContext(),
				dataList, R.layout.fragment_drafts_article_list_item) {
			// Fills one row. The item must hold user_name, created_at, title, summary, head_img
			// and permissions, since toString is called on each value. created_at is epoch
			// seconds, which getStandardDate turns into a relative age.
			@Override
			public void convert(ViewHolder helper, Map<String, Object> item,
					int position) {
				// 昵称
				helper.setText(
						R.id.fragment_drafts_article_list_item_nickname, item
								.get("user_name").toString());
				// 时间
				helper.setText(R.id.fragment_drafts_article_list_item_time,
						getStandardDate(item.get("created_at").toString()));

				// 标题
				String title = item.get("title").toString();
				// Strips anything shaped like an HTML tag, so "<b>Draft</b>" shows as "Draft".
				title = title.replaceAll("<[^>]+>", "");
				helper.setText(R.id.fragment_drafts_article_list_item_title,
						title);

				// 摘要
				String summary = item.get("summary").toString();
				// Beyond tags, the summary also drops &nbsp; entities and every plain space, so
				// "<p>a&nbsp;b c</p>" becomes "abc".
				summary = summary.replaceAll("<[^>]+>", "");
				summary = summary.replace("&nbsp;", "");
				summary = summary.replace(" ", "");
				helper.setText(R.id.fragment_drafts_article_list_item_summary,
						summary);

				// 头像
				ImageView photo_img = (ImageView) helper
						.getView(R.id.fragment_drafts_article_list_item_head);
				String photoStr = item.get("head_img").toString();
				// head_img is a path appended to a fixed image host.
				ImageLoader.getInstance().displayImage(
						"https://images.example/" + photoStr, photo_img, options);

				// A permissions value of "0" is labelled public; any other value is labelled
				// private.
				if (item.get("permissions").toString().equals("0"))
					helper.setText(
							R.id.fragment_drafts_article_list_item_status, "公开");
				else
					helper.setText(
							R.id.fragment_drafts_article_list_item_status, "私密");
			}
		};
		listView.setAdapter(adapter);
		// BOTH enables pull-down and pull-up. The first label set below configures the end
		// (pull-up) loading layout and the second configures the start (pull-down) one.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多...");

		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"松开刷新...");

		// Pull-down requests page 1, which clears the list once the reply succeeds; pull-up asks
		// for one past the last confirmed page.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadDraftsArticleData(1);// 下拉刷新
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadDraftsArticleData(page + 1);// 向下加载
			}
		});

		// listview点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list counts a header row before the data, so the row at position 1 is
				// dataList index 0.
				Map<String, Object> map = dataList.get(position - 1);
				Intent intent = new Intent(view.getContext(),
						CreateNewActivity.class);
				// Only these five fields go to CreateNewActivity, wrapped in a ParcelableMap under
				// the key "map"; each must be present in the row's data.
				ParcelableMap myMap = new ParcelableMap();
				myMap.map = new HashMap<String, Object>();
				myMap.map.put("article_id", map.get("article_id").toString());
				myMap.map.put("title", map.get("title").toString());
				myMap.map.put("permissions", map.get("permissions").toString());
				myMap.map.put("type", map.get("type").toString());
				myMap.map.put("label", map.get("label").toString());
				intent.putExtra("map", myMap);
				startActivity(intent);
			}
		});
	}

	/**
	 * 请求草稿文章
	 * 
	 * @param pageIndex
	 */
	private void loadDraftsArticleData(final int pageIndex) {

		// If stored user info is missing or a field can't be read, userid stays 0 and the key
		// stays empty; the token is still built and the request still sent.
		int userid = 0;
		String auth_key = "";
		JSONObject userInfo = UserInfoUtils.getUserInfo(view.getContext(),
				"UserInfo");
		if (userInfo != null)
			try {
				userid = userInfo.getInt("user_id");
				auth_key = userInfo.getString("auth_key");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// 创建token
		String token = UserInfoUtils.createUserToken(userid, auth_key);

		RequestParams params = new RequestParams();
		params.put("token", token);
		// Requests the given page, five items at a time, with status 0.
		params.put("status", "0");
		params.put("page", Integer.toString(pageIndex));
		params.put("page_size", "5");
		HttpClientHelper.get("https://api.example/article/my-creates", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bytes) {
						// The refresh spinner is stopped first, so it ends whatever the outcome.
						listView.onRefreshComplete();
						String rdata = new String(bytes);
						try {
							JSONObject jo = new JSONObject(rdata);
							int states = Integer.parseInt(jo
									.getString("status"));
							// Any status other than 1 is routed through onFailure, so the user
							// sees the same failure UI as for a network error; a JSON parse error
							// below does the same.
							if (states == 1) {
								JSONObject data = new JSONObject(
										jo.getString("data"));
								// page is committed only once the status is a success.
								page = pageIndex;
								if (page == 1)
									dataList.clear();// 首次加载，清空列表
								List<Map<String, Object>> tmpList = HttpUtils
										.getDataForJson(data
												.getString("articles"));
								// A null list from the parser leaves the rows unchanged, but
								// loadItemNoView still runs, so an empty first page shows the
								// empty-state view.
								if (tmpList != null) {
									dataList.addAll(tmpList);// 放入listView适配器中
									adapter.notifyDataSetChanged();
								}
								loadItemNoView();
							} else
								onFailure(statusCode, headers, bytes, null);
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(statusCode, headers, bytes, e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] bytes, Throwable throwable) {
						listView.onRefreshComplete();
						// While isNetworkTong is false, the loader's own failure view is used;
						// otherwise a retry overlay is shown.
						if (loadNetwork != null && !isNetworkTong)
							loadNetwork.loadFailure();
						else {
							final FrameLayout contentLayout = (FrameLayout) view
									.findViewById(R.id.fl_home_content_view);
							// Any earlier retry overlay is removed, so repeated failures do not
							// stack views.
							if (refreshDataView != null)
								contentLayout
										.removeView(refreshDataView.layout);
							refreshDataView = new RefreshDataView(
									view.getContext(), contentLayout) {

								@Override
								public void onRefreshData() {
									// Retrying removes this overlay and re-requests the same
									// pageIndex, so a failed pull-up retries the same next page.
									contentLayout.removeView(layout);
									loadDraftsArticleData(pageIndex);
								}

							};
						}
					}
				});
	}

	/**
	 * Turns epoch seconds into a relative age: seconds, minutes, hours or days, followed by the
	 * "ago" suffix. It returns "just now" for up to one second, and a month-day time for anything
	 * older than 31 days. Example: 90 s ago gives mill 90, minute ceil(1.5)=2, hour 1, day 1. The
	 * day and hour tests fail, minute - 1 is 1, so the result is 2 minutes ago.
	 */
	public static String getStandardDate(String timeStr) {

		StringBuffer sb = new StringBuffer();

		long t = Long.parseLong(timeStr);
		long time = System.currentTimeMillis() - (t * 1000);
		// All four divide by a float and round up.
		long mill = (long) Math.ceil(time / 1000f);// 秒前
		long minute = (long) Math.ceil(time / 60 / 1000f);// 分钟前
		long hour = (long) Math.ceil(time / 60 / 60 / 1000f);// 小时
		long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000f);// 天前

		// day is rounded up, so day - 1 > 30 means more than 31 days have passed; such dates get
		// no "ago" suffix.
		if (day - 1 > 30) {
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
			sb.append(formatter.format(Long.parseLong(timeStr) * 1000l));
		} else {
			if (day - 1 > 0) {
				sb.append(day + "天");
			} else {
				if (hour - 1 > 0) {
					// When more than 23 hours have passed, hour rounds up to 24 while day is still
					// 1, so one day is shown instead of 24 hours. The minute and second branches
					// cap at 60 the same way.
					if (hour >= 24) {
						sb.append("1天");
					} else {
						sb.append(hour + "小时");
					}
				} else {
					if (minute - 1 > 0) {
						if (minute == 60) {
							sb.append("1小时");
						} else {
							sb.append(minute + "分钟");
						}
					} else {
						if (mill - 1 > 0) {
							if (mill == 60) {
								sb.append("1分钟");
							} else {
								sb.append(mill + "秒");
							}
						} else {
							// mill is 0 or 1 here, so up to one second reads as "just now".
							sb.append("刚刚");
						}
					}
				}
			}
		}
		if (!sb.toString().equals("刚刚") && day - 1 <= 30) {
			sb.append("前");
		}
		return sb.toString();
	}
}
