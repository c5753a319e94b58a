/*
 * Wraps a callback so that a successful result whose first element is a non-empty list triggers a
 * fetch of the latest conversation messages, and the caller receives that fetch's outcome instead
 * of the list. Empty or missing results and errors pass straight through to the wrapped callback.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.List;

public class PresenterResultCallBack implements IWxCallback {
	IWxCallback mIWxcallback;
	Account mWxAccount;
	String TAG = PresenterResultCallBack.class.getSimpleName();
	public PresenterResultCallBack(IWxCallback callBack, Account myAccount) {
		mIWxcallback = callBack;
		this.mWxAccount = myAccount;
	}

	@Override
	public void onSuccess(Object... result) {
		WxLog.d(TAG, "PresenterResultCallBack成功");
		if (result != null && result.length > 0) {
			// result[0] must be a List, since it is cast without a check.
			List conversationModels = (List) result[0];
			if (conversationModels != null && conversationModels.size() > 0) {
				// The wrapped callback gets this second call's result, error or progress, not the
				// original list.
				mWxAccount.getConversationManager().getLatestConversationMessages(new IWxCallback() {
					@Override
					public void onSuccess(Object... result) {
						WxLog.d(TAG, "getLatestConversationMessages成功");
						mIWxcallback.onSuccess(result);
					}

					@Override
					public void onError(int errCode, String description) {
						WxLog.d(TAG, "getLatestConversationMessages失败" );
						mIWxcallback.onError(errCode, description);
					}

					@Override
					public void onProgress(int progress) {
						mIWxcallback.onProgress(progress);
					}
				});
			}else{
				WxLog.d(TAG, "getLatestConversationMessages成功" );
				this.mIWxcallback.onSuccess(result);
			}
		} else {
			WxLog.d(TAG, "getLatestConversationMessages成功" );
			this.mIWxcallback.onSuccess(result);
		}
	}

	@Override
	public void onError(int errCode, String description) {
		WxLog.d(TAG, "PresenterResultCallBack失败" );
		mIWxcallback.onError(errCode, description);
	}

	@Override
	public void onProgress(int progress) {

	}
}
