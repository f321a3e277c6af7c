/*
 * Hashes a password's UTF-8 bytes with MD5 and formats the digest as hex.
 */
package com.eltevel.utils.lang;

import java.security.MessageDigest;

public class PasswordUtils {

	/**
	 * 密码摘要：32位小写十六进制MD5
	 * @param password
	 * @return
	 */
	public static String md5(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// & 0xff turns a signed byte into 0–255, so -1 prints "ff", and %02x pads 10 to
				// "0a".
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (Exception e) {
			// A null password also ends here, as an IllegalStateException.
			throw new IllegalStateException("md5 error", e);
		}
	}
}
