/*
 * Persists and looks up resume points of chunked uploads; FileChunkUpload fetches by file, saves
 * the first point, then updates it, and deletes it by id.
 */
package com.alibaba.mobileim.channel.upload;

import java.io.File;

/**
 * Storage for the resume points of chunked uploads, looked up by local file and by file id.
 */
public interface ChunkPosition {

    /**
     * The saved resume point of this file, or null when there is none.
     */
    Position fetchPosition(File localFile);

    boolean savePosition(Position position);

    boolean updatePosition(Position position);

    boolean deletePosition(String fileId);
}
