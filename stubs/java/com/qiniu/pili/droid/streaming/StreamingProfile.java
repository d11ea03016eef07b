/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's StreamingProfile: it only keeps the encoding settings and the
 * stream (the publish settings the project's server sends as JSON). */
package com.qiniu.pili.droid.streaming;

import org.json.JSONObject;

public class StreamingProfile {
	public enum ENCODING_ORIENTATION {
		PORT
	}

	public static class AudioProfile {
		final int sampleRate;
		final int bitrate;

		public AudioProfile(int sampleRate, int bitrate) {
			this.sampleRate = sampleRate;
			this.bitrate = bitrate;
		}
	}

	public static class VideoProfile {
		final int fps;
		final int bitrate;
		final int maxKeyFrameInterval;

		public VideoProfile(int fps, int bitrate, int maxKeyFrameInterval) {
			this.fps = fps;
			this.bitrate = bitrate;
			this.maxKeyFrameInterval = maxKeyFrameInterval;
		}
	}

	public static class AVProfile {
		final VideoProfile video;
		final AudioProfile audio;

		public AVProfile(VideoProfile video, AudioProfile audio) {
			this.video = video;
			this.audio = audio;
		}
	}

	public static class Stream {
		final JSONObject json;

		public Stream(JSONObject json) {
			this.json = json;
		}
	}

	private int videoQuality;
	private int audioQuality;
	private AVProfile avProfile;
	private ENCODING_ORIENTATION orientation = ENCODING_ORIENTATION.PORT;
	Stream stream;

	/**
	 * The quality presets, the AV profile and the orientation are only stored and never read. The
	 * SDK turns them into encoder bitrate and frame-rate settings.
	 */
	public StreamingProfile setVideoQuality(int quality) {
		videoQuality = quality;
		return this;
	}

	public StreamingProfile setAudioQuality(int quality) {
		audioQuality = quality;
		return this;
	}

	public StreamingProfile setAVProfile(AVProfile profile) {
		avProfile = profile;
		return this;
	}

	public StreamingProfile setEncodingOrientation(ENCODING_ORIENTATION encodingOrientation) {
		orientation = encodingOrientation;
		return this;
	}

	public StreamingProfile setStream(Stream s) {
		stream = s;
		return this;
	}
}
