/*
 * Sends, for each recent contact, its uid paired with its last message id, together with a count.
 * Both go into both the map and the JSON.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取最近联系人批量消息
 * 
 * 
 */
public class CloudGetRecentBatchMsgRequest extends CloudBaseRequest {
	
	/**
	 * 最近联系人的消息中如果有lastMsgId和uid，传下来
	 * key:uid value:lastMsgId的map
	 * @param uids
	 */
	public void addUids(Map<String, Long> uids){
		// A null or empty map returns early, leaving no uids key in either form.
		if(uids==null||uids.isEmpty()){
			return;
		}
		try {
			JSONArray jsonArray=new JSONArray();
			Iterator<Map.Entry<String, Long>> iterator = uids.entrySet().iterator();
			while (iterator.hasNext()) {
				JSONArray item=new JSONArray();
				Map.Entry<String, Long> entry = iterator.next();
				String uid=entry.getKey();
				// Each uid is converted by AccountUtils.hupanIdToTbId before it is sent.
				uid=AccountUtils.hupanIdToTbId(uid);
				// Unboxing a null value throws; the catch below logs it and neither form receives
				// uids.
				long lastMsgId=entry.getValue();
				item.put(uid);
				item.put(lastMsgId);
				// Each entry becomes a two-element array, so two entries give [[u1,5],[u2,9]]. The
				// map stores this array as its JSON text.
				jsonArray.put(item);
			}
			params.put("uids", jsonArray.toString());
			jsonObject.put("uids", jsonArray);
		} catch (Exception e) {
			WxLog.e("WxSdk", e.getMessage(), e);
		}
	}

	public void addCount(int count) {
		params.put("count", String.valueOf(count));
		try {
			jsonObject.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
