package com.alibaba.mobileim.wxadapter;

/**
 * Callback contract for tasks dispatched by TaskReceiverMgr; taskId is one of the constants below.
 */
public interface ITaskReceiver{
    /**
     * taskId 任务ID
     * param 任务参数
     * cb 任务回调
     * **/
    public void onTaskBegin(int taskId, Object param, Runnable cb);
    // 上下线taskId
    public static final int REFRESH_ONLINE_STATE_TASKID = 1;
    // 聊天记录转发Task
    public static final int FORWARD_MESSAGE_TASKID = 2;
}
