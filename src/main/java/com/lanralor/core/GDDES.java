package com.lanralor.core;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) keyed by the first 8 bytes of the key, with Base64 text. This is the
 * format of the keys in GoodParam.properties and of the encrypted log lines.
 */
public class GDDES {

	public static String encrypt(String text, String key) {
		try {
			// Every failure returns null, so callers must check the result. The Base64 output has
			// no line breaks.
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("GDDES", "encrypt failed: " + e);
			return null;
		}
	}

	public static String decrypt(String text, String key) {
		try {
			// Bad Base64, the wrong key or a corrupt padding block ends in the catch and returns
			// null.
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("GDDES", "decrypt failed: " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// Only the first 8 bytes are used, so "abcdefgh12" keys the same as "abcdefgh". A key
		// shorter than 8 bytes throws.
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return cipher;
	}
}
