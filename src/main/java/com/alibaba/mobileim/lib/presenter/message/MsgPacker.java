/*
 * Converts incoming channel IMsg objects into local Message model objects, picking a Message
 * subclass and the fields to copy from the message's sub type. An image can arrive as two pushes,
 * one carrying only an md5 (sub type 6) and one carrying the full image content, and two static
 * LRU maps shared by every instance join them. If the md5 message arrives first, it waits in
 * wwMd5Cache under its md5. If the image content arrives first and no stored message matches, it
 * is kept in wwImageCache, also under the md5. An md5 message whose content ends in ".gif" and
 * matches a built-in GIF emoticon is rewritten to that emoticon's URL instead.
 */
package com.alibaba.mobileim.lib.presenter.message;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.channel.message.IImageContentMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.card.ICardMsg;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardMsg;
import com.alibaba.mobileim.channel.message.share.IShareMsg;
import com.alibaba.mobileim.channel.message.template.ITemplateMsg;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.CardMessage;
import com.alibaba.mobileim.lib.model.message.IGifMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.ProfileCardMessage;
import com.alibaba.mobileim.lib.model.message.ShareMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.utility.IMLRUMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgPacker {
	private Context mContext;
	private String mUserId;

	/**
	 * Read in parallel with gifPaths: index x of both arrays together builds one emoticon URL, so
	 * both arrays must hold the same number of entries.
	 */
	private String[] gifShortCuts = IGifMessage.GIF_SHORT_CUTS;
	private String[] gifPaths = IGifMessage.NEW_GIF_PATHS;
	
	/**
	 * Built lazily on the first md5 lookup, with one entry per gifPaths index, and never rebuilt
	 * afterwards.
	 */
	private String[] md5Values;
	private String gifDomain ="http://download.cdn.example/tbsc/client/taotoy/";

	//key 是md5
	private static Map<String, List<Message>> wwMd5Cache = new IMLRUMap<String, List<Message>>();
	//key 是content
	private static Map<String, Message> wwImageCache = new IMLRUMap<String, Message>();
	
	private static final String TAG = MsgPacker.class.getSimpleName();
	
	public MsgPacker(Context context, String userId) {
		mContext = context;
		mUserId = userId;
		// Only the shortcut list changes for the daily environment, and it is swapped before any
		// lookup can fill md5Values.
		if (IMChannel.getEnvType() == WXType.WXEnvType.daily)
			gifShortCuts = IGifMessage.GIF_SHORT_CUTS_DAILY;
	}
	
	/**
	 * Called when image content arrives. It either completes md5 placeholders still in memory, or
	 * loads matching rows from the database, or remembers the image for a later md5 push.
	 */
	private List<Message> getMd5CacheMsg(String msgContent, Message iMessage) {
		// remove rather than get, so the pending placeholders under an md5 are completed only
		// once.
		List<Message> list = wwMd5Cache.remove(msgContent);
		if (list != null) {
			WxLog.d(TAG, "getMd5CacheMsg" + msgContent + iMessage.getMsgId());
			Message msg;
			for (int i = 0; i < list.size(); i++) {
				msg = list.get(i);
				msg.setSubType(iMessage.getSubType());
				msg.setContent(iMessage.getContent());
				msg.setPreviewUrl(iMessage.getImagePreUrl());
				msg.setPlayTime(iMessage.getPlayTime());
				msg.setFileSize(iMessage.getFileSize());
				msg.setHeight(iMessage.getHeight());
				msg.setWidth(iMessage.getWidth());
			}
		} else {
			WxLog.d(TAG, "getMd5CacheMsg" + msgContent);
			list = new ArrayList<Message>();
			Cursor cursor = null;
			try {
				// Finds stored rows whose content column still holds the md5, which is what
				// getImageCacheMsg writes as a placeholder.
				cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext, Constract.Messages.CONTENT_URI, mUserId, null,
						"content=?", new String[] { msgContent },
						null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						Message msg = new Message(cursor);
						msg.setContent(iMessage.getContent());
						msg.setPreviewUrl(iMessage.getImagePreUrl());
						msg.setPlayTime(iMessage.getPlayTime());
						msg.setFileSize(iMessage.getFileSize());
						msg.setSubType(iMessage.getSubType());
						msg.setHeight(iMessage.getHeight());
						msg.setWidth(iMessage.getWidth());
						list.add(msg);
					}
				} else {
					// Nothing is waiting for this image yet, so it is kept under its md5 for a
					// later sub type 6 message to copy from.
					wwImageCache.put(msgContent, iMessage);

				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		// The list is empty when only the image was cached. Otherwise it holds the updated
		// messages the caller should refresh.
		return list;
	}
	
	/**
	 * Wraps the pushed image details in a temporary Message that serves only as the source of
	 * values for getMd5CacheMsg.
	 */
	protected List<Message> unpackImageContentMsg(IImageContentMsg msg){
		Message iMessage = new Message();
		iMessage.setPreviewUrl(msg.getImagePreUrl());
		iMessage.setWidth(msg.getWidth());
		iMessage.setHeight(msg.getHeight());
		iMessage.setContent(msg.getContent());
		iMessage.setFileSize(msg.getFileSize());
		// Uses the same sub type numbers as unpackMessage: 4 for GIF content and 1 for other
		// images.
		if (WXUtil.isGif(msg.getContent()))
			iMessage.setSubType(4);
		else
			iMessage.setSubType(1);
		return getMd5CacheMsg(msg.getMd5(), iMessage);
	}
	
	private void getImageCacheMsg(String msgContent, Message iMessage) {
		// Uses get, not remove, so several md5 messages for the same image can each copy from one
		// cached entry.
		Message msg = wwImageCache.get(msgContent);
		if (msg != null) {
			WxLog.d(TAG, "Type_MD5 imageCahce" + msgContent);
			iMessage.setContent(msg.getContent());
			iMessage.setPreviewUrl(msg.getImagePreUrl());
			iMessage.setPlayTime(msg.getPlayTime());
			iMessage.setFileSize(msg.getFileSize());
			iMessage.setSubType(msg.getSubType());
			iMessage.setWidth(msg.getWidth());
			iMessage.setHeight(msg.getHeight());
		} else {//服务器先push了Type_MD5的消息，但是还没有刷出Type_Image的消息
			WxLog.d(TAG, "Type_MD5 md5Cahce" + msgContent);
			iMessage.setContent(msgContent);// 把MD5的值作为缓存的图片ID
			List<Message> list = wwMd5Cache.get(msgContent);//key是MD5
			// The placeholder added here is the same object unpackMessage returns, so a later
			// getMd5CacheMsg fills in the caller's message in place.
			if (list != null)
				list.add(iMessage);
			else {
				list = new ArrayList<Message>();
				list.add(iMessage);
				wwMd5Cache.put(msgContent, list);
			}
		}
	}
	
	/**
	 * Returns null only when sub type 65 arrives on a message that is not an ITemplateMsg. Every
	 * other case returns a message with the shared fields set by initMessage.
	 */
	public Message unpackMessage(IMsg msg, final String authorName){
		Message iMessage = null;
		switch (msg.getSubType()) {
		case -3:
		case -1:
		case 0:
		case 7://系统消息
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			iMessage.setBlob(msg.getBlob());
			break;
		case 1://图片消息
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			IImageMsg imageMsg = (IImageMsg) msg;
			iMessage.setPreviewUrl(imageMsg.getImagePreUrl());
			iMessage.setFileSize(imageMsg.getFileSize());
			iMessage.setWidth(imageMsg.getWidth());
			iMessage.setHeight(imageMsg.getHeight());
			// A plain image whose content is a GIF is stored with sub type 4 instead of 1.
			if (WXUtil.isGif(imageMsg.getContent()))
				iMessage.setSubType(4);
			break;
		case 2://语音消息
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			IAudioMsg audioMsg = (IAudioMsg) msg;
			iMessage.setPlayTime(audioMsg.getPlayTime());
			iMessage.setFileSize(audioMsg.getFileSize());
			break;
		case 4://GIF消息
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			imageMsg = (IImageMsg) msg;
			iMessage.setPreviewUrl(imageMsg.getImagePreUrl());
			iMessage.setFileSize(imageMsg.getFileSize());
			iMessage.setWidth(imageMsg.getWidth());
			iMessage.setHeight(imageMsg.getHeight());
			break;
		case 6://图片以MD5的形式push过来。
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			// Content such as "<md5>.gif" is first checked against the built-in emoticons. If
			// there is no match, it falls back to the image cache like any other md5.
			if(iMessage.getContent()!=null && iMessage.getContent().endsWith(".gif")) {
				String gifUrl = getGifSmilyUrl(iMessage.getContent());
				if(!TextUtils.isEmpty(gifUrl)) {
					iMessage.setSubType(4);
					iMessage.setContent(gifUrl);
				} else {
					getImageCacheMsg(iMessage.getContent(), iMessage);
				}
			} else {
				getImageCacheMsg(iMessage.getContent(), iMessage);
			}
			// Runs after the cache fill, so a preview URL carried by the push overrides the one
			// copied from the cache.
			if(msg instanceof IImageMsg) {
				iMessage.setPreviewUrl(((IImageMsg)msg).getImagePreUrl());
			}
			break;
		case 8://地理位置消息
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			IGeoMsg geoMsg = (IGeoMsg) msg;
			iMessage.setLatitude(geoMsg.getLatitude());
			iMessage.setLongitude(geoMsg.getLongitude());
			break;
		case 17:
		case 66:
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			break;
		case 20://卡片消息
			iMessage = new CardMessage();
			initMessage((Message)iMessage, msg, authorName);
			ICardMsg cardMsg = (ICardMsg) msg;
			((CardMessage)iMessage).setCardAudioTime(cardMsg.getCardAudioTime());
			((CardMessage)iMessage).setCardAudioUrl(cardMsg.getCardAudioUrl());
			((CardMessage)iMessage).setCardHeadUrl(cardMsg.getCardHeadUrl());
			((CardMessage)iMessage).setCardId(cardMsg.getCardID());
			((CardMessage)iMessage).setCardImageUrl(cardMsg.getCardImageUrl());
			((CardMessage)iMessage).setCardMessage(cardMsg.getCardMessage());
			break;
		case 65://模板消息
			// Checked before casting, so an unexpected message type produces null rather than a
			// ClassCastException.
			if(!(msg instanceof ITemplateMsg)) {
				return null;
			}
			iMessage = new TemplateMessage();
			initMessage((Message)iMessage, msg, authorName);
			ITemplateMsg templateMsg = (ITemplateMsg) msg;
			((TemplateMessage)iMessage).setTmpid(templateMsg.getTmpid());
			((TemplateMessage)iMessage).setTmp(templateMsg.getTmp());
			((TemplateMessage)iMessage).setTitle(templateMsg.getTitle());
			((TemplateMessage)iMessage).setSummary(templateMsg.getSummary());
			((TemplateMessage)iMessage).setIcon(templateMsg.getIcon());
			((TemplateMessage)iMessage).setGroupid(templateMsg.getGroupid());
			((TemplateMessage)iMessage).setGroupType(templateMsg.getGroupType());
			((TemplateMessage)iMessage).setDegreeText(templateMsg.getDegreeText());
			((TemplateMessage)iMessage).setDegreeType(templateMsg.getDegreeType());
			((TemplateMessage)iMessage).setExpiretime(templateMsg.getExpiretime());
			((TemplateMessage)iMessage).setAction(templateMsg.getAction());
			((TemplateMessage)iMessage).setUsertrackArgs(templateMsg.getUsertrackArgs());
			((TemplateMessage)iMessage).setData(templateMsg.getData());
			((TemplateMessage)iMessage).setLayout(templateMsg.getLayout());
			break;
		case 52://个人名片消息
			iMessage = new ProfileCardMessage();
			initMessage((Message)iMessage, msg, authorName);
			IProfileCardMsg profileCardMsg = (IProfileCardMsg) msg;
			((ProfileCardMessage)iMessage).setBlob(profileCardMsg.getBlob());
			((ProfileCardMessage)iMessage).setProfileCardAvatarUrl(profileCardMsg.getProfileCardAvatarUrl());
			((ProfileCardMessage)iMessage).setProfileCardShowName(profileCardMsg.getProfileCardShowName());
			((ProfileCardMessage)iMessage).setProfileCardSignature(profileCardMsg.getProfileCardSignature());
			((ProfileCardMessage)iMessage).setProfileCardUserId(profileCardMsg.getProfileCardUserId());
			break;
		case 55://分享消息
			iMessage = new ShareMessage();
			initMessage(iMessage, msg, authorName);
			IShareMsg shareMsg = (IShareMsg) msg;
			((ShareMessage)iMessage).setText(shareMsg.getText());
			((ShareMessage)iMessage).setLink(shareMsg.getLink());
			((ShareMessage)iMessage).setShareMsgItems(shareMsg.getShareMsgItems());
			((ShareMessage)iMessage).setShareMsgSubtype(shareMsg.getShareMsgSubtype());
			((ShareMessage)iMessage).setTitle(shareMsg.getTitle());
			((ShareMessage)iMessage).setImage(shareMsg.getImage());
			((ShareMessage)iMessage).setSnsId(shareMsg.getSnsId());
			((ShareMessage)iMessage).setFeedId(shareMsg.getFeedId());
			((ShareMessage)iMessage).setFrom(shareMsg.getFrom());
			((ShareMessage)iMessage).setImgHeight(shareMsg.getImgHeight());
			((ShareMessage)iMessage).setImgWidth(shareMsg.getImgWidth());
			((ShareMessage)iMessage).setOriginalType(shareMsg.getOriginalType());
			break;

		// Unknown sub types keep their raw blob, the same as the system-style cases at the top of
		// the switch.
		default:
			iMessage = new Message();
			initMessage(iMessage, msg, authorName);
			iMessage.setBlob(msg.getBlob());
			break;
		}
		return iMessage;
	}
	
	/**
	 * The targetId argument becomes the author name. Every message is marked as already sent, and
	 * the sub type copied here may be overwritten later by unpackMessage.
	 */
	private void initMessage(Message iMessage, IMsg message, final String targetId) {
		iMessage.setAuthorId(message.getAuthorId());
		iMessage.setAuthorName(targetId);
		iMessage.setContent(message.getContent());
		iMessage.setMsgId(message.getMsgId());
		iMessage.setTime(message.getTime());
		iMessage.setHasSend(YWMessageType.SendState.sended);
		iMessage.setSubType(message.getSubType());
		iMessage.setFrom(message.getFrom());
		iMessage.setSecurity(message.getSecurity());
		iMessage.setSecurityTips(message.getSecurityTips());
	}
	
	/**
	 * 指定GIF下标返回GIF图片的url
	 */
	private String getGifSmilyUrl(int pos) {
		// Returns null when either array is missing, or when pos is negative or greater than
		// gifPaths.length.
		if(gifPaths == null || gifShortCuts == null || pos < 0 || pos > gifPaths.length) {
			return null;
		}
		StringBuilder sb = new StringBuilder(64);
		// For pos 2, the URL is gifDomain, then gifPaths[2], then the fixed 80x80 GIF query, then
		// fileId=gifShortCuts[2].
		sb.append(gifDomain).append(gifPaths[pos]).append("?type=1&suffix=gif&width=80&height=80&fileId=").append(gifShortCuts[pos]);
		return sb.toString();
	}
	/**
	 * 指定GIF文件的md5 ,返回GIF图片的url
	 */
	private String getGifSmilyUrl(String md5) {
		// Builds the table only once, and only when both source arrays exist.
		if(md5Values == null && gifPaths != null && gifShortCuts != null) {
			md5Values = new String[gifPaths.length];
			
			for(int x = 0, size = gifPaths.length; x < size; x++) {
				StringBuilder sb = new StringBuilder(64);
				sb.append(gifDomain).append(gifPaths[x]).append("?type=1&suffix=gif&width=80&height=80&fileId=").append(gifShortCuts[x]);
				// Each entry is the md5 of the full URL built for that index plus ".gif", so it
				// can be compared directly with the md5 content checked in unpackMessage.
				md5Values[x] = WXUtil.getMD5Value(sb.toString()) + ".gif";//给GIF帧加上.gif后缀名
			}
		}
		
		if(md5Values == null) return null;
		// A linear scan. The first matching index is turned back into a URL through
		// getGifSmilyUrl(int).
		for(int x = 0, size = md5Values.length; x < size; x++) {
			if(md5Values[x].equals(md5)) {
				return getGifSmilyUrl(x);
			}
		}
		
		// A null result makes unpackMessage fall back to the image cache.
		return null;
	}
}
