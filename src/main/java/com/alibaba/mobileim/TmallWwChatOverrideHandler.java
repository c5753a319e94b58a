/*
 * Calls the package-private TbWwChatOverrideHandler.handle with "sellerNick", so both handlers
 * share one link test and differ only in the parameter they read.
 */
package com.alibaba.mobileim;

/**
 * Recognises the other shop site's web link that opens a chat with a seller: the same form as
 * TbWwChatOverrideHandler's links, with the seller in the "sellerNick" parameter.
 */
public class TmallWwChatOverrideHandler {

    /**
     * The seller's user id of a chat link, or null when url is no chat link.
     */
    public String handle(String url) {
        return TbWwChatOverrideHandler.handle(url, "sellerNick");
    }
}
