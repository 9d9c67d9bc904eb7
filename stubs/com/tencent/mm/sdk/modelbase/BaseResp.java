package com.tencent.mm.sdk.modelbase;

/** Stand-in for WeChat's BaseResp: WeChat's answer, as GallavoPay reads it (errCode 0 paid). */
public class BaseResp {
	public int errCode;
}
