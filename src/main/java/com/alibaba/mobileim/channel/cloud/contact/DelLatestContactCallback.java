/*
 * Removes a list of contacts from the account's recent-contact list in the cloud and reports the
 * outcome to the caller's IWxCallback. internalRequest stamps the request with the actor, the
 * server time divided by 1000, the key and the token, converts each contact id with
 * AccountUtils.hupanIdToTbId, and sends it over the TCP channel, as a blocking HTTP post parsed on
 * the spot, or as an asynchronous post answered through onSuccess. parseResult decrypts the reply,
 * calls onSuccess on the callback for code 0, and calls getToken for codes 51001 and 51003 while
 * the inherited mGetRctCntsTimes counter stays below 3.
 */
package com.alibaba.mobileim.channel.cloud.contact;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudJsonNameConst;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.itf.CloudDelRecentContactRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.taobao.statistic.TBS;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelLatestContactCallback extends CloudRequestCallback {
    
    /**
     * Ids as the caller passed them. When null or empty, internalRequest builds the request but
     * sends nothing.
     */
    private List<String> mContactId;
	
	public DelLatestContactCallback(EgoAccount account,List<String> contactId,int appId,IWxCallback callback){
		super(account,appId,callback);	
		mContactId = contactId;
	}
	
	@Override
	protected void internalRequest(boolean needRetry) {
		CloudDelRecentContactRequest request=new CloudDelRecentContactRequest();
		String actor = getActor();
        request.addActor(actor);
        request.addNow(mEgoAccount.getServerTime()/1000);
        String token = null;
        // A RemoteException from mSyncEnv is only logged, and the request still goes out without
        // the key or token that failed.
        try {
			request.addKey(mSyncEnv.getCloudUniqKey());
			token = mSyncEnv.getCloudToken();
			request.addToken(token, mEgoAccount.getServerTime() / 1000, actor);
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
        // The size check guarantees at least one trailing comma for deleteCharAt to remove. For
        // ids ["a","b"], the converted ids are joined as "x,y," and then cut to "x,y".
        if(mContactId!=null && mContactId.size() > 0) {
        	StringBuilder strBuilder=new StringBuilder();
        	JSONArray ids=new JSONArray();
        	for(String contact : mContactId) {
        		String cloudId = AccountUtils.hupanIdToTbId(contact);
        		strBuilder.append(cloudId);
        		strBuilder.append(",");
        		ids.put(cloudId);
        	}
        	strBuilder.deleteCharAt(strBuilder.length() - 1);
			// The same ids are sent twice, once as a comma-separated string and once as a
			// JSONArray.
			request.addUids(strBuilder.toString());   
			request.addUids(ids);
			// TCP wins over HTTP. With needRetry the blocking HTTP reply is parsed here, and
			// otherwise the reply reaches onSuccess through this callback.
			if(isUseTcpChannel()){
				requestTcpChannel(request.getRequestParamForTcpChannel());
			}else if (needRetry) {
				parseResult(HttpChannel.getInstance().syncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/contact/delrcnt", request.getParams()));
			}else {
				HttpChannel.getInstance().asyncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/contact/delrcnt", request.getParams(), this);
			}
        }
	}
	
	@Override
	public void onSuccess(Object... values) {
		// Only a single non-null String is accepted. Anything else reports code 11 straight to
		// mCallback, not through onError.
		if (values != null && values.length == 1) {
			String result = (String) values[0];
			if (result != null) {
                this.parseResult(result.getBytes());
                return;
            }
		}
		if (mCallback != null) {
            mCallback.onError(11, "");
        }    
	}
	
	
	protected void parseResult(byte[] retData) 
	{
		String rspStr = decryptCloudResponse(retData);
		try {
			if(IMChannel.DEBUG){
				WxLog.d(TAG, "DelLatestContactCallback:" + rspStr);
			}
            JSONObject object = new JSONObject(rspStr);
            // The field that holds the return code is named differently on TCP and HTTP, so the
            // name is looked up per channel.
            int retCode = object.getInt(CloudJsonNameConst.getRetCodeName(isUseTcpChannel()));
            if(retCode == 0) {
            	if(mCallback != null) {
            		mCallback.onSuccess();
            	}
            	return;
            }else if(retCode == 51001 || retCode == 51003) {
            	mGetRctCntsTimes ++;
            	if(mGetRctCntsTimes < 3){
            		getToken();
            		return;
            	}
            }
            // For appId 2 the raw response is sent as statistic event 24207 before the error is
            // reported.
            if (mAppId == 2) {
                TBS.Ext.commitEvent(24207, 0, rspStr, "0");
            }
		} catch (JSONException e) {
            // On a parse failure the event is sent only if there was response text to send.
            if (!TextUtils.isEmpty(rspStr) && mAppId == 2) {
                TBS.Ext.commitEvent(24207, 0, rspStr, "0");
            }
        	WxLog.e("WxException", e.getMessage(), e);
        }
		// Every path except success and a pending token retry ends here with code 254.
		onError(254, "");
	}

    @Override
    protected int getCommonCmd() {
        return 4102;
    }
}
