/*
 * Holds one message to dispatch as a mutable record: an identifier, a DispatchMsgType, a notify
 * time and an ordered parameter list. Only this package or a subclass can create one, and each
 * field stays null or 0 until its setter runs.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;

import java.util.ArrayList;

class DispatchMsgWrapper implements IDispatchMsg{
	private ArrayList<Object> mParamList = new ArrayList<Object>();
	private String mMsgIdentify;
	private DispatchMsgType mMsgType;
	private long mTimeToNotify;
	
	protected DispatchMsgWrapper(){
		
	}

	public String getMsgIdentify() {
		return mMsgIdentify;
	}
	
	 public DispatchMsgType getMsgType() {
		return mMsgType;
	}

	public void setMsgIdentify(String msgSig) {
		this.mMsgIdentify = msgSig;
	}

	public ArrayList<Object> getParamList() {
		return mParamList;
	}

	public void setDispatchMsgType(DispatchMsgType msgType) {
		this.mMsgType = msgType;
	}

	/**
	 * Rejects null with a WXRuntimeException, so the list holds only non-null values, in call
	 * order.
	 */
	public void addParam(Object obj) {
		if (obj != null) {
			mParamList.add(obj);
		} else {
			throw new WXRuntimeException("param is null");
		}
	}

	@Override
	public long getTimeToNotify() {
		return mTimeToNotify;
	}

	@Override
	public void setTimeToNotify(long timeToNotify) {
		this.mTimeToNotify = timeToNotify;
		
	}

}
