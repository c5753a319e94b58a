/*
 * Body of one-to-one conversations, giving the peer as an IYWContact.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

public interface YWP2PConversationBody extends YWConversationBody {

    IYWContact getContact();
}
