/* Stand-in for the Qiniu PLDroidPlayer SDK's PLVideoView: a black view that decodes nothing. On start() it checks
 * the path it was given and answers on the main thread: an empty path gives onError(-2) and an unusable one
 * (unknown scheme, or a local file that is not there) onError(-5); otherwise the stream counts as prepared and
 * playing, reported as onInfo(3 = rendering started) and onBufferingUpdate(100). rtmp/http/https URLs are not
 * fetched. */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.File;

public class PLVideoView extends FrameLayout {
	public static final int ASPECT_RATIO_16_9 = 3;

	private static final int ERROR_INVALID_PATH = -2;
	private static final int ERROR_IO = -5;
	private static final int INFO_RENDERING_START = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PLMediaPlayer player;
	private PLMediaPlayer.OnInfoListener infoListener;
	/**
	 * This stub stores the completion, seek-complete and video-size listeners but never calls
	 * them. The SDK calls them at the end of a stream, after a seek and when the video's size is
	 * known.
	 */
	private PLMediaPlayer.OnCompletionListener completionListener;
	private PLMediaPlayer.OnBufferingUpdateListener bufferingListener;
	private PLMediaPlayer.OnSeekCompleteListener seekCompleteListener;
	private PLMediaPlayer.OnVideoSizeChangedListener sizeListener;
	private PLMediaPlayer.OnErrorListener errorListener;
	private AVOptions options;
	private int aspectRatio;
	private String path;
	private boolean prepared;
	private boolean playing;
	private Runnable pending;

	public PLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		player = new PLMediaPlayer(context);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * The options are kept but never read, so they change nothing in start(). The SDK's view
	 * applies them to its player.
	 */
	public void setAVOptions(AVOptions avOptions) {
		options = avOptions;
	}

	/**
	 * The ratio is only stored in this stub, and nothing reads it back. The SDK's view resizes the
	 * picture to the chosen ratio.
	 */
	public void setDisplayAspectRatio(int ratio) {
		aspectRatio = ratio;
	}

	public void setOnInfoListener(PLMediaPlayer.OnInfoListener l) {
		infoListener = l;
	}

	public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener l) {
		seekCompleteListener = l;
	}

	public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener l) {
		sizeListener = l;
	}

	public void setOnErrorListener(PLMediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	public void setVideoPath(String videoPath) {
		cancelPending();
		path = videoPath;
		prepared = false;
		playing = false;
	}

	public void start() {
		if (playing || pending != null) {
			return;
		}
		final boolean resuming = prepared;
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				if (!resuming) {
					int error = check(path);
					if (error != 0) {
						if (errorListener != null) {
							errorListener.onError(player, error);
						}
						return;
					}
					prepared = true;
				}
				playing = true;
				if (infoListener != null) {
					infoListener.onInfo(player, INFO_RENDERING_START, 0);
				}
				if (bufferingListener != null) {
					bufferingListener.onBufferingUpdate(player, 100);
				}
			}
		};
		handler.post(pending);
	}

	public void pause() {
		cancelPending();
		playing = false;
	}

	public void stopPlayback() {
		cancelPending();
		prepared = false;
		playing = false;
	}

	private void cancelPending() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}

	private static int check(String videoPath) {
		if (videoPath == null || videoPath.trim().isEmpty()) {
			return ERROR_INVALID_PATH;
		}
		if (videoPath.startsWith("/")) {
			return new File(videoPath).isFile() ? 0 : ERROR_IO;
		}
		Uri uri = Uri.parse(videoPath.trim());
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		if (scheme.equals("file")) {
			return uri.getPath() != null && new File(uri.getPath()).isFile() ? 0 : ERROR_IO;
		}
		if ((scheme.equals("rtmp") || scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null && !uri.getHost().isEmpty()) {
			return 0;
		}
		return ERROR_IO;
	}
}
