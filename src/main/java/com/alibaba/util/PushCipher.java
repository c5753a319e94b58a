/*
 * Wraps RSA public-key encryption and AES encode/decode for JNIUtil, and every helper returns null
 * instead of throwing when the underlying cipher fails.
 */
package com.alibaba.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class PushCipher {

	/**
	 * Expects a Base64 X.509 SubjectPublicKeyInfo encoding of an RSA key; malformed Base64 or key
	 * bytes make it throw.
	 */
	static public PublicKey getPublicKey(String mPropBase64)
			throws Exception {
		byte[] buffer = Base64.decode(mPropBase64, Base64.DEFAULT);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
				buffer);
		KeyFactory keyFactory = KeyFactory
				.getInstance("RSA");
		PublicKey pk = keyFactory.generatePublic(keySpec);
		return pk;
	}

	/**
	 * PKCS#1 v1.5 padding caps the input at the modulus size minus 11 bytes, for example 245 bytes
	 * for a 2048-bit key; larger input or a bad key yields null.
	 */
	static public byte[] getRSAEncryptKey(byte bytes[], String publicKey) {
		try {
			Cipher imCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			imCipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
			byte[] imEncodedKey = imCipher.doFinal(bytes);
			return imEncodedKey;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * compress is passed through as AESHelper's padding mode (1 means PKCS5, anything else no
	 * padding); failures return null without logging, whereas decodeString prints them.
	 */
	static public byte[] encodeString(byte key[], byte objectdata[],
			int compress) {

		byte[] btAESSrc = null;
		try {
			btAESSrc = AESHelper.encrypt(key, objectdata,
					compress);
		} catch (Exception e) {

		}
		return btAESSrc;
	}

	static public byte[] decodeString(byte key[], byte objectdata[],
			int compress) {
		byte[] byteDecodeData = null;
		try {
			byteDecodeData = AESHelper.decrypt(key, objectdata,
					compress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteDecodeData;
	}

}
