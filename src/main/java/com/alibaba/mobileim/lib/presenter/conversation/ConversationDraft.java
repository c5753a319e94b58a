/*
 * A mutable pair of draft text and its time. Conversation stores the text under its draft key and
 * the time under that key plus _time, and reads an empty text as no draft.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

/**
 * The unsent text of a conversation and when it was last changed (server time, ms).
 */
public class ConversationDraft {

    private String content;
    private long time;

    public ConversationDraft(String content, long time) {
        this.content = content;
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
