/* Stand-in for the BeeCloud payment SDK's BeeCloud class: it only keeps the settings it is given. */
package cn.beecloud;

public class BeeCloud {
	static boolean sandbox;
	static String appId;
	static String appSecret;

	private BeeCloud() {
	}

	public static void setSandbox(boolean isSandbox) {
		sandbox = isSandbox;
	}

	public static void setAppIdAndSecret(String id, String secret) {
		appId = id;
		appSecret = secret;
	}
}
