/*
 * Wraps a caller's IWxCallback and turns the raw String a ticket-list request succeeds with into
 * the TicketInfo built by TicketPacker. Errors and progress are forwarded unchanged.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;

public class TicketCallback implements IWxCallback {
	private IWxCallback callback;
	
	/**
	 * 构造函数
	 * @param callback 异步执行结果回调
	 */
	public TicketCallback(IWxCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(Object... results) {
		if(null != results
				&& results.length == 1
				&& results[0] instanceof String) {
		
			String data = (String)results[0];
			TicketPacker packer = new TicketPacker();
			if(0 == packer.unpackData(data)) {
				TicketInfo result = packer.getTicketInfo();
				if(null != callback) {
					callback.onSuccess(result);
				}
				return;
			}
		}
		onError(11, "");
	}

	@Override
	public void onError(int errCode, String errInfo) {
		if(null != callback) {
			callback.onError(errCode, errInfo);
		}
	}

	@Override
	public void onProgress(int progress) {
		if(null != callback) {
			callback.onProgress(progress);
		}
	}
}
