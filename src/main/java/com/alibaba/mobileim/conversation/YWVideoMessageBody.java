/*
 * Adds the frame picture and the video's width and height to the file body's size and download
 * state.
 */
package com.alibaba.mobileim.conversation;

/**
 * Body of a video message; the frame picture is the preview image of the video.
 */
public abstract class YWVideoMessageBody extends YWFileMessageBody {

    private static final long serialVersionUID = 1L;

    public abstract String getFramePic();

    public abstract int getWidth();

    public abstract int getHeight();
}
