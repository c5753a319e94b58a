/*
 * Models one chat message both in memory and as a database row: getContentValues writes its fields
 * under fixed column names, and the Cursor constructor reads the same names back. Several fields
 * serve more than one message kind. mSubType decides what mContent, mPreviewUrl, the size and the
 * play time mean, and getMessageBody lazily wraps them in a matching body object. mAuthorId
 * carries an 8-character prefix, which getAuthorAppkey maps to an app key, while getAuthorUserId
 * returns the rest. Subclasses extend the row by overriding getContentValues and replacing its
 * "content" value.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.helper.WXMsgSendHandler;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWGeoMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType.DownloadState;
import com.alibaba.mobileim.conversation.YWMessageType.ReadState;
import com.alibaba.mobileim.conversation.YWMessageType.SendState;
import com.alibaba.mobileim.conversation.YWVideoMessageBody;
import com.alibaba.mobileim.lib.model.datamodel.IDBModel;
import com.alibaba.mobileim.utility.AccountInfoTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends YWMessage implements WXMsgSendHandler.ISendAudioMsg,
		WXMsgSendHandler.ISendImageMsg, IGeoMsg, IDBModel,IAudioMessage, IImageMessage,IMessage {

	private static final String TAG = "Message";
	private static final long serialVersionUID = -7056536102357815569L;
	private long mMsgId;
	/**
	 * Kept in seconds, not milliseconds: getTimeInMillisecond multiplies by 1000, so 1500 becomes
	 * 1500000. It is saved unchanged under "time".
	 */
	private long mTime;
	private String mAuthorId;
	/**
	 * Set only through setAuthorName. It is neither saved by getContentValues nor read back by the
	 * Cursor constructor.
	 */
	private String mAuthorName;
	/**
	 * Chooses the body kind in initMessageBody and is saved under the column named "mimeType",
	 * while mMimeType goes to "mediamimetype".
	 */
	private int mSubType;
	private byte[] mBlob;
	/**
	 * Its meaning depends on mSubType: the full media for image, audio and video bodies, the
	 * address for sub type 8, JSON for the custom sub types 66 and 17, and plain text otherwise.
	 * setMessageBody overwrites it with JSON.
	 */
	private String mContent;
	/**
	 * Image bodies return this from getContent, and video bodies return it as their frame picture.
	 */
	private String mPreviewUrl;
	protected int mWidth;
	protected int mHeight;
	private int mFileSize;
	private int mPlayTime;
	private String mMimeType;
	/**
	 * All three states start at init for a new message. The Cursor constructor replaces them from
	 * the stored int values.
	 */
	private ReadState mHasRead = ReadState.init;
	private SendState mHasSend = SendState.init;
	private DownloadState mHasDowndload = DownloadState.init;
	private String mCvsId;
	private boolean mIsCloud;
	protected double mLongitude;
	protected double mLatitude;
	/**
	 * Transient, so it is null after deserialization, and getOriImageSize then rebuilds it from
	 * mContent.
	 */
	private transient Rect mOriImageSize;
	private int mDownloadProgress;
	/**
	 * Display-only value; it is not among the saved columns.
	 */
	private String mTimeVisableString;
	/**
	 * 消息来源
	 */
	private String mFrom;
	// 消息的安全等级
	private int security;
	//发送消息的提示
	private List<String> securityTips;

	@Override
	public List<String> getSecurityTips() {
		return securityTips;
	}

	public void setSecurityTips(List<String> securityTips) {
		this.securityTips = securityTips;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public long getMsgId() {
		return mMsgId;
	}

	public void setMsgId(long msgId) {
		this.mMsgId = msgId;
	}

	public long getTime() {
		return mTime;
	}

	public long getTimeInMillisecond() {
		// Uses long arithmetic, so large second counts do not wrap the way int would.
		return mTime * 1000;
	}

	public void setTime(long time) {
		this.mTime = time;
	}

	public String getAuthorId() {
		return mAuthorId;
	}

	public void setAuthorId(String authorId) {
		this.mAuthorId = authorId;
	}

	public String getAuthorName() {
		return mAuthorName;
	}

	public void setAuthorName(String authorName) {
		this.mAuthorName = authorName;
	}

	public int getSubType() {
		return mSubType;
	}

	public void setSubType(int subType) {
		mSubType = subType;
	}

	public byte[] getBlob() {
		return mBlob;
	}

	public void setBlob(byte[] blob) {
		this.mBlob = blob;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setFileSize(int fileSize) {
		mFileSize = fileSize;
	}

	public void setPreviewUrl(String previewUrl) {
		// Null or empty input is ignored, which keeps any earlier preview URL.
		if (!TextUtils.isEmpty(previewUrl)) {
			this.mPreviewUrl = previewUrl;
		}
	}

	public void setPlayTime(int playTime) {
		mPlayTime = playTime;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setMimeType(String type) {
		mMimeType = type;
	}

	public void setHasRead(ReadState hasRead) {
		this.mHasRead = hasRead;
	}

	public void setHasSend(SendState hasSend) {
		this.mHasSend = hasSend;
	}

	public void setConversationId(String cvsId) {
		mCvsId = cvsId;
	}

	public void setOriImageSize(Rect rect) {
		mOriImageSize = rect;
	}

	public String getImagePreUrl() {
		return mPreviewUrl;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public int getPlayTime() {
		return mPlayTime;
	}

	public String getContent() {
		return mContent;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public ReadState getHasRead() {
		return mHasRead;
	}

	public SendState getHasSend() {
		return mHasSend;
	}

	public DownloadState getDownloadState() {
		return mHasDowndload;
	}

	public String getConversationId() {
		return mCvsId;
	}

	public boolean isCloud() {
		return mIsCloud;
	}

	public void setCloud(boolean isFromCloud) {
		mIsCloud = isFromCloud;
	}

	@Override
	public Rect getOriImageSize() {
		// Built once from the width and height query of mContent and then cached, even when
		// parsing found nothing (right and bottom -1). A later setContent does not refresh it;
		// only setOriImageSize replaces it.
		if (mOriImageSize == null)
			mOriImageSize = generateImageSize(mContent);
		return mOriImageSize;
	}

	@Override
	public int getDownloadProgress() {
		return mDownloadProgress;
	}

	@Override
	public void setHasDownload(DownloadState d) {
		mHasDowndload = d;
	}

	@Override
	public void setDownloadProgress(int progress) {
		mDownloadProgress = progress;
	}

	@Override
	public String getMessageTimeVisable() {
		return mTimeVisableString;
	}

	public void setMessageTimeVisable(String timeVisable) {
		mTimeVisableString = timeVisable;
	}

	/**
	 * Subclasses call this and then overwrite "content" with their packed data. The keys must
	 * match the names read by the Cursor constructor. mAuthorName, the security fields, the
	 * download progress and the @ state are not saved.
	 */
	public ContentValues getContentValues() {
		ContentValues conValues = new ContentValues();
		conValues.put("messageId", mMsgId);
		conValues.put("conversationId", mCvsId);
		conValues.put("sendId", mAuthorId);
		conValues.put("content", mContent);
		conValues.put("duration", mPlayTime);
		conValues.put("mimeType", mSubType);
		conValues.put("mediaSize", mFileSize);
		conValues.put("imagePreUrl", mPreviewUrl);
		conValues.put("hasRead", mHasRead.getValue());
		conValues.put("hasSend", mHasSend.getValue());
		conValues.put("hasDownLoad", mHasDowndload.getValue());
		conValues.put("time", mTime);
		conValues.put("mediamimetype", mMimeType);
		conValues.put("latitude", mLatitude);
		conValues.put("longitude", mLongitude);
		conValues.put("imageHeight", mHeight);
		conValues.put("imageWidth", mWidth);
		conValues.put("isCloudMsg", mIsCloud);
		conValues.put("block", mBlob);
		conValues.put("msgFrom", mFrom);
		return conValues;
	}

	public Message() {

	}

	/**
	 * Reads back, by name, every column written by getContentValues, so the two must change
	 * together. The cursor must already sit on a row. Unsaved fields keep their defaults; for
	 * example mAuthorName stays null.
	 */
	public Message(Cursor cursor) {
		mMsgId = cursor.getLong(cursor.getColumnIndex("messageId"));
		mCvsId = cursor.getString(cursor.getColumnIndex("conversationId"));
		mAuthorId = cursor.getString(cursor.getColumnIndex("sendId"));
		mContent = cursor.getString(cursor.getColumnIndex("content"));
		mPlayTime = cursor.getInt(cursor.getColumnIndex("duration"));
		mSubType = cursor.getInt(cursor.getColumnIndex("mimeType"));
		mFileSize = cursor.getInt(cursor.getColumnIndex("mediaSize"));
		mHasRead = ReadState.valueOf(cursor.getInt(cursor
				.getColumnIndex("hasRead")));
		mHasSend = SendState.valueOf(cursor.getInt(cursor
				.getColumnIndex("hasSend")));
		mHasDowndload = DownloadState.valueOf(cursor.getInt(cursor
				.getColumnIndex("hasDownLoad")));
		mTime = cursor.getLong(cursor.getColumnIndex("time"));
		mMimeType = cursor.getString(cursor.getColumnIndex("mediamimetype"));
		mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		mHeight = cursor.getInt(cursor.getColumnIndex("imageHeight"));
		mWidth = cursor.getInt(cursor.getColumnIndex("imageWidth"));
		// The boolean written by getContentValues comes back as an int, and only a stored 1 counts
		// as true.
		mIsCloud = cursor.getInt(cursor.getColumnIndex("isCloudMsg")) == 1;
		mBlob = cursor.getBlob(cursor.getColumnIndex("block"));
		mPreviewUrl = cursor.getString(cursor.getColumnIndex("imagePreUrl"));
		mFrom = cursor.getString(cursor.getColumnIndex("msgFrom"));
	}

	/**
	 * Reads the image size from the URL query. For "a.jpg?width=300&height=200" the result is (0,
	 * 0, 300, 200). A URL without exactly one '?' yields (0, 0, -1, -1), and a missing or
	 * non-digit width or height leaves that side at -1.
	 */
	public Rect generateImageSize(String contentUrl) {
		Rect size = new Rect(0, 0, -1, -1);
		if (!TextUtils.isEmpty(contentUrl)) {
			String[] array = contentUrl.split("\\?");
			if (array != null && array.length == 2 && array[1] != null) {
				String[] kv = array[1].split("&");
				if (kv != null && kv.length > 0) {
					for (String entry : kv) {
						if (null == entry)
							continue;
						String[] e = entry.split("=");
						// Entries without exactly one '=', such as "width=" (which splits to just
						// "width") or "a=b=c", are skipped.
						if (null != e && e.length == 2) {
							if (e[0].equals("width")
									&& TextUtils.isDigitsOnly(e[1])) {
								size.right = Integer.parseInt(e[1]);
							} else if (e[0].equals("height")
									&& TextUtils.isDigitsOnly(e[1])) {
								size.bottom = Integer.parseInt(e[1]);
							}
						}
					}
				}
			}

		}
		return size;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		this.mFrom = from;
	}

	/**
	 * mAuthorId must hold at least 8 characters. The first 8 go to the app key lookup and the rest
	 * is the user ID, so "ABCDEFGHbob" gives "bob". A shorter ID makes substring throw.
	 */
	@Override
	public String getAuthorUserId() {
		if(mAuthorId!=null){
			return mAuthorId.substring(8);
		}
		return null;
	}

	@Override
	public String getAuthorUserName() {
		return mAuthorName;
	}

	/**
	 * Cached body, built on the first getMessageBody call. It is not rebuilt when mSubType or
	 * mContent change afterwards, except through setMessageBody.
	 */
	private YWMessageBody mMessageBody;

	/**
	 * Picks the body class from mSubType. Image, audio, video and location bodies read this
	 * message's fields on each call, so they follow later setters, and their download-state and
	 * read-state setters write back into this message. Custom and plain bodies copy content and
	 * summary once.
	 */
	private void initMessageBody() {
		// sub types 1 and 4 are images, 2 is audio
		if (mSubType == 1 || mSubType == 4
				|| mSubType == 2) {
			// Image body: getContent returns the preview URL, while getOriContent returns the full
			// mContent.
			YWImageMessageBody body = new YWImageMessageBody() {

				@Override
				public int getWidth() {
					return mWidth;
				}

				@Override
				public String getOriContent() {
					return mContent;
				}

				@Override
				public int getHeight() {
					return mHeight;
				}

				@Override
				public int getFileSize() {
					return mFileSize;
				}

				@Override
				public String getContent() {
					return mPreviewUrl;
				}

				@Override
				public DownloadState getDownloadState() {
					return mHasDowndload;
				}

				@Override
				public void setHasDownload(DownloadState state) {
					mHasDowndload = state;
				}

				@Override
				public int getDownloadProgress() {
					return mDownloadProgress;
				}
			};
			YWAudioMessageBody mailBody = new YWAudioMessageBody() {

				@Override
				public int getPlayTime() {
					return mPlayTime;
				}

				@Override
				public int getFileSize() {
					return mFileSize;
				}

				@Override
				public String getContent() {
					return mContent;
				}

				@Override
				public DownloadState getDownloadState() {
					return mHasDowndload;
				}

				@Override
				public void setHasDownload(DownloadState state) {
					mHasDowndload = state;
				}

				@Override
				public int getDownloadProgress() {
					return mDownloadProgress;
				}

				@Override
				public void setHasRead(ReadState state) {
					mHasRead = state;
				}

				@Override
				public ReadState getHasRead() {
					return mHasRead;
				}

			};
			
			// Both bodies are built for these three sub types, and only the one matching mSubType
			// is kept.
			mMessageBody = mSubType == 2 ? mailBody
					: body;

		} else if (mSubType == 66
				|| mSubType == 17) {
			mMessageBody = new YWCustomMessageBody();
			try {
				// Expects the layout setMessageBody writes: {"customize": ..., "header":
				// {"summary": ...}}. Any failure, including a missing header or summary after
				// customize was already read, sets the content back to the raw mContent, and no
				// summary is set.
				JSONObject jObject = new JSONObject(mContent);
				mMessageBody.setContent(jObject.getString("customize"));
				jObject = jObject.getJSONObject("header");
				mMessageBody.setSummary(jObject.getString("summary"));
			} catch (Exception e) {
				mMessageBody.setContent(mContent);
			}
		} else if (mSubType == 3) {
			// a short video: the video file as content, its first frame as picture
			mMessageBody = new YWVideoMessageBody() {

				@Override
				public String getContent() {
					return mContent;
				}

				@Override
				public String getFramePic() {
					return mPreviewUrl;
				}

				@Override
				public int getWidth() {
					return mWidth;
				}

				@Override
				public int getHeight() {
					return mHeight;
				}

				@Override
				public int getFileSize() {
					return mFileSize;
				}

				@Override
				public DownloadState getDownloadState() {
					return mHasDowndload;
				}

				@Override
				public void setHasDownload(DownloadState state) {
					mHasDowndload = state;
				}

				@Override
				public int getDownloadProgress() {
					return mDownloadProgress;
				}
			};
		} else {
			// a location (sub type 8) has its address as content
			mMessageBody = mSubType != 8 ? new YWMessageBody() : new YWGeoMessageBody() {
				@Override
				public String getAddress() {
					return mContent;
				}
			};
			// Plain and location bodies take mContent as both content and summary, copied at this
			// point.
			mMessageBody.setContent(mContent);
			mMessageBody.setSummary(mContent);
		}
	}

	@Override
	public YWMessageBody getMessageBody() {
		if (mMessageBody == null) {
			// Built lazily, so the body reflects mSubType and mContent as they are at the first
			// call.
			initMessageBody();
		}
		return mMessageBody;
	}

	public void setMessageBody(YWMessageBody messageBody) {
		// Caches the body and rewrites mContent in the custom JSON layout, whatever the body's
		// class, so getContentValues then saves that JSON. A null body keeps mContent but clears
		// the cache, so the next getMessageBody rebuilds from mContent and mSubType.
		mMessageBody = messageBody;
		if (mMessageBody != null) {
			JSONObject json = new JSONObject();
			JSONObject header = new JSONObject();
			try {
				// org.json drops a key put with a null value. A null summary therefore leaves
				// header as {}, and for custom sub types initMessageBody then falls back to the
				// raw content.
				header.put("summary", messageBody.getSummary());
				json.put("customize", mMessageBody.getContent());
				json.put("header", header);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mContent = json.toString();
		}
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}
	
	@Override
	public String getAuthorAppkey() {
		if(mAuthorId!=null){
			// The first 8 characters of mAuthorId are mapped to an app key by AccountInfoTools.
			// Shorter IDs make substring throw.
			return AccountInfoTools.getAppKey(mAuthorId.substring(0, 8));
		}
		return null;
	}

	// Kit-only state: the @ flag (0 none, 1 @ members, 2 @ all), the read status (0 unread, 1 read)
	// with the read / unread counts of an @ message, and the local file of an image sent from here.
	private int mAtFlag;
	private int mMsgReadStatus;
	private int mReadCount;
	private int mUnreadCount;
	private String mImageLocalPath;

	@Override
	public int getAtFlag() {
		return mAtFlag;
	}

	public void setAtFlag(int atFlag) {
		mAtFlag = atFlag;
	}

	/**
	 * This channel has no @ acknowledgements, so no message is one.
	 */
	@Override
	public boolean isAtMsgAck() {
		return false;
	}

	@Override
	public int getMsgReadStatus() {
		return mMsgReadStatus;
	}

	public void setMsgReadStatus(int msgReadStatus) {
		mMsgReadStatus = msgReadStatus;
	}

	@Override
	public int getReadCount() {
		return mReadCount;
	}

	@Override
	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	public String getImageLocalPath() {
		return mImageLocalPath;
	}

	public void setImageLocalPath(String imageLocalPath) {
		mImageLocalPath = imageLocalPath;
	}
}
