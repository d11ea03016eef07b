/*
 * Shows a market screen: three index quotes, six hot-sector entries and a paged ranking list, each
 * fetched over HTTP and written into views of one inflated layout. onCreateView inflates the
 * layout, wires the search and more buttons, and creates a LoadNetwork overlay whose onLoadData
 * callback calls loadData, which starts five independent asynchronous requests. Each success sets
 * isNetworkTong and removes the overlay. Each failure shows the overlay's failure state while
 * isNetworkTong is false, and otherwise puts an inline RefreshDataView retry bar in place of the
 * previous one. The ranking ListView sits inside a pull-to-refresh scroll view, so its height is
 * recomputed after each page is added.
 */
package com.selrevan.project.stock;

import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketFrament extends Fragment{
	private View view;
	
	/**
	 * Overlay placed in fl_home_content_view and replaced on each loadNetwork() call; every
	 * success handler calls removeView on it, so it must exist before any request completes.
	 */
	public LoadNetwork loadNetwork;
	
	private LinearLayout contentNetwork;
	private LinearLayout contentView;
	/**
	 * Inline retry bar currently attached to ll_market_content_view; it is kept so the next
	 * failure can remove it before adding a new one.
	 */
	public RefreshDataView refreshDataView;
	
	private PullToRefreshScrollView scrollView;//刷新控件
	private ListView myList;
	/**
	 * Backing rows for the ranking adapter; each map comes from HttpUtils.getDataForJson and is
	 * read by the keys name, code, trade, changepercent and symbol.
	 */
	private ArrayList<Map<String,Object>> dataList;
	private CommonAdapter<Map<String,Object>> adapter;//涨幅榜
	
	/**
	 * Formats with at least one integer digit and exactly two decimals, e.g. 3.14159 gives "3.14"
	 * and 0.5 gives "0.50".
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");	
	/**
	 * Last ranking page that loaded successfully; it is set only in the success handler, so a
	 * failed pull-up leaves it unchanged and the next pull-up asks for the same page again.
	 */
	private int page=1;//页数
	private int pageSize = 10;
	private boolean isLoad=true;
	
	/**
	 * Becomes true once any request succeeds and is not reset in this class; it decides whether a
	 * later failure shows the full overlay or the inline retry bar.
	 */
	public boolean isNetworkTong = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the view field is used by every later findViewById and by the
		// HTTP callbacks, so those callbacks rely on onCreateView having run.
		view=View.inflate(getActivity(),R.layout.stock_market_frament,null);
		
		LinearLayout ll_stock_my_search_but=(LinearLayout)view.findViewById(R.id.ll_stock_my_search_but);
		ll_stock_my_search_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**搜索*/
				Intent intent=new Intent(view.getContext(),StockSearchActivity.class);
				startActivity(intent);
			}
		});
		
		ImageView iv_stock_float_more_but=(ImageView)view.findViewById(R.id.iv_stock_float_more_but);
		iv_stock_float_more_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**更多交易板块*/
				Intent intent=new Intent(view.getContext(),StockFloatActivity.class);
				startActivity(intent);
			}
		});
		
		/**加载网络*/
		loadNetwork();
		// No request is started directly in this method; fetching goes through the overlay's
		// onLoadData callback created in loadNetwork().
		return view;
	}
	/**
	 * 加载数据
	 */
	private void loadData(){
		/**--上证综指--*/
		loadShangZhengData();
		
		/**--深证综指:**/
		loadShenZhengData();
		
		/**--创业板:**/
		loadChuangYeData();
		
		/** -- 加载近期热点:**/
		loadHotCodeData();
		
		/** -- 加载涨幅榜**/
		loadRankingList();
	}
	/**刷新数据*/
	public void refreshData(){
		// loadRankingList reads page, so resetting it first makes the ranking request ask for page
		// 1, whose success clears dataList instead of appending.
		page=1;
		// Runs every section again, including loadRankingList, which rebuilds dataList and the
		// adapter and re-registers the scroll and list listeners.
		loadData();
	}
	
	/**加载网络*/
	public void loadNetwork(){
		// Removes the previous overlay so repeated calls do not stack overlays in the same frame.
		if(loadNetwork != null) {
			loadNetwork.removeView();
		}
		loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
			
			@Override
			public void onSetView() {
				
				
			}
			
			@Override
			public void onLoadData() {
				// The overlay's load action, and its retry if its failure state offers one, goes
				// through this callback into the full loadData sequence.
				loadData();
				
			}
			@Override
			public void onBackClick() {

				
			}
		};
	}
		
	/**
	 * 请求上证综指数据
	 */
	private void loadShangZhengData() {
        RequestParams params = new RequestParams();
        // The response body holds a quoted, comma-separated quote line; loadDiscView extracts it
        // via analysisMarket and fills the shangzheng views.
        HttpClientHelper.get("http://hq.sinajs.cn/list=s_sh000001", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            	String jsonString=new String(bytes);
            	//------加载上证综指--------
            	loadDiscView(R.id.tv_stock_market_shangzheng_img, R.id.tv_stock_market_shangzheng_point, R.id.tv_stock_market_shangzheng_countent,jsonString);
                // Any one success marks the network as reachable and dismisses the overlay; the
                // first of the five requests to succeed does this.
                isNetworkTong = true;
                loadNetwork.removeView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            	// failureView chooses between the overlay failure state and the inline retry bar
            	// based on isNetworkTong.
            	failureView();
            }
        });
	}
	
	/**
	 * 请求深圳综指数据
	 */
	private void loadShenZhengData() {
        RequestParams params = new RequestParams();
        // Same flow as loadShangZhengData, but the quote line fills the shenzheng views.
        HttpClientHelper.get("http://hq.sinajs.cn/list=s_sz399001", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            	String jsonString=new String(bytes);
            	//------加载深圳综指--------
            	loadDiscView(R.id.tv_stock_market_shenzheng_img, R.id.tv_stock_market_shenzheng_point, R.id.tv_stock_market_shenzheng_countent,jsonString);
                isNetworkTong = true;
                loadNetwork.removeView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            	failureView();
            }
        });
		
	}
	
	/**
	 * 请求创业板数据
	 */
	private void loadChuangYeData() {
        RequestParams params = new RequestParams();
        // Same flow as the other index requests, but the quote line fills the chuangye views.
        HttpClientHelper.get("http://hq.sinajs.cn/list=s_sz399006", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            	String jsonString=new String(bytes);
            	//------加载创业板--------
            	loadDiscView(R.id.tv_stock_market_chuangye_img, R.id.tv_stock_market_chuangye_point, R.id.tv_stock_market_chuangye_content,jsonString);
                isNetworkTong = true;
                loadNetwork.removeView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            	failureView();
            }
        });
		
	}
		
	/**
	 * 请求 近期热点股票数据
	 */
	private void loadHotCodeData() {
        RequestParams params = new RequestParams();
        HttpClientHelper.get("http://vip.stock.finance.sina.com.cn/q/view/newSinaHy.php?qq-pf-to=pcqq.c2c", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            	try {
					// The body is decoded as GBK before the brace extraction; if that charset were
					// unsupported, nothing is filled, the overlay stays and isNetworkTong is
					// unchanged.
					String jsonString=new String(bytes,"GBK");
					parsingHotStock(jsonString);
                    isNetworkTong = true;
                    loadNetwork.removeView();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            	failureView();
            }
        });
		
	}
	
	/**
	 * 加载涨幅榜内容
	 */
	private void loadRankingList() {
		// Configured again on every loadRankingList call, so refreshing replaces the listener
		// rather than adding another.
		scrollView=(PullToRefreshScrollView) view.findViewById(R.id.csv_market_view);
		/******刷新设置***********/
		scrollView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (false, true) proxy is the end (pull-up) loading layout, used for loading the next
		// page.
		scrollView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚拉动时，显示的提示
		scrollView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
		scrollView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 拉到一定距离时，显示的提示
		
		// The (true, false) proxy is the start (pull-down) loading layout, used for a full
		// refresh.
		scrollView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
		scrollView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示
		
		/**设置下拉刷新监听*/
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-down reloads all sections from ranking page 1.
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Asks for the next page; page itself advances only when that request succeeds.
				loadRankingData(page + 1);
			}
		});
		/*************************/
		
		/** 创建dataList的数据源 */
		myList=(ListView) view.findViewById(R.id.lv_stock_market_gains);
		myList.setFocusable(false);
		
		dataList = new ArrayList<>();
		// Each row shows name and code, the trade value as the price, and changepercent with a
		// sign and color: 9.987 shows "+9.99%" in font_d94332, while -1.2 shows "-1.20%" and 0
		// shows "0.00%" in font_22ac38.
		adapter = new CommonAdapter<Map<String, Object>>(view.getContext(), dataList,R.layout.recommend_home_stock_item) {
			/** 格式化（保留2位小数） */
			DecimalFormat df = new DecimalFormat("######0.00");
			@Override
			public void convert(ViewHolder helper, Map<String, Object> item,
					int position) {
				
				
				/** 设置个股简称 */
				helper.setText(R.id.r_stock_item_codename,item.get("name").toString());
				
				/** 设置个股代码 */
				helper.setText(R.id.r_stock_item_code,item.get("code").toString());
				
				/** 设置现价 和 涨跌 */
				double open = Double.parseDouble(item.get("trade").toString());
				double changepercent = Double.parseDouble(item.get("changepercent").toString());
				
				
				TextView range=(TextView) helper.getView(R.id.r_stock_item_range);
				/** 设置现价 */
				helper.setText(R.id.r_stock_item_price,df.format(open));
				
				// Fragment.getResources throws when the fragment is not attached, so the colored
				// change text is skipped when it is detached, while name, code and price are still
				// set.
				if(isAdded()){
					/** 设置涨跌幅 */
					if(changepercent>0){
						range.setTextColor(getResources().getColor(R.color.font_d94332));
						range.setText("+" + df.format(changepercent) + "%");
					}else{
						range.setTextColor(getResources().getColor(R.color.font_22ac38));
						range.setText(df.format(changepercent) + "%");
					}
				}
			}
		};
		// 为Listview添加适配器
		myList.setAdapter(adapter);
		
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Opens the detail screen with the row's symbol value, not the code value shown in
				// the row.
				Map<String,Object> item= dataList.get(position);
				if(item!=null){
					Intent intent=new Intent(view.getContext(),StockDetailedActivity.class);
					intent.putExtra("code", item.get("symbol").toString());
					startActivity(intent);
				}
			}
		});
		/** 载入涨幅榜数据 */
		loadRankingData(page);
	}
	
	/**请求失败*/
	private void failureView(){
		// Before any success the overlay shows its failure state; after one, the overlay is
		// already gone, so an inline bar is shown instead, and its retry reloads all sections.
		if(loadNetwork != null && !isNetworkTong) {
			loadNetwork.loadFailure();
		} else {
			final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_market_content_view);
			if(refreshDataView != null) {
				contentLayout.removeView(refreshDataView.layout);
			}
			refreshDataView = new RefreshDataView(view.getContext(), contentLayout, 0) {
				@Override
				public void onRefreshData() {
					contentLayout.removeView(layout);
					refreshData();
				}
			};
		}
	}
	/**
	 * 加载涨幅榜数据
	 * @param pageIndex 页数
	 */
	private void loadRankingData(final int pageIndex) {
		RequestParams params = new RequestParams();
		// page and num select the window of rows; the other fixed parameters ask the server to
		// sort by changepercent.
		params.put("page", pageIndex);
		params.put("num", pageSize);
		params.put("sort", "changepercent");
		params.put("asc", "0");
		params.put("node", "hs_a");
		params.put("symbol", "");
		params.put("_s_r_a", "sort");
		params.put("qq-pf-to", "pcqq.c2c");
		HttpClientHelper.get("http://vip.stock.finance.sina.com.cn/quotes_service/api/json_v2.php/Market_Center.getHQNodeData", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				// Stops the pull animation first; the failure handler does the same, so the
				// spinner ends either way.
				scrollView.onRefreshComplete();
				// Commits the page number only on success, which the page == 1 check below and
				// later pull-ups rely on.
				page=pageIndex;
				try {
					String jsonString=new String(bytes,"GBK");
					/**加载涨跌幅数据回调*/
					if(page == 1) {
						// Page 1 replaces the rows and later pages append; e.g. a refresh then two
						// pull-ups give 10, 20, then 30 rows when each page returns 10.
						dataList.clear();
					}
					List<Map<String, Object>>data=HttpUtils.getDataForJson(jsonString);
					if(data!=null){
						dataList.addAll(data);
						adapter.notifyDataSetChanged();
						// The list sits inside a scroll view, so its height is set to fit every
						// row after each change.
						setListViewHeightBasedOnChildren(myList);
					}
					isNetworkTong = true;
					loadNetwork.removeView();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				scrollView.onRefreshComplete();
				// Same choice as failureView, but this retry bar repeats only this page request
				// instead of reloading every section.
				if(loadNetwork != null && !isNetworkTong) {
					loadNetwork.loadFailure();
				} else {
					final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_market_content_view);
					if(refreshDataView != null) {
						contentLayout.removeView(refreshDataView.layout);
					}
					refreshDataView = new RefreshDataView(MarketFrament.this.view.getContext(), contentLayout, 0) {
						@Override
						public void onRefreshData() {
							contentLayout.removeView(layout);
							loadRankingData(pageIndex);
						}
					};
				}
			}
		});
	}

	/**动态计算listview高度*/
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的adapter
		@SuppressWarnings("unchecked")
		CommonAdapter<Map<String, Object>> listAdapter = (CommonAdapter<Map<String, Object>>) listView.getAdapter();
		// Height is the sum of each row measured with unspecified size plus dividers between rows;
		// e.g. 10 rows of 120px with a 2px divider give 1200 + 9*2 = 1218.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Math.max keeps the divider term at zero for an empty list, so the height becomes 0
		// rather than negative.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));//listView.getDividerHeight()获取子项间分隔符占用的高度 params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	
		
	/**
	 ***************解析热点股票*****************************************************
	 */
	private void parsingHotStock(String content){
		// The braced JSON object is pulled out of the page, its values become strings in
		// key-iteration order, and the first six fill the six hot slots; fewer than six values
		// leaves all slots untouched.
		String dataStr = regularJson(content);
		if(dataStr != null) {
			List<String> list = getDataJson(dataStr);
			if(list != null && list.size() >= 6) {
				loadHotItem(R.id.tv_stock_market_title1,R.id.tv_stock_market_floating1,R.id.tv_stock_market_code_name1,R.id.tv_stock_market_content1,list.get(0));
				loadHotItem(R.id.tv_stock_market_title2,R.id.tv_stock_market_floating2,R.id.tv_stock_market_code_name2,R.id.tv_stock_market_content2,list.get(1));
				loadHotItem(R.id.tv_stock_market_title3,R.id.tv_stock_market_floating3,R.id.tv_stock_market_code_name3,R.id.tv_stock_market_content3,list.get(2));
				loadHotItem(R.id.tv_stock_market_title4,R.id.tv_stock_market_floating4,R.id.tv_stock_market_code_name4,R.id.tv_stock_market_content4,list.get(3));
				loadHotItem(R.id.tv_stock_market_title5,R.id.tv_stock_market_floating5,R.id.tv_stock_market_code_name5,R.id.tv_stock_market_content5,list.get(4));
				loadHotItem(R.id.tv_stock_market_title6,R.id.tv_stock_market_floating6,R.id.tv_stock_market_code_name6,R.id.tv_stock_market_content6,list.get(5));
			}
		}
	}
	/**
	 * 正则解析代码
	 */
	private String regularJson(String content) {
		// Greedy and line-bound: it spans from the first "{" to the last "}" on one line, braces
		// included, e.g. var x={"a":"1"}; gives {"a":"1"}.
		Pattern pattern = Pattern.compile("\\{(.*)\\}");
		Matcher matcher = pattern.matcher(content);
		String nameCode=null;
		if(matcher.find()){
			nameCode=matcher.group(0);
		}
		return nameCode;
	}
	/**
	 * 解析数据
	 */
	public static List<String> getDataJson(String data) {
		// Returns one string per key in model.keys() order, or null when the text is not a JSON
		// object.
		List<String> list = new ArrayList<>();
		try {
			JSONObject model = new JSONObject(data);
			if (model != null) {
				Iterator<String> keyIter = model.keys();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					String value = model.get(key).toString();
					list.add(value);
				}
			}else {
				list=null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list=null;
		}
		return list;
	}
	
	/**载入近期热点*/
	private void loadHotItem(int titleId,int roselimitId,int codenameId,int pointId,String content){
		// Null or empty content leaves the slot unchanged.
		if(content==null || content.isEmpty()){
			return;
		}
		// Each value is a comma-separated record; fields 1 and 12 give the title and code name, 11
		// and 9 the point and ratio figures, and 5 the change shown in the colored view, so at
		// least 13 fields are needed.
		String [] datas=content.split(",");
		if(datas.length>0){
			TextView roselimit=(TextView)view.findViewById(roselimitId);
			double  rose=Double.parseDouble(datas[5]);
			double  point=Double.parseDouble(datas[11]);
			double  ratio=Double.parseDouble(datas[9]);
			
			((TextView)view.findViewById(titleId)).setText(datas[1].toString());
			((TextView)view.findViewById(codenameId)).setText(datas[12].toString());
			((TextView)view.findViewById(pointId)).setText((point>0?"+":"")+df.format(point)+"  "+(ratio>0?"+":"")+df.format(ratio)+"%");
			
			// The colored change text needs getResources, which requires the fragment to be
			// attached; it shows no "+" sign, only the color differs, e.g. 2.5 shows "2.50%" in
			// font_d94332.
			if(isAdded()){
			/**设置涨跌幅*/
				if(rose>0){
					roselimit.setTextColor(getResources().getColor(R.color.font_d94332));
	            }else{
	            	roselimit.setTextColor(getResources().getColor(R.color.font_22ac38));
				}
	            roselimit.setText(df.format(rose)+"%");
			}
		}
	}
	
	
	/**
	 * 显示大盘信息
	 * @param content
	 */
	private void loadDiscView(int stateId,int pointId,int countentId,String content){
		// A null result from analysisMarket means no quoted quote line was found, and the views
		// keep their previous values.
		Map<String,String> data=analysisMarket(content);
		if(data==null){
			return;
		}
		ImageView  stateImg=(ImageView)view.findViewById(stateId);
		TextView   point=(TextView)view.findViewById(pointId);
		TextView   countent=(TextView)view.findViewById(countentId);
		
		double amplitude = Double.parseDouble(data.get("amplitude"));//涨跌点数
		double ratioDouble = Double.parseDouble(data.get("ratio"));//涨跌百分比
		double pointDouble = Double.parseDouble(data.get("points"));//点数
		if(isAdded()){
			// A positive amplitude picks icon2 and font_d94332 with explicit "+" signs, e.g.
			// amplitude 15.2 and ratio 0.5 show "+15.20 +0.50%".
			if(amplitude>0){//为正
				stateImg.setImageResource(R.mipmap.stock_market_icon2);
				point.setTextColor(getResources().getColor(R.color.font_d94332));
				point.setText(df.format(pointDouble));
				countent.setText("+"+df.format(amplitude)+" +"+df.format(ratioDouble)+"%");
			}else{
				stateImg.setImageResource(R.mipmap.stock_market_icon);
				point.setTextColor(getResources().getColor(R.color.font_22ac38));
				// Otherwise the other icon and font_22ac38 are used, any minus sign is stripped
				// from the point value, and the change keeps its own sign, e.g. -12.3 and -0.41
				// show "-12.30 -0.41%".
				point.setText(df.format(pointDouble).replace("-", ""));
				countent.setText(df.format(amplitude)+" "+df.format(ratioDouble)+"%");
			}
		}
	}
	
	/**
	 * 大盘解析状态
	 */
	private Map<String,String> analysisMarket(String content){
		Map<String,String>data=new HashMap<>();
		/**解析数据*/
		String value =regularCode(content);
        if(value==null || value.isEmpty()){
        	return null;
        }
        String [] datas=value.split(",");
        if(datas.length>0){
        	data.put("name",datas[0]);
        	data.put("points",datas[1]);
        	data.put("amplitude",datas[2]);
        	data.put("ratio",datas[3]);
        }else{
        	data=null;
        }
		return data;
	}
	
	/**
	 * 正则解析代码
	 */
	private String regularCode(String content) {
		// Matches a double quote, one or more non-whitespace characters and a double quote,
		// greedily, then drops the quotes; e.g. x="A,1.0,2.0,3.0"; gives A,1.0,2.0,3.0, while
		// quoted text containing a space does not match as a whole.
		Pattern pattern = Pattern.compile("\\\"\\S{1,}\\\"");
		Matcher matcher = pattern.matcher(content);
		String nameCode=null;
		if(matcher.find()){
			nameCode=matcher.group(0).replace("\"", "");
		}
		return nameCode;
	}
	
	
}
