/*
 * Base for cloud requests. It picks a channel once, at construction, and sends a subclass's
 * request over it. Over TCP, internalRequest runs at once and requestTcpChannel sends the
 * parameters as a common command. Over HTTP, request first checks that a uniq key, a token and an
 * unexpired token time are stored in the account environment. If any of them is missing, getToken
 * fetches a new token, and its success handler calls internalRequest. Subclasses turn their raw
 * responses into JSON text through decryptCloudResponse, and errors and progress are passed on to
 * the caller's callback.
 */
package com.alibaba.mobileim.channel.cloud.common;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.service.IEgoAccount;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.Base64;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 云端请求回调基类
 */
public abstract class CloudRequestCallback implements IWxCallback {

	// 重试次数
	protected static final int MAX_RETRY_TIMES = 3;
	
	protected static final String TAG = CloudRequestCallback.class.getSimpleName();
	
	protected EgoAccount mEgoAccount;
	protected IWxCallback mCallback;
	protected IEgoAccount mSyncEnv;
	
	protected int mGetRctCntsTimes;
	
	/**appId*/
	protected int mAppId;
	
	/** 是否使用TCP信道 */
	protected boolean mUseTCPChannel;
	
	public void setUseTcpChannel(boolean bUseTcp) {
	}
	
	public boolean isUseTcpChannel() {
		return mUseTCPChannel;
	}
	
	/** 请求统计信息输出 */
	protected CloudPerfUtils mPref;
	
	public CloudRequestCallback(EgoAccount egoAccount, int appId, IWxCallback callback) {
		// The static flag is read once, so later changes to sUseTcp do not switch the channel of a
		// callback that already exists.
		mUseTCPChannel = CloudJsonNameConst.sUseTcp;
		mEgoAccount = egoAccount;
		mCallback = callback;
		mSyncEnv = egoAccount.asInterface();
		mAppId = appId;
	}
	
	/**
	 * 获取token
	 */
	protected void getToken() {
		// MyReqGetTokenNotify saves the new token into mSyncEnv before this success handler runs,
		// so internalRequest sees the fresh token. On failure the error code reaches the caller
		// with an empty description.
		SocketChannel.getInstance().getAppToken(mEgoAccount,
				new MyReqGetTokenNotify(new IWxCallback() {
					
					@Override
					public void onSuccess(Object... result) {
						internalRequest(false);
					}
					
					@Override
					public void onProgress(int progress) {			
					}
					
					@Override
					public void onError(int errCode, String desc) {
						WxLog.i(TAG + ".api", "request token fail");
						CloudRequestCallback.this.onError(errCode, "");
					}
				},mSyncEnv),
			WXType.WXAppTokenType.cloudSync, 10, null);
	}
	
	/**
	 * 判断token是否已经失效
	 */
	private boolean isExpire() {
		
		try {
			// The expiry is in seconds and the token time in milliseconds. For example, a token
			// time of 1,000,000 with an expiry of 3600 expires at 1,000,000 + 3,600,000 =
			// 4,600,000 ms.
			return (System.currentTimeMillis() >= mSyncEnv.getCloudTokenTime() + mSyncEnv.getCloudExpire() * 1000L);
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		// Reached only after a RemoteException, so an unreadable state counts as expired.
		return true;
	}
	
	/**
	 * 请求
	 */
	public void request() {
		
		// The TCP channel never checks the token or fetches one.
		if (mUseTCPChannel) {
			internalRequest(false);
		} else {
			try {
				if (TextUtils.isEmpty(mSyncEnv.getCloudUniqKey())
						|| TextUtils.isEmpty(mSyncEnv.getCloudToken()) || isExpire()) {
					getToken();
				} else {
					internalRequest(false);
				}
			} catch (RemoteException e) {
				getToken();
				WxLog.w(TAG, e);
				TBSWrapper.commitTBSEvent(24215, "最近联系人", "RemoteException=" + e.getMessage());
				onError(2, "");
			}
		}
		
	}

	/**
	 * 请求，由子类实现
	 * @param clearToken	是否清除Token
	 */
	protected abstract void internalRequest(boolean clearToken);
	
	/**
	 * This object is the callback, so the reply's rsp string arrives in the subclass's onSuccess.
	 */
	protected void requestTcpChannel(String params) {
		CloudTcpChannelSocket.request(mEgoAccount, this, getCommonCmd(), params);
	}
	
	protected abstract int getCommonCmd();
	
	/**
	 * When mCallback is null, errors and progress are dropped.
	 */
	@Override
	public void onError(int errCode, String desc) {
		if (mCallback != null) {
			mCallback.onError(errCode, desc);
		}
	}

	@Override
	public void onProgress(int progress) {
		if (mCallback != null) {
			mCallback.onProgress(progress);
		}
	}
	
	protected String getActor() {
		return AccountUtils.hupanIdToTbId(mEgoAccount.getID());
	}
	
	protected String decryptCloudResponse(byte[] cloudResponse) {
		if(cloudResponse == null) {
			return null;
		}
		// TCP replies are plain UTF-8 text. If the encoding fails, the code falls through to the
		// HTTP handling below.
		if(isUseTcpChannel()) {
			try {
				return new String(cloudResponse,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				WxLog.w(TAG, e);
				WxLog.e("WxSdk", e.getMessage(), e);
			}
		}
		String uniqKey = null;
		try {
			try {
				// A body that already parses as a JSON object is returned as is, using the
				// platform default charset. Only bodies that do not parse are treated as
				// Base64-encoded AES ciphertext.
				String strCloudResponse = new String(cloudResponse);
				new JSONObject(strCloudResponse);
				return strCloudResponse;
			} catch (Exception e) {
				// 用base64解码密文
				byte[] base64DeCode = Base64.decode(cloudResponse, Base64.DEFAULT);

				// 用token的MD5值作为密钥
				uniqKey = WXUtil.getMD5Value(mSyncEnv.getCloudToken());

				// 用密钥解密响应密文
				byte[] decrypryByte = decrypt(base64DeCode, uniqKey);
				if (IMChannel.DEBUG) {
					WxLog.d(TAG,
							"decryptCloudResponse:" + new String(decrypryByte, "UTF-8"));
				}
				
				// A null result means decrypt hit a crypto error. Control then reaches the
				// raw-text fallback below.
				if (null != decrypryByte) {
					// 将明文byte数组组成JSON串
					String response = new String(decrypryByte, "UTF-8");
					return response;
				}
			}
		} catch (UnsupportedEncodingException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			WxLog.w(TAG, new String(cloudResponse));
			WxLog.e("WxException", e.getMessage(), e);
		} catch (Exception e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		
		// After any failure the raw bytes come back as UTF-8 text, not null, so the caller
		// receives the undecrypted body.
		try {
			return new String(cloudResponse,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * 加密算法
	 */
	private final static String CipherMode = "AES/ECB/PKCS5Padding";

	
	/**
	 * AES解密
	 * <p>
	 * 
	 * @param data
	 *            待解密内容
	 * @param strKey
	 *            解密密钥
	 * @return 解密后的内容
	 */
	private static byte[] decrypt(byte[] data, String strKey) throws IllegalBlockSizeException{
		// 创建密钥
		SecretKeySpec key = createKey(strKey);

		// Crypto errors other than IllegalBlockSizeException are only logged and give null.
		// IllegalBlockSizeException goes up to decryptCloudResponse, which logs the raw response.
		Cipher cipher = null;
		byte[] decryptedData = null;
		try {
			// 根据ECB模式初始化Cipher
			cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.DECRYPT_MODE, key);

			// 获取解密内容
			decryptedData = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (BadPaddingException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (InvalidKeyException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		
		return decryptedData;
	}
	
	/**
	 * 创建密钥，不足32位补0，超出截断
	 * <p>
	 * 
	 * @param sKey
	 * @return AES密钥
	 */
	private static SecretKeySpec createKey(String sKey) {
		byte[] data = null;
		// A null key is treated as an empty string and then padded like any other key.
		if (sKey == null) {
			sKey = "";
		}

		StringBuffer sb = new StringBuffer(32);
		sb.append(sKey);

		// Short keys are padded with '0' characters up to 32. For example, a 5-character key gets
		// 27 '0' characters appended.
		while (sb.length() < 32) {
			sb.append("0");
		}

		// Longer keys are cut to their first 32 characters.
		if (sb.length() > 32) {
			sb.setLength(32);
		}

		try {
			// With ASCII characters the 32 characters become 32 bytes, an AES-256 key.
			data = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}

		return new SecretKeySpec(data, "AES");
	}
		
}
