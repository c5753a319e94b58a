/*
 * Single callback receiving the CommuType of the new network.
 */
package com.alibaba.tcms.network;

/**
 * Told when the active data network type changes.
 */
public interface NetworkChangedListener {

    void changeNetwork(CommuType commuType);
}
