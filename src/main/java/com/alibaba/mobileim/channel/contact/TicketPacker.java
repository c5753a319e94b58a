/*
 * Parses the ticket API's JSON reply into one TicketInfo. It reads the "data" object and turns
 * each entry of its "buyer_applied" and "seller_offered" arrays into a TicketVO. Callers run
 * unpackData first and read getTicketInfo only when it returned 0. packData is not used for this
 * direction and returns null.
 */
package com.alibaba.mobileim.channel.contact;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡券接口返回的Json数据解析类
 */
class TicketPacker implements JsonPacker {
	private static final String TAG = TicketPacker.class.getSimpleName();
	private TicketInfo ticketInfo;
	
	public TicketInfo getTicketInfo() {
		return ticketInfo;
	}
	
	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		if(TextUtils.isEmpty(data)) {
			return -1;
		}
		// The full reply is logged only in debug builds.
		if(IMChannel.DEBUG) {
			
			WxLog.i(TAG, "ticket api result:" + data);
		}
		ticketInfo = new TicketInfo();
		try {
			JSONObject json = new JSONObject(data).getJSONObject("data");
			if(json.has("buyer_applied")){//您已领取的卡券,个人领取来的卡券，数据结构buyer_applied
				JSONArray array =json.getJSONArray("buyer_applied");
				if(null != array && array.length() > 0){
					 // The count is the array length; for example, three applied entries and two
					 // offered entries give drawedNum 3 and ticketNum 2. Entries from both arrays
					 // go through the same addTicket.
					 ticketInfo.drawedNum = array.length();
					for(int i=0; i<array.length();i++){
						JSONObject obj = array.getJSONObject(i);
						if(null != obj){
							TicketVO ticket = new TicketVO();
							ticket.sellerNick = obj.getString("seller_nick");
							// buyer_nick is optional, and only claimed tickets read it.
							if(obj.has("buyer_nick")){
								ticket.buyerNick = obj.getString("buyer_nick");
							}
							ticket.id = obj.getLong("id");
							ticket.discount = obj.getLong("discount");
							ticket.condition = obj.getLong("condition");
							ticket.start = obj.getLong("start");
							ticket.end = obj.getLong("end");
							ticketInfo.addTicket(ticket);
						}
					}
				}
			}
			
			
			if(json.has("seller_offered")){
				JSONArray array =json.getJSONArray("seller_offered");
				if(null != array && array.length() > 0){
					 ticketInfo.ticketNum = array.length();
					for(int i=0; i<array.length();i++){
						JSONObject obj = array.getJSONObject(i);
						if(null != obj){
							TicketVO ticket = new TicketVO();
							ticket.sellerNick = obj.getString("seller_nick");
							ticket.id = obj.getLong("id");
							ticket.discount = obj.getLong("discount");
							ticket.start = obj.getLong("start");
							ticket.condition = obj.getLong("condition");
							ticket.end = obj.getLong("end");
							// limit and activity_id are read only for offered tickets. An offered
							// entry without activity_id therefore leaves activityId null, and
							// TicketVO.isDrawed reports it as claimed.
							if(obj.has("limit")){
								ticket.limit = obj.getInt("limit");
							}
							if(obj.has("activity_id")){
								ticket.activityId = obj.getLong("activity_id");
							}
							ticketInfo.addTicket(ticket);
						}
					}
				}
			}
			
			return 0;
		}catch(JSONException e) {
			WxLog.w(TAG, e);
		}
		return -1;
	}
}
