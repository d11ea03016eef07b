/* Stand-in for the Qiniu PLDroidPlayer SDK's PLMediaPlayer: the listener types the player view reports through
 * (the stand-in decodes nothing). */
package com.pili.pldroid.player;

import android.content.Context;

public class PLMediaPlayer {
	public interface OnInfoListener {
		boolean onInfo(PLMediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(PLMediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(PLMediaPlayer mp, int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(PLMediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
	}

	public interface OnErrorListener {
		boolean onError(PLMediaPlayer mp, int errorCode);
	}

	public PLMediaPlayer(Context context) {
	}
}
