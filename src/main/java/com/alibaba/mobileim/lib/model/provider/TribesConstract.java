/*
 * Describes the local SQLite schema for tribes and their members: column-name constants, table
 * names, content URIs built under WXProvider.AUTHORITY_URI, and DAO descriptors that supply the
 * CREATE TABLE text and MIME types. Each table has two descriptors. A list DAO creates the table
 * and reports a dir MIME type, and its Id subclass reports an item MIME type and runs no SQL in
 * createTable. Column constants reach Tribes and TribeUsers through interface inheritance, so
 * callers can write Tribes.TRIBE_ID directly.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

public class TribesConstract implements ProviderConstract {

	protected interface TribeColumns {
		/**
		 * 群ID
		 */
		String TRIBE_ID = "tribeid";
		/**
		 * 群名称
		 */
		String TRIBE_NAME = "tribeName";
		/**
		 * 群头像
		 */
		String TRIBE_ICON = "tribeIcon";
		
		/**
		 * 群公告
		 */
		String TRIBE_BULLETIN = "tribeBulletin";
		/**
		 * 群说明
		 */
		String TRIBE_DESC = "tribeDesc";
		/**
		 * 群是否能被搜索
		 */
		String TRIBE_RECTYPE = "recType";
		/**
		 * 群类型
		 */
		String TRIBE_TYPE = "type";
		/**
		 * 群管理员
		 */
		String TRIBE_MASTER = "master";
		
		/**
		 * 群公告最后修改时间
		 */
		String TRIBE_BULLETIN_LASTMODIFIED = "bulletin_last_modified";
		
		/**
		 * 群基本信息最后修改时间
		 */
		String TRIBE_INFO_LASTMODIFIED = "info_last_modified";
		
		/**
		 * 群成员列表最后修改的时间
		 */
		String TRIBE_MEMBER_LASTMODIFIED = "member_last_modified";
		
		/**
		 * 群名称(用于搜索)
		 */
		String TRIBE_FULLNAME = "fullname";
		/**
		 * 群简称(用于搜索)
		 */
		String TRIBE_SHORTNAME = "shortname";
	}

	public static final class Tribes implements WXBaseColumns, TribeColumns {
		/**
		 * The table name is also the last path segment of CONTENT_URI and the suffix of the MIME
		 * types returned by the DAOs.
		 */
		public static final String TABLE_NAME = "wwTribe";

		private Tribes() {
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, TABLE_NAME);

	}

    protected interface TribeUserColumns {
        
    	/**
    	 * 所属群的ID
    	 */
    	String TRIBE_USER_TRIBE_ID = "tribe_id";
   
    	/**
    	 * 群成员在群中的角色
    	 */
    	String TRIBE_USER_TRIBE_ROLE = "tribe_role";
        
    	/**
    	 * 群成员在群中的昵称
    	 */
    	String TRIBE_USER_TRIBE_NICK = "user_tribe_nick";
    	
    	/**
    	 * 群成员ID
    	 */
        String TRIBE_USER_ID = "user_id";
    }
    
	public static final class TribeUsers implements  ContactsConstract.ContactColumns,WXBaseColumns,TribeUserColumns{
		public static final String TABLE_NAME = "wwTribeUser";

		private TribeUsers() {
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, TABLE_NAME);
	}

	public static class TribesDao implements ConstractDao {

		/**
		 * Built once in the static block below; the text begins "create table if not exists
		 * wwTribe (_id integer primary key autoincrement,tribeid long not null unique, ..." and
		 * ends with "info_last_modified integer);".
		 */
		private static final String DATABASE_WW_TRIBE;
		static {
			StringBuilder sb = new StringBuilder(256);
			// tribeid is not null and unique, so a second insert with the same tribe ID fails
			// under SQLite's default conflict rule. Its declared type "long" contains no INT
			// substring, so SQLite gives it NUMERIC affinity.
			sb.append("create table if not exists ")
					.append(Tribes.TABLE_NAME).append(" (").append("_id")
					.append(" integer primary key autoincrement,")
					.append(Tribes.TRIBE_ID).append(" long not null unique, ")
					.append(Tribes.TRIBE_NAME).append(" text, ")
					.append(Tribes.TRIBE_BULLETIN).append(" text, ")
					.append(Tribes.TRIBE_DESC).append(" text, ")
					.append(Tribes.TRIBE_ICON).append(" text, ")
					.append(Tribes.TRIBE_RECTYPE).append(" integer, ")
					.append(Tribes.TRIBE_TYPE).append(" integer, ")
					.append(Tribes.TRIBE_MASTER).append(" text,")
					.append(Tribes.TRIBE_FULLNAME).append(" text, ")
					.append(Tribes.TRIBE_SHORTNAME).append(" text, ")
					.append(Tribes.TRIBE_BULLETIN_LASTMODIFIED).append(" integer,")
					.append(Tribes.TRIBE_MEMBER_LASTMODIFIED).append(" integer,")
					.append(Tribes.TRIBE_INFO_LASTMODIFIED).append(" integer");

			sb.append(");");
			DATABASE_WW_TRIBE = sb.toString();
		}

		@Override
		public String getDBSQL() {
			return DATABASE_WW_TRIBE;
		}

		@Override
		public String getTableName() {
			return Tribes.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return Tribes.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getType() {
			// For this table the result is "vnd.android.cursor.dir/wwTribe", the Android MIME form
			// for a set of rows.
			return "vnd.android.cursor.dir/" + getTableName();
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			db.execSQL(DATABASE_WW_TRIBE);
		}
	}
	
	/**
	 * Item variant for single-row URIs: it shares the table SQL and URI but reports isIDDao true
	 * and an item MIME type.
	 */
	public static class TribesIdDao extends TribesDao {
		@Override
		public boolean isIDDao() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + getTableName();
		}

		/**
		 * Runs no SQL; in this file the tribe table is created only through TribesDao.createTable.
		 */
		@Override
		public void createTable(SQLiteDatabase db) {

		}
	}
	
	
	public static class TribeUsersDao implements ConstractDao {

		private static final String DATABASE_WW_TRIBE_USER;

		static {
			StringBuilder sb = new StringBuilder(128);
			// The composite UNIQUE on (tribe_id, user_id) lets one user appear in many tribes but
			// only once per tribe; inserting a duplicate pair fails under the default conflict
			// rule.
			sb.append("create table if not exists ")
					.append(TribeUsers.TABLE_NAME).append(" (").append("_id")
					.append(" integer primary key autoincrement,")
					.append(TribeUsers.TRIBE_USER_TRIBE_ID).append(" long, ")
					.append(TribeUsers.TRIBE_USER_TRIBE_ROLE).append(" text, ")
					.append(TribeUsers.TRIBE_USER_TRIBE_NICK).append(" text, ")
					.append(TribeUsers.TRIBE_USER_ID).append(" text, ")
					.append("CONSTRAINT uq UNIQUE (").append(TribeUsers.TRIBE_USER_TRIBE_ID).append(",").append(TribeUsers.TRIBE_USER_ID).append(")");
			sb.append(");");
			DATABASE_WW_TRIBE_USER = sb.toString();
		}

		@Override
		public String getDBSQL() {
			return DATABASE_WW_TRIBE_USER;
		}

		@Override
		public String getTableName() {
			return TribeUsers.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return TribeUsers.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.dir/" + getTableName();
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			db.execSQL(DATABASE_WW_TRIBE_USER);
		}
	}
	
	
	/**
	 * Item variant of the member descriptor; like TribesIdDao it reports an item MIME type such as
	 * "vnd.android.cursor.item/wwTribeUser" and creates nothing.
	 */
	public static class TribeUsersIdDao extends TribeUsersDao {
		@Override
		public boolean isIDDao() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + getTableName();
		}

		@Override
		public void createTable(SQLiteDatabase db) {

		}
	}
	
	
	

}
