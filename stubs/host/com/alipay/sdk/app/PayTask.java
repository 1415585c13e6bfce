package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Alipay's payment task, a payment service these machines cannot reach. It logs the
 * order it is handed and the thread it runs on, and answers that nothing was paid.
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo, boolean showLoading) {
		Log.d("PayTask", "pay on " + Thread.currentThread().getName() + ": " + payInfo);
		return "unpaid";
	}
}
