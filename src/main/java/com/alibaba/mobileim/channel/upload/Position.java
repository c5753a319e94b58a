/*
 * A mutable record of one upload's resume point, written by FileChunkUpload and kept by
 * ChunkPosition.
 */
package com.alibaba.mobileim.channel.upload;

/**
 * Resume point of a chunked upload: how far the file at filePath has been sent.
 */
public class Position {

    public int id;
    public String filePath;
    public String fileId;
    /** Bytes of the file already accepted by the server. */
    public long position;
    /** Number of the next block to send. */
    public int blockOrder;

    public Position() {
    }
}
