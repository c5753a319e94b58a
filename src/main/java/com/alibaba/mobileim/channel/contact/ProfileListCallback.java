/*
 * Wraps a caller's IWxCallback and turns the raw String a request succeeds with into the map of
 * contacts built by ContactListPacker. Errors and progress are forwarded unchanged.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.Map;

public class ProfileListCallback implements IWxCallback {
	
	private IWxCallback mWxCallback;
	
	/**
	 * 构造函数
	 * @param callback 异步执行结果回调
	 */
	public ProfileListCallback(IWxCallback callback) {
		this.mWxCallback = callback;
	}

	@Override
	public void onSuccess(Object... results) {
		
		if(null != results
				&& results.length == 1
				&& results[0] instanceof String) {
		
			String data = (String)results[0];
			ContactListPacker packer = new ContactListPacker();
			if(0 == packer.unpackData(data)) {
				// A raw Map is passed on; the key and value types are whatever getContacts fills
				// in.
				Map result = packer.getContacts();
				if(null != mWxCallback) {
					mWxCallback.onSuccess(result);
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
