/*
 * Adds the audio length, file size and MIME type to a message.
 */
package com.alibaba.mobileim.channel.message;

/**
 * 语音消息
 */
public interface IAudioMsg extends IMsg {

    /**
     * 返回语音时长
     */
    int getPlayTime();

    /**
     * 返回语音文件大小
     */
    int getFileSize();

    String getMimeType();
}
