package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationCreater;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationUpdateModel;
import com.alibaba.mobileim.lib.model.conversation.ConversationConstPrefix;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.utility.AccountInfoTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Conversation service of a YWAccount. It forwards to the conversation manager of the current
 * Account. Listeners are kept here as well, so the ones added before login, or before another
 * login, are attached to each new Account; clearListener detaches them from the Account that is
 * left at logout and keeps them for the next login.
 */
public class YWConversationManagerImpl implements YWConversationManager, IYWConversationService {

    private Account mWxAccount;
    private Set<IYWPushListener> mPushListeners = new CopyOnWriteArraySet<IYWPushListener>();
    private Set<IYWP2PPushListener> mP2PPushListeners = new CopyOnWriteArraySet<IYWP2PPushListener>();
    private Set<IYWTribePushListener> mTribePushListeners = new CopyOnWriteArraySet<IYWTribePushListener>();
    private Set<IYWConversationListener> mConversationListeners = new CopyOnWriteArraySet<IYWConversationListener>();
    private Set<IYWConversationUnreadChangeListener> mUnreadChangeListeners = new CopyOnWriteArraySet<IYWConversationUnreadChangeListener>();

    private YWConversationCreater mConversationCreater = new YWConversationCreater() {

        @Override
        public YWConversation createConversationIfNotExist(String userId) {
            IConversationManager manager = getManager();
            if (manager == null) {
                return null;
            }
            return manager.createTempConversation(mWxAccount.getPrefix() + userId, YWConversationType.P2P.getValue());
        }

        @Override
        public YWConversation createTribeConversation(long tribeCode) {
            IConversationManager manager = getManager();
            if (manager == null) {
                return null;
            }
            return manager.createTempConversation(ConversationConstPrefix.TRIBE_CHATTING_ID + tribeCode,
                    YWConversationType.Tribe.getValue());
        }

        /**
         * The contact's app key gives the prefix of its id.
         */
        @Override
        public YWConversation createConversationIfNotExist(IYWContact contact) {
            IConversationManager manager = getManager();
            if (manager == null || contact == null) {
                return null;
            }
            return manager.createTempConversation(AccountInfoTools.getPrefix(contact.getAppKey()) + contact.getUserId(),
                    YWConversationType.P2P.getValue());
        }

        @Override
        public YWConversation createConversation(EServiceContact eServiceContact) {
            if (eServiceContact == null) {
                return null;
            }
            return createConversationIfNotExist(eServiceContact.userId);
        }
    };

    public YWConversationManagerImpl() {
    }

    private IConversationManager getManager() {
        Account account = mWxAccount;
        return account == null ? null : account.getConversationManager();
    }

    public void setCurrentAccount(Account account) {
        if (account == mWxAccount) {
            return;
        }
        clearListener();
        mWxAccount = account;
        IConversationManager manager = getManager();
        if (manager == null) {
            return;
        }
        for (IYWPushListener listener : mPushListeners) {
            manager.addConversationListener(listener);
        }
        for (IYWP2PPushListener listener : mP2PPushListeners) {
            manager.addP2PPushListener(listener);
        }
        for (IYWTribePushListener listener : mTribePushListeners) {
            manager.addTribePushListener(listener);
        }
        for (IYWConversationListener listener : mConversationListeners) {
            manager.addListener(listener);
        }
        for (IYWConversationUnreadChangeListener listener : mUnreadChangeListeners) {
            manager.addTotalUnreadChangeListener(listener);
        }
    }

    public void clearListener() {
        IConversationManager manager = getManager();
        if (manager != null) {
            for (IYWPushListener listener : mPushListeners) {
                manager.removeConversationListener(listener);
            }
            for (IYWP2PPushListener listener : mP2PPushListeners) {
                manager.removeP2PPushListener(listener);
            }
            for (IYWTribePushListener listener : mTribePushListeners) {
                manager.removeTribePushListener(listener);
            }
            for (IYWConversationListener listener : mConversationListeners) {
                manager.removeListener(listener);
            }
            for (IYWConversationUnreadChangeListener listener : mUnreadChangeListeners) {
                manager.removeTotalUnreadChangeListener(listener);
            }
        }
        mWxAccount = null;
    }

    @Override
    public void addPushListener(IYWPushListener messageListener) {
        if (messageListener == null) {
            return;
        }
        mPushListeners.add(messageListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.addConversationListener(messageListener);
        }
    }

    @Override
    public void removePushListener(IYWPushListener messageListener) {
        mPushListeners.remove(messageListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeConversationListener(messageListener);
        }
    }

    @Override
    public void addP2PPushListener(IYWP2PPushListener messageListener) {
        if (messageListener == null) {
            return;
        }
        mP2PPushListeners.add(messageListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.addP2PPushListener(messageListener);
        }
    }

    @Override
    public void removeP2PPushListener(IYWP2PPushListener messageListener) {
        mP2PPushListeners.remove(messageListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeP2PPushListener(messageListener);
        }
    }

    @Override
    public void addTribePushListener(IYWTribePushListener messageListener) {
        if (messageListener == null) {
            return;
        }
        mTribePushListeners.add(messageListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.addTribePushListener(messageListener);
        }
    }

    @Override
    public void removeTribePushListener(IYWTribePushListener messageListener) {
        mTribePushListeners.remove(messageListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeTribePushListener(messageListener);
        }
    }

    @Override
    public List<YWConversation> getConversationList() {
        IConversationManager manager = getManager();
        if (manager == null) {
            return new ArrayList<YWConversation>();
        }
        return manager.getConversationList();
    }

    @Override
    public void getRecentConversations(int count, boolean includeMMessage, boolean includeTribeSystemMessage,
                                       IWxCallback callback) {
        IConversationManager manager = getManager();
        if (manager == null) {
            if (callback != null) {
                callback.onError(2, "not logged in");
            }
            return;
        }
        manager.getRecentConversations(count, includeMMessage, includeTribeSystemMessage, callback);
    }

    @Override
    public void updateConversationPositionInCvsList(YWConversation conversation) {
        if (conversation instanceof Conversation && ((Conversation) conversation).mConversationListListener != null) {
            ((Conversation) conversation).mConversationListListener.onSelfAdded((Conversation) conversation);
        }
    }

    @Override
    public void deleteConversation(YWConversation conversation) {
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeConversation(conversation);
        }
    }

    @Override
    public void deleteAllConversation() {
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeAllConversation();
        }
    }

    @Override
    public int getAllUnreadCount() {
        IConversationManager manager = getManager();
        return manager == null ? 0 : manager.getTotalUnreadMsgCount();
    }

    @Override
    public void addConversationListener(IYWConversationListener conversationListener) {
        if (conversationListener == null) {
            return;
        }
        mConversationListeners.add(conversationListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.addListener(conversationListener);
        }
    }

    @Override
    public void removeConversationListener(IYWConversationListener conversationListener) {
        mConversationListeners.remove(conversationListener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeListener(conversationListener);
        }
    }

    @Override
    @Deprecated
    public YWConversation getConversation(String userId) {
        return getConversationByUserId(userId);
    }

    @Override
    public YWConversation getConversationByUserId(String userId) {
        IConversationManager manager = getManager();
        if (manager == null) {
            return null;
        }
        return manager.getConversation(mWxAccount.getPrefix() + userId);
    }

    @Override
    @Deprecated
    public YWConversation getConversation(long tribeId) {
        return getTribeConversation(tribeId);
    }

    @Override
    public YWConversation getTribeConversation(long tribeId) {
        IConversationManager manager = getManager();
        if (manager == null) {
            return null;
        }
        return manager.getConversation(ConversationConstPrefix.TRIBE_CHATTING_ID + tribeId);
    }

    @Override
    @Deprecated
    public YWConversation getConversationById(String conversationId) {
        return getConversationByConversationId(conversationId);
    }

    @Override
    public YWConversation getConversationByConversationId(String conversationId) {
        IConversationManager manager = getManager();
        if (manager == null) {
            return null;
        }
        return manager.getConversation(conversationId);
    }

    @Override
    public YWConversation getConversation(EServiceContact contact) {
        if (contact == null) {
            return null;
        }
        return getConversationByUserId(contact.userId);
    }

    /**
     * Takes the id with or without its "custom" prefix.
     */
    @Override
    public YWConversation getCustomConversation(String conversationId) {
        IConversationManager manager = getManager();
        if (manager == null || conversationId == null) {
            return null;
        }
        YWConversation conversation = manager.getConversation(conversationId);
        if (conversation == null && !conversationId.startsWith(ConversationConstPrefix.CUSTOM_CONVERSATION)) {
            conversation = manager.getConversation(ConversationConstPrefix.CUSTOM_CONVERSATION + conversationId);
        }
        return conversation;
    }

    @Override
    public YWConversationCreater getConversationCreater() {
        return mConversationCreater;
    }

    @Override
    public void setTopConversation(YWConversation conversation) {
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.setTop(conversation, true, null);
        }
    }

    @Override
    public void removeTopConversation(YWConversation conversation) {
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.setTop(conversation, false, null);
        }
    }

    @Override
    public void markAllReaded() {
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.markAllReaded();
        }
    }

    @Override
    public void markReaded(YWConversation conversation) {
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.markAllRead(conversation);
        }
    }

    @Override
    public boolean updateOrCreateCustomConversation(YWCustomConversationUpdateModel model) {
        IConversationManager manager = getManager();
        return manager != null && manager.updateCustomConversation(model);
    }

    @Override
    public void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener) {
        if (listener == null) {
            return;
        }
        mUnreadChangeListeners.add(listener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.addTotalUnreadChangeListener(listener);
        }
    }

    @Override
    public void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener) {
        mUnreadChangeListeners.remove(listener);
        IConversationManager manager = getManager();
        if (manager != null) {
            manager.removeTotalUnreadChangeListener(listener);
        }
    }

    /**
     * Fetches the latest messages of the recent conversations from the server.
     */
    @Override
    public void syncRecentConversations(IWxCallback callback) {
        IConversationManager manager = getManager();
        if (manager == null) {
            if (callback != null) {
                callback.onError(2, "not logged in");
            }
            return;
        }
        manager.getLatestConversationMessages(callback);
    }
}
