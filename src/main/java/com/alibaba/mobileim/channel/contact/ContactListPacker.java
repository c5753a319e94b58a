/*
 * Parses a reply whose "data" array holds contact objects into a map keyed by converted user id.
 * Each entry is filled by setJsonValue. An entry whose user_nick can't be read is logged and
 * skipped, while a missing or non-array "data" makes unpackData return -1. The map is never
 * cleared, so repeated calls on one instance keep adding to it.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人列表解析器
 * 
 */
class ContactListPacker extends ContactBasePacker implements JsonPacker {
	private static final String TAG = ContactListPacker.class.getSimpleName();
	private Map<String, IProfileContact> mContacts = new HashMap<String, IProfileContact>();

	protected ContactListPacker() {

	}

	public Map<String, IProfileContact> getContacts() {
		return mContacts;
	}

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		if (data != null) {
			try {
				WxLog.i(TAG, "ContactListPacker result:" + data);
				JSONArray jsonArray = new JSONObject(data).getJSONArray("data");
				int l = jsonArray.length();
				for (int i = 0; i < l; i++) {
					JSONObject contactObj = jsonArray.optJSONObject(i);
					try {
						// The key is converted the same way setJsonValue converts the contact's
						// own id, so key and contact id agree.
						String userId = AccountUtils.tbIdToHupanId(contactObj.getString("user_nick"));
						ProfileContact mContact = new ProfileContact();
						setJsonValue(mContact, contactObj);
						// A user id that appears twice keeps the later entry.
						mContacts.put(userId, mContact);
					} catch (JSONException e) {
						WxLog.w(TAG, e);
					}
				}
				// Returns 0 even if every entry was skipped and the map gained nothing.
				return 0;
			} catch (JSONException e) {
				WxLog.w(TAG, e);
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
		return -1;
	}

}
