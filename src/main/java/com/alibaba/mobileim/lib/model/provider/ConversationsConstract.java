/*
 * Describes the conversation table. ConversationColumns names the columns, and Conversations adds
 * _ID, the table name "conversation" and its content URI. ConversationsDao builds the CREATE TABLE
 * statement once and runs it in createTable. ConversationsIdDao shares that statement and URI but
 * reports a single-row MIME type and isIDDao true, and creates nothing.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 会话相关表信息描述
 */
public class ConversationsConstract implements ProviderConstract{
	// 会话表列信息
	protected interface ConversationColumns {
		/** 会话的相关ID */
		public static final String CONVERSATION_ID = "conversationId";

		/** 会话的内容(用于显示会话列表的信息) */
		public static final String CONVERSATION_CONTENT = "content";

		/** 会话拥有的用户ID */
		public static final String CONVERSATION_USERIDS = "userIds";

		/** 会话时间 */
		public static final String CONVERSATION_MESSAGETIME = "messageTime";

		/** 未读消息个数 */
		public static final String CONVERSATION_UNREAD = "unReadCount";

		/**会话的扩展数据，自定义*/
		public static final String CONVERSATION_EXTEND_DATA = "extendData";
		
		/** 会话的int扩展数据1，自定义 */
		public static final String CONVERSATION_EXTEND_INTDATA1 = "extendInt1";
		
		/** 会话的 top 时间 */
		public static final String CONVERSATION_TOP = "top";
		
		public static final String CONVERSATION_READ_TIMESTAMP = "readTimestamp";
		
		public static final String CONVERSATION_TYPE = "type";
	}
	
	public static final class Conversations implements ConversationColumns,WXBaseColumns {

		public static final String TABLE_NAME = "conversation";

		private Conversations() {

		}

		/**
		 * Provider authority URI plus "/conversation"; DataEncryptUtils uses this string to look
		 * up the encrypted columns content, userIds and conversationId.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, TABLE_NAME);
	}
	
	public static class ConversationsDao implements ConstractDao {
		private static final String DATABASE_CONVERSATION;
		
		static {
			final StringBuilder stringBuilder = new StringBuilder(256);
			// 会话信息表
			stringBuilder
					.append("create table if not exists ")
					.append(Conversations.TABLE_NAME)
					.append(" (")
					.append(Conversations._ID)//主键ID（编号）
					.append(" integer primary key autoincrement,")//自增长型
					.append(Conversations.CONVERSATION_ID)//会话ID
					.append(" text not null unique,")
					.append(Conversations.CONVERSATION_CONTENT)//会话内容
					.append(" text,")
					.append(Conversations.CONVERSATION_USERIDS)//会话拥有的用户ID
					.append(" text,")
					.append(Conversations.CONVERSATION_MESSAGETIME)//会话时间
					.append(" long,")
					.append(Conversations.CONVERSATION_EXTEND_DATA)//会话扩展信息
					.append(" text,")
					.append(Conversations.CONVERSATION_READ_TIMESTAMP)//读取时间
					.append(" long,")
					.append(Conversations.CONVERSATION_UNREAD)//未读消息数
					.append(" integer not null,")
					.append(Conversations.CONVERSATION_EXTEND_INTDATA1)//扩展字段
					.append(" integer,")
					.append(Conversations.CONVERSATION_TYPE)//会话类型
					.append(" integer,")
					.append(Conversations.CONVERSATION_TOP)//置顶
					.append(" long default 0")
					.append(");");
			// conversationId is unique, so each conversation has one row. unReadCount is not null
			// and has no default, so every insert must supply it. top defaults to 0.
			DATABASE_CONVERSATION = stringBuilder.toString();
		}
		
		@Override
		public String getDBSQL() {
			return DATABASE_CONVERSATION;
		}

		@Override
		public String getTableName() {
			return Conversations.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return Conversations.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getType() {
			// Collection MIME type; the Id subclass returns the item form.
			return "vnd.android.cursor.dir/" + Conversations.TABLE_NAME;
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			db.execSQL(DATABASE_CONVERSATION);
		}
	}
	
	/**
	 * Reuses the parent's static statement, table name and URI.
	 */
	public static class ConversationsIdDao extends ConversationsDao {

		@Override
		public boolean isIDDao() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + Conversations.TABLE_NAME;
		}

		/**
		 * Empty, so the table is created only through ConversationsDao.
		 */
		@Override
		public void createTable(SQLiteDatabase db) {
		}
	}

	
}
