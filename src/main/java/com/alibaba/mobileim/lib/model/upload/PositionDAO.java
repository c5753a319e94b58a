/*
 * insert, update and delete each return a boolean; a stored position is looked up by file path but
 * removed by file id.
 */
package com.alibaba.mobileim.lib.model.upload;

import com.alibaba.mobileim.channel.upload.Position;

/**
 * Storage of the break points of chunked uploads.
 */
public interface PositionDAO {

    boolean insert(Position position);

    boolean update(Position position);

    boolean delete(String fileId);

    Position queryByPath(String path);
}
