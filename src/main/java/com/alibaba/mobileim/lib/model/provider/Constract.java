/*
 * Defines the message table. Nested interfaces hold the column names, and Messages gathers them
 * with the table name and a content URI under WXProvider.AUTHORITY_URI. MessagesDao builds the
 * CREATE TABLE statement once in a static block and returns it with the table name, URI and MIME
 * type. MessagesIdDao reuses all of that for single rows: it reports isIDDao true and an item MIME
 * type, and it creates nothing.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

public class Constract implements ProviderConstract{

	/**
	 * Column names for the message table; code reads them through Messages, which implements this
	 * interface.
	 */
	protected interface MessageColumns {
		/** 相关唯一id */
		public static final String MESSAGE_ID = "messageId";
		/** 该消息所归属的会话id */
		public static final String MESSAGE_CONVERSATIONID = "conversationId";
		/** 发送者相关id */
		public static final String MESSAGE_SENDID = "sendId";
		/** 消息内容 */
		public static final String MESSAGE_CONTENT = "content";
		/** 消息类型 */
		public static final String MESSAGE_TYPE = "mimeType";
		/** 消息子类型 */
		public static final String MESSAGE_MIMETYPE = "mediamimetype";
		/** 是否已读 */
		public static final String MESSAGE_HASREAD = "hasRead";
		/** 消息发送状态 */
		public static final String MESSAGE_HASSEND = "hasSend";
		/** 附件是否已下载 */
		public static final String MESSAGE_HASDOWNLOAD = "hasDownLoad";
		/** 消息时间 */
		public static final String MESSAGE_TIME = "time";
		/** 是否是云消息 */
		public static final String MESSAGE_IS_CLOUD_MSG = "isCloudMsg";
		
		public static final String MESSAGE_BLOCK = "block";
		
		public static final String MESSAGE_FROM = "msgFrom";
		/**是否删除*/
		public static final String MESSAGE_DELETED = "deleted";
	}
	
	/**
	 * Both the image and audio column sets extend this, so Messages sees MESSAGE_MEDIASIZE through
	 * two paths, but it is one constant.
	 */
	protected interface FileMessageColums{
		public static final String MESSAGE_MEDIASIZE = "mediaSize";
	}
	
	protected interface ImageMessageColumns extends FileMessageColums{
		public static final String MESSAGE_IMAGEPREURL = "imagePreUrl";
		public static final String MESSAGE_IMAGEWIDTH = "imageWidth";
		public static final String MESSAGE_IMAGEHEIGHT = "imageHeight";
	}
	
	protected interface AudioMessageColumns extends FileMessageColums {
		public static final String MESSAGE_DURATION = "duration";
	}
	
	protected interface GeoMessageColumns {
		/** 经度 */
		public static final String MESSAGE_LONGITUDE = "longitude";

		/** 纬度 */
		public static final String MESSAGE_LATITUDE = "latitude";
	}
	
	/**
	 * Implements every column interface so that each name, plus WXBaseColumns._ID, can be written
	 * as Messages.X; the private constructor keeps it a holder of constants.
	 */
	public static final class Messages implements MessageColumns,WXBaseColumns, AudioMessageColumns,
			ImageMessageColumns, GeoMessageColumns{

		public static final String TABLE_NAME = "message";

		/**
		 * Resolves to the provider authority URI followed by "/message"; DataEncryptUtils uses
		 * this same string as a key in its encrypted-column map.
		 */
		public static final Uri CONTENT_URI = Uri
				.withAppendedPath(WXProvider.AUTHORITY_URI, TABLE_NAME);

		private Messages() {

		}
	}
	
	public static class MessagesDao implements ConstractDao {
		/**
		 * Built once in the static block below; createTable and getDBSQL both return this same
		 * text.
		 */
		private static final String DATABASE_MESSAGE;
		/**
		 * Runs after the table exists; the second index covers the same three columns as the
		 * table's UNIQUE constraint.
		 */
		private final String[] INDEX_MESSAGE = {
			"create index if not exists index_cvsId on " + Messages.TABLE_NAME + "(" + Messages.MESSAGE_CONVERSATIONID + ")",
			"create index if not exists index_cloud_single on " + Messages.TABLE_NAME + "(" + Messages.MESSAGE_ID + "," + Messages.MESSAGE_SENDID + "," + Messages.MESSAGE_CONVERSATIONID +")"
		};
		
		static {
			final StringBuilder stringBuilder = new StringBuilder(256);
			// 消息表
			stringBuilder
					.append("create table if not exists ")
					.append(Messages.TABLE_NAME)
					.append(" (")
					.append(WXBaseColumns._ID)//主键ID（编号）
					.append(" integer primary key autoincrement,")//自增长型
					.append(Messages.MESSAGE_ID)
					.append(" long not null,")
					.append(Messages.MESSAGE_CONVERSATIONID)//会话ID
					.append(" text not null,")
					.append(Messages.MESSAGE_SENDID)//发送者ID
					.append(" text,")
					.append(Messages.MESSAGE_CONTENT)//消息内容
					.append(" text,")
					.append(Messages.MESSAGE_DURATION)
					.append(" integer,")
					.append(Messages.MESSAGE_TYPE)//消息类型
					.append(" integer,")
					.append(Messages.MESSAGE_MIMETYPE)
					.append(" text,")
					.append(Messages.MESSAGE_MEDIASIZE)
					.append(" integer,")
					.append(Messages.MESSAGE_IMAGEPREURL)//图片预览URL
					.append(" text,")
					.append(Messages.MESSAGE_HASREAD)//消息读取标识
					.append(" integer,")
					.append(Messages.MESSAGE_HASSEND)//消息发送标识
					.append(" integer,")
					.append(Messages.MESSAGE_HASDOWNLOAD)//消息下载标识
					.append(" integer,")
					.append(Messages.MESSAGE_TIME)//消息时间
					.append(" long,")
					.append(Messages.MESSAGE_IMAGEWIDTH)
					.append(" integer,")
					.append(Messages.MESSAGE_IMAGEHEIGHT)
					.append(" integer,")
					.append(Messages.MESSAGE_IS_CLOUD_MSG)
					.append(" integer,")
					.append(Messages.MESSAGE_LONGITUDE)//经度
					.append(" double,")
					.append(Messages.MESSAGE_LATITUDE)//纬度
					.append(" double,")
					.append(Messages.MESSAGE_FROM)//消息来源
					.append(" text,")
					.append(Messages.MESSAGE_DELETED)//是否删除
					.append(" integer default 0,")
					.append(Messages.MESSAGE_BLOCK)
					.append(" blob,")
					.append("CONSTRAINT uq UNIQUE (").append(Messages.MESSAGE_ID).append(",").append(Messages.MESSAGE_SENDID)
					.append(",").append(Messages.MESSAGE_CONVERSATIONID).append(")")
					.append(");");
			
			// The UNIQUE constraint spans messageId, sendId and conversationId, so SQLite rejects
			// a second row that repeats all three values. Columns declared "long" get numeric
			// affinity and "double" columns get real affinity.
			DATABASE_MESSAGE = stringBuilder.toString();
		}

		@Override
		public String getDBSQL() {
			return DATABASE_MESSAGE;
		}

		@Override
		public String getTableName() {
			return Messages.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return Messages.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getType() {
			// The dir MIME type marks a set of rows; MessagesIdDao returns the item form for one
			// row.
			return "vnd.android.cursor.dir/" + Messages.TABLE_NAME;
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			// The table must exist before createIndex, because each index statement names the
			// message table and its columns.
			db.execSQL(DATABASE_MESSAGE);
			createIndex(db);
		}
		
		/**
		 * Empty entries are skipped; "if not exists" lets this run again on a database that
		 * already has the indexes.
		 */
		private void createIndex(SQLiteDatabase db) {
			for(String sql : INDEX_MESSAGE) {
				if(!TextUtils.isEmpty(sql)) {
					db.execSQL(sql);
				}
				
			}
		}
	}
	
	public static class MessagesIdDao extends MessagesDao {

		@Override
		public boolean isIDDao() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + Messages.TABLE_NAME;
		}

		/**
		 * Left empty so that the table and its indexes are created only through MessagesDao.
		 */
		@Override
		public void createTable(SQLiteDatabase db) {
		}
	}

	
}
