/*
 * Plain serializable holder of content and summary, both settable here. The extra data has no
 * setter in this class and stays null unless a subclass assigns mExtraData.
 */
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

/**
 * Content of a message as shown to the app: the content itself and a one-line summary.
 */
public class YWMessageBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mContent;
    private String mSummary;
    // Set by subclasses that carry data besides the content.
    protected Object mExtraData;

    public YWMessageBody() {
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public Object getExtraData() {
        return mExtraData;
    }
}
