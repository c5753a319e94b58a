/*
 * Sends a tribe id and last known timestamp, then parses the reply into TribeMember objects with
 * nick, uid and role plus the new timestamp.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取群成员列表的协议
 */
public class TribeMembersPacker implements JsonPacker{
	private ArrayList<TribeMember> members;
	private int lastModified;
	private long tid;
	
	public ArrayList<TribeMember> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<TribeMember> members) {
		this.members = members;
	}

	public int getLastModified() {
		return lastModified;
	}

	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}
	
	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	@Override
	public String packData() {
		JSONObject obj = new JSONObject();
		try {
			// Unset fields go out as 0 for both tid and lastModified.
			obj.put("tid", tid);
			obj.put("lastModified", lastModified);
			return obj.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(),e);
		}

		return null;
	}

	@Override
	public int unpackData(String data) {
		try {
			JSONObject obj = new JSONObject(data);
			// members and lastModified are both read before the list is touched, so a reply
			// missing either keeps the previous list and returns -1.
			JSONArray memberArray = obj.getJSONArray("members");
			lastModified = obj.getInt("lastModified");
			if(members == null){
				members = new ArrayList<TribeMember>();
			}else{
				// The same list object is cleared and refilled, so references from getMembers see
				// the new members; an entry missing nick, uid or role stops the loop with the list
				// partly filled.
				members.clear();
			}
			int size = memberArray.length();
			JSONObject memberObj ;
			TribeMember member;
			for(int i=0;i<size;i++){
				memberObj = (JSONObject) memberArray.get(i);
				member = new TribeMember();
				member.setNick(memberObj.getString("nick"));
				member.setUid(memberObj.getString("uid"));
				member.setRole(memberObj.getString("role"));
				members.add(member);
			}
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(),e);
			return -1;
		}
		return 0;
	}
}
