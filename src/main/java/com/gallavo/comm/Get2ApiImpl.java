/*
 * Signs and sends the two payment API calls as HTTP GET query strings and parses their JSON
 * replies. Each public call sets the method field, builds the shared parameters with doParams and
 * adds its own. Then doUrl sorts the keys, computes an MD5 signature wrapped in APP_SECRET and
 * assembles the query, which Http_Get appends to API_URL. Configuration comes from GallavoPay's
 * static fields, so GallavoPay must have loaded them first. Because method and sign are fields,
 * each call overwrites the previous call's values.
 */
package com.gallavo.comm;

import android.util.Log;

import com.gallavo.bean.AliPayInfo;
import com.gallavo.bean.SdkPayResult;
import com.gallavo.builder.JSONFunctions;
import com.gallavo.pay.GallavoPay;
import com.gallavo.pay.GallavoPayInterface.PayType;
import com.gallavo.pay.WSError;
import com.gallavo.utils.SHACoder;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Get2ApiImpl implements Get2Api {

	private String version="1.1";
	/**
	 * Set by each public call before doParams copies it, and reused to find the response object in
	 * the reply.
	 */
	private String method="";
	private String format="json";
	private String sign_method="md5";
	private String sign = "";
	
	public Get2ApiImpl(){

	}

	/**
	 * Returns the body for any status except 404, where it returns an empty string that makes the
	 * caller's JSON parsing throw. Any exception, including a timeout, is printed and yields null.
	 * Connect and read timeouts are both 60 seconds.
	 */
	public String Http_Get(String postParams) {
		String ret = "";
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// 请求超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			// 读取超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);

			HttpGet request = new HttpGet(GallavoPay.API_URL + postParams);
			HttpResponse httpResponse = httpClient.execute(request);

			int rs = httpResponse.getStatusLine().getStatusCode();
			
			if(rs != HttpStatus.SC_NOT_FOUND){
				ret = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.e("sean", ret);
		return ret;
	}

	/**
	 * Appends the map's keys to keyList, so callers pass a new empty list. keyName names a key
	 * left out of both the signature and the query; both callers pass an empty string. Any
	 * failure, such as an encoding error, is printed and rethrown as WSError.
	 */
	private StringBuffer doUrl(List<String> keyList, Map<String, String> mParams, String keyName) throws WSError {
		StringBuffer strbuf = new StringBuffer();
		try {
			for (Iterator<String> it = mParams.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				keyList.add(key);
			}
			// Java字典序  Collections.sort() 排序key
			Collections.sort(keyList, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2) {
					if (str1.compareTo(str2) > 0) {
						return 1;
					}
					if (str1.compareTo(str2) < 0) {
						return -1;
					}
					return 0;
				}
			});
			// 组合
			strbuf.append(GallavoPay.APP_SECRET);
			for (String key : keyList) {
				if (!key.equals(keyName)) {
					strbuf.append(key);
					strbuf.append(mParams.get(key));
				}
			}
			strbuf.append(GallavoPay.APP_SECRET);
			
			// MD5加密
			sign = toMd5(strbuf.toString().getBytes("UTF-8")).toUpperCase();

			Log.d("sean", "-2----" + sign);
			// 重新组装URL
			strbuf = new StringBuffer();
			for (String key : keyList) {
				if (!key.equals(keyName)) {
					strbuf.append(key);
					strbuf.append("=");
					// Only timestamp (which contains a space and colons), body, subject and
					// notify_url are URL-encoded; every other value is appended as is.
					if (key.equals("timestamp")) {
						strbuf.append(URLEncoder.encode(mParams.get(key)));
					} else if (key.equals("body")) {
						strbuf.append(URLEncoder.encode(mParams.get(key)));
					} else if (key.equals("subject") || key.equals("notify_url")) {
						strbuf.append(URLEncoder.encode(mParams.get(key)));
					} else {
						strbuf.append(mParams.get(key));
					}
					strbuf.append("&");
				}
			}
			// sign comes last and is not itself part of the signed text.
			strbuf.append("sign=" + sign);

			Log.d("sean", "-3----" + strbuf.toString());
		}catch (Exception e){
			e.printStackTrace();
			throw new WSError();
		}
		return strbuf;
	}
	
	/**
	 * md5 编码
	 * 
	 * @param bytes
	 * @return
	 */
	public String toMd5(byte[] bytes) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);
			return toHexString(algorithm.digest(), "");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 转换成Hex
	 * 
	 * @param bytes
	 * @param separator
	 * @return
	 */
	public String toHexString(byte[] bytes, String separator) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF maps negative bytes into 0..255, so byte -1 gives ff, and single
			// digits are padded, so 10 gives 0a; each byte adds exactly two characters.
			String hex = Integer.toHexString(0xFF & b);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			hexString.append(hex).append(separator);
		}
		return hexString.toString();
	}
	
	/**
	 * 准备请求参数
	 */
	private Map<String, String> doParams() {
		// Builds a fresh map per call with the eight parameters both requests share; the method
		// field's current value is copied here, so it must be set first.
		Map<String, String> mParams = new HashMap<String, String>();
		// 请求参数
		mParams.put("v", version);
		mParams.put("method", method);
		mParams.put("timestamp", getNowTime());
		mParams.put("format", format);
		mParams.put("app_key", GallavoPay.APP_KEY);
		mParams.put("sign_method", sign_method);
		mParams.put("custom_no", GallavoPay.CUSTOM_NO);
		mParams.put("ksn", GallavoPay.KSN);
		return mParams;
	}

	/**
	 * 获得当前时间
	 * 
	 * @return
	 */
	public String getNowTime()
	{
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return sDateFormat.format(curDate);
	}
   
    /**
     * 获取 SDK生成订单信息
     * @param pay_channel  支付渠道
     * @param body  支付描述
     * @param notify_url  通知地址
     * @param order_no  商户订单
     * @param title  商品名称
     * @param total_fee  支付金额
     * @return
     * @throws JSONException
     * @throws WSError
     */
    @Override
	public AliPayInfo getSDKInfo(PayType pay_channel, String body, String notify_url, String order_no, String title, String total_fee) throws JSONException , WSError{
    	// Must be assigned before doParams copies it; it is reused below to select the response
    	// object.
    	method = "gallavo.pays.thirdpay.unifiedorder";
				
		List<String> keyList = new ArrayList<String>();
		Map<String, String> mParams = doParams();
		
		// 请求参数
		mParams.put("body", body);
		mParams.put("notify_url", notify_url);
		mParams.put("out_trade_no", order_no);
		// pay_channel must be non-null, since toString is called on it.
		mParams.put("pays_enum", pay_channel.toString());
		String channel_no = "";
		if(pay_channel == PayType.ALIPAY){
			channel_no = GallavoPay.CHANNEL_NO_ALI;
		}else if(pay_channel == PayType.WECHAT_PAY){
			channel_no = GallavoPay.CHANNEL_NO_WECHAT;
		}
		mParams.put("channel_no", channel_no);
		mParams.put("subject", title);
		mParams.put("total_fee", total_fee);
		// check_code is the SHA-256 of customer number, channel number, amount and SHA_CODE
		// concatenated in that order; as an ordinary parameter it is also covered by the MD5
		// signature.
		mParams.put("check_code",  SHACoder.SHA256Encrypt(GallavoPay.CUSTOM_NO + channel_no + total_fee + GallavoPay.SHA_CODE));

		StringBuffer jsonBuf = doUrl(keyList, mParams,"");

		String jsonStr = Http_Get(jsonBuf.toString());
		// A transport failure gives null here; a non-JSON body throws JSONException to the caller.
		if(jsonStr == null)
			return null;
		
		JSONObject json = new JSONObject(jsonStr);
		
		return JSONFunctions.getAlipayInfo(json, method);
    }
    
    @Override
	public SdkPayResult syncSDKInfo(PayType pay_channel, String out_trade_no) throws JSONException , WSError
    {
    	method = "gallavo.pays.thirdpay.doConfirm";

		List<String> keyList = new ArrayList<String>();
		Map<String, String> mParams = doParams();	   	
		
		// 请求参数
		String channel_no = "";
		if(pay_channel == PayType.ALIPAY){
			channel_no = GallavoPay.CHANNEL_NO_ALI;
		}else if(pay_channel == PayType.WECHAT_PAY){
			channel_no = GallavoPay.CHANNEL_NO_WECHAT;
		}
		mParams.put("channel_no", channel_no);
		mParams.put("out_trade_no", out_trade_no);
		mParams.put("pays_enum", pay_channel.toString());
		// Unlike the order request, this check_code leaves out the amount.
		mParams.put("check_code",  SHACoder.SHA256Encrypt(GallavoPay.CUSTOM_NO + channel_no + GallavoPay.SHA_CODE));

		StringBuffer jsonBuf = doUrl(keyList, mParams,"");

		String jsonStr = Http_Get(jsonBuf.toString());
		if(jsonStr == null)
			return null;
		JSONObject json = new JSONObject(jsonStr);
		
		return JSONFunctions.getResult(json, method);
    }

  
}
