package com.gallavo.utils;

/**
 * 接入参数文件(assets/gallavo_arug.data)的解密.
 * 该文件对读者隐藏了接入参数, 这里不解密它: decrypt 总是抛出异常, AES_KEY 不含密钥.
 * GallavoPay.getParms 捕获该异常, 接入参数由App自己设置.
 */
public class AESUtil {

	public static final String AES_KEY = "";

	/**
	 * Both arguments are ignored; every call throws.
	 */
	public static String decrypt(String data, String key) throws Exception {
		throw new Exception("gallavo_arug.data is not read here: set GallavoPay's access parameters in the app");
	}
}
