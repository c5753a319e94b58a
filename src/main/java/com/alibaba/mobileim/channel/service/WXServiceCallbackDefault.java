/*
 * Turns a raw binder response into an IWxCallback result. For the expected command id it unpacks
 * the bytes into a new instance of the given packer class and reports onSuccess; otherwise it
 * reports onError.
 */
package com.alibaba.mobileim.channel.service;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WxLog;

public class WXServiceCallbackDefault extends IIChannelCallback.Stub {
	private static final String TAG = WXServiceCallbackDefault.class.getSimpleName();
	
	private final IWxCallback mNotify;
	private final int mCmd;
	private final Class<? extends ItfPacker> mCls;

	public WXServiceCallbackDefault(IWxCallback notify, int cmdId, Class<? extends ItfPacker> cls) {
		mNotify = notify;
		mCmd = cmdId;
		mCls = cls;
	}

	@Override
	public void ResponseSuccess(int cmdId, byte[] data) {
		notify(cmdId, data, true, 0);
	}

	@Override
	public void ResponseFail(int cmdId, int errcode, byte[] data) {
		WxLog.d(TAG+".api", cmdId + " ResponseFail, errcode:" + errcode);
		notify(cmdId, null, false, errcode);
	}
	
	/**
	 * A response counts as success only if state is true and, when both data and class are
	 * present, the packer is created through its no-arg constructor and unpackData returns 0. A
	 * failed unpack on a success response reports onError with errcode 0. A success with null data
	 * reports onSuccess(null).
	 */
	private void notify(int cmdId, byte[] data, boolean state, int errcode) {
		ItfPacker ret = null;
		WxLog.d(TAG+".api", "cmdid:" + cmdId + " state: " + state);
		if(cmdId == mCmd){
			if (data == null) {
				TBSWrapper.commitTBSEvent(24215, "unpackData", "notify:" + cmdId);
			}
			if(data != null && mCls != null){
				try {
					ItfPacker p = mCls.newInstance();
					if(p != null){
						int startRet = p.unpackData(data);
						if (startRet == 0) {
							ret = p;
						} else {
							state = false;
						}
					} else {
						state = false;
					}
				} catch (IllegalAccessException e) {
					WxLog.w(TAG+".api", "IllegalAccessException", e);
					WxLog.e("WxException", e.getMessage(), e);
					state = false;
				} catch (InstantiationException e) {
					WxLog.w(TAG+".api", "InstantiationException", e);
					WxLog.e("WxException", e.getMessage(), e);
					state = false;
				}
			}
			if(state){
				if(mNotify != null){
					mNotify.onSuccess(ret);
				}
			}else{
				if(mNotify != null){
					mNotify.onError(errcode, "");
				}
			}
			
		} else {// response for a different command than the one requested
			if(mNotify != null){
				// A mismatched command id always reports error code 3.
				mNotify.onError(3, "");
			}
		}
	}
}
