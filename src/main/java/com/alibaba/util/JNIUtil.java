/*
 * Dispatches numbered commands carried in a CallJavaNode to hashing, RSA and AES helpers and to
 * NativeStoreProxy. callJavaFunc reads the command code and its inputs from the node. It writes
 * the answer back into the node's result fields, so the caller sees results only through that same
 * object.
 */
package com.alibaba.util;

import com.alibaba.mobileim.channel.util.WxLog;

import java.security.MessageDigest;

public class JNIUtil {

	private static final String TAG = "JNIUtil";
	
	private static final int Cmd_inetMd5 = 1;
	private static final int Cmd_getRSAEncryptKey = 2;
	private static final int Cmd_uniEncodeString = 3;
	private static final int Cmd_uniDecodeString = 4;
	private static final int Cmd_aquireWakeLock = 5;
	private static final int Cmd_releaseWakeLock = 6;
	private static final int Cmd_getInactive = 7;
	
	private static final int Cmd_StoreProxy_putInt64 = 10;
	private static final int Cmd_StoreProxy_getInt64 = 11;

	public static byte[] getRSAEncryptKey(byte bytes[], String publicKey) {
		WxLog.d(TAG, "getRSAEncryptKey");
		return PushCipher.getRSAEncryptKey(bytes, publicKey);
	}

	public static byte[] encodeString(byte key[], byte objectdata[],
			int compress) {
		return PushCipher.encodeString(key, objectdata, compress);
	}

	public static byte[] decodeString(byte key[], byte objectdata[],
			int compress) {
		return PushCipher.decodeString(key, objectdata, compress);
	}
	/**
	 * Returns the 16-byte MD5 digest, or null after logging if computing the digest fails.
	 */
	public static byte[] inetMd5(byte[] bytes) {
		WxLog.d(TAG, "java inetMd5");
		byte[] md5Bytes=null;
		try {
			md5Bytes=MessageDigest.getInstance("MD5").digest(bytes);
		} catch (Exception e) {
			WxLog.e(TAG, "inetMd5", e);
		}
		return md5Bytes;
	}
	static void aquireWakeLock(){
	}
	static void releaseWakeLock(){
	}
	public static int getInactive(){
		return 1;
	}

	/**
	 * The argument must be a CallJavaNode or the cast throws ClassCastException. For codes 3 and
	 * 4, a1 is the key, a2 the data and i1 the padding mode; for example, i1 = 1 encrypts with
	 * PKCS5 padding into ra1. Unknown codes such as 8 only log a warning and leave every result
	 * field unchanged.
	 */
	public static void callJavaFunc(Object arg) {

		CallJavaNode node = (CallJavaNode) arg;
		switch (node.cmd) {
		case Cmd_inetMd5:
			node.ra1 = inetMd5(node.a1);
			break;
		case Cmd_getRSAEncryptKey:
			node.ra1 = getRSAEncryptKey(node.a1, node.s1);
			break;
		case Cmd_uniEncodeString:
			node.ra1 = encodeString(node.a1, node.a2,
					node.i1);
			break;
		case Cmd_uniDecodeString:
			node.ra1 = decodeString(node.a1, node.a2,
					node.i1);
			break;
		case Cmd_aquireWakeLock:
			aquireWakeLock();
			break;
		case Cmd_releaseWakeLock:
			releaseWakeLock();
			break;
		case Cmd_getInactive:
			node.rcode = getInactive();
			break;
			
		case Cmd_StoreProxy_putInt64:
			NativeStoreProxy.putInt64(node.s1,node.l1);
			break;
		case Cmd_StoreProxy_getInt64:
			node.rl1 = NativeStoreProxy.getInt64(node.s1,node.l1);
			break;
		
		default:
			WxLog.w(TAG, "不支持的jni javacall.");
			break;
		}
	}
}
