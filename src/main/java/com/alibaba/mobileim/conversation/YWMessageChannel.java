/*
 * Static factories that build outgoing chat messages of each supported kind. Each factory creates
 * a Message or a Message subclass, fills the fields that kind needs, and stamps a subtype number
 * that tells the kinds apart. Most of them also assign a fresh UUID as the message id. The tribe
 * @-message helpers all funnel into createTribeAtMessage, which itself builds on
 * createTextMessage.
 */
package com.alibaba.mobileim.conversation;

import android.graphics.Rect;

import com.alibaba.mobileim.channel.message.card.CardMessagPacker;
import com.alibaba.mobileim.channel.message.share.IShareMsg;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.message.CardMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.ProfileCardMessage;
import com.alibaba.mobileim.lib.model.message.ShareMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YWMessageChannel {
	/**
	 * Used for both height and width, so TB gif messages are always 80 by 80.
	 */
	private static final int GIF_WIDTH = 80;

	/**
	 * Protected, so the class is used only through its static methods or through a subclass.
	 */
	protected YWMessageChannel() {

	}

	/**
	 * 创建文本类型消息。
	 * 
	 * @param text
	 *            文本的内容
	 * @return
	 */
	public static YWMessage createTextMessage(String text) {
		Message msg = new Message();
		// A new UUID per call means two messages with the same text still get distinct ids.
		msg.setMsgId(WXUtil.getUUID());
		msg.setContent(text);
		msg.setSubType(0);
		return msg;
	}

	/**
	 * 创建图片消息
	 * 
	 * @param filePath
	 *            图片的原始路径
	 * @param previewPath
	 *            图片预览图路径
	 * @param imageWidth
	 *            图片原始宽度
	 * @param imageHeight
	 *            图片原始高度
	 * @param fileSize
	 *            文件大小
	 * @param mimeType
	 *            图片类型，例如：png等
	 * @return
	 */
	public static YWMessage createImageMessag(String filePath,
			String previewPath, int imageWidth, int imageHeight, int fileSize,
			String mimeType) {
		Message msg = new Message();
		msg.setMsgId(WXUtil.getUUID());
		msg.setContent(filePath);
		msg.setWidth(imageWidth);
		msg.setHeight(imageHeight);
		// The original-size rectangle starts at the origin, so a 640x480 image gives Rect(0, 0,
		// 640, 480).
		msg.setOriImageSize(new Rect(0, 0, imageWidth, imageHeight));
		msg.setFileSize(fileSize);
		msg.setMimeType(mimeType);
		msg.setSubType(1);
		msg.setPreviewUrl(previewPath);
		return msg;
	}

	/**
	 * 创建语音消息
	 * 
	 * @param filePath
	 *            音频文件路径
	 * @param duration
	 *            时长
	 * @param fileSize
	 *            文件大小
	 * @param mimeType
	 *            音频类型，例如：mp3
	 * @return
	 */
	public static YWMessage createAudioMessage(String filePath, int duration,
			int fileSize, String mimeType) {
		Message msg = new Message();
		msg.setMsgId(WXUtil.getUUID());
		msg.setContent(filePath);
		msg.setFileSize(fileSize);
		msg.setMimeType(mimeType);
		msg.setPlayTime(duration);
		msg.setSubType(2);
		return msg;
	}
	
	/**
	 * 创建淘宝GIF表情消息
	 * @param gifName
	 * @return
	 */

	public static YWMessage createTBGifMessage(String gifName) {
		Message msg = new Message();
		msg.setMsgId(WXUtil.getUUID());
		msg.setContent(gifName);
		// The gif name serves as both content and preview, since there is no separate preview
		// file.
		msg.setPreviewUrl(gifName);
		msg.setSubType(4);
		msg.setMimeType("gif");
		msg.setHeight(GIF_WIDTH);
		msg.setWidth(GIF_WIDTH);
		return msg;
	}

	/**
	 * 创建地理位置消息
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param address
	 *            地址描述
	 * @return
	 */
	public static YWMessage createGeoMessage(double latitude, double longitude,
			String address) {
		Message msg = new Message();
		msg.setMsgId(WXUtil.getUUID());
		msg.setLatitude(latitude);
		msg.setLongitude(longitude);
		// Only the address text goes into content, while the coordinates are kept in their own
		// fields.
		msg.setContent(address);
		msg.setSubType(8);
		return msg;
	}
	
	/**
	 * 自定义消息
	 * @param msgBody 自定义实现的MessageBody实例
	 * @return
	 */
	public static YWMessage createCustomMessage(YWMessageBody msgBody) {
		Message msg = new Message();
		msg.setMsgId(WXUtil.getUUID());
		msg.setMessageBody(msgBody);
		msg.setSubType(66);
		return msg;
	}
	//群定制消息
	public static YWMessage createTribeCustomMessage(YWMessageBody msgBody) {
		Message msg = new Message();
		msg.setMsgId(WXUtil.getUUID());
		msg.setMessageBody(msgBody);
		msg.setSubType(17);
		return msg;
	}
	/**
	 * 创建自动回复消息
	 * 
	 * @param type
	 *            服务类型
	 * @param data
	 *            数据
	 * @param fromId
	 *            来源ID
	 * @param toId
	 *            目标ID
	 * @return
	 */
	public static YWMessage createAutoReplyRsp(String type, JSONObject data, String fromId, String toId) {
		Message msg = new Message();
		JSONObject object = new JSONObject();
		// If a put throws, the error is only logged, and the returned message has neither subtype
		// nor content set.
		try {
			object.put("serviceType", type);
			object.put("data", data);
			object.put("fromId", fromId);
			object.put("toId", toId);
			msg.setSubType(67);
			// The content is the JSON text, for example
			// {"serviceType":"t","data":{...},"fromId":"a","toId":"b"}.
			msg.setContent(object.toString());
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		return msg;
	}

	/**
	 * 创建个人名片消息
	 * 
	 * @param userId
	 * @param avatarUrl
	 * @param signature
	 * @param showName
	 * @param shopId
	 * @param profileType
	 *            名片类型
	 * @return
	 */
	public static YWMessage createProfileCardMessage(String userId,
			String avatarUrl, String signature, String showName,
			String shopId, int profileType) {
		ProfileCardMessage msg = new ProfileCardMessage();
		msg.setMsgId(WXUtil.getUUID());
		msg.setProfileCardUserId(userId);
		msg.setProfileCardAvatarUrl(avatarUrl);
		msg.setProfileCardSignature(signature);
		msg.setProfileCardShowName(showName);
		msg.setShopId(shopId);
		msg.setProfileType(profileType);
		msg.setSubType(52);
		return msg;
	}

	/**
	 * 创建名片消息
	 * 
	 * @param cardId
	 *            名片ID
	 * @param cardMessage
	 *            名片消息内容
	 * @param cardAudioUrl
	 *            名片音频URL
	 * @param cardImageUrl
	 *            名片图片URL
	 * @param cardHeadUrl
	 *            名片头像URL
	 * @param cardAudioTime
	 *            名片音频时长
	 * @return
	 */
	public static YWMessage createCardMessage(String cardId,
			String cardMessage, String cardAudioUrl, String cardImageUrl,
			String cardHeadUrl, int cardAudioTime) {
		CardMessage msg = new CardMessage();
		msg.setMsgId(WXUtil.getUUID());
		msg.setCardId(cardId);
		msg.setCardMessage(cardMessage);
		msg.setCardAudioUrl(cardAudioUrl);
		msg.setCardImageUrl(cardImageUrl);
		msg.setCardHeadUrl(cardHeadUrl);
		msg.setCardAudioTime(cardAudioTime);
		// The card is marked as already downloaded when it is created.
		msg.setHasDownload(YWMessageType.DownloadState.success);
		msg.setSubType(20);
		// Packing must come last, because the packer reads the card fields set just above from
		// msg.
		msg.setContent(new CardMessagPacker(msg).packData());
		return msg;
	}
	
	/**
	 * 创建分享消息
	 * @param shareMsg
	 * @return
	 */
	public static YWMessage createShareMessage(IShareMsg shareMsg) {
		ShareMessage msg = new ShareMessage();
		msg.setMsgId(WXUtil.getUUID());
		// shareMsg must be non-null; each of its fields is copied over one by one.
		msg.setText(shareMsg.getText());
		msg.setTitle(shareMsg.getTitle());
		msg.setShareMsgSubtype(shareMsg.getShareMsgSubtype());
		msg.setImage(shareMsg.getImage());
		msg.setLink(shareMsg.getLink());
		msg.setShareMsgItems(shareMsg.getShareMsgItems());
		msg.setImgHeight(shareMsg.getImgHeight());
		msg.setImgWidth(shareMsg.getImgWidth());
		msg.setFeedId(shareMsg.getFeedId());
		msg.setSnsId(shareMsg.getSnsId());
		msg.setOriginalType(shareMsg.getOriginalType());
		msg.setSubType(55);
		return msg;
	}

	/**
	 * 创建群@消息：文本消息带上@标记，被@的成员开始时都是未读
	 *
	 * @param text      文本的内容
	 * @param atMembers 被@成员的长id，@全体成员时为null
	 * @param atFlag    1 @部分成员，2 @全体成员
	 */
	public static YWMessage createTribeAtMessage(String text, List<String> atMembers, int atFlag) {
		// Reuses the text factory for the id, content and text subtype, then adds the @ data on
		// top.
		Message msg = (Message) createTextMessage(text);
		msg.setAtFlag(atFlag);
		if (atMembers != null) {
			// Unread count starts at the number of mentioned members, so three members give 3.
			// With null (mention all), the count is left at its default.
			msg.setUnreadCount(atMembers.size());
		}
		return msg;
	}

	/**
	 * 创建群@消息，被@成员带昵称：每项是uid和displayName
	 */
	public static YWMessage createTribeAtMessageWithNick(String text, List<HashMap<String, String>> atMembers, int atFlag) {
		// A null list stays null, so the mention-all case reaches createTribeAtMessage unchanged.
		List<String> uids = null;
		if (atMembers != null) {
			uids = new ArrayList<String>();
			for (HashMap<String, String> member : atMembers) {
				// Only the "uid" entry is kept and the display name is dropped. A map without
				// "uid" adds null to the list, which still counts toward unread.
				uids.add(member.get("uid"));
			}
		}
		return createTribeAtMessage(text, uids, atFlag);
	}

	/**
	 * 创建群@消息，被@成员是长id
	 */
	public static YWMessage createTribeAtMessageForWangXin(String text, List<String> atMembers, int atFlag) {
		// Takes the same long-id list as createTribeAtMessage and passes it through unchanged.
		return createTribeAtMessage(text, atMembers, atFlag);
	}
}
