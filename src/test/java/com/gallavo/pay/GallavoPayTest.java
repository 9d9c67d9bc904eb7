/*
 * Robolectric tests drive the example MainActivity through GallavoPay against a PayGateway on the
 * app's port, and they compare the exact callback log. Each test gets a fresh gateway in setUp,
 * which it stops afterwards. Alipay outcomes are chosen with PayTask.setResultStatus and
 * gateway.markPaid. WeChat outcomes are chosen by answering through WXPayEntryActivity once the
 * PayReq has been sent.
 */
package com.gallavo.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.gallavo.example.MainActivity;
import com.gallavo.example.wxapi.WXPayEntryActivity;
import com.gallavo.pay.GallavoPayInterface.PayType;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import gateway.PayGateway;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example app pays through the SDK, against the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GallavoPayTest {

	/**
	 * These are the two callbacks that each order the gateway accepts shows first.
	 */
	private static final String ORDERED = "onCreatOrder\nonCreatOrderSuccess\n";

	private PayGateway gateway;

	@Before
	public void setUp() throws IOException {
		// Both values are static and outlive a test, so each test starts again from unpaid and
		// from a WeChat version that supports pay.
		PayTask.setResultStatus("6001");
		WXAPIFactory.supportAPI = 0x22000001;
		startGateway(MainActivity.SHA_CODE, MainActivity.APP_SECRET);
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	private void startGateway(String shaCode, String appSecret) throws IOException {
		// The new server binds GATEWAY_PORT, so the previous gateway must be stopped first, as
		// orderRefused does.
		gateway = new PayGateway(MainActivity.GATEWAY_PORT, MainActivity.CUSTOM_NO, shaCode, appSecret);
	}

	private MainActivity pay(PayType payType, String orderNo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_PAY_TYPE, payType.name())
				.putExtra(MainActivity.EXTRA_ORDER_NO, orderNo);
		// setup() runs onCreate, which sets GallavoPay's parameters and starts the payment at
		// once.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** idles the main looper until the app has shown the expected callbacks, for 10 s at most */
	private void assertLog(String expected, MainActivity activity) throws InterruptedException {
		// Work posted to the main looper runs under Robolectric only when the looper is idled, and
		// the sleep gives the local HTTP round trip time to finish.
		for (int i = 0; i < 1000 && !activity.getLog().equals(expected); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(expected, activity.getLog());
	}

	private void answerWechat(int errCode) {
		BaseResp resp = new BaseResp();
		resp.errCode = errCode;
		// The answer goes to the handler GallavoPay gave the entry activity; 0 means paid, and -2
		// below means not paid.
		Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
	}

	@Test
	public void alipayPaid() throws Exception {
		PayTask.setResultStatus("9000");
		// The order is marked paid before paying, so the query that follows status 9000 finds it
		// paid.
		gateway.markPaid("A1");
		assertLog(ORDERED + "onQueryPayInfo\nonSuccess\n", pay(PayType.ALIPAY, "A1"));
	}

	@Test
	public void alipayNotPaid() throws Exception {
		// The default status 6001 fails at once, with nothing after the colon, and the gateway is
		// never queried.
		assertLog(ORDERED + "onFailure 支付失败:\n", pay(PayType.ALIPAY, "A2"));

		PayTask.setResultStatus("8000");
		// Status 8000 gives onWaitting without a query.
		assertLog(ORDERED + "onWaitting\n", pay(PayType.ALIPAY, "A3"));

		PayTask.setResultStatus("9000");
		// Status 9000 alone is not enough: the gateway still answers WAIT_BUYER_PAY.
		assertLog(ORDERED + "onQueryPayInfo\nonFailure 订单未支付\n", pay(PayType.ALIPAY, "A4"));
	}

	@Test
	public void wechatPaid() throws Exception {
		MainActivity activity = pay(PayType.WECHAT_PAY, "W1");
		assertLog(ORDERED, activity);
		// The prepay the gateway built for W1 must reach WeChat unchanged, field for field, in the
		// PayReq.
		JSONObject appJson = new JSONObject(gateway.appJson("W1"));
		PayReq req = (PayReq) WXAPIFactory.lastReq;
		assertEquals(appJson.getString("appid"), req.appId);
		assertEquals(appJson.getString("partnerid"), req.partnerId);
		assertEquals(appJson.getString("prepayid"), req.prepayId);
		assertEquals(appJson.getString("noncestr"), req.nonceStr);
		assertEquals(appJson.getString("timestamp"), req.timeStamp);
		assertEquals(appJson.getString("package"), req.packageValue);
		assertEquals(appJson.getString("sign"), req.sign);

		gateway.markPaid("W1");
		answerWechat(0);
		assertLog(ORDERED + "onQueryPayInfo\nonSuccess\n", activity);
	}

	@Test
	public void wechatNotPaid() throws Exception {
		MainActivity activity = pay(PayType.WECHAT_PAY, "W2");
		assertLog(ORDERED, activity);
		// Only errCode -2 is answered, and no onQueryPayInfo follows.
		answerWechat(-2);
		assertLog(ORDERED + "onFailure 微信支付失败\n", activity);

		// A version one below the default is refused after the order has been created.
		WXAPIFactory.supportAPI = 0x22000000;
		assertLog(ORDERED + "onError 微信版本过低\n", pay(PayType.WECHAT_PAY, "W3"));
	}

	@Test
	public void orderRefused() throws Exception {
		gateway.stop();
		// A gateway with another secret rejects the sign; below, another SHA code fails the
		// check_code, and no gateway at all gives 网络异常.
		startGateway(MainActivity.SHA_CODE, "another-secret");
		assertLog("onCreatOrder\nonCreatOrderFailure 签名错误\n", pay(PayType.ALIPAY, "R1"));

		gateway.stop();
		startGateway("another-sha-code", MainActivity.APP_SECRET);
		assertLog("onCreatOrder\nonCreatOrderFailure 校验码错误\n", pay(PayType.WECHAT_PAY, "R2"));

		gateway.stop();
		assertLog("onCreatOrder\nonCreatOrderFailure 网络异常\n", pay(PayType.ALIPAY, "R3"));

		// a gateway that answers an error envelope, without the method's _response
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				MainActivity.GATEWAY_PORT), 0);
		// A reply without the method's _response key is reported the same way as no reply at all.
		server.createContext("/", exchange -> {
			byte[] body = "{\"error_response\":{\"code\":\"isp.unknown-error\"}}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertLog("onCreatOrder\nonCreatOrderFailure 网络异常\n", pay(PayType.WECHAT_PAY, "R4"));
		} finally {
			// The port is freed even if the assertion fails, so the next test's gateway can bind
			// it.
			server.stop(0);
		}
	}

	@Test
	public void onErrorEndsTheCall() throws Exception {
		List<String> calls = new ArrayList<String>();
		// The proxy records each callback's name and first argument, so the list holds every call
		// in order.
		GallavoPayInterface listener = (GallavoPayInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { GallavoPayInterface.class }, (proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : " " + args[0]));
					return null;
				});
		// An application context rather than an Activity ends the call with a single onError and
		// no onCreatOrder.
		GallavoPay.getInstance(RuntimeEnvironment.getApplication()).gallavoSDKPay(RuntimeEnvironment.getApplication(),
				"E1", "0.01", PayType.ALIPAY, "title", "detail", "callback", listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("onError 请用Activity的context"), calls);

		calls.clear();
		// Null parameters fail with 参数异常 before any order is made; the next MainActivity sets them
		// again in onCreate.
		GallavoPay.API_URL = GallavoPay.CUSTOM_NO = GallavoPay.SHA_CODE = GallavoPay.APP_KEY = GallavoPay.APP_SECRET = null;
		GallavoPay.KSN = GallavoPay.CHANNEL_NO_ALI = GallavoPay.CHANNEL_NO_WECHAT = null;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GallavoPay.getInstance(activity).gallavoSDKPay(activity, "E2", "0.01", PayType.ALIPAY, "title", "detail",
				"callback", listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("onError 参数异常"), calls);
	}
}
