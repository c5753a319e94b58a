/*
 * Mutable holder of one contact's online status: a packer fills it through setOnlineStatus, and
 * readers use the IOnlineContact getter.
 */
package com.alibaba.mobileim.channel.contact;

/**
 * Online state of a contact as parsed by ContactOnlinePacker.
 */
public class OnlineContact implements IOnlineContact {
    private int onlineStatus;

    @Override
    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }
}
