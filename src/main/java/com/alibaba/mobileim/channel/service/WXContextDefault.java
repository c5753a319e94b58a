/*
 * Holds one logged-in account's session state and exposes it through the IEgoAccount binder
 * interface: id, login token and state, online state, server time, and web and cloud tokens.
 * Nearly every getter and setter goes through getRef. getRef sends reads and writes to the
 * instance that InetIOService.searchEgo returns for the same account, so several WXContextDefault
 * objects for one account share one set of fields. getAccount, getId, setId and equalAccount use
 * this instance's own mAccount and mId instead. setId keeps the id assigned once and consistent
 * with the account, and throws only in debug builds.
 */
package com.alibaba.mobileim.channel.service;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.Serializable;

public class WXContextDefault extends IEgoAccount.Stub implements Serializable{
	private static final String TAG = WXContextDefault.class.getSimpleName();
	private static final long serialVersionUID = 2102447472913923488L;
	private String mId;
	private String mAccount;
	/**
	 * Transient, so the auth URL is dropped on serialization and reads null after deserialization
	 * until it is set again.
	 */
	private transient String mAuthUrl;
	private String mSignKey;
	private String mSignValue;
	private byte mLoginType = WXType.WXOnlineState.online.getValue();//在线状态
	private int mLoginState;
	private long mClientLocalTime;//获取token时的本地时间，单位为毫秒
	private long mServerTime;//获取token是的服务器时间，单位为秒
	private long mCloudTokenTime;//获取CloudToken时的服务器时间
	private long mCloudExpire;//CloudToken距离超时的时间
	private boolean mIsCloudOpened =false;//是否已开通云旺
	private long mCloudGetQStatBTime;//最后一次获取离线消息的时间
	private String mCloudToken;//云旺的cloudToken
	private String mCloudUniqKey;
	private String mCloudQToken;
	private String mWebTokenNew;
	private String mLoginToken = "";
	
	/**
	 * Cached instance that getRef forwards field access to. It stays null while no other instance
	 * is found for this account.
	 */
	private WXContextDefault mRef = null;
	
	/**
	 * A null or empty account is rejected with WXRuntimeException.
	 */
	WXContextDefault(String account){
		if(TextUtils.isEmpty(account)){
			throw new WXRuntimeException("try to get a empty account's WXContext!");
		}
		if((mAccount != null) && !mAccount.equals(account)){
			WxLog.e("WxContext", "account not equal2 old = " + mAccount + " new = " + account, new RuntimeException());
		}
		mAccount = account;
	}
	
	/**
	 * Returns the cached mRef if set, otherwise the result of searchEgo under this object's lock.
	 * With no registered instance it returns this without caching. A found instance equal to this
	 * is also not cached, so in both cases every later call searches again.
	 */
	private WXContextDefault getRef(){
		if (mRef != null) {
			return mRef;
		}
		final WXContextDefault sync = null;
		synchronized (this){
			WXContextDefault remoteEgo =  InetIOService.searchEgo(mAccount);
			if(remoteEgo == null){
				return this;
			}
			if(!remoteEgo.equals(this)){
				mRef = remoteEgo;
			}
			return remoteEgo;
		}
		
	}
	
	
	@Override
	public byte getOnlineState() {
		return getRef().mLoginType;
	}

	@Override
	public void setOnlineState(byte state) {
		getRef().mLoginType = state;
	}

	@Override
	public int getLoginState() {
		return getRef().mLoginState;
	}
	
	public void setLoginState(int loginState){
		getRef().mLoginState = loginState;
	}

	@Override
	public boolean isLoginSuccess() {
		return getRef().mLoginState == WXType.WXLoginState.success.getValue();
	}

	/**
	 * Unlike most getters, reads this instance's own mId and mAccount rather than the getRef
	 * target.
	 */
	@Override
	public String getAccount(int appId) {
		// in the wx service process, app ids 3 and 8 resolve through the id once it is known
		if ((appId == 3 || appId == 8) && InetIOService.isWxService() && (!TextUtils.isEmpty(mId))) {
			return AccountUtils.getLAccountOrId(mId, appId);
		}
		return AccountUtils.getLAccountOrId(mAccount, appId);
	}
	
	@Override
	public String getLoginToken() {
		return getRef().mLoginToken;
	}

	public void setLoginToken(String loginToken) {
		getRef().mLoginToken = loginToken;
	}

	@Override
	public String getId(int appId) {
		return AccountUtils.getLAccountOrId(mId, appId);
	}
	
	/**
	 * Stores the id converted for appId by getLAccountOrId. Three checks can fail: the short id
	 * looks like a phone or mail account; a different id is already stored; or the short id
	 * differs from the short form of mAccount, a check skipped for phone or mail accounts and for
	 * the OpenIM app id. Each failure throws WXRuntimeException only when InetIO.sDebug is set.
	 */
	@Override
	public void setId(String id, int appId) {
		WxLog.d(TAG, "setId:" + id + "  appId:" + appId);
		String newId = AccountUtils.getLAccountOrId(id, appId);
		String assertInfo = "";
		if (! TextUtils.isEmpty(id)) {
			String shortId = AccountUtils.getShortUserID(id);
			if (AccountUtils.isTelOrMailAccount(shortId)) {
				assertInfo += " id is illegal = " + shortId;
				if (InetIO.sDebug) {
					throw new WXRuntimeException(assertInfo);
				}
			}
		}
		
		if(!TextUtils.isEmpty(mId) && !TextUtils.equals(mId, newId)){//mId只能一次有效赋值
			assertInfo += " mid=" + mId + " newId=" + newId + " account=" + mAccount;
			if (InetIO.sDebug) {
				throw new WXRuntimeException(assertInfo);
			}
		}
			
		if (!TextUtils.isEmpty(mAccount)) {
			if (!AccountUtils.isTelOrMailAccount(AccountUtils.getShortUserID(mAccount)) && InetIO.sAppId != WXConstant.APPID.APPID_OPENIM) {
				String account = AccountUtils.getShortUserID(mAccount);
				String mid = AccountUtils.getShortUserID(newId);
				if (!TextUtils.equals(account, mid)) {
					assertInfo += " err shortid=" + account + " newShortId=" + mid;
					if (InetIO.sDebug) {
						throw new WXRuntimeException(assertInfo);
					}
					
				}
				}
		}
		
		
		// Assigns only when no id is stored yet, so in non-debug runs a conflicting later id is
		// ignored and the first one kept.
		if(TextUtils.isEmpty(mId)){
			mId = newId;
			if (!TextUtils.isEmpty(mAccount)) {
				if (!AccountUtils.isTelOrMailAccount(AccountUtils.getShortUserID(mAccount)) && InetIO.sAppId != WXConstant.APPID.APPID_OPENIM) {
					String account = AccountUtils.getShortUserID(mAccount);
					String mid = AccountUtils.getShortUserID(mId);
					if (!TextUtils.equals(account, mid)) {
						assertInfo += " err accountid=" + account + " mid=" + mid;
						if (InetIO.sDebug) {
							throw new WXRuntimeException(assertInfo);
						}
					}
					}
				}
			}
		if (!TextUtils.isEmpty(assertInfo)) {
			assertInfo += "------" + WXUtil.dumpCallStackTrace();
		}
		
	}

	/**
	 * Always returns an empty string; the newer web token lives in mWebTokenNew.
	 */
	@Override
	public String getWebToken() {
		return "";
	}
	
	@Override
	public void setWebTokenNew(String cookie) {
		getRef().mWebTokenNew = cookie;
	}

	@Override
	public String getAuthUrl() {
		return getRef().mAuthUrl;
	}
	
	public void setAuthUrl(String authUrl){
		getRef().mAuthUrl = authUrl;
	}

	/**
	 * Estimates the current server time in milliseconds as stored server seconds times 1000 plus
	 * the elapsed realtime since the token. Example: mServerTime 1,700,000 s, mClientLocalTime
	 * 5,000 ms and elapsedRealtime 8,000 ms give 1,700,000,000 + 3,000 = 1,700,003,000 ms. Falls
	 * back to the device wall clock when either stored value is 0 or elapsedRealtime has not
	 * passed mClientLocalTime.
	 */
	@Override
	public long getServerTime() {
		if((SystemClock.elapsedRealtime() <= getRef().mClientLocalTime) || (getRef().mServerTime == 0) || (getRef().mClientLocalTime == 0)){
			return System.currentTimeMillis();
		}
		return getRef().mServerTime * 1000 + SystemClock.elapsedRealtime() - getRef().mClientLocalTime;
	}
	
	@Override
	public void setServerTime(long serverTime){
		getRef().mServerTime = serverTime;
	}
	
	public long getClientLocalTime(){
		return getRef().mClientLocalTime;
	}

	/**
	 * Expects a SystemClock.elapsedRealtime reading, because getServerTime subtracts it from that
	 * clock.
	 */
	@Override
	public void setClientLocalTime(long clientLocalTime) {
		getRef().mClientLocalTime = clientLocalTime;
	}

	@Override
	public String getWebTokenNew() {
		return getRef().mWebTokenNew;
	}


	@Override
	public String getCloudQToken() {
		return getRef().mCloudQToken;
	}

	@Override
	public void setCloudQToken(String qToken) {
		getRef().mCloudQToken = qToken;
	}
	
	
	@Override
	public String getCloudUniqKey() {
		return getRef().mCloudUniqKey;
	}

	@Override
	public void setCloudUniqKey(String uniqKey) {
		getRef().mCloudUniqKey = uniqKey;
	}
	

	@Override
	public String getCloudToken() {
		return getRef().mCloudToken;
	}

	@Override
	public void setCloudToken(String cloudToken) {
		getRef().mCloudToken = cloudToken;
	}

	@Override
	public long getCloudGetQStatBTime() {
		return getRef().mCloudGetQStatBTime;
	}

	@Override
	public void setCloudGetQStatBTime(long cloudGetQStatBTime) {
		getRef().mCloudGetQStatBTime = cloudGetQStatBTime;
	}

	@Override
	public boolean isCloudOpened() {
		return getRef().mIsCloudOpened;
	}

	@Override
	public void setCloudIsOpened(boolean isCloudOpened) {
		getRef().mIsCloudOpened = isCloudOpened;

	}

	@Override
	public long getCloudExpire() {
		return getRef().mCloudExpire;
	}

	@Override
	public void setCloudExpire(long cloudExpire) {
		getRef().mCloudExpire = cloudExpire;
	}

	@Override
	public long getCloudTokenTime() {//云旺token获取时的服务器时间
		return getRef().mCloudTokenTime;
	}

	@Override
	public void setCloudTokenTime(long cloudTokenTime) {//云旺token获取时的服务器时间
		getRef().mCloudTokenTime = cloudTokenTime;
	}
	
	/**
	 * Goes through setLoginToken, so the token lands on the shared getRef instance.
	 */
	@Override
	public void updateTokenAfterBindPhone(String transferToken)
			throws RemoteException {
		setLoginToken(transferToken);
	}
	
	/**
	 * 恢复登录token
	 */
	@Override
	public void restoreTokenFromDB(String token)
	        throws RemoteException {
	    getRef().mLoginToken = token;
	}
	
	/**
	 * True when the account or id of this object equals the account or id of ctx, checked over all
	 * four pairs with AccountUtils.equalAccount. A null ctx gives false.
	 */
	public boolean equalAccount(WXContextDefault ctx){
		if(ctx == null){
			return false;
		}
		if(AccountUtils.equalAccount(mAccount, ctx.mAccount)){
			return true;
		}
		if(AccountUtils.equalAccount(mAccount, ctx.mId)){
			return true;
		}
		if(AccountUtils.equalAccount(mId, ctx.mAccount)){
			return true;
		}
		if(AccountUtils.equalAccount(mId, ctx.mId)){
			return true;
		}
		return false;
	}
	
	@Override
	public String getSignValue() throws RemoteException {
		return getRef().mSignValue;
	}

	@Override
	public String getSignKey() throws RemoteException {
		return getRef().mSignKey;
	}

	@Override
	public void setSignWebToken(String signKey, String signValue)
			throws RemoteException {
		getRef().mSignKey = signKey;
		getRef().mSignValue = signValue;
		
	}

}
