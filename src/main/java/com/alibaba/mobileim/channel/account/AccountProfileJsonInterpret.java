/*
 * Turns a raw JSON string result into a parsed profile account for a wrapped callback. onSuccess
 * expects exactly one String, parses it with an AccountProfilePacker bound to the given
 * EgoAccount, and forwards the resulting account. Missing, extra or unparsable results end in
 * error code 11, and every error is passed on unchanged.
 */
package com.alibaba.mobileim.channel.account;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

public class AccountProfileJsonInterpret implements IWxCallback {
    private static final String TAG = AccountProfileJsonInterpret.class.getSimpleName();
    private IWxCallback mPresenterResult;
    private EgoAccount mEgoAccount;
    
    public AccountProfileJsonInterpret(IWxCallback presenterResult, EgoAccount egoAccount) {
        this.mPresenterResult = presenterResult;
        mEgoAccount = egoAccount;
    }

    @Override
    public void onSuccess(Object... results) {
        if (results != null && results.length == 1) {
            // A non-String result throws ClassCastException here instead of reaching onError.
            String ret = (String) results[0];
            if (ret != null) {
                WxLog.d(TAG, "AccountProfileJsonInterpret:" + ret);
                AccountProfilePacker packer = new AccountProfilePacker(mEgoAccount);
                // unpackData returns 0 on success and -1 when the text or its "data" object cannot
                // be parsed.
                int unPackRet = packer.unpackData(ret);
                if (unPackRet == 0) {
                    if (mPresenterResult != null) {
                        mPresenterResult.onSuccess((Object) packer.getAccount());
                    }
                } else {
                    onError(11, "");
                }
            } else {
                onError(11, "");
            }
        } else {
            onError(11, "");
        }
    }

    @Override
    public void onProgress( int progress) {
        
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // With no wrapped callback, errors and results are silently dropped.
        if (mPresenterResult != null) {
            mPresenterResult.onError(errCode, errMsg);
        }
    }
}
