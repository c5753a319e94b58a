/*
 * Parses a detailed profile reply into a ProfileContact. It checks the envelope's "code" and then
 * reads the "data" object for shop, rating, public account and shop-buyer fields. It finishes with
 * the shared setJsonValue for the common fields. unpackData returns the server code when it is not
 * 200, -1 on null input or an envelope JSON error, and 0 once "data" is reached. A failed call
 * leaves the contact from an earlier call in place.
 */
package com.alibaba.mobileim.channel.contact;

import android.text.Html;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

class ContactProfilePacker extends ContactBasePacker implements JsonPacker {
	private static final String TAG = ContactProfilePacker.class.getSimpleName();

	private ProfileContact mContact;

	protected ContactProfilePacker() {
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
				// The full reply is logged only when IMChannel.DEBUG is set.
				if (IMChannel.DEBUG)
					WxLog.i(TAG, "ContactInfoPacker result:" + data);
				JSONObject result = new JSONObject(data);
				if (result == null)
					return -1;
				// A missing or non-numeric code throws and the method returns -1.
				int code = result.getInt("code");
				// Any code other than 200 is returned as is, for example 404 becomes 404, so
				// callers must treat every non-zero result as failure.
				if (code != 200)
					return code;
				JSONObject contactObj = result.getJSONObject("data");
				try {
					// If user_nick is missing, the inner catch logs the error and the method still
					// returns 0, with mContact left as it was, possibly null.
					AccountUtils.tbIdToHupanId(contactObj.getString("user_nick"));
					mContact = new ProfileContact();
					// All these optional fields share one try block: the first type error, such as
					// a non-numeric vip_level, skips every later field, but setJsonValue below
					// still runs.
					try {
						if (contactObj.has("bg_image")) {
							mContact.setBgImg(contactObj.getString("bg_image"));
						}
						if (contactObj.has("identity")) {
							// The key here is "identity", while ContactInfoPacker reads
							// "user_identity" inside ext_sp.
							mContact.setUserIdentity(contactObj.getInt("identity"));
						}

						if (contactObj.has("ali_clerk_flag")) {
							mContact.setIsAliEmployee(contactObj.getString("ali_clerk_flag"));
						}
						if (contactObj.has("shop_name")){
							String shopName = Html.fromHtml(contactObj.getString("shop_name"))
									.toString();
							mContact.setShopName(shopName);
						}

						if (contactObj.has("vip_level")) {
							int vipLevel = contactObj.getInt("vip_level");
							mContact.setVipLevel(vipLevel);
						} else {
							// When vip_level is absent, it is set to -1.
							mContact.setVipLevel(-1);
						}
						if (contactObj.has("shop_url")) {
							String shopUrl = contactObj.getString("shop_url");
							mContact.setShopUrl(shopUrl);
						}
						if (contactObj.has("buyer_rank")) {
							long buyerRankValue = contactObj.getLong("buyer_rank");
							mContact.setBuyerRank(buyerRankValue);
						}
						if (contactObj.has("buyer_rank_image")) {
							String buyerImgUrl = contactObj.getString("buyer_rank_image");
							mContact.setBuyerImg(buyerImgUrl);
						}
						if (contactObj.has("seller_rank")) {
							long sellerRankValue = contactObj.getLong("seller_rank");
							mContact.setSellerRank(sellerRankValue);
						}
						if (contactObj.has("seller_good_percent")) {
							String praiseRate = contactObj.getString("seller_good_percent");
							mContact.setSellerPraiseRate(praiseRate);
						}
						if (contactObj.has("seller_rank_image")) {
							String sellerRankImgUrl = contactObj.getString("seller_rank_image");
							mContact.setSellerRankImage(sellerRankImgUrl);
						}

						// The merch_* keys fill the description setters, service_* the service
						// setters and consign_* the delivery setters; in each group *_score maps
						// to score, *_flag to flag and *_gap to rate.
						if (contactObj.has("merch_score")) {
							String descriptionScore = contactObj.getString("merch_score");
							mContact.setDescriptionScore(descriptionScore);
						}
						if (contactObj.has("merch_flag")) {
							int descriptionFlag = contactObj.getInt("merch_flag");
							mContact.setDescriptionFlag(descriptionFlag);
						}
						if (contactObj.has("merch_gap")) {
							String descriptionRate = contactObj.getString("merch_gap");
							mContact.setDescriptionRate(descriptionRate);
						}
						if (contactObj.has("service_score")) {
							String serviceScore = contactObj.getString("service_score");
							mContact.setServiceScore(serviceScore);
						}
						if (contactObj.has("service_flag")) {
							int serviceFlag = contactObj.getInt("service_flag");
							mContact.setServiceFlag(serviceFlag);
						}
						if (contactObj.has("service_gap")) {
							String serviceRate = contactObj.getString("service_gap");
							mContact.setServiceRate(serviceRate);
						}
						if (contactObj.has("consign_score")) {
							String deliveryScore = contactObj.getString("consign_score");
							mContact.setDeliveryScore(deliveryScore);
						}
						if (contactObj.has("consign_flag")) {
							int deliveryFlag = contactObj.getInt("consign_flag");
							mContact.setDeliveryFlag(deliveryFlag);
						}
						if (contactObj.has("consign_gap")) {
							String deliveryRate = contactObj.getString("consign_gap");
							mContact.setDeliveryRate(deliveryRate);
						}
						if (contactObj.has("pub_nick")) {
							String pubAccountName = contactObj.getString("pub_nick");
							mContact.setPubAccountName(pubAccountName);
						}
						if (contactObj.has("pub_desc")) {
							String pubAccountContent = contactObj.getString("pub_desc");
							mContact.setPubAccountContent(pubAccountContent);
						}
						if (contactObj.has("pub_id")) {
							long pubAccountId = contactObj.getLong("pub_id");
							mContact.setPubAccountId(pubAccountId);
						}
						if (contactObj.has("pub_follow_flag")) {
							int pubAccountFollowFlag = contactObj.getInt("pub_follow_flag");
							mContact.setPubAccountFollowFlag(pubAccountFollowFlag);
						} else {
							// When pub_follow_flag is absent, the flag is set to 2.
							mContact.setPubAccountFollowFlag(2);
						}

						if (contactObj.has("shop_create_time")) {
							long shopCreateTime = contactObj.getLong("shop_create_time");
							mContact.setShopCreateTime(shopCreateTime);
						}
						if (contactObj.has("shop_buyer_relation")) {
							// getInt returns an int that is boxed into Integer here, so these
							// setters never receive null from this code.
							Integer shopBuyerRelation = contactObj.getInt("shop_buyer_relation");
							mContact.setShopBuyerRelation(shopBuyerRelation);
						}
						if (contactObj.has("shop_buyer_discount")) {
							Integer shopBuyerDiscount = contactObj.getInt("shop_buyer_discount");
							mContact.setShopBuyerDiscount(shopBuyerDiscount);
						}
						if (contactObj.has("shop_buyer_point")) {
							String shopBuyerPoint = contactObj.getString("shop_buyer_point");
							mContact.setShopBuyerPoint(shopBuyerPoint);
						}
						if (contactObj.has("shop_buyer_free_postage")) {
							// org.json's getBoolean also accepts the strings "true" and "false",
							// and throws on any other value.
							Boolean shopBuyerFreePostage = contactObj
									.getBoolean("shop_buyer_free_postage");
							mContact.setShopBuyerFreePostage(shopBuyerFreePostage);
						}

					} catch (JSONException e) {
						WxLog.e("WxException", e.getMessage(), e);
					}
					// Fills the shared fields even if the block above stopped part way.
					setJsonValue(mContact, contactObj);
				} catch (JSONException e) {
					WxLog.w(TAG, e);
				}
				// Reached whenever "data" was an object, even if reading the fields failed inside.
				return 0;
			} catch (JSONException e) {
				WxLog.w(TAG, e);
				WxLog.e("WxException", e.getMessage(), e);
			}
		}

		return -1;

	}

}
