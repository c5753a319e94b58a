/*
 * Holds the inputs of one login: user id, password, password type, timeout in milliseconds, TCP
 * channel type and server type. The constructor normalises the user id and sets the password type
 * to yw; the other fields keep their defaults until a setter changes them, and setters store
 * values unchecked.
 */
package com.alibaba.mobileim;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.login.YWPwdType;

import java.util.Locale;

public class YWLoginParam {

	private String mUserId;
	private String mpassword;
	private YWPwdType mPwdType;
	private long mLoginTimeOut = 10000;
	private int mTcpChannelType = 1;
	private int mServerType = 1;
	/**
	 * 默认方式
	 * @param userId
	 * @param password
	 * @return
	 */
	public static YWLoginParam createLoginParam(String userId,String password){
		return new YWLoginParam(userId, password);
	}
	
	public YWLoginParam(String userId,String password){
		mPwdType = YWPwdType.yw;
		// Locale.US keeps lower-casing independent of the device locale; a null userId throws
		// NullPointerException here, so the check below only matters for empty ids.
		mUserId = userId.toLowerCase(Locale.US);
		// An id over 8 characters that starts with this fixed prefix is shortened by AccountUtils,
		// and an event logs the id as originally passed.
		if(!TextUtils.isEmpty(mUserId)&&mUserId.startsWith("cnhhupan")&&mUserId.length()>8){
			mUserId = AccountUtils.getShortUserID(mUserId);
			TBSWrapper.commitTBSEvent(65144, "SERVICE_BIND_CASH", "YWLoginParam userid="+userId);
		}
		mpassword = password;
	}
	/**
	 * 获得登录账号
	 * @return
	 */
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * 设置用户
	 * @param userId
	 */
	public void setUserId(String userId) {
		// Stored as given, without the constructor's lower-casing or shortening.
		this.mUserId = userId;
	}
	/**
	 * 获得登录密码
	 * @return
	 */
	public String getPassWord() {
		return mpassword;
	}
	/**
	 * 设置密码
	 * @param password
	 */
	public void setPassWord(String password) {
		this.mpassword = password;
	}
	
	/**
	 * 设置登录方式
	 * @param type
	 */
	public void setPwdType(YWPwdType type) {
		this.mPwdType = type;
	}
	/**
	 * 获得登录方式，
	 * @return
	 */
	public YWPwdType getPwdType(){
		return mPwdType;
	}
	
	
	/**
	 * 设置Tcp连接的类型，默认为1
	 * @param channelType
	 */
	@Deprecated
	public void setTcpChannelType(int channelType) {
		mTcpChannelType = channelType;
	}
	/**
	 * 获得Tcp连接的类型
	 * @return
	 */
	public int getTcpChannelType() {
		return mTcpChannelType;
	}
	
	/**
	 * 获得登录的时限
	 * @return mLoginTimeOut
	 */
	public long getLoginTimeOut() {
		return mLoginTimeOut;
	}
	/**
	 * 设置登录的时限
	 * @param mLoginTimeOut：ms
	 */
	public void setLoginTimeOut(long mLoginTimeOut) {
		this.mLoginTimeOut = mLoginTimeOut;
	}
	
	/**
	 * 获得服务器的类型
	 * @return
	 */
	public int getServerType() {
		return mServerType;
	}
	/**
	 * 设置服务器的类型
	 * 默认值为1
	 * @param mServerType
	 */
	@Deprecated
	public void setServerType(int mServerType) {
		this.mServerType = mServerType;
	}
	
	
	
	

}
