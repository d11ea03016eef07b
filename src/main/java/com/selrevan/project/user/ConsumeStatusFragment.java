/*
 * Shows a paged, pull-to-refresh list of the signed-in user's orders, filtered by a tab index
 * passed in the fragment arguments. initView sets up the adapter and refresh listener, then
 * loadNetwork installs a load-state overlay whose reload callback calls loadData. loadData builds
 * a token from stored user info and fetches one page of ten rows. On success it replaces or
 * appends rows in dataList, then loadItemNoView toggles an empty-list placeholder. The page field
 * holds the last page that loaded, and isNetworkTong records that a load has succeeded, which
 * decides which failure view appears.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeStatusFragment extends Fragment {
	private View view;
	
	private List<Map<String, Object>> dataList;
	private CommonAdapter adapter;
	private PullToRefreshListView listView;
	/**
	 * Last page index that loaded successfully; it starts at 1, so a pull-up before any load asks
	 * for page 2.
	 */
	private int page=1;
	
	/**
	 * Tab index read from the "index" argument and turned into the request's status filter in
	 * loadData.
	 */
	private int indexSel;
	public LoadItemNoView loadItemNoView;
	public LoadNetwork loadNetwork;
	public RefreshDataView refreshDataView;
	/**
	 * Set true after a successful page and never reset here; once true, failures show a
	 * RefreshDataView retry instead of loadNetwork.loadFailure().
	 */
	public boolean isNetworkTong=false;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.fragment_consume_status, null);

        initView();

        return view;
    }
    
    private void initView() {
    	
    	// Throws if no arguments bundle was set; a missing "index" key yields 0, which maps to
    	// status 0.
    	indexSel=getArguments().getInt("index");
    	
    	listView = (PullToRefreshListView) view.findViewById(R.id.fragment_consume_status_listView);
    	
    	dataList=new ArrayList<Map<String, Object>>();
    	adapter=new CommonAdapter<Map<String,Object>>(view.getContext(), dataList, R.layout.fragment_consume_status_list_item) {
    		// A single formatter is created per adapter and reused for every row.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			@Override
			public void convert(ViewHolder helper, Map<String, Object> item, int position) {
				String typeStr="";
				// item_type codes 1, 2, 3 and 20 each pick a prefix label; any other code leaves
				// the prefix empty, so the title is just the quoted item name.
				if (item.get("item_type").toString().equals("1"))
					typeStr="礼物";
				else if (item.get("item_type").toString().equals("2"))
					typeStr="红包";
				else if (item.get("item_type").toString().equals("3"))
					typeStr="上香";
				else if (item.get("item_type").toString().equals("20"))
					typeStr="投资内参";
				helper.setText(R.id.fragment_consume_status_list_item_title, typeStr+"\""+item.get("item_name").toString()+"\"");
				// created_at is treated as seconds and multiplied by 1000 for milliseconds, e.g.
				// 1500000000 becomes 1500000000000.
				helper.setText(R.id.fragment_consume_status_list_item_time, formatter.format(Long.parseLong(item.get("created_at").toString())*1000));
				helper.setText(R.id.fragment_consume_status_list_item_price, item.get("price").toString());
				String status="";
				// Status codes 30, 1, 10 and 20 each pick a label; any other code shows an empty
				// status.
				if (item.get("status").toString().equals("30"))
					status="已完成";
				else if (item.get("status").toString().equals("1"))
					status="已过期";
				else if (item.get("status").toString().equals("10"))
					status="失败";
				else if (item.get("status").toString().equals("20"))
					status="待支付";
				helper.setText(R.id.fragment_consume_status_list_item_status, status);
			}
		};
		listView.setAdapter(adapter);
		
		// BOTH enables pull-down, which reloads page 1, and pull-up, which asks for the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚上拉时，显示的提示
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        		loadData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// page only advances in onSuccess, so after a failed pull-up the next pull-up asks
				// for the same page number again.
				loadData((page+1));
			}
		});
		
		// Only creates the overlay; no request is sent directly from here.
		loadNetwork();
	}
   
    private void loadData(final int pageIndex) {
    	// If user info is absent or lacks these fields, the defaults below are still passed to
    	// createUserToken.
    	int userid=0;
    	String auth_key="";
		JSONObject uj=UserInfoUtils.getUserInfo(view.getContext(), "UserInfo");
		if (uj!=null) {
			try {
				userid=uj.getInt("user_id");
				auth_key=uj.getString("auth_key");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String token=UserInfoUtils.createUserToken(userid, auth_key);
		
		RequestParams params=new RequestParams();
		params.put("page", Integer.toString(pageIndex));
		params.put("page_size", "10");
		params.put("type", "1");
		params.put("token", token);
		// indexSel 0 sends status 0, 1 sends 4 and 3 sends 2; 2 and any other index fall to the
		// default 0.
		switch (indexSel) {
		case 0:
			params.put("status", 0);
			break;
		case 1:
			params.put("status", 4);
			break;
		case 3:
			params.put("status", 2);
			break;
		default:
			params.put("status", 0);
			break;
		}
		HttpClientHelper.get("https://mapi.shop.example/order", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int i, Header[] header, byte[] bb) {
				// Called first so the refresh spinner stops on every outcome, including parse
				// errors.
				listView.onRefreshComplete();
				
				String rdata = new String(bb);
				try {
					JSONObject jo = new JSONObject(rdata);
					// Only a status of 1 counts as success; any other value goes to onFailure with
					// a null throwable.
					int states = Integer.parseInt(jo.getString("status"));
					if (states == 1) {
						JSONObject data = new JSONObject(jo.getString("data"));
						List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("orders"));
						// Page 1 clears the list first, so pull-down replaces the rows while
						// higher pages append. E.g. after page 2, a pull-down clears the list and
						// refills it with up to 10 rows.
						page=pageIndex;
						if (page==1)
							dataList.clear();
						if (tmpList!=null) {
							dataList.addAll(tmpList);
						}
						adapter.notifyDataSetChanged();
						
						// Removes the loading overlay and shows or hides the empty placeholder
						// according to dataList's size.
						loadItemNoView();
        				isNetworkTong=true;
					} else {
						onFailure(i, header, bb, null);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					// Malformed JSON takes the same failure path as a non-1 status.
					onFailure(i, header, bb, e1);
				}
			}

			public void onFailure(int i, Header[] header, byte[] bb, Throwable throwable) {
				listView.onRefreshComplete();
				
				// Before any success, the failure is reported through the overlay. After one, any
				// earlier RefreshDataView is removed so only one retry view stays in the content
				// frame.
				if (loadNetwork != null &&!isNetworkTong) {// 网络没有连通的
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);

                    if (refreshDataView != null)
                    	contentLayout.removeView(refreshDataView.layout);

                    refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                        public void onRefreshData() {
                        	contentLayout.removeView(layout);
                        	// The retry repeats the page index that failed, not the stored page.
                        	loadData(pageIndex);
                        }
                    };
                }
			}
		});
	}
    
    public void loadNetwork() {
        // Removes the earlier overlay so repeated calls don't stack overlays in the frame.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(view.getContext(), (FrameLayout) view.findViewById(R.id.fl_home_content_view)) {
            public void onSetView() {
            }

            // Reloads the last successful page, which is 1 until a load succeeds.
            public void onLoadData() {
                // 重新加载数据
            	loadData(page);
            }

            @Override
            public void onBackClick() {
                // 返回按键
            }
        };
    }
    
    public void loadItemNoView() {
        // loadNetwork is set in initView before any refresh listener can call loadData, so it is
        // non-null by the time a response arrives.
        loadNetwork.removeView();
        if (dataList.size() <= 0) {
            // Builds the placeholder, whose show and hide callbacks add and remove viewItemNo in
            // the content frame.
            if (loadItemNoView == null) {
            	final FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.fl_home_content_view);
                loadItemNoView = new LoadItemNoView(view.getContext()) {
                    public void onShowView() {
                    	viewItemNo.setVisibility(View.VISIBLE);
                    	contentLayout.addView(viewItemNo);
                    }

                    public void onHideView() {
                    	contentLayout.removeView(viewItemNo);
                        // Clearing the field lets the next empty result build a fresh placeholder.
                        loadItemNoView = null;
                    }
                };
            } else {
                // Hiding nulls the field, so the recursive call takes the branch above and builds
                // a new placeholder; the recursion goes only one level deep.
                loadItemNoView.onHideView();
                loadItemNoView();
            }
        } else {
            // A non-empty list hides any placeholder left from an earlier empty result.
            if (loadItemNoView != null) {
            	loadItemNoView.onHideView();
            }
        }
    }
}
