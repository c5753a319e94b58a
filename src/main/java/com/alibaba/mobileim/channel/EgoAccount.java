/*
 * Wraps an IEgoAccount as the current user's account view; it may be a local WXContextDefault or a
 * remote proxy. Most getters re-read their value from that interface on each call and cache it in
 * a field. On RemoteException they log and return the last cached value instead. Several setters
 * push to the interface first and then update the cache. Ids and accounts are normalized against
 * IMChannel.sAppId through AccountUtils, and setID runs consistency checks that throw only when
 * IMChannel.DEBUG is set. The flags about the PC client are copied into the
 * MessageNotificationManager singleton whenever they are read or written.
 */
package com.alibaba.mobileim.channel;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.service.IEgoAccount;
import com.alibaba.mobileim.channel.service.WXContextDefault;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EgoAccount是旺信的当前帐号数据结构
 * 
 */
public class EgoAccount {
	
	private static final String TAG = EgoAccount.class.getSimpleName();
	private static final String API_TAG = TAG+".api";
	
	/**
	 * Backing account source; every remote-backed getter and setter goes through it, and the
	 * constructor guarantees it is not null.
	 */
	private IEgoAccount mEgo;
	private String mId;
	/**
	 * Kept only in this object; nothing in this class hands it to mEgo.
	 */
	private LoginParam mParam = new LoginParam();
	private String mToken;
	private String mAccount;
	private String mSignKey;
	private String mSignValue;
	/**
	 * Raw WXInitState value, stored only here and never read from mEgo; it is 0 until setInitState
	 * runs.
	 */
	private int initState;
	private WXType.WXOnlineState mOnlineState = WXType.WXOnlineState.online;
	private String mAuthUrl;
	private long mCloudOpenTime;
	
	/**
	 * Counts id mismatches seen by getID, so that only the first ten of them can throw.
	 */
	private int mTBSCount;
	
	/**
	 * JSON key names written by getExtraInfo and read back by setExtraInfo; both sides must use
	 * the same names, or values are skipped on restore.
	 */
	private static final String CloudUniqKey = "CloudUniqKey";
	private static final String CloudToken = "CloudToken";
	private static final String CloudQToken = "CloudQToken";
	private static final String CloudGetQStatBtime = "CloudGetQStatBtime";
	private static final String CloudState = "CloudState";
	private static final String CloudExpire = "CloudExpire";
	private static final String CloudTokenTime = "CloudTokenTime";
	
	/**
	 * These flags and mIsPCWWOnline below are copied into MessageNotificationManager by their
	 * accessors; mPushMsgWhenPCWWOnline is only stored.
	 */
	private boolean mIsReceiveMsgWhenPCWWOnline = true;
	private boolean mPushMsgWhenPCWWOnline;   //收到消息时是否推送，默认false
	private boolean mIsPCWWOnline;
	

	
	/**
	 * The account is read at once, so a RemoteException here aborts construction instead of being
	 * logged as the getters do.
	 */
	EgoAccount (IEgoAccount egoAccount) throws WXRuntimeException, RemoteException {
		if (egoAccount == null) {
			throw new WXRuntimeException("IWXContext object is null.");
		}
		mEgo = egoAccount;
		mAccount = mEgo.getAccount(IMChannel.sAppId);
	}
	
	/**
	 * 获取当前LoginParam信息
	 * @return LoginParam
	 */
	public LoginParam getLoginParam() {
		WxLog.v(API_TAG,"getLoginParam");
		return mParam;
	}
	
	public IEgoAccount asInterface() {
		return mEgo;
	}
	
	/**
	 * 获取WXOnlineState
	 * @return WXOnlineState
	 */
	public WXType.WXOnlineState getOnlineState() {
		try {
			// On RemoteException the previous cached state is kept; it starts as online.
			mOnlineState = WXType.WXOnlineState.valueOf(mEgo.getOnlineState());
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		WxLog.i(API_TAG,"getOnlineState:"+mOnlineState);
		return mOnlineState;
	}
	
	/**
	 * 设置WXOnlineState
	 * @param state
	 */
	public void setOnlineState(WXType.WXOnlineState state) {
		WxLog.i(API_TAG,"setOnlineState:"+ state);

		try {
			// The cache below is updated even if this remote call fails; the next getOnlineState
			// overwrites it with whatever mEgo reports.
			mEgo.setOnlineState(state.getValue());
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		this.mOnlineState = state;
	}
	
	/**
	 * 获取WXLoginState
	 * @return WXLoginState
	 */
	public WXType.WXLoginState getLoginState() {
		// No cache here: a failed remote read reports idle.
		WXType.WXLoginState state = WXType.WXLoginState.idle;
		try {
			state = WXType.WXLoginState.valueOf(mEgo.getLoginState());
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		WxLog.i(API_TAG, "getLoginState:"+state.getValue());
		return state;
	}
	
	/**
	 * 获取WXInitState
	 * @return WXInitState
	 */
	public WXType.WXInitState getInitState() {
		// Any exception from valueOf, such as an unknown stored value, falls back to idle.
		try {
			return WXType.WXInitState.valueOf(initState);
		} catch (Exception e) {
			WxLog.w(TAG, e);
		}
		return WXType.WXInitState.idle;
	}
	
	/**
	 * 设置WXInitState
	 * @param state
	 */
	public void setInitState(WXType.WXInitState state) {
		initState = state.getValue();
	}
	
	public String getAccount() {
		try {
			mAccount = mEgo.getAccount(IMChannel.sAppId);
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		WxLog.d(API_TAG, "getAccount:"+mAccount+" appId:"+IMChannel.sAppId);
		// The raw account is cached, but the returned value is normalized for IMChannel.sAppId by
		// AccountUtils.getLAccountOrId.
		return AccountUtils.getLAccountOrId(mAccount,IMChannel.sAppId);
	}
	
	/**
	 * 获取当前帐号的登录验证 token 
	 * @return 当前帐号登录验证信息
	 */
	public String getToken() {
		try {
			mToken = mEgo.getLoginToken();
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		return mToken;
	}
	
	/**
	 * 设置签名key和value
	 * 
	 * @param key  签名key
	 * @param value 签名value
	 */
	public void setSignWebToken(String key, String value) {
		try {
			mEgo.setSignWebToken(key, value);
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		mSignKey = key;
		mSignValue = value;
	}
	
	public void resetToken(String token) {
		try {
			mEgo.updateTokenAfterBindPhone(token);
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		mToken = token;
	}
	
	/**
	 * 返回当前旺信用户的id信息
	 * @return 用户id
	 */
	public String getEgoId() {
	    // Queries app id 0 instead of IMChannel.sAppId. Unlike getID, it turns a RemoteException
	    // into a WXRuntimeException rather than returning a cached value.
	    try {
            return mEgo.getId(0);
        } catch (RemoteException e) {
            throw new WXRuntimeException("RemoteException");
        }
	}
	
	/**
	 * 返回当前旺信用户的id信息
	 * @return 用户id
	 */
	public String getID() {
		try {
			String tempId = mEgo.getId(IMChannel.sAppId);
            if (!TextUtils.isEmpty(mId)) {
	            // The counter increments only when the ids differ, because && skips it otherwise.
	            // With IMChannel.DEBUG set, the first ten mismatches (counts 0 to 9) throw and
	            // later ones pass.
	            if (!TextUtils.equals(tempId, mId) && mTBSCount++ < 10) {
	                String errorMsg = "tempID="+tempId+" mId="+mId;
	                //异常最好抛给开发者
	                if(IMChannel.DEBUG)
	                    throw new WXRuntimeException(errorMsg);
	            }
			}
			// When no mismatch throws, the remote id replaces the cache, so getID follows mEgo
			// even after setID.
			mId = tempId;
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
        WxLog.v(API_TAG, "getID(), id="+mId);
		return AccountUtils.getLAccountOrId(mId,IMChannel.sAppId);
	}
	
	/**
	 * 设置当前旺信用户的id信息
	 * @param id
	 */
	public void setID(String id) {
	    WxLog.d(API_TAG, "setID, id="+id+" appid:"+IMChannel.sAppId);
        // Collects inconsistency details; each check below throws with it only when
        // IMChannel.DEBUG is set.
        String errorMsg = "";
        String realID=id;
        int realAppID=IMChannel.sAppId;
        // When bound to the service, an id that AccountUtils.isCnTaobaoUserId accepts is converted
        // by tbIdToHupanId and stored under app id 2 instead of IMChannel.sAppId.
        if (IMChannel.isBoundWXService()) {
            if (AccountUtils.isCnTaobaoUserId(id)) {
                realID = AccountUtils.tbIdToHupanId(id);
                realAppID=2;
            }
        }
		if(IMChannel.getAppId() == 2 && !TextUtils.isEmpty(id)){
			AccountUtils.getShortUserID(id);
		}
		try {
			mEgo.setId(realID, realAppID);
		} catch (RemoteException e) {
            errorMsg+="  RemoteException="+e.getMessage();
			WxLog.w(TAG, e);
		}
		// Normalized form of the id just written to mEgo; it is used by the checks below and as
		// the first cached mId.
		String tempID = AccountUtils.getLAccountOrId(realID, IMChannel.sAppId);
        // When IMChannel.getAppId() is 2, replacing an already cached id with a different one
        // counts as an inconsistency.
        if (IMChannel.getAppId() == 2 && !TextUtils.isEmpty(mId)) {
            if (!TextUtils.equals(mId,tempID)) {
                errorMsg += " mid="+mId + " newId="+tempID+" account="+mAccount;

                if(IMChannel.DEBUG) {
                    throw new WXRuntimeException(errorMsg);
                }
            }
        }
        // For non-OpenIM apps whose account is not a phone or mail account by AccountUtils, the
        // short forms of the account and the new id must match.
        if(IMChannel.sAppId != WXConstant.APPID.APPID_OPENIM&&!TextUtils.isEmpty(mAccount)){
            if(!AccountUtils.isTelOrMailAccount(AccountUtils.getShortUserID(mAccount))){
                String err_account = AccountUtils.getShortUserID(mAccount);
                String err_id = AccountUtils.getShortUserID(tempID);
                if(!TextUtils.equals(err_account, err_id)){
                    errorMsg += " err shortid="+err_account+" newShortId="+err_id;
                    if(IMChannel.DEBUG)
                        throw new WXRuntimeException(errorMsg);
                }
            }
        }

        //旺信用户帐号
		if(TextUtils.isEmpty(mId)){
		    // mId is filled only while it is empty, so a later setID leaves the cache unchanged;
		    // getID refreshes it from mEgo instead.
		    mId = tempID;
            
            if(IMChannel.sAppId != WXConstant.APPID.APPID_OPENIM&&!TextUtils.isEmpty(mAccount)){
                if(!AccountUtils.isTelOrMailAccount(AccountUtils.getShortUserID(mAccount))){
                    String err_account = AccountUtils.getShortUserID(mAccount);
                    String err_id = AccountUtils.getShortUserID(mId);
                    if(!TextUtils.equals(err_account, err_id)){
                        errorMsg += " err accountid="+err_account+" mid="+err_id;
                        if(IMChannel.DEBUG)
                            throw new WXRuntimeException(errorMsg);
                    }
                }
            }
		}
		
		if(!TextUtils.isEmpty(errorMsg)) {
		    errorMsg +="-------"+WXUtil.dumpCallStackTrace();
		}
	}
	
	/**
	 * 获取当前帐号的签名key
	 * @return 签名key
	 */
	public String getSignKey() {
		try {
			mSignKey = mEgo.getSignKey();
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		return mSignKey;
	}
	
	/**
	 * 获取当前帐号的签名value
	 * @return 签名value
	 */
	public String getSignValue() {
		try {
			mSignValue = mEgo.getSignValue();
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		return mSignValue;
	}

	/**
	 * 获取授权地址
	 * @return
	 */
	public String getAuthUrl() {
		try {
			mAuthUrl = mEgo.getAuthUrl();
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		WxLog.d(API_TAG, "getAuthUrl:"+mAuthUrl);
		return mAuthUrl;
	}
	
	public boolean isLoginSuccess() {
		boolean isLoginSucc = false;
		try {
			// A failed remote read counts as not logged in.
			isLoginSucc = (WXType.WXLoginState.success.getValue() == mEgo.getLoginState());
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
        WxLog.i(API_TAG, "isLoginSuccess, ret="+isLoginSucc);
		return isLoginSucc; 
	}
	
	public long getServerTime() {
		try {
			return mEgo.getServerTime();
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
			// Falls back to the local clock, so callers still get a timestamp, though it may
			// differ from server time.
			return System.currentTimeMillis();
		}
	}
	
	public long getCloudOpenTime() {
		try {
			mCloudOpenTime = mEgo.getCloudGetQStatBTime();
		} catch (RemoteException e) {
			WxLog.w(TAG, e);
		}
		return mCloudOpenTime;
	}
	
	public String getExtraInfo() {
		// Each Cloud value is read from mEgo into one JSON object. If a read fails partway, the
		// keys already put are kept and the partial object is returned; if the first read fails,
		// the result is {}.
		JSONObject json = new JSONObject();
		try {
			
			json.put(CloudExpire, mEgo.getCloudExpire());
			json.put(CloudGetQStatBtime, mEgo.getCloudGetQStatBTime());
			json.put(CloudQToken, mEgo.getCloudQToken());
			json.put(CloudState, mEgo.isCloudOpened());
			json.put(CloudToken, mEgo.getCloudToken());
			json.put(CloudTokenTime, mEgo.getCloudTokenTime());
			json.put(CloudUniqKey, mEgo.getCloudUniqKey());
			
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		return json.toString();
	}
	
	public void setExtraInfo(String extraInfo) {
		// Empty or null input is ignored. Otherwise only keys present in the JSON are written, in
		// the order below, and a parse or remote error stops the remaining writes.
		if (!TextUtils.isEmpty(extraInfo)) {
			try {
				JSONObject json = new JSONObject(extraInfo);
				if (json.has(CloudExpire)) {
					mEgo.setCloudExpire(json.getLong(CloudExpire));
				}
				if (json.has(CloudGetQStatBtime)) {
					mEgo.setCloudGetQStatBTime(json.getLong(CloudGetQStatBtime));
				}
				if (json.has(CloudQToken)) {
					mEgo.setCloudQToken(json.getString(CloudQToken));
				}
				if (json.has(CloudState)) {
					mEgo.setCloudIsOpened(json.getBoolean(CloudState));
				}
				if (json.has(CloudToken)) {
					mEgo.setCloudToken(json.getString(CloudToken));
				}
				if (json.has(CloudTokenTime)) {
					mEgo.setCloudTokenTime(json.getLong(CloudTokenTime));
				}
				if (json.has(CloudUniqKey)) {
					mEgo.setCloudUniqKey(json.getString(CloudUniqKey));
				}
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			} catch (RemoteException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
	}
	
	public boolean isNotifyMsgWhenPCWWOnline(){
		// Reading also reapplies the flag to MessageNotificationManager, keeping that singleton in
		// step with this object.
		MessageNotificationManager.getInstance().setReceive(mIsReceiveMsgWhenPCWWOnline);
		return mIsReceiveMsgWhenPCWWOnline;
	}
	
	/**
	 * 在电脑旺旺在线情况下是否收取消息通知,默认为true
	 * @param receive
	 */
	public void setNotifyMsgWhenPCWWOnline(boolean receive){
		mIsReceiveMsgWhenPCWWOnline=receive;
		MessageNotificationManager.getInstance().setReceive(mIsReceiveMsgWhenPCWWOnline);
	}
	
	
	public boolean isPCWWOnline(){
		MessageNotificationManager.getInstance().setPcWWOnline(mIsPCWWOnline);
		return mIsPCWWOnline;
	}
	
	protected void setPCWWOnline(boolean isPCWWOnline){
		MessageNotificationManager.getInstance().setPcWWOnline(isPCWWOnline);
		mIsPCWWOnline=isPCWWOnline;
	}
	
	public boolean isProxy() {
	    // True when mEgo is anything other than a local WXContextDefault.
	    return (this.mEgo instanceof WXContextDefault) ? false :  true;
	}
	
	public boolean isPushMsgWhenPCWWOnline() {
		return mPushMsgWhenPCWWOnline;
	}

	public void setPushMsgWhenPCWWOnline(boolean isPushMsgWhenPCWWOnline) {
		this.mPushMsgWhenPCWWOnline = isPushMsgWhenPCWWOnline;
	}
	
}
