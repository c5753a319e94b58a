/*
 * Describes two tables kept by the provider: the contact table "user" and the per-conversation
 * cloud-message time line "cloudMsgTimeLine". Each table has a holder class with column constants,
 * the table name and a content URI under WXProvider.AUTHORITY_URI. Each also has a DAO that builds
 * its CREATE TABLE statement once in a static block and executes it in createTable. An Id subclass
 * of each DAO answers for single rows with an item MIME type and creates nothing.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 联系人相关表信息描述
 */
public class ContactsConstract implements ProviderConstract{
	// 联系人表列信息
	protected interface ContactColumns {
		/** 联系人id */
		public static final String CONTACTS_USERID = "userId";

		/** 昵称 */
		public static final String CONTACTS_NICKNAME = "nickName";

		/** 头像缓存路径 */
		public static final String CONTACTS_HEADPATH = "headPath";
	}
	
	/**
	 * Kept apart from the detail columns; WXContacts implements both, and DataEncryptUtils lists
	 * shopName among the encrypted user columns.
	 */
	protected interface ContactSellerColumns{
		public static final String CONTACTS_SHOP_NAME = "shopName";
	}
	
	protected interface ContactDetailColumns{
		/** 是否有头像 */
		public static final String CONTACTS_HADHEAD = "hadHead";

		/** 最新的Profile的key */
		public static final String CONTACTS_PCWW_PROFILENAME = "pcwwProfileName";

		/** Profile信息的最后更新时间值 */
		public static final String CONTACTS_LAST_UPDATE_PROFILE = "lastUpdateProfile";

		/** 用户身份 */
		public static final String CONTACTS_USER_IDENTITY = "userIdentity";
	}
	
	/**
	 * Gathers all three column sets and _ID, so every name can be written as WXContacts.X.
	 */
	public static final class WXContacts implements ContactColumns, ContactDetailColumns, ContactSellerColumns, WXBaseColumns {

		public static final String TABLE_NAME = "user";

		private WXContacts() {

		}

		/**
		 * Resolves to the authority URI plus "/user"; DataEncryptUtils keys the encrypted contact
		 * columns by this string.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, TABLE_NAME);
	}
	
	public static class WXContactsDao implements ConstractDao {
		private static final String DATABASE_USER;
		
		static {
			final StringBuilder stringBuilder = new StringBuilder(256);
			// 创建联系人信息的表语句
			stringBuilder
					.append("create table if not exists ")
					.append(WXContacts.TABLE_NAME)
					.append(" (")
					.append(WXContacts._ID)//主键ID（编号）
					.append(" integer primary key autoincrement,")//自增长型
					.append(WXContacts.CONTACTS_USERID)//用户ID
					.append(" text not null unique,")
					.append(WXContacts.CONTACTS_NICKNAME)//用户昵称
					.append(" text,")
					.append(WXContacts.CONTACTS_HEADPATH)//头像路径
					.append(" text,")
					.append(WXContacts.CONTACTS_HADHEAD)//是否有头像
					.append(" integer,")
					.append(WXContacts.CONTACTS_SHOP_NAME)//店铺名称
					.append(" text,")
					.append(WXContacts.CONTACTS_USER_IDENTITY)//身份信息
					.append(" integer,")
					.append(WXContacts.CONTACTS_LAST_UPDATE_PROFILE)//Profile信息的最后的更新时间值
					.append(" long default 0,")
					.append(WXContacts.CONTACTS_PCWW_PROFILENAME)//最新的Profile的key
					.append(" text")
					.append(");");
			// userId is "not null unique", so each user id has at most one row; lastUpdateProfile
			// becomes 0 when an insert omits it.
			DATABASE_USER = stringBuilder.toString();
		}
		
		@Override
		public String getType() {
			return "vnd.android.cursor.dir/" + WXContacts.TABLE_NAME;
		}

		@Override
		public String getTableName() {
			return WXContacts.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return WXContacts.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getDBSQL() {
			return DATABASE_USER;
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			// Only the table is created; unlike the message DAO, no indexes are added.
			db.execSQL(DATABASE_USER);
		}
	}
	
	/**
	 * Shares WXContactsDao's statement, table name and URI; only getType and isIDDao differ.
	 */
	public static class WXContactsIdDao extends WXContactsDao {

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + WXContacts.TABLE_NAME;
		}

		@Override
		public boolean isIDDao() {
			return true;
		}

		/**
		 * Empty, so the table is created only through WXContactsDao.
		 */
		@Override
		public void createTable(SQLiteDatabase db) {
		}
	}
	
	public static final class CloudMsgTimeLine implements CloudMsgTimeLineColumns, WXBaseColumns{

		public static final String TABLE_NAME = "cloudMsgTimeLine";

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, TABLE_NAME);
		
		private CloudMsgTimeLine(){}
	}
	
	/**
	 * Declared after CloudMsgTimeLine, which still implements it; Java lets nested members be used
	 * before their declaration.
	 */
	protected interface CloudMsgTimeLineColumns {
		/** 对应会话id */
		public static final String CONVERSATION_ID = "conversationid";
		/**每个云消息历史记录返回的最后一条云消息的时间*/
		public static final String MESSAGE_TIME_LINE = "messageTimeLine";
	}
	
	public static class CloudMsgTimeLineDao implements ConstractDao {
		private static final String DATABASE_MSG_TIMELINE;

		static {
			final StringBuilder stringBuilder = new StringBuilder(128);
			// 云消息时间线表
			stringBuilder
					.append("create table if not exists ")
					.append(CloudMsgTimeLine.TABLE_NAME)
					.append(" (")
					.append(WXBaseColumns._ID)// 主键ID（编号）
					.append(" integer primary key autoincrement,")// 自增长型
					.append(CloudMsgTimeLine.CONVERSATION_ID) //会话ID
					.append("  text not null unique, ")
					.append(CloudMsgTimeLine.MESSAGE_TIME_LINE)// 最后一条云消息的时间
					.append(" text")
					.append(");");
			// conversationid is unique, so each conversation keeps one time-line row;
			// messageTimeLine is stored as text.
			DATABASE_MSG_TIMELINE = stringBuilder.toString();
		}

		@Override
		public String getDBSQL() {
			return DATABASE_MSG_TIMELINE;
		}

		@Override
		public String getTableName() {
			return CloudMsgTimeLine.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return CloudMsgTimeLine.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.dir/" + CloudMsgTimeLine.TABLE_NAME;
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			db.execSQL(DATABASE_MSG_TIMELINE);
		}
	}

	public static class CloudMsgTimeLineIdDao extends CloudMsgTimeLineDao {

		@Override
		public boolean isIDDao() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + CloudMsgTimeLine.TABLE_NAME;
		}

		/**
		 * Empty, so the table is created only through CloudMsgTimeLineDao.
		 */
		@Override
		public void createTable(SQLiteDatabase db) {
		}

	}
	
}
