/*
 * Describes the "position" table. WQPosition holds the table name and content URI, and
 * WXPositionDao supplies the constant CREATE TABLE statement and runs it. WXPositionIdDao reuses
 * both for single rows and creates nothing.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 位置信息表描述
 *
 */
public class PositionConstract implements ProviderConstract{
	public static final class WQPosition implements WXBaseColumns {

		public static final String TABLE_NAME = "position";
		
		public static final Uri CONTENT_URI =Uri.withAppendedPath(WXProvider.AUTHORITY_URI, TABLE_NAME);
	}
	
	public static class WXPositionDao implements ConstractDao {
		/**
		 * A compile-time constant string, so no static block is needed as in the other DAOs;
		 * VARCHAR columns take SQLite text affinity.
		 */
		private static final String DATABASE_POSITION = 
				"CREATE TABLE IF NOT EXISTS " + WQPosition.TABLE_NAME 
				+ " ("
				+ WQPosition._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "path VARCHAR, "
				+ "file_id varchar, "
				+ "position INTEGER, "
				+ "block_order INTEGER, "
				+ "gmt_create date, "
				+ "gmt_modified data)";
		
		@Override
		public String getDBSQL() {
			return DATABASE_POSITION;
		}

		@Override
		public String getTableName() {
			return WQPosition.TABLE_NAME;
		}

		@Override
		public Uri getContentUri() {
			return WQPosition.CONTENT_URI;
		}

		@Override
		public boolean isIDDao() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor.dir/"+ WQPosition.TABLE_NAME;
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			db.execSQL(DATABASE_POSITION);
		}
	}
	
	public static class WXPositionIdDao extends WXPositionDao {

		@Override
		public String getType() {
			return "vnd.android.cursor.item/" + WQPosition.TABLE_NAME;
		}

		@Override
		public boolean isIDDao() {
			return true;
		}

		/**
		 * Empty, so the table is created only through WXPositionDao.
		 */
		@Override
		public void createTable(SQLiteDatabase db) {
		}
	}
}
