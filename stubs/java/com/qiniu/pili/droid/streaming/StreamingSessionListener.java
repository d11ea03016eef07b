/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's StreamingSessionListener (the stand-in manager never needs to ask it). */
package com.qiniu.pili.droid.streaming;

import android.hardware.Camera;

import java.util.List;

public interface StreamingSessionListener {
	boolean onRecordAudioFailedHandled(int code);

	boolean onRestartStreamingHandled(int code);

	Camera.Size onPreviewSizeSelected(List<Camera.Size> list);
}
