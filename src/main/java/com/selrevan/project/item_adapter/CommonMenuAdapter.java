/*
 * Base adapter for swipe-menu lists whose rows are string maps. The same layout is used for every
 * row, while each row's view type comes from its "type" value. The menu creator can read that type
 * to choose which menu the row gets.
 */
package com.selrevan.project.item_adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 侧滑菜单列表（SwipeMenuListView）用的Adapter。每行的视图类型取自该行的"type"，
 * 菜单创建时通过SwipeMenu.getViewType()拿到它：1为私信用户行，0为系统行。
 */
public abstract class CommonMenuAdapter extends BaseAdapter {
	protected Context mContext;
	protected List<Map<String, String>> mDatas;
	protected final int mItemLayoutId;
	/**
	 * Returned as the view type count; the list uses the type as an index, so each row's type must
	 * fall in [0, viewTypeCount).
	 */
	private int viewTypeCount;

	/**
	 * viewTypeCount必须大于所有行"type"的最大值。
	 */
	public CommonMenuAdapter(Context context, List<Map<String, String>> mDatas, int itemLayoutId, int viewTypeCount) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
		this.viewTypeCount = viewTypeCount;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Parsed from the row's map on every call. A missing or non-numeric "type" throws
		// NumberFormatException.
		return Integer.parseInt(mDatas.get(position).get("type"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All view types share one layout, so the type only affects recycling and menu choice.
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		convert(viewHolder, getItem(position), position);
		return viewHolder.getConvertView();
	}

	public abstract void convert(ViewHolder helper, Map<String, String> item, int position);
}
