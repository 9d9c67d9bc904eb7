/*
 * Turns a server JSON reply into result beans: the request's method name picks the nested response
 * object, whose result_code and result_msg fill the bean. Both builders return null when that
 * object is absent or a required field is missing, and callers treat null as a failed call.
 */
package com.gallavo.builder;

import com.gallavo.bean.AliPayInfo;
import com.gallavo.bean.SdkPayResult;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFunctions {
	private static JSONObject doJson(JSONObject json, String method) throws JSONException
	{
		// For example, gallavo.pays.thirdpay.doConfirm becomes
		// gallavo_pays_thirdpay_doConfirm_response.
		method = method.replaceAll("\\.", "_") + "_response";
		if (json.has(method))
		{
			return json.getJSONObject(method);
		}
		return null;
	}

	public static SdkPayResult getResult(JSONObject json, String method) {
		try {
			SdkPayResult obj = new SdkPayResult();
			JSONObject o = doJson(json,method);
			if (o != null) {
				obj.setCode(o.getString("result_code"));
				obj.setMsg(o.getString("result_msg"));
				return obj;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static AliPayInfo getAlipayInfo(JSONObject json, String method) {
		try {
			AliPayInfo obj = new AliPayInfo();
			JSONObject o = doJson(json,method);
			if (o != null) {
				obj.setCode(o.getString("result_code"));
				obj.setMsg(o.getString("result_msg"));
				
				if(o.has("app_json")){
					// app_json is optional; without it result_json stays null.
					obj.setResult_json(o.getString("app_json"));
				}
				return obj;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
