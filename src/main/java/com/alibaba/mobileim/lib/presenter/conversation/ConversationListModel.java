/*
 * Keeps the in-memory, ordered list of recent conversations for one account in step with the
 * conversations and messages tables. loadConversations reads up to 100 stored rows, folds
 * sub-account P2P rows into their main-account conversation, drops blocked contacts and then swaps
 * the result into list on the main thread. Later changes arrive through updateConversation,
 * mergeConversations, updateContent and the remove methods, each of which edits list and the
 * distinct id set together and then calls notifyUpdate. list keeps top conversations first and the
 * rest by latest message time, newest first, and add and mergeConversations depend on that order.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;
import com.alibaba.mobileim.lib.presenter.contact.IIMContact;
import com.alibaba.mobileim.lib.presenter.message.MsgPacker;
import com.alibaba.mobileim.utility.IMUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationListModel implements IConversation.IConversationListListener {

	private static final String TAG = ConversationListModel.class.getSimpleName();

	/**
	 * Live list returned by getList; every edit here changes this same object, so a caller holding
	 * it sees the changes.
	 */
	private List<YWConversation> list;
	/**
	 * Ids of the conversations in list, used to tell a new conversation from a known one and to
	 * drop duplicates; it must change whenever list does.
	 */
	private Set<String> distinct;
	private IConversationModelListener mListener;

	private EgoAccount mWxContext;
	private Context mContext;
	private ITribeManager mTribeManager;

	/**
	 * Row count in the query's limit clause, so at most 100 conversation rows are read per load.
	 */
	private static final int MAX_LOCAL_READ_COUNT = 100;

	private MsgPacker mPacker;
	/**
	 * Bound to the main looper so the list swap in loadConversations runs on the UI thread, the
	 * thread updateConversation requires.
	 */
	private Handler handler;
	private Account mWxAccount;
	private IContactManager mContactManager;

	public ConversationListModel(Context context, Account wxAccount) {
		handler = new Handler(Looper.getMainLooper());
		this.list = new ArrayList<YWConversation>();
		this.distinct = new HashSet<String>();
		this.mWxAccount = wxAccount;
		mWxContext = wxAccount.getWXContext();
		mContext = context;
		mContactManager = wxAccount.getContactManager();
		mPacker = new MsgPacker(mContext, mWxContext.getID());
		mTribeManager = wxAccount.getTribeManager();
	}

	/**
	 * All database work runs on the calling thread; list and distinct are touched only inside the
	 * posted runnable. Rows come sorted by top, then messageTime, both descending, from offset 0;
	 * limit stays 0, so rows past the first 100 are never read here.
	 */
	void loadConversations() {
		ArrayList<Conversation> conversations = new ArrayList<Conversation>();
		// Ids already turned into a conversation during this load; a later row that maps to the
		// same id is folded into the first one by appendId instead of becoming another entry.
		Set<String> tempSwitch = new HashSet<String>();
		int limit = 0;
		Cursor cursor = null;
		try {
			cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext,
					ConversationsConstract.Conversations.CONTENT_URI,
					mWxContext.getID(), null, null, null,
					"top desc,"
							+ "messageTime desc limit "
							+ limit + "," + MAX_LOCAL_READ_COUNT);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ConversationModel conversationModel = new ConversationModel(
							cursor, mWxAccount);
					// Unsupported rows are skipped before any contact lookup or message query.
					if (!conversationModel.isSupportConversation()) {
						cursor.moveToNext();
						continue;
					}
					Conversation conversation = null;
					if (conversationModel.getConversationType() == YWConversationType.P2P) {
						String userId = conversationModel.getConversationId();
						// A row whose id equals this fixed string is left out of the list.
						if("cnhhupan\u65fa\u4fe1\u56e2\u961f".equals(userId)){
							cursor.moveToNext();
							continue;
						}
						// With merging on, a sub-account id maps to its main-account id, and the
						// blocked check below looks up the contact by that mapped id.
						String tempId = ConversationIdFetcher.fetchConversationId(
								userId);
						IIMContact contact = (IIMContact) mContactManager
								.getContact(tempId);
						if (contact != null && contact.isBlocked()) {
							cursor.moveToNext();
							continue;
						}
						// Id unchanged: the first row for it becomes a ShopConversation when the
						// contact is a seller, else a P2PConversation; any later row with the same
						// id is folded into it.
						if (TextUtils.equals(userId, tempId)) {
							if (tempSwitch.add(userId) == false) {
								appendId(conversationModel, tempId,
										conversations);
							} else {
								if (contact != null && contact.isSeller()) {
									conversation = new ShopConversation(
											mWxAccount, this,
											conversationModel, mContext);
								} else {
									conversation = new P2PConversation(
											mWxAccount, this,
											conversationModel, mContext);
								}
								conversations.add(conversation);
							}
						} else {
							// 如果是部分会话，但是id发生变化，会话收到的消息都在之前的会话
							conversationModel.setConversationId(tempId);
							// Id changed: first every stored message is moved from the sub-account
							// id to the main id, so its history lands in the merged conversation.
							ContentValues values = new ContentValues();
							values.put("conversationId",
									tempId);
							DataBaseUtils.updateValue(mContext, Constract.Messages.CONTENT_URI, mWxContext.getEgoId(), "conversationId=?", new String[]{userId}, values);
							// First time the main id appears in this load: any row already stored
							// under the main id is deleted, then this row is renamed to it and
							// treated as SHOP. Deleting first keeps two rows from sharing the main
							// id.
							if (tempSwitch.add(tempId) == true) {
								// 合并会话只修改会话ID。
								DataBaseUtils
										.deleteValue(
												mContext,
												ConversationsConstract.Conversations.CONTENT_URI,
												mWxContext.getEgoId(),
												"conversationId=?",
												new String[] { tempId });
								// update会话Id
								ContentValues values2 = new ContentValues();
								values2.put(
										"conversationId",
										tempId);
								DataBaseUtils
										.updateValue(
												mContext,
												ConversationsConstract.Conversations.CONTENT_URI,
												mWxContext.getEgoId(),
												"conversationId=?",
												new String[] { userId },
												values2);
								conversationModel
										.setConversationType(YWConversationType.SHOP);
								conversation = new ShopConversation(
										mWxAccount, this,
										conversationModel, mContext);
								conversations.add(conversation);
							} else {
								// 之前已经有聊天记录了，只能合并会话
								appendId(conversationModel, tempId,
										conversations);
								// After appendId has folded this row's id and unread count into
								// the existing entry, the sub-account's own row is deleted.
								DataBaseUtils
										.deleteValue(
												mContext,
												ConversationsConstract.Conversations.CONTENT_URI,
												mWxContext.getEgoId(),
												"conversationId=?",
												new String[] { userId });
							}

						}
					} else if (conversationModel.getConversationType() == YWConversationType.SHOP) {
						// SHOP rows are checked for blocking by their own id, with no mapping.
						IIMContact contact = (IIMContact) mContactManager
								.getContact(conversationModel
										.getConversationId());
						if (contact != null && contact.isBlocked()) {
							cursor.moveToNext();
							continue;
						}
						conversation = new ShopConversation(mWxAccount,
								this, conversationModel, mContext);
						conversations.add(conversation);
					} else if (conversationModel.getConversationType() == YWConversationType.Tribe) {
						conversation = new TribeConversation(mWxAccount,
								this, conversationModel, mContext);
						conversations.add(conversation);

					} else if (conversationModel.getConversationType() == YWConversationType.Custom) {
						conversation = new CustomConversation(mWxAccount,
								this, conversationModel, mContext);
						conversations.add(conversation);
					}
					// Runs for every kept row, including rows folded by appendId, and reads only
					// the newest message for the model's current id to set the latest author and
					// message.
					Cursor mCursor = null;
					try {
						mCursor = DataBaseUtils
								.doContentResolverQueryWrapper(
										mContext,
										Constract.Messages.CONTENT_URI,
										mWxContext.getID(),
										null,
										"conversationId=?",
										new String[] { conversationModel
												.getConversationId() },
										"time desc limit 1");

						if (mCursor != null && mCursor.moveToFirst()) {
							Message message = new Message(mCursor);
							conversationModel.setLatestAuthorId(message
									.getAuthorId());
							conversationModel.setLastestMessage(message);
						}
					} finally {
						if (mCursor != null) {
							mCursor.close();
						}
					}
					// Tribe conversations use the conversation name as author name; all others use
					// the author's short user id.
					if (!TextUtils.isEmpty(conversationModel
							.getLatestAuthorId())) {
						if (conversationModel.getConversationType() == YWConversationType.Tribe) {
							conversationModel
									.setLatestAuthorName(conversationModel
											.getConversationName());
						} else {
							conversationModel
									.setLatestAuthorName(AccountUtils
											.getShortUserID(conversationModel
													.getLatestAuthorId()));
						}
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The list is rebuilt wholesale on the main thread: cleared, then refilled in query order
		// with distinct dropping any repeated id, so whatever list held before the runnable runs
		// is replaced.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				ConversationListModel.this.list.clear();
				ConversationListModel.this.distinct.clear();
				// 这里loadconversations 有可能会覆盖添加的会话？？？？
				for (Conversation conversation : conversations) {
					if (distinct.add(conversation.getConversationId())) {
						list.add(conversation);
					}
				}
				notifyUpdate();
			}
		});
	}

	/**
	 * 多帐号系统中某些子帐号在同一个会话
	 */
	private void appendId(ConversationModel conversationModel, String userId, List<Conversation> conversations) {
		// Finds the first entry in conversations whose id equals userId and folds
		// conversationModel into it; nothing happens when none matches. The folded id goes first
		// in the user-id array, e.g. existing lids {a, b} plus model id c give {c, a, b}, and
		// unread counts are summed, e.g. 2 + 3 = 5.
		int size = conversations.size();
		for (int i = 0; i < size; i++) {
			Conversation conversation = conversations.get(i);
			if (conversation.getConversationId().equals(userId)) {
				String[] userIds;
				if(conversation.getContactLids() == null){
					userIds = new String[] { conversationModel.getConversationId() };
				}else{
					userIds = new String[conversation.getContactLids().length + 1];
					userIds[0] = conversationModel.getConversationId();
					for(int j=0; j<conversation.getContactLids().length; j++){
						userIds[j+1] = conversation.getContactLids()[j];
					}
				}
				// A SHOP entry keeps its object and is just written back; any other type is
				// switched to SHOP and replaced at the same index by a new ShopConversation on the
				// same model, so list order is kept.
				if (conversation.getConversationType() == YWConversationType.SHOP) {
					conversation.getConversationModel().setUserIds(userIds);
					conversation
							.getConversationModel()
							.setUnReadCount(
									conversationModel.getUnreadCount()
											+ conversation
													.getConversationModel()
													.getUnreadCount());
					conversation.updateToDB();
				} else {
					ConversationModel model = conversation
							.getConversationModel();

					model.setUserIds(userIds);
					model.setConversationType(YWConversationType.SHOP);
					model.setUnReadCount(model.getUnreadCount()
							+ conversationModel.getUnreadCount());
					conversations.remove(i);
					conversation.updateToDB();

					ShopConversation shopConversation = new ShopConversation(
							mWxAccount, this, model, mContext);
					conversations.add(i, shopConversation);
				}
				// Stops at the first match, so only one entry absorbs the row.
				return;
			}
		}
	}

	/**
	 * 返回的会话列表和扔到Presenter层的是同一份，方便其他操作。但是绝对不能修改该列表，否则上层调用getConversationList两次autoNotifyDataSetChanged
	 */
	public List<YWConversation> getList() {
		// Returns the live list itself, the object every later edit in this class changes.
		return list;
	}

	/**
	 * Main-thread only: on any other thread it logs the stack and throws a RuntimeException before
	 * touching list. A new id is inserted into the database and placed by add with no index hint;
	 * a known id is taken out of list and re-placed with its old index as the tie hint, then
	 * written back with updateToDB.
	 */
	void updateConversation(final Conversation conversation) {
		if(Looper.myLooper()!=Looper.getMainLooper()){
			StringWriter stringWriter = new StringWriter();
			Throwable throwable = new RuntimeException("updateConversation 方法必须在UI线程调用");
			throwable.printStackTrace(new PrintWriter(stringWriter));
			WxLog.e("ConversationListModel",stringWriter.toString());
			throw (RuntimeException)throwable;
		}
		conversation.setTemp(false);
		if (distinct.add(conversation.getConversationId())) {
			conversation.insertToDB();
			add(conversation, -1);
		} else {
			int index = -1;
			// If list is empty while distinct already holds the id, nothing is re-added and only
			// the database row is updated.
			if (list.size() > 0) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					IConversation conversation2 = (IConversation) list.get(i);
					if (conversation2.getConversationId().equals(
							conversation.getConversationId())) {
						list.remove(i);
						index = i;
						break;
					}
				}
				add(conversation, index);
			}
			conversation.updateToDB();
		}
		notifyUpdate();
	}

	/**
	 * Linear search by id; returns null when the id is not in list.
	 */
	YWConversation getConversation(String conversationId) {
		for (YWConversation conversation : list) {
			if (conversation.getConversationId().equals(conversationId)) {
				return conversation;
			}
		}
		return null;
	}

	/**
	 * Removes the id from distinct, and from list when present; a match also deletes the
	 * conversation row and every stored message for that id.
	 */
	void removeConversation(String conversationID) {
		distinct.remove(conversationID);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			YWConversation conversation = list.get(i);
			if (conversation.getConversationId().equals(conversationID)) {
				list.remove(i);
				notifyUpdate();

				((Conversation) conversation).deleletFromDB();
				DataBaseUtils.deleteValue(mContext,
						Constract.Messages.CONTENT_URI, mWxContext.getID(),
						"conversationId=?",
						new String[] { conversation.getConversationId() });
				break;
			}
		}
	}

	/**
	 * Clears memory first and notifies, then deletes all conversation rows and all messages for
	 * this account.
	 */
	void removeAllConversation() {
		// 清空distinct
		distinct.clear();
		list.clear();
		notifyUpdate();
		DataBaseUtils.deleteValue(mContext,
				ConversationsConstract.Conversations.CONTENT_URI,
				mWxContext.getID(), null, null);
		// 由于清空当前最近会话联系人，聊天消息也需要清空
		DataBaseUtils.deleteValue(mContext,
				Constract.Messages.CONTENT_URI, mWxContext.getID(), null,
				null);
	}

	/**
	 * Inserts before the first entry that should come after it: top entries by set-top time,
	 * newest first, ahead of all non-top ones, then non-top entries by latest time, newest first.
	 * On an equal time it goes in only at position index, which lets a re-added entry keep its old
	 * slot; index -1 never matches. Example: non-top times [50, 40, 30] and a new time 35 stop at
	 * j = 2, giving [50, 40, 35, 30].
	 */
	private void add(Conversation conversation, int index) {
		ConversationModel conversationModel1 = conversation
				.getConversationModel();
		int size = list.size();
		int j = 0;
		while (j < size) {
			YWConversation conversation2 = list.get(j);
			ConversationModel conversationModel2 = ((Conversation) conversation2)
					.getConversationModel();

			if (conversationModel1.isTop() && conversationModel2.isTop()) {
				if (conversationModel1.getSetTopTime() > conversationModel2
						.getSetTopTime()) {
					list.add(j, conversation);
					break;
				} else if (conversationModel1.getSetTopTime() == conversationModel2
						.getSetTopTime() && j == index) {
					list.add(j, conversation);
					break;
				}
			} else if (conversationModel1.isTop()
					&& !conversationModel2.isTop()) {
				list.add(j, conversation);
				break;
			} else if (!conversation.isTop() && conversationModel2.isTop()) {
				// 忽略
			} else {
				// 既置顶或者不置顶的情况下，对时间进行排序
				if (conversation.getLatestTime() > conversation2
						.getLatestTime()) {
					list.add(j, conversation);
					break;
				} else if (conversation.getLatestTime() == conversation2
						.getLatestTime() && j == index) {
					// 之前已存在，相同时间
					list.add(j, conversation);
					break;
				}
			}
			j++;
		}
		// No slot was found, as for the oldest entry or an empty list, so it is appended.
		if (j == size) {
			list.add(conversation);
		}
	}

	/**
	 * 合并最近会话列表用
	 */
	public void mergeConversations(List<ConversationModel> conversations) {
		// Only P2P and SHOP models are merged; other types are skipped. New ids are inserted into
		// the database at once and queued in addConversations; known ids update the entry already
		// in list. The queued entries are then spliced in after the leading top entries, with
		// distinct updated for each.
		WxLog.d("myg", "开始合并最近联系人会话，count = " + (conversations == null ? 0 : conversations.size()));
		if (conversations != null && conversations.size() > 0) {
			List<YWConversation> addConversations = new ArrayList<YWConversation>();
			int size = conversations.size();
			for (int i = 0; i < size; i++) {
				ConversationModel conversationModel = conversations.get(i);
				Conversation conversation = null;
				if (conversationModel.getConversationType() == YWConversationType.P2P) {
					conversation = new P2PConversation(mWxAccount, this,
							conversationModel, mContext);

				} else if (conversationModel.getConversationType() == YWConversationType.SHOP) {

					conversation = new ShopConversation(mWxAccount, this,
							conversationModel, mContext);

				} else {
					continue;
				}
				Conversation temp = (Conversation) getConversation(conversationModel.getConversationId());
				if (temp == null) {
					addConversations.add(conversation);
					conversation.insertToDB();
				} else {
					// When either side is SHOP the user ids are merged: existing ids first, then
					// each incoming id moved to the end, so none repeats. Example: existing {a, b}
					// and incoming {b, c} give {a, b, c}. The local list here shadows the field
					// only inside this block.
					if (temp.getConversationType() == YWConversationType.SHOP
							|| conversation.getConversationType() == YWConversationType.SHOP) {
						String [] userIds = conversation.getContactLids();
						String [] tempUserIds = temp.getContactLids();
						List<String> list = new ArrayList<String>();
						if(tempUserIds == null){
							temp.getConversationModel().setUserIds(userIds);
						}else{
							for(String string:tempUserIds){
								list.add(string);
							}
							for(String string:userIds){
								list.remove(string);
								list.add(string);
							}
							temp.getConversationModel().setUserIds((String [])list.toArray(new String[list.size()]));
						}
					}
					// A stored P2P entry meeting an incoming SHOP one: the newer time and content
					// go to the stored model, the stored entry leaves list, and the new SHOP
					// object takes over its listeners, model and messages via replaceConversation
					// before being queued.
					if (temp.getConversationType() == YWConversationType.P2P
							&& conversation.getConversationType() == YWConversationType.SHOP) {

						if (temp.getLatestTime() < conversation
								.getLatestTime()) {
							temp.getConversationModel().setMessageTime(
									conversation.getLatestTime());
							temp.getConversationModel().setContent(
									conversation.getLatestContent());
						}
						list.remove(temp);
						replaceConversation(conversation, temp);
						addConversations.add(conversation);
					} else if (temp.getLatestTime() < conversation
							.getLatestTime()) {
						// Newer incoming data moves a non-top entry out of list to be re-placed by
						// time; a top entry keeps its place and only gets the new time and
						// content.
						if (!temp.isTop()) {
							list.remove(temp);
							addConversations.add(temp);
						}
						temp.getConversationModel().setMessageTime(
								conversation.getLatestTime());
						temp.getConversationModel().setContent(
								conversation.getLatestContent());
						// update本地
						temp.updateToDB();
					}
				}

			}
			// 置顶的个数
			int topCount = 0;
			// Counts the leading top entries; this relies on list keeping top entries first.
			for (YWConversation conversation : list) {
				if (conversation.isTop()) {
					topCount++;
				} else {
					break;
				}
			}

			int i = 0;
			int k = addConversations.size();
			if (k > 0) {
				int sizeOfList = list.size();
				// Walks list from the first non-top entry and inserts queued entries, in queued
				// order, before the first list entry that is not newer than them. Example: list
				// times [90, 50] and queued [70, 60, 10] give [90, 70, 60, 50] here, and 10 is
				// appended below.
				for (int j = topCount; j < sizeOfList; j++) {
					YWConversation conversation = list.get(j);
					for (; i < k; i++) {
						YWConversation conversation2 = addConversations.get(i);
						if (conversation.getLatestTime() > conversation2
								.getLatestTime()) {
							break;
						}
						list.add(j, conversation2);
						distinct.add(conversation2.getConversationId());
						sizeOfList++;
						// j and sizeOfList move with each insert, so the list entry being compared
						// stays the same one.
						j++;
					}
					if (i == k) {
						break;
					}
				}
			}
			// Queued entries older than every remaining list entry, or all of them when list has
			// no non-top entries, go to the end.
			if (i < k) {
				for (; i < k; i++) {
					YWConversation conversation = addConversations.get(i);
					list.add(conversation);
					distinct.add(conversation.getConversationId());
				}
			}

			notifyUpdate();
		}
	}

	/**
	 * Moves listeners, model, message list and presenter from srcConversation onto
	 * destConversation, so the new object carries on with the old one's state; srcConversation
	 * keeps its references, so both share those objects.
	 */
	protected void replaceConversation(Conversation destConversation,
			Conversation srcConversation) {
		destConversation.mConversationListeners = srcConversation.mConversationListeners;
		destConversation.mConversationListListener = srcConversation.mConversationListListener;
		destConversation.mConversationModel = srcConversation.mConversationModel;
		destConversation.mListener = srcConversation.mListener;
		destConversation.mMessageList = srcConversation.mMessageList;
		destConversation.mMessagePresenter = srcConversation.mMessagePresenter;
	}

	/**
	 * Updates only when the id is in list, the message has text and is not older than the
	 * conversation's latest time: the text is rendered by IMUtil.getContent, stored with the
	 * message as latest and written to the database, then the message time is raised if lower.
	 * notifyUpdate runs even when nothing changed.
	 */
	void updateContent(String conversationId, IMsg msg) {
		YWConversation conversation = getConversation(conversationId);
		if (conversation != null && conversation instanceof Conversation
				&& !TextUtils.isEmpty(msg.getContent())) {
			if (conversation.getLatestTime() <= msg.getTime()) {
				Conversation com = (Conversation) conversation;
				com.getConversationModel().setContent(
						IMUtil.getContent((YWMessage) msg,
								AccountUtils.getShortUserID(mWxContext.getID()), com.getConversationType()));
				com.getConversationModel().setLastestMessage((YWMessage) msg);
				com.updateToDB();

				ConversationModel conversationModel = com
						.getConversationModel();
				if (conversationModel != null) {
					if (conversationModel.getLatestTime() < msg.getTime()) {
						conversationModel.setMessageTime(msg.getTime());
					}
				}
			}
		}
		notifyUpdate();
	}

	/**
	 * Map keys are conversation ids and values their newest messages. Each message is unpacked
	 * through MsgPacker and marked read; entries with no conversation or no unpacked message are
	 * skipped. The time check matches the single-message version, but the latest message is set
	 * only when the time is raised. One notifyUpdate covers the whole map; a null or empty map
	 * sends none.
	 */
	public void updateContent(Map<String, IMsg> msgs) {
		if (msgs != null && !msgs.isEmpty()) {
			Set<String> entries = msgs.keySet();
			for (String entry : entries) {
				YWConversation conversation = getConversation(entry);
				IMsg wxMessage = msgs.get(entry);
				Message msg = (Message) mPacker.unpackMessage(wxMessage,
						null); // 如果是wxmsg，解析一下
				if (conversation == null || msg == null)
					continue;
				msg.setHasRead(YWMessageType.ReadState.read);
				if (conversation instanceof Conversation
						&& !TextUtils.isEmpty(msg.getContent())) {
					if (conversation.getLatestTime() <= msg.getTime()) {
						Conversation com = (Conversation) conversation;
						com.getConversationModel()
								.setContent(
										IMUtil.getContent(
												msg,
												AccountUtils
														.getShortUserID(mWxContext
																.getID()),com.getConversationType()));
						com.updateToDB();

						ConversationModel model = com.getConversationModel();
						if (model != null) {
							if (model.getLatestTime() < msg.getTime()) {
								model.setMessageTime(msg.getTime());
								model.setLastestMessage(msg);
							}
						}
					}
				}
			}
			notifyUpdate();
		}
	}

	/**
	 * Tells the single listener set by setListener, if any, that list has changed.
	 */
	protected void notifyUpdate() {
		if (mListener != null) {
			mListener.onItemUpdated();
		}
	}

	public void setListener(IConversationModelListener listener) {
		mListener = listener;
	}

	/**
	 * Callback from a conversation adding itself; it goes through updateConversation, so it must
	 * arrive on the main thread.
	 */
	@Override
	public void onSelfAdded(IConversation conversation) {
		updateConversation((Conversation) conversation);
	}

	/**
	 * Callback from a conversation removing itself; removeConversation also deletes its stored
	 * messages.
	 */
	@Override
	public void onSelfRemoved(IConversation conversation) {
		removeConversation(conversation.getConversationId());
	}

	/**
	 * Listener for list changes; only onItemUpdated is called in this class.
	 */
	interface IConversationModelListener {
		void onItemUpdated();
		void onItemLoaded();
	}

}
