/*
 * Plain data object of public fields describing one notice, from its ids and texts to its alert
 * flags.
 */
package com.alibaba.tcms.notice;

import java.io.Serializable;

/**
 * A notification pushed to an app; Serializable so a delayed one can ride in an alarm intent.
 */
public class NoticeVO implements Serializable {

    /**
     * Changing this value makes notices serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public Integer ack;

    public String action;

    public String appId;

    public String content;

    public String eventId;

    public String iconUrl;

    public long msgId;

    public long notifyTime;

    // the app icon configured when the notice was built
    public int ticketIconId = NotificationAppConfig.appIcon;

    public boolean tip;

    public String title;

    public boolean vibrate;

    public CharSequence getTitle() {
        return title;
    }
}
