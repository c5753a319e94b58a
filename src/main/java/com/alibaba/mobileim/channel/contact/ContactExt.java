/*
 * Holds one ext entry's name, content, action and two ints as mutable fields, each set through its
 * setter with no checks.
 */
package com.alibaba.mobileim.channel.contact;

/**
 * Extra display item of a profile, read from the "ext" array of the profile reply.
 */
public class ContactExt implements IContactExt {
    private String displayName;
    private int type;
    /**
     * index and type are stored as given; this class neither sorts nor validates by them.
     */
    private int index;
    private String displayContent;
    private String action;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
