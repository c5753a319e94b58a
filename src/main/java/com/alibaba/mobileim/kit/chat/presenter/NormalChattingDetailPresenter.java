/*
 * Holds one conversation and its loaded messages, and drives the list view that the fragment hands
 * in through setListView. Sends and resends go through the conversation with a two-minute timeout.
 * Their outcome, like that of a load, comes back through one callback that redraws the adapter on
 * the UI thread. Until setListView is called, redraws and scrolls do nothing.
 */
package com.alibaba.mobileim.kit.chat.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The logic of one chat screen: the conversation's messages, sending and resending them, and the
 * long-press menu of a message. The list view and its adapter show the messages.
 */
public class NormalChattingDetailPresenter {

    /**
     * 120 * 1000 ms, that is two minutes, passed to every send.
     */
    private static final long SEND_TIMEOUT = 120 * 1000;
    /**
     * Number of messages asked of the loader in one load.
     */
    private static final int PAGE_COUNT = 20;

    private Activity mContext;
    private YWConversation mConversation;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private boolean mShowGoodsBuyButton;
    /**
     * Starts empty so that callers get a list even when the loader returns null.
     */
    private List<YWMessage> mMessages = new ArrayList<YWMessage>();

    public NormalChattingDetailPresenter(Activity context, YWConversation conversation, boolean showGoodsBuyButton) {
        mContext = context;
        mConversation = conversation;
        mShowGoodsBuyButton = showGoodsBuyButton;
    }

    public YWConversation getConversation() {
        return mConversation;
    }

    /**
     * Whether goods cards in the chat offer a buy button.
     */
    public boolean isShowGoodsBuyButton() {
        return mShowGoodsBuyButton;
    }

    /**
     * The list of the conversation's latest messages, which the loader keeps up to date; the
     * loader takes a callback (the cloud loader refuses a load without one) and the list refreshes on it.
     */
    public List<YWMessage> loadMessage() {
        List<YWMessage> messages = mConversation.getMessageLoader().loadMessage(PAGE_COUNT, mRefreshCallback);
        if (messages != null) {
            // A null result keeps the previous list, which on the first call is the empty one.
            mMessages = messages;
        }
        return mMessages;
    }

    public void setListView(ListView listView, BaseAdapter adapter) {
        mListView = listView;
        mAdapter = adapter;
    }

    public void sendMessage(YWMessage message) {
        if (message == null) {
            return;
        }
        mConversation.sendMessage(message, SEND_TIMEOUT, mRefreshCallback);
        // Redraws at once; mRefreshCallback redraws again when the send reports its outcome.
        refresh();
        scollListToPosition();
    }

    /**
     * Sends a message again whose send was cut off (it still shows as sending).
     */
    public void resendMsgInternal(YWMessage message) {
        // Only a Message has its send state set back to init before the send; other YWMessage
        // types are sent as they are.
        if (message instanceof Message) {
            ((Message) message).setHasSend(YWMessageType.SendState.init);
        }
        mConversation.sendMessage(message, SEND_TIMEOUT, mRefreshCallback);
    }

    /**
     * Sends the url of a goods item as a text message.
     */
    public void sendGoodsUrlMessage(String url) {
        sendMessage(YWMessageChannel.createTextMessage(url));
    }

    /**
     * Scrolls the list to its last message.
     */
    public void scollListToPosition() {
        // An empty list is left alone; otherwise the last row is selected, so 25 rows select
        // position 24.
        if (mListView != null && mListView.getCount() > 0) {
            mListView.setSelection(mListView.getCount() - 1);
        }
    }

    /**
     * The menu of a long-pressed message: copy its text (text messages) and delete it.
     */
    public void onItemLongClick(int position, LinearLayout view) {
        // Positions of -1, as indexOf returns for a missing message, or past the end show no menu.
        if (position < 0 || position >= mMessages.size()) {
            return;
        }
        final YWMessage message = mMessages.get(position);
        // Sub type 0 counts as text and gets an extra first item; for other messages item 0 is the
        // only item.
        final boolean isText = message.getSubType() == 0;
        String[] items = isText ? new String[]{"复制", "删除"} : new String[]{"删除"};
        new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which counts from 0: for text, 0 copies and 1 deletes; for other messages, 0
                // deletes.
                if (isText && which == 0) {
                    // android.text.ClipboardManager is the older clipboard API; setText puts the
                    // message content on the clipboard.
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Activity.CLIPBOARD_SERVICE);
                    clipboard.setText(message.getMessageBody().getContent());
                } else {
                    mConversation.getMessageLoader().deleteMessage(message);
                    refresh();
                }
            }
        }).show();
    }

    private void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Success and failure both just redraw; the outcome itself is not reported from here.
     */
    private final IWxCallback mRefreshCallback = new IWxCallback() {
        @Override
        public void onSuccess(Object... result) {
            refreshOnUiThread();
        }

        @Override
        public void onError(int code, String info) {
            refreshOnUiThread();
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    private void refreshOnUiThread() {
        // Loader and send callbacks may arrive on another thread; the adapter is touched only on
        // the UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
}
