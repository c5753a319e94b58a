/*
 * Stores upload resume positions (file path, file ID, byte position and block order) as rows
 * behind the URI given to the constructor, using the template base for all database access. Rows
 * are written and removed by file ID but looked up by file path.
 */
package com.alibaba.mobileim.lib.model.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.mobileim.channel.upload.Position;

import java.util.List;

public class FileUploadPositionDAO extends AbstractTemplateDAO<Position>
		implements PositionDAO {

	public FileUploadPositionDAO(Context context, Uri uri, String userId) {
		super(context, uri, userId);
	}

	/**
	 * 向数据库插入position
	 * 
	 * @param position
	 * @return true 添加成功,false 添加失败
	 */
	@Override
	public boolean insert(Position position) {
		return super.insert(position);
	}

	/**
	 * 更新position到数据库中
	 * 
	 * @param position
	 */
	@Override
	public boolean update(Position position) {
		String fileId = position.fileId;
		ContentValues values = fillContentValue(position);
		// Every row whose file_id matches is updated, and only the columns that fillContentValue
		// puts are changed.
		String selection = "file_id=?";
		String selectionArgs[] = {fileId};
		
		return super.update(uri, values, selection, selectionArgs);
	}

	/**
	 * 删除一条position
	 * 
	 * @param fileId
	 *            要删除记录的文件ID
	 */
	@Override
	public boolean delete(String fileId) {
		String selection = "file_id=?";
		String selectionArgs[] = { fileId };
		return super.delete(uri, selection, selectionArgs);
	}

	/**
	 * 通过文件路径查询一个file的position
	 * 
	 * @param path
	 *            文件的路径
	 * @return 根据路径查询出来的一个具体的position
	 */
	@Override
	public Position queryByPath(String path) {

		String selection = "path=?";
		String[] selectionArgs = { path };


		// queryOne orders by _id descending, so if several rows share the path, the most recently
		// inserted one is returned. Null means none was found or the query failed.
		Position position = super.queryOne(selection, selectionArgs);

		return position;
	}

	/**
	 * 通过一个sql查询条件和结果从uri查询列表
	 * 
	 * @param selection
	 *            sql查询条件
	 * @param selectionArgs
	 *            sql的条件值
	 * @return 列表结果
	 */
	@Override
	public List<Position> queryList(String selection, String[] selectionArgs) {
		return super.queryList(selection, selectionArgs);
	}

	/**
	 * 从cursor中将获得的属性值设置到一个对象T中。
	 * 
	 * @param cursor
	 *            sql查询的Cursor游标对象，其中的数据用于映射到一个T对象
	 * @return 将cursor对应的属性设置T中
	 */
	@Override
	public Position fillObject(Cursor cursor) {
		Position upload = new Position();

		// Columns are looked up by name on each call. The fields read match the keys written by
		// fillContentValue, plus _id.
		upload.id = cursor.getInt(cursor.getColumnIndex("_id"));
		upload.filePath = cursor.getString(cursor
				.getColumnIndex("path"));
		upload.fileId = cursor.getString(cursor
				.getColumnIndex("file_id"));
		upload.position = cursor.getLong(cursor
				.getColumnIndex("position"));
		upload.blockOrder = cursor.getInt(cursor
				.getColumnIndex("block_order"));

		return upload;
	}

	/**
	 * 将一个对象映射成一个ContentValues
	 * 
	 * @param position
	 * @return 将position转换成一个ContentValues
	 */
	@Override
	public ContentValues fillContentValue(Position position) {
		ContentValues values = new ContentValues();
		Integer blockOrder = position.blockOrder;
		// Null or empty fields are left out rather than stored as null, so an update keeps the old
		// value for them. For example, fileId "f1", position 1024L, blockOrder null and filePath
		// null give {position=1024, file_id=f1}.
		if (blockOrder != null)
			values.put("block_order", blockOrder);
		Long filePosition = position.position;
		if (filePosition != null)
			values.put("position", filePosition);
		String filePath = position.filePath;
		if (filePath != null && !filePath.equalsIgnoreCase(""))
			values.put("path", filePath);
		String fileId = position.fileId;
		if (fileId != null && !fileId.equalsIgnoreCase(""))
			values.put("file_id", fileId);

		return values;
	}

}
