/* Stand-in for the UniversalVideoView library's UniversalMediaController: a bar along the bottom with a back button,
 * the title, a play/pause button and a fullscreen button, driving the UniversalVideoView it is attached to. */
package com.universalvideoview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The stub's bar has no seek bar, time labels or loading indicator and stays visible all the time,
 * unlike the library's controller, which hides itself after a timeout.
 */
public class UniversalMediaController extends FrameLayout {
	private final TextView backButton;
	private final TextView titleView;
	private final TextView playButton;
	private final TextView scaleButton;
	private UniversalVideoView videoView;

	public UniversalMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0x80000000);
		backButton = button(context, "返回");
		titleView = button(context, "");
		playButton = button(context, "播放");
		scaleButton = button(context, "全屏");
		bar.addView(backButton);
		bar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		bar.addView(playButton);
		bar.addView(scaleButton);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null) {
					videoView.finishActivity();
				}
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView == null || !isEnabled()) {
					return;
				}
				if (videoView.isPlaying()) {
					videoView.pause();
				} else {
					videoView.start();
				}
			}
		});
		scaleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null && isEnabled()) {
					videoView.setFullscreen(!videoView.isFullscreen());
				}
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	void attach(UniversalVideoView view) {
		videoView = view;
		update();
	}

	void update() {
		if (videoView != null) {
			playButton.setText(videoView.isPlaying() ? "暂停" : "播放");
			scaleButton.setText(videoView.isFullscreen() ? "退出全屏" : "全屏");
		}
	}

	private static TextView button(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setSingleLine(true);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		return view;
	}
}
