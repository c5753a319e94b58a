/*
 * Plain holder of a shop's coupon counts and its coupon list. The counts are public fields, and
 * the list only grows through addTicket.
 */
package com.alibaba.mobileim.channel.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupons of a shop: the ones already drawn and the ones offered, with their counts.
 */
public class TicketInfo {
    /**
     * Number of coupons the buyer has drawn.
     */
    public int drawedNum;
    /**
     * Number of coupons the seller offers.
     */
    public int ticketNum;
    /**
     * Starts empty. addTicket appends as given, with no check for null or duplicates.
     */
    private List<TicketVO> tickets = new ArrayList<TicketVO>();

    public void addTicket(TicketVO ticket) {
        tickets.add(ticket);
    }
}
