/*
 * Declares what an image message adds to the base message contract: a local preview path that may
 * be null, file size, width and height, content and MIME type.
 */
package com.alibaba.mobileim.channel.message;

/**
 * 图片消息
 *
 */
public interface IImageMsg extends IMsg {

    /**
     * 返回本地图片路径,可能为null
     *
     * @return
     */
    public String getImagePreUrl();


    /**
     * 返回图片大小
     *
     * @return
     */
    public int getFileSize();

    /**
     * 返回图片宽度
     *
     * @return
     */
    public int getWidth();


    /**
     * 返回图片高度
     *
     * @return
     */
    public int getHeight();

    @Override
    public String getContent();

    public String getMimeType();
}
