/*
 * Content provider that serves several tables and keeps each user's data in its own SQLite
 * database. initProvider fills a static DAO list and a UriMatcher whose match code is the DAO's
 * index in that list. Each query, insert, delete and update matches the URI and picks the DAO. It
 * then gets or creates the per-user helper keyed by the last path segment, passes arguments and
 * values through DataEncryptUtils, and runs the SQL. The class can run as a registered provider,
 * where onCreate sets sUseProvider and change notifications are sent. It can also run as a plain
 * object, where the context comes from YWChannel and no notifications are sent. initProvider must
 * run before any data call, because the matcher and DAO list stay null until then.
 */
package com.alibaba.mobileim.gingko.model.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ContactsConstract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.model.provider.DataEncryptUtils;
import com.alibaba.mobileim.lib.model.provider.IMCursor;
import com.alibaba.mobileim.lib.model.provider.PositionConstract;
import com.alibaba.mobileim.lib.model.provider.ProviderConstract;
import com.alibaba.mobileim.lib.model.provider.TribesConstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WXProvider extends ContentProvider {
	private static final String TAG = WXProvider.class.getSimpleName();


	/**
	 * Static and shared with DatabaseHelper, which builds and upgrades tables from it; a DAO's
	 * position here is also its UriMatcher code.
	 */
	private static List<ProviderConstract.ConstractDao> sConstractDaoList;
	private static UriMatcher sUriMatcher;
	/**
	 * Passed to every per-user helper; raising it makes existing databases go through onUpgrade,
	 * which adds missing columns.
	 */
	private static final int DB_VERSION = 2;// 数据库版本

	/**
	 * Keys are user ids taken from the last URI path segment; access is synchronized on this map
	 * in initDataBase.
	 */
	private Map<String, SQLiteOpenHelper> mOpenHelpers = new HashMap<String, SQLiteOpenHelper>();

 	/**
 	 * Becomes true only when the platform calls onCreate, meaning the instance runs as a
 	 * registered provider.
 	 */
 	private static boolean sUseProvider = false;
 	
 	public static boolean isUseSystemProvider() {
		return sUseProvider;
	}
 	
 	public  static Uri AUTHORITY_URI = null;
 	
 	/**
 	 * Authority is the package name plus ".aliwxprovider"; a null context leaves AUTHORITY_URI
 	 * unchanged.
 	 */
 	public static void initAuthorityUri(Context context){
 		if(context != null){
 			String authority= context.getPackageName()+".aliwxprovider";
 			AUTHORITY_URI = Uri.parse("content://" + authority);
 		}
 	}

 	/**
 	 * Outside system-provider mode the application from YWChannel supplies the context for package
 	 * name and database files.
 	 */
 	private Context myGetContext(){
 		if(isUseSystemProvider()){
 			return getContext();
 		}else{
 			return YWChannel.getApplication();
 		}
 	} 	
	/**
	 * Returns null outside system-provider mode, so callers guard notification calls with
	 * isUseSystemProvider or a null check.
	 */
	private ContentResolver myGetContentResolver(){
		if(isUseSystemProvider()){
			return myGetContext().getContentResolver();
		}else{
			return null;
		}
	}
 	
 	
	public void initProvider(){
		String AUTHORITY = myGetContext().getPackageName()+".aliwxprovider";
		if(AUTHORITY_URI==null)
		   AUTHORITY_URI= Uri.parse("content://" + AUTHORITY);
		sConstractDaoList = new ArrayList<ProviderConstract.ConstractDao>();
		sConstractDaoList.add(new ContactsConstract.CloudMsgTimeLineDao());
		sConstractDaoList.add(new ContactsConstract.CloudMsgTimeLineIdDao());
		
		sConstractDaoList.add(new ConversationsConstract.ConversationsDao());
		sConstractDaoList.add(new ConversationsConstract.ConversationsIdDao());
		
		sConstractDaoList.add(new Constract.MessagesDao());
		sConstractDaoList.add(new Constract.MessagesIdDao());

		sConstractDaoList.add(new PositionConstract.WXPositionDao());
		sConstractDaoList.add(new PositionConstract.WXPositionIdDao());
		
		sConstractDaoList.add(new ContactsConstract.WXContactsDao());
		sConstractDaoList.add(new ContactsConstract.WXContactsIdDao());

		
        sConstractDaoList.add(new TribesConstract.TribesDao());
        sConstractDaoList.add(new TribesConstract.TribesIdDao());
		sConstractDaoList.add(new TribesConstract.TribeUsersDao());
		sConstractDaoList.add(new TribesConstract.TribeUsersIdDao());

		// Each URI pattern's code is set to the loop index i, so the match result indexes
		// sConstractDaoList directly.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		int size = sConstractDaoList.size();
		for (int i = 0; i < size; ++i) {
			ProviderConstract.ConstractDao dao = sConstractDaoList.get(i);
			if (dao.isIDDao()) {// 如果是UIR用于查找某个记录的dao
				sUriMatcher.addURI(AUTHORITY, dao.getTableName() + "/#/*", i);
			} else {// 如果是URI用于查询表
				sUriMatcher.addURI(AUTHORITY, dao.getTableName()+"/*", i);
			}
		}
	}
	@Override
	public boolean onCreate() {
		// Set before initProvider so that myGetContext returns the provider's own context.
		sUseProvider = true;
		initProvider();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// In debug builds failures are rethrown as RuntimeException carrying only the message;
		// otherwise the caller gets null.
		try {


			return queryImpl( uri,  projection,  selection,
					 selectionArgs,  sortOrder);
		} catch (Exception e) {
			if(IMChannel.DEBUG)
			   throw new RuntimeException(e.getMessage());
			return null;
		}
	}

	private Cursor queryImpl(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			return null;
		}
		// The database is resolved before URI matching, so a URI with no path segments fails with
		// "userid invalid" first.
		SQLiteOpenHelper dbHelper = initDataBase(uri);
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int uriMatch = sUriMatcher.match(uri);
		if (uriMatch >= sConstractDaoList.size()) {
			throw new IllegalArgumentException("Unknown URI " + uri+"  请确认androidmanifest中配置的provider是否是  应用包名+.aliwxprovider");
		}
		ProviderConstract.ConstractDao dao = sConstractDaoList.get(uriMatch);
		qb.setTables(dao.getTableName());
		if (dao.isIDDao()) {
			// Segment 1 is the numeric row id matched by "#"; for T/5/u1 the builder adds "_id=5"
			// ahead of the caller's selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
		}
        // The transformed arguments replace the caller's, so they are compared against values that
        // were passed through DataEncryptUtils when written.
        selectionArgs = DataEncryptUtils.encryptSelectionArgs(uri, selection, selectionArgs);
		Cursor c = null;
		try {
			c = qb.query(dbHelper.getReadableDatabase(), projection, selection,
					selectionArgs, null, null, sortOrder);
			// The notification URI is only registered when a resolver exists, that is, in
			// system-provider mode.
			if(myGetContentResolver() != null)
			     c.setNotificationUri(myGetContentResolver(), uri);
		} catch (NullPointerException e) {
			if (IMChannel.DEBUG)
				throw e;
			WxLog.w(TAG, e);
		} catch (ArrayStoreException e) {
			if (IMChannel.DEBUG)
				throw e;
			WxLog.w(TAG, e);
		}
        // The result is wrapped in IMCursor together with the URI; a failed query in a release
        // build returns null instead.
        if (c != null) {
            c = new IMCursor(c, uri);
        }
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type comes from the matched DAO.
		int uriMatch = sUriMatcher.match(uri);
		if (uriMatch >= sConstractDaoList.size()) {
			throw new IllegalArgumentException("Unknown URI " + uri+ " 请确认androidmanifest中配置的provider是否是  应用包名+.aliwxprovider");
		}
		ProviderConstract.ConstractDao dao = sConstractDaoList.get(uriMatch);
		return dao.getType();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			return insertImpl(uri, values);
		} catch (Exception e) {
			if(IMChannel.DEBUG)
			    throw new RuntimeException(e);
			return null;
		}
	}

	private Uri insertImpl(Uri uri, ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException("invalid contentvalues");
		}
		SQLiteOpenHelper helper = initDataBase( uri);
		int uriMatch = sUriMatcher.match(uri);
		if (uriMatch >= sConstractDaoList.size()) {
			throw new IllegalArgumentException("Unknown URI " + uri+"  请确认androidmanifest中配置的provider是否是  应用包名+.aliwxprovider");
		}
        // Values are transformed in place before the row is written.
        DataEncryptUtils.dynamicEncodeContentValues(uri,values);
		ProviderConstract.ConstractDao dao = sConstractDaoList.get(uriMatch);
		String tableName = dao.getTableName();
		Uri contentUri = dao.getContentUri();
		SQLiteDatabase db = helper.getWritableDatabase();
		long rowId = -1;
        boolean sqlReplace = false;
        // _sqlReplace is a control flag, not a column, so it is removed before the write;
        // {name:"a", _sqlReplace:true} becomes replace(T, {name:"a"}).
        if(values.containsKey("_sqlReplace")){
        	sqlReplace = values.getAsBoolean("_sqlReplace");
            values.remove("_sqlReplace");
        }
		if(sqlReplace){//如需使用 insert or replace方式，请在values 放入_sqlReplace字段，并且设置为true
			rowId = db.replace(tableName, null, values);
		}
		else{
			try {
				// A constraint violation is swallowed and leaves rowId at -1, so insert returns
				// null; other SQL errors reach the insert wrapper.
				rowId = db.insertOrThrow(tableName, null, values);
			} catch (SQLiteConstraintException e) {
				if(IMChannel.DEBUG)
				   e.printStackTrace();
			}		
		}
		// On success the returned URI is the DAO content URI with the row id appended, for example
		// contentUri/42, and observers of it are notified.
		if (rowId > 0) {
			Uri u = ContentUris.withAppendedId(contentUri, rowId);
			if(isUseSystemProvider())
				myGetContentResolver().notifyChange(u, null);
			return u;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			return deleteImpl(uri, selection, selectionArgs);
		} catch (Exception e) {
			if(IMChannel.DEBUG)
			   throw new RuntimeException(e.getMessage());
			return 0;
		}
	}

	private int deleteImpl(Uri uri, String selection, String[] selectionArgs) {
		SQLiteOpenHelper helper = initDataBase(uri);
		int uriMatch = sUriMatcher.match(uri);
		if (uriMatch >= sConstractDaoList.size()) {
			throw new IllegalArgumentException("Unknown URI " + uri+ " 请确认androidmanifest中配置的provider是否是  应用包名+.aliwxprovider");
		}
        selectionArgs = DataEncryptUtils.encryptSelectionArgs(uri, selection, selectionArgs);
		ProviderConstract.ConstractDao dao = sConstractDaoList.get(uriMatch);
		String tableName = dao.getTableName();
		SQLiteDatabase db = helper.getWritableDatabase();
		String finalWhere;
		// For T/5/u1 with selection "name=?", the where clause becomes "_id=5 AND (name=?)";
		// without a selection it is just "_id=5".
		if (dao.isIDDao()) {
			final String id = uri.getPathSegments().get(1);
			finalWhere = "_id=" + id// 增加where条件
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
							: "");
		} else {
			finalWhere = selection;
		}
		int result = db.delete(tableName, finalWhere, selectionArgs);
		// The request URI is notified regardless of how many rows were deleted.
		if(isUseSystemProvider())
             myGetContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// SQLiteException is caught first and only printed, so update returns 0; other
		// SQLException and IllegalArgumentException are rethrown only in debug builds.
		int result = 0;
		try {
			result = updateImpl(uri, values, selection, selectionArgs);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (IMChannel.DEBUG) {
				throw e;
			}
		} catch (SQLException e) {
			if (IMChannel.DEBUG) {
				throw e;
			}
		}
		return result;
	}

	private int updateImpl(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteOpenHelper helper = initDataBase(  uri);
		int uriMatch = sUriMatcher.match(uri);
		// This check also rejects NO_MATCH (-1), not only codes past the end of the list.
		if (uriMatch < 0 || uriMatch >= sConstractDaoList.size()) {
			throw new IllegalArgumentException("Unknown URI " + uri+"  请确认androidmanifest中配置的provider是否是  应用包名+.aliwxprovider");
		}
        selectionArgs = DataEncryptUtils.encryptSelectionArgs(uri, selection, selectionArgs);
        // Both the selection arguments and the new values are transformed before the SQL runs.
        DataEncryptUtils.dynamicEncodeContentValues(uri,values);
		ProviderConstract.ConstractDao dao = sConstractDaoList.get(uriMatch);
		String tableName = dao.getTableName();
		SQLiteDatabase db = helper.getWritableDatabase();
		int result;
		String finalWhere;
		if (dao.isIDDao()) {
			final String id = uri.getPathSegments().get(1);
			finalWhere = "_id=" + id// 增加where条件
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
							: "");
		} else {
			finalWhere = selection;
		}
		result = db.update(tableName, values, finalWhere, selectionArgs);
		return result;
	}

	/**
	 * For T/5/u1 the user id is "u1"; the database name comes from WXUtil.getMD5Value("u1"), with
	 * "wx" appended when the app id is 2. One helper per user id is created lazily and then
	 * reused. Creation is synchronized so that concurrent calls cannot create two helpers for the
	 * same user.
	 */
	private SQLiteOpenHelper initDataBase(Uri uri) {

		SQLiteOpenHelper dbHelper = null;
		List<String> segments = uri.getPathSegments();
		int count = segments.size();
	 
		if (count > 0) {
			String userid =segments.get(count-1);
			synchronized (mOpenHelpers) {
				dbHelper = mOpenHelpers.get(userid);
				if (dbHelper == null) {
					String dbName = WXUtil.getMD5Value(userid);
					if(IMChannel.getAppId() == 2)
					    dbName += "wx";
				    dbHelper = new DatabaseHelper(myGetContext(), dbName, null, DB_VERSION);
					mOpenHelpers.put(userid, dbHelper);
				}
			}
		} else {
			throw new IllegalArgumentException("userid invalid");
		}
		return dbHelper;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		// In debug builds exceptions escape unwrapped; otherwise they are logged and 0 is
		// returned.
		if (IMChannel.DEBUG) {
			return bulkInsertImpl(uri, values);
		} else {
			try {
				return bulkInsertImpl(uri, values);
			} catch (Exception e) {
				WxLog.w(TAG, e);
				return 0;
			}
		}
	}

	private int bulkInsertImpl(Uri uri, ContentValues[] values) {
		if (values == null) {
			throw new IllegalArgumentException("invalid values");
		}
		// An empty array returns -1, not 0.
		if (values.length == 0) {
			return -1;
		}
        boolean sqlReplace = false;
        // The flag is gathered from all rows before any write, and the last row that has the key
        // decides the mode for every row. With [{_sqlReplace:true},{}] both rows are replaced;
        // with [{_sqlReplace:true},{_sqlReplace:false}] both are inserted.
        for(ContentValues cv:values){
            if(cv.containsKey("_sqlReplace")){
                sqlReplace = cv.getAsBoolean("_sqlReplace");
                cv.remove("_sqlReplace");
            }
        }

		SQLiteOpenHelper helper = initDataBase(uri);
		int uriMatch = sUriMatcher.match(uri);
		if (uriMatch >= sConstractDaoList.size()) {
			throw new IllegalArgumentException("Unknown URI " + uri+ " 请确认androidmanifest中配置的provider是否是  应用包名+.aliwxprovider");
		}
		ProviderConstract.ConstractDao dao = sConstractDaoList.get(uriMatch);
		String tableName = dao.getTableName();
		Uri contentUri = dao.getContentUri();
		SQLiteDatabase db = helper.getWritableDatabase();
		long rowId = -1;
		int count = 0;
        ContentResolver resolver = null;
        if(isUseSystemProvider()){
           resolver = myGetContentResolver();
        }
		// All rows share one transaction, so a thrown error skips setTransactionSuccessful and
		// rolls everything back. Constraint failures are caught per row and do not abort the
		// batch.
		db.beginTransaction();
		try {
		for (ContentValues cv : values) {
            DataEncryptUtils.dynamicEncodeContentValues(uri,cv);
			rowId = -1;
            if(sqlReplace){
                rowId = db.replace(tableName, null, cv);
            }else{
                try {
                    rowId = db.insertOrThrow(tableName, null, cv);
                } catch (SQLiteConstraintException e) {
                    if(IMChannel.DEBUG)
                        e.printStackTrace();
                }
            }
			// Only rows with a positive id are counted and notified, so the count can be lower
			// than values.length.
			if (rowId > 0)  {
                if(resolver != null)
                   resolver.notifyChange(ContentUris.withAppendedId(contentUri, rowId), null);
				count++;
			}
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
		return count;
	}

	/**
	 * Static nested class that reads the static DAO list, so initProvider must have filled it
	 * before any database is opened.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		private DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)  {
			WxLog.d(TAG, "oncreate");
			// Runs for every DAO, ID DAOs included; onUpgrade also calls it after altering, so it
			// runs against existing databases too.
			for(ProviderConstract.ConstractDao dao:sConstractDaoList){
				dao.createTable(db);  
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			WxLog.d(TAG, "onUpgrade");
			if(db == null)
				return;
			// add columns missing from existing tables, then create any missing tables
			for(ProviderConstract.ConstractDao dao:sConstractDaoList){
				// Columns are compared only for table DAOs.
				if(!dao.isIDDao()){
				  List<String> list = compareResult(db,dao.getTableName(),dao.getDBSQL());
				  alterTable(db,dao.getTableName(),list);
				}
			}
			onCreate(db);
		}

		@SuppressLint("Override")
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			WxLog.d(TAG, "onDowngrade");
			// A downgrade takes the same path as an upgrade: columns are only added, never
			// dropped.
			onUpgrade( db,  oldVersion,  newVersion);
		}
		
		/**
		 * Each item is a full column definition, so " age INTEGER" produces "ALTER TABLE T ADD
		 * age INTEGER".
		 */
		private void alterTable(SQLiteDatabase db,String tableName,List<String> list){
			if(db == null || TextUtils.isEmpty(tableName) )
				return;
			if(list != null && list.size() >0){
				for(String item:list){
					db.execSQL("ALTER TABLE "+tableName+" ADD "+item);
				}
			}
		}
		// returns the column definitions from the create statement that the existing table lacks
		private List<String> compareResult(SQLiteDatabase db,String tableName,String columnNames){
			// Null means nothing is altered; a missing table makes rawQuery throw, which also
			// yields null, and onCreate later creates it.
			if(TextUtils.isEmpty(tableName) || TextUtils.isEmpty(columnNames))
				return null;
			if(db == null ||db.isOpen()==false)
				return null;
			// Filtering on _id=0 reads the table's column names without needing any rows.
			String sql = "select * from "
					+tableName
					+ " where "
					+ ("_id" + "=0");
			Cursor c=null;
			try {
				c=	db.rawQuery(sql, null);
				
			} catch (SQLiteException e) {
				if(c!=null){
					c.close();
					c=null;
				}
			}
			if(c==null)
				return null;
			String[] dbColumns = c.getColumnNames();
			// The creation SQL is split on commas. Text up to the first "(" is cut from the first
			// item and text from the first ")" is cut from the last. "CREATE TABLE T (_id INTEGER
			// primary key, name TEXT, age INTEGER)" yields "_id INTEGER primary key", " name TEXT"
			// and " age INTEGER".
			String[] systemColumns = columnNames.split(",");
			String temp1 = systemColumns[0];
			if(!TextUtils.isEmpty(temp1)){
				int index = temp1.indexOf("(");
				if(index != -1 && index+1 < temp1.length())
				  systemColumns[0] = temp1.substring(index+1);
			}
			String temp2 = systemColumns[systemColumns.length-1];
			if(!TextUtils.isEmpty(temp2)){
				int index = temp2.indexOf(")");
				if(index != -1)
				    systemColumns[systemColumns.length-1] = temp2.substring(0,index);
			}
			List<String> diffrent = new ArrayList<String>();
			for(String item:systemColumns){
				String itemTemp = item.trim();
				// The loop stops at the first item containing "CONSTRAINT ", so that item and
				// every one after it are never compared or added.
				if(item.contains("CONSTRAINT "))
				   break;
				// Only the first word is the column name; with existing columns _id and name, the
				// example above returns [" age INTEGER"].
				int index = itemTemp.indexOf(' ');
				if(index != -1)
				   itemTemp = itemTemp.substring(0, index);
				boolean find = false;
				for(String dbItem:dbColumns){
					if(itemTemp.equals(dbItem.trim())){
						find = true;
						break;
					}
				}
				if(find == false){
					diffrent.add(item);
				}
			}
			c.close();
			return diffrent;
		}
	}

	@SuppressLint("Override")
	@Override
	public void shutdown() {
		// Closes each cached helper; entries stay in the map afterwards.
		Iterator<Map.Entry<String, SQLiteOpenHelper>> it = mOpenHelpers.entrySet().iterator();
		while(it.hasNext()) {
		  SQLiteOpenHelper value = it.next().getValue();
		  if(value != null)
			  value.close();
		}
	}
}
