/*
 * Overlays a network-state view on a given FrameLayout and switches it between a loading panel and
 * an error panel. Construction inflates and attaches the view. It then calls onLoadData when
 * HttpUtils reports a connection, or shows the error panel when it does not, and calls onSetView
 * last in both cases. removeView detaches the overlay once. loadFailure and loadingView re-inflate
 * it after removal, or just swap panels while it is still attached.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrevan.project.R;
import com.selrevan.project.utils.HttpUtils;

public abstract class LoadNetwork {
	private View view;
	public LinearLayout errorLayout;
	public LinearLayout loadingLayout;
	private Button	refreshBut;
	public LinearLayout backLayout;
	public ImageView imageView;
	private Context context;
	public FrameLayout frameLayout;
	public boolean isNetwork;
	public boolean isRemoveView = false;
	public boolean isBackBut = false;

	/**
	 * The abstract callbacks run inside this constructor, before subclass fields are initialized.
	 * The back controls stay hidden here because isBackBut is still false.
	 */
	public LoadNetwork(Context _context, FrameLayout _frameLayout) {
		context = _context;
		frameLayout = _frameLayout;
		loadView(true);
	}

	public LoadNetwork(Context _context, FrameLayout _frameLayout, boolean _isBackBut)
	{
		// Must be assigned before loadView, which reads it to decide whether the back controls are
		// shown and wired.
		isBackBut = _isBackBut;
		context = _context;
		frameLayout = _frameLayout;
		loadView(true);
	}

	// 获取view布局控件
	private void loadView(boolean isLoadView) {
		view = LayoutInflater.from(context).inflate(R.layout.load_network_view, null, false);
		errorLayout = (LinearLayout) view.findViewById(R.id.ll_network_view);
		loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading_view);
		refreshBut = (Button) view.findViewById(R.id.but_refresh_network);
		backLayout =  (LinearLayout) view.findViewById(R.id.ll_return_click_but);
		imageView =  (ImageView) view.findViewById(R.id.iv_network_img);
		frameLayout.addView(view);
		
		refreshBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh button stores the current connection in isNetwork but calls
				// onLoadData either way, leaving the subclass to decide what to do when offline.
				loadingLayout.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				isNetwork = HttpUtils.IsNetAvailable(view.getContext());
				onLoadData();
			}
		});
		
		if(isBackBut){
			backLayout.setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_return_img).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackClick();
				}
			});
			view.findViewById(R.id.tv_return_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackClick();
				}
			});
		}else{
			backLayout.setVisibility(View.GONE);
		}
		
		if(getNetwork()){
			isNetwork = true;
			onLoadData();
		}else{
			isNetwork = false;
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
		isRemoveView = false;
		onSetView();
	}
	
	/**
	 * 删除view
	 */
	public void removeView(){
		// The flag makes repeat calls do nothing, and tells loadFailure and loadingView that the
		// view must be re-inflated.
		if(!isRemoveView){
			isRemoveView = true;
			frameLayout.removeView(view);
		}
	}
	
	/**
	 * 重新加载失败界面
	 */
	public void loadFailure(){
		// After removeView, the overlay is rebuilt by loadView, so the panel then shown follows a
		// fresh connection check rather than forcing the error panel.
		if(isRemoveView){
			loadView(false);
		}else{
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * 重新加载加载中界面
	 */
	public void loadingView(){
		if(isRemoveView){
			loadView(false);
		}else{
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取网络状态
	 */
	public boolean getNetwork() {
		return HttpUtils.IsNetAvailable(context);
	}

	/**
	 * 重新加载数据
	 */
	public abstract void onLoadData();

	public abstract void onBackClick();

	public abstract void onSetView();
	
}
