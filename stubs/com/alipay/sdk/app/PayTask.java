// Billing stand-in for the Alipay SDK's PayTask: makes no payment and answers unpaid unless a test set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** resultStatus 6001: the payment was cancelled. */
	public static final String UNPAID = "resultStatus={6001};memo={支付未完成};result={}";

	private static String next = UNPAID;

	public PayTask(Activity activity) {
	}

	/** The result string for orderInfo: the answer a test set for this call, else unpaid. */
	public String pay(String orderInfo) {
		synchronized (PayTask.class) {
			String answer = next;
			next = UNPAID;
			return answer;
		}
	}

	/** For tests only: the answer of the next pay() call (one call). */
	public static synchronized void setNextAnswerForTest(String result) {
		next = result;
	}
}
