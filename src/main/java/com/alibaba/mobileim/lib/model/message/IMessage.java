/*
 * Message contract with one member, the text of its time header.
 */
package com.alibaba.mobileim.lib.model.message;

public interface IMessage {

    /**
     * The time header shown above the message, or null when none is shown.
     */
    String getMessageTimeVisable();
}
