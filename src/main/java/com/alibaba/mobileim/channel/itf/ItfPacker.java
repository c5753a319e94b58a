/*
 * Contract for binary protocol bodies: packData produces the bytes to send, and unpackData fills
 * the object from received bytes.
 */
package com.alibaba.mobileim.channel.itf;

/**
 * A protocol body that turns itself into bytes and back.
 */
public interface ItfPacker {

    byte[] packData();

    /**
     * Returns PackData.PACK_RIGHT (0) on success, otherwise an error code.
     */
    int unpackData(byte[] data);
}
