/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's StreamingState: the states reported to a StreamingStateChangedListener. */
package com.qiniu.pili.droid.streaming;

public enum StreamingState {
	PREPARING,
	READY,
	CONNECTING,
	STREAMING,
	SHUTDOWN,
	IOERROR,
	OPEN_CAMERA_FAIL,
	DISCONNECTED
}
