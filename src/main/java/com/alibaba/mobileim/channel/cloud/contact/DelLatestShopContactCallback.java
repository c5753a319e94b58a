/*
 * Deletes one shop contact from the cloud recent-contact list. It keeps the parent's response
 * handling (onSuccess, parseResult, the token retry on 51001/51003) and replaces only the request
 * it builds, the endpoint and the command number. The constructor passes null ids to the parent,
 * so the parent's list-building branch is never used here.
 */
package com.alibaba.mobileim.channel.cloud.contact;

import android.os.RemoteException;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.itf.CloudDelRecentShopContactRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONArray;

public class DelLatestShopContactCallback extends DelLatestContactCallback {

    /**
     * Single user id to delete. It is converted with hupanIdToTbId before sending, and it is
     * package-private.
     */
    String mUserId;

    public DelLatestShopContactCallback(EgoAccount account, String userId, int appId, IWxCallback callback) {
        super(account, null, appId, callback);
        mUserId = userId;
    }

    @Override
    protected void internalRequest(boolean needRetry) {
        CloudDelRecentShopContactRequest request = new CloudDelRecentShopContactRequest();
        String actor = getActor();
        request.addActor(actor);
        request.addNow(mEgoAccount.getServerTime()/1000);
        String token = null;
        try {
            // As in the parent, a RemoteException is only logged and the request is sent anyway.
            request.addKey(mSyncEnv.getCloudUniqKey());
            token = mSyncEnv.getCloudToken();
            request.addToken(token, mEgoAccount.getServerTime() / 1000, actor);
        } catch (RemoteException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }

        // The converted id goes out both as a single uid and as a one-element JSONArray. Both come
        // from the same conversion of mUserId.
        String cloudId = AccountUtils.hupanIdToTbId(mUserId);
        request.addUid(cloudId);
        JSONArray array = new JSONArray();
        array.put(AccountUtils.hupanIdToTbId(mUserId));
        request.addUids(array);
        // Same three-way dispatch as the parent: TCP, a blocking HTTP post parsed inline, or an
        // async post answered through the inherited onSuccess.
        if(isUseTcpChannel()){
            requestTcpChannel(request.getRequestParamForTcpChannel());
        }else if (needRetry) {
            parseResult(HttpChannel.getInstance().syncPostRequest(
                    HttpChannel.getCloudBaseUrl() + "imcloud/contact/delshoprcnt", request.getParams()));
        }else {
            HttpChannel.getInstance().asyncPostRequest(
                    HttpChannel.getCloudBaseUrl() + "imcloud/contact/delshoprcnt", request.getParams(), this);
        }
    }

    @Override
    protected int getCommonCmd() {
        // Differs from the parent's 4102, so the shop delete is told apart on the common command
        // path.
        return 4103;
    }


}
