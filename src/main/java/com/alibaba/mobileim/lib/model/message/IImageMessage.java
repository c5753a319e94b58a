/*
 * Contract for image messages: the original image size, plus reading and setting download progress
 * and download state.
 */
package com.alibaba.mobileim.lib.model.message;

import android.graphics.Rect;

import com.alibaba.mobileim.conversation.YWMessageType;

public interface IImageMessage {

    /**
     * Original image size: right is the width and bottom the height.
     */
    Rect getOriImageSize();

    int getDownloadProgress();

    void setDownloadProgress(int progress);

    void setHasDownload(YWMessageType.DownloadState state);
}
