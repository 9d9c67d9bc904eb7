package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the payment gateway at GallavoPay.API_URL, a payment service that is not rebuilt here,
 * served by the JDK's HttpServer on 127.0.0.1. It answers the GETs that Get2ApiImpl sends as
 * {"<method, dots made _>_response": {"result_code", "result_msg", "app_json"}}, once the sign and the
 * check_code agree with the merchant values that it is given. unifiedorder records the order;
 * doConfirm answers it unpaid unless a test's own call to markPaid has marked it paid.
 */
public class PayGateway {

	private final String customNo;
	private final String shaCode;
	private final String appSecret;
	private final HttpServer server;
	/** out_trade_no -> app_json */
	private final Map<String, String> orders = new ConcurrentHashMap<String, String>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();

	public PayGateway(int port, String customNo, String shaCode, String appSecret) throws IOException {
		this.customNo = customNo;
		this.shaCode = shaCode;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void markPaid(String outTradeNo) {
		paid.add(outTradeNo);
	}

	public String appJson(String outTradeNo) {
		return orders.get(outTradeNo);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String method = params.get("method");
		byte[] body;
		try {
			body = new JSONObject().put(method.replace('.', '_') + "_response", answer(method, params))
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String method, Map<String, String> params) throws JSONException {
		String sign = params.remove("sign");
		StringBuilder signed = new StringBuilder(appSecret);
		for (Map.Entry<String, String> param : params.entrySet()) {
			signed.append(param.getKey()).append(param.getValue());
		}
		signed.append(appSecret);
		if (!hex("MD5", signed.toString()).toUpperCase().equals(sign)) {
			return result("SIGN_ERROR", "签名错误");
		}
		boolean create = "gallavo.pays.thirdpay.unifiedorder".equals(method);
		String orderNo = params.get("out_trade_no");
		String check = customNo + params.get("channel_no") + (create ? params.get("total_fee") : "") + shaCode;
		if (!hex("SHA-256", check).equals(params.get("check_code"))) {
			return result("CHECK_CODE_ERROR", "校验码错误");
		}
		if (create) {
			String appJson = "WECHAT_PAY".equals(params.get("pays_enum")) ? wechatOrder(params) : alipayOrder(params);
			orders.put(orderNo, appJson);
			return result("TRADE_SUCCESS", "下单成功").put("app_json", appJson);
		}
		if (!orders.containsKey(orderNo)) {
			return result("TRADE_NOT_EXIST", "订单不存在");
		}
		return paid.contains(orderNo) ? result("TRADE_SUCCESS", "支付成功") : result("WAIT_BUYER_PAY", "订单未支付");
	}

	/** the order string that Alipay's PayTask.pay takes */
	private String alipayOrder(Map<String, String> params) {
		return "partner=\"" + customNo + "\"&out_trade_no=\"" + params.get("out_trade_no")
				+ "\"&subject=\"" + params.get("subject") + "\"&body=\"" + params.get("body")
				+ "\"&total_fee=\"" + params.get("total_fee") + "\"&notify_url=\"" + params.get("notify_url") + "\"";
	}

	/** the prepay that GallavoPay hands WeChat as a PayReq, signed with the merchant's secret */
	private String wechatOrder(Map<String, String> params) throws JSONException {
		Map<String, String> req = new TreeMap<String, String>();
		req.put("appid", params.get("app_key"));
		req.put("partnerid", customNo);
		req.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
		req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		req.put("package", "Sign=WXPay");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> param : req.entrySet()) {
			signed.append(param.getKey()).append('=').append(param.getValue()).append('&');
		}
		req.put("sign", hex("MD5", signed.append("key=").append(appSecret).toString()).toUpperCase());
		return new JSONObject(req).toString();
	}

	private static JSONObject result(String code, String msg) throws JSONException {
		return new JSONObject().put("result_code", code).put("result_msg", msg);
	}

	private static String hex(String algorithm, String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
