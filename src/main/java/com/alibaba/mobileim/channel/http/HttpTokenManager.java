/*
 * Caches per-account web tokens and sign key/token pairs in two static maps keyed by account ID,
 * backed by WXSecurityStoreWrapper storage. Getters look in memory first, then load from storage
 * and cache what they find, and return a value only while the account's server time is below its
 * absolute expiry. Otherwise they return the fixed values wrongWebToken, or dumyKey with an empty
 * token. Setters write to storage first and then replace the whole map, so only the most recently
 * set account stays cached. isTokenValid treats those fixed values as no token.
 */
package com.alibaba.mobileim.channel.http;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.WXSecurityStoreWrapper;
import com.alibaba.mobileim.channel.constant.WXType;

import java.util.HashMap;
import java.util.Map;

public class HttpTokenManager {

	private static HttpTokenManager instance;
	/**
	 * After a setter runs, a map holds only that account's entry, because setters clear it; later
	 * gets for other accounts add entries again.
	 */
	private static final Map<String,SignKeyToken> signKeyValueMap;
	private static final Map<String,WxWebToken> wxWebTokenMap;
	
	public static class SignKeyToken{
		private String uniqKey;
		private String token;
		private long  expire;
		public String getUniqKey() {
			return uniqKey;
		}
		public void setUniqKey(String uniqKey) {
			this.uniqKey = uniqKey;
		}
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		public long getExpire() {
			return expire;
		}
		public void setExpire(long expire) {
			this.expire = expire;
		}
		
	}
	
	public static class WxWebToken{
		private String token;
		private long  expire;
		
		public long getExpire() {
			return expire;
		}
		public void setExpire(long expire) {
			this.expire = expire;
		}
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		
		
	}
	static {
		instance = new HttpTokenManager();
		signKeyValueMap = new HashMap<String, SignKeyToken>();
		wxWebTokenMap = new HashMap<String, WxWebToken>();
	}

	private HttpTokenManager() {
	}

	public static HttpTokenManager getInstance() {
		return instance;
	}

	/**
	 * tokenType is the byte value of a WXAppTokenType, and any other value counts as invalid; for
	 * the sign type only the key is compared with dumyKey.
	 */
	public boolean isTokenValid(EgoAccount account, byte tokenType) {
		if (tokenType == WXType.WXAppTokenType.webToken.getValue()) {
			String token = getWxWebToken(account);
			return !TextUtils.isEmpty(token) && !token.equals("wrongWebToken");
		} else if (tokenType == WXType.WXAppTokenType.signToken.getValue()) {
			String keyToken[] = getSignKeyAndToken(account);
			return keyToken == null || keyToken.length != 2 ? false:(!keyToken[0].equals("dumyKey"));
		} else {
			return false;
		}
	}

	public String getWxWebToken(EgoAccount account) {
		String token = "wrongWebToken";
		long expire = 0;
		if (account != null) {
			WxWebToken wxWebToken = wxWebTokenMap.get(account.getID());
			if(null != wxWebToken){
				token = wxWebToken.getToken();
				expire = wxWebToken.getExpire();
			}else{
				// An empty stored token is not cached, so storage is read again on every call
				// until a token is set.
				String storedToken = WXSecurityStoreWrapper.getString(account.getID() + "_wxwebtoken");
				expire = WXSecurityStoreWrapper.getLong(account.getID()+ "_wxwebtoken_expire");
				if (!TextUtils.isEmpty(storedToken) ) {
					token = storedToken;
					WxWebToken token2 = new WxWebToken();
					token2.setToken(storedToken);
					token2.setExpire(expire);
					wxWebTokenMap.put(account.getID(),token2);
				}
			}
				
			long currentTime = account.getServerTime();
			// Expiry is an absolute server time in milliseconds; an expired entry stays in the map
			// but yields wrongWebToken.
			if(currentTime<expire){
				return token;
			}
		}
		return "wrongWebToken";
	}

	public void setWxWebToken(EgoAccount account, String token, int expire) {
		if (account != null) {
			// With server time T and expire 7200 seconds, the expiry becomes T + 7,200,000 ms;
			// multiplying by 1000L keeps the product in long range.
			long expireTime = account.getServerTime() + expire*1000L;
			WXSecurityStoreWrapper.putString(account.getID() + "_wxwebtoken", token);
			WXSecurityStoreWrapper.putLong(account.getID() + "_wxwebtoken_expire", expireTime);
			
			// Clearing drops every other account's cached token; those are reloaded from storage
			// on their next get.
			wxWebTokenMap.clear();
			WxWebToken wxWebToken = new WxWebToken();
			wxWebToken.setToken(token);
			wxWebToken.setExpire(expireTime);
			wxWebTokenMap.put(account.getID(), wxWebToken);
			
		}
	}

	public String[] getSignKeyAndToken(EgoAccount account) {
		String uniqKey = "dumyKey";
		String token = "";
		long expire = 0;
		if (account != null) {
			SignKeyToken signKeyToken = signKeyValueMap.get(account.getID());
			if(null != signKeyToken){
				uniqKey = signKeyToken.getUniqKey();
				token = signKeyToken.getToken();
				expire = signKeyToken.getExpire();
				
			}else{
				String storedKey = WXSecurityStoreWrapper.getString(account.getID() + "_uniqKey");
				String storedToken = WXSecurityStoreWrapper.getString(account.getID() + "_uniqToken");
				expire = WXSecurityStoreWrapper.getLong(account.getID() + "_expire");
				// A pair is cached only when both the key and the token were stored non-empty.
				if (!TextUtils.isEmpty(storedKey)
						&& !TextUtils.isEmpty(storedToken)) {
					uniqKey = storedKey;
					token = storedToken;
					SignKeyToken signKeyToken2 = new SignKeyToken();
					signKeyToken2.setUniqKey(uniqKey);
					signKeyToken2.setToken(token);
					signKeyToken2.setExpire(expire);
					signKeyValueMap.put(account.getID(),signKeyToken2);
				}
			}
			long currentTime = account.getServerTime();
			if(currentTime<expire){
				return new String[] { uniqKey, token };
			}
		}
		// A missing or expired pair gives dumyKey with an empty token, never null.
		return new String[] { "dumyKey", "" };
	}

	public void setSignKeyAndToken(EgoAccount account,
			String uniqKey, String token, int expire) {
		if (account != null) {
			long expireTime = account.getServerTime() + expire*1000L;
			WXSecurityStoreWrapper.putString(account.getID() + "_uniqKey", uniqKey);
			WXSecurityStoreWrapper.putString(account.getID() + "_uniqToken", token);
			WXSecurityStoreWrapper.putLong(account.getID() + "_expire", expireTime);
			
			String[] keyToken = new String[] { uniqKey, token };
			
			// Uses the same expiry arithmetic and single-entry map replacement as setWxWebToken.
			signKeyValueMap.clear();
			SignKeyToken signKeyToken = new SignKeyToken();
			signKeyToken.setUniqKey(uniqKey);
			signKeyToken.setToken(token);
			signKeyToken.setExpire(expireTime);
			signKeyValueMap.put(account.getID(),signKeyToken);
		}
	}

}
