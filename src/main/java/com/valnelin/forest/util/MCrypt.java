/*
 * Wraps AES in CBC mode with PKCS5 padding around one fixed key and IV taken from the constants,
 * whose characters become bytes through the default charset. AES needs 16, 24 or 32 key bytes and
 * a 16-byte IV.
 */
package com.valnelin.forest.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of what goes to the server and decryption of what comes back, as hex text.
 */
public class MCrypt {
	private final static String KEY = "forestsoundkey16";
	private final static String IV = "forestsoundiv016";

	private final SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes(), "AES");
	private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());

	public byte[] encrypt(String text) throws Exception {
		// A new Cipher is made per call, so no cipher state carries between calls.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	public byte[] decrypt(String code) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(hexToBytes(code));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff drops the sign, so byte -1 prints as "ff" and not as a negative
			// number.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String str) {
		// Two characters make one byte, and an odd last character is dropped: "abc" gives one
		// byte, 0xab. A non-hex pair throws NumberFormatException.
		byte[] buffer = new byte[str.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return buffer;
	}
}
