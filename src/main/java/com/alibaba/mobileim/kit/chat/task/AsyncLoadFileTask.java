/*
 * Fetches one url's bytes on a worker thread and stores them in the storage folder under the url's
 * MD5 file name. If that file already exists, the network is skipped. A caller first claims the
 * url through isPathInLoading, then runs the task with that same url. onPostExecute runs on the UI
 * thread: it drops the claim, records success or failure on a file message body and asks the
 * adapter to redraw. The claim set is static and shared by every instance, so the claimed string
 * and the executed url must be the same for the release to find it.
 */
package com.alibaba.mobileim.kit.chat.task;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the file of a message (an audio message) from its url into the kit's file folder,
 * under the MD5 name of the url, sets the message's download state and redraws the chat.
 */
public class AsyncLoadFileTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Urls claimed by isPathInLoading and not yet released. Every access locks the set itself.
     */
    private static final Set<String> inLoadPaths = new HashSet<String>(8);

    private ChattingDetailAdapter mAdapter;
    private Message mMessage;
    private String mUrl;

    public AsyncLoadFileTask(ChattingDetailAdapter adapter, Message message) {
        mAdapter = adapter;
        mMessage = message;
    }

    /**
     * Checks and claims in one call: false means the caller now loads the path.
     */
    public static boolean isPathInLoading(String path) {
        synchronized (inLoadPaths) {
            if (inLoadPaths.contains(path)) {
                return true;
            }
            inLoadPaths.add(path);
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        if (urls == null || urls.length != 1) {
            return false;
        }
        // Kept in a field so onPostExecute can release the claim for this url.
        mUrl = urls[0];
        String md5Name = WXUtil.getMD5FileName(mUrl);
        // A cached file counts as success with no download, so a second task for the same url ends
        // at once.
        if (new File(StorageConstant.getFilePath(), md5Name).exists()) {
            return true;
        }
        if (!URLUtil.isValidUrl(mUrl)) {
            return false;
        }
        byte[] data = HttpChannel.getInstance().downloadFile(mUrl, null);
        // Null or empty data counts as a failed download, and no file is written.
        if (data == null || data.length == 0) {
            return false;
        }
        WXFileTools.writeFile(StorageConstant.getFilePath(), md5Name, data);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        synchronized (inLoadPaths) {
            // The claim is dropped before the state is set and the list redrawn, so a later bind
            // may start a new task for this url.
            inLoadPaths.remove(mUrl);
        }
        // Bodies that are not file bodies keep their state but still trigger the redraw.
        if (mMessage.getMessageBody() instanceof YWFileMessageBody) {
            ((YWFileMessageBody) mMessage.getMessageBody()).setHasDownload(Boolean.TRUE.equals(success)
                    ? YWMessageType.DownloadState.success : YWMessageType.DownloadState.fail);
        }
        mAdapter.notifyDataSetChanged();
    }
}
