/*
 * Two server calls for one payment: one creates the order and returns the channel's client
 * payload, the other asks the server for the order's final outcome.
 */
package com.gallavo.comm;

import com.gallavo.bean.AliPayInfo;
import com.gallavo.bean.SdkPayResult;
import com.gallavo.pay.GallavoPayInterface.PayType;
import com.gallavo.pay.WSError;

import org.json.JSONException;

public interface Get2Api {
	public AliPayInfo getSDKInfo(PayType pay_channel, String body, String notify_url,
			String order_no, String title, String total_fee) throws JSONException , WSError;
	
	
	public SdkPayResult syncSDKInfo(PayType pay_channel, String out_trade_no) throws JSONException , WSError;
}
