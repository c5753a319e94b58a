/*
 * Carries the inputs a login needs and lets them cross a process boundary as a Parcelable. These
 * are the channel listener, credentials and token, session and auth data, device and OS details,
 * allot address, app id, extra data, channel type and account type. Strings default to empty, the
 * password type to password, the channel to CHANNEL_TCMS and the account type to
 * ACCOUNTTYPE_OPENIM. Setters for device, OS, allot, version and app id are package-private, so
 * only this package fills them. CREATOR rebuilds an instance by reading a Parcel in the order
 * writeToParcel wrote it.
 */
package com.alibaba.mobileim.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.IIChannelListener;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * Provides all parameters needed by login operation.
 * 
 * <br/>
 * 旺信登录需要的全部参数，包括：{@link IIChannelListener} 通道事件监听接口, 密码类型, 用户 password, 登录需要的token;
 */

public class LoginParam implements Parcelable{

    private static final String TAG = LoginParam.class.getSimpleName();
    /**
     * Binder-backed callback; it is written as a strong binder, so the receiving process talks to
     * the same listener object.
     */
    private IIChannelListener mListener;
    /**
     * 用户密码
     */
    private String mPassword = "";
    /**
     * Login token; like the other strings it starts empty rather than null.
     */
    private String mToken = "";
    /**
     * 用户 password 参数类型
     */
    private WXType.WXPwdType mPwdType = WXType.WXPwdType.password;
    /**
     * 上次登录IP
     */
    private String mLastIp = "";
    /**
     * 用户session参数
     */
    private String mSsoParam = "";
    /**
     * 登录会话id
     */
    private String mSessionId = "";
    private String mSecret = "";
    /**
     * 用户登录authCode
     */
    private String mAuthCode = "";
    /**
     * 授权地址
     */
    private String mAuthUrl = "";
    /**
     * 唯一标识
     */
    private String mUuid = "";
    /**
     * 设备类型
     */
    private byte mDevType;
    /**
     * 操作系统版本
     */
    private String mOsVer = "";
    /**
     * 操作系统型号
     */
    private String mOsType = "";
    /**
     * 分配地址
     */
    private String mAllotUrl = "";
    /**
     * 分配类型
     */
    private byte mAllotType;
    /**
     * wx版本号
     */
    private String mWxVersion = "";
    /**
     * 应用appid
     */
    private int mAppId;
    /**
     * 扩展数据
     */
    private String mExtraData = "";
    /**
     * TCP通道的类型
     */
    public static final int CHANNEL_TCMS = 1;
    /**
     * Values accepted by setTCPChannelType; the default is CHANNEL_TCMS.
     */
    public static final int CHANNEL_TCP = 2;
    public static final int CHANNEL_AUTO = 3;
    
    /**
     * Values accepted by setAccountType; the default is ACCOUNTTYPE_OPENIM.
     */
    public static final int ACCOUNTTYPE_WANGXIN = 0;
    public static final int ACCOUNTTYPE_OPENIM = 1;
    private int mTCPChannelType = CHANNEL_TCMS;
    private int mAccountType = ACCOUNTTYPE_OPENIM;

    
	public LoginParam() {}
	
	 /**
	  * Fields must be read in exactly the order writeToParcel writes them; changing either side
	  * alone corrupts every later field. mAccountType is carried last.
	  */
	 private LoginParam(Parcel source) {
		 // asInterface returns the local object when both sides share a process, and a proxy
		 // otherwise.
		 mListener = IIChannelListener.Stub.asInterface(source.readStrongBinder());
	     mPassword = source.readString();
	     mToken = source.readString();
	     // Turns the int written from getValue() back into the enum.
	     mPwdType = WXType.WXPwdType.valueOf(source.readInt());
	     mLastIp = source.readString();
	     mSsoParam = source.readString();
	     mSessionId = source.readString();
	     mSecret = source.readString();
	     mAuthCode = source.readString();
	     mAuthUrl = source.readString();
	     mUuid = source.readString();
	     mDevType = source.readByte();
	     mOsVer = source.readString();
	     mOsType = source.readString();
	     mAllotUrl = source.readString();
	     mAllotType = source.readByte();
	     mWxVersion = source.readString();
	     mAppId = source.readInt();
	     mExtraData = source.readString();
	     mTCPChannelType = source.readInt();
	     mAccountType = source.readInt();
    }
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// A listener must be set before writing, because this first line calls asBinder() on
		// mListener.
		dest.writeStrongBinder(mListener.asBinder());
		dest.writeString(mPassword);
		dest.writeString(mToken);
		// The enum travels as its int value and is rebuilt by WXPwdType.valueOf on read.
		dest.writeInt(mPwdType.getValue());
		dest.writeString(mLastIp);
		dest.writeString(mSsoParam);
		dest.writeString(mSessionId);
		dest.writeString(mSecret);
		dest.writeString(mAuthCode);
		dest.writeString(mAuthUrl);
		dest.writeString(mUuid);
		// Bytes and ints use their own write methods, and the reader must use the matching read
		// method, or every later field shifts.
		dest.writeByte(mDevType);
		dest.writeString(mOsVer);
		dest.writeString(mOsType);
		dest.writeString(mAllotUrl);
		dest.writeByte(mAllotType);
		dest.writeString(mWxVersion);
		dest.writeInt(mAppId);
		dest.writeString(mExtraData);
		dest.writeInt(mTCPChannelType);
		dest.writeInt(mAccountType);
	}
	
	public IIChannelListener getListener() {
		return mListener;
	}

	/**
	 * Accepts a MessageDispatcher, which must therefore implement IIChannelListener; other
	 * listener types arrive only through a Parcel.
	 */
	public void setListener(MessageDispatcher listener) {
		mListener = listener;
	}
	
	public WXType.WXPwdType getPwdType() {
		return mPwdType;
	}
	
	public void setPwdType(WXType.WXPwdType type) {
		mPwdType = type;
	}
	
	public String getLastIp() {
		return mLastIp;
	}
	
	public void setLastIp(String lastIp) {
		mLastIp = lastIp;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String pwd) {
		mPassword = pwd;
	}
	
	public byte getDevType() {
		return mDevType;
	}
	
	/**
	 * Package-private like the other device, OS, allot, version and app id setters, so outside
	 * callers can read these values but not set them.
	 */
	void setDevType(byte type) {
		mDevType = type;
	}
	
	public String getOsVer() {
		return mOsVer;
	}
	
	void setOsVer(String ver) {
		mOsVer = ver;
	}
	
	public String getOsType() {
		return mOsType;
	}
	
	void setOsType(String dev) {
		mOsType = dev;
	}
	
	public String getAllotUrl() {
		return mAllotUrl;
	}
	
	void setAllotUrl(String url) {
		mAllotUrl = url;
	}
	
	public byte getAllotType() {
		return mAllotType;
	}
	
	void setAllotType(byte type) {
		mAllotType = type;
	}
	
	public String getWxVersion() {
		return mWxVersion;
	}
	
	void setWxVersion(String ver) {
		mWxVersion = ver;
	}
	
	public int getAppId(){
		return mAppId;
	}
	
	void setAppId(int appid){
		mAppId = appid;
	}
	
	
	public String getAuthCode() {
		return mAuthCode;
	}

	public void setAuthCode(String authCode) {
		this.mAuthCode = authCode;
	}

	public String getUuid() {
		return mUuid;
	}

	public void setUuid(String uuid) {
		this.mUuid = uuid;
	}

	public String getSsoParam() {
		return mSsoParam;
	}

	public void setSsoParam(String mSsoParam) {
		this.mSsoParam = mSsoParam;
		// Logs only that the value changed, not the value itself.
		WxLog.d(TAG, "setSsoParam");
	}

	public String getAuthUrl() {
		return mAuthUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.mAuthUrl = authUrl;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	public String getSecret() {
		return mSecret;
	}

	public void setSecret(String secret) {
		this.mSecret = secret;
	}
	
	public String getExtraData() {
		return mExtraData;
	}

	public void setExtraData(String extraData) {
		this.mExtraData = extraData;
	}
	
	/**
	 * 设置TCP通道的类型
	 * 
	 * @param type CHANNEL_TCMS、CHANNEL_TCP 或 CHANNEL_AUTO
	 */
	public void setTCPChannelType(int type) {
		mTCPChannelType = type;
	}
	
	public int getTCPChannelType() {
		return mTCPChannelType;
	}
	/**
	 * 获取账号体系类型：ACCOUNTTYPE_WANGXIN = 0 或 ACCOUNTTYPE_OPENIM = 1，默认ACCOUNTTYPE_OPENIM
	 */
	public int getAccountType() {
		return mAccountType;
	}
	public void setAccountType(int accountType) {
		this.mAccountType = accountType;
	}
	
	
	/**
	 * Required by Parcelable: createFromParcel uses the private Parcel constructor, and newArray
	 * returns an array of nulls of the given size.
	 */
	public static final Parcelable.Creator<LoginParam> CREATOR = new Parcelable.Creator<LoginParam>() {

        @Override
        public LoginParam createFromParcel(Parcel source) {
            return new LoginParam(source);
        }

        @Override
        public LoginParam[] newArray(int size) {
            return new LoginParam[size];
        }
	 };
	
}
