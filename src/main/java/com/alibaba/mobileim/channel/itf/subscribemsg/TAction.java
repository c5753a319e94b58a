/*
 * Holds the ordered command list of one action.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

import java.util.ArrayList;

/**
 * An action of a subscription message: its commands in order.
 */
public class TAction {
    /**
     * Created with the object, so it is empty rather than null until commands are added.
     */
    public ArrayList<String> mCommands = new ArrayList<String>();

    public TAction() {
    }
}
