/*
 * Describes a pending message by its identify string, one of four kinds (P2P or public-private,
 * online or offline), a list of raw parameters and a notify time that can be changed.
 */
package com.alibaba.mobileim.channel;

import java.util.ArrayList;

/**
 * A message waiting to be dispatched, identified by its msg identify and notified at a given time.
 */
public interface IDispatchMsg {

    enum DispatchMsgType {
        P2P_Online_Msg,
        P2P_Offline_Msg,
        PubPrivate_Online_Msg,
        PubPrivate_Offline_Msg
    }

    String getMsgIdentify();

    void setMsgIdentify(String msgIdentify);

    DispatchMsgType getMsgType();

    ArrayList<Object> getParamList();

    long getTimeToNotify();

    void setTimeToNotify(long timeToNotify);
}
