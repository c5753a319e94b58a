/*
 * Pages a conversation's stored messages out of the per-user messages content provider, newest
 * first, and turns each row into a Message or TemplateMessage. loadMessages walks backwards in
 * time with a keyset position made of the oldest row's time and _id, while getFromLocal runs one
 * bounded query below a given time that excludes given message IDs. Both go through unpackMessage,
 * which unpacks template payloads, adds thumbnail sizes to image preview URLs, writes changed rows
 * back with updateToDB, fills author names and inserts kept messages at the front of the result
 * list. The mDistinct key set persists across loads until clear() empties it, so a message seen
 * once is skipped by later deduplicating loads.
 */
package com.alibaba.mobileim.lib.presenter.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.template.ITemplatePackerMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class MessageLoader {
	private static final String TAG = MessageLoader.class.getSimpleName();

    protected Context mContext;
    protected String mUserId;
    protected String mConversationId;

    protected long mTribeId;

    protected IContactManager mContactManager;
    protected YWConversationType mConversationType;

    /**
     * Holds the getDistinctKey key of every row unpacked so far, in either mode; the synchronized
     * wrapper keeps concurrent add and clear calls from corrupting it.
     */
    protected Set<String> mDistinct = Collections.synchronizedSet(new HashSet<String>());
    protected Set<String> sysMsgIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Static, so one packer built from the first full constructor's context serves every loader.
     * The two short constructors never create it, and unpackMessage skips image resizing while it
     * is null.
     */
    protected static ImageMsgPacker mImageService;

    /**
     * Time of the oldest row loaded by loadMessages; 0 means the next load starts from the newest
     * row.
     */
    protected long msgMinTime;
    // _id of the oldest row of the last page, valid while msgMinTime equals msgMinIdTime.
    private long msgMinId;
    private long msgMinIdTime;

    protected EgoAccount mEgoAccount;
    protected Account mWxAccount;

    /**
     * Takes user ID, contacts and login context from the account, which therefore must not be
     * null.
     */
    public MessageLoader(Context context, Account currentAccount, String conversationId, YWConversationType type) {
        mContext = context;
        mUserId = currentAccount.getLid();
        mConversationId = conversationId;
        mConversationType = type;
        mContactManager = currentAccount.getContactManager();
        mEgoAccount = currentAccount.getWXContext();
        mWxAccount = currentAccount;

        if (mImageService == null) {
            mImageService = new ImageMsgPacker(mContext);
        }
    }

    public MessageLoader(Context context, Account currentAccount, String conversationId, YWConversationType type, long tribeId) {
        this(context, currentAccount, conversationId, type);
        mTribeId = tribeId;
    }

    /**
     * Leaves conversation, type, contacts and both accounts null. As a result, getCursor queries
     * every conversation of the user, and getAuthorName returns stored names or short IDs.
     */
    public MessageLoader(Context context, String userId) {
        mContext = context;
        mUserId = userId;
    }

    /**
     * mUserId stays null and is passed as such to every provider query.
     */
    public MessageLoader(Context context, Account account) {
        mContext = context;
        mWxAccount = account;
        mEgoAccount = account.getWXContext();
    }

    /**
     * Joins the three parts with no separator, e.g. conversation c1, message 12 and author u9 give
     * c112u9.
     */
    protected static String getDistinctKey(String conversationId, IMsg m) {
        StringBuilder sb = new StringBuilder(64);//防止重复
        sb.append(conversationId).append(m.getMsgId()).append(m.getAuthorId());
        return sb.toString();
    }

    /**
     * Builds the page query: not deleted, in this conversation when one is set, and, for a
     * positive time, strictly before the position (time, minId) in time desc, _id desc order.
     * After a page ending at time 1000 and _id 57, the filter is time<1000 or (time=1000 and
     * _id<57). For a time other than msgMinIdTime, minId is 0 and the equal-time branch only
     * matches _id below 0. The limit rides at the end of the sort clause.
     */
    private Cursor getCursor(int someMore, long time) {
    	String selection = "deleted=? ";
    	List<String> selectionArgs = new ArrayList<String>();
    	selectionArgs.add("0");
        if (!TextUtils.isEmpty(mConversationId)) {
            selection += " and conversationId=?";
            selectionArgs.add(mConversationId);
        }


        if (time > 0) {
            long minId = time == msgMinIdTime ? msgMinId : 0;
            selection += " and (time<? or (time=? and _id<?))";
            selectionArgs.add(String.valueOf(time));
            selectionArgs.add(String.valueOf(time));
            selectionArgs.add(String.valueOf(minId));
        }



        return DataBaseUtils.doContentResolverQueryWrapper(mContext,
                Constract.Messages.CONTENT_URI,
                mUserId,
                null,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                "time desc, _id desc limit " + someMore);
    }

    /**
     * 加载历史！
     * @param limit
     * @return
     */
    protected List<Message> loadMessages(int limit) {
    	// LinkedList because unpackMessage inserts every kept row at index 0.
    	List<Message> msgs = new LinkedList<Message>();

    	int count = limit;
    	// Refills the page: each round asks for as many rows as the last round dropped as
    	// duplicates. With limit 20 and 3 duplicates, 17 messages are kept and the next round
    	// fetches 3 older rows; the loop stops when a round returns nothing or drops nothing.
    	do {
    		Cursor cursor = null;
    		try {
				cursor = getCursor(count, msgMinTime);

				if (cursor != null && cursor.getCount() > 0) {
					int m1 = msgs.size();
				    unpackMessage(msgs, cursor, true);
				    int m2 = msgs.size();
				    int c1 = cursor.getCount() - (m2 - m1);
				    count = c1;

				    // The next query fetches rows after the oldest row of this page, duplicates
				    // included, in the time desc, _id desc order.
				    cursor.moveToLast();
				    // The position advances even when every row was a duplicate, so each round
				    // moves to older rows.
				    msgMinTime = cursor.getLong(cursor.getColumnIndex("time"));
				    msgMinId = cursor.getLong(cursor.getColumnIndex("_id"));
				    msgMinIdTime = msgMinTime;
				} else {
					// No rows left, which ends the loop.
					count = 0;
				}
			} finally {
				if (cursor != null) {
	                cursor.close();
	            }
			}
    	} while (count > 0);

    	// Each page is prepended, so the list runs oldest to newest.
    	return msgs;
    }

    /**
     * Walks the cursor from its first row. With distinct true, a row is kept only if its key was
     * not seen before; with distinct false, every row is kept.
     */
    private void unpackMessage(List<Message> newMessages, Cursor cursor, boolean distinct) {
		WxLog.d(TAG, "cursor count" + cursor.getCount());
    	cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
        	Message msg;

        	int mimeType = cursor.getInt(cursor.getColumnIndex("mimeType"));
        	// 65: template message
        	if (mimeType == 65) {
        		msg =  new TemplateMessage(cursor);
				// A stored blob is unpacked first. If that returns 0 or less, the blob is cleared
				// and the row rewritten, and the content string is not tried for that row; without
				// a blob, the content is unpacked and its result ignored.
				if (msg.getBlob() != null) {
					int ret = new TemplateMsgPacker((ITemplatePackerMsg) msg).unpackData(new String(msg.getBlob()));
					if (ret <= 0) {
						msg.setBlob(null);
						updateToDB(msg);
					}
				} else if (!TextUtils.isEmpty(msg.getContent())) {
					new TemplateMsgPacker((ITemplatePackerMsg) msg).unpackData(msg.getContent());
				}
        	} else {
        		msg = new Message(cursor);
                // Image preview URLs that start with http and carry no thumb_width yet get
                // thumbnail sizes appended, and the row is rewritten.
                if (msg.getSubType() == 1
						&& mImageService != null
						&& !TextUtils.isEmpty(msg.getImagePreUrl())
						&& !TextUtils.isEmpty(msg.getContent())
						&& msg.getImagePreUrl().startsWith("http")
						&& msg.getImagePreUrl().indexOf("thumb_width") < 0) {
                	// A missing width or height is derived from the content by generateImageSize
                	// and scaled by the packer's getPreImageSize. The scaled size is then stored
                	// on the message as well as put in the URL.
                	if (msg.getWidth() <= 0 || msg.getHeight() <= 0) {
            			Rect rect = msg.generateImageSize(msg.getContent());
            			Rect previewRect = mImageService.getPreImageSize(rect);
                    	msg.setWidth(previewRect.width());
                    	msg.setHeight(previewRect.height());
                    	msg.setPreviewUrl(generateNewImageUrl(msg.getImagePreUrl(), previewRect.width(), previewRect.height()));
                    	updateToDB(msg);
            		} else {
            			// Stored sizes are reused as they are.
            			msg.setPreviewUrl(generateNewImageUrl(msg.getImagePreUrl(), msg.getWidth(), msg.getHeight()));
                		updateToDB(msg);
                	}
            	}
        	}

    		// mDistinct.add runs before the distinct flag is checked, so the key is recorded in
    		// both modes. Kept messages go to index 0, which turns the cursor's newest-first order
    		// into oldest-first.
    		if (mDistinct.add(getDistinctKey(msg.getConversationId(), msg)) || !distinct) {
				msg.setAuthorName(getAuthorName(msg.getAuthorId(), msg.getAuthorName()));
				newMessages.add(0, msg);
			} else {
                WxLog.d(TAG, "msg duplicate" + msg.getMsgId());
			}

            if (!cursor.moveToNext()) {
                break;
            }
        }
    }

    /**
     * Returns empty for an empty URL. Otherwise it adds ? when the URL has none and appends both
     * thumb parameters, e.g. a.jpg at 120 by 90 becomes a.jpg?&thumb_width=120&thumb_height=90.
     */
    private String generateNewImageUrl(String origUrl, int width, int height){
        String url = "";
        if (TextUtils.isEmpty(origUrl)){
            return url;
        }

        url = origUrl;
        if (origUrl.indexOf('?') == -1) {
            url += "?";
        }

        if (!TextUtils.isEmpty(url)){
            url = url + "&thumb_width=" + width + "&thumb_height=" + height;
        }
        return url;
    }

    /**
     * For P2P and SHOP conversations with a contact manager, the contact's show name wins.
     * Otherwise, or when that name is empty, the stored author name is used, and the short user ID
     * only when that is empty too.
     */
    protected String getAuthorName(String authorId, String authorName) {
        String name = authorName;

        if ((mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.SHOP)
                && mContactManager != null) {
    		name = mContactManager.getContact(authorId).getShowName();
        }

        if (TextUtils.isEmpty(name)) {
        	if(TextUtils.isEmpty(authorName)){
        		name = AccountUtils.getShortUserID(authorId);
        	}else {
        		name = authorName;
        	}
        }

        return name;
    }

    /**
     * One bounded read, not keyset paging: rows at or before timeInSec, with any time allowed when
     * timeInSec is 0 or less, minus the excluded message IDs, newest first up to count. The rows
     * are unpacked without dropping duplicates and returned oldest first.
     */
    protected List<Message> getFromLocal(long timeInSec, List<Message> excludeMsgIds, int count) {
		List<String> selectionArgs = new ArrayList<String>();
		StringBuilder selection = new StringBuilder("conversationId=?");
		selectionArgs.add(mConversationId);
		if (timeInSec > 0) {
			selection.append(" and time<=?");
			selectionArgs.add(String.valueOf(timeInSec));
		}
		List<Message> mNewMsgs = new ArrayList<Message>();
		Cursor c = null;
		try {
			c = getDBCursor(selection, selectionArgs, excludeMsgIds, count);
			if (c != null && c.getCount() > 0) {
				unpackMessage(mNewMsgs, c, false);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return mNewMsgs;
	}

	/**
	 * Appends to the caller's builder and argument list in place: one messageId != ? clause per
	 * excluded message, then the deleted filter. A null selection yields a null cursor, which
	 * getFromLocal treats as no rows.
	 */
	private Cursor getDBCursor(StringBuilder selection, List<String> selectionArgs, List<Message> excludeMsgIds, int limit){
		if (selection == null) {
			return null;
		}

		if (excludeMsgIds != null) {
			for (Message message : excludeMsgIds) {
				selection.append(" and messageId !=?");
				selectionArgs.add(String.valueOf(message.getMsgId()));
				if (IMChannel.DEBUG) {
					WxLog.d("mStartEdgeMessage", "AutoCloudChatManager ===mStartEdgeMessage == " + message.getContent());
				}
			}
		}
		selection.append(" and deleted = ?");
		selectionArgs.add("0");

		return DataBaseUtils.doContentResolverQueryWrapper(mContext,Constract.Messages.CONTENT_URI,mUserId,null,selection.toString(),
				selectionArgs.toArray(new String[selectionArgs.size()]), "time desc, _id desc limit " + limit);
	}

    /**
     * Matches the row by message ID, sender and conversation, the same key YWFileManagerImpl uses,
     * and writes all of the message's content values.
     */
    protected void updateToDB(Message m) {
        StringBuilder selection = new StringBuilder(64);
        selection.append("messageId").append("=? and ")
                .append("sendId").append("=? and ")
                .append("conversationId").append("=?");
        DataBaseUtils.updateValue(mContext, Constract.Messages.CONTENT_URI,mUserId,selection.toString(),
        		new String[]{String.valueOf(m.getMsgId()), m.getAuthorId(), m.getConversationId()}, m.getContentValues());
    }

    /**
     * Resets deduplication and paging so the next loadMessages starts again from the newest row.
     * msgMinId and msgMinIdTime are left as they are, but a zero msgMinTime skips the position
     * filter altogether.
     */
    protected void clear() {
        mDistinct.clear();
        sysMsgIds.clear();
        msgMinTime = 0;
    }

}
