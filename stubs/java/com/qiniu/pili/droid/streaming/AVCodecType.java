/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's AVCodecType: the encoder choice the project passes. */
package com.qiniu.pili.droid.streaming;

public enum AVCodecType {
	HW_VIDEO_WITH_HW_AUDIO_CODEC
}
