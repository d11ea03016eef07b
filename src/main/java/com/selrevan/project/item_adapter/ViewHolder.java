/*
 * Per-row holder for the generic adapters. The row is inflated once, the holder is stored in the
 * row's tag so a recycled row brings it back, and child views are cached by id. The setters look
 * views up through getView.
 */
package com.selrevan.project.item_adapter;

import android.content.Context;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用的ViewHolder：行视图只填充一次，控件按id缓存，holder挂在行视图的tag上。
 */
public class ViewHolder {
	private final SparseArray<View> mViews;
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.mViews = new SparseArray<View>();
		// Passing parent with attach = false lets the layout's own layout params apply without
		// adding the row to the list.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	/**
	 * 拿到一个ViewHolder对象：convertView为空时填充新行，否则取回它tag上的holder。
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// The tag must hold a ViewHolder, which holds for rows this class inflated.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 通过控件的Id获取控件，没有则加入mViews
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			// A missing id puts null in the cache, so later calls repeat the lookup.
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked; a wrong target type shows up as a ClassCastException where the
		// result is assigned, for example in setText.
		return (T) view;
	}

	/**
	 * 为TextView设置字符串
	 */
	public void setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
	}

	/**
	 * 为TextView设置富文本
	 */
	public void setSpannedText(int viewId, Spanned text) {
		TextView view = getView(viewId);
		view.setText(text);
	}

	/**
	 * 为ImageView设置图片资源
	 */
	public void setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
	}

	/**
	 * 设置整行的背景资源（颜色或图片）
	 */
	public void setBackground(int resId) {
		// Applies to the whole row view, not to a child found by id.
		mConvertView.setBackgroundResource(resId);
	}
}
