/*
 * Extends IContact with profile fields, fetch markers and a settable last profile update time;
 * ConversationManager uses isSeller to open new P2P chats as shop conversations.
 */
package com.alibaba.mobileim.lib.presenter.contact;

/**
 * A contact of the logged-in account, with its profile as kept in the contacts table.
 */
public interface IIMContact extends IContact {

    String getUserName();

    String getUserProfileName();

    String getShopName();

    int getOnlineStatus();

    boolean isBlocked();

    boolean isSeller();

    // true if a profile was found on the server
    boolean isProfileExists();

    // true while the profile of the contact is still to be fetched
    boolean isNeedRequestServer();

    long getLastUpdateProfile();

    void setLastUpdateProfile(long lastUpdateProfile);
}
