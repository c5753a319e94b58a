/*
 * Adds file size, download progress and download state to a message body. The state is a
 * YWMessageType.DownloadState that setHasDownload replaces, for example with success or fail.
 */
package com.alibaba.mobileim.conversation;

/**
 * Body of a message whose content is a file that is downloaded before use.
 */
public abstract class YWFileMessageBody extends YWMessageBody {

    private static final long serialVersionUID = 1L;

    public abstract int getFileSize();

    public abstract YWMessageType.DownloadState getDownloadState();

    public abstract void setHasDownload(YWMessageType.DownloadState state);

    public abstract int getDownloadProgress();
}
