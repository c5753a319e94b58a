/*
 * Implements ChunkPosition by passing every call to a FileUploadPositionDAO bound to the
 * WQPosition content URI and the given user. Resume points are fetched by the file's absolute path
 * but updated and deleted by file ID.
 */
package com.alibaba.mobileim.lib.model.upload;

import android.content.Context;

import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.upload.Position;
import com.alibaba.mobileim.lib.model.provider.PositionConstract;

import java.io.File;

/**
 * 基于DataBase实现的断点信息的CURD方法 fetch POST update DELETE
 * 根据文件路径或fileId 对断点信息进行统一的CURD操作
 */
public class UploadDatabasePosition implements ChunkPosition {

	private PositionDAO positionDAO;

	public UploadDatabasePosition(Context context,
			String userId) {

		if (positionDAO == null) {

			positionDAO = new FileUploadPositionDAO(context,
					PositionConstract.WQPosition.CONTENT_URI, userId);
		}

	}

	@Override
	public Position fetchPosition(File localFile) {
		// The lookup finds a row only if its stored path equals this absolute path exactly.
		return positionDAO.queryByPath(localFile.getAbsolutePath());
	}

	@Override
	public boolean updatePosition(Position position) {
		return positionDAO.update(position);
	}

	@Override
	public boolean savePosition(Position position) {
		return positionDAO.insert(position);
	}

	@Override
	public boolean deletePosition(String fileId) {
		return positionDAO.delete(fileId);
	}

}
