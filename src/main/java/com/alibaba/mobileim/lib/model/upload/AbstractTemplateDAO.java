/*
 * Generic base for DAOs that map objects of type T to rows behind one content URI, with a user ID
 * passed on every DataBaseUtils call. Subclasses supply fillContentValue for writes and fillObject
 * for reads, and insert, queryOne and queryList call them. update and delete take ready-made
 * values and selections. Each database call is wrapped so its exceptions are logged through WxLog
 * and reported as false or null instead of being thrown.
 */
package com.alibaba.mobileim.lib.model.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTemplateDAO<T> {

	private static final String TAG = AbstractTemplateDAO.class.getSimpleName();

	protected Context context;
	protected Uri uri;
	protected String userId;

	public AbstractTemplateDAO(Context context, Uri uri, String userId) {
		this.context = context;
		this.uri = uri;
		this.userId = userId;
	}

	/**
	 * 将一个对象插入的数据库中的specifedUri
	 * 
	 * @param object
	 * @return
	 */
	public boolean insert(T object) {
		// Conversion runs outside the try block, so an exception thrown by fillContentValue
		// reaches the caller instead of becoming false.
		ContentValues values = fillContentValue(object);
		try {
			DataBaseUtils.insertValue(context, uri, userId, values);
		} catch (Exception e) {

			WxLog.e(TAG, "execute insert error:" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 通过传入的selection 和 selectionArgs，及共同指定的Uri 进行查询
	 * 
	 * @param selection
	 *            sql查询服务
	 * @param selectionArgs
	 *            sql查询条件值
	 * @return 查询到的数据填充到一个T对象并返回，如果未查询到，返回null
	 */
	T queryOne(final String selection, final String[] selectionArgs) {
		Cursor cursor = null;
		T t = null;
		try {
			// Rows are sorted by _id descending, so when several rows match, the one inserted last
			// comes first.
			cursor = DataBaseUtils.doContentResolverQueryWrapper(context, uri,
					userId, null, selection, selectionArgs, "_id desc");
			if (cursor == null)
				return null;
			// The break means only the first row is read. t stays null when there are no rows, and
			// null is also returned if the query or fillObject throws.
			while (cursor.moveToNext()) {
				t = fillObject(cursor);
				break;
			}
		} catch (Exception e) {
			WxLog.e(TAG, "execute queryOne cause error:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return t;
	}

	/**
	 * 通过传入的selection 和 selectionArgs，及共同指定的Uri 进行查询
	 * 
	 * @param selection
	 *            sql查询服务
	 * @param selectionArgs
	 *            sql查询条件值
	 * @return 查询到的数据填充到一个List<T>对象并返回，如果游标为空，返回null
	 */
	public List<T> queryList(final String selection,
			final String[] selectionArgs) {
		Cursor cursor = null;
		List<T> list = null;
		try {
			cursor = DataBaseUtils.doContentResolverQueryWrapper(context, uri,
					userId, null, selection, selectionArgs, "_id desc");
			if (cursor == null)
				return null;
			// The list is created before the loop. An exception part-way through therefore returns
			// the rows read so far, while a failed query returns null. A query with no matches
			// gives an empty list.
			list = new ArrayList<T>();
			while (cursor.moveToNext()) {
				T t = fillObject(cursor);
				list.add(t);
			}
		} catch (Exception e) {
			WxLog.e(TAG, "execute queryList cause error:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 将values中的对应字段的数值更新到数据库中
	 * 
	 * @param uri
	 *            数据库表的uri
	 * @param values
	 *            contentValues转换为一个map对象
	 * @param selection
	 *            更新记录的sql语句
	 * @param selectionArgs
	 *            更新记录的sql条件值
	 */
	protected boolean update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		try {
			// The write targets the field this.uri; the uri parameter appears only in the log
			// message below.
			DataBaseUtils.updateValue(context, this.uri, userId,
					selection, selectionArgs, values);
		} catch (Exception e) {
			WxLog.e(TAG, "execute update cause error uri:"
					+ uri + "---error:" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 删除满足selection 和 selectionArgs 条件的记录
	 * 
	 * @param uri
	 *            数据库的uri
	 * @param selection
	 *            删除的sql语句
	 * @param selectionArgs
	 *            删除的sql条件值
	 */
	protected boolean delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			// Unlike update, this passes the uri argument itself to deleteValue.
			DataBaseUtils.deleteValue(context, uri, userId, selection,
					selectionArgs);
		} catch (Exception e) {
			WxLog.e(TAG, "execute delete cause error uri:"
					+ uri + "---error:" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 抽象方法，由子类自己实现对象和数据库记录的获取和转换
	 * 
	 * @param cursor
	 *            查询返回的游标
	 * @return 将cursor中的记录信息转换成一个item对象
	 */
	public abstract T fillObject(Cursor cursor);

	/**
	 * 
	 * @param t
	 * @return 将对象转换成一个ContentValues对象
	 */
	public abstract ContentValues fillContentValue(T t);

}
