package com.gallavo.example.wxapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.gallavo.pay.GallavoPay;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * WeChat answers a payment here; GallavoPay finds this class as getPackageName() + ".wxapi.WXPayEntryActivity"
 * and gives it its handler, to which the answer is handed on.
 */
public class WXPayEntryActivity extends Activity {

	/**
	 * Static: the answer comes to an instance of this activity, so the handler must not live in
	 * one instance.
	 */
	private static Handler uiHandler;

	public static void setUiHandler(Handler handler) {
		uiHandler = handler;
	}

	public void onResp(BaseResp resp) {
		// With no handler set, the answer is dropped, but the activity still closes.
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage(GallavoPay.SDK_WECHAT_FLAG, resp);
			uiHandler.sendMessage(msg);
		}
		finish();
	}
}
