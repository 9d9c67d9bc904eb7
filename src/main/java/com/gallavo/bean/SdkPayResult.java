/*
 * A serializable holder of a code and a message string, set and read through plain accessors.
 */
package com.gallavo.bean;

import java.io.Serializable;

public class SdkPayResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;
	private String msg;
	
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
