package cn.beecloud;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;

import java.util.Map;
import java.util.function.Consumer;

/** Test-only BCPay that answers SUCCESS, after handing the bill number to onPaid (the payment notice a server gets). */
public class PaidBCPay extends BCPay {
	private final Consumer<String> onPaid;

	private PaidBCPay(Consumer<String> onPaid) {
		this.onPaid = onPaid;
	}

	public static void install(Consumer<String> onPaid) {
		instance = new PaidBCPay(onPaid);
	}

	public static void uninstall() {
		instance = null;
	}

	@Override
	public void reqWXPaymentAsync(String billTitle, int billTotalFee, String billNum, Map<String, String> optional, BCCallback callback) {
		onPaid.accept(billNum);
		callback.done(new BCPayResult("SUCCESS"));
	}
}
