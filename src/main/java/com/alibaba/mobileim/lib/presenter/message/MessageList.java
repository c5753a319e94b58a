/*
 * Keeps the in-memory, oldest-first message list for one conversation and the listeners that
 * redraw it. Messages arrive by three paths. Database pages are loaded on a background task.
 * Pushed messages are de-duplicated against a shared key cache and the inherited mDistinct set,
 * then batch-inserted. Cloud sync results come back through onFinishSync. Each path sets
 * per-message time labels through setMsgTimeIndexer and then calls onItemChanged or onItemComing
 * on every listener. Cloud loading uses a lazily created manager that recycle releases; until it
 * exists, setSyncPassword, setSyncState and cancelLoadMessage do nothing.
 */
package com.alibaba.mobileim.lib.presenter.message;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IImageContentMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.cloud.AutoCloudChatNotify;
import com.alibaba.mobileim.lib.presenter.cloud.AutoSyncInfo;
import com.alibaba.mobileim.lib.presenter.cloud.CloudManagerFactory;
import com.alibaba.mobileim.lib.presenter.cloud.ICloudMessageManager;
import com.alibaba.mobileim.lib.presenter.contact.IContact;
import com.alibaba.mobileim.log.LogHelper;
import com.alibaba.mobileim.utility.IMLRUSet;
import com.alibaba.mobileim.utility.IMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 会话列表,管理多个消息
 */
public class MessageList extends MessageLoader implements AutoCloudChatNotify {
	private static final String TAG = MessageList.class.getSimpleName();
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so every instance shares it, and it is capped at 100 keys; pushMessage checks it
	 * before mDistinct, and initCacheMessage clears and refills it.
	 */
	private static Set<String> mCacheMessages = new IMLRUSet<String>(100);// 记录已经存储到数据库的消息
	/**
	 * Oldest first: older pages are prepended at index 0, while pushed, sent, hint and typing rows
	 * are appended.
	 */
	private List<YWMessage> mList = new ArrayList<YWMessage>();
	private Set<IMessagePresenter.IMessageListener> mListeners = new HashSet<IMessagePresenter.IMessageListener>();
	/**
	 * Set directly for pushed entries with message id 0, otherwise recomputed by getLastestMsg as
	 * the last row that is not a subtype -3 hint.
	 */
	private YWMessage mLastestMsg;

	/**
	 * A single typing-indicator row that is reused; while isShowInputStatusMsg is true it sits at
	 * the end of mList.
	 */
	private Message inputStatusMsg;
	private boolean isShowInputStatusMsg = false;

	private ICloudMessageManager mCloudMsgMgr;
	private boolean mIsCloud = false;
	private MsgPacker mPacker;
	private boolean mIsTribeUnBlocked = true;
	private ICloudFastCallback mFastCallback;
	/**
	 * Time in seconds of the last appended message that received a time label; removeAll resets it
	 * to 0.
	 */
	private long mIndexTime = 0;
	private boolean mIsBatchSuccess = false;
	private boolean mIsFirstTimeUserActionSuccess = false;
	private Message mHintMessage;
	private String mNextKey = null;
    /**
     * Result code of the previous sync; a previous 16 makes codes 1-4, 17-19, 33 and 34 drop
     * overlapping local rows before prepending.
     */
    private int mLastTimeResultCode;
	
	public MessageList(Context context, Account egoAccount, String conversationId, YWConversationType conversationType) {
		super(context, egoAccount, conversationId, conversationType);
		// P2P, Tribe and SHOP conversations load from the cloud manager, and every other type
		// loads from the local database.
		if (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.Tribe || mConversationType == YWConversationType.SHOP) {
			mIsCloud = true;
		}
        // Tribe conversations fall back to local loading when YWChannel reports app id 100.
        if (YWChannel.getAppId() == 100  && mConversationType == YWConversationType.Tribe) {
        	mIsCloud = false ;
		}
		mPacker = new MsgPacker(mContext, mUserId);
	}

    /**
     * @param context
     * @param egoAccount
     * @param conversationId
     * @param conversationType
     * @param msgMinTime
     * @param tribeUnBlocked
     */
	public MessageList(Context context, Account egoAccount, String conversationId, YWConversationType conversationType, long msgMinTime, boolean tribeUnBlocked) {
		super(context, egoAccount, conversationId, conversationType, msgMinTime);
		if (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.Tribe || mConversationType == YWConversationType.SHOP) {
			mIsCloud = true;
		}
        if (YWChannel.getAppId() == 100  && mConversationType == YWConversationType.Tribe) {
            mIsCloud = false ;
        }
		mPacker = new MsgPacker(mContext, mUserId);
		// When tribeUnBlocked is false, cloud calls for a tribe pass true as their sixth argument.
		mIsTribeUnBlocked = tribeUnBlocked;
	}

	/**
	 * Builds no MsgPacker and leaves mIsCloud false; initCacheMessage uses it only to read stored
	 * messages through loadMessages.
	 */
	public MessageList(Context context, String conversationId) {
		super(context, conversationId);
	}

	public void loadMessage(int limit, int offset, final IWxCallback modelResult) {
		// Routes on mIsCloud, which only the two richer constructors can set.
		if(!mIsCloud){
			loadFromLocal(limit, offset, modelResult);			
		}else{
			loadFromCloud(limit, offset, modelResult);
		}
	}
	
	private void loadFromCloud(int limit, int offset, final IWxCallback modelResult) {
		if (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.Tribe || mConversationType == YWConversationType.SHOP) {

			// The manager is created on first use with this call's limit, and later calls reuse
			// it.
			if (mCloudMsgMgr == null) {
				mCloudMsgMgr = CloudManagerFactory.createCloudMessageManager(mConversationId, mContext, mWxAccount,
						mConversationType, this.mTribeId, mConversationId, limit);
			}
			if (mCloudMsgMgr != null) {
				// Re-read on each first load, so a sync finished elsewhere for this conversation
				// is picked up; the seventh argument false marks a first load.
				mIsBatchSuccess = AutoSyncInfo.getAutoSyncSuccess(mConversationId);
				if(mConversationType == YWConversationType.Tribe && !mIsTribeUnBlocked){
					mCloudMsgMgr.getCloudMessages(modelResult, this, mList, mIsBatchSuccess, mNextKey, true, false, mIsFirstTimeUserActionSuccess,false);
				}else {
					mCloudMsgMgr.getCloudMessages(modelResult, this, mList, mIsBatchSuccess, mNextKey,false, false, mIsFirstTimeUserActionSuccess,false);
				}

			}
		}
	}

	private void loadFromLocal(int limit, int offset, final IWxCallback result){
		// msgMinTime comes from the superclass; when it is zero or less the list and loader state
		// are reset and the first page is read, otherwise the current list is returned unchanged.
		if (msgMinTime <= 0) {
			mList.clear();
			super.clear();
			loadFromDb(limit,result, false);

		} else {
			// Posting to the main looper delivers the callback on the UI thread, as the AsyncTask
			// path does.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (result != null) {
						result.onSuccess(mList);
					}
				}
			});
		}
	}

	public void loadMoreMessage(int limit, final IWxCallback modelResult) {
		if(!mIsCloud){
			// Unlike loadFromLocal, this does not clear mList, so the next page is prepended above
			// the rows already shown.
			loadFromDb(limit,modelResult, true);			
		}else{
			if (mCloudMsgMgr == null) {
				mCloudMsgMgr = CloudManagerFactory.createCloudMessageManager(mConversationId, mContext, mWxAccount,
						mConversationType, this.mTribeId, mConversationId, limit);
			}
			// Same cloud call as loadFromCloud, but the seventh argument true asks for more
			// history.
			if (mCloudMsgMgr != null && (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.Tribe || mConversationType == YWConversationType.SHOP)) {

				if(mConversationType == YWConversationType.Tribe && !mIsTribeUnBlocked){
					mCloudMsgMgr.getCloudMessages(modelResult, this, mList, mIsBatchSuccess, mNextKey, true, true, mIsFirstTimeUserActionSuccess, false);						

				}else {
					mCloudMsgMgr.getCloudMessages(modelResult, this, mList, mIsBatchSuccess, mNextKey, false, true, mIsFirstTimeUserActionSuccess, false);						

				}

			}
		}
	}
	public Message unpackMsg(IMsg imsg) {
		if (imsg == null) {
			return null;
		}
		// The author name is resolved through the inherited getAuthorName; returns null only for
		// null input unless the packer itself returns null.
		Message msg =mPacker.unpackMessage(imsg, getAuthorName(imsg.getAuthorId(), imsg.getAuthorName()));
		return msg;
	}

	private void loadFromDb(final int limit, final IWxCallback modelResult, final boolean isLoadMoreMessage) {
			new AsyncTask<Void, Void, Integer>() {
				
				@Override
				protected void onPreExecute() {
					// Runs on the UI thread before the query, so the caller can show progress at
					// 0.
					if(modelResult != null)
						modelResult.onProgress(0);
					super.onPreExecute();
				}
				
	            private List<Message> list = new LinkedList<Message>();
				@Override
	            protected Integer doInBackground(Void... arg0) {
	                long start = System.currentTimeMillis();
	                list = loadMessages(limit);
					long endTime = System.currentTimeMillis();
					// When a load-more query finishes in under 700 ms, it sleeps for the same
					// duration again; a 200 ms query therefore returns after about 400 ms.
					boolean isLoadFinishedTooFast = endTime-start<700;
					try {
						if(isLoadFinishedTooFast&&isLoadMoreMessage)
							Thread.sleep(endTime-start);//加载更多时查询过快则延迟返回
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                return list.size();
	            }
	            
				@Override
				protected void onPostExecute(Integer result) {
					// Labels restart from 0 for each page, so the page's first message gets a
					// label whenever its time exceeds 300 seconds, whatever mList already shows.
					long preTime = 0;
					for(Message msg:list){
						preTime = setMsgTimeIndexer(msg, preTime);
					}
	            	mList.addAll(0, list);
					for (IMessagePresenter.IMessageListener itr : mListeners) {
		                itr.onItemChanged();
		            }
	            	if(modelResult != null)
	            		modelResult.onSuccess(mList);
	                super.onPostExecute(result);
	            }
			}.execute();
	}
	
	public int size(){
		return mList.size();
	}
	
	public void addListener(IMessagePresenter.IMessageListener listener){
		mListeners.add(listener);
	}
	
	public void removeListener(IMessagePresenter.IMessageListener listener){
		mListeners.remove(listener);
	}

	@Override
	public void clear(){
		// Clears only memory and loader state; stored rows stay, and listeners are told before the
		// superclass state is reset.
		mList.clear();
		for (IMessagePresenter.IMessageListener itr : mListeners) {
            itr.onItemChanged();
        }
		super.clear();
	}

	/**
	 * Soft-deletes every stored row of the conversation by setting deleted and hasRead to 1, and
	 * clears the in-memory list and label state.
	 */
	public void removeAll(){
		mIndexTime = 0;
		mList.clear();
		super.clear();
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("hasRead", 1);
		DataBaseUtils.updateValue(mContext, Constract.Messages.CONTENT_URI, mUserId, "conversationId=?", 
				new String[]{mConversationId}, values);
		for (IMessagePresenter.IMessageListener itr : mListeners) {
            itr.onItemChanged();
        }
	}
	
	public IMsg delMessage(IMsg msg, boolean deleteFromDB){
		// Input that is not a Message is returned untouched with no change to list or storage.
		if(msg instanceof Message){
			YWMessage temp1 = null;
			if (mList.size() > 0)
				temp1 = mList.get(mList.size() - 1);
			mList.remove(msg);
			// Dropping the key from mDistinct lets the same message be added again later;
			// sysMsgIds is keyed by author id.
			mDistinct.remove(getDistinctKey(((Message) msg).getConversationId(), msg));
			sysMsgIds.remove(msg.getAuthorId());
			// Labels are recomputed across the whole list because removing a row changes which
			// neighbour shows a time; with rows at 1000 and 1100 seconds, deleting the first gives
			// 1100 a label.
			long preTime = 0;
			for(YWMessage m : mList){
				preTime = setMsgTimeIndexer(((Message)m), preTime);
			}
			
			if(deleteFromDB)
				deleletFromDB(((Message) msg));
			for (IMessagePresenter.IMessageListener itr : mListeners) {
                itr.onItemChanged();
            }
			IMsg temp2 = null;
			if (mList.size() > 0)
				temp2 = (IMsg) mList.get(mList.size() - 1);
			// Returns the new last row when the deletion changed it, so the caller can refresh a
			// conversation preview; otherwise returns msg itself.
			if(temp2 != temp1){
				msg = temp2;
			}
		}

		return msg;

	}
	
	public boolean onPushMessage(String conversationId, List<IMsg> imsgs){
		boolean flag = pushMessage(conversationId, imsgs);
		boolean isProcessed = false;//false表示没人消费此消息,包括插件
		// Listeners are asked in order until one returns true; the loop keeps running but skips
		// onItemComing for the rest.
		for (IMessagePresenter.IMessageListener itr : mListeners) {
			if(!isProcessed)
				isProcessed = itr.onItemComing();
        }

		// When no listener consumes the push, the in-memory list is emptied, while the stored rows
		// remain.
		if(!isProcessed){
			clear();
		}
		WxLog.d(TAG, "flag = " + flag);
		return flag;
	}
	
	private long setMsgTimeIndexer(Message msg, long preTime){
		// Labels a message when it is more than 300 seconds after preTime, the last labelled time,
		// not the previous message; from preTime 1000, a message at 1200 gets none and 1000 is
		// returned, and a later one at 1400 gets a label and 1400 is returned.
		long msgTimeInSec = msg.getTime();//秒
		if (msgTimeInSec - preTime > 300) {//大于五分钟显示消息时间
			// Seconds are turned into milliseconds and formatted relative to the account's server
			// time.
			msg.setMessageTimeVisable(IMUtil
					.getFormatTimeNew(msgTimeInSec * 1000, mWxAccount.getServerTime()));
			preTime = msgTimeInSec;
		} else {
			msg.setMessageTimeVisable(null);
		}
		return preTime;
	}
	
	/**
	 * 
	 * @return true 有消息加入列表
	 */
	private boolean pushMessage(String conversationId, List<IMsg> imsgs){
		// Also becomes true for id-0 entries, which are neither listed nor stored.
		boolean flag = false;
		Set<Integer> nonSupportMsgSubTypes = new HashSet<Integer>();
		List<Message> messages = new ArrayList<Message>();
		// 图片消息执行updateToDB
		Set<Message> targets = new HashSet<Message>();
		for (IMsg imsg : imsgs) {
			// An id-0 entry only updates mLastestMsg, and getLastestMsg at the end overwrites it
			// whenever mList is not empty.
			if(imsg.getMsgId() == 0){
				flag = true;
                mLastestMsg = unpackMsg(imsg);
                continue;
            }
			String key = getDistinctKey(conversationId, imsg);
			LogHelper.i("im@msgrecv", "[MsgRecv-pushMessage]接收到消息:" + imsg.getContent() + ", msgId = "+imsg.getMsgId());
			boolean existInCacheMsg = mCacheMessages.contains(key);
			LogHelper.d("im@msgrecv", "[MsgRecv-pushMessage]on push message key"+key+" existInCacheMsg="+existInCacheMsg+" msg.getSubtype="+imsg.getSubType());
			// Subtype 7 keys never enter the shared cache, so those messages always pass the
			// duplicate check below.
			if(imsg.getSubType() != 7){
				mCacheMessages.add(key);
			}
			
			// Any other subtype must be absent from the shared cache, checked before the add
			// above, and also new to mDistinct.
			if (imsg.getSubType() == 7 || (!existInCacheMsg && mDistinct.add(key))){
				if(imsg.getSubType() != 7){
				    Message msg = unpackMsg(imsg);
					if (msg != null) {
						msg.setConversationId(conversationId);
						messages.add(msg);
						
						mIndexTime = setMsgTimeIndexer(msg, mIndexTime);
						
						mList.add(msg);
						flag = true;
					} else {
						// A message the packer cannot unpack is dropped from the list and the
						// database.
						nonSupportMsgSubTypes.add(imsg.getSubType());
					}
				}else{
					// Subtype 7 messages are expanded into several messages that are only updated
					// in storage, never added to mList.
					List<Message> msgs = mPacker.unpackImageContentMsg((IImageContentMsg) imsg);
					for(Message msg : msgs){
						targets.add(msg);
					}
				}
			} else {
				LogHelper.d("im@msgrecv", "[MsgRecv-pushMessage]onpush message duplicate"+imsg.getMsgId()+imsg.getContent());
			}
		}
        // A single batched insert after the loop covers every newly listed message.
        if (messages.size() > 0) {
        	 //批量插入
            DataBaseUtils.insertValue(mContext, Constract.Messages.CONTENT_URI, mUserId, messages);
        }
		for(Message msg : targets){
			updateToDB(msg);
		}

		getLastestMsg();
		return flag;
	}
	
	public void changeTarget(String targetLid, String hint){
		// Only one hint row from changeTarget is kept, because the previous one is removed first.
		if (mHintMessage != null) {
			mList.remove(mHintMessage);
		}
		mHintMessage = new Message();
		mHintMessage.setMsgId(WXUtil.getUUID());
		mHintMessage.setAuthorId(targetLid);
		mHintMessage.setAuthorName(AccountUtils.getShortUserID(targetLid));
		mHintMessage.setSubType(-3);
		// Server time is in milliseconds, and message times are kept in seconds.
		mHintMessage.setTime(mEgoAccount.getServerTime() / 1000);
		mHintMessage.setContent(hint);
		
		mIndexTime = setMsgTimeIndexer(mHintMessage, mIndexTime);
		
		// The hint lives only in memory and is never written to the database.
		mList.add(mHintMessage);
		
		
		for (IMessagePresenter.IMessageListener itr : mListeners) {
            itr.onItemComing();
        }
	}
	
	private void insertToDB(Message msg){
		DataBaseUtils.insertValue(mContext, Constract.Messages.CONTENT_URI, mUserId, msg);
	}
	
	/**
	 * Soft-deletes one stored row matched by message id and sender id, writing the message's
	 * current values together with both flags.
	 */
	private void deleletFromDB(Message msg){
		ContentValues values = msg.getContentValues();
		//标示数据删除
		values.put("deleted", 1);//删除后标示已读
		values.put("hasRead", 1);
		DataBaseUtils.updateValue(mContext, Constract.Messages.CONTENT_URI, mUserId, 
				"messageId=? and sendId=?", 
				new String[]{String.valueOf(msg.getMsgId()), msg.getAuthorId()}, values);
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made by callers show up here.
	 */
	public List<YWMessage> getList(){
		return mList;
	}
	
	 /**
	  * Changes state shared by every instance: the cache is cleared and refilled with keys of up
	  * to 100 stored messages of the given conversation.
	  */
	 public static void initCacheMessage(Context context, String conversationId) {
		MessageList tempList = new MessageList(context,
				conversationId);
		List<Message> messages = tempList.loadMessages(100);
		mCacheMessages.clear();
		for (Message msg : messages) {
			String key = getDistinctKey(msg.getConversationId(), msg);
			mCacheMessages.add(key);
		}
	 }
	
	/**
	 * 添加消息到列表
	 * @param msg
	 * @param insertToDb
	 */
	public boolean addMessage(YWMessage msg, boolean insertToDb){
		String key = getDistinctKey(((Message)msg).getConversationId(), (IMsg) msg);
		// The key enters the shared cache even when mDistinct rejects it as a duplicate.
		mCacheMessages.add(key);
		if(mDistinct.add(key)){
			LogHelper.d("im@msgsend", "[MsgSend-addMessage]message list addMessage mDistinct add");
			// Keeps the typing indicator as the last row by inserting the new message just before
			// it.
			if (this.isShowInputStatusMsg) {
				if (mList.size() > 0){
					mList.add(mList.size() - 1, msg);
				}else {
					mList.add(msg);
				}
			}else {
				mList.add(msg);
			}

			if(insertToDb){
				LogHelper.d("im@msgsend", "[MsgSend-addMessage]message list addMessage insertToDB");
				LogHelper.i("im@msgsend", "[MsgSend-addMessage]消息入库！");
				insertToDB((Message) msg);
			}

			
			// The label is set after insertion and advances mIndexTime like pushed messages.
			mIndexTime = setMsgTimeIndexer((Message) msg, mIndexTime);
			
			for (IMessagePresenter.IMessageListener itr : mListeners) {
	            itr.onItemChanged();
	        }
			return true;
		}
		return false;
	}

	/**
	 * Inserts a subtype -3 notice right after the first row with this id, using id + 1 and that
	 * row's time and author; if no row matches, a blank Message that was never added is returned.
	 */
	public Message insertMessage(long messageId, boolean insertToDb) {
		Message message = new Message();
		for (YWMessage msg : mList) {
			if (msg.getMsgId() == messageId) {
				int index = mList.indexOf(msg);
				message.setMsgId(msg.getMsgId() + 1);
				message.setConversationId(((Message) msg).getConversationId());
				message.setTime(msg.getTime());
				message.setAuthorId(((IMsg) msg).getAuthorId());
				message.setSubType(-3);
				message.setContent("\u60a8\u7684\u6d88\u606f\u65e0\u6cd5\u53d1\u9001\u7ed9\u5bf9\u65b9\uff0c\u56e0\u5176\u4e2d\u53ef\u80fd\u5305\u542b\u4e86\u6076\u610f\u7f51\u5740\u3001\u8fdd\u89c4\u5e7f\u544a\u53ca\u5176\u4ed6\u7c7b\u5173\u952e\u8bcd\uff0c\u8bf7\u505c\u6b62\u53d1\u9001\u7c7b\u4f3c\u6d88\u606f\u3002");
				mList.add(index + 1, message);
				if (insertToDb) {
					insertToDB(message);
				}
				for (IMessagePresenter.IMessageListener listener : mListeners) {
					listener.onItemChanged();
				}

				return message;

			}
		}
		return message;
	}
	
	/**
	 * Inserts one hint per entry of authIds right after the message with the given id. Each
	 * inserted hint gets id messageId + i + offset. Each entry is skipped when the element after
	 * the current index already carries that text. A new Message object is created for every
	 * insertion, and the last one is returned; when the id is not found, a blank Message is
	 * returned.
	 */
	public Message insertMessage(long messageId, List<String> authIds, boolean insertToDb, int offset){
		Message message = new Message();
		for(YWMessage msg : mList){
			if(msg.getMsgId() == messageId){
				int index = mList.indexOf(msg);
				for(int i=0;i<authIds.size();i++){
					// Inserts when there is no next row, when the next row or its content is null,
					// or when its content differs from this text, ignoring case.
					if(mList.size() <= (index + 1)
							|| (mList.size() > index + 1 && (mList.get(index + 1) == null || mList.get(index + 1).getMessageBody().getContent() == null))
							|| (mList.size() > index + 1 && mList.get(index + 1) != null && ((IImageContentMsg)mList.get(index + 1)).getContent() != null && !mList.get(index + 1).getMessageBody().getContent().equalsIgnoreCase(authIds.get(i)))){
						//当前消息刚被敏感，则添加警告
						message = new Message();
						message.setMsgId(msg.getMsgId() + i + offset);
						message.setConversationId(((Message)msg).getConversationId());
						message.setTime(msg.getTime());
						message.setAuthorId(((IMsg)msg).getAuthorId());
						message.setSubType(-3);
						message.setContent(authIds.get(i));
						// Pre-incrementing index places each hint after the previous one, so they
						// keep the order of authIds, and the next check looks at the row after the
						// newest hint.
						mList.add(++index, message);
						if(insertToDb){
							insertToDB(message);
						}
					}
				}
				for (IMessagePresenter.IMessageListener listener : mListeners) {
				     listener.onItemChanged();
                }
				return message;
			}
		}
		return message;
	}
	
	public YWMessage getLastestMsg(){
		// Walks back over subtype -3 hints; if every row is a hint, the loop stops at index 0 and
		// returns that hint; an empty list keeps the previous value.
		if(mList.size()>0){
			mLastestMsg = mList.get(mList.size() - 1);
			int index = mList.size() - 1;
			while(mLastestMsg.getSubType() == -3&&--index >= 0){
				mLastestMsg = mList.get(index);
			}
		} 
		return mLastestMsg;
	}
	
	/**
	 * Only audio rows (subtype 2) whose body is already marked read are written back, and nothing
	 * changes in memory.
	 */
	public void markAllRead(){
		for(YWMessage msg : mList){
			if(msg.getSubType() == 2){
				if(((YWAudioMessageBody)msg.getMessageBody()).getHasRead() == YWMessageType.ReadState.read){
					updateToDB((Message) msg);
				}
			}
		}
	}
	
	private Message createInputStatusMessage(IContact targetContact) {
		Message inputStatusMsg = new Message();
		inputStatusMsg.setMsgId(WXUtil.getUUID());
		// Server time is divided by 1000 to get seconds; subtype 11 marks the typing row.
		inputStatusMsg.setTime(mWxAccount.getServerTime() / 1000);
		inputStatusMsg.setAuthorId(targetContact.getLid());
		inputStatusMsg.setAuthorName(targetContact.getShowName());
		inputStatusMsg.setConversationId(mConversationId);
		inputStatusMsg.setSubType(11);
		return inputStatusMsg;
	}
	
	public void showInputStatus(IContact targetContact) {
		// While the row is shown, repeated calls do nothing, so it is never added twice and its
		// author is not updated.
		if(!isShowInputStatusMsg ) {
			if(inputStatusMsg == null){
				inputStatusMsg = createInputStatusMessage(targetContact);
			}else{
				inputStatusMsg.setAuthorId(targetContact.getLid());
				inputStatusMsg.setAuthorName(targetContact.getShowName());
			}
			isShowInputStatusMsg = true;
			mList.add(inputStatusMsg);
		
		}
	}
	
	public void stopInputStatus(){
		// Removing a row that is absent, or a null one, leaves mList unchanged.
		isShowInputStatusMsg = false;
		mList.remove(inputStatusMsg);
	}
	
	@Override
	public void onStartAutoSync(IWxCallback callback) {
		if(callback!=null){
			callback.onProgress(0);
		}
	}

	/**
	 * Removes from oldList every message whose key is already in mDistinct and records the keys of
	 * the rest; it changes and returns the same list. With keys A (new) and B (seen), B is dropped
	 * and A is recorded.
	 */
	private List<YWMessage> removeRepetition(List<YWMessage> oldList){
		if(oldList == null || oldList.isEmpty()){
			return oldList;
		}
		List<YWMessage> filterMsgSet = new ArrayList<YWMessage>();
		for(YWMessage cloudMsg : oldList){
			String key = getDistinctKey(cloudMsg.getConversationId(), (IMsg) cloudMsg);
			if(!mDistinct.add(key)){
				filterMsgSet.add(cloudMsg);
			}
		}
		for(Iterator<YWMessage> iter = filterMsgSet.iterator(); iter.hasNext();)
		{
		    YWMessage msg = iter.next();
		    oldList.remove(msg);
		}
		return oldList;
	}
	
	@Override
	public void onFinishSync(String conversationId, int code, List<YWMessage> l, IWxCallback callback) {
		long syncTime = 0;
		if(IMChannel.DEBUG){
			WxLog.d(TAG, "jdoe" + " onFinishSync:" + code + " " + conversationId);
		}
        // 为false时不通知界面
        boolean postIndexer = true;

		// Without a callback the result is dropped before anything is filtered or added.
		if(callback == null){
			return;
		}
		if(mList==null){
			callback.onSuccess(0);
			return;
		}
		// Runs before the switch, so filtered messages register in mDistinct even for codes that
		// add nothing.
		List<YWMessage> msgList = removeRepetition(l);

		if (msgList != null && !msgList.isEmpty()) {
			// syncTime is the time of the last filtered message, or 0 when there is none.
			syncTime = msgList.get(msgList.size() - 1).getTime();
		} 
		switch (code) {
		case 0:
		// Codes 0 and 21 add nothing but still reach the notification and onSuccess below.
		case 21:
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 17:
		case 18:
		case 19:
		case 33:
		case 34:
		{
			if (msgList != null) {
				setIndexerAndDistinct(msgList);

				if(this.mLastTimeResultCode == 16){
                    removeDuplicate(syncTime, mList);
                }
                // 收取了数据库消息
                mList.addAll(0, msgList);
			}
			this.mLastTimeResultCode = code;
			mIsFirstTimeUserActionSuccess = true;
			break;
		}
		case 8:
		case 42:
			// Codes 8, 42 and 10, and any unlisted code, return before listeners or the callback
			// are told.
			postIndexer = false;
			break;
		case 9:
			postIndexer = false;
			// Reports error 5 and returns without calling onSuccess.
			callback.onError(5, "漫游密码错误");
			break;
		case 10:
			postIndexer = false;
			break;
		case 40: {
			if (msgList != null) {
				//添加到列表中
                setIndexerAndDistinct(msgList);
                mList.addAll(0, msgList);
                sortList(mList);
			}
			// After this, later loads pass mIsBatchSuccess as true, and the prepended batch is
			// re-sorted by time.
			AutoSyncInfo.setAutoSyncSuccess(mConversationId);
			mIsFirstTimeUserActionSuccess = true;
			mIsBatchSuccess = true;
			AutoSyncInfo.setAutoSyncSuccess(mConversationId);
			this.mLastTimeResultCode = code;
			break;
		}
		case 26:
		case 28:
			if (msgList != null) {
				setIndexerAndDistinct(msgList);

				//添加到列表中
				removeDuplicate(syncTime,mList);
				// 收取了数据库消息
				mList.addAll(0, msgList);
			}
			this.mLastTimeResultCode = code;
			mIsFirstTimeUserActionSuccess = true;
			break;
		case 16:
			if (msgList != null && !msgList.isEmpty()) {
				//添加到列表中
				setIndexerAndDistinct(msgList);

				//先将重叠的消息删除掉,添加
				removeDuplicateAndSort(msgList,mList);
			}
			this.mLastTimeResultCode = code;
			// Unlike the other successful codes, 16 leaves the first-user-action flag false for
			// the next cloud request.
			mIsFirstTimeUserActionSuccess = false;
			break;
		default:
			postIndexer = false;
			break;
		}

		if(!postIndexer){
			return;
		}
		
		// The fast callback receives the latest non-hint message, but only when the list is not
		// empty.
		if(mList != null && !mList.isEmpty() && mFastCallback != null) {
			mFastCallback.updateConversation(getLastestMsg());
		}
		for (IMessagePresenter.IMessageListener itr : mListeners){
			itr.onItemChanged();
		}

        // The callback receives the live list itself.
        callback.onSuccess(mList);
	}

    /**
     * Only sets time labels starting from 0; despite its name, it does not touch mDistinct.
     */
    private void setIndexerAndDistinct(List<YWMessage> msgList) {
        long preTime = 0;
        for(YWMessage cloudMsg : msgList){
            //刷新时间
            preTime = setMsgTimeIndexer((Message) cloudMsg, preTime);
        }
    }

    private int removeDuplicate(long syncTime, List<YWMessage> to) {
		// With an empty filtered batch syncTime is 0, so only rows whose time is 0 or less are
		// removed.
		if (to.isEmpty()){
			return 0;
		}
		List<YWMessage> filterMsgSet = new ArrayList<YWMessage>();
		for(int i=0; i<to.size(); i++){
			if(to.get(i).getTime() <= syncTime){
				filterMsgSet.add(to.get(i));
			}
		}
		to.removeAll(filterMsgSet);
		return to.size();
	}
	
	private int removeDuplicateAndSort(List<YWMessage> from, List<YWMessage> to) {
		if (to == null || from==null || from.isEmpty()) {
			return 0;
		}
		List<YWMessage> filterMsgSet = new ArrayList<YWMessage>();
		// Compares every pair; a cloud item equal to a local row in both id and time is left out.
		for(YWMessage cloudMsg : from){
			for(YWMessage localMsg : to){
				if (localMsg.getMsgId() == cloudMsg.getMsgId()
						&& localMsg.getTime() == cloudMsg.getTime()) {
					filterMsgSet.add(cloudMsg);
					WxLog.d(TAG, "jdoe" + " cloudMsg == " + cloudMsg.getMessageBody().getContent());
				}
			}
		}
		from.removeAll(filterMsgSet);
		to.addAll(0, from);
		sortList(to);
		return to.size();
	}

	private void sortList(List<YWMessage> list) {
		if (list == null || list.isEmpty()){
			return;
		}
		// Sorts by time in seconds, and rows with equal times are ordered by message id, larger id
		// last.
		Collections.sort(list, new Comparator<YWMessage>() {
			@Override
			public int compare(YWMessage lhs, YWMessage rhs) {
				if (lhs.getTime() > rhs.getTime()) {
					return 1;
				} else if(lhs.getTime() < rhs.getTime()) {
					return -1;
				} else if (lhs.getTime() == rhs.getTime()) {
					if (lhs.getMsgId() > rhs.getMsgId()) {
						return 1;
					} else {
						return -1;
					}
				}

				return 0;
			}
		});
	}

	public void recycle() {
		// After recycling, the next cloud load creates a new manager.
		if (mCloudMsgMgr != null) {
			mCloudMsgMgr.recycleManager();
			mCloudMsgMgr = null;
		}
	}

	public void setSyncPassword(String pwd, IWxCallback callback) {
		if(mCloudMsgMgr != null) {
			mCloudMsgMgr.setCloudPassword(pwd, callback);
		}
	}

	public void setSyncState(boolean state, IWxCallback callback) {
		if(mCloudMsgMgr != null) {
			mCloudMsgMgr.setCloudState(state, callback);
		}
	}

    public void cancelLoadMessage(String key, Object caller, IWxCallback callback) {
        if(mCloudMsgMgr!=null)
            mCloudMsgMgr.cancelLoadMessage(key, caller, this, callback);
    }

	/**
	 * Told of the latest message after each sync result that reaches the notification step.
	 */
	public static interface ICloudFastCallback {
		public void updateConversation(YWMessage msg);
	}
	
}
