/*
 * Stand-in for the outside library class it.sauronsoftware.base64.Base64, written for this
 * project. It has only the member the app calls (unit/returns/ReturnActivity and
 * ApplyPayPalActivity), and hands the work on to java.util.Base64.
 */
package it.sauronsoftware.base64;

import java.io.UnsupportedEncodingException;

public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the bytes of s in the given charset as Base64: standard alphabet, with padding and
	 * without line breaks. The callers do not catch checked exceptions, so an unknown charset is
	 * reported as an IllegalArgumentException.
	 */
	public static String encode(String s, String charset) {
		try {
			return java.util.Base64.getEncoder().encodeToString(s.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unsupported charset: " + charset, e);
		}
	}
}
