package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for WeChat's IWXAPI, WeChat's client of its payment service, which is not rebuilt here:
 * only the members that GallavoPay calls. WXAPIFactory makes it.
 */
public interface IWXAPI {

	int getWXAppSupportAPI();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
