/* Stand-in for the UniversalVideoView library's UniversalVideoView (with the two extra callback hooks the project's
 * copy had: onFinishActivity and showVideoPicture): a black view that decodes nothing. It keeps the path, a
 * playing flag and a position that runs while "playing" and that seekTo sets; start/pause report onStart/onPause
 * (with no MediaPlayer, so null), a new path reports showVideoPicture, and setFullscreen reports onScaleChange. The
 * controller's back button reports onFinishActivity. Completion is never reported. */
package com.universalvideoview;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class UniversalVideoView extends FrameLayout {
	public interface VideoViewCallback {
		void onScaleChange(boolean isFullscreen);

		void onPause(MediaPlayer mediaPlayer);

		void onStart(MediaPlayer mediaPlayer);

		void onBufferingStart(MediaPlayer mediaPlayer);

		void onBufferingEnd(MediaPlayer mediaPlayer);

		void onFinishActivity();

		void showVideoPicture();
	}

	private UniversalMediaController controller;
	private VideoViewCallback callback;
	private MediaPlayer.OnCompletionListener completionListener;
	private String path;
	private boolean playing;
	private boolean fullscreen;
	private long position;
	private long playingSince;

	public UniversalVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	public void setMediaController(UniversalMediaController mediaController) {
		controller = mediaController;
		if (controller != null) {
			controller.attach(this);
		}
	}

	public void setVideoViewCallback(VideoViewCallback videoViewCallback) {
		callback = videoViewCallback;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setVideoPath(String videoPath) {
		playing = false;
		position = 0;
		path = videoPath;
		if (controller != null) {
			controller.update();
		}
		if (callback != null) {
			callback.showVideoPicture();
		}
	}

	public void start() {
		if (playing || path == null || path.isEmpty()) {
			return;
		}
		playing = true;
		playingSince = SystemClock.uptimeMillis();
		if (controller != null) {
			controller.update();
		}
		if (callback != null) {
			callback.onStart(null);
		}
	}

	public void pause() {
		if (!playing) {
			return;
		}
		position = getCurrentPosition();
		playing = false;
		if (controller != null) {
			controller.update();
		}
		if (callback != null) {
			callback.onPause(null);
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public int getCurrentPosition() {
		long now = playing ? position + SystemClock.uptimeMillis() - playingSince : position;
		return (int) now;
	}

	public void seekTo(int msec) {
		position = msec;
		playingSince = SystemClock.uptimeMillis();
		if (controller != null) {
			controller.update();
		}
	}

	public void setFullscreen(boolean isFullscreen) {
		fullscreen = isFullscreen;
		if (controller != null) {
			controller.update();
		}
		if (callback != null) {
			callback.onScaleChange(isFullscreen);
		}
	}

	boolean isFullscreen() {
		return fullscreen;
	}

	void finishActivity() {
		if (callback != null) {
			callback.onFinishActivity();
		}
	}
}
