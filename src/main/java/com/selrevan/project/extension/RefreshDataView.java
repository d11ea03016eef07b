/*
 * Adds a tappable 30-unit-high banner with a network-failure message to a FrameLayout or
 * LinearLayout, and calls onRefreshData when it is tapped. Each constructor stores only the
 * container it receives, so just one of frameLayout and linearLayout is non-null. removeLayout
 * relies on that to detach the banner from the right parent. The four newLayout overloads build
 * the same banner and differ only in container type and whether an index is used.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.widget.DisplayUtil;

/**
 * 
 * 绑定容器，添加刷新数据功能操作
 *
 */
public abstract class RefreshDataView {
	public LinearLayout layout;
	private Context context;
	public FrameLayout frameLayout;
	public LinearLayout linearLayout;

	/**
	 * 容器为帧布局
	 */
	public RefreshDataView(Context _context, FrameLayout _frameLayout){
		// The banner is built and attached immediately. No abstract method runs during
		// construction, so onRefreshData is reached only through a tap.
		context = _context;
		frameLayout = _frameLayout;
		newLayout(frameLayout);
	}
	
	/**
	 * 容器为帧布局
	 * @param _index 插入位置
	 */
	public RefreshDataView(Context _context, FrameLayout _frameLayout,int _index){
		context = _context;
		frameLayout = _frameLayout;
		newLayout(frameLayout,_index);
	}
	
	/**
	 * 容器为线性布局
	 */
	public RefreshDataView(Context _context, LinearLayout _linearLayout){
		context = _context;
		linearLayout = _linearLayout;
		newLayout(linearLayout);
	}
	
	/**
	 * 容器为线性布局
	 * @param _index 插入位置
	 */
	public RefreshDataView(Context _context, LinearLayout _linearLayout,int _index){
		context = _context;
		linearLayout = _linearLayout;
		newLayout(linearLayout,_index);
	}
	
	/**
	 * 动态添加布局
	 */
	private void newLayout(FrameLayout _frameLayout) {
		// The banner is a horizontal LinearLayout holding one centered TextView with the message
		// (network connection failed, please retry later) in 15 sp text. The whole banner, not
		// just the text, receives the click.
		layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 30));
		layout.setLayoutParams(params);
		layout.setBackgroundResource(R.color.font_f4ede8);
		layout.setGravity(Gravity.CENTER);
		TextView textView = new TextView(context);
		textView.setText("网络连接失败,请稍后重试");
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#f76408"));
		layout.addView(textView);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefreshData();
			}
		});
		_frameLayout.addView(layout);
	}
	
	/**
	 * 动态添加布局
	 * 
	 * @param _index 插入位置
	 */
	private void newLayout(FrameLayout _frameLayout,int _index) {
		layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 30));
		layout.setLayoutParams(params);
		layout.setBackgroundResource(R.color.font_f4ede8);
		layout.setGravity(Gravity.CENTER);
		TextView textView = new TextView(context);
		textView.setText("网络连接失败,请稍后重试");
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#f76408"));
		layout.addView(textView);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefreshData();
			}
		});
		// Inserts at _index among the frame's children. A FrameLayout draws later children on top,
		// and an index of -1 appends.
		_frameLayout.addView(layout,_index);
	}
	
	/**
	 * 动态添加布局
	 */
	private void newLayout(LinearLayout _linearLayout) {
		layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 30));
		layout.setLayoutParams(params);
		layout.setBackgroundResource(R.color.font_f4ede8);
		layout.setGravity(Gravity.CENTER);
		TextView textView = new TextView(context);
		textView.setText("网络连接失败,请稍后重试");
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#f76408"));
		layout.addView(textView);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefreshData();
			}
		});
		// Appended after the container's existing children, so in a vertical LinearLayout the
		// banner sits at the bottom.
		_linearLayout.addView(layout);
	}
	
	/**
	 * 动态添加布局
	 * 
	 * @param _index 插入位置
	 */
	private void newLayout(LinearLayout _linearLayout,int _index) {
		layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 30));
		layout.setLayoutParams(params);
		layout.setBackgroundResource(R.color.font_f4ede8);
		layout.setGravity(Gravity.CENTER);
		TextView textView = new TextView(context);
		textView.setText("网络连接失败,请稍后重试");
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#f76408"));
		layout.addView(textView);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefreshData();
			}
		});
		// Inserted at _index, so with an index of 0 the banner is placed above the other children
		// of a vertical layout.
		_linearLayout.addView(layout,_index);
	}
	
	/**
	 * 移除布局
	 */
	public void removeLayout(){
		// Only the container given to the constructor is non-null, so one branch does the work.
		// layout is kept, and a repeat call finds no matching child to remove.
		if(layout!=null){
			if(frameLayout!=null){
				frameLayout.removeView(layout);
			}
			if(linearLayout!=null){
				linearLayout.removeView(layout);
			}
		}
	}

	/**
	 * Invoked from the banner's click listener, on the UI thread.
	 */
	public abstract void onRefreshData();

}
