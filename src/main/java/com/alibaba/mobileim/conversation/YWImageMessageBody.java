package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

/**
 * Width and height are the original image size, not the preview size.
 */
public abstract class YWImageMessageBody extends YWFileMessageBody {

    private static final long serialVersionUID = 1L;


    /*
     * 获得原始图片宽度
     */
    abstract public int getWidth();

    /*
     * 获得原始图片高度
     */
    abstract public int getHeight();

    /*
     * 获取原始图片的访问地址
     */
    abstract public String getOriContent();
    
    /**
     * Redeclared abstract so every image body must supply its own content.
     */
    @Override
    abstract public String getContent();

    /**
     * The original picture's address, or the preview's for any other resolution.
     */
    public String getContent(YWEnum.ShowImageResolutionType type) {
        return type == YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE ? getOriContent() : getContent();
    }
}
