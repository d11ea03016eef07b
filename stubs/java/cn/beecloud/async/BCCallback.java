/* Stand-in for the BeeCloud payment SDK's BCCallback: receives the answer to a pay request. */
package cn.beecloud.async;

public interface BCCallback {
	void done(BCResult result);
}
