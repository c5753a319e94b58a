/*
 * Adapts a TCP common-command reply into the string form that cloud requests expect. A single
 * ImRspCommoncmd result with a non-empty rsp becomes onSuccess with that string. Any other shape,
 * or an empty rsp, becomes onError with code 0. Errors and progress pass straight through, and
 * everything is dropped if the wrapped callback is null.
 */
package com.alibaba.mobileim.channel.cloud.common;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspCommoncmd;
import com.alibaba.mobileim.channel.util.WxLog;

public class CloudTcpChannelCallback implements IWxCallback{

	private IWxCallback mCallback;
	private static String TAG = CloudTcpChannelCallback.class.getSimpleName();
	public CloudTcpChannelCallback(IWxCallback callback){
		mCallback = callback;
	}
	
	@Override
	public void onSuccess(Object... result) {
		// A null result, or one with zero or several elements, is rejected here.
		if(result != null && result.length == 1) {
			if(result[0] instanceof ImRspCommoncmd) {
				ImRspCommoncmd imRspCommoncmd = (ImRspCommoncmd) result[0];
				
				if(TextUtils.isEmpty(imRspCommoncmd.getRsp())){
					WxLog.e(TAG, "rsp getRsp is empty");
					if(mCallback != null){
						mCallback.onError(0, "rsp getRsp is empty");
					}
					return;
				}
				// A nonzero retcode is only logged. The rsp string is still delivered as success,
				// so the receiver must parse the outcome itself.
				if(imRspCommoncmd.getRetcode() != 0){
					WxLog.e(TAG, "rsp retcode is "+imRspCommoncmd.getRetcode());
				}
				if(mCallback != null){
					mCallback.onSuccess(imRspCommoncmd.getRsp());
					return;
				}
			} else {
				WxLog.e(TAG, "result type is err");
				if(mCallback != null){
					mCallback.onError(0, "result type is err");
					return;
				}
			}
		} else {
			WxLog.e(TAG, "result is err");
			if(mCallback != null){
				mCallback.onError(0, "result error");
				return;
			}
		}
	}

	@Override
	public void onError(int errCode, String desc) {
		if(mCallback != null){
			mCallback.onError(errCode, desc);
		}
	}

	@Override
	public void onProgress(int progress) {
		if(mCallback != null){
			mCallback.onProgress(progress);
		}
	}

}
