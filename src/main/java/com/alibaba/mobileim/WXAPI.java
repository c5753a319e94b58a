/*
 * One shared instance forwards every query to a core chosen anew on each call: the IMKit core
 * YWAPI reports, or its own idle core when that is null. Nothing is cached, so whatever
 * getIMKitCore returns at that moment is the core used.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactProfileCallback;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWFileManager;
import com.alibaba.mobileim.tribe.IYWTribeService;

import java.util.List;

/**
 * The kit's view of the account in use: the IMKit account logged in now, else the last one made.
 * Before any IMKit exists it answers for an account that is not logged in.
 */
public class WXAPI {

    private static final WXAPI sInstance = new WXAPI();
    /**
     * Built once with the instance and used only while YWAPI reports no IMKit core; nothing here
     * logs it in.
     */
    private final YWIMCore mIdleCore = new YWIMCore();

    public static WXAPI getInstance() {
        return sInstance;
    }

    private YWIMCore getIMCore() {
        YWIMCore imCore = YWAPI.getIMKitCore();
        return imCore != null ? imCore : mIdleCore;
    }

    public String getLoginUserId() {
        return getIMCore().getLoginUserId();
    }

    public String getLongLoginUserId() {
        return getIMCore().getLongLoginUserId();
    }

    public long getServerTime() {
        return getIMCore().getServerTime();
    }

    public boolean isWXAccount() {
        return getIMCore().isWXAccount();
    }

    public YWConversationManager getConversationManager() {
        return getIMCore().getConversationManager();
    }

    public YWFileManager getFileManager() {
        return getIMCore().getFileManager();
    }

    public IYWTribeService getTribeService() {
        return getIMCore().getTribeService();
    }

    public IYWContactProfileCallback getContactProfileCallback() {
        // The contact methods go one level deeper, through the chosen core's contact manager, so
        // they too follow the core in use.
        return getIMCore().getContactManager().getContactProfileCallback();
    }

    public IYWContact getWXIMContact(String userId) {
        return getIMCore().getContactManager().getWXIMContact(userId);
    }

    public void loadContactInfo(List<String> userIds, IWxCallback callback) {
        getIMCore().getContactManager().loadContactInfo(userIds, callback);
    }
}
