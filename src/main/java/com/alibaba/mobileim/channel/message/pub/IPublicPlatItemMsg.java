package com.alibaba.mobileim.channel.message.pub;

/**
 * One item of a public-platform message: an image item or a music item.
 */
public interface IPublicPlatItemMsg {
}
