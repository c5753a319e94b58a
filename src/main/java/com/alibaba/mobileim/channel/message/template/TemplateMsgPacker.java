/*
 * Turns template-message JSON into either an ITemplatePackerMsg (unpackData) or a NotifyPlugin
 * (toNotifyPlugin), and packData returns that message's content. Both paths read a "header" object
 * through unpackBiz into a Business holder and a "template" object carrying id, data and userData.
 * toNotifyPlugin expects them nested under "msgData" beside a top-level "pipeType", while
 * unpackData reads them at the root. Both then resolve a degrade strategy: the entry for the
 * current app id wins, otherwise "default", and a value of 2 drops the message. unpackData signals
 * a drop by nulling mMessage, which packData then reports as an empty string.
 */
package com.alibaba.mobileim.channel.message.template;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.service.IImageMsgPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateMsgPacker implements JsonPacker {
	/**
	 * Filled by unpackData and read by packData; set to null by handleDegradeType when the message
	 * is dropped.
	 */
	private ITemplatePackerMsg mMessage;

	private IImageMsgPacker mImageService;
	private static final String TMP = "template";
	private static final String BIZ = "header";
	private static final String BIZTYPE = "pipeType";
	private static final String MSGDATA = "msgData";
	private static final String TMPID = "id";

	private static final String TITLE = "title";
	private static final String SUMMARY = "summary";
	private static final String ICON = "icon";
	private static final String GROUPID = "groupid";
	private static final String GROUPTYPE = "groupType";
	private static final String DEGRADE = "degrade";
	private static final String DEGRADEDEFALUTTYPE = "default";
	private static final String DEGREETYPE = "strategy";
	private static final String DEGREETEXT = "alternative";
	private static final String EXPIRETIME = "expiretime";
	private static final String ACTION = "action";

	private static final String DATA = "data";
	private static final String USERDATA = "userData";
	private static final String LAYOUT = "layout";

	public TemplateMsgPacker(ITemplatePackerMsg msg) {
		this.mMessage = msg;
		// Instance fields start as null, so this check always passes and a default ImageMsgPacker
		// is built from the application context.
		if (mImageService == null)
			mImageService = new ImageMsgPacker(IMChannel.getApplication());
	}

	public TemplateMsgPacker(ITemplatePackerMsg msg, IImageMsgPacker service) {
		this.mMessage = msg;
		this.mImageService = service;
	}

	/**
	 * Returns null when msgData has no template, the template has no id, the strategy resolves to
	 * 2, or the strategy text fails to parse. A null content, a parse error, or a missing header
	 * yields a NotifyPlugin with no fields set.
	 */
	public static NotifyPlugin toNotifyPlugin(String content, long msgId) {
		int tmpId = 0, biz_type = 0;
		String data = null, userData = null;
		JSONObject mDegradeJsonObject = null;
		Business business = null;
		if (content != null) {
			JSONObject msgDataObject = null;
			try {
				JSONObject jsonObject = new JSONObject(content);
				if (jsonObject.has(BIZTYPE)) {
					biz_type = jsonObject.getInt(BIZTYPE);
				}
				if (jsonObject.has(MSGDATA)) {
					msgDataObject = jsonObject.getJSONObject(MSGDATA);
				}
				if (msgDataObject != null) {
					if (msgDataObject.has(BIZ)) {
						JSONObject hbObject = msgDataObject.getJSONObject(BIZ);
						if (hbObject == null) { return null; }
						business = unpackBiz(hbObject);
					}
					if (msgDataObject.has(TMP)) {
						JSONObject juObject = msgDataObject.getJSONObject(TMP);
						if (juObject.has(TMPID)) {
							tmpId = juObject.getInt(TMPID);
						} else {
							return null;
						}
						if (juObject.has(DATA)) {
							// Only an object value is kept as data; a string or array under "data"
							// leaves it null.
							Object obj = juObject.get(DATA);
							if (obj instanceof JSONObject) {
								JSONObject dataObject = (JSONObject) obj;
								data = dataObject.toString();
							}

						}
						if (juObject.has(USERDATA)) {
							userData = juObject.getString(USERDATA);
						}
					} else {
						return null;
					}

				}
			} catch (JSONException e) {
				// Parsing stops at the error, but execution continues, so a plugin is still built
				// from whatever was read before it.
				WxLog.e("WxException", e.getMessage(), e);
			}

		}
		NotifyPlugin plugin = new NotifyPlugin();
		// Without a header nothing is copied, not even the template id.
		if (business != null) {
			plugin.setNotifyType(tmpId);
			plugin.setTitle(business.mTitle);
			plugin.setImageurl(business.mIcon);
			plugin.setMsgbody(business.mSummary);
			plugin.setItemid(business.mGroupid);
			plugin.setGroupType(business.mGroupType);
			plugin.setDegreeText(business.mDegreeText);
			plugin.setExpireTime(business.mExpTime);
			plugin.setDetailurl(data);
			plugin.setClickParam(business.mActionJson);
			plugin.setData(userData);
			plugin.setClickType(16);
			plugin.setPluginType(biz_type);
			plugin.setMsgId(String.valueOf(msgId));
			// Example: with strategy {"default":1,"123":2}, app id 123 returns null, while app id
			// 456 has no entry and falls back to degree type "1".
			String degreestr = business.mDegreeType;
			int degreeDefaultTypestr = business.mDegradeDefaultType;
			try {
				if (degreestr != null) {
					mDegradeJsonObject = new JSONObject(degreestr);
					String mAppId = String.valueOf(IMChannel.getAppId());
					if (mDegradeJsonObject != null && mDegradeJsonObject.has(mAppId)) {
						int degradestring = mDegradeJsonObject.getInt(mAppId);
						if (degradestring == 2) {
							return null;
						} else {
							plugin.setDegreeType(String.valueOf(degradestring));
						}
					} else if ((mDegradeJsonObject != null && !mDegradeJsonObject.has(mAppId)) || mDegradeJsonObject == null) {
						if (degreeDefaultTypestr == 2) {
							return null;
						} else {
							plugin.setDegreeType(String.valueOf(degreeDefaultTypestr));
						}
					}
				} else {
					if (degreeDefaultTypestr == 2) {
						return null;
					} else {
						plugin.setDegreeType(String.valueOf(degreeDefaultTypestr));
					}
				}
			} catch (JSONException e) {
				return null;
			}
		}
		return plugin;
	}

	/**
	 * Returns null if any header field has the wrong type. A bad "action" value is caught on its
	 * own, leaving mActionJson null while the other fields are kept.
	 */
	private static Business unpackBiz(JSONObject jsonObject) {
		Business business = new Business();
		try {
			if (jsonObject.has(TITLE)) {
				business.mTitle = jsonObject.getString(TITLE);
			}
			if (jsonObject.has(SUMMARY)) {
				business.mSummary = jsonObject.getString(SUMMARY);
			}
			if (jsonObject.has(ICON)) {
				business.mIcon = jsonObject.getString(ICON);
			}
			if (jsonObject.has(GROUPID)) {
				business.mGroupid = jsonObject.getString(GROUPID);
			}
			if (jsonObject.has(GROUPTYPE)) {
				business.mGroupType = jsonObject.getInt(GROUPTYPE);
			}
			if (jsonObject.has(DEGRADE)) {
				JSONObject mDegradeJsonObject = jsonObject.getJSONObject(DEGRADE);
				if (mDegradeJsonObject.has(DEGREETEXT)) {
					business.mDegreeText = mDegradeJsonObject.getString(DEGREETEXT);
				}
				if (mDegradeJsonObject.has(DEGREETYPE)) {
					// The strategy is kept as JSON text for later reparsing by app id. It is also
					// read as an object for its "default" value, so a non-object strategy throws
					// and discards the whole header.
					business.mDegreeType = mDegradeJsonObject.getString(DEGREETYPE);
					JSONObject mdegreeTypeJsonObject = mDegradeJsonObject.getJSONObject(DEGREETYPE);
					if (mdegreeTypeJsonObject.has(DEGRADEDEFALUTTYPE)) {
						business.mDegradeDefaultType = mdegreeTypeJsonObject.getInt(DEGRADEDEFALUTTYPE);
					}
				}
			}
			if (jsonObject.has(EXPIRETIME)) {
				business.mExpTime = jsonObject.getInt(EXPIRETIME);
			}
			if (jsonObject.has(ACTION)) {
				try {
					JSONArray actionArray = jsonObject.getJSONArray(ACTION);
					String actionarray = actionArray.toString();
					// Wraps the array back into an object, for example [{"a":1}] becomes
					// {"action":[{"a":1}]}.
					business.mActionJson = "{\"" + ACTION + "\":" + actionarray + "}";
				} catch (JSONException e) {
					business.mActionJson = null;
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
			return business;
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}

		return null;
	}

	@Override
	public int unpackData(String content) {
		WxLog.d("TemplateMsgPacker", content);
		int tmpId = 0;

		String data = null, userData = null, layout = null;
		Business business = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject root = new JSONObject(content);
				if (root.has(BIZ)) {
					JSONObject hbObject = root.getJSONObject(BIZ);
					if (hbObject == null) { return 1; }
					business = unpackBiz(hbObject);
				}
				if (root.has(TMP)) {
					JSONObject juObject = root.getJSONObject(TMP);
					if (juObject.has(TMPID)) {
						tmpId = juObject.getInt(TMPID);
					} else {
						return 1;
					}
					if (juObject.has(DATA)) {
						Object obj = juObject.get(DATA);
						if (obj instanceof JSONObject) {
							JSONObject dataObject = (JSONObject) obj;
							// The layout is pulled out separately, while the whole data object is
							// still stored as the template string.
							if (dataObject.has(LAYOUT)) {
								layout = dataObject.getString(LAYOUT);
							}
							data = dataObject.toString();
						}

					}
					if (juObject.has(USERDATA)) {
						userData = juObject.getString(USERDATA);
					}
				} else {
					return 1;
				}
				// These are written before the degrade check, so a message that is later dropped
				// has already been modified.
				mMessage.setTmpid(tmpId);
				mMessage.setTmp(data);
				mMessage.setData(userData);
				mMessage.setLayout(layout);
				// With no header, success is returned without any degrade check.
				if (business == null) { return 0; }

				mMessage.setTitle(business.mTitle);
				mMessage.setIcon(business.mIcon);
				mMessage.setSummary(business.mSummary);
				mMessage.setGroupid(business.mGroupid);
				mMessage.setGroupType(business.mGroupType);
				mMessage.setDegreeText(business.mDegreeText);
				mMessage.setExpiretime(business.mExpTime);
				mMessage.setAction(business.mActionJson);

				handleDegradeType(business.mDegreeType, business.mDegradeDefaultType);
				// handleDegradeType nulls mMessage to signal a drop, so this test reads its
				// outcome.
				if (mMessage == null) {
					return 1;
				} else {
					return 0;
				}

			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
				return 1;
			}

		} else {
			return 1;
		}
	}

	// A degrade strategy of 2 drops the message
	private void handleDegradeType(String degreeType, int degreeDefaultTypestr) {
		// Resolution order is the app id's own entry first, then the default value. A strategy
		// string that fails to parse also drops the message.
		JSONObject mDegradeJsonObject;
		try {
			if (degreeType != null) {
				mDegradeJsonObject = new JSONObject(degreeType);
				String mAppId = String.valueOf(IMChannel.getAppId());
				if (mDegradeJsonObject != null && mDegradeJsonObject.has(mAppId)) {
					int degradestring = mDegradeJsonObject.getInt(mAppId);
					if (degradestring == 2) {
						mMessage = null;
					} else {
						mMessage.setDegreeType(String.valueOf(degradestring));
					}
				} else if ((mDegradeJsonObject != null && !mDegradeJsonObject.has(mAppId)) || mDegradeJsonObject == null) {
					if (degreeDefaultTypestr == 2) {
						mMessage = null;
					} else {
						mMessage.setDegreeType(String.valueOf(degreeDefaultTypestr));
					}
				}
			} else {
				if (degreeDefaultTypestr == 2) {
					mMessage = null;
				} else {
					mMessage.setDegreeType(String.valueOf(degreeDefaultTypestr));
				}
			}
		} catch (JSONException e) {
			mMessage = null;
		}

	}

	@Override
	public String packData() {
		// After a degrade drop there is no message, so an empty string is returned.
		if (mMessage == null) { return ""; }
		return mMessage.getContent();
	}

}
