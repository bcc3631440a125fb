package com.valtavo.utils;

/**
 * Base64 con el alfabeto seguro para URLs, sobre el de la JDK.
 */
public class Base64 {

	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		// The URL alphabet uses '-' and '_'. Without padding, the trailing '=' characters are
		// dropped.
		return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
	}

	public static byte[] decodeWebSafe(String s) {
		// The decoder accepts input with or without padding. Characters outside the alphabet throw
		// IllegalArgumentException.
		return java.util.Base64.getUrlDecoder().decode(s);
	}
}
