/*
 * Downloads a file into a target directory and name, either for a chat message or for a bare URL.
 * The message overload runs the HTTP GET synchronously on the calling thread and mirrors progress
 * into the message. It then writes the bytes through WXFileTools and stores the message's new
 * download and read state in the messages table, keyed by message ID, sender and conversation. The
 * URL overload only fetches and writes, on a pool thread, and touches no message or database
 * state. Both overloads report argument problems to the callback with code 6 and a null body with
 * code 8.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.conversation.YWFileManager;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.presenter.account.Account;

public class YWFileManagerImpl extends YWFileManager {

    /**
     * Account whose local ID selects the per-user messages database. It must be set through
     * setCurrentAccount before the message overload reaches a database update, since getLid() is
     * called on it there.
     */
    private Account mWxAccount;

    public void setCurrentAccount(Account account) {
        this.mWxAccount = account;
    }

    @Override
    public void downloadFile(YWMessage message, final String targetFilePath, final String taregetFileName, final IWxCallback callback) {
        // A null message, an empty path or an empty name skips all work and only reports code 6 in
        // the else branch.
        if (message != null && !TextUtils.isEmpty(targetFilePath) && !TextUtils.isEmpty(taregetFileName)) {
            final Message msg = (Message) message;
            // Progress restarts at 0, so a message downloaded before does not keep its older
            // progress value during this attempt.
            msg.setDownloadProgress(0);

            String url = "";
            // Sub type 1 downloads from the preview URL; every other sub type takes the URL from
            // the message content.
            if (msg.getSubType() == 1) {
                url = msg.getImagePreUrl();
            } else {
                url = msg.getContent();
            }

            if (TextUtils.isEmpty(url)) {
                if (callback != null) {
                    callback.onError(0, "文件地址为空");
                }
                return;
            }

            // Blocks the caller until the GET ends. The wrapper copies each progress value into
            // the message before forwarding it, and passes every channel error on as code 1 with
            // the channel's text.
            byte[] data = HttpChannel.getInstance().syncGetRequest(url, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    msg.setDownloadProgress(progress);
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                }

                @Override
                public void onError(int errCode, String description) {
                    if (callback != null) {
                        callback.onError(1, description);
                    }
                }
            });

            if (data != null) {
                WXFileTools.writeFile(targetFilePath, taregetFileName, data);
                msg.setHasDownload(YWMessageType.DownloadState.success);
                // Messages of sub type 2 keep their read state after a download; all others are
                // marked read.
                if (msg.getSubType() != 2) {
                    msg.setHasRead(YWMessageType.ReadState.read);
                }
                // Persists all of the message's content values, so download state and read state
                // land in one update.
                DataBaseUtils.updateValue(IMChannel.getApplication(), Constract.Messages.CONTENT_URI, mWxAccount.getLid(), "messageId=? and sendId=? and conversationId=?",
                        new String[]{String.valueOf(msg.getMsgId()), msg.getAuthorId(), msg.getConversationId()}, msg.getContentValues());
                // 100 is set only after the file is written and the row updated.
                msg.setDownloadProgress(100);
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                // A null body marks the download failed and persists that before code 8 is
                // reported.
                msg.setHasDownload(YWMessageType.DownloadState.fail);
                DataBaseUtils.updateValue(IMChannel.getApplication(), Constract.Messages.CONTENT_URI, mWxAccount.getLid(), "messageId=? and sendId=? and conversationId=?",
                        new String[]{String.valueOf(msg.getMsgId()), msg.getAuthorId(), msg.getConversationId()}, msg.getContentValues());
                if (callback != null) {
                    callback.onError(8, "下载文件失败");
                }
            }
        } else {
            if (callback != null) {
                callback.onError(6, "message 或者 targetFilePath 或者 taregetFileName 为空");
            }
        }
    }

    @Override
    public void downloadFile(final String url, final String targetFilePath, final String taregetFileName, final IWxCallback callback) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(targetFilePath) || TextUtils.isEmpty(taregetFileName)) {
            if (callback != null) {
                callback.onError(6, "url 或者 targetFilePath 或者 taregetFileName 为空");
            }
            return;
        }

        // Runs on the shared pool so this overload returns at once; the callback fires from the
        // pool thread.
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                // The caller's callback goes straight to the HTTP channel, so channel progress and
                // errors reach it unchanged; a null body is then reported separately as code 8.
                byte[] data = HttpChannel.getInstance().syncGetRequest(url, callback);
                if (data != null) {
                    WXFileTools.writeFile(targetFilePath, taregetFileName, data);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(8, "下载文件失败");
                    }
                }
            }
        });
    }

}
