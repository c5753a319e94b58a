/*
 * Forwards each task request to one shared receiver; requests made while no receiver is set are
 * dropped, and their callback is never run here.
 */
package com.alibaba.mobileim.wxadapter;

public class TaskReceiverMgr {
    private static TaskReceiverMgr s_Instance = new TaskReceiverMgr();
    private ITaskReceiver mReceiver;

    public static TaskReceiverMgr getInstance() {
        return s_Instance;
    }

    public void beginTask(int taskId, Object param, Runnable run) {
        if (mReceiver != null) {
            mReceiver.onTaskBegin(taskId, param, run);
        }
    }

    public void setTaskReceiver(ITaskReceiver receiver) {
        // Replaces any earlier receiver; passing null stops forwarding.
        mReceiver = receiver;
    }
}
