/*
 * The same pack and unpack contract as ItfPacker, with a String in place of a byte array.
 */
package com.alibaba.mobileim.channel.itf;

/**
 * A body carried as JSON text.
 */
public interface JsonPacker {

    String packData();

    /**
     * Returns 0 on success, otherwise an error code.
     */
    int unpackData(String data);
}
