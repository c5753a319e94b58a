/*
 * Process-wide static settings; both default to 0 until assigned.
 */
package com.alibaba.tcms.notice;

/**
 * Icon and sound used for push notifications; 0 sound means the system default.
 */
public class NotificationAppConfig {

    public static int appIcon;

    public static int appNoticeSound;
}
