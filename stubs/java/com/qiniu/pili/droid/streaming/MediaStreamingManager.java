/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's MediaStreamingManager: no camera is opened and nothing is
 * pushed. It reports the states the SDK would, on the main thread through a Handler: resume() gives PREPARING then
 * READY; startStreaming() (when ready and a stream is set) gives CONNECTING then STREAMING; stopStreaming() and
 * pause() while streaming give SHUTDOWN. The GLSurfaceView gets no renderer, so its surface callbacks are unhooked. */
package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

public class MediaStreamingManager {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private StreamingStateChangedListener stateListener;
	private StreamingSessionListener sessionListener;
	private CameraStreamingSetting cameraSetting;
	private StreamingProfile profile;
	private boolean prepared;
	private boolean ready;
	private boolean streaming;
	private boolean lightOn;

	public MediaStreamingManager(Context context, AspectFrameLayout layout, GLSurfaceView view, AVCodecType codecType) {
		if (view != null) {
			// A GLSurfaceView without a renderer fails when its surface appears.
			view.getHolder().removeCallback(view);
		}
	}

	public boolean prepare(CameraStreamingSetting camera, MicrophoneStreamingSetting microphone, StreamingProfile streamingProfile) {
		cameraSetting = camera;
		profile = streamingProfile;
		prepared = true;
		return true;
	}

	public void setStreamingStateListener(StreamingStateChangedListener listener) {
		stateListener = listener;
	}

	public void setStreamingSessionListener(StreamingSessionListener listener) {
		sessionListener = listener;
	}

	public void setStreamingProfile(StreamingProfile streamingProfile) {
		profile = streamingProfile;
	}

	public boolean resume() {
		if (!prepared || ready) {
			return false;
		}
		ready = true;
		report(StreamingState.PREPARING);
		report(StreamingState.READY);
		return true;
	}

	public void pause() {
		ready = false;
		lightOn = false;
		stop();
	}

	public boolean startStreaming() {
		if (!ready || streaming || profile == null || profile.stream == null || profile.stream.json == null) {
			return false;
		}
		streaming = true;
		report(StreamingState.CONNECTING);
		report(StreamingState.STREAMING);
		return true;
	}

	public boolean stopStreaming() {
		return stop();
	}

	public boolean turnLightOn() {
		lightOn = ready;
		return lightOn;
	}

	public boolean turnLightOff() {
		lightOn = false;
		return true;
	}

	public boolean switchCamera() {
		if (cameraSetting != null) {
			cameraSetting.cameraId = cameraSetting.cameraId == 0 ? 1 : 0;
		}
		return true;
	}

	public void destroy() {
		stop();
		ready = false;
		prepared = false;
		stateListener = null;
		sessionListener = null;
		handler.removeCallbacksAndMessages(null);
	}

	private boolean stop() {
		if (!streaming) {
			return false;
		}
		streaming = false;
		report(StreamingState.SHUTDOWN);
		return true;
	}

	private void report(final StreamingState state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null) {
					stateListener.onStateChanged(state, null);
				}
			}
		});
	}
}
