/*
 * Fetches the account's recent contacts from the cloud and hands the caller a list of CloudContact
 * (user id plus time) and a timestamp; over TCP it also passes a map from contact to that
 * contact's last message. internalRequest assembles the parameters, starts a CloudPerfUtils timer
 * and sends over TCP, blocking HTTP or async HTTP. Every reply then goes through parseResult,
 * which stops the timer and picks a parser by channel, because the TCP reply is plain JSON with
 * fields "code", "uid" and "time", while the HTTP reply is decrypted and uses "retCode", "cntId",
 * "cntSnd" and "cntRcv". Timing totals live in static fields shared by all instances.
 */
package com.alibaba.mobileim.channel.cloud.contact;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudPerfUtils;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.itf.CloudGetRecentContactsRequest;
import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近联系人的异步callback
 *
 */
public class LatestContactCallback extends CloudRequestCallback {
    /**
     * Number of contacts to ask for, sent as the count parameter.
     */
    private int mCount;
    /**
     * true sends op type "auto" (1 on TCP), and false sends "manual" (0 on TCP).
     */
    private boolean mState;
    /**
     * Sent unchanged as btime.
     */
    private long btime;
    /**
     * Joined with commas into the site parameter. null gives an empty site string.
     */
    private String[] mSites;
    /**
     * Running sums across all instances, updated in end(). Their ratio is the average cost that
     * gets logged.
     */
    private static long totalCost = 0;
    private static long totalCount = 0;

    private static final String TAG = LatestContactCallback.class.getSimpleName();

    public LatestContactCallback(EgoAccount account, int count, boolean state,
                                 long btime, int appId, String[] sites, IWxCallback callback) {
        super(account, appId, callback);
        this.mCount = count;
        this.mState = state;
        this.btime = btime;
        this.mSites = sites;
    }

    @Override
    protected void internalRequest(boolean needRetry) {
        CloudGetRecentContactsRequest request = new CloudGetRecentContactsRequest();
        String actor = this.getActor();
        String site = "";
        if (mSites != null) {
            site = TextUtils.join(",", mSites);
        }
        // A RemoteException is only logged, and the request continues without the token or key.
        try {
            String token = this.mSyncEnv.getCloudToken();
            request.addToken(token, mEgoAccount.getServerTime() / 1000, actor);
            request.addKey(mSyncEnv.getCloudUniqKey());
        } catch (RemoteException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        request.addActor(actor);
        request.addNow(mEgoAccount.getServerTime()/1000);
        request.addSite(site);
        request.addCount(mCount);
        // TCP needs the numeric op type through addopType, and HTTP needs the string through
        // addOpType.
        if (this.mState) {
            if(isUseTcpChannel()){
                request.addopType(1);
            }else{
                request.addOpType("auto");
            }
        } else {
            if(isUseTcpChannel()){
                request.addopType(0);
            }else{
                request.addOpType("manual");
            }
        }
        request.addBtime(btime);
        TBSWrapper.commitTBSEvent(24215, "最近联系人",
                "startRequestLatestContact");
        // parseResult calls end(), which reads mPref, so the timer has to be set before any reply
        // is parsed.
        mPref = new CloudPerfUtils("getLatestContact", isUseTcpChannel());
        mPref.begin();
        if (this.isUseTcpChannel()) {
            requestTcpChannel(request.getRequestParamForTcpChannel());
        } else if (needRetry) {
            parseResult(HttpChannel.getInstance().syncPostRequest(
                    HttpChannel.getCloudBaseUrl() + "imcloud/contact/recent", request.getParams()));
        } else {
            HttpChannel.getInstance().asyncPostRequest(
                    HttpChannel.getCloudBaseUrl() + "imcloud/contact/recent", request.getParams(), this);
        }
    }


    @Override
    public void onSuccess(Object... values) {
        // A missing, extra or null value goes through onError with code 11.
        if (values != null && values.length == 1) {
            String result = (String) values[0];
            if (result != null) {
                this.parseResult(result.getBytes());
                return;
            }
        }
        this.onError(11,"");
    }

    private void parseResult(byte[] retData) {
        // The cost is recorded before parsing, so failed replies count toward the average too.
        end();
        if (this.isUseTcpChannel()) {
            parseTcpResult(retData);
        } else {
            parseHttpResult(retData);
        }
    }

    private void parseTcpResult(byte[] retData) {
        try {
            // The TCP reply is read as plain bytes with no decryption, unlike the HTTP path.
            String rspStr = new String(retData);
            if (IMChannel.DEBUG) {
                WxLog.d(TAG, "LatestContactCallback:" + rspStr);
            }
            JSONObject obj = new JSONObject(rspStr);
            int retCode = obj.getInt("code");
            if (retCode == 0) {
                List<CloudContact> list = new ArrayList<CloudContact>();
                JSONObject resultObj = obj.getJSONObject("result");
                JSONArray cntsArray = resultObj.getJSONArray("cnts");
                long timeStamp = 0;
                if (resultObj.has("timestamp")) {
                    timeStamp = resultObj.getLong("timestamp");
                }
                // The actor id is converted to the local form when it is a Taobao id, so the
                // message parsing below gets the same id form as the contact ids.
                String mId = resultObj.getString("actor");
                if(AccountUtils.isCnTaobaoUserId(mId)){
                    mId = AccountUtils.tbIdToHupanId(mId);
                }
                Map<String, IMsg> msgMap = new HashMap<String, IMsg>();
                if (cntsArray != null) {
                    for (int i = 0, len = cntsArray.length(); i < len; i++) {
                        JSONObject itemObj = cntsArray.optJSONObject(i);
                        long cntRcv = itemObj.getLong("time");
                        String cntId = itemObj.getString("uid");
                        if(AccountUtils.isCnTaobaoUserId(cntId)){
                            cntId = AccountUtils.tbIdToHupanId(cntId);
                        }
                        CloudContact lc = new CloudContact();
                        lc.setTime(cntRcv);
                        lc.setUserId(cntId);
                        list.add(lc);

                        // Only the last parsed message is kept. If three messages come back, index
                        // 2 is stored, and an empty list adds no entry. A repeated uid adds a
                        // second contact to the list but overwrites the map entry.
                        List<IMsg> msgs = CloudChatSyncUtil.parseOneCloudMsgContent(itemObj, mId, cntId);
                        if(!msgs.isEmpty()){
                            msgMap.put(cntId, msgs.get(msgs.size() - 1));
                        }
                    }
                }
                if (mCallback != null) {
                    // The TCP path passes three values, while the HTTP path passes only the list
                    // and the timestamp.
                    mCallback.onSuccess(list, timeStamp, msgMap);
                }
                TBSWrapper.commitTBSEvent(24215, "最近联系人", "onSuccess");
                return;
            } else {
                WxLog.d(TAG, "LatestContactCallback retcoparseHttpResult retcode=" + retCode);
            }
        } catch (Exception e) {
            WxLog.w(TAG, e);
            WxLog.e("WxSdk", e.getMessage(), e);
        }
        onError(254, "");
    }


    private void parseHttpResult(byte[] retData) {
        try {
            String rspStr = decryptCloudResponse(retData);
            if (IMChannel.DEBUG) {
                WxLog.d(TAG, "LatestContactCallback:" + rspStr);
            }
            JSONObject obj = new JSONObject(rspStr);
            // No token retry exists on the TCP parser; only this HTTP path handles 51001 and
            // 51003.
            int retCode = obj.getInt("retCode");
            if (retCode == 0) {
                List<CloudContact> list = new ArrayList<CloudContact>();
                JSONObject resultObj = obj.getJSONObject("result");
                JSONArray cntsArray = resultObj.getJSONArray("cnts");
                long timeStamp = 0;
                if (resultObj.has("timestamp")) {
                    timeStamp = resultObj.getLong("timestamp");
                }
                if (cntsArray != null) {
                    for (int i = 0, len = cntsArray.length(); i < len; i++) {
                        JSONObject itemObj = cntsArray.optJSONObject(i);
                        // Entries that are not objects, or that lack "cntId", are skipped instead
                        // of failing the whole reply.
                        if(itemObj == null) {
                            continue;
                        }
                        if (itemObj.has("cntId")) {
                            String cntId = itemObj.getString("cntId");
                            long cntSnd = 0, cntRv = 0;
                            if (itemObj.has("cntSnd")) {
                                cntSnd = itemObj.getLong("cntSnd");
                            }
                            if (itemObj.has("cntRcv")) {
                                cntRv = itemObj.getLong("cntRcv");
                            }
                            // The contact time is the later of send and receive, with a missing
                            // field counting as 0. For example, cntSnd 100 and cntRcv 250 give
                            // 250.
                            long time = cntSnd;
                            if (time < cntRv) {
                                time = cntRv;
                            }

                            if(AccountUtils.isCnTaobaoUserId(cntId)){
                                cntId = AccountUtils.tbIdToHupanId(cntId);
                            }
                            CloudContact lc = new CloudContact();
                            lc.setTime(time);
                            lc.setUserId(cntId);
                            list.add(lc);
                        }
                    }
                }
                if (mCallback != null) {
                    mCallback.onSuccess(list, timeStamp);
                }
                TBSWrapper.commitTBSEvent(24215, "最近联系人", "onSuccess");
                return;
            } else if (retCode == 51001 || retCode == 51003) {
                mGetRctCntsTimes++;
                // The first two token failures fetch a token and return. From the third onward the
                // loop warning is logged, and the statistic event below is sent.
                if (mGetRctCntsTimes < 3) {
                    getToken();
                    return;
                } else
                    WxLog.e(TAG, "循环次数过多");
                // Sits outside the brace-less else, so it runs only when retries are exhausted.
                // Other non-zero codes skip it and go straight to error 254.
                TBSWrapper.commitTBSEvent(24215, "最近联系人",
                        "onError=" + retCode);
            }
        } catch (JSONException e) {
            WxLog.w(TAG, e);
            WxLog.e("WxException", e.getMessage(), e);
        }
        onError(254, "");
    }


    @Override
    protected int getCommonCmd() {
        return 4100;
    }

    /**
     * Adds this request's elapsed cost to the shared totals and logs the running average.
     * totalCount is incremented before the division, so it is at least 1. The average is integer
     * division, so 250 total over 3 calls logs 83.
     */
    private synchronized void end() {
        totalCost += mPref.end();
        totalCount++;
        if (this.isUseTcpChannel()) {
            WxLog.i("CloudPref", "getlatestcontact use tcp avg cost:" + (totalCost / totalCount) + " count=" + totalCount);
        } else {
            WxLog.i("CloudPref", "getlatestcontact use http avg cost:" + (totalCost / totalCount) + " count=" + totalCount);
        }
    }
}
