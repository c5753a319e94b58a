/*
 * Turns JSON message batches from the cloud sync service into IMsg lists for the chat layer. Three
 * batch parsers (grouped by sender, flat with the sender carried over, and recent messages)
 * convert sender and actor ids through AccountUtils and pass each entry to
 * parseOneCloudMsgContent, which builds TemplateMsg or MessageItem objects from the entry's "msg"
 * payload. Text segments are then classified by setTextMessage, which reads the URL query through
 * parseQueryString and matches the content against three domain regexes kept in static fields.
 * initDomainCache can replace those regexes, so it must run before parsing to change the result.
 * Image segments get default preview sizes from ImageMsgPacker in setImageMessage.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.template.TemplateMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.Base64;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudChatSyncUtil {

	private static final String IMAGE_THUMB = "getThumbnail";
	private static final String IMAGE_DOWNLOAD_PRI_FILE = "downloadPriFile";
	private static final String IMAGE_CDN = "taobaocdn";
	private static final String THUMBWIDTH = "thumb_width";//缩略图宽
	private static final String THUMBHEIGHT = "thumb_height";//缩略图高
	
	/**
	 * These are regexes used with String.matches, so each must match the whole content string,
	 * which the trailing .* allows.
	 */
	private static final String TRIBEDOMAIN = "^(http:)?//ftsproxy\\.wangxin\\.((taobao\\.com)|(daily\\.taobao\\.net)).*";
	private static final String CDNDOMAIN = "^(http:)?//img[0-9][0-9]\\.((taobaocdn\\.com)|(daily\\.taobaocdn\\.net)).*";
	// 移动IM离线消息发送的图片url地址
	public static final String MOBILEIMWEBDOMAIN = "^(http:)?//interface\\.((im\\.taobao\\.com)|(im\\.daily\\.taobao\\.net)).*";

	/**
	 * 默认CDN域名及templates下配置下发的CDN域名
	 */
	private static String sCDNDomainCache = CDNDOMAIN;
	/**
	 * 默认部落域名及templates下配置下发的部落域名
	 */
	private static String sTribeDomainCache = TRIBEDOMAIN;
	/**
	 * 默认移动IM域名及templates下配置下发的移动IM域名
	 */
	private static String sMobileIMDomainCache = MOBILEIMWEBDOMAIN;
	
	/**
	 * 设置消息类型过滤器
	 * @param filter
	 */
	public static void setMsgTypeFilter(msgTypeFilter filter){
		_msgTypeFilter = filter;
	}
	
	/**
	 * Decides from a raw cloud type value whether a message is dropped; returning true means it is
	 * filtered out.
	 */
	public interface msgTypeFilter{
		public boolean shouldFilter(int msgType);
	}
	
	/**
	 * The default keeps only types whose top byte is zero: 0x02000001 >> 24 gives 2, so it is
	 * filtered, while 0x00000001 gives 0 and passes.
	 */
	private static msgTypeFilter _msgTypeFilter = new msgTypeFilter() {
		
		@Override
		public boolean shouldFilter(int msgType) {
			//type的高8位不为0时过滤
			boolean shouldFilter = (((msgType >> 24) & 0xff) & 0xffff) != 0;
			return shouldFilter;
		}
	};

	/**
	 * Adds '?' when the URL has none, then appends the size parameters, so "a/b.jpg" with 120x160
	 * becomes "a/b.jpg?&thumb_width=120&thumb_height=160". A null or empty URL yields an empty
	 * string.
	 */
	private static String generateNewImageUrl(String imageUrl, int width, int height) {
		String newUrl = "";
		if (TextUtils.isEmpty(imageUrl))
			return newUrl;
		newUrl = imageUrl;
		if (newUrl.indexOf('?') == -1)
			newUrl += "?";
		
		Char: {
			if (TextUtils.isEmpty(newUrl))
				break Char;
			newUrl += "&" + THUMBWIDTH + "=" + width + "&" + THUMBHEIGHT + "=" + height;
		}

		return newUrl;
	}

	/**
	 * 解析URL的参数数据
	 * 
	 * @param URL
	 *            带参数的url
	 * @return 参数名到参数值的映射
	 */
	public static final Map<String, String> parseQueryString(String URL) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		if (TextUtils.isEmpty(URL))
			return parameterMap;
		String paraUrl = "";
		// Only the text after the first '?' is read; a URL with no '?' yields an empty map.
		int tagPos = URL.indexOf('?');
		if (tagPos < 0)
			return parameterMap;
		paraUrl = URL.substring(tagPos + 1);
		StringTokenizer paraUrlToKen = new StringTokenizer(paraUrl, "&");
		while (paraUrlToKen.hasMoreTokens()) {// 循环每一个参数，保存到map
			String s = (String) paraUrlToKen.nextToken();
			// Tokens without '=', such as a bare flag, are skipped.
			if (!s.contains("="))
				continue;

			// Only the first two '=' pieces are used, so "k=a=b" maps k to "a". A token like "=v"
			// or a bad escape is logged and dropped without ending the loop, and a repeated key
			// keeps its last value.
			StringTokenizer st2 = new StringTokenizer(s, "=");
			try {
				parameterMap.put(URLDecoder.decode(st2.nextToken(), "UTF-8"),
						URLDecoder.decode(st2.nextToken(), "UTF-8"));
			} catch (NoSuchElementException e) {
				WxLog.e("WxException", e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}catch (IllegalArgumentException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
		return parameterMap;
	}

	
	/**
	 * 按发送者分组解析云端消息
	 */
	public static Map<String, List<IMsg>> parseMulCloudMsgContent(JSONObject result, String thisActor) {
		Map<String, List<IMsg>> retMap = new HashMap<String, List<IMsg>>();
		List<IMsg> list;

		if (result != null) {
			try {
				JSONArray msgs = result.getJSONArray("msgs");
				JSONObject msgContent;
				for (int i = 0; i < msgs.length(); i++) {
					msgContent = msgs.getJSONObject(i);
					String msgFrom = null;
					// When both "fromid" and "uid" are present, "uid" wins because it is read
					// second.
					if (msgContent.has("fromid")) {
						msgFrom = msgContent.getString("fromid");
					}

					if (msgContent.has("uid")) {
						msgFrom = msgContent.getString("uid");
					}

					// Entries with no sender are skipped; unlike parseCloudMsgContent, no sender
					// carries over from an earlier entry.
					if (!TextUtils.isEmpty(msgFrom)) {
						String fromWx = msgFrom;
						if (AccountUtils.isCnTaobaoUserId(msgFrom))
							fromWx = AccountUtils.tbIdToHupanId(msgFrom);
						// Entries whose converted sender is the same are appended to one list, in
						// batch order.
						at: {
							list = parseOneCloudMsgContent(msgContent, thisActor, fromWx);
							List<IMsg> tempList = retMap.get(fromWx);
							if (tempList != null)
								tempList.addAll(list);
							else
								retMap.put(fromWx, list);
						}
					}
				}
			} catch (JSONException e) {
				// parseOneCloudMsgContent also throws JSONException, so one bad entry ends the
				// batch, and the groups built so far are still returned.
				WxLog.e("WxException", e.getMessage(), e);
			}
		}

		return retMap;
	}

	
	/**
	 * Flattens one conversation's batch into a single list in batch order. The sender comes from
	 * fromActor, or from the last entry that had "fromid" or "uid", and it stays in effect for
	 * later entries that name no sender.
	 */
	static List<IMsg> parseCloudMsgContent(JSONObject result, String thisActor, String fromActor) {
		JSONObject msgContent;
		JSONArray msgs;
		List<IMsg> list = new ArrayList<IMsg>();

		if (result != null) {
			try {

				msgs = result.getJSONArray("msgs");
				// 发送者在后续消息中沿用
				String msgFrom = fromActor;
				for (int i = 0; i < msgs.length(); i++) {
					msgContent = msgs.getJSONObject(i);
					if (msgContent.has("fromid")) {
						msgFrom = msgContent.getString("fromid");
					}

					if (msgContent.has("uid")) {
						msgFrom = msgContent.getString("uid");
					}

					if (!TextUtils.isEmpty(msgFrom)) {
						String fromWx = msgFrom;
						if (AccountUtils.isCnTaobaoUserId(msgFrom))
							fromWx = AccountUtils.tbIdToHupanId(msgFrom);
						if(AccountUtils.isCnTaobaoUserId(thisActor))
							thisActor = AccountUtils.tbIdToHupanId(thisActor);
						list.addAll(parseOneCloudMsgContent(msgContent, thisActor,
								fromWx));
					}
				}
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}

		return list;
	}

	/**
	 * Turns one cloud entry into zero or more messages whose ids are uuid plus the list size at
	 * creation, so the segments of uuid 5000 get ids 5000, 5001 and so on. It throws JSONException
	 * when "uuid" is missing or "msg" has the wrong JSON type.
	 */
	public static List<IMsg> parseOneCloudMsgContent(
			JSONObject msg, String thisActor, String fromActor) throws JSONException {
		List<IMsg> list = new ArrayList<IMsg>();
		JSONArray msgInfo = null;
		JSONObject hpMsg = null;
		long time = 0;
		MessageItem messageItem = null;
		//cloudSubType表示云端下发的消息子类型
		//为0表示纯文本，1表示图片，8表示地理位置,4表示gif
		int i, msgType = -1, cloudSubType = -1;
		String sender = fromActor;
		String gid;
		boolean hasSecurity = false;
		
		long uuid = msg.getLong("uuid");

        // For a group entry whose id AccountUtils recognises, thisActor becomes the converted
        // group id; this changes the direction check and the A-key check below.
        if(msg.has("groupId")){
            gid = msg.getString("groupId");
            if(AccountUtils.isCnTaobaoUserId(gid))
            	thisActor = AccountUtils.tbIdToHupanId(gid);
        }

		// An explicit "from" wins. Otherwise direction 0 marks the entry as sent by thisActor, and
		// any other case keeps fromActor.
		if (msg.has("from")) {
			sender = msg.getString("from");
			if (AccountUtils.isCnTaobaoUserId(sender))
				sender = AccountUtils.tbIdToHupanId(sender);
		} else if (msg.has("direction") && msg.getInt("direction") == 0) {
			sender = thisActor;
		}

		if (msg.has("time")) {
			time = msg.getLong("time");
		}

		// Only the top byte of "type" picks the branch: 0x02000000 gives 2 (template) and
		// 0x04000000 gives 4. With no "type", msgType stays -1.
		if(msg.has("type")) {
			//取type的高8位作为消息类型
			msgType = (msg.getInt("type") >> 24) & 0xff & 0xffff;
			
			//消息模板形式发送消息
			if(msgType == 2){
				// A template entry returns a list holding only the TemplateMsg, or an empty list
				// when unpacking returns a non-zero code. The blob is cleared after a successful
				// unpack.
				JSONObject mutiMsgBody = msg.optJSONObject("msg");
				TemplateMsg mutiItem = new TemplateMsg(uuid);
				mutiItem.setTime(time);
				mutiItem.setAuthorId(sender);
				mutiItem.setContent(mutiMsgBody.toString());
				mutiItem.setSubType(65);
				
				TemplateMsgPacker packer = new TemplateMsgPacker(mutiItem, new ImageMsgPacker(IMChannel.getApplication()));
				int errCode = packer.unpackData(mutiMsgBody.toString());
				if(errCode == 0){
					mutiItem.setBlob(null);
				} else {
					mutiItem = null;
				}
				if (mutiItem != null)
					list.add(mutiItem);
				return list;
			}
		}
		
		if (msg.has("msg")) {
			//直播间消息类型为4，需要区分出是直播间消息还是群消息
			if (msgType == 4) {
				// For type 4, "msg" must be an object, and the subtype depends only on whether
				// "from" is present: 66 with it, 17 without.
				hpMsg = msg.getJSONObject("msg");
				if(msg.has("from"))
					cloudSubType = 66;
				else
					cloudSubType = 17;
			} else {
				// Every other type expects "msg" as an array of [key, value] pairs. An empty
				// array, or no "msg" at all, yields an empty list.
				msgInfo = msg.getJSONArray("msg");
				if (msgInfo.length() <= 0) {
					return list;
				}
			}
		} else
			return list;

		// The object form yields a single item whose content is the raw JSON text and whose id is
		// uuid, since the list is still empty.
		if(hpMsg != null){
			if (messageItem == null)
				messageItem = new MessageItem();
			messageItem.setSubType(cloudSubType);
			messageItem.setMsgId(uuid + list.size());
			messageItem.setTime(time);
			messageItem.setContent(hpMsg.toString());
			messageItem.setAuthorId(sender);
			list.add(messageItem);
			return list;
		}
		
		// Pairs are read in order, and state carries between them: a T segment merges into the
		// previous text item, an A pair arms the hint for the next text segment, and a Z pair
		// sizes the item created before it. Pairs whose length is not 2 and unknown keys are
		// ignored.
		loop: for (i = 0; i < msgInfo.length(); i++) {
			JSONArray a = msgInfo.getJSONArray(i);
			if (a.length() == 2) {
				String key = a.getString(0);
				if ("T".equals(key) || "P".equals(key) || "G".equals(key)) {// 文本、图片、地理位置消息
					String str = a.getString(1).trim();
					if (!TextUtils.isEmpty(str)) {
						if ("P".equals(key)) {
							cloudSubType = 1; // 图片
						}else if ("G".equals(key)) {
							cloudSubType = 8; // 地理位置
						}else
							cloudSubType = 0; // 纯文本

						// Merging needs the previous item to still be plain text. If
						// setTextMessage reclassified it, for example as an image URL, a new item
						// starts instead. The merged content is classified again as a whole.
						if (cloudSubType == 0 && messageItem != null
								&& messageItem.getSubType() == cloudSubType) {
							// 合并组合消息
							String content = messageItem.getContent();
							messageItem.setContent(content + str);
							setTextMessage(messageItem); // 完成最后一条消息
						} else {
							messageItem = new MessageItem();

							messageItem.setSubType(cloudSubType);
							messageItem.setMsgId(uuid + list.size());

							messageItem.setTime(time);
							messageItem.setContent(str);
							messageItem.setAuthorId(sender);

							// A G segment discards everything gathered so far and ends the loop,
							// so the entry yields exactly one location item with id uuid.
							if (cloudSubType == 8) {
								list.clear();
								messageItem.setMsgId(uuid);
								WXUtil.convertGeoMsg(str, messageItem);
								list.add(messageItem);
								break loop;
							} else if (cloudSubType == 0) {
								setTextMessage(messageItem);
							} else if (cloudSubType == 1) {
								setImageMessage(messageItem);
							}
							
							list.add(messageItem);
						}
						
						// After an armed A pair, the next text item gets a hint item added after
						// it and is set to security 1; the flag is then cleared, so each A pair
						// adds at most one hint.
						if(hasSecurity&&messageItem.getSecurity()==0&&cloudSubType == 0){
							MessageItem item=new MessageItem(uuid + list.size());
							item.setTime(time);
							item.setAuthorId(sender);
							item.setSubType(-3); // 提示消息
							item.setContent("对方消息中包含的链接安全性未知，请谨慎访问");
							list.add(item);
							hasSecurity=false;
							messageItem.setSecurity(1);
						}
					}
				} else if ("A".equals(key) ){			
					// The flag is only set when the sender is not thisActor, so the user's own
					// messages never get the hint.
					if(!TextUtils.equals(thisActor, sender)&&a.getString(1).trim().equalsIgnoreCase("0"))
							hasSecurity=true;
				}else if ("Z".equals(key)) {
					String imginfo = a.getString(1).trim();
					if (!TextUtils.isEmpty(imginfo)) {
						try {
							// The Z value is Base64 JSON; its imgSize w and h override the size of
							// the most recent item. Any decode or parse failure is logged and
							// ignored.
							String imgInfo = new String(Base64.decode(imginfo, 0));
							JSONObject jorgininfo = new JSONObject(imgInfo);
							if (jorgininfo.has("imgSize")) {
								JSONObject size = jorgininfo.getJSONObject("imgSize");
								int width = size.getInt("w");
								int height = size.getInt("h");
								if (messageItem != null) {
									messageItem.setWidth(width);
									messageItem.setHeight(height);
								}
							}
						} catch (Exception e) {
							WxLog.e("WxException", e.getMessage(), e);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Reclassifies a text item by its query and domain. type=1 is an image (gif when suffix=gif),
	 * type=4 on a mobile IM URL is a gif, type=2 is voice, CDN and tribe URLs are images, and
	 * anything else stays text. The checks run in that order, so the first match wins.
	 */
	private static void setTextMessage(MessageItem messageItem) {
		String content = messageItem.getContent();
		Map<String, String> queryMap = parseQueryString(messageItem.getContent());
		String at = queryMap.get("type");
		if (at != null && at.equals("1")) {
			//图片和视频消息
			messageItem.setSubType(1);
			String mediaSize = queryMap.get("mediaSize");
			String suffix = queryMap.get("suffix");
			String sizeW = queryMap.get("width");
			String sizeH = queryMap.get("height");
			// Whitespace is stripped from media URLs before they are stored.
			content = content.replaceAll("\\s", "");
			messageItem.setContent(content);
			ImageMsgPacker packer = new ImageMsgPacker(IMChannel.getApplication());
			// The packer's original size is the fallback. When width and height are both all
			// digits, they are scaled through getPreImageSize and stored instead.
			Rect rect = packer.getOriImageSize();
			int widthDef = rect.width(), heightDef = rect.height();
			if (sizeW != null && TextUtils.isDigitsOnly(sizeW)
					&& sizeH != null && TextUtils.isDigitsOnly(sizeH)) {
				rect.set(0, 0, Integer.parseInt(sizeW), Integer.parseInt(sizeH));
				rect = packer.getPreImageSize(rect);
				widthDef = rect.width();
				heightDef = rect.height();
			}
			messageItem.setHeight(heightDef);
			messageItem.setWidth(widthDef);
			if (mediaSize != null && TextUtils.isDigitsOnly(mediaSize)) {
				messageItem.setFileSize(Integer.parseInt(mediaSize));
			}
			if(suffix != null && suffix.equals("gif")) {
				messageItem.setSubType(4);
			}
			// The preview swaps the private-download path for the thumbnail path. Size parameters
			// are appended only when the URL has no thumb_width yet.
			content = content.replace(IMAGE_DOWNLOAD_PRI_FILE, IMAGE_THUMB);
			if(queryMap.get(THUMBWIDTH) == null)
				content = generateNewImageUrl(content, widthDef, heightDef);
			messageItem.setImagePreviewUrl(content);
		} else if (at != null && at.equals("4") && !TextUtils.isEmpty(content)
				&& content.matches(sMobileIMDomainCache)) {
			// 当消息为移动IM下载的图片链接时的处理
			messageItem.setSubType(4);
			String mediaSize = queryMap.get("mediaSize");
			String sizeW = queryMap.get("width");
			String sizeH = queryMap.get("height");
			content = content.replaceAll("\\s", "");
			messageItem.setContent(content);
			ImageMsgPacker packer = new ImageMsgPacker(IMChannel.getApplication());
			Rect rect = packer.getOriImageSize();
			// Unlike the type=1 branch, the raw width and height are stored on the item, and only
			// the preview URL uses the scaled size.
			int widthDef = rect.width(), heightDef = rect.height();
			if (sizeW != null && TextUtils.isDigitsOnly(sizeW) && sizeH != null
					&& TextUtils.isDigitsOnly(sizeH)) {
				widthDef = Integer.parseInt(sizeW);
				heightDef = Integer.parseInt(sizeH);
			}
			messageItem.setHeight(heightDef);
			messageItem.setWidth(widthDef);
			if (mediaSize != null && TextUtils.isDigitsOnly(mediaSize)) {
				messageItem.setFileSize(Integer.parseInt(mediaSize));
			}
			rect.set(0, 0, widthDef, heightDef);
			rect = packer.getPreImageSize(rect);
			messageItem.setImagePreviewUrl(generateNewImageUrl(content, rect.width(), rect.height()));
		} else if (at != null && at.equals("2")) { // 语音消息，2是语音消息的子类型
			messageItem.setSubType(2);
			String mediaSize = queryMap.get("mediaSize");
			// An unparseable size or duration is ignored, leaving that field unchanged.
			if (!TextUtils.isEmpty(mediaSize)) {
				try {
					messageItem.setFileSize(Integer.parseInt(mediaSize));
				} catch (NumberFormatException e) {
				}
			}
			messageItem.setContent(content.replaceAll("\\s", ""));
			// 对播放时长进行存储
			String durationSize = queryMap.get("duration");
			if (!TextUtils.isEmpty(durationSize)) {
				try {
					messageItem.setPlayTime(Integer.parseInt(durationSize));
				} catch (NumberFormatException e) {
				}
			}
		} else if (!TextUtils.isEmpty(content) && content.matches(sCDNDomainCache)) {// CDN域名下的图片
			// These URLs carry no size, so the packer's defaults are used for both the stored size
			// and the preview.
			messageItem.setSubType(1);
			content = content.replaceAll("\\s", "");
			messageItem.setContent(content);
			ImageMsgPacker packer = new ImageMsgPacker(IMChannel.getApplication());
			Rect rect = packer.getOriImageSize();
			int widthDef = rect.width(), heightDef = rect.height();
			messageItem.setHeight(heightDef);
			messageItem.setWidth(widthDef);
			messageItem.setImagePreviewUrl(generateNewImageUrl(content, widthDef, heightDef));
		} else if (!TextUtils.isEmpty(content) && content.matches(sTribeDomainCache)) {
			// 部落域名下的图片
			int width = -1;
			int height = -1;
			String sizeW = queryMap.get("width");
			String sizeH = queryMap.get("height");
			
			// width and height are read first, with thumb_width and thumb_height as the fallback
			// when either is missing. Parsing stops at the first bad value, so a bad width also
			// leaves height at the packer default.
			if(sizeW == null || sizeH == null){
				sizeW = queryMap.get(THUMBWIDTH);
				sizeH = queryMap.get(THUMBHEIGHT);
			}
			
			Rect rect = new ImageMsgPacker(IMChannel.getApplication()).getOriImageSize();
			width = rect.width();
			height = rect.height();
			try {
				if (sizeW != null)
					width = Integer.valueOf(sizeW);
				if (sizeH != null)
					height = Integer.valueOf(sizeH);
			} catch (NumberFormatException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
			
			String suffix = queryMap.get("suffix");
			if (!TextUtils.isEmpty(suffix) && suffix.equalsIgnoreCase("gif")) {
				messageItem.setSubType(4);
			} else
				messageItem.setSubType(1);
			content = content.replaceAll("\\s", "");
			messageItem.setContent(content);

			messageItem.setHeight(height);
			messageItem.setWidth(width);
			messageItem.setImagePreviewUrl(generateNewImageUrl(content, width, height));
		} else {
			// Plain text keeps its content unchanged, whitespace included.
			messageItem.setSubType(0);
			messageItem.setContent(content);
		}
	}
	
	/**
	 * Appends _WxH.jpg using the packer's default sizes. Gif sizes apply when the item is already
	 * subtype 4, or when its URL contains IMAGE_CDN and ends in gif; for example "x.gif" with
	 * 200x150 becomes "x.gif_200x150.jpg".
	 */
	private static void setImageMessage(MessageItem messageItem) {
		String content = messageItem.getContent();
		if (content != null && content.contains(IMAGE_CDN) && content.endsWith("gif")) {
			messageItem.setSubType(4);
		}

		if (messageItem.getSubType() == 4) {
			ImageMsgPacker packer = new ImageMsgPacker(IMChannel.getApplication());
			int width = packer.getDefaultGifWidth(), height = packer.getDefaultGifHeight();
			StringBuilder builder = new StringBuilder();
			builder.append(content).append("_").append(width).append("x").append(height).append(".jpg");
			content = builder.toString();
			messageItem.setImagePreviewUrl(content);
			messageItem.setHeight(height);
			messageItem.setWidth(width);
		} else {
			ImageMsgPacker packer = new ImageMsgPacker(IMChannel.getApplication());
			int width = packer.getDefaultWidth(), height = packer.getDefaultHeight();
			StringBuilder builder = new StringBuilder();
			builder.append(content).append("_").append(width).append("x").append(height).append(".jpg");
			content = builder.toString();
			messageItem.setImagePreviewUrl(content);
			messageItem.setHeight(height);
			messageItem.setWidth(width);
		}
	}

	/**
	 * The sender is set once at the top level (toActor, overridden by "fromid" and then "uid") and
	 * applied to every entry. Entries come from "data", else from "msgs", and any exception ends
	 * parsing but keeps the entries parsed so far.
	 */
	static List<IMsg> parseCloudRecentMsgContent(JSONObject result, String thisActor, String toActor) {
		JSONObject msgContent;
		JSONArray msgs;
		List<IMsg> list = new ArrayList<IMsg>();

		if (result == null) {
			return list;
		}

		try {
			String fromid = toActor;
			if (result.has("fromid")) {
				fromid = result.getString("fromid");
			}

			if (result.has("uid")) {
				fromid = result.getString("uid");
			}

			//消息列表可能在data或msgs下
			if(result.has("data")){
				msgs = result.getJSONArray("data");
			}else if(result.has("msgs")){
				msgs = result.getJSONArray("msgs");
			}else{
				msgs = new JSONArray();
			}

			for (int i = 0; i < msgs.length(); i++) {
				msgContent = msgs.getJSONObject(i);
				String msgFrom = fromid;
				if (!TextUtils.isEmpty(msgFrom)) {
					String fromWx = msgFrom;
					if (AccountUtils.isCnTaobaoUserId(msgFrom))
						fromWx = AccountUtils.tbIdToHupanId(msgFrom);

					if(AccountUtils.isCnTaobaoUserId(thisActor))
						thisActor = AccountUtils.tbIdToHupanId(thisActor);
					list.addAll(parseOneCloudMsgContent(msgContent, thisActor,
							fromWx));
				}
			}

		} catch (Exception e) {
			WxLog.e("WxException", e.getMessage(), e);
		}

		return list;
	}

	/**
	 * 初始化三种域名，为空的保持原值。
	 * @param cdnDomain
	 * @param tribeDomain
	 * @param mobileIMDomain
	 */
	public static void initDomainCache(String cdnDomain, String tribeDomain, String mobileIMDomain) {
		// Each argument is a regex for String.matches; a null or empty argument leaves the current
		// pattern in place.
		if (!TextUtils.isEmpty(cdnDomain))
			sCDNDomainCache = cdnDomain;
		if (!TextUtils.isEmpty(tribeDomain))
			sTribeDomainCache = tribeDomain;
		if (!TextUtils.isEmpty(mobileIMDomain))
			sMobileIMDomainCache = mobileIMDomain;

	}

}
