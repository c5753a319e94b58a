/*
 * Keeps one shared priority queue of local tasks and, for each submit, posts one runner to the
 * priority pool. A runner takes whatever task is highest when it starts, not necessarily the one
 * its own submit added, so a late HIGH task can overtake earlier LOW ones while all pool threads
 * are busy. HTTP work skips the queue and goes straight to the HTTP pool.
 */
package com.alibaba.mobileim.channel.priority;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs HTTP work on the HTTP pool and local work on the priority pool. Local tasks wait in a
 * priority queue; each submit lets the pool take the highest waiting task, first come first
 * served among equal priorities.
 */
public class WxDefaultExecutor implements WxExecutor {

    /**
     * Larger numbers run first; submit accepts any int, so a value of 7 would land between NORMAL
     * and HIGH.
     */
    private static final int PRIORITY_LOW = 0;
    private static final int PRIORITY_NORMAL = 5;
    private static final int PRIORITY_HIGH = 10;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static WxDefaultExecutor sInstance = new WxDefaultExecutor();

    private final PriorityBlockingQueue<PriorityTask> mQueue = new PriorityBlockingQueue<PriorityTask>();
    /**
     * Ticket handed to each queued task so that ties in priority keep submit order;
     * getAndIncrement makes it unique across threads.
     */
    private final AtomicLong mSequence = new AtomicLong();

    private WxDefaultExecutor() {
    }

    public static WxDefaultExecutor getInstance() {
        return sInstance;
    }

    @Override
    public WxExecutor submitHighPriority(Runnable r) {
        return submit(r, PRIORITY_HIGH);
    }

    @Override
    public WxExecutor submitNormalPriority(Runnable r) {
        return submit(r, PRIORITY_NORMAL);
    }

    @Override
    public WxExecutor submitLowPriority(Runnable r) {
        return submit(r, PRIORITY_LOW);
    }

    @Override
    public WxExecutor submitHttp(Runnable r) {
        executeHttp(r);
        return this;
    }

    @Override
    public WxExecutor submit(Runnable r, int priority) {
        // A null task is dropped without queuing or posting a runner, which keeps the number of
        // runners equal to the number of queued tasks.
        if (r == null) {
            return this;
        }
        mQueue.add(new PriorityTask(r, priority, mSequence.getAndIncrement()));
        WxDefaultExecutorService.getInstance().getPriorityExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                PriorityTask task = mQueue.poll();
                if (task != null) {
                    task.mTask.run();
                }
            }
        });
        return this;
    }

    @Override
    public void executeHttp(Runnable task) {
        if (task == null) {
            return;
        }
        WxDefaultExecutorService.getInstance().getHttpExecutorService().execute(task);
    }

    @Override
    public void executeLocal(Runnable task) {
        submitNormalPriority(task);
    }

    private static class PriorityTask implements Comparable<PriorityTask> {
        final Runnable mTask;
        final int mPriority;
        final long mSequence;

        PriorityTask(Runnable task, int priority, long sequence) {
            mTask = task;
            mPriority = priority;
            mSequence = sequence;
        }

        @Override
        public int compareTo(PriorityTask other) {
            if (mPriority != other.mPriority) {
                // The queue hands out its smallest element first, so higher priority must compare
                // as smaller: HIGH 10 against LOW 0 gives -1. With equal priority the sequence
                // decides, so ticket 3 runs before ticket 7.
                return mPriority > other.mPriority ? -1 : 1;
            }
            return mSequence < other.mSequence ? -1 : (mSequence == other.mSequence ? 0 : 1);
        }
    }
}
