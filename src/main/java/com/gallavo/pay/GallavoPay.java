/*
 * Drives a client payment from order creation to server confirmation. The constructor decrypts a
 * JSON asset into static configuration fields that Get2ApiImpl reads. gallavoSDKPay validates,
 * stores the order in fields and starts getSDKPayInfoTask, which creates the order in the
 * background. Back on the UI thread the reply launches either an Alipay PayTask on a worker thread
 * or a WeChat PayReq, and both outcomes arrive as messages on mHandler. A successful payment
 * starts SyncSDKPayInfoTask, which confirms with the server and reports through the
 * GallavoPayInterface callbacks.
 */
package com.gallavo.pay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.gallavo.bean.AliPayInfo;
import com.gallavo.bean.PayResult;
import com.gallavo.bean.SdkPayResult;
import com.gallavo.comm.Get2Api;
import com.gallavo.comm.Get2ApiImpl;
import com.gallavo.pay.GallavoPayInterface.PayType;
import com.gallavo.utils.AESUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class GallavoPay {

	private static final String TAG = "GallavoPay";

	// gallavoSDKPay方法用调用Linkea SDK支付

	/** 接入参数 */
	public static  String API_URL;
	/**
	 * All eight are filled by getParms on each construction; any still null makes gallavoSDKPay
	 * report onError instead of calling the server.
	 */
	public static  String CUSTOM_NO;
	public static  String SHA_CODE;
	public static  String APP_KEY;
	public static  String APP_SECRET;
	
	public static  String KSN;
	public static  String CHANNEL_NO_ALI;
	public static  String CHANNEL_NO_WECHAT;
	
	/**
	 * Created by the first task that needs it and reused afterwards.
	 */
	private Get2Api server;

	/** 支付宝SDK反回resultCode */
	public final static int SDK_PAY_FLAG = 1;
	/**
	 * For this what value mHandler expects a BaseResp in obj; for SDK_PAY_FLAG it expects the
	 * Alipay result string.
	 */
	public final static int SDK_WECHAT_FLAG = 3;
	

	private Context mContext;
	/**
	 * These hold the last gallavoSDKPay call's values and are read later by both tasks, so
	 * starting another payment early replaces them.
	 */
	private String trade_no;
	private String title;
	private String price;
	private PayType payType;
	private String detail;
	private String callback;

	private GallavoPayInterface mInterface; // 结果回调
	private IWXAPI api;
	private static GallavoPay mGallavoPay;

	/**
	 * The first call's context is kept; later contexts are ignored. The public constructor can
	 * still create other instances, each reloading the static configuration.
	 */
	public static GallavoPay getInstance(Context context)
	{
		if(mGallavoPay == null)
		{
			mGallavoPay = new GallavoPay(context);
		}
		return mGallavoPay;
	}
	public GallavoPay(Context context) {
		api = WXAPIFactory.createWXAPI(context, null);
		getParms(context);
	}
	
	/**
	 * getString throws on the first missing key, so that key and those after it keep their
	 * previous values; the failure is only printed.
	 */
	private void getParms(Context context)
	{
		String arug = getFromAssets(context,"gallavo_arug.data");
		JSONObject object = null;
		try {
			object = new JSONObject(AESUtil.decrypt(arug, AESUtil.AES_KEY));
			API_URL = object.getString("apiUrl");
			CUSTOM_NO = object.getString("customNo");
			SHA_CODE = object.getString("shaCode");
			APP_KEY = object.getString("appKey");
			APP_SECRET = object.getString("appSecret");
			KSN = object.getString("ksn");
			CHANNEL_NO_ALI = object.getString("channelNoAli");
			CHANNEL_NO_WECHAT = object.getString("channelNoWechat");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the asset's lines without line breaks; on a read failure it returns whatever was read
	 * so far.
	 */
	private String getFromAssets(Context context,String fileName){ 
		String result = ""; 
		try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName) ); 
				BufferedReader bufReader = new BufferedReader(inputReader)) { 
			String line = ""; 
			while((line = bufReader.readLine()) != null) 
				result += line; 
			return result;
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		return result;
	}

	/**
	 * 
	 * @param context
	 *            Activity的context
	 * @param orderNo
	 *            订单号
	 * @param total_fee
	 *            订单价格
	 * @param payType
	 *            渠道
	 * @param title
	 *            商品名称
	 * @param detail
	 *            支付描述
	 * @param callback
	 *            通知地址
	 * @param mInterface
	 *            监听回调
	 */
	public void gallavoSDKPay(Context context, String orderNo, String total_fee,
			PayType payType,String title,String detail,String callback, GallavoPayInterface mInterface) {
		this.mContext = context;
		this.trade_no = orderNo;
		this.price = total_fee;
		this.payType = payType;
		this.mInterface = mInterface;
		this.title = title;
		this.detail = detail;
		this.callback = callback;

		// The Alipay PayTask casts mContext to Activity, hence this check.
		if (!(context instanceof Activity)) {
			mInterface.onError("请用Activity的context");
			return;
		}

		if (API_URL == null || CUSTOM_NO == null || SHA_CODE == null
				|| APP_KEY == null || APP_SECRET == null
				|| KSN == null || CHANNEL_NO_ALI == null || CHANNEL_NO_WECHAT == null) {
			mInterface.onError("参数异常");
			return;
		}

		new getSDKPayInfoTask().execute();
	}

	private class getSDKPayInfoTask extends
			AsyncTask<Void, Void, AliPayInfo> {
		public getSDKPayInfoTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mInterface.onCreatOrder();
		}

		@Override
		protected AliPayInfo doInBackground(Void... params) {
			AliPayInfo result = null;
			// The blocking HTTP call runs here, off the UI thread; exceptions become a null
			// result.
			if (server == null)
				server = new Get2ApiImpl();
			try {
				result = server.getSDKInfo(payType,detail,callback,trade_no,title,price);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (WSError e) {
				e.printStackTrace();
			}
			return result;
			
		}

		@Override
		protected void onPostExecute(final AliPayInfo result) {
			super.onPostExecute(result);
			if (result != null) {
				// Only TRADE_SUCCESS proceeds to the payment client; any other code reports the
				// server's message.
				if (result.getCode().equals("TRADE_SUCCESS")) {
					mInterface.onCreatOrderSuccess();
					
					if (payType == PayType.ALIPAY) {
						// PayTask.pay returns only when the Alipay flow ends, so it runs on its
						// own thread and posts its result to mHandler as SDK_PAY_FLAG.
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								PayTask alipay = new PayTask((Activity) mContext);
								String result2 = alipay.pay(
										result.getResult_json(), true);

								Message msg = new Message();
								msg.what = SDK_PAY_FLAG;
								msg.obj = result2;
								mHandler.sendMessage(msg);
							}
						};

						Thread payThread = new Thread(payRunnable);
						payThread.start();
					} else {
						try {
							// Hands mHandler to the static setUiHandler of the app's own
							// wxapi.WXPayEntryActivity via reflection. If that class is missing,
							// the NullPointerException is caught below, only printed, and the
							// request is still sent.
							Class<?> WXPayEntryActivity = null;
							try {
								WXPayEntryActivity = Class.forName(mContext
										.getPackageName()
										+ ".wxapi.WXPayEntryActivity");
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							WXPayEntryActivity.getMethod("setUiHandler",
									Handler.class).invoke(null, mHandler);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
						if (!isPaySupported) {
							mInterface.onError("微信版本过低");
							return;
						}

						JSONObject json = null;
						try {
							json = new JSONObject(result.getResult_json());
							// A reply carrying retcode ends the flow without any callback.
							if (json == null || json.has("retcode")) {
								return;
							}
							PayReq req = new PayReq();
							req.appId = json.getString("appid");
							req.partnerId = json.getString("partnerid");
							req.prepayId = json.getString("prepayid");
							req.nonceStr = json.getString("noncestr");
							req.timeStamp = json.getString("timestamp");
							req.packageValue = json.getString("package");
							req.sign = json.getString("sign");
							Log.i(TAG, "正常吊起支付");
							// Registers the app id taken from the reply before sending; sendReq's
							// result is only logged.
							api.registerApp(req.appId);
							Log.i(TAG, "sendReq : " + api.sendReq(req));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					mInterface.onCreatOrderFailure(result.getMsg());
				}
			} else {
				// Null covers transport failures, JSON errors and replies without the expected
				// response object.
				mInterface.onCreatOrderFailure("网络异常");
			}
		}
	}

	/* 线程消息队列 */
	private Handler mHandler = new Handler() {
		// The handler binds to the Looper of the thread running the constructor, so GallavoPay
		// must be built on a thread that has one, and messages are handled there.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// Only a success status leads to server confirmation; the final onSuccess or
				// onFailure comes from SyncSDKPayInfoTask.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// linkea支付结果查询 显示支付结果
					new SyncSDKPayInfoTask()
							.execute();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						mInterface.onWaitting();
					} else {
						mInterface.onFailure("支付失败:" + resultInfo);
					}
				}
				break;
			}
			case SDK_WECHAT_FLAG: {
				BaseResp resp = (BaseResp) msg.obj;
				// errCode 0 is confirmed with the server; any other code reports failure without a
				// query.
				if (resp.errCode == 0) {
					// linkea支付结果查询 显示支付结果
					new SyncSDKPayInfoTask()
							.execute();
				} else {
					mInterface.onFailure("微信支付失败");
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Queries with the payType and trade_no saved by gallavoSDKPay and maps the reply to onSuccess
	 * or onFailure.
	 */
	private class SyncSDKPayInfoTask extends
			AsyncTask<Void, Void, SdkPayResult> {

		public SyncSDKPayInfoTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mInterface.onQueryPayInfo();
		}

		@Override
		protected SdkPayResult doInBackground(Void... params) {
			SdkPayResult result = null;
			if (server == null)
				server = new Get2ApiImpl();
			try {
				result = server.syncSDKInfo(payType,trade_no);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (WSError e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SdkPayResult result) {
			super.onPostExecute(result);
			if (result != null) {
				// 判断支付状态
				if (result.getCode().equals("TRADE_SUCCESS")) {
					mInterface.onSuccess();
				} else {
					mInterface.onFailure(result.getMsg());
				}
			} else {
				mInterface.onFailure("网络异常");
			}
		}
	}

}
