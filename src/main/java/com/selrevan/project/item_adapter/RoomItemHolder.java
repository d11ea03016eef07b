/*
 * ViewHolder for live-room message rows. Each row is inflated once, carries its holder in its tag,
 * and caches looked-up child views by id.
 */
package com.selrevan.project.item_adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 直播间消息行的ViewHolder（RoomItemAdapter使用），行视图只填充一次，控件按id缓存。
 */
public class RoomItemHolder {
	private final SparseArray<View> mViews;
	private View mConvertView;

	private RoomItemHolder(Context context, ViewGroup parent, int layoutId) {
		this.mViews = new SparseArray<View>();
		// Inflates without attaching; the list adds the returned row itself.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	public static RoomItemHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A null convertView means a fresh row is needed; otherwise the holder stored in its tag
		// is reused.
		if (convertView == null) {
			return new RoomItemHolder(context, parent, layoutId);
		}
		return (RoomItemHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 通过控件的Id获取控件
	 */
	public View getView(int viewId) {
		// Looks the view up once per row and then serves it from the SparseArray.
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	/**
	 * The id must belong to a TextView, or the cast fails.
	 */
	public void setText(int viewId, String text) {
		((TextView) getView(viewId)).setText(text);
	}
}
