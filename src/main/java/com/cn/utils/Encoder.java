/*
 * Encrypts and decrypts strings with DES under a fixed key, in ECB mode with PKCS5 padding,
 * carrying the bytes as Base64 without line breaks. It also URL-encodes text as UTF-8. Both DES
 * methods log any failure and return null.
 */
package com.cn.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密解密（本地保存的用户ID）与URL编码
 */
public class Encoder {

	private static final String DES_KEY = "cn#coach";

	public static String desEncrypt(String s) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes("UTF-8"));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e("desEncrypt", e);
			return null;
		}
	}

	/**
	 * 解密失败返回null
	 */
	public static String desDecrypt(String s) {
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(s, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			Logger.e("desDecrypt", e);
			return null;
		}
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback returns the input
			// unchanged.
			return s;
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		// Builds a new Cipher on each call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))));
		return cipher;
	}
}
