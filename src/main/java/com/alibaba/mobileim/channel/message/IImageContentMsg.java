/*
 * Adds the preview URL, file size, width, height and MD5 of an image to a message.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Image message identified by the MD5 of its image.
 */
public interface IImageContentMsg extends IMsg {

    String getImagePreUrl();

    int getFileSize();

    int getWidth();

    int getHeight();

    String getMd5();
}
