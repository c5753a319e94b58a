/*
 * Holds one lazily created, process-wide handler. showNotification picks the intent to open (the
 * kit's notification intent, else the tribe or single chat, else an empty intent), wraps it in a
 * PendingIntent and posts one notification under a fixed id, so each new message replaces the
 * previous notification. The receiver id and the show flag are set from outside and read only when
 * a message arrives. recycle cancels that notification and drops the instance, so the next
 * getInstance starts with the flag on and no receiver.
 */
package com.alibaba.mobileim.kit.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWAccountType;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.utility.IMUtil;

import java.util.List;

/**
 * Shows the notification for a pushed message of the logged-in account: one notification that
 * tells the latest message and opens its chat (or the kit's notification intent when one is set).
 */
public class IMPushNotificationHandler {

    /**
     * One fixed id shared by notify and cancel; reusing it is what lets a single notification
     * stand for all messages.
     */
    private static final int NOTIFICATION_ID = 0x7f0a0001;
    private static IMPushNotificationHandler sInstance;

    private String mMsgReceiverId;
    /**
     * On by default; while false every pushed message is ignored.
     */
    private boolean mNeedShowNotification = true;

    public static synchronized IMPushNotificationHandler getInstance() {
        if (sInstance == null) {
            sInstance = new IMPushNotificationHandler();
        }
        return sInstance;
    }

    /**
     * Removes the notification and forgets the receiver, as on logout.
     */
    public static synchronized void recycle() {
        if (sInstance != null) {
            sInstance.syncCancelNotification();
            sInstance = null;
        }
    }

    /**
     * Long id of the account the notifications are for.
     */
    public void setMsgReceiverId(String msgReceiverId) {
        mMsgReceiverId = msgReceiverId;
    }

    /**
     * False while the conversation of the pushed message is the one on screen.
     */
    public void setNeedShowNotification(boolean needShowNotification) {
        mNeedShowNotification = needShowNotification;
    }

    /**
     * One notification stands for all pushed messages, so the conversation list is not needed.
     */
    public void showNotification(YWMessage message, YWConversation conversation, List<YWConversation> conversationList,
                                 YWConversationType type, YWAccountType accountType) {
        if (!mNeedShowNotification || message == null) {
            return;
        }
        Context context = YWChannel.getApplication();
        YWIMKit kit = YWAPI.getIMKitInstance(accountType);
        // A notification intent set on the kit wins over the chat of the message; with no kit
        // there is no chat intent at all.
        Intent intent = kit == null ? null : kit.getNotificationIntent();
        if (intent == null && kit != null) {
            if (type == YWConversationType.Tribe && conversation != null) {
                // The first "tribe" is removed from the conversation id, e.g. "tribe12345" becomes
                // "12345", which is parsed as a long; an id that is not all digits afterwards gets
                // no chat intent.
                String tribeId = conversation.getConversationId().replaceFirst("tribe", "");
                intent = TextUtils.isDigitsOnly(tribeId) ? kit.getTribeChattingActivityIntent(Long.parseLong(tribeId)) : null;
            } else {
                intent = kit.getChattingActivityIntent(message.getAuthorUserId());
            }
        }
        if (intent == null) {
            // Falls back to an empty intent, so a notification is still posted when no chat can be
            // chosen.
            intent = new Intent();
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras with this intent's, so a tap opens the latest message's target.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The author's name, or their user id when the name is empty, prefixes the content as
        // "author: content" in both the text and the ticker.
        String author = TextUtils.isEmpty(message.getAuthorUserName()) ? message.getAuthorUserId() : message.getAuthorUserName();
        String content = IMUtil.getContent(message, mMsgReceiverId, type);
        // The title is the app's label.
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(kit == null ? context.getApplicationInfo().icon : kit.getResId())
                .setContentTitle(title)
                .setContentText(author + ": " + content)
                .setTicker(author + ": " + content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .getNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void syncCancelNotification() {
        // Cancels by the same fixed id; cancelling when nothing is shown has no effect.
        NotificationManager manager = (NotificationManager) YWChannel.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
