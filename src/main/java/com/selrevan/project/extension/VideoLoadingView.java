/*
 * Shows a loading indicator that cycles three mipmap frames once a second, and can switch to a
 * text-and-button state when loading fails. A single Handler and Runnable drive the cycle. The
 * isOpenRunnable flag decides whether each tick advances and reposts or stops, and every stop path
 * also removes pending posts. Pressing the button returns to the cycling state and asks the
 * registered listener to reload.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;

public class VideoLoadingView extends LinearLayout {

	private View view;
	LayoutInflater mInflater;
	private TextView textLoading;
	private Button butLoading;
	private ImageView imgLoading;
	private Runnable runnable;
	private Handler handler;
	/**
	 * Checked on each tick; clearing it stops the cycle even if a post is already queued.
	 */
	private boolean isOpenRunnable=false;
	/**
	 * Frame now shown, from 1 to 3, matching the first image set in initView.
	 */
	private int imgCount=1;
	public IRefreshListener refreshListener;
	public interface IRefreshListener{
		public void onRefreshVideo();
	}
	
	public void setOnRefreshVideo(IRefreshListener _refreshListener){
		refreshListener = _refreshListener;
	}

	public VideoLoadingView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		initView();
	}

	public VideoLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		initView();
	}

	public VideoLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mInflater = LayoutInflater.from(context);
		initView();
	}
	
	private void initView() {
		view = mInflater.inflate(R.layout.video_loading_view_layout, this,false);
		textLoading = (TextView)view.findViewById(R.id.tv_video_loading_text);
		butLoading = (Button)view.findViewById(R.id.b_video_loading_but);
		imgLoading=(ImageView)view.findViewById(R.id.iv_video_loading_img);
		textLoading.setVisibility(View.GONE);
		butLoading.setVisibility(View.GONE);
		imgLoading.setImageResource(R.mipmap.loading_icon1);
		imgLoading.setVisibility(View.VISIBLE);
		addView(view);
		// Starting here means the handler exists from construction on, which the hide, remove and
		// network methods rely on when they call removeCallbacks.
		isOpenRunnable=true;
		addRunnable();
		butLoading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadimg();
				// The listener is called without a null check, so setOnRefreshVideo must be called
				// before the button can be pressed.
				refreshListener.onRefreshVideo();
			}
		});
	}
	
	public void setLoadingTitle(String loadingstr) {
		textLoading.setText(loadingstr);
	}
	
	/**
	 * Error state: shows the message and the retry button and stops the frame cycle.
	 */
	public void loadingNetwork(){
		textLoading.setVisibility(View.VISIBLE);
		butLoading.setVisibility(View.VISIBLE);
		imgLoading.setVisibility(View.GONE);
		isOpenRunnable=false;
		handler.removeCallbacks(runnable);
	}
	
	public void shouLoadimg(){
		loadimg();
		this.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadimg(){
		isOpenRunnable=false;
		handler.removeCallbacks(runnable);
		this.setVisibility(View.GONE);
	}
	
	public void removeLoadimg(){
		isOpenRunnable=false;
		handler.removeCallbacks(runnable);
		this.removeAllViews();
	}
	
	private void loadimg(){
		textLoading.setVisibility(View.GONE);
		butLoading.setVisibility(View.GONE);
		imgLoading.setVisibility(View.VISIBLE);
		isOpenRunnable=true;
		addRunnable();
	}
	
	public void stopRunnable(){
		if(handler!=null){
			isOpenRunnable=false;
			handler.removeCallbacks(runnable);
		}
	}
	
	public void startRunnable(){
		isOpenRunnable=true;
		addRunnable();
	}
	
	private void addRunnable(){
		if(handler==null){
		handler=new Handler();
		}
		if(runnable==null){
		runnable=new Runnable() {
			@Override
			public void run() {
				if(isOpenRunnable){
					handler.removeCallbacks(runnable);
					// Advances 1 to 2 to 3 and back to 1; for example, at frame 3 it shows
					// loading_icon1 and resets imgCount to 1.
					switch (imgCount) {
					case 1:
						imgLoading.setImageResource(R.mipmap.loading_icon2);
						imgCount=2;
						break;
					case 2:
						imgLoading.setImageResource(R.mipmap.loading_icon3);
						imgCount=3;
						break;
					case 3:
						imgLoading.setImageResource(R.mipmap.loading_icon1);
						imgCount=1;
						break;
					default:
						break;
					}
					handler.postDelayed(runnable, 1000);
				}else{
					handler.removeCallbacks(runnable);
				}
			}
		};
		}
		// The first tick comes one second after starting, so the current frame stays on screen for
		// that second.
		handler.postDelayed(runnable, 1000);
	}
}
