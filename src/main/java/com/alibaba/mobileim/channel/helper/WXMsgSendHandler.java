/*
 * Routes outgoing chat messages for peer-to-peer targets (string user id), rooms (string group id)
 * and tribes (long tribe id). Messages that need no upload go straight to SocketChannel. Image,
 * audio and share messages that point at local files are first uploaded through HttpChannel; the
 * MessageItem the upload returns is filled with the original message's id, size, dimensions, time
 * and author, and then sent over the socket. After an upload, the local cached files are renamed
 * or copied to MD5-derived names of the new URL, and the original message is switched to that URL.
 * The caller's IWxCallback receives upload progress and upload errors, while the final send result
 * comes from SocketChannel.
 */
package com.alibaba.mobileim.channel.helper;

import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.share.IShareMsg;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsg;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.FileUtils;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * 消息发送处理 */
public class WXMsgSendHandler {

	/**
	 * Every method here is static, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private WXMsgSendHandler(){};
	/**
	 * Used only by the debug log written when a preview file cannot be renamed.
	 */
	private static final String TAG = WXMsgSendHandler.class.getSimpleName();


	/**
	 * 发送对话消息
	 * @param wxContext 
	 * @param callback 
	 * @param msg 
	 * @param userId 
	 */
	public static void sendP2PMessage(EgoAccount wxContext,IWxCallback callback, IMsg msg, String userId, int time){
		// Dispatches on the message subtype. Subtype 1 is cast to IImageMsg and uploaded, and
		// subtype 2 is cast to IAudioMsg and uploaded. Any other subtype is sent unchanged. A
		// subtype-1 or subtype-2 message that does not implement the matching interface throws
		// ClassCastException here.
		if(msg.getSubType() == 1){
			WXMsgSendHandler.sendImageMessage(wxContext,callback, (IImageMsg)msg, userId, time);
		}
    	else if(msg.getSubType() == 2){
    		WXMsgSendHandler.sendAudioMessage(wxContext,callback, (IAudioMsg)msg, userId, time);
    	}
    	else{
    		WXMsgSendHandler.sendNormalMessage(wxContext, callback, msg, userId, time);
    	}
	}

    /**
     * 发送对话消息,支持发送断点续传
     * @param wxContext
     * @param callback 回调
     * @param msg 消息
     * @param userId 用户id或淘宝ID
     */
	public static void sendP2PChunkMessage(EgoAccount wxContext, ChunkPosition chunkPosition,IWxCallback callback, IMsg msg, String userId,int time){
    	// This is the resumable variant: chunkPosition is passed on to the chunked upload so that
    	// it can continue a partial transfer. Subtypes 1 and 4 both take the chunked image path, 2
    	// takes the chunked audio path, and 55 takes the share path, which may upload an embedded
    	// image. Every other subtype skips uploading and goes to the socket.
    	if(msg.getSubType() == 1 || msg.getSubType() == 4){
    		WXMsgSendHandler.sendImageChunkMessage(wxContext, chunkPosition,callback, (IImageMsg)msg, userId,time);
    	}
    	else if(msg.getSubType() == 2){
    		WXMsgSendHandler.sendAudioChunkMessage(wxContext, chunkPosition,callback, (IAudioMsg)msg, userId,time);
    	}
		else if(msg.getSubType() == 55) {
			WXMsgSendHandler.sendShareChunkMessage(wxContext, chunkPosition,callback, msg, userId,time);
		} else{
			WXMsgSendHandler.sendNormalMessage(wxContext, callback, msg, userId,time);
		}
	}

	/**
	 * 发送群聊消息
	 * @param wxContext 
	 * @param callback 
	 * @param msg 
	 * @param groupId 
	 */
	public static void sendRoomMessage(EgoAccount wxContext,IWxCallback callback, IMsg msg, String groupId,int time){
		// Room sends use a string group id. Only subtypes 1 and 2 trigger an upload; the rest are
		// sent as they are.
		if(msg.getSubType() == 1){
			WXMsgSendHandler.sendRoomImageMessage(wxContext,callback, (IImageMsg)msg, groupId,time);
		}
    	else if(msg.getSubType() == 2){
    		WXMsgSendHandler.sendRoomAudioMessage(wxContext,callback, (IAudioMsg)msg, groupId, time);
    	}
    	else{
    		WXMsgSendHandler.sendRoomNormalMessage(wxContext, callback, msg, groupId, time);
    	}
	}
	
    /**
     * 发送群聊消息,支持断点续传
     * @param wxContext 
     * @param callback 
     * @param msg 
     * @param groupId 
     */
	public static void sendRoomChunkMessage(EgoAccount wxContext,ChunkPosition chunkPosition,IWxCallback callback, IMsg msg, String groupId,int time){
    	// This matches sendRoomMessage, except that images and audio are uploaded in chunks from
    	// chunkPosition so that an interrupted transfer can resume.
    	if(msg.getSubType() == 1){
    		WXMsgSendHandler.sendRoomImageChunkMessage(wxContext, chunkPosition,callback, (IImageMsg)msg, groupId,time);
    	}
    	else if(msg.getSubType() == 2){
    		WXMsgSendHandler.sendRoomAudioChunkMessage(wxContext, chunkPosition,callback, (IAudioMsg)msg, groupId,time);
    	}
    	else{
    		WXMsgSendHandler.sendRoomNormalMessage(wxContext, callback, msg, groupId,time);
    	}
	}
	
	/**
	 * 发送群消息,包括图片语音消息
	 * @param wxContext
	 * @param cb
	 * @param msg
	 * @param tribeId
	 */
	public static void sendTribeMessage(EgoAccount wxContext,IWxCallback cb, IMsg msg, long tribeId,int time){
		// Tribe dispatch sends subtype 1 through uploadTribeImage and subtype 4 through
		// uploadTribeGif. Subtype 2 is not singled out here, so audio on this path is sent over
		// the socket like any other message, without an upload.
		if(msg.getSubType() == 1){
			WXMsgSendHandler.sendTribeImageMessage(wxContext,cb, (IImageMsg)msg, tribeId,time);
		}
		else if(msg.getSubType() == 4){
			WXMsgSendHandler.sendTribeGifMessage(wxContext,cb, (IImageMsg)msg, tribeId,time);
		}
    	else{
    		WXMsgSendHandler.sendTribeNormalMessage(wxContext, cb, msg, tribeId,time);
    	}
	}
	
	/**
	 * 发送群消息,支持断点续传
	 * @param wxContext
	 * @param cb
	 * @param msg
	 * @param tribeId
	 */
    public static void sendTribeChunkMessage(EgoAccount wxContext, ChunkPosition chunkPosition, IWxCallback cb, IMsg msg, long tribeId,int time){
		// Subtypes 1 and 4 go to the chunked tribe image upload, 55 goes to share handling, and 2
		// goes to the chunked tribe audio upload. All remaining subtypes are sent directly over
		// the socket.
		if(msg.getSubType() == 1 || msg.getSubType() == 4){
			WXMsgSendHandler.sendTribeImageChunkMessage(wxContext, chunkPosition,cb, (IImageMsg)msg, tribeId,time);
		} else if(msg.getSubType() == 4){
			WXMsgSendHandler.sendTribeGifMessage(wxContext,cb, (IImageMsg)msg, tribeId,time);
		}
		else if(msg.getSubType() == 55) {
			WXMsgSendHandler.sendTribeShareMessage(wxContext, chunkPosition,cb, (IImageMsg)msg, tribeId,time);
		}
		else if(msg.getSubType() == 2){
			WXMsgSendHandler.sendTribeAudioMessage(wxContext, chunkPosition, cb, (IAudioMsg)msg, tribeId, time);
		}
    	else{
    		WXMsgSendHandler.sendTribeNormalMessage(wxContext, cb, msg, tribeId,time);
    	}
	}
	
	/**
	 * 发送群转发消息,支持断点续传
	 * @param wxContext 
	 * @param position 
	 * @param callback 
	 * @param targetIds 接收用户id列表
	 */
	public static void sendMultiMessage(EgoAccount wxContext, ISendImageMsg msg, Set<String> targetIds, ChunkPosition position, final IWxCallback callback){
		// Each target id is converted with AccountUtils.hupanIdToTbId, and the converted list is
		// what SocketChannel receives. The list follows the set's iteration order.
		ArrayList<String> tbIds = new ArrayList<String>();
		for(String userId: targetIds){
			String tbId = AccountUtils.hupanIdToTbId(userId);
			tbIds.add(tbId);
		}

		// These five subtypes are forwarded without any upload. Every other subtype is handled as
		// an image-like message whose content is either a remote URL or a local file path.
		if(msg.getSubType() != 0 
				&& msg.getSubType() != 20
				&& msg.getSubType() != 52
				&& msg.getSubType() != 13
				&& msg.getSubType() != 55) {
			// When the content is already remote, the image is not uploaded again. The content and
			// preview are rewritten into forward URLs, and the thumbnail parameters are stripped
			// from the preview first so that its forward URL is built from the base address. msg
			// is modified in place, so the caller's object keeps the rewritten URLs.
			if (msg.getContent() != null && msg.getContent().startsWith("http")) {
				String forwardUrl = getImageForwardUrl(msg.getContent());
				msg.setContent(forwardUrl);
				String preForwardUrl = getImageForwardUrl(removeThumbInfoInUrl(msg.getImagePreUrl()));
				msg.setPreviewUrl(preForwardUrl);
				SocketChannel.getInstance().sendMultiImMessage(wxContext, callback, msg, tbIds,
						WXType.MsgCollectionType.Biz_WX_OTHER, 10);
			}
			else{
				// Local content is uploaded in chunks under the sender's own id, because there are
				// several recipients and no single target. position lets the upload resume.
				HttpChannel.getInstance().uploadChunkFile(wxContext, wxContext.getID(), msg, false, position,
                        new IWxCallback() {

                            @Override
                            public void onSuccess(Object... result) {
                                // A success counts only when the upload returns exactly one
                                // MessageItem. The item keeps the server-side URLs, and the
                                // original's id, size, subtype, dimensions, mime type, author and
                                // time are copied onto it so that every recipient gets the same
                                // metadata.
                                if(result !=null && result.length ==1 && result[0] instanceof MessageItem){
                                    MessageItem item = (MessageItem)result[0];
                                    item.setMsgId(msg.getMsgId());
                                    item.setFileSize(msg.getFileSize());
                                    item.setSubType(msg.getSubType());
                                    item.setWidth(msg.getWidth());
                                    item.setHeight(msg.getHeight());
                                    item.setMimeType(msg.getMimeType());

                                    item.setAuthorName(msg.getAuthorName());
                                    item.setTime(msg.getTime());
                                    // msg's local paths are read and its cached files are renamed
                                    // or copied before msg is switched to the uploaded URLs. The
                                    // sender's own copy of the message then refers to the uploaded
                                    // image.
                                    updateImageContent(msg, item.getContent(), item.getImagePreUrl());
                                    SocketChannel.getInstance().sendMultiImMessage(wxContext, callback, item, tbIds,
                                    		WXType.MsgCollectionType.Biz_WX_OTHER, 10);
                                }
                                else{
                                    // An unexpected success payload is reported as error code 11
                                    // with empty info.
                                    callback.onError(11, "");
                                }
                            }

                            @Override
                            public void onProgress(int progress) {
                                // Progress and errors are forwarded only when a callback was
                                // supplied.
                                if(callback != null){
                                    callback.onProgress(progress);
                                }
                            }

                            @Override
                            public void onError(int code, String info) {
                                if(callback != null){
                                    callback.onError(code, info);
                                }
                            }
                        }
                );
			}
		}
		else{
			// The subtypes excluded above are sent to all converted ids without touching content.
			SocketChannel.getInstance().sendMultiImMessage(wxContext, callback, msg, tbIds,
					WXType.MsgCollectionType.Biz_WX_OTHER, 10);
		}

	}
	
	/**
	 * Cuts the URL at the last "&thumb_width". For example,
	 * "…?id=7&thumb_width=120&thumb_height=90" becomes "…?id=7". Null or empty input, or a URL
	 * without the marker, is returned unchanged.
	 */
	private static String removeThumbInfoInUrl(String url){
		if(!TextUtils.isEmpty(url)){
			int index = url.lastIndexOf("&thumb_width");
			if(index != -1){
				url = url.substring(0,index);
			}
		}
		return url;
	}
	
	private static String getImageForwardUrl(String url){
		if(TextUtils.isEmpty(url)){
			return "";
		}
		String forwardUrl = url;
		// Adding '?' first makes sure the later "&" pieces land in a query string.
		if(forwardUrl.indexOf('?') == -1){
			forwardUrl += "?";
		}
		if(forwardUrl.indexOf("&fileId=") == -1){
			// The MD5 is computed over the URL as it stands at this step, so it includes the '?'
			// added just above but none of the later parameters.
			forwardUrl += "&fileId="+WXUtil.getMD5Value(forwardUrl);
		}
		// These checks look for plain substrings anywhere in the URL, so any existing text
		// containing "type=" or "suffix=" stops the parameter from being appended.
		if(forwardUrl.indexOf("type=") == -1){
			forwardUrl += "&type=1";
		}
		// The suffix is gif only when "format=gif" appears and "format=jpg" does not. In every
		// other case it is jpg.
		if(forwardUrl.indexOf("suffix=") == -1){
			if(forwardUrl.indexOf("format=jpg") != -1){
				forwardUrl += "&suffix=jpg";
			}
			else if(forwardUrl.indexOf("format=gif") != -1){
				forwardUrl += "&suffix=gif";
			}
			else{
				forwardUrl += "&suffix=jpg";
			}
		}
		return forwardUrl;
	}
	
	/**
	 * Nothing needs uploading, so the message goes straight to the socket addressed to userId.
	 */
	private static void sendNormalMessage(EgoAccount wxContext,final IWxCallback callback, IMsg msg, String userId,int time){
		SocketChannel.getInstance().sendP2PMessage(wxContext, callback, msg, userId, time);
	}
	
    private static void sendImageMessage(final EgoAccount wxContext,final IWxCallback cb, final IImageMsg mMsg, final String userId,final int time){
        // Remote content is sent as it is; a local path is uploaded with uploadFile addressed to
        // userId. getContent() is dereferenced directly, so content must be non-null on this path.
        if(mMsg.getContent().startsWith("http")){
            SocketChannel.getInstance().sendP2PMessage(wxContext, cb, mMsg, userId, time);
        }
        else{
            HttpChannel.getInstance().uploadFile(wxContext, userId, mMsg, false,
                    new IWxCallback() {

                        @Override
                        public void onSuccess(Object... result) {
                            // The server item carries the uploaded URLs, and the original's
                            // metadata is copied onto it before it is sent.
                            if(result !=null && result.length ==1 && result[0] instanceof MessageItem){
                                MessageItem item = (MessageItem)result[0];
                                item.setMsgId(mMsg.getMsgId());
                                item.setFileSize(mMsg.getFileSize());
                                item.setSubType(mMsg.getSubType());
                                item.setWidth(mMsg.getWidth());
                                item.setHeight(mMsg.getHeight());
                                item.setMimeType(mMsg.getMimeType());
                                item.setTime(mMsg.getTime());
                                item.setAuthorName(mMsg.getAuthorName());
                                // The local message is switched to the uploaded URLs only when it
                                // implements ISendImageMsg. Otherwise only the sent item carries
                                // them.
                                if(mMsg instanceof ISendImageMsg){
                                    updateImageContent((ISendImageMsg)mMsg, item.getContent(), item.getImagePreUrl());
                                }
                                SocketChannel.getInstance().sendP2PMessage(wxContext, cb, item, userId, time);
                            }
                            else{
                                // An upload success without a single MessageItem is reported as
                                // error code 11.
                                cb.onError(11, "");
                            }
                        }

                        @Override
                        public void onProgress(int progress) {
                            if(cb != null){
                                cb.onProgress(progress);
                            }
                        }

                        @Override
                        public void onError(int code, String info) {
                            if(cb != null){
                                cb.onError(code, info);
                            }
                        }
                    }
            );
        }

	}
	
	private static void sendImageChunkMessage(final EgoAccount wxContext,final ChunkPosition scp, final IWxCallback cb, final IImageMsg mMsg, final String userId,final int time){
        // Only non-empty content starting with "http" skips the upload. Empty content falls
        // through to the chunked upload.
        if(!TextUtils.isEmpty(mMsg.getContent())&&mMsg.getContent().startsWith("http")){
            // This remote branch addresses the socket send with the id converted by hupanIdToTbId.
            // The upload branch below passes userId unchanged to both the upload and the send.
            String userTaobaoId = AccountUtils.hupanIdToTbId(userId);
            // Thumbnail parameters are stripped from the preview URL before the already-remote
            // image is resent.
            if(mMsg instanceof ISendImageMsg){
                ((ISendImageMsg)mMsg).setContent(mMsg.getContent());
                ((ISendImageMsg)mMsg).setPreviewUrl(removeThumbInfoInUrl(mMsg.getImagePreUrl()));
            }
            SocketChannel.getInstance().sendP2PMessage(wxContext, cb, mMsg, userTaobaoId,time);
        }
        else{
            // Elapsed-realtime is monotonic, so the duration reported to UTWrapper is not affected
            // by wall-clock changes.
            final long uploadStart = SystemClock.elapsedRealtime();
            HttpChannel.getInstance().uploadChunkFile(wxContext, userId, mMsg, false,scp,
                    new IWxCallback() {

                        @Override
                        public void onSuccess(Object... result) {
                            if (result != null && result.length == 1 && result[0] instanceof MessageItem) {
                                //图片上传成功，发送socket消息
                                MessageItem item = (MessageItem) result[0];
                                item.setMsgId(mMsg.getMsgId());
                                item.setFileSize(mMsg.getFileSize());
                                item.setSubType(mMsg.getSubType());
                                item.setWidth(mMsg.getWidth());
                                item.setHeight(mMsg.getHeight());
                                item.setMimeType(mMsg.getMimeType());
                                item.setTime(mMsg.getTime());
                                // Unlike the non-chunked path, the sender (from) is also carried
                                // onto the uploaded item here.
                                item.setFrom(mMsg.getFrom());
                                item.setAuthorName(mMsg.getAuthorName());
                                if (mMsg instanceof ISendImageMsg) {
                                    updateImageContent((ISendImageMsg) mMsg, item.getContent(), item.getImagePreUrl());
                                }
                                SocketChannel.getInstance().sendP2PMessage(wxContext, cb, item, userId,time);
                                // The success event carries the milliseconds since uploadStart. It
                                // is committed right after the socket send is started, not after
                                // that send completes.
                                UTWrapper.commitCustomUTEvent("Page_P2PChat", 65108,
                                        false, "1", "1",
                                        String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                            } else {
                                // A malformed success payload is reported here as error code 0,
                                // whereas the non-chunked image path uses 11.
                                cb.onError(0, "");
                            }
                        }

                        @Override
                        public void onProgress(int progress) {
                            if (cb != null) {
                                cb.onProgress(progress);
                            }
                        }

                        @Override
                        public void onError(int code, String info) {
                            if (cb != null) {
                                cb.onError(code, info);
                            }
                            // The failure event is committed even when no callback was given.
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65108,
                                    true, "1", "0",
                                    String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                        }
                    }
            );
		}
	}
	
	/**
	 * Direct sends use the id converted by hupanIdToTbId. The upload, and the send that follows
	 * it, use userId unchanged.
	 */
	private static void sendShareChunkMessage(final EgoAccount wxContext,ChunkPosition chunkPosition,final IWxCallback cb,final IMsg mMsg, final String userId,final int time){
		String tbId = AccountUtils.hupanIdToTbId(userId);
		// Share handling needs the message to implement both IShareMsg and ISharePackerMsg.
		// Otherwise it is sent as it is.
		if(!(mMsg instanceof IShareMsg && mMsg instanceof ISharePackerMsg)){
			SocketChannel.getInstance().sendP2PMessage(wxContext, cb, mMsg, tbId, time);
			return;
		}
		IShareMsg iSharemsg = (IShareMsg) mMsg;
		int subType = iSharemsg.getShareMsgSubtype();
		// An upload happens only for share subtypes 9 and 10, and only when their image is a
		// non-empty path that does not start with "http". Every other case is sent directly.
		if (subType == 9 || subType == 10) {
			final String imageUrl = iSharemsg.getImage();
			if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
				// A temporary MessageItem describes the local image as a subtype-1 jpg of the
				// shared width and height, under the same message id, so the generic chunk upload
				// can carry it.
				MessageItem msgItem = new MessageItem();
				msgItem.setMsgId(iSharemsg.getMsgId());
				msgItem.setContent(imageUrl);
				msgItem.setSubType(1);
				msgItem.setMimeType("jpg");
				msgItem.setWidth(iSharemsg.getImgWidth());
				msgItem.setHeight(iSharemsg.getImgHeight());
				HttpChannel.getInstance().uploadChunkFile(wxContext, userId, msgItem, false,chunkPosition,
                        new IWxCallback() {
                            @Override
                            public void onSuccess(Object... result) {
                                if (result !=null && result.length == 1
										&& result[0] instanceof MessageItem) {
									MessageItem imsg = (MessageItem) result[0];
									// A fresh ShareMsg copies every share field from the original,
									// then replaces only the image with the URL returned by the
									// upload.
									ShareMsg shareMsg = new ShareMsg(mMsg.getMsgId());
									shareMsg.setMsgId(mMsg.getMsgId());
									shareMsg.setSubType(mMsg.getSubType());
									shareMsg.setTime(mMsg.getTime());
									shareMsg.setFrom(mMsg.getFrom());
									shareMsg.setContent(mMsg.getContent());
									shareMsg.setFeedId(iSharemsg.getFeedId());
									shareMsg.setTitle(iSharemsg.getTitle());
									shareMsg.setText(iSharemsg.getText());
									shareMsg.setLink(iSharemsg.getLink());
									shareMsg.setAuthorName(iSharemsg.getAuthorName());
									shareMsg.setShareMsgItems(iSharemsg.getShareMsgItems());
									shareMsg.setShareMsgSubtype(iSharemsg.getShareMsgSubtype());
									shareMsg.setSnsId(iSharemsg.getSnsId());
									shareMsg.setFeedId(iSharemsg.getFeedId());
									shareMsg.setImgWidth(iSharemsg.getImgWidth());
									shareMsg.setImgHeight(iSharemsg.getImgHeight());
									shareMsg.setImage(imsg.getContent());
                                    // The local image is renamed to the MD5 file name of the
                                    // uploaded URL, and the original share message is pointed at
                                    // that URL.
                                    updateShareMsgContent((ISharePackerMsg) mMsg,imageUrl,imsg.getContent());
									SocketChannel.getInstance().sendP2PMessage(wxContext, cb, shareMsg,userId, time);
								} else {
									// A malformed upload result is reported as error code 0.
									cb.onError(0, "");
								}
							}

							@Override
							public void onProgress(int progress) {
								if (cb != null) {
									cb.onProgress(progress);
								}
							}

							@Override
							public void onError(int code, String info) {
								if (cb != null) {
									cb.onError(code, info);
								}
							}
						});
			} else {
				// A share image that is empty or already remote needs no upload.
				SocketChannel.getInstance().sendP2PMessage(wxContext, cb, mMsg, tbId,time);
			}

		} else {
			SocketChannel.getInstance().sendP2PMessage(wxContext, cb, mMsg, tbId,time);
		}
	}
	
    /**
     * Reads the old local content and preview paths before overwriting them. It moves the cached
     * files to names derived from the new URLs and then stores those URLs on msg. Missing or empty
     * local files are skipped, but the URLs are always updated.
     */
    private static void updateImageContent(ISendImageMsg msg, String newContent, String newPreview) {
        String oldContent = msg.getContent();
        String oldPreview = msg.getImagePreUrl();
        //原图本地路径
        if(!TextUtils.isEmpty(oldContent)){
            File oldContentFile = new File(oldContent);
            if(oldContentFile.exists()){
                // Paths containing "_tribe" are copied, which keeps the original file. Other paths
                // are renamed, and the boolean returned by renameTo is ignored here.
                if(oldContent.contains("_tribe")){
                    FileUtils.copyFile(oldContentFile, new File(oldContentFile.getParent() + File.separator+ WXUtil.getMD5FileName(newContent)));
                }else{
                    oldContentFile.renameTo(new File(oldContentFile.getParent() + File.separator+WXUtil.getMD5FileName(newContent)));
                }
                
            }
        }

        //原图的预览图本地路径
        if(!TextUtils.isEmpty(oldPreview)){
            File oldPreviewFile = new File(oldPreview);
            // The preview is rebuilt only when the old preview file exists. Otherwise the
            // newPreview argument, usually the server's preview URL, is stored as given.
            if(oldPreviewFile.exists()){
                //修改新的预览url
                IImageMsg iImageMsg = (IImageMsg)msg;
                Rect rect = new Rect();
                rect.set(0, 0, iImageMsg.getWidth(), iImageMsg.getHeight());
                ImageMsgPacker imageMsgPacker = new ImageMsgPacker(IMChannel.getApplication());
                Rect previewSizeRect = imageMsgPacker.getPreImageSize(rect);
                newPreview = newContent+"&thumb_width="+previewSizeRect.width()+"&thumb_height="+previewSizeRect.height();
                String imagePreRootPath;
                // The new preview lives under the preview file's grandparent directory. For
                // example, "/d/cache/p.jpg" has root "/d", so the file goes into "/d/img".
                if(oldPreviewFile.getParentFile() != null){
                    imagePreRootPath = oldPreviewFile.getParentFile().getParent();
                }
                else{
                    imagePreRootPath = oldPreviewFile.getParent();
                }
                
                // The file is named by the MD5 of the full new preview URL, so a lookup keyed on
                // that URL finds the moved preview.
                String newPreviewFileName = WXUtil.getMD5Value(newPreview);
                String newPreviewPath = imagePreRootPath+"/img";
                File newPreviewFile = new File(newPreviewPath);
                //如果不存在再新建
                if(!newPreviewFile.exists()){
                    newPreviewFile.mkdirs();
                }
                
                if(oldPreview.contains("_tribe")){
                    FileUtils.copyFile(oldPreviewFile, new File(newPreviewPath, newPreviewFileName));
                } else{
                    // A failed rename is only logged, and msg is still switched to the new URLs
                    // below.
                    if(!oldPreviewFile.renameTo(new File(newPreviewPath, newPreviewFileName))){
                        WxLog.d(TAG, "rename failed "+newPreviewPath+"/"+newPreviewFileName);
                    }
                }
            }
       
        }
        // These run on every call, even when no local file was found.
        msg.setContent(newContent);
        msg.setPreviewUrl(newPreview);
    }
	
    /**
     * Renames the local share image, when it exists, to the MD5 file name of the new URL, then
     * stores the URL. Unlike the image update, it never copies.
     */
    private static void updateShareMsgContent(ISharePackerMsg msg, String oldContent, String newContent) {
        if(!TextUtils.isEmpty(oldContent)){
            File oldContentFile = new File(oldContent);
            if(oldContentFile.exists()){
                oldContentFile.renameTo(new File(oldContentFile.getParent() + File.separator+WXUtil.getMD5FileName(newContent)));
            }
        }
        msg.setImage(newContent);
    }
    
    /**
     * Renames the local audio file, when present, to the MD5 file name of the uploaded URL, then
     * switches the message content to that URL.
     */
    private static void updateAudioContent(ISendAudioMsg msg, String newContent) {
        String oldContent = msg.getContent();
        //原音频本地路径
        if(!TextUtils.isEmpty(oldContent)){
            File oldContentFile = new File(oldContent);
            if(oldContentFile.exists()){
                oldContentFile.renameTo(new File(oldContentFile.getParent() + File.separator+WXUtil.getMD5FileName(newContent)));
            }
        }
        msg.setContent(newContent);
    }
    
    /**
     * Audio is always uploaded with uploadFile. Its content is never checked for an existing
     * remote URL.
     */
    private static void sendAudioMessage(final EgoAccount wxContext, final IWxCallback cb, final IAudioMsg mMsg, final String userId,final int time){
        HttpChannel.getInstance().uploadFile(wxContext, userId, mMsg, false,
                new IWxCallback() {

                    @Override
                    public void onProgress(int progress) {
                        if(cb != null){
                            cb.onProgress(progress);
                        }
                    }

                    @Override
                    public void onError(int code, String info) {
                        if(cb != null){
                            cb.onError(code, info);
                        }
                    }

                    @Override
                    public void onSuccess(Object... result) {
                        if(result !=null && result.length ==1 && result[0] instanceof MessageItem){
                            MessageItem item = (MessageItem)result[0];
                            item.setMsgId(mMsg.getMsgId());
                            item.setFileSize(mMsg.getFileSize());
                            // For audio, play time is copied in place of width and height so the
                            // receiver can show the clip length.
                            item.setPlayTime(mMsg.getPlayTime());
                            item.setSubType(mMsg.getSubType());
                            item.setTime(mMsg.getTime());
                            item.setAuthorName(mMsg.getAuthorName());
                            if(mMsg instanceof ISendAudioMsg){
                                updateAudioContent((ISendAudioMsg)mMsg, item.getContent());
                            }
                            SocketChannel.getInstance().sendP2PMessage(wxContext, cb, item, userId, time);
                        }
                        else{
                            cb.onError(11, "");
                        }
                    }

                });
    	
    }

    /**
     * 分片上传发送音频消息
     * @param wxContext
     * @param cb 回调函数
     * @param mMsg 音频消息
     * @param userId
     * @param time 超时时间
     */
    private static void sendAudioChunkMessage(final EgoAccount wxContext, ChunkPosition scp, final IWxCallback cb, final IAudioMsg mMsg, final String userId, final int time){
    	// The start time is taken before the upload begins and is used for the duration in both
    	// the success event and the failure event.
    	final long uploadStart = SystemClock.elapsedRealtime();
        HttpChannel.getInstance().uploadChunkFile(wxContext, userId, mMsg, false,scp,
                new IWxCallback() {

                    @Override
                    public void onProgress(int progress) {
                        if (cb != null) {
                            cb.onProgress(progress);
                        }
                    }

                    @Override
                    public void onError(int code, String info) {
                        if (cb != null) {
                            cb.onError(code, info);
                        }
                        // The failure event uses the same event id as image uploads, with "2" in
                        // place of "1" as its first string argument.
                        UTWrapper.commitCustomUTEvent("Page_P2PChat", 65108,
                                true, "2", "0",
                                String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                    }

                    @Override
                    public void onSuccess(Object... result) {
                        if (result != null && result.length == 1 && result[0] instanceof MessageItem) {
                            MessageItem item = (MessageItem) result[0];
                            item.setMsgId(mMsg.getMsgId());
                            item.setFileSize(mMsg.getFileSize());
                            item.setPlayTime(mMsg.getPlayTime());
                            item.setSubType(mMsg.getSubType());
                            item.setTime(mMsg.getTime());
                            item.setFrom(mMsg.getFrom());
                            item.setAuthorName(mMsg.getAuthorName());
                            if (mMsg instanceof ISendAudioMsg) {
                                updateAudioContent((ISendAudioMsg) mMsg, item.getContent());
                            }
                            SocketChannel.getInstance().sendP2PMessage(wxContext, cb, item, userId, time);
                            // The success event is committed after the socket send is started.
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65108,
                                    false, "2", "1",
                                    String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                        } else {
                            cb.onError(0, "");
                        }
                    }

                }
        );
    }
	
	/**
	 * Tribe sends take the tribe id before the message, the reverse of the room and P2P send
	 * signatures.
	 */
	private static void sendTribeNormalMessage(EgoAccount wxContext,final IWxCallback cb, final IMsg msg, final long tribeId, final int time){
		SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId, msg, time);
	}
	
	/**
	 * Uploads through uploadTribeImage. The result only has to be an IMsg, and getFormatMessage
	 * then restores the original's metadata before the socket send.
	 */
	private static void sendTribeImageMessage(final EgoAccount wxContext,final IWxCallback cb,final IImageMsg mMessage, final long tribeId, final int time){
		HttpChannel.getInstance().uploadTribeImage(wxContext, mMessage, tribeId,new IWxCallback() {
			
			@Override
			public void onProgress(int progress) {
				if(cb != null){
					cb.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int code, String info) {
				if(cb != null){
					cb.onError(code, info);
				}
			}
			
			@Override
			public void onSuccess(Object... result) {
				if(result !=null && result.length ==1 && result[0] instanceof IMsg){
					IMsg msg = (IMsg)result[0];
                    // getFormatMessage returns null when the result is not a MessageItem, and that
                    // case is reported as error 11.
                    msg = getFormatMessage(mMessage, msg);
                    if (msg != null) {
                        SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId, msg, time);
                    }
                    else{
                        cb.onError(11, "");
                    }
				}
				else{
					cb.onError(11, "");
				}
			}
		});
	}

	private static void sendTribeImageChunkMessage(final EgoAccount wxContext,ChunkPosition chunkPosition,final IWxCallback cb,final IImageMsg mMessage, final long tribeId, final int time){
		// Empty content fails at once with error 0. cb is dereferenced without a null check on
		// this path.
		if(TextUtils.isEmpty(mMessage.getContent())){
            cb.onError(0, "");
			return;
		}

	       
        // Remote content is forwarded through forwardTribeImage instead of being uploaded again,
        // and this branch commits no UT event.
        if (mMessage.getContent().startsWith("http")) {
            // 转发图片
            HttpChannel.getInstance().forwardTribeImage(wxContext, mMessage, new IWxCallback() {

                @Override
                public void onProgress(int progress) {
                    if (cb != null) {
                        cb.onProgress(progress);
                    }
                }

                @Override
                public void onError(int code, String info) {
                    if (cb != null) {
                        cb.onError(code, info);
                    }
                }

                @Override
                public void onSuccess(Object... result) {
                    if (result != null && result.length == 1 && result[0] instanceof IMsg) {
                        IMsg msg = (IMsg) result[0];
                        msg = getFormatMessage(mMessage, msg);
                        if (msg != null) {
                            SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId, msg, time);
                        } else {
                            cb.onError(0, "");
                        }
                    } else {
                        cb.onError(0, "");
                    }
                }
            });
		} else {
            // Only the local-upload branch is timed.
            final long uploadStart = SystemClock.elapsedRealtime();
            // 上传图片
            HttpChannel.getInstance().uploadChunkTribeImage(wxContext, mMessage, tribeId, chunkPosition, new IWxCallback() {

                @Override
                public void onProgress(int progress) {
                    if (cb != null) {
                        cb.onProgress(progress);
                    }
                }

                @Override
                public void onError(int code, String info) {
                    if (cb != null) {
                        cb.onError(code, info);
                    }
                    // The upload failure event uses the Page_TribeChat page and event id 65109
                    // with "1" and "0".
                    UTWrapper.commitCustomUTEvent("Page_TribeChat", 65109, true,
                            "1", "0",
                            String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                }

                @Override
                public void onSuccess(Object... result) {
                    if (result != null && result.length == 1 && result[0] instanceof IMsg) {
                        IMsg msg = (IMsg) result[0];
                        msg = getFormatMessage(mMessage, msg);
                        if (msg != null) {
                            SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId, msg, time);
                            // The success event is committed once the formatted item has been
                            // handed to the socket.
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65109,
                                    false, "1", "1",
                                    String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                        } else {
                            // A result that getFormatMessage rejects is reported as error 0. The
                            // event committed here has a false flag, unlike the true flag used for
                            // the other failures.
                            cb.onError(0, "");
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65109,
                                    false, "1", "0",
                                    String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                        }
                    } else {
                        cb.onError(0, "");
                        // A malformed result is reported as error 0, with a failure event carrying
                        // the true flag.
                        UTWrapper.commitCustomUTEvent("Page_TribeChat", 65109, true,
                                "1", "0",
                                String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                    }
                }
            });
		}
	}

	/**
	 * 发送分享消息
	 * @param wxContext
	 * @param chunkPosition
	 * @param cb
	 * @param mMsg
	 * @param tribeId
	 * @param time
	 */
	private static void sendTribeShareMessage(final EgoAccount wxContext,ChunkPosition chunkPosition,final IWxCallback cb,final IImageMsg mMsg, final long tribeId, final int time){
		// Mirrors the P2P share path, but uploads with uploadChunkTribeImage and sends with
		// sendTribeMessage.
		if(!(mMsg instanceof IShareMsg && mMsg instanceof ISharePackerMsg)){
			SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId,  mMsg, time);
			return;
		}
		IShareMsg iSharemsg = (IShareMsg) mMsg;
		int subType = iSharemsg.getShareMsgSubtype();
		if (subType == 9 || subType == 10) {
			final String imageUrl = iSharemsg.getImage();
			if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
				//上传图片
				MessageItem msgItem = new MessageItem();
				msgItem.setMsgId(iSharemsg.getMsgId());
				msgItem.setContent(imageUrl);
				msgItem.setSubType(1);
				msgItem.setMimeType("jpg");
				msgItem.setWidth(iSharemsg.getImgWidth());
				msgItem.setHeight(iSharemsg.getImgHeight());
				HttpChannel.getInstance().uploadChunkTribeImage(wxContext, msgItem, tribeId, chunkPosition, new IWxCallback() {
					@Override
					public void onProgress(int progress) {
						if (cb != null) {
							cb.onProgress(progress);
						}
					}

					@Override
					public void onError(int code, String info) {
						if (cb != null) {
							cb.onError(code, info);
						}
					}

					@Override
					public void onSuccess(Object... result) {
						if (result !=null && result.length == 1 && result[0] instanceof IMsg) {
							ShareMsg shareMsg = new ShareMsg(mMsg.getMsgId());
							shareMsg.setMsgId(mMsg.getMsgId());
							shareMsg.setAuthorName(mMsg.getAuthorName());
							shareMsg.setSubType(mMsg.getSubType());
							shareMsg.setTime(mMsg.getTime());
							shareMsg.setFrom(mMsg.getFrom());
							shareMsg.setContent(mMsg.getContent());
							shareMsg.setFeedId(iSharemsg.getFeedId());
							shareMsg.setTitle(iSharemsg.getTitle());
							shareMsg.setText(iSharemsg.getText());
							shareMsg.setLink(iSharemsg.getLink());
							shareMsg.setShareMsgItems(iSharemsg.getShareMsgItems());
							shareMsg.setShareMsgSubtype(iSharemsg.getShareMsgSubtype());
							shareMsg.setSnsId(iSharemsg.getSnsId());
							shareMsg.setFeedId(iSharemsg.getFeedId());
							shareMsg.setImgWidth(iSharemsg.getImgWidth());
							shareMsg.setImgHeight(iSharemsg.getImgHeight());
							// The image URL is built from the upload item's file hash, server
							// address and session, not read from the item's content. It becomes
							// both the share image and the key for renaming the local file.
							String imagePreUrl = buildTribeImagePreUrl((MessageItem) result[0], tribeId, wxContext);
							shareMsg.setImage(imagePreUrl);
                            updateShareMsgContent((ISharePackerMsg) mMsg,imageUrl,imagePreUrl);
                            SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId,  shareMsg, time);
						} else {
							cb.onError(0, "");
						}
					}
				});
			} else {
				SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId,  mMsg, time);
			}

		} else {
			SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId,  mMsg, time);
		}
	}

	/**
	 * 构建cs接口的pre,图片预览图标接口url
	 * @param messageItem
	 * @return
	 */
	private static String buildTribeImagePreUrl(MessageItem messageItem, long tribeId, EgoAccount wxContext){
		// Builds a tribe media "fetch?" URL from the uploaded item. The width and height are
		// scaled by ImageMsgPacker.getPreImageSize, and the query carries the uid, tid, ftsip,
		// ftsport, ssession, filesize, filename, thumbnail=2, the preview width and height (given
		// twice, as width/height and as thumb_width/thumb_height) and the format.
		ImageMsgPacker imageMsgPacker = new ImageMsgPacker(com.alibaba.mobileim.channel.IMChannel.getApplication());
		String imageFormat = messageItem.getMimeType();
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = messageItem.getWidth();
		rect.top = 0;
		rect.bottom = messageItem.getHeight();
		Rect previewSizeRect = imageMsgPacker.getPreImageSize(rect);
		String format = imageMsgPacker.getDefaultImageFormat();
		String suffix;
		// With an empty mime type, both the suffix and the format take ImageMsgPacker's default.
		// With ".gif", the suffix becomes "gif" but format keeps the default. Any other value
		// drops its first character; for example, ".png" sets both suffix and format to "png".
		if(TextUtils.isEmpty(imageFormat)){
			suffix = format;
		} else if(".gif".equals(imageFormat)){
			suffix = imageFormat.substring(1, imageFormat.length());
		} else {
			suffix = imageFormat.substring(1, imageFormat.length());
			format = suffix;
		}
		// Only an empty mime type is replaced by the suffix, so the file name becomes the file
		// hash, a dot and the default format.
		if(TextUtils.isEmpty(imageFormat)){
			imageFormat = suffix;
		}
		// A mime type that is present is appended after the dot unchanged.
		String fileName = messageItem.getFileHash()+ "." + imageFormat;
		int fileSize = messageItem.getFileSize();
		String ftsip = messageItem.getFtsip();
		int ftsport = messageItem.getFtsport();
		String ssession = messageItem.getSsession();
        StringBuilder builder = new StringBuilder();
		String splicePrefix = HttpChannel.getTribeMediaDomain();
		splicePrefix += "fetch?";
        builder.append(splicePrefix).append("uid=").append(wxContext.getID()).append("&tid=").append(tribeId)
                .append("&ftsip=").append(ftsip).append("&ftsport=").append(ftsport).append("&ssession=")
                .append(ssession).append("&filesize=").append(fileSize).append("&filename=").append(fileName)
                .append("&thumbnail=2").append("&width=").append(previewSizeRect.width()).append("&height=")
                .append(previewSizeRect.height()).append("&format=").append(format).append("&thumb_width=")
                .append(previewSizeRect.width()).append("&thumb_height=").append(previewSizeRect.height());
		return builder.toString();
	}

    /**
     * Tribe audio goes through the generic uploadChunkFile with the tribe id as a string and the
     * same true flag the room paths pass. It is then sent with sendTribeMessage.
     */
    private static void sendTribeAudioMessage(final EgoAccount wxContext, ChunkPosition scp, final IWxCallback cb, final IAudioMsg mMsg, final long tribeId, final int time) {
        final long uploadStart = SystemClock.elapsedRealtime();
        HttpChannel.getInstance().uploadChunkFile(wxContext, String.valueOf(tribeId), mMsg, true, scp, new IWxCallback() {

            @Override
            public void onProgress(int progress) {
                if (cb != null) {
                    cb.onProgress(progress);
                }
            }

            @Override
            public void onError(int code, String info) {
                if (cb != null) {
                    cb.onError(code, info);
                }
                UTWrapper.commitCustomUTEvent("Page_TribeChat", 65109, true,
                        "2", "0",
                        String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
            }

            @Override
            public void onSuccess(Object... result) {
                if (result != null && result.length == 1 && result[0] instanceof MessageItem) {
                    MessageItem item = (MessageItem) result[0];
                    item.setMsgId(mMsg.getMsgId());
                    item.setFileSize(mMsg.getFileSize());
                    item.setPlayTime(mMsg.getPlayTime());
                    item.setSubType(mMsg.getSubType());
                    item.setTime(mMsg.getTime());
                    item.setFrom(mMsg.getFrom());
                    item.setAuthorName(mMsg.getAuthorName());
                    if (mMsg instanceof ISendAudioMsg) {
                        updateAudioContent((ISendAudioMsg) mMsg, item.getContent());
                    }
                    SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId, item, time);
                    // Same tracking scheme as tribe images, with "2" as the first string argument.
                    UTWrapper.commitCustomUTEvent("Page_TribeChat", 65109, false,
                            "2", "1",
                            String.valueOf(SystemClock.elapsedRealtime() - uploadStart), null);
                } else {
                    cb.onError(0, "");
                }
            }

        });
    }

	/**
	 * 发送表情消息
	 * @param wxContext
	 * @param cb
	 * @param mMessage
	 * @param tribeId
	 */
	private static void sendTribeGifMessage(final EgoAccount wxContext,final IWxCallback cb,final IImageMsg mMessage, final long tribeId, final int time){
		// Uses uploadTribeGif without a chunk position, so this path has no resume. Results are
		// formatted and reported just like sendTribeImageMessage.
		HttpChannel.getInstance().uploadTribeGif(wxContext, mMessage, tribeId, new IWxCallback() {
			
			@Override
			public void onProgress(int progress) {
				if(cb != null){
					cb.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int code, String info) {
				if(cb != null){
					cb.onError(code, info);
				}
			}
			
			@Override
			public void onSuccess(Object... result) {
				if(result !=null && result.length ==1 && result[0] instanceof IMsg){
					IMsg msg = (IMsg)result[0];
                    msg = getFormatMessage(mMessage, msg);
                    if (msg != null) {
                        SocketChannel.getInstance().sendTribeMessage(wxContext, cb, tribeId, msg, time);
                    } else {
                        cb.onError(11, "");
                    }
				}
				else{
					cb.onError(11, "");
				}
			}
		});
	}


    /**
     * 封装一下返回的消息item，将部分在cs没有存的参数填回去
     * @param msg msg
     * @param result result
     * @return result
     */
    private static IMsg getFormatMessage(IImageMsg msg, IMsg result) {
        // Returns null unless the result is a MessageItem and the original is non-null. Otherwise
        // it copies onto the item the fields named in the method's doc comment, and returns the
        // same object.
        if (result instanceof MessageItem && msg != null) {
            MessageItem item = (MessageItem) result;
            item.setMsgId(msg.getMsgId());
            item.setSubType(msg.getSubType());
            item.setTime(msg.getTime());
            item.setMimeType(msg.getMimeType());
            item.setFrom(msg.getFrom());
            item.setAuthorName(msg.getAuthorName());
            ImageMsgPacker imageMsgPacker = new ImageMsgPacker(IMChannel.getApplication());
            int width = imageMsgPacker.getDefaultWidth();
            // A width or height that is not positive falls back to ImageMsgPacker's default. For
            // example, an original width of 0 uses getDefaultWidth(), while 640 stays 640.
            if (msg.getWidth() > 0) {
                width = msg.getWidth();
            }
            item.setWidth(width);
            int height = imageMsgPacker.getDefaultHeight();
            if (msg.getHeight() > 0) {
                height = msg.getHeight();
            }
            item.setHeight(height);
            // The server's file size is kept when it is positive. The original's size is used only
            // when the server's is 0 or less.
            if (item.getFileSize() <= 0) {
                item.setFileSize(msg.getFileSize());
            }
            return item;
        }
        return null;
    }
	
	/**
	 * Room messages that need no upload go straight to sendRoomMessage.
	 */
	private static void sendRoomNormalMessage(EgoAccount wxContext, final IWxCallback cb, final IMsg msg, final String groupId, final int time){
		SocketChannel.getInstance().sendRoomMessage(wxContext, cb, msg, groupId, time);
	}
	
	/**
	 * Room images are always uploaded with uploadFile and the true flag. There is no remote-URL
	 * shortcut as in the P2P path.
	 */
	private static void sendRoomImageMessage(final EgoAccount wxContext, final IWxCallback cb, final IImageMsg mMsg, final String groupId, final int time){
		HttpChannel.getInstance().uploadFile(wxContext, groupId, mMsg, true,
                new IWxCallback() {

                    @Override
                    public void onProgress(int progress) {
                        if (cb != null) {
                            cb.onProgress(progress);
                        }
                    }

                    @Override
                    public void onError(int code, String info) {
                        if (cb != null) {
                            cb.onError(code, info);
                        }
                    }

                    @Override
                    public void onSuccess(Object... result) {
                        if (result != null && result.length == 1 && result[0] instanceof MessageItem) {
                            MessageItem item = (MessageItem) result[0];
                            item.setMsgId(mMsg.getMsgId());
                            item.setFileSize(mMsg.getFileSize());
                            item.setSubType(mMsg.getSubType());
                            item.setWidth(mMsg.getWidth());
                            item.setHeight(mMsg.getHeight());
                            item.setMimeType(mMsg.getMimeType());
                            item.setTime(mMsg.getTime());
                            item.setAuthorName(mMsg.getAuthorName());
                            if (mMsg instanceof ISendImageMsg) {
                                updateImageContent((ISendImageMsg) mMsg, item.getContent(), item.getImagePreUrl());
                            }
                            SocketChannel.getInstance().sendRoomMessage(wxContext, cb, item, groupId, time);
                        } else {
                            cb.onError(11, "");
                        }
                    }
                });
	}
	
	/**
	 * Chunked room image upload. The check on the result payload is split into two nested tests,
	 * and either failure is reported as error 0.
	 */
	private static void sendRoomImageChunkMessage(final EgoAccount wxContext, ChunkPosition scp, final IWxCallback cb, final IImageMsg mMsg, final String groupId,final int time){
		HttpChannel.getInstance().uploadChunkFile(wxContext, groupId, mMsg, true,scp,new IWxCallback() {
			
			@Override
			public void onProgress(int progress) {
				if(cb != null){
					cb.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int code, String info) {
				if(cb != null){
					cb.onError(code, info);
				}
			}
			
			@Override
			public void onSuccess(Object... result) {
				// Both a wrong result count and a non-MessageItem result end in error 0.
				if(result !=null && result.length ==1){
					if(result[0] instanceof MessageItem){
						MessageItem item = (MessageItem)result[0];
						item.setMsgId(mMsg.getMsgId());
						item.setFileSize(mMsg.getFileSize());
						item.setSubType(mMsg.getSubType());
						item.setWidth(mMsg.getWidth());
						item.setHeight(mMsg.getHeight());
						item.setMimeType(mMsg.getMimeType());
						item.setTime(mMsg.getTime());
						item.setAuthorName(mMsg.getAuthorName());
						if(mMsg instanceof ISendImageMsg){
							updateImageContent((ISendImageMsg)mMsg, item.getContent(), item.getImagePreUrl());
						}
						SocketChannel.getInstance().sendRoomMessage(wxContext, cb, item, groupId, time);
					}
					else{
						cb.onError(0, "");
					}
				}
				else{
					cb.onError(0, "");
				}
			}
		});
	}
	
	/**
	 * Room audio upload. It copies play time, subtype, size, time and author, but not from, before
	 * the socket send.
	 */
	private static void sendRoomAudioMessage(final EgoAccount wxContext, final IWxCallback cb, final IAudioMsg mMsg, final String groupId, final int time){
		HttpChannel.getInstance().uploadFile(wxContext, groupId, mMsg, true,new IWxCallback() {
			
			@Override
			public void onSuccess(Object... result) {
				if(result !=null && result.length ==1 && result[0] instanceof MessageItem){
					MessageItem item = (MessageItem)result[0];
					item.setMsgId(mMsg.getMsgId());
					item.setSubType(mMsg.getSubType());
					item.setFileSize(mMsg.getFileSize());
					item.setPlayTime(mMsg.getPlayTime());
					item.setTime(mMsg.getTime());
					item.setAuthorName(mMsg.getAuthorName());
					if(mMsg instanceof ISendAudioMsg){
						updateAudioContent((ISendAudioMsg)mMsg, item.getContent());
					}
					SocketChannel.getInstance().sendRoomMessage(wxContext, cb, item, groupId, time);
				}
				else{
					cb.onError(11, "");
				}
			}
			
			@Override
			public void onProgress(int progress) {
				if(cb != null){
					cb.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int code, String info) {
				if(cb != null){
					cb.onError(code, info);
				}
			}
		});
	}
	
	/**
	 * Chunked room audio. It mirrors sendRoomAudioMessage but resumes from scp and reports a
	 * malformed result as error 0 instead of 11.
	 */
	private static void sendRoomAudioChunkMessage(final EgoAccount wxContext, ChunkPosition scp, final IWxCallback cb, final IAudioMsg mMsg, final String groupId,final int time){
		HttpChannel.getInstance().uploadChunkFile(wxContext, groupId, mMsg, true,scp,new IWxCallback() {
			
			@Override
			public void onSuccess(Object... result) {
				if(result !=null && result.length ==1){
					if(result[0] instanceof MessageItem){
						MessageItem item = (MessageItem)result[0];
						item.setMsgId(mMsg.getMsgId());
						item.setSubType(mMsg.getSubType());
						item.setFileSize(mMsg.getFileSize());
						item.setPlayTime(mMsg.getPlayTime());
						item.setTime(mMsg.getTime());
						item.setAuthorName(mMsg.getAuthorName());
						if(mMsg instanceof ISendAudioMsg){
							updateAudioContent(((ISendAudioMsg)mMsg), item.getContent());
						}
						SocketChannel.getInstance().sendRoomMessage(wxContext, cb, item, groupId, time);
					}
					else{
						cb.onError(0, "");
					}
				}
				else{
					cb.onError(0, "");
				}
			}
			
			@Override
			public void onProgress(int progress) {
				if(cb != null){
					cb.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int code, String info) {
				
				if(cb != null){
					cb.onError(code, info);
				}
			}
		});
	}
	
	/**
	 * Adds a content setter to IAudioMsg so that updateAudioContent can replace the local path
	 * with the uploaded URL. Audio messages without it keep their local path.
	 */
	public static interface ISendAudioMsg extends IAudioMsg {
		public void setContent(String content);
	}
	
    /**
     * Adds setters to IImageMsg so that the forward and upload paths can rewrite content, preview
     * URL and dimensions on the caller's message in place.
     */
    public static interface ISendImageMsg extends IImageMsg {
    	public void setContent(String content);
    	public void setPreviewUrl(String url);
        /**
         * 设置图片宽度
         */
    	void setWidth(int width);
        /**
         * 设置图片高度
         */
    	void setHeight(int height);
    }
}
