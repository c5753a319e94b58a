/*
 * Pairs a label with the action it runs.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

/**
 * A button of a subscription message: its label and the action it runs.
 */
public class TButton {
    public String mLable;
    /**
     * Created with the button, so commands can be added without a null check.
     */
    public TAction mAction = new TAction();

    public TButton() {
    }
}
