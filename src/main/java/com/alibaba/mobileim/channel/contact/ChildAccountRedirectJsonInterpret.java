/*
 * Adapts a raw string reply into a short user id for the wrapped callback. The id is the trimmed
 * text between the first and second single quote. Empty results forward error 1; a reply with no
 * quoted part, or whose id is "cntaobaounknown", forwards error 255 with the raw reply.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;

public class ChildAccountRedirectJsonInterpret implements IWxCallback {

	private IWxCallback mPresenterResult;

	public ChildAccountRedirectJsonInterpret(IWxCallback presenterResult) {
		mPresenterResult = presenterResult;
	}

	@Override
	public void onSuccess(Object... result) {
		// With no wrapped callback there is nobody to report to, so the result is dropped.
		if (mPresenterResult == null) {
			return;
		}
		if (result == null || result.length == 0) {
			onError(1, "");
			return;
		}

		
		String ret = (String) result[0];
		// For example, "id='abc'" splits into ["id=", "abc"], and "abc" is passed to
		// AccountUtils.getShortUserID.
		String[] resultArray = ret.split("'");
		if(resultArray.length > 1){
			String tcheID = resultArray[1].trim();
			if(!tcheID.equals("cntaobaounknown")){					
				mPresenterResult.onSuccess(AccountUtils.getShortUserID(tcheID));
				return;
			}
			
		}
		onError(255,  (String) result[0]);
	}

	@Override
	public void onError(int errCode, String description) {
		if (mPresenterResult != null) {
			mPresenterResult.onError(errCode, description);
		}
	}

	@Override
	public void onProgress(int progress) {
	}

}
