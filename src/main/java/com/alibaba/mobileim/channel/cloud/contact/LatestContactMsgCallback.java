/*
 * Asks the cloud for the latest chat message of each of a set of users within the 30 days before
 * the server time, and delivers a map from user id to that one message. internalRequest converts
 * and comma-joins the ids, builds the parameters around a single current-time value, and posts
 * over HTTP, either blocking and parsed inline or asynchronously and answered through onSuccess;
 * there is no TCP path. parseResult decrypts the reply and checks retCode.
 * parCloudMsgContentWrapper then reduces each user's parsed message list to its last element.
 * getCommonCmd always throws WXRuntimeException.
 */
package com.alibaba.mobileim.channel.cloud.contact;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.itf.CloudGetRecentContactMsgRequest;
import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class LatestContactMsgCallback extends CloudRequestCallback {

    private List<String> mUserIds;
    private String[] mSites;
    /**
     * When true, op type "auto" is sent; otherwise no op type parameter is added.
     */
    private boolean mAuto;
    private static final String TAG = LatestContactMsgCallback.class.getSimpleName();

    public LatestContactMsgCallback(EgoAccount egoAccount, List<String> userIds,
            String[] site, boolean auto, int appId, IWxCallback callback) {
        super(egoAccount, appId, callback);

        mAuto = auto;
        mUserIds = userIds;
        mSites = site;
    }

    @Override
    protected void internalRequest(boolean needRetry) {
        // mUserIds is iterated without a null check. An empty list yields an empty uids string,
        // and the length guard below skips trimming in that case.
        StringBuilder userIds = new StringBuilder();
        for (String userId : mUserIds) {
            String cloudId = AccountUtils.hupanIdToTbId(userId);
            userIds.append(cloudId).append(",");
        }
        if (userIds.length() > 0) {
            // Removes the trailing comma, so "x,y," becomes "x,y".
            userIds.replace(userIds.length() - 1, userIds.length(), "");
        }
        String site = "";
        String actor = this.getActor();
        if (mSites != null) {
            site = TextUtils.join(",", mSites);
        }
        // One time value is reused for the token, now, etime and btime, so all of them agree.
        long current = mEgoAccount.getServerTime()/1000;
        CloudGetRecentContactMsgRequest reqParam = new CloudGetRecentContactMsgRequest();
        // A RemoteException is only logged, and the request still goes out.
        try {
        	reqParam.addToken(mSyncEnv.getCloudToken(), current, actor);
            reqParam.addKey(mSyncEnv.getCloudUniqKey());
        } catch (RemoteException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        reqParam.addNow(current);
        reqParam.addActor(actor);
        reqParam.addCount(1);
        reqParam.addSite(site);
        reqParam.addOrder(1);
        reqParam.addETime(current);
        // 60*60*24*30 is 2,592,000 seconds, computed as a long because of 30L. With current
        // 3,000,000, btime is 408,000.
        reqParam.addBTime(current - 60 * 60 * 24 * 30L);
        reqParam.addUids(userIds.toString());
        if (mAuto) {
            reqParam.addOpType("auto");
        }
        // With needRetry the blocking reply is parsed here. Otherwise it arrives in onSuccess.
        if(needRetry){
            parseResult(HttpChannel.getInstance().syncPostRequest(
                    HttpChannel.getCloudBaseUrl() + "imcloud/chat/log/rcntlog", reqParam.getParams()));
        }else{
            String baseUrl = HttpChannel.getCloudBaseUrl();
            HttpChannel.getInstance().asyncPostRequest(baseUrl + "imcloud/chat/log/rcntlog",
                    reqParam.getParams(), this);
        }
    }

    @Override
    protected int getCommonCmd() {
        // Throws on every call, so any caller on the common command path fails.
        throw new WXRuntimeException("just for debug");
    }
    
    @Override
    public void onSuccess(Object... values) {
        if (values != null && values.length == 1) {
            String retMsg = (String) values[0];
            // A missing, extra or null value is reported through onError with code 11.
            if (retMsg != null) {
                this.parseResult(retMsg.getBytes());
                return;
            }
        }
        this.onError(11,"");
    }


    private void parseResult(byte[] retData) {
        String rspStr = this.decryptCloudResponse(retData);
        try {
            JSONObject obj = new JSONObject(rspStr);
            int retCode = obj.getInt("retCode");
            // Any non-zero code, including 51001 and 51003, ends in error 254 here with no token
            // retry.
            if (retCode != 0) {
                WxLog.d(TAG, rspStr);
                onError(254, "");
                return;
            }
            JSONObject object = obj.getJSONObject("result");
            Map<String, IMsg> map = parCloudMsgContentWrapper(object);
            if(this.mCallback != null) {
                mCallback.onSuccess(map);
            }
        } catch (JSONException e) {
            WxLog.w(TAG, e);
            WxLog.e("WxException", e.getMessage(), e);
            onError(254, "");
        }
    }

    private Map<String, IMsg> parCloudMsgContentWrapper(JSONObject jobj) {
        // A missing "actor" is logged and leaves this empty, which returns an empty map.
        String actor = "";
        Map<String, IMsg> map = new HashMap<String, IMsg>();
        try {
            actor = jobj.getString("actor");
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        if (TextUtils.isEmpty(actor)) {
            return map;
        }
        // Messages are parsed against the account's own ID, not against the actor read above.
        Map<String, List<IMsg>> msgsMap = CloudChatSyncUtil.parseMulCloudMsgContent(jobj, mEgoAccount.getID());
        Iterator<Entry<String, List<IMsg>>> it = msgsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<IMsg>> entry = it.next();
            String id = entry.getKey();
            // Keys are converted to the local id form only when they are Taobao ids. If two keys
            // convert to the same id, the one iterated later wins.
            if (AccountUtils.isCnTaobaoUserId(id)) {
                id = AccountUtils.tbIdToHupanId(id);
            }
            List<IMsg> msgs = entry.getValue();
            // Null or empty lists add no entry. Otherwise only the last message of each list is
            // kept.
            if (msgs != null && msgs.size() > 0) {
                IMsg msg = msgs.get(msgs.size() - 1);
                map.put(id, msg);
            }
        }
        return map;
    }
}
