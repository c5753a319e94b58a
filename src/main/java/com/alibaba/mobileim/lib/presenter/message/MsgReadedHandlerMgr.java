/*
 * Reports this account's read position to the server and applies read times received from it, all
 * through the Account it was built with. The only state is the list of read times kept from login:
 * reInit empties it, onReadTimesRsp adds to it, and onFinishPushOfflineMsg drains it into the
 * conversation manager, so the calls are expected in the order login, response, end of offline
 * push. Every access to that list holds its lock.
 */
package com.alibaba.mobileim.lib.presenter.message;

import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IMessgaeReadedCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.message.ReadTimeItem;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.model.conversation.ConversationConstPrefix;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationIdFetcher;
import com.alibaba.mobileim.lib.presenter.conversation.IConversationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends read times of conversations to the server and applies the read times other devices
 * reported. The read times that come at login arrive before the offline messages, so they are kept
 * and applied again once the offline messages are in: those messages must not stay unread when
 * they were read elsewhere. A live P2P read notice is the peer's: it has read this account's
 * messages up to the notice's time.
 */
public class MsgReadedHandlerMgr implements IMessgaeReadedCallback, IMsgReadedHandlerItf {

    private Account mAccount;
    /**
     * Read times from login responses, held until the offline push ends; guarded by its own
     * monitor.
     */
    private final List<ReadTimeItem> mLoginReadTimes = new ArrayList<ReadTimeItem>();

    public MsgReadedHandlerMgr(Account account) {
        mAccount = account;
    }

    /**
     * Called on each login success; read times of an earlier login are dropped.
     */
    public void reInit() {
        synchronized (mLoginReadTimes) {
            mLoginReadTimes.clear();
        }
    }

    @Override
    public void sendReadTime(YWConversation conversation) {
        if (conversation == null) {
            return;
        }
        YWConversationType type = conversation.getConversationType();
        // The latest time is a long cut to int, so only its low 32 bits are sent.
        int timeStamp = (int) conversation.getLatestTime();
        if (type == YWConversationType.P2P || type == YWConversationType.SHOP) {
            SocketChannel.getInstance().readP2PMessage(mAccount.getWXContext(), null,
                    conversation.getConversationId(), timeStamp, 10);
        } else if (type == YWConversationType.Tribe) {
            // The tribe number is what remains after the first match of the tribe prefix is
            // removed; replaceFirst reads that prefix as a regular expression.
            String tribeId = conversation.getConversationId().replaceFirst(ConversationConstPrefix.TRIBE_CHATTING_ID, "");
            try {
                SocketChannel.getInstance().readTribeMessage(mAccount.getWXContext(), null,
                        Long.parseLong(tribeId), timeStamp, 10);
            } catch (NumberFormatException e) {
                // not a tribe id, nothing to confirm
            }
        }
    }

    /**
     * A P2P notice goes to its conversation, whose sent messages it makes read; a tribe notice is a
     * read on this account's other device, which the conversation manager applies.
     */
    @Override
    public void onReadTimesNotify(ReadTimeItem item) {
        // Tribe notices are dropped here; only P2P notices go on to a conversation.
        if (item == null || item.isTribe()) {
            return;
        }
        YWConversation conversation = mAccount.getConversationManager()
                .getConversation(ConversationIdFetcher.fetchConversationId(item.getContact()));
        // A contact with no conversation, or one whose conversation is not a Conversation, is
        // ignored.
        if (conversation instanceof Conversation) {
            ((Conversation) conversation).onPeerReadTime(item.getTimeStamp());
        }
    }

    @Override
    public void onReadTimesRsp(List<ReadTimeItem> items, int ec) {
        // A nonzero error code or a null list adds nothing; successive responses accumulate until
        // reInit or the end of the offline push.
        if (ec != 0 || items == null) {
            return;
        }
        synchronized (mLoginReadTimes) {
            mLoginReadTimes.addAll(items);
        }
    }

    @Override
    public void onFinishPushOfflineMsg() {
        List<ReadTimeItem> items;
        synchronized (mLoginReadTimes) {
            // Copying and clearing under the lock lets the callbacks run without holding it, and a
            // second end of push applies none of the earlier items again.
            items = new ArrayList<ReadTimeItem>(mLoginReadTimes);
            mLoginReadTimes.clear();
        }
        IConversationManager manager = mAccount.getConversationManager();
        ArrayList<ReadTimeItem> p2pItems = new ArrayList<ReadTimeItem>();
        for (ReadTimeItem item : items) {
            if (item.isTribe()) {
                // Tribe items need the manager to be an ITribeMessageCallback, and their contact
                // must parse as a long tribe id, or they are skipped.
                if (manager instanceof ITribeMessageCallback) {
                    try {
                        ((ITribeMessageCallback) manager).onTribeReadTime(Long.parseLong(item.getContact()), item.getTimeStamp());
                    } catch (NumberFormatException e) {
                        // not a tribe id, skip it
                    }
                }
            } else {
                p2pItems.add(item);
            }
        }
        // All P2P items go over in one call, even when the list is empty.
        if (manager instanceof IP2PMessageCallback) {
            ((IP2PMessageCallback) manager).onReadTimes(p2pItems, false);
        }
    }
}
