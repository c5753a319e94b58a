/*
 * Wraps a caller's IWxCallback and turns the raw String a request succeeds with into a
 * ProfileContact, using ContactInfoPacker. Errors and progress reach the wrapped callback
 * unchanged.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;

public class ProfileInfoCallback implements IWxCallback {
	private IWxCallback mWxCallback;
	
	/**
	 * 构造函数
	 * @param callback 异步执行结果回调
	 */
	public ProfileInfoCallback(IWxCallback callback) {
		this.mWxCallback = callback;
	}

	@Override
	public void onSuccess(Object... results) {
		
		if(null != results 
				&& results.length == 1 
				&& results[0] instanceof String) {
			
			String data = (String)results[0];
			ContactInfoPacker packer = new ContactInfoPacker();
			if(0 == packer.unpackData(data)) {
				ProfileContact contact = packer.getProfileContact();
				// With no wrapped callback, the parsed contact is simply dropped.
				if(null != mWxCallback) {
					mWxCallback.onSuccess(contact);
				}
				return;
			}
		}
		onError(11, "");
	}

	@Override
	public void onError(int errCode, String errInfo) {
		if(null != mWxCallback) {
			mWxCallback.onError(errCode, errInfo);
		}
	}

	@Override
	public void onProgress(int progress) {
		if(null != mWxCallback) {
			mWxCallback.onProgress(progress);
		}
	}
}
