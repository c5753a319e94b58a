/*
 * Plain public fields with no checks; readers get whatever the filler stored.
 */
package com.alibaba.mobileim.channel.contact;

/**
 * Result of a coupon apply request: the reply's code and message.
 */
public class TicketApplyVO {
    public int code;
    public String message;
}
