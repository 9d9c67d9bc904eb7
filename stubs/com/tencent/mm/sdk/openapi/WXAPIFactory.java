package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for WeChat's WXAPIFactory. The IWXAPI that it makes reports the WeChat version in
 * supportAPI, one that supports pay unless a test's own call sets a lower one, and keeps the
 * last request sent in lastReq for a test to read. It answers nothing by itself: WeChat's answer
 * reaches the app's WXPayEntryActivity.
 */
public class WXAPIFactory {

	public static int supportAPI = 0x22000001;
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StubWXAPI(appId);
	}

	private static class StubWXAPI implements IWXAPI {
		private String appId;

		StubWXAPI(String appId) {
			this.appId = appId;
		}

		@Override
		public int getWXAppSupportAPI() {
			return supportAPI;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return appId != null;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (appId == null)
				return false;
			// Only recorded; WeChat's IWXAPI.sendReq opens WeChat with it.
			lastReq = req;
			return true;
		}
	}
}
