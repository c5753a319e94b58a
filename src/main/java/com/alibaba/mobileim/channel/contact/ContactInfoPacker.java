/*
 * Parses a single-contact reply into a ProfileContact. The "data" object is read first for the
 * optional ext_sp sub-object (background image, identity, HTML-decoded shop name), and then the
 * shared setJsonValue fills the common fields. unpackData returns 0 on success and -1 on null
 * input or any JSON error. getProfileContact returns the contact built by the last call.
 */
package com.alibaba.mobileim.channel.contact;

import android.text.Html;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

class ContactInfoPacker extends ContactBasePacker implements JsonPacker {
	private static final String TAG = ContactInfoPacker.class.getSimpleName();
	private ProfileContact mContact;

	protected ContactInfoPacker() {

	}

	@Override
	public String packData() {
		return null;
	}

	public ProfileContact getProfileContact() {
		return mContact;
	}

	@Override
	public int unpackData(String data) {
		if (data != null) {
			try {
				WxLog.i(TAG, "ContactInfoPacker result:" + data);
				JSONObject result = new JSONObject(data);
				JSONObject pcontObj = result.getJSONObject("data");
				// getString throws when user_nick is missing, so such a reply returns -1 before
				// mContact is replaced.
				AccountUtils.tbIdToHupanId(pcontObj.getString("user_nick"));
				mContact = new ProfileContact();
				//旺铺相关的信息在ext_sp字段里面
				if(pcontObj.has("ext_sp")){
					JSONObject ext_sp = pcontObj.getJSONObject("ext_sp");
					if (ext_sp.has("bg_image")) {
						mContact.setBgImg(ext_sp.getString("bg_image"));
					}
					if (ext_sp.has("user_identity")) {
						// getInt throws on a non-numeric value, which fails the whole parse with
						// -1 even though mContact has already been replaced.
						mContact.setUserIdentity(ext_sp.getInt("user_identity"));
					}
					if (ext_sp.has("shop_name")){
						String shopName = Html.fromHtml(ext_sp.getString("shop_name"))
								.toString();
						mContact.setShopName(shopName);
					}

				}
				// Runs after the ext_sp fields, which it does not overlap.
				setJsonValue(mContact, pcontObj);
				return 0;
			} catch (JSONException e) {
				WxLog.w(TAG, e);
				WxLog.e("WxException", e.getMessage(), e);
			}
		}

		return -1;
	}

}
