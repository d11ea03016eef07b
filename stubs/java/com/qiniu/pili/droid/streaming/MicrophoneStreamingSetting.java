/* Stand-in for the Qiniu PLDroidMediaStreaming SDK's MicrophoneStreamingSetting: it only keeps what it is given. */
package com.qiniu.pili.droid.streaming;

public class MicrophoneStreamingSetting {
	private boolean bluetoothSCOEnabled;

	public MicrophoneStreamingSetting setBluetoothSCOEnabled(boolean enabled) {
		bluetoothSCOEnabled = enabled;
		return this;
	}
}
