/*
 * AES in ECB mode with raw byte keys; encrypt and decrypt simply delegate to the underscore
 * methods.
 */
package com.alibaba.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class AESHelper {
	
	/**
	 * Returns null for a null or empty key or null input. Mode 1 selects PKCS5 padding. Any other
	 * value means no padding, so the input must be a multiple of 16 bytes or doFinal throws. The
	 * key must be 16, 24 or 32 bytes long.
	 */
	public static byte[] _encrypt(byte[] raw, byte[] clear,int mode) throws Exception {
		if (raw==null||raw.length == 0||clear==null)
			return null;
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher;
		if(mode==1){
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		}else{
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
		}
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	/**
	 * Uses the same key, null and mode rules as _encrypt; with padding enabled, a wrong key or
	 * altered data usually fails in doFinal.
	 */
	public static byte[] _decrypt(byte[] raw, byte[] encrypted,int mode) throws Exception {
		if (raw==null||raw.length == 0||encrypted==null)
			return null;
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher;
		if(mode==1){
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		}else{
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
		}
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}
	
	public static byte[] encrypt(byte[] raw, byte[] clear,int mode) throws Exception {
		return _encrypt(raw, clear, mode);
	}
	
	public static byte[] decrypt(byte[] raw, byte[] encrypted,int mode) throws Exception {
		return _decrypt(raw, encrypted, mode);
	}
	
}
