package com.alibaba.mobileim.channel.contact;

/**
 * Online state of a contact.
 */
public interface IOnlineContact {

    /**
     * @return 0 online, 1 offline
     */
    int getOnlineStatus();
}
