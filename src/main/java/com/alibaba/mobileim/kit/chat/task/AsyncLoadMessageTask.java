/*
 * A caller claims the message through isMessageInLoading, then runs the task with it.
 * doInBackground picks the url, using the original content for GIFs. If the MD5-named file already
 * exists it marks the body downloaded; otherwise it hands the download to the file manager with
 * this task as the callback. The claim is released in onPostExecute when no download was started,
 * and otherwise in onSuccess or onError, which also set the body's state. Callback progress
 * reaches the UI thread through publishProgress and redraws the adapter only in steps.
 */
package com.alibaba.mobileim.kit.chat.task;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the file of a GIF (sub type 4) or audio (sub type 2) message into the kit's file
 * folder, under the MD5 name of its url, and redraws the chat when it is there.
 */
public class AsyncLoadMessageTask extends AsyncTask<YWMessage, Integer, Void> implements IWxCallback {

    /**
     * Messages claimed and not yet released, matched by the messages' equals and hashCode. Every
     * access locks the set itself.
     */
    private static final Set<YWMessage> inLoadMessages = new HashSet<YWMessage>(8);
    /**
     * A redraw needs progress to rise by more than this many points since the last redraw, or to
     * reach 100.
     */
    private static final int PROGRESS_STEP = 10;

    private ChattingDetailAdapter mAdapter;
    private YWMessage mMessage;
    /**
     * Last progress value that triggered a redraw.
     */
    private int mPreProgress;
    /**
     * Set once the file manager owns the download, so onPostExecute leaves the release to the
     * callbacks.
     */
    private boolean mDownloading;

    public AsyncLoadMessageTask(ChattingDetailAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Checks and claims in one call: false means the caller now loads the message.
     */
    public static boolean isMessageInLoading(YWMessage message) {
        synchronized (inLoadMessages) {
            if (inLoadMessages.contains(message)) {
                return true;
            }
            inLoadMessages.add(message);
            return false;
        }
    }

    @Override
    protected Void doInBackground(YWMessage... params) {
        if (params == null || params.length != 1) {
            return null;
        }
        mMessage = params[0];
        YWMessageBody body = mMessage.getMessageBody();
        String url = body.getContent();
        // Only GIF image bodies use the original content url. Audio and other bodies use
        // getContent.
        if (mMessage.getSubType() == 4 && body instanceof YWImageMessageBody) {
            url = ((YWImageMessageBody) body).getOriContent();
        }
        String md5Name = WXUtil.getMD5FileName(url);
        // A cached file counts as success with no download. The claim is then released in
        // onPostExecute.
        if (new File(StorageConstant.getFilePath(), md5Name).exists()) {
            setDownloadState(YWMessageType.DownloadState.success);
            return null;
        }
        // An invalid url ends the task with the state unchanged. onPostExecute still releases the
        // claim.
        if (!URLUtil.isValidUrl(url)) {
            return null;
        }
        // The download ends through this object's callbacks, off this thread.
        mDownloading = true;
        WXAPI.getInstance().getFileManager().downloadFile(mMessage, StorageConstant.getFilePath(), md5Name, this);
        return null;
    }

    private void setDownloadState(YWMessageType.DownloadState state) {
        // Only file bodies carry a download state. Other bodies are left alone.
        if (mMessage.getMessageBody() instanceof YWFileMessageBody) {
            ((YWFileMessageBody) mMessage.getMessageBody()).setHasDownload(state);
        }
    }

    private void releaseLoading() {
        synchronized (inLoadMessages) {
            inLoadMessages.remove(mMessage);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // With no download started, nothing else would release the claim, so it is released here.
        // The redraw runs either way.
        if (!mDownloading) {
            releaseLoading();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // With mPreProgress at 30, a value of 40 is skipped, while 41 redraws and becomes the new
        // mark. A value of 100 always redraws.
        if (values.length == 1 && (values[0] - mPreProgress > PROGRESS_STEP || values[0] >= 100)) {
            mPreProgress = values[0];
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(Object... result) {
        setDownloadState(YWMessageType.DownloadState.success);
        releaseLoading();
        // Publishing 100 forces one last redraw, so the row shows the new state.
        publishProgress(100);
    }

    @Override
    public void onError(int code, String info) {
        setDownloadState(YWMessageType.DownloadState.fail);
        releaseLoading();
        // A failure also publishes 100, so the failed state is drawn at once.
        publishProgress(100);
    }

    @Override
    public void onProgress(int progress) {
        publishProgress(progress);
    }
}
