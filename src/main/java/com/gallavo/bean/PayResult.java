/*
 * Splits the raw string on semicolons and keeps only the brace-wrapped values of resultStatus and
 * result; memo and any other key are dropped, and a null or empty input leaves both null.
 */
package com.gallavo.bean;

import android.text.TextUtils;

/**
 * 支付宝PayTask.pay返回的结果: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult))
			return;

		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = getValue(resultParam);
			} else if (resultParam.startsWith("result={")) {
				result = getValue(resultParam);
			}
		}
	}

	private String getValue(String content) {
		int end = content.endsWith("}") ? content.length() - 1 : content.length();
		// The value starts two characters after "={"; for example, "resultStatus={9000}" gives
		// "9000".
		return content.substring(content.indexOf("={") + 2, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
