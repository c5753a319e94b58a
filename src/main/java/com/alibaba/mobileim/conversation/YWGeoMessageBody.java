/*
 * Location body that adds only the address text to the base content and summary.
 */
package com.alibaba.mobileim.conversation;

/**
 * Body of a location message.
 */
public abstract class YWGeoMessageBody extends YWMessageBody {

    private static final long serialVersionUID = 1L;

    public abstract String getAddress();
}
