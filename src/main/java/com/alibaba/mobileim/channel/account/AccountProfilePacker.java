/*
 * Parses a profile response whose payload sits under "data" into a ProfileAccount and its
 * ProfileSetting. As a side effect it also writes two notification preferences into the shared
 * EgoAccount. unpackData creates a fresh account, and setJsonValue first lets the superclass fill
 * common contact fields before reading the profile-specific ones. Each optional field is read in
 * its own try block, so one badly typed value only drops that field. packData always returns null.
 */
package com.alibaba.mobileim.channel.account;

import android.text.Html;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.contact.ContactBasePacker;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

class AccountProfilePacker extends ContactBasePacker implements JsonPacker {
    private final static String TAG = AccountProfilePacker.class.getSimpleName();
    // 账户信息
    private ProfileAccount account;
    /**
     * Must be non-null whenever a response carries "settings", because the flags are written into
     * it.
     */
    private EgoAccount mEgoAccount;

    protected AccountProfilePacker(EgoAccount account) {
        this.mEgoAccount = account;
    }

    @Override
    public String packData() {
        return null;
    }

    @Override
    public int unpackData(String data) {
        // Returns -1 for null input, text that is not JSON, or a missing or non-object "data";
        // otherwise 0, even if individual fields were skipped.
        if (data != null) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                JSONObject jsonData = jsonObj.getJSONObject("data");
                account = new ProfileAccount();
                try {
                    if (jsonData.has("bg_image")) {
                        account.setBgImg(jsonData.getString("bg_image"));
                    }
                } catch (JSONException e) {
                    WxLog.w(TAG, e);
                }
                // Resolves to the private overload below, which in turn calls the superclass
                // version for the shared contact fields.
                setJsonValue(account, jsonData);
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
                return -1;
            }
            return 0;
        } else {
            return -1;
        }
    }

    public ProfileAccount getAccount() {
        return account;
    }

    private void setJsonValue(ProfileAccount account, JSONObject jsonData) {
        super.setJsonValue(account, jsonData);
        // Attached to the account even when "settings" is absent, so callers always get a settings
        // object, with zero flags in that case.
        ProfileSetting settings = new ProfileSetting();
        try {
            if (jsonData.has("country")) {
                account.setCountry(jsonData.getString("country"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("province")) {
                account.setProvince(jsonData.getString("province"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("city")) {
                account.setCity(jsonData.getString("city"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("district")) {
                account.setDistrict(jsonData.getString("district"));

            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("phone_num")) {
                account.setPhoneNum(jsonData.getString("phone_num"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }

        try {
            if (jsonData.has("md5_phone")) {
                account.setMd5Phone(jsonData.getString("md5_phone"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);

        }
        try {
            if (jsonData.has("verify_flag")) {
                // The verify flag goes into the settings object, not onto the account itself.
                settings.setVerifyFlag(jsonData.getInt("verify_flag"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("shop_name")) {
                // The shop name is HTML-decoded, so "A&amp;B" becomes "A&B".
                String shopName = Html.fromHtml(jsonData.getString("shop_name")).toString();
                account.setShopName(shopName);
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);

        }
        try {
            if (jsonData.has("shop_url")) {
                account.setShopUrl(jsonData.getString("shop_url"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("seller_rank")) {
                account.setSellerRank(jsonData.getLong("seller_rank"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("seller_rank_image")) {
                account.setSellerRankImg(jsonData.getString("seller_rank_image"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("buyer_rank")) {
                account.setBuyerRank(jsonData.getLong("buyer_rank"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("buyer_rank_image")) {
                account.setBuyerRankImg(jsonData.getString("buyer_rank_image"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("identity")) {
                account.setUserIdentity(jsonData.getInt("identity"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("ali_clerk_flag")) {
                account.setIsAliEmployee(jsonData.getString("ali_clerk_flag"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        try {
            if (jsonData.has("seller_channel")) {
                account.setSellerChannel(jsonData.getInt("seller_channel"));
                // Reads the key a second time only for logging.
                WxLog.d("profiletrace", "get seller_Channel:"+jsonData.getInt("seller_channel"));
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        if (jsonData.has("settings")) {
            try {
                JSONObject jsonSettings = jsonData.getJSONObject("settings");
                // All four getInt calls run before any setter, so if one key is missing, say
                // "hotBuy", the EgoAccount and settings both stay untouched.
                int receiveWWPCOnline = jsonSettings.getInt("receiveWwPcOL");
                int logisticsAlarmFlag = jsonSettings.getInt("logis");
                int pushWWPCOnline = jsonSettings.getInt("pushWwPcOL");
                int hotBuyFlag = jsonSettings.getInt("hotBuy");
                
                // Only the value 1 means true; 0, 2 or any other value gives false.
                mEgoAccount.setNotifyMsgWhenPCWWOnline(receiveWWPCOnline == 1 ? true:false);
                mEgoAccount.setPushMsgWhenPCWWOnline(pushWWPCOnline == 1 ? true:false);
                settings.setLogisticsAlarmFlag(logisticsAlarmFlag);
                // Keeps the raw settings object so other keys can be read by name later through
                // ProfileSetting.
                settings.setJSONObject(jsonSettings);
                settings.setHotBuyAlarmFlag(hotBuyFlag);
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
        account.setSettings(settings);
    }

}
