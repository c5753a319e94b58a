/*
 * Shared base for the contact JSON parsers. setJsonValue copies the common profile fields from one
 * JSON object into a ProfileContact. Each field is read in its own try block, so a missing or
 * mistyped field is skipped without stopping the rest. Text that may carry HTML markup is decoded
 * to plain text with Html.fromHtml.
 */
package com.alibaba.mobileim.channel.contact;

import android.text.Html;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactBasePacker {
	private static final String TAG = ContactBasePacker.class.getSimpleName();

	protected ContactBasePacker() {

	}

	/**
	 * A null object leaves the contact untouched; otherwise only the keys present change the
	 * contact, so fields set earlier by a subclass survive.
	 */
	protected void setJsonValue(ProfileContact contact, JSONObject contactObj) {
		if (contactObj != null) {
			try {
				// The nick is converted with tbIdToHupanId; a missing key throws, and the
				// exception is swallowed, leaving the id unset.
				contact.setUserId(AccountUtils.tbIdToHupanId(contactObj.getString("user_nick")));
			} catch (JSONException e) {
			}
			try {
				if (contactObj.has("signature"))
					contact.setSelfDesc(Html.fromHtml(contactObj.getString("signature")).toString());
			} catch (JSONException e) {
			}
			try {
				// Read without a has() check, so a missing avatar throws and is ignored, leaving
				// the previous value.
				contact.setAvatarUrl(contactObj.getString("avatar"));
			} catch (JSONException e) {
			}

			try {
				if (contactObj.has("name"))
					contact.setProfileName(Html.fromHtml(contactObj.getString("name")).toString());
			} catch (JSONException e) {
				WxLog.w(TAG, e);
			}

			try {
				// Maps "男" to 1 and "女" to 0, and any other value to -1; when the key is absent
				// the gender is left unchanged.
				if (contactObj.has("gender")) {
					String gender = contactObj.getString("gender");
					if ("男".equals(gender)) {
						contact.setGender(1);
					} else if ("女".equals(gender)) {
						contact.setGender(0);
					} else {
						contact.setGender(-1);
					}
				}
			} catch (JSONException e) {
				WxLog.w(TAG, e);
			}

			try {
				if (contactObj.has("region"))
					contact.setRegion(contactObj.getString("region"));
			} catch (JSONException e) {

				WxLog.w(TAG, e);
			}

			if (contactObj.has("ext")) {
				try {
					JSONArray ext = contactObj.getJSONArray("ext");
					// An empty ext array leaves the contact's ext list unset rather than setting
					// an empty one.
					if (ext != null && ext.length() > 0) {
						List<IContactExt> cts = new ArrayList<IContactExt>();
						int l = ext.length();
						for (int i = 0; i < l; i++) {
							ContactExt ct = new ContactExt();
							JSONObject jsonObject = ext.getJSONObject(i);
							if (jsonObject.has("display_name"))
								ct.setDisplayName(Html.fromHtml(jsonObject.getString("display_name")).toString());
							// optInt gives 0 when type or index is missing or not numeric.
							ct.setType(jsonObject.optInt("type"));
							ct.setIndex(jsonObject.optInt("index"));
							if (jsonObject.has("display_content"))
							ct.setDisplayContent(Html.fromHtml(jsonObject.getString("display_content")).toString());
							if (jsonObject.has("action"))
							ct.setAction(Html.fromHtml(jsonObject.getString("action")).toString());
							cts.add(ct);
						}
						contact.setContactExt(cts);
					}
				} catch (JSONException e) {
					// setContactExt runs only after the loop, so one bad entry discards the whole
					// ext list.
					WxLog.e("WxException", e.getMessage(), e);
				}
			}

		}
	}
}
