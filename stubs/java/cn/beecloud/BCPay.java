/* Stand-in for the BeeCloud payment SDK's BCPay: no payment channel exists in this build, so every pay request
 * answers FAIL (the bill stays unpaid), on the main thread through a Handler. It never answers SUCCESS; only code in
 * this package (a test's subclass, set as the package-private instance) can answer otherwise. */
package cn.beecloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;

import java.util.Map;

public class BCPay {
	static BCPay instance;
	static String wechatAppId;

	private final Handler handler = new Handler(Looper.getMainLooper());

	BCPay() {
	}

	public static void initWechatPay(Context context, String wxAppId) {
		wechatAppId = wxAppId;
	}

	public static synchronized BCPay getInstance(Context context) {
		if (instance == null) {
			instance = new BCPay();
		}
		return instance;
	}

	public void reqWXPaymentAsync(String billTitle, int billTotalFee, String billNum, Map<String, String> optional, final BCCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.done(new BCPayResult("FAIL"));
				}
			}
		});
	}

	public void reqAliPaymentAsync(String billTitle, int billTotalFee, String billNum, Map<String, String> optional, BCCallback callback) {
		reqWXPaymentAsync(billTitle, billTotalFee, billNum, optional, callback);
	}
}
