/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's StreamingStateChangedListener. */
package com.qiniu.pili.droid.streaming;

public interface StreamingStateChangedListener {
	void onStateChanged(StreamingState state, Object extra);
}
