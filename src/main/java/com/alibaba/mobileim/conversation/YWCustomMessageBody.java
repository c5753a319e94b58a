/*
 * Adds to YWMessageBody a transparent flag that only subclasses can set, because the field is
 * protected and has no setter; it starts at 0.
 */
package com.alibaba.mobileim.conversation;

/**
 * Body of a custom message; a transparent flag of 1 marks a message that is passed through
 * without being shown.
 */
public class YWCustomMessageBody extends YWMessageBody {

    private static final long serialVersionUID = 1L;

    protected int mTransparentFlag;

    public int getTransparentFlag() {
        return mTransparentFlag;
    }
}
