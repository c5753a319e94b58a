/*
 * Turns the channel's reply to a tribe-list request into one onFinish call on the supplied
 * listener. onSuccess expects exactly one result, an ImRspTribe, whose raw response data a
 * TribeListPacker unpacks into Tribe objects. onError passes the server code and message straight
 * through, and progress updates are ignored.
 */
package com.alibaba.mobileim.gingko.presenter.tribe.callback;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.tribe.Tribe;
import com.alibaba.mobileim.channel.itf.tribe.TribeListPacker;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取云端群列表
 */

public class GetTribeCallback implements IWxCallback {

    private Account mAccount;
    private GetTribeListner mCallback;

    public GetTribeCallback(Account account, GetTribeListner callback) {
        this.mAccount = account;
        this.mCallback = callback;
    }

    @Override
    public void onSuccess(Object... result) {
        // Any result count other than exactly one, including a null array, ends in a failed
        // onFinish with code 0 and the message "object is null".
        if (result != null && result.length == 1) {
            if (result[0] instanceof ImRspTribe) {
                ImRspTribe rsp = (ImRspTribe) result[0];
                TribeListPacker packer = new TribeListPacker();
                packer.unpackData(rsp.getRspData());
                ArrayList<Tribe> tribeList = packer.getTribes();
                // A null list from the packer is reported as failure with code 0 and an empty
                // message, while an empty but non-null list still counts as success.
                if (tribeList != null) {
                    mCallback.onFinish(true, tribeList, 0, "");
                } else {
                    mCallback.onFinish(false, null, 0, "");
                }
            }
        } else {
            mCallback.onFinish(false, null, 0, "object is null");
        }
    }

    @Override
    public void onError(int code, String errorMsg) {
        mCallback.onFinish(false, null, code, errorMsg);
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * succ is true only together with a non-null tribe list. On failure the list is null, and code
     * and errorMsg come from onError or are 0 plus a short text.
     */
    public interface GetTribeListner {
        void onFinish(boolean succ, List<Tribe> tribeList, int code, String errorMsg);
    }
}
