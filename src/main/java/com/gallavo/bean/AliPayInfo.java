/*
 * Order-creation reply: the base result's code and message plus result_json, the payload handed to
 * the Alipay or WeChat client SDK.
 */
package com.gallavo.bean;

public class AliPayInfo extends SdkPayResult {
	private static final long serialVersionUID = 3463197884175459406L;
	private String result_json;
	private boolean success;
	
	
	public String getResult_json() {
		return result_json;
	}
	public void setResult_json(String result_json) {
		this.result_json = result_json;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
}
