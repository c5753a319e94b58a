/*
 * Wraps a channel callback so that each response first goes to an InetPush bound to the account
 * context, together with the listener of the channel that InetIO binds for the app id. Only then
 * is it passed on to the wrapped callback.
 */
package com.alibaba.mobileim.channel.service;

import android.os.RemoteException;

import com.alibaba.mobileim.channel.util.WxLog;

class WXIMAsycCallbackWrapper extends IIChannelCallback.Stub{
	private IIChannelCallback callback;
	private int mAppId;
	private int mCollectionType;
	private InetIO mIo;
	private InetIO.WxBinder mChannel;
	private InetPush push = new InetPush();
	
	WXIMAsycCallbackWrapper(IIChannelCallback callback, WXContextDefault context, InetIO io, int appId, int collectionType){
		this.callback = callback;
		push.setWXConetxt(context);
		mAppId = appId;
		mCollectionType = collectionType;
		mIo = io;
		if (mIo != null) {
			mChannel = mIo.getBindChannel(mAppId);
		}else {
			WxLog.w("WXIMAsycCallbackWrapper", "mIo=null");
		}
	}
	/**
	 * push.doAction consumes the response bytes, and the wrapped callback receives null instead of
	 * the data.
	 */
	@Override
	public void ResponseSuccess(int uri,byte[] data)
			throws RemoteException {
		if(mChannel != null){
			long time = System.currentTimeMillis();
			push.doAction(mChannel.getChannelListener(), mAppId, mCollectionType, uri, data, time, true);
		}
		if(callback != null){
			callback.ResponseSuccess(uri, null);
		}

	}

	@Override
	public void ResponseFail(int uri, int errorCode, byte[] data)
			throws RemoteException {
		// Looks up the channel again at failure time instead of using the mChannel fixed in the
		// constructor.
		InetIO.WxBinder channel = mIo != null ? mIo.getBindChannel(mAppId) : null;
		if(channel != null){
			push.ResponseFail(channel.getChannelListener(), uri, errorCode, data);
		}
		if(callback != null){
			callback.ResponseFail(uri, errorCode, data);
		}
	}
	
	public void setImageMsgPacker(IImageMsgPacker packer){
		this.push.setImagePacker(packer);
	}
}
