/*
 * Hashes the UTF-8 bytes of the text with SHA-256 and returns the 32-byte digest as 64 lowercase
 * hex characters.
 */
package com.gallavo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHACoder {

	/**
	 * SHA-256 编码, 小写Hex
	 * 
	 * @param text
	 * @return
	 */
	public static String SHA256Encrypt(String text) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			StringBuilder hexString = new StringBuilder();
			for (byte b : algorithm.digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x keeps the leading zero, so byte 0x0a gives "0a" and not "a".
				hexString.append(String.format("%02x", b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this unchecked wrap is not expected to
			// run.
			throw new RuntimeException(e);
		}
	}
}
