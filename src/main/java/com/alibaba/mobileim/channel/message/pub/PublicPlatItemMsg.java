/*
 * Empty concrete base for IPublicPlatItemMsg that adds no state or behavior of its own.
 */
package com.alibaba.mobileim.channel.message.pub;

/**
 * Base of the items of a public-platform message.
 */
public class PublicPlatItemMsg implements IPublicPlatItemMsg {

    public PublicPlatItemMsg() {
    }
}
