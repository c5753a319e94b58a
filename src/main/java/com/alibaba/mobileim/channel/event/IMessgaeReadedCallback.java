/*
 * A single pushed read time arrives through onReadTimesNotify. A requested batch arrives through
 * onReadTimesRsp together with its error code ec.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.message.ReadTimeItem;

import java.util.List;

/**
 * Read-receipt events, and the end of the offline message push.
 */
public interface IMessgaeReadedCallback {

    void onReadTimesNotify(ReadTimeItem item);

    void onReadTimesRsp(List<ReadTimeItem> items, int ec);

    void onFinishPushOfflineMsg();
}
