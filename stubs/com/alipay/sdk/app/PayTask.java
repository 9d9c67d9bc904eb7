package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's PayTask: Alipay's client of its payment service, which is not rebuilt here.
 * Only the members that GallavoPay calls. pay answers unpaid (6001, the user left) unless a test's
 * own call to setResultStatus sets another status (9000 paid, 8000 waiting for confirmation).
 */
public class PayTask {

	private static String resultStatus = "6001";

	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		String result = "9000".equals(resultStatus) ? orderInfo + "&success=\"true\"" : "";
		return "resultStatus={" + resultStatus + "};memo={};result={" + result + "}";
	}
}
