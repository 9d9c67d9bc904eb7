package com.gallavo.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.gallavo.pay.GallavoPay;
import com.gallavo.pay.GallavoPayInterface;
import com.gallavo.pay.GallavoPayInterface.PayType;

/**
 * What an app that uses the SDK holds: it pays the order in its Intent (EXTRA_ORDER_NO) with the
 * PayType named there (EXTRA_PAY_TYPE), and shows each callback, a line each.
 */
public class MainActivity extends Activity implements GallavoPayInterface {

	public static final String EXTRA_PAY_TYPE = "payType";
	public static final String EXTRA_ORDER_NO = "orderNo";

	/** made-up merchant values; the gateway stand-in listens on this machine */
	public static final int GATEWAY_PORT = 18086;
	/**
	 * The test starts PayGateway with these same values; a gateway given other ones refuses the
	 * order with 签名错误 or 校验码错误.
	 */
	public static final String CUSTOM_NO = "100200300";
	public static final String SHA_CODE = "example-sha-code";
	public static final String APP_SECRET = "example-app-secret";

	/**
	 * The whole screen: every callback is appended here, and the test reads it back through
	 * getLog.
	 */
	private TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log = new TextView(this);
		setContentView(log);

		// gallavo_arug.data is not read here: the app sets the access parameters itself
		GallavoPay.API_URL = "http://127.0.0.1:" + GATEWAY_PORT + "/router?";
		GallavoPay.CUSTOM_NO = CUSTOM_NO;
		GallavoPay.SHA_CODE = SHA_CODE;
		GallavoPay.APP_KEY = "wxexampleappkey";
		GallavoPay.APP_SECRET = APP_SECRET;
		GallavoPay.KSN = "KSN0001";
		GallavoPay.CHANNEL_NO_ALI = "ALI001";
		GallavoPay.CHANNEL_NO_WECHAT = "WX001";

		// An Intent without EXTRA_PAY_TYPE, or with a name that PayType lacks, throws here and
		// onCreate fails.
		PayType payType = PayType.valueOf(getIntent().getStringExtra(EXTRA_PAY_TYPE));
		// Passes this Activity as context; the test shows that a context that is not an Activity
		// ends in onError 请用Activity的context.
		GallavoPay.getInstance(this).gallavoSDKPay(this, getIntent().getStringExtra(EXTRA_ORDER_NO), "0.01",
				payType, "测试商品", "Gallavo 示例支付", "http://127.0.0.1:" + GATEWAY_PORT + "/notify", this);
	}

	private void show(String line) {
		// Each line ends in a newline, so the expected logs in the test end with one too.
		log.append(line + "\n");
	}

	public String getLog() {
		return log.getText().toString();
	}

	@Override
	public void onCreatOrder() {
		show("onCreatOrder");
	}

	@Override
	public void onCreatOrderSuccess() {
		show("onCreatOrderSuccess");
	}

	@Override
	public void onCreatOrderFailure(String msg) {
		show("onCreatOrderFailure " + msg);
	}

	@Override
	public void onError(String msg) {
		show("onError " + msg);
	}

	@Override
	public void onQueryPayInfo() {
		show("onQueryPayInfo");
	}

	@Override
	public void onWaitting() {
		show("onWaitting");
	}

	@Override
	public void onFailure(String msg) {
		show("onFailure " + msg);
	}

	@Override
	public void onSuccess() {
		show("onSuccess");
	}
}
