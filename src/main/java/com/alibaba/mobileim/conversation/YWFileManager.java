/*
 * Two abstract overloads that differ only in the source, a message or a URL, and that report the
 * outcome through the IWxCallback.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

/**
 * Downloads the file of a message, or of a plain address, into targetFilePath/targetFileName.
 */
public abstract class YWFileManager {

    public abstract void downloadFile(YWMessage message, String targetFilePath, String targetFileName, IWxCallback callback);

    public abstract void downloadFile(String url, String targetFilePath, String targetFileName, IWxCallback callback);
}
