/*
 * Turns one pushed tribe image message into a MessageItem whose content is a full-size fetch URL
 * and whose preview URL asks for a thumbnail. The injected IImageMsgPacker supplies a default size
 * and format, and it scales the original size to a preview size. uid and tid from the constructor
 * go into both URLs. unpackData parses the JSON, settles formats and sizes, builds both query
 * strings and stores the item for getMsgItem.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import android.graphics.Rect;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.IImageMsgPacker;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器推送过来群消息中图片消息解析转换
 *
 */
public class PushTribeImageMsgPacker implements JsonPacker {
	private IImageMsgPacker service;
	private String uid;
	private long tid;
	private MessageItem msgItem;
	
	public PushTribeImageMsgPacker(IImageMsgPacker service,String uid,long tid){
		this.service = service;
		this.uid = uid;
		this.tid = tid;
	}
	
	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		try {
			JSONObject json = new JSONObject(data);
			String fromId = json.getString("fromId");
			int msgSendTime = json.getInt("msgSendTime");
			long msgId = json.getLong("uuid");
            // An id of 0 is replaced by a value from WXUtil.getUUID.
            if (msgId == 0) {
                msgId = WXUtil.getUUID();
            }
			JSONObject msgContent = json.getJSONObject("msgContent");
			String fileextend = msgContent.getString("fileextend");
			// The extension is appended to the hash, so hash "ab12" with ".jpg" becomes
			// "ab12.jpg". That value is used as the URL filename and as the item's md5.
			String filehash = msgContent.getString("filehash") + fileextend;
			int filelen = msgContent.getInt("filelen");
			String ftsip = msgContent.getString("ftsip");
			int ftsport = msgContent.getInt("ftsport");
			String ssession = msgContent.getString("ssession");

			// The service calls can throw RemoteException, which is caught below. This Rect's size
			// is only a fallback: the payload's width and height override it, and the Rect is then
			// overwritten and handed to getPreImageSize.
			Rect oriImageSize = this.service.getOriImageSize();
			String strictUrl = HttpChannel.getTribeMediaDomain()+"fetch?";
			String newFileFormat = this.service.getDefaultImageFormat();
			int oriWidth = oriImageSize.width();
			int oriHeight = oriImageSize.height();

			if (msgContent.has("width")) {
				oriWidth = msgContent.getInt("width");
			}
			if (msgContent.has("height")) {
				oriHeight = msgContent.getInt("height");
			}
			// With no extension, both images use the service default format. ".gif" keeps "gif"
			// for the original while the preview stays on the default. Any other extension, such
			// as ".png", gives "png" for both.
			String oriFormat = fileextend;
			if (TextUtils.isEmpty(oriFormat)) {
				oriFormat = newFileFormat;
			} else if (".gif".equals(fileextend)) {
				// 原图保留gif格式，预览图使用默认格式
				oriFormat = fileextend.substring(1, fileextend.length());
			} else{
				oriFormat = fileextend.substring(1, fileextend.length());
				newFileFormat = oriFormat;
			}

			// Zeroing left and top makes width() and height() equal oriWidth and oriHeight, for
			// example 800 by 600, before the service derives the preview size.
			oriImageSize.left = 0;
			oriImageSize.right = oriWidth;
			oriImageSize.top = 0;
			oriImageSize.bottom = oriHeight;
			Rect newImageSize = this.service.getPreImageSize(oriImageSize);
			// The original URL requests thumbnail=0 at the original size and format. The preview
			// URL below requests thumbnail=2 and repeats the preview size as thumb_width and
			// thumb_height.
			StringBuilder originbuilder = new StringBuilder(128);

			// 原图地址
			originbuilder.append(strictUrl).append("uid=")
					.append(URLEncoder.encode(uid, "UTF-8")).append("&tid=")
					.append(tid).append("&ftsip=").append(ftsip)
					.append("&ftsport=").append(ftsport).append("&ssession=")
					.append(ssession).append("&filesize=").append(filelen)
					.append("&filename=").append(filehash)
					.append("&thumbnail=0&width=").append(oriWidth)
					.append("&height=").append(oriHeight).append("&format=")
					.append(oriFormat);

			// 预览图地址
			StringBuilder preBuilder = new StringBuilder();
			preBuilder.append(strictUrl).append("uid=")
					.append(URLEncoder.encode(uid, "UTF-8")).append("&tid=")
					.append(tid).append("&ftsip=").append(ftsip)
					.append("&ftsport=").append(ftsport).append("&ssession=")
					.append(ssession).append("&filesize=").append(filelen)
					.append("&filename=").append(filehash)
					.append("&thumbnail=").append(2).append("&width=")
					.append(newImageSize.width()).append("&height=")
					.append(newImageSize.height())

			.append("&format=").append(newFileFormat).append("&thumb_width=")
					.append(newImageSize.width()).append("&thumb_height=")
					.append(newImageSize.height());

			msgItem = new MessageItem();
			msgItem.setAuthorId(fromId);
			msgItem.setTime(msgSendTime);
			msgItem.setMsgId(msgId++);
			msgItem.setFileSize(filelen);
			msgItem.setMd5(filehash);
			msgItem.setSubType(7);
			// The item records the preview dimensions, not the original ones.
			msgItem.setWidth(newImageSize.width());
			msgItem.setHeight(newImageSize.height());
			msgItem.setContent(originbuilder.toString());
			msgItem.setImagePreviewUrl(preBuilder.toString());

		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		return 0;
	}
	
	public MessageItem getMsgItem(){
		return msgItem;
	}

}
