/*
 * Wraps a caller's IWxCallback and parses the JSON string a ticket-claim request succeeds with
 * into a TicketApplyVO before passing it on. Errors and progress are forwarded unchanged.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketApplyCallback implements IWxCallback {
	private IWxCallback callback;
	
	/**
	 * 构造函数
	 * @param callback 异步执行结果回调
	 */
	public TicketApplyCallback(IWxCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(Object... results) {
		if(null != results
				&& results.length == 1
				&& results[0] instanceof String) {
		
			String data = (String)results[0];
			TicketApplyVO vo = null;
			try {
				vo = new TicketApplyVO();
				JSONObject json = new JSONObject(data);
				if(json.has("code")){
					vo.code = json.getInt("code");
				}
				if(json.has("msg")){
					vo.message = json.getString("msg");
				}
				if(null != callback) {
					callback.onSuccess(vo);
				}
				return;
			}catch(JSONException e) {
				onError(400, e.getMessage());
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
