/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's CameraStreamingSetting: it only keeps what it is given. */
package com.qiniu.pili.droid.streaming;

public class CameraStreamingSetting {
	public enum PREVIEW_SIZE_LEVEL {
		MEDIUM
	}

	int cameraId;
	private boolean continuousFocus;
	private PREVIEW_SIZE_LEVEL previewSizeLevel = PREVIEW_SIZE_LEVEL.MEDIUM;

	public CameraStreamingSetting setCameraId(int id) {
		cameraId = id;
		return this;
	}

	public CameraStreamingSetting setContinuousFocusModeEnabled(boolean enabled) {
		continuousFocus = enabled;
		return this;
	}

	public CameraStreamingSetting setCameraPrvSizeLevel(PREVIEW_SIZE_LEVEL level) {
		previewSizeLevel = level;
		return this;
	}
}
