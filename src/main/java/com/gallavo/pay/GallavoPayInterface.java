/*
 * Callbacks for one payment: order creation start and result, setup errors, then payment query,
 * pending, failure or success; PayType picks the channel.
 */
package com.gallavo.pay;

public interface GallavoPayInterface {
	
	public static enum PayType{
		ALIPAY,WECHAT_PAY
	}
	
	public void onCreatOrder();
	
	public void onCreatOrderSuccess();
	
	public void onCreatOrderFailure(String msg);
	
	public void onError(String msg);

	public void onQueryPayInfo();
	
	public void onWaitting();
	
	public void onFailure(String msg);

	public void onSuccess();
	

}
