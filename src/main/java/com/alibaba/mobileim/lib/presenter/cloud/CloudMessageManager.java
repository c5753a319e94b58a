/*
 * Loads pages of one conversation's roaming message history for a chat screen. Each request is
 * queued onto a private worker thread, which either reads the local message store or fetches a
 * missing time range from the server, stores it, records the range as synced and then reads
 * locally again. Results reach a weakly held notifier on the main thread as numeric codes through
 * postFinishMessages. A request counter makes callbacks from superseded requests drop their
 * results, a 10-second timeout falls back to a local page, and a 500 ms hold delays early results
 * of user pulls. Static helpers deduplicate server messages and bulk-insert them.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudTcpChannelSocket;
import com.alibaba.mobileim.channel.cloud.itf.CloudGetQStatRequest;
import com.alibaba.mobileim.channel.cloud.itf.CloudSyncRequestTimeDuration;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.account.IIMConfig;
import com.alibaba.mobileim.lib.presenter.message.MessageLoader;
import com.alibaba.mobileim.lib.presenter.message.MsgPacker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state is touched from the main thread, the worker and network callbacks. Only the request
 * counter methods, checkEdge and onError are synchronized; the rest is kept in order by posting
 * each step to the right looper.
 */
public class CloudMessageManager extends MessageLoader implements ICloudMessageManager {

    private static final String TAG = CloudMessageManager.class.getSimpleName();
    /**
     * Paging position in seconds. Local reads start from this time, and after each page it moves
     * to the time of the first returned message; the opening load seeds it with server time.
     */
    private long mOffsetTime = 0;
    /**
     * Once set, startGetSyncCloudMessage stops asking the server and serves local pages only;
     * nothing in this class sets it back to false.
     */
    private boolean isInvalidServerTime = false;
    /**
     * Oldest time, in seconds, that server sync may reach; computed by setQStatBtime and used as
     * the far bound of fetch ranges.
     */
    private long MONTH;
    private Handler mUIHandler;
    /**
     * Held weakly so the manager does not keep the notifier alive. Non-null means a request is in
     * progress; it is cleared once a result is delivered.
     */
    private WeakReference<AutoCloudChatNotify> mPNotify;
    private String mUid;
    /**
     * Time ranges already fetched from the server, loaded and rewritten through
     * CloudTimeLineManager on the worker thread; a gap in these ranges leads to a new server
     * fetch.
     */
    private List<CloudSyncRequestTimeDuration> mSyncSucTimeLine;
    /**
     * Page size: a local or server result with fewer messages than this is treated as reaching the
     * end of the available history.
     */
    private int mMsgCount;
    private boolean mIsAlwaysGetFromLocal = false;
    private boolean mIsCloudOpen = true;

    /**
     * Continuation key returned by the server and sent with the next fetch; reset to null when a
     * page comes back short.
     */
    private String mNextKey = null;
    /**
     * Index 0 is a placeholder whose time marks the current paging edge; the remaining entries are
     * loaded messages with exactly that time. The list is passed to local reads together with
     * mOffsetTime.
     */
    private List<Message> mStartEdgeMessage = new ArrayList<Message>();

    /**
     * Generation counter: each new request, cancel, timeout or state change increments it, and
     * callbacks that captured an older value drop their results.
     */
    private int mRequestFlag = 0;
    private boolean mIsUserAction = false;

    /**
     * Worker for all sync and database steps; tasks on its looper run in posting order, so the
     * timeline load queued by the constructor finishes before the first request's work runs.
     */
    private HandlerThread mThread = new HandlerThread("CloudMessageManager");
    private Handler mThreadHandler;
    private CloudTimeLineManager cloudTimeLineMgr;
    private MsgPacker mPacker;
    private IIMConfig mConfig;
    private IWxCallback mResult;
    /**
     * Together with mMsgs, holds a result that arrived during the 500 ms hold after a user pull.
     * -1 means nothing is held and the hold is still running; 88 means the hold has ended and
     * results go straight through.
     */
    private int mResultCode = -1;
    private List<Message> mMsgs;

    /**
     * One shared instance, so removeCallbacks can cancel whichever timeout is pending.
     */
    private TimeOutRunnable mTimeOutRunnable = new TimeOutRunnable();

    /**
     * Runs the current TimeOutAction once and then clears it, so the same action cannot fire on a
     * second run.
     */
    private class TimeOutRunnable implements Runnable {
        private TimeOutAction timeout;

        @Override
        public void run() {
            if (timeout != null)
                timeout.doAction();
            timeout = null;
        }

        public void setTimeOutAction(TimeOutAction timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * Replaces any pending timeout with one that fires 10 seconds later. The work is posted to the
     * main thread, so scheduling and removal of mTimeOutRunnable happen on one thread; when
     * isNeedToIncrease is true the request counter is bumped first.
     */
    private void setTimeOut(final boolean isNeedToIncrease, final TimeOutAction timeout) {
        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                mUIHandler.removeCallbacks(mTimeOutRunnable);
                if (isNeedToIncrease)
                    increaseRequestFlag();
                mTimeOutRunnable.setTimeOutAction(timeout);
                mUIHandler.postDelayed(mTimeOutRunnable, 10000L);
            }
        });
    }

    /**
     * Timeout fallback for a user pull: carries the generation of the request it guards and the
     * offset that pull started from.
     */
    private class TimeOutAction implements CloudRequestAction {
        private int requestFlag = 0;
        private long offsetTime = 0;

        public TimeOutAction(int requestFlag, long offsetTime) {
            this.requestFlag = requestFlag;
            this.offsetTime = offsetTime;
        }

        @Override
        public void doAction() {
            // Does nothing if the request already finished or was superseded, or if no notifier is
            // waiting.
            if (requestFlag != getRequestFlag())
                return;
            if (mPNotify == null)
                return;
            // Bumping the counter before the local read makes any late server callback for the
            // guarded request drop its results.
            increaseRequestFlag();
            if (IMChannel.DEBUG)
                WxLog.d(TAG, "TimeOutAction");
            new AsyncTaskTimeOut(getRequestFlag(), offsetTime).execute();
        }

    }

    /**
     * Serves a local page when the server did not answer in time; the page is delivered with code
     * 2.
     */
    private class AsyncTaskTimeOut extends AsyncTask<Void, Void, List<Message>> {
        private int requestFlag = 0;
        private long offsetTime = 0;

        public AsyncTaskTimeOut(int requestFlag, long offsetTime) {
            this.requestFlag = requestFlag;
            this.offsetTime = offsetTime;
        }

        @Override
        protected List<Message> doInBackground(Void... params) {
            // Before the first successful pull, paging restarts from the offset the pull was
            // given, discarding any offset moved by the partial sync.
            if (!mIsFristTimeUserActionSuc && offsetTime != 0) {
                mOffsetTime = offsetTime;
            }
            // Calls the base loader directly, bypassing this class's getFromLocal override, so
            // mStartEdgeMessage is passed unchanged.
            List<Message> msgs = CloudMessageManager.super.getFromLocal(mOffsetTime, mStartEdgeMessage, mMsgCount);
            if (!msgs.isEmpty()) {
                mOffsetTime = msgs.get(0).getTime();
            }
            return msgs;
        }

        protected void onPostExecute(List<Message> messages) {
            // Drops the page if another request started while the read was running.
            if (mPNotify == null || requestFlag != getRequestFlag())
                return;
            AutoCloudChatNotify cloudnotify = mPNotify.get();
            if (cloudnotify != null) {
                cloudnotify.onFinishSync(mConversationId, 2,
                        new ArrayList<YWMessage>(messages), mResult);
                // Clearing the shared state lets the next initManagerCallback accept a new
                // request.
                mMsgs = null;
                mResultCode = -1;
                mPNotify = null;
                mResult = null;
                WxLog.d(TAG, "onPostExecute, mPNotify = null");
                // Here checkEdge runs on the main thread, whereas postFinishMessages runs it on
                // the worker; it is synchronized, so both callers can use it.
                if(messages != null && !messages.isEmpty())
                    checkEdge(messages, messages.get(0).getTime());
            }
            increaseRequestFlag();
            super.onPostExecute(messages);
        }
    }

    /**
     * Registers a request's notifier and callback, or refuses the request. An empty conversation
     * id yields code 0; a missing notifier or callback sends code 0 to the notifier already
     * registered, if any; an existing registration means a request is in flight, so that notifier
     * receives code 8 with the newcomer's callback. On acceptance it bumps the counter, calls
     * onStartAutoSync on the main thread and returns true.
     */
    private boolean initManagerCallback(final IWxCallback result, final AutoCloudChatNotify notify,
            final boolean checkTimeout) {
        if (TextUtils.isEmpty(mConversationId)) {
            if (IMChannel.DEBUG)
                WxLog.d(TAG, "会话id为空，漫游失败！");
            postFinishMessages(0, null);
            return false;
        }

        if (notify == null || result == null) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mPNotify != null) {
                        AutoCloudChatNotify notify2 = mPNotify.get();
                        if (notify2 != null) {
                            WxLog.d(TAG, "请求失败");
                            notify2.onFinishSync(mConversationId, 0, null, result);
                        }
                    }
                }
            });
            return false;
        }
        if (mPNotify != null) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mPNotify != null) {
                        AutoCloudChatNotify notify2 = mPNotify.get();
                        if (notify2 != null) {
                            WxLog.d(TAG, "正在请求");
                            notify2.onFinishSync(mConversationId, 8, null, result);
                        }
                    }
                }
              });
            return false;
        }
        increaseRequestFlag();
        mPNotify = new WeakReference<AutoCloudChatNotify>(notify);
        mResult = result;
        WxLog.d(TAG, "initManagerCallback, notify = " + notify + ", mPNotify = " + mPNotify);
        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mPNotify != null) {
                    AutoCloudChatNotify notify = mPNotify.get();
                    if (notify != null)
                        notify.onStartAutoSync(mResult);
                }
            }
        });
        // For user pulls, results arriving within 500 ms are held by postFinishMessages; this
        // runnable then delivers a held result, or sets 88 so later results are delivered at once.
        if (checkTimeout)
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mResultCode != -1)
                        postFinishMessages(mResultCode, mMsgs);
                    else
                        mResultCode = 88;
                }
            }, 500);
        return true;
    }

    /**
     * Delivers a result code and messages to the registered notifier on the main thread; codes 23
     * and 24 first record whether cloud sync is on.
     */
    private void postFinishMessages(final int resultCode, final List<Message> msgs) {
        if (resultCode == 23) {
            mIsCloudOpen = true;
        } else if (resultCode == 24) {
            mIsCloudOpen = false;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (IMChannel.DEBUG) {
                    WxLog.d(TAG, "获取漫游消息成功, resultCode = " + resultCode);
                    if (msgs != null)
                        WxLog.d(TAG, "msgSize = " + msgs.size());
                }
                // During the 500 ms hold of a user pull the result is stored instead of delivered,
                // and code 21 skips the hold. Example: a local page ready after 120 ms is stored
                // with its code and sent when the hold runnable fires at 500 ms.
                if (mResultCode == -1 && resultCode != 21 && mIsUserAction) {
                    if (mMsgs == null)
                        mMsgs = new ArrayList<Message>();
                    mMsgs.clear();
                    if (msgs != null)
                        mMsgs.addAll(msgs);
                    mResultCode = resultCode;
                    return;
                }
                if (mPNotify != null) {
                    AutoCloudChatNotify notify = mPNotify.get();
                    if (notify != null) {
                        // The pending timeout is removed only when a live notifier actually
                        // receives a result.
                        mUIHandler.removeCallbacks(mTimeOutRunnable);
                        // The list is copied, so clearing mMsgs afterwards does not change what
                        // the notifier received; an empty list is sent as null.
                        if (msgs != null && !msgs.isEmpty())
                            notify.onFinishSync(mConversationId, resultCode, new ArrayList<YWMessage>(msgs), mResult);
                        else
                            notify.onFinishSync(mConversationId, resultCode, null, mResult);
                        mMsgs = null;
                        mResultCode = -1;
                        mPNotify = null;
                        mResult = null;
                        WxLog.d(TAG, "postFinishMessages, mPNotify = null");
                    }
                    // Edge bookkeeping runs on the worker after delivery, keyed to the time of the
                    // first delivered message.
                    mThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if(msgs != null && !msgs.isEmpty())
                                checkEdge(msgs, msgs.get(0).getTime());
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks the whole range from startTime to endTime as fetched when the server returned a short
     * page (or null), and clears the continuation key; for a full page only the part down to the
     * time of the last returned message is marked, leaving the rest as a gap. Example: range 5000
     * to 1000, page size 20, 20 messages with the last at 3200 marks 5000 to 3200. The updated
     * list is written to file and replaces the in-memory one.
     */
    private void bindSyncSucTimeLine(List<IMsg> msgs, long startTime, long endTime) {
        // 重新排序
        cloudTimeLineMgr.sortList(mSyncSucTimeLine);
        if (msgs == null || msgs.size() < mMsgCount) {
            mNextKey = null;
            cloudTimeLineMgr.bindTime(mSyncSucTimeLine, startTime, endTime);
        } else {
            IMsg minMsg = msgs.get(msgs.size() - 1);
            cloudTimeLineMgr.bindTime(mSyncSucTimeLine, startTime, minMsg.getTime());
        }
        mSyncSucTimeLine = cloudTimeLineMgr.writeTimeLineFile(mConversationId, mSyncSucTimeLine, mUserId, mContext);
    }

    /**
     * Converts server messages, marks each as read and stores them through the P2P or tribe insert
     * path matching the conversation type; other types are not stored, and messages that fail to
     * unpack are skipped.
     */
    private void saveCloudMsgSync(List<IMsg> msgSync) {
        List<IMsg> messages = new ArrayList<IMsg>();
        if (msgSync != null && msgSync.size() > 0) {
            for (IMsg iMsg : msgSync) {
                Message message = mPacker.unpackMessage(iMsg, null);
                if (message != null) {
                    message.setHasRead(YWMessageType.ReadState.read);
                    messages.add(message);
                }
            }
        }
        if (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.SHOP) {
            InsertCloudSingleMessage(messages, mContext, mConversationId, mUserId, true, true);
        } else if (mConversationType == YWConversationType.Tribe) {
            InsertCloudTribeMessage(messages, mContext, mConversationId, mUserId, true);
        }
    }

    /**
     * Chooses the next range to fetch. It first finds the empty stretch around mOffsetTime; if
     * even that stretch's start is older than MONTH the server cannot serve it, so paging switches
     * to local-only. Otherwise, when startTime is not later than the start of the first synced
     * range, that stretch is fetched (down to MONTH when its end is -1); when it is later, only
     * the gap from startTime to the first synced range is fetched.
     */
    private void fixTimeLineHole(long startTime) {
        CloudSyncRequestTimeDuration duration = cloudTimeLineMgr.getInEmptyTime(mSyncSucTimeLine, mOffsetTime, false);
        WxLog.d(TAG, "fixTimeLineHole, offsetTime = " + getFormatTime(mOffsetTime));
        WxLog.d(TAG, "fixTimeLineHole, startTime = " + getFormatTime(duration.getStartTime()) + ", endTime = "
                + getFormatTime(duration.getEndTime()));
        WxLog.d(TAG, "fixTimeLineHole, MONTH = " + getFormatTime(MONTH));
        if (duration.getStartTime() < MONTH) {
            isInvalidServerTime = true;
            startGetSyncCloudMessage(getRequestFlag());
        } else {
            if (mSyncSucTimeLine == null || mSyncSucTimeLine.isEmpty() || startTime <= mSyncSucTimeLine.get(0).getStartTime()) {
                if (duration.getEndTime() != -1) {
                    SyncMessage(duration.getStartTime(), duration.getEndTime());
                } else {
                    SyncMessage(duration.getStartTime(), MONTH);
                }
            } else {
                SyncMessage(startTime, mSyncSucTimeLine.get(0).getStartTime());
            }
        }
    }

    /**
     * Tracks the messages lying exactly on the paging edge time. A new time replaces the list with
     * a fresh placeholder carrying that time, while a repeated time keeps the list and appends
     * again. Example: edge 1500 and messages timed 1500, 1500 and 1620 leave the placeholder plus
     * the two 1500 messages.
     */
    private synchronized void checkEdge(List<Message> msgs, long time) {
        if(mStartEdgeMessage.isEmpty()) {
            mStartEdgeMessage.add(0, new Message());
            mStartEdgeMessage.get(0).setTime(time);
        } else if (mStartEdgeMessage.get(0).getTime() != time) {
            mStartEdgeMessage.clear();
            mStartEdgeMessage.add(0, new Message());
            mStartEdgeMessage.get(0).setTime(time);
        }
        for(Message msg : msgs) {
            if(msg.getTime() == time)
                mStartEdgeMessage.add(msg);
        }
    }

    /**
     * Sets MONTH to the later of the cloud-open time and 30 days (2,592,000 seconds) before server
     * time; an open time of zero or less is ignored. Example: server time 1,700,000,000,000 ms
     * gives 1,697,408,000 s, but an open time of 1,698,000,000 would be used instead.
     */
    private void setQStatBtime() {
        long cloudStartTime = mEgoAccount.getCloudOpenTime();
        if (cloudStartTime <= 0) {
            MONTH = mWxAccount.getServerTime() / 1000 - 30 * 24 * 60 * 60;
        } else if (cloudStartTime > mWxAccount.getServerTime() / 1000 - 30 * 24 * 60 * 60) {
            MONTH = cloudStartTime;
        } else {
            MONTH = mWxAccount.getServerTime() / 1000 - 30 * 24 * 60 * 60;
        }
    }

    /**
     * Starts one server fetch from startTime towards endTime, in seconds, with the page size and
     * the current continuation key; callers pass the later time first, for example current server
     * time and MONTH. The callback captures the current generation, and the start moment is kept
     * for the duration reported on completion. Conversation types other than P2P, SHOP and Tribe
     * start nothing.
     */
    private void SyncMessage(final long startTime, final long endTime) {
        final String startTimeFormat = getFormatTime(startTime);
        final String endTimeFormat = getFormatTime(endTime);
        if (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.SHOP) {
            mStartSyncTime = SystemClock.elapsedRealtime();
            HttpChannel.getInstance().syncP2PMessages(mEgoAccount, mUid, startTime, endTime, mMsgCount, mNextKey,
                    true, new SyncMsgCallback(getRequestFlag(), startTime, endTime, true));
            if (IMChannel.DEBUG)
                WxLog.d(TAG, "开始漫游单聊消息, userId = " + mUid + ", startTime =" + startTimeFormat + ", endTime = "
                        + endTimeFormat + ", msgCount = " + mMsgCount + ", needVerify = true");
        } else if (mConversationType == YWConversationType.Tribe) {
            WxLog.i(TAG,"sync tribe msg");
            mStartSyncTime = SystemClock.elapsedRealtime();
            HttpChannel.getInstance().syncTribeMessages(mEgoAccount, mTribeId, startTime, endTime, mMsgCount, mNextKey,
                    true, new SyncMsgCallback(getRequestFlag(), startTime, endTime, false));
            if (IMChannel.DEBUG)
                WxLog.d(TAG, "开始漫游群聊消息" + "tribeId = " + mTribeId + ", startTime =" + startTimeFormat + ", endTime = "
                        + endTimeFormat + ", msgCount = " + mMsgCount + ", needVerify = true");
        }
    }

    /**
     * Handles one server fetch; the range is kept for the timeline and the error log, and the flag
     * ties the reply to the request that started it.
     */
    private class SyncMsgCallback implements IWxCallback {
        private int flag = 0;
        private long start;
        private long end;
        private boolean mIsP2P;

        private SyncMsgCallback(int flag, long startTime, long endTime, boolean isP2P) {
            this.flag = flag;
            this.start = startTime;
            this.end = endTime;
            this.mIsP2P = isP2P;
        }

        @Override
        public void onSuccess(final Object... result) {
            // Milliseconds since the most recent fetch started, reported as a usage event with a
            // success marker.
            long offsetTime = SystemClock.elapsedRealtime() - mStartSyncTime;
            if (mIsP2P)
                UTWrapper.commitCustomUTEvent("Page_P2PChat", 65121, false, null, "1", String.valueOf(offsetTime), null);
            else
                UTWrapper.commitCustomUTEvent("Page_TribeChat", 65122, false, null, "1", String.valueOf(offsetTime), null);
            mThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A superseded request's page is dropped without being stored.
                    if (flag != getRequestFlag())
                        return;
                    // A success is expected as the message list followed by the continuation key;
                    // any other shape goes to the error mapping as code 0, and a null list
                    // produces no result here.
                    if (result != null && result.length == 2) {
                        @SuppressWarnings("unchecked")
                        List<IMsg> msgCloud = (List<IMsg>) result[0];
                        String nextKey = (String) result[1];
                        if (msgCloud != null) {
                            mNextKey = nextKey;
                            saveCloudMsgSync(msgCloud);
                            bindSyncSucTimeLine(msgCloud, start, end);
                            // Storing and binding can take time, so the generation is checked
                            // again before continuing; the stored page stays in the database
                            // either way.
                            if (flag != getRequestFlag())
                                return;
                            // Loops back: the next pass reads locally from the offset and either
                            // delivers a page or fetches the next gap.
                            startGetSyncCloudMessage(getRequestFlag());
                            WxLog.d(TAG, "漫游消息成功，" + "msgSize = " + msgCloud.size() + ", nextKey = " + nextKey);
                        }
                    } else
                        CloudMessageManager.this.onError(0, start, end);
                }
            });
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(final int code, String info) {
            // Same duration report with a failure marker.
            long offsetTime = SystemClock.elapsedRealtime() - mStartSyncTime;
            if (mIsP2P)
                UTWrapper.commitCustomUTEvent("Page_P2PChat", 65121, true, null, "0", String.valueOf(offsetTime), null);
            else
                UTWrapper.commitCustomUTEvent("Page_TribeChat", 65122, true, null, "0", String.valueOf(offsetTime), null);
            // Error mapping is moved to the worker so it runs in order with the other sync steps.
            mThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    CloudMessageManager.this.onError(code, start, end);
                }
            });
        }

    }

    /**
     * Maps a failed fetch to a reply; nothing happens when no live notifier is registered. Code 4
     * means cloud sync is off: the timeout is cancelled, the generation bumped, the off state
     * recorded, a local page posted as 33 or 34, then code 10. Code 5 ends the request with code 9
     * and unregisters the notifier. Code 6 switches to local-only paging. Code 0 and any other
     * code serve a local page reported as 4.
     */
    private synchronized void onError(final int code, final long startTime, final long endTime) {
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "漫游消息失败, retCode = " + code + ", startTime = " + getFormatTime(startTime) + ", endTime = "
                    + getFormatTime(endTime));
        }
        if (mPNotify == null || mPNotify.get() == null) {
            if (mPNotify == null)
                WxLog.d(TAG, "mPNotify = null");
            else
                WxLog.d(TAG, "mPNotify.get() = null");
            return;
        }

        switch (code) {
        case 0:
            getMessageFromLocal(ErrorLocal);
            break;
        case 4:
            mUIHandler.removeCallbacks(mTimeOutRunnable);
            increaseRequestFlag();
            mIsCloudOpen = false;
            getMessageFromLocal(AlwaysFromLocal);
            // Posted after the local page, so it runs on the main thread after that delivery and
            // only reaches a notifier that is still registered at that point.
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mPNotify != null) {
                        AutoCloudChatNotify notify = mPNotify.get();
                        if (notify != null) {
                            WxLog.d(TAG, "漫游状态没有开启, 漫游消息失败");
                            notify.onFinishSync(mConversationId, 10, null, mResult);
                        }
                    }
                }
            });
            break;
        case 5:
            // 当前token失效，需要重新校验
            mUIHandler.removeCallbacks(mTimeOutRunnable);
            increaseRequestFlag();
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPNotify != null) {
                        AutoCloudChatNotify notify = mPNotify.get();
                        if (notify != null) {
                            WxLog.d(TAG, "当前请求的认证校验失效，需重新设置");
                            notify.onFinishSync(mConversationId, 9, null, mResult);
                        }
                        // Only mPNotify is cleared here; the held callback and result code are
                        // left as they were.
                        mPNotify = null;
                    }
                }
            });
            break;
        case 6:
            isInvalidServerTime = true;
            startGetSyncCloudMessage(getRequestFlag());
            break;
        default: {
            getMessageFromLocal(ErrorLocal);
            break;
        }
        }
    }

    /**
     * Result of a sync-password check. Success sends code 20 and then calls the caller's callback
     * on the main thread; failure sends code 0, reports the error to the caller and runs the error
     * mapping on the worker. startTime and endTime stay zero and only appear in that mapping's
     * log.
     */
    private class CloudAuthQPwdJsonInterpret implements IWxCallback {

        private long startTime;
        private long endTime;
        private IWxCallback mCallback;

        public CloudAuthQPwdJsonInterpret(IWxCallback mCallback) {
            this.mCallback = mCallback;
        }

        @Override
        public void onSuccess(Object... values) {
            // Without a caller callback a successful check produces no result code.
            if (mCallback != null) {
                if (IMChannel.DEBUG)
                    WxLog.d(TAG, "漫游密码校验成功!");
                postFinishMessages(20, null);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onSuccess();
                    }
                });
            }
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(final int code, final String info) {
            if (IMChannel.DEBUG)
                WxLog.d(TAG, "漫游密码校验失败，code = " + code + ", info = " + info);
            postFinishMessages(0, null);
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // setSyncPassword only creates this interpreter with a non-null callback.
                    mCallback.onError(code, info);
                }
            });
            mThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    CloudMessageManager.this.onError(code, startTime, endTime);
                }
            });
        }

    }

    /**
     * Sends the password to the server for verification; CloudAuthQPwdJsonInterpret turns the
     * reply into result codes.
     */
    private void authQPwd(String pwd, IWxCallback callback) {
        HttpChannel.getInstance().verifyMessageSyncPwd(mEgoAccount, pwd, new CloudAuthQPwdJsonInterpret(callback));
    }

    /**
     * Result of switching cloud sync on or off; values[0] is the new state as a Boolean, and
     * replies for a superseded request are dropped.
     */
    private class CloudSetQStatJsonInterpret implements IWxCallback {

        private long startTime;
        private long endTime;
        private int requestFlag = 0;
        private IWxCallback callback;

        public CloudSetQStatJsonInterpret(IWxCallback callback, int requestFlag) {
            this.requestFlag = requestFlag;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object... values) {
            final Boolean state = (Boolean) values[0];
            if (requestFlag != getRequestFlag())
                return;
            if (callback != null) {
                if (mContext != null) {

                    // Recomputes MONTH from the current cloud-open time and switches later pages
                    // to local reads.
                    setQStatBtime();
                    isInvalidServerTime = true;
                    // Code 23 or 24 also updates mIsCloudOpen inside postFinishMessages.
                    if (state) {
                        if (IMChannel.DEBUG)
                            WxLog.d(TAG, "漫游开关已开启！");
                        postFinishMessages(23, null);
                    } else {
                        if (IMChannel.DEBUG)
                            WxLog.d(TAG, "漫游开关已关闭！");
                        postFinishMessages(24, null);
                    }
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(state);
                        }
                    });
                }
            } else {
                // With no caller callback the interpreter continues as a page load, which now
                // serves a local page because isInvalidServerTime is set.
                if (mContext != null) {
                    setQStatBtime();
                    isInvalidServerTime = true;
                    startGetSyncCloudMessage(getRequestFlag());
                }
            }
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(final int code, final String info) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onError(code, info);
                }
            });
            // The error mapping only runs when a caller callback exists.
            mThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null)
                        CloudMessageManager.this.onError(code, startTime, endTime);
                }
            });
        }

    }

    /**
     * Modes for getMessageFromLocal and getFromLocal; each selects how a local page is reported,
     * and SuccessCloud is used only by the coverage check in startGetSyncCloudMessage.
     */
    private final int ErrorLocal = 2;
    private final int SuccessLocal = 3;
    private final int NetError = 4;
    private final int TribeUnblocked = 5;
    private final int AlwaysFromLocal = 6;
    private final int SuccessCloud = 7;
    /**
     * Request state set on the worker: the batch flag, first-pull flag and user-action flag are
     * copied from getCloudMessage's arguments, and mIsFromMiddle is set by setOffsetTime.
     */
    private boolean mIsBatchSuccess;
    private boolean mIsFromMiddle;
    private boolean mIsFristTimeUserActionSuc;
    /**
     * Time of the first message handed to a pull that precedes the first successful one, or 0;
     * fallbacks restore it as the offset.
     */
    private long mTempOffsetTime;
    /**
     * elapsedRealtime when the latest fetch started, used for the duration reports.
     */
    private long mStartSyncTime;

    /**
     * Reads one local page from mOffsetTime, moves the offset to the first returned message and
     * reports the page with a code chosen by mode: ErrorLocal 4, NetError 17, AlwaysFromLocal 34
     * for a short page or 33 for a full one, TribeUnblocked 28 before the first successful pull
     * and otherwise 19 or 18. Modes not listed read but report nothing.
     */
    private void getMessageFromLocal(int msgState) {
        if (IMChannel.DEBUG)
            WxLog.d(TAG, "开始从本地漫游消息，type = "+msgState);
        List<Message> messages = getFromLocal(mOffsetTime, mStartEdgeMessage, mMsgCount, msgState);
        if (!messages.isEmpty())
            mOffsetTime = messages.get(0).getTime();
        if (IMChannel.DEBUG)
            WxLog.d(TAG, "mOffsetTime = " + mOffsetTime);
        switch (msgState) {
        case ErrorLocal:
            postFinishMessages(4, messages);
            break;
        case NetError:
            postFinishMessages(17, messages);
            break;
        case AlwaysFromLocal:
            if(messages.size() < mMsgCount)
                postFinishMessages(34, messages);
            else
                postFinishMessages(33, messages);
            break;
        case TribeUnblocked:
            if(!mIsFristTimeUserActionSuc)
                postFinishMessages(28, messages);
            else if(messages.size() < mMsgCount)
                postFinishMessages(19, messages);
            else 
                postFinishMessages(18, messages);
            break;
        // After the first successful pull a short page is 3 and a full one is 4; before it, a
        // failed batch gives 40, a start inside loaded messages 26, otherwise 1. Example: page
        // size 20, first pull done, 12 messages read gives code 3.
        case SuccessLocal:
            if(mIsFristTimeUserActionSuc) {
                if (messages.size() < mMsgCount)
                    postFinishMessages(3, messages);
                else 
                    postFinishMessages(4, messages);
            } else if(!mIsBatchSuccess) {
                postFinishMessages(40, messages);
            } else if(mIsBatchSuccess && mIsFromMiddle){
                postFinishMessages(26, messages);
            }else{
                postFinishMessages(1, messages);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Formats a time in seconds as year/month/day/hour:minute:second in the device time zone for
     * logs; the month is 1-based and fields are not zero-padded.
     */
    private String getFormatTime(long time) {
        Date date = new Date(time * 1000);
        return date.getYear() + 1900 + "/" + (date.getMonth() + 1) + "/" + date.getDate() + "/" + date.getHours()
                + ":" + date.getMinutes() + ":" + date.getSeconds();
    }

    /**
     * Synchronized because the counter is read and bumped from the main thread, the worker and
     * network callbacks.
     */
    private synchronized int getRequestFlag() {
        return mRequestFlag;
    }

    private synchronized void increaseRequestFlag() {
        ++mRequestFlag;
    }

    /**
     * Cancels any pending timeout and supersedes requests in flight, then verifies the password; a
     * null password or callback yields code 0 instead.
     */
    public void setSyncPassword(String password, IWxCallback callback) {
        mUIHandler.removeCallbacks(mTimeOutRunnable);
        increaseRequestFlag();
        if (password != null && callback != null) {
            authQPwd(password, callback);
            return;
        }
        postFinishMessages(0, null);
    }

    /**
     * Same pattern for switching cloud sync; the interpreter captures the new generation, so only
     * this call's reply is used, and a null callback yields code 0.
     */
    public void setSyncState(boolean isOpen, final IWxCallback callback) {
        mUIHandler.removeCallbacks(mTimeOutRunnable);
        increaseRequestFlag();
        if (callback == null) {
            postFinishMessages(0, null);
            return;
        }
        HttpChannel.getInstance().enableMessageCloudSync(mEgoAccount,
                new CloudSetQStatJsonInterpret(callback, getRequestFlag()), isOpen);
    }

    /**
     * Stores server messages for many conversations and returns the stored messages keyed by
     * conversation id. Each P2P and tribe entry goes through InsertCloudSingleMessage, which
     * writes that conversation's new messages; the combined list is then written again as one
     * batch. Each visited key gets an entry, an empty list when nothing came back.
     */
    static Map<String, List<Message>> InsertMsgsWithOneTransaction(final Context context,
            Map<String, List<IMsg>> p2pMsgMap, Map<String, List<IMsg>> tribeMsgMap, String lid) {
        List<Message> allMsgs = new ArrayList<Message>();
        Map<String, List<Message>> resMap = new HashMap<String, List<Message>>();
        if (p2pMsgMap != null && !p2pMsgMap.isEmpty()) {
            for (Map.Entry<String, List<IMsg>> entry : p2pMsgMap.entrySet()) {
                List<Message> msgs = InsertCloudSingleMessage(entry.getValue(), context, entry.getKey(), lid, true, false);
                if (msgs != null)
                    resMap.put(entry.getKey(), msgs);
                else
                    resMap.put(entry.getKey(), new ArrayList<Message>());
                if (msgs != null && !msgs.isEmpty())
                    allMsgs.addAll(msgs);
            }
        }

        if (tribeMsgMap != null && !tribeMsgMap.isEmpty()) {
            for (Map.Entry<String, List<IMsg>> entry : tribeMsgMap.entrySet()) {
                // Tribe entries also use the single-chat insert path.
                List<Message> msgs = InsertCloudSingleMessage(entry.getValue(), context, entry.getKey(), lid, true,
                        false);
                if (msgs != null) {
                    resMap.put(entry.getKey(), msgs);
                } else {
                    resMap.put(entry.getKey(), new ArrayList<Message>());
                }
                if (msgs != null && !msgs.isEmpty()) {
                    allMsgs.addAll(msgs);
                }
            }
        }
        insertMsgsToDB(context, allMsgs, true, lid);
        return resMap;
    }

    /**
     * Inserts one conversation's server messages, skipping those already stored. Messages in the
     * batch collapse on the key id + sender + conversation; one parameterized condition per
     * message, joined by OR, finds stored rows, and their keys are removed before the rest are
     * bulk-written. Returns the written messages, or the empty deduplicated list when nothing
     * unpacked.
     */
    static List<Message> InsertCloudSingleMessage(List<IMsg> msgSync, Context context, String conversationId,
            String selfLid, boolean isCloud, boolean listen_iff_msgChanged) {
        List<Message> filteredMsgs = rmDupSingleMsgs(msgSync, context, selfLid, conversationId);

        if (filteredMsgs != null && filteredMsgs.size() > 0) {
            long msgId = 0;
            long time = 0;
            String authorId = "";
            StringBuilder sb = new StringBuilder();
            List<String> conditionList = new ArrayList<String>();
            for (int i = 0; i < filteredMsgs.size(); i++) {
                msgId = ((Message) filteredMsgs.get(i)).getMsgId();
                authorId = ((Message) filteredMsgs.get(i)).getAuthorId();
                ((Message) filteredMsgs.get(i)).setConversationId(conversationId);
                ((Message) filteredMsgs.get(i)).setHasSend(YWMessageType.SendState.received);
                String conversationId2 = conversationId;
                time = ((Message) filteredMsgs.get(i)).getTime();
                // Messages with an id match on id, sender and conversation, and id 0 matches on
                // time, sender and conversation instead; a message with an id but an empty sender
                // or conversation adds no condition. SQL binds AND before OR, so each triple stays
                // grouped.
                if (!TextUtils.isEmpty(authorId) && !TextUtils.isEmpty(conversationId2) && msgId != 0) {
                    if (i == 0) {
                        sb.append("messageId").append("=?").append(" and ")
                                .append("sendId").append("=?").append(" and ")
                                .append("conversationId").append("=?").append("");
                        // Arguments are appended in placeholder order, three per condition.
                        conditionList.add(String.valueOf(msgId));
                        conditionList.add(authorId);
                        conditionList.add(conversationId2);
                    } else {
                        sb.append(" or ").append("messageId").append("=?").append(" and ")
                                .append("sendId").append("=?").append(" and ")
                                .append("conversationId").append("=?");
                        conditionList.add(String.valueOf(msgId));
                        conditionList.add(authorId);
                        conditionList.add(conversationId2);
                    }
                } else if (msgId == 0) {
                    if (i == 0) {
                        sb.append("time").append("=?").append(" and ").append("sendId")
                                .append("=?").append(" and ").append("conversationId").append("=?");
                        conditionList.add(String.valueOf(time));
                        conditionList.add(authorId);
                        conditionList.add(conversationId2);
                    } else {
                        sb.append(" or ").append("time").append("=?").append(" and ")
                                .append("sendId").append("=?").append(" and ")
                                .append("conversationId").append("=?");
                        conditionList.add(String.valueOf(time));
                        conditionList.add(authorId);
                        conditionList.add(conversationId2);
                    }
                }
            }
            MsgPacker msgPacker = new MsgPacker(context, selfLid);
            // Rebuilt from the full input, unpacked with the author id. Keys join the long id with
            // the strings, e.g. id 42, sender a, conversation c gives 42ac; LinkedHashMap keeps
            // first-seen order, and a repeated key keeps its latest message.
            Map<String, Message> filteredMap = new LinkedHashMap<String, Message>(msgSync.size());
            Message message;
            long messageId;
            String sendId;
            String convId;
            for (IMsg imsg : msgSync) {
                message = msgPacker.unpackMessage(imsg, imsg.getAuthorId());
                if (message != null) {
                    message.setConversationId(conversationId);
                    message.setHasSend(YWMessageType.SendState.received);
                    messageId = message.getMsgId();
                    sendId = message.getAuthorId();
                    convId = message.getConversationId();
                    filteredMap.put(messageId + sendId + convId, message);
                }
            }

            Cursor cur = null;
            try {
                cur = DataBaseUtils.doContentResolverQueryWrapper(context, Constract.Messages.CONTENT_URI, selfLid,
                        null, sb.toString(), (String[]) conditionList.toArray(new String[conditionList.size()]), null);

                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        messageId = cur.getLong(cur.getColumnIndex("messageId"));
                        sendId = cur.getString(cur.getColumnIndex("sendId"));
                        convId = cur.getString(cur.getColumnIndex("conversationId"));
                        // A stored row with the same key removes that message from the insert set,
                        // so re-syncing a range writes only messages not already present.
                        if (filteredMap.get(messageId + sendId + convId) != null) {
                            filteredMap.remove(messageId + sendId + convId);
                        }
                        cur.moveToNext();
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                if (cur != null) {
                    cur.close();
                }
            }

            List<Message> insertMsgs = new ArrayList<Message>();
            Iterator<Map.Entry<String, Message>> it = filteredMap.entrySet().iterator();
            while (it.hasNext()) {
                insertMsgs.add(it.next().getValue());
            }

            insertMsgsToDB(context, insertMsgs, isCloud, selfLid);

            return insertMsgs;            
        }
        return filteredMsgs;
    }

    /**
     * Unpacks the batch with the author name, keeps one message per key in first-seen order and
     * logs the time taken; a null batch gives an empty list.
     */
    private static List<Message> rmDupSingleMsgs(List<IMsg> msgSync, Context context, String selfLid,
            String conversationId) {
        long t = System.currentTimeMillis();
        if (msgSync != null) {
            MsgPacker msgPacker = new MsgPacker(context, selfLid);
            Map<String, Message> filteredMap = new LinkedHashMap<String, Message>(msgSync.size());
            Message message;
            long messageId;
            String sendId;
            String convId;
            List<Message> resultList = new ArrayList<Message>();
            for (IMsg imsg : msgSync) {
                message = msgPacker.unpackMessage(imsg, imsg.getAuthorName());
                if (message != null) {
                    message.setConversationId(conversationId);
                    messageId = message.getMsgId();
                    sendId = message.getAuthorId();
                    convId = message.getConversationId();
                    filteredMap.put(messageId + sendId + convId, message);
                }
            }

            Iterator<Map.Entry<String, Message>> it = filteredMap.entrySet().iterator();
            while (it.hasNext()) {
                resultList.add(it.next().getValue());
            }
            WxLog.d(TAG, "rmDupSingleMsgs, time = " + (System.currentTimeMillis() - t));
            return resultList;
        } else {
            return new ArrayList<Message>();
        }
    }

    /**
     * Bulk-inserts messages in one call, marking each as a cloud message and adding the
     * _sqlReplace flag to its values; an empty list writes nothing and a null entry leaves its
     * slot empty.
     */
    private static void insertMsgsToDB(Context context, List<Message> msgs, boolean isCloud, String selfLid) {
        int size = msgs.size();
        if (size > 0) {
            ContentValues[] cvs = new ContentValues[size];
            Message msg;
            for (int i = 0; i < size; i++) {
                msg = msgs.get(i);
                if (msg != null) {
                    msg.setCloud(true);
                    cvs[i] = msg.getContentValues();
                    cvs[i].put("_sqlReplace", true);
                }
            }
            DataBaseUtils.insertValue(context, Constract.Messages.CONTENT_URI, selfLid, cvs);
        }
    }

    /**
     * Tribe counterpart of InsertCloudSingleMessage with the same keying and stored-row check,
     * except that conditions carry values inline, strings escaped by DatabaseUtils.sqlEscapeString
     * and numbers as literals, with no selection arguments. A null batch returns null; a batch
     * that unpacks to nothing returns the empty list.
     */
    public static List<Message> InsertCloudTribeMessage(List<IMsg> msgSync, Context context, String conversationId,
            String selfLid, boolean isCloud) {
        List<Message> filteredMsgs = rmDupTribeMsgs(msgSync, context, selfLid, conversationId);

        if (filteredMsgs != null && filteredMsgs.size() > 0) {
            long msgId = 0;
            long time = 0;
            String authorId = "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filteredMsgs.size(); i++) {
                msgId = ((Message) filteredMsgs.get(i)).getMsgId();
                authorId = ((Message) filteredMsgs.get(i)).getAuthorId();
                ((Message) filteredMsgs.get(i)).setConversationId(conversationId);
                ((Message) filteredMsgs.get(i)).setHasSend(YWMessageType.SendState.received);
                String conversationId2 = ((Message) filteredMsgs.get(i)).getConversationId();
                time = ((Message) filteredMsgs.get(i)).getTime();
                // Logs each message's content and id.
                WxLog.d(TAG, "msgContent = " + ((Message) filteredMsgs.get(i)).getContent() + ", msgId = " + msgId);
                // string values are quoted and escaped before going into the selection
                if (!TextUtils.isEmpty(authorId) && !TextUtils.isEmpty(conversationId2) && msgId != 0) {
                    if (i == 0) {
                        sb.append("messageId").append("=").append(msgId).append(" and ")
                                .append("sendId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(authorId))).append(" and ")
                                .append("conversationId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(conversationId2)));
                    } else {
                        sb.append(" or ").append("messageId").append("=").append(msgId)
                                .append(" and ").append("sendId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(authorId)))
                                .append(" and ").append("conversationId").append("=")
                                .append(DatabaseUtils.sqlEscapeString(String.valueOf(conversationId2)));
                    }
                } else if (msgId == 0) {
                    if (i == 0) {
                        sb.append("time").append("=").append(time).append(" and ")
                                .append("sendId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(authorId))).append(" and ")
                                .append("conversationId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(conversationId2)));
                    } else {
                        sb.append(" or ").append("time").append("=").append(time).append(" and ")
                                .append("sendId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(authorId))).append(" and ")
                                .append("conversationId").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(conversationId2)));
                    }
                }
            }

            Message message;
            long messageId;
            String sendId;
            String convId;
            // Rebuilt from the full input with the same key form as rmDupTribeMsgs, so stored rows
            // can be matched against it.
            Map<String, Message> filteredMap = new LinkedHashMap<String, Message>(msgSync.size());
            Iterator<IMsg> it = msgSync.iterator();
            MsgPacker msgPacker = new MsgPacker(context, selfLid);
            while (it.hasNext()) {
                IMsg imsg = (IMsg) it.next();
                message = msgPacker.unpackMessage(imsg, imsg.getAuthorName());
                if (message != null) {
                    message.setConversationId(conversationId);
                    message.setHasSend(YWMessageType.SendState.received);
                    messageId = message.getMsgId();
                    sendId = message.getAuthorId();
                    convId = message.getConversationId();
                    filteredMap.put(messageId + sendId + convId, message);
                }
            }

            Cursor cur = null;
            try {
                cur = DataBaseUtils.doContentResolverQueryWrapper(context, Constract.Messages.CONTENT_URI, selfLid,
                        null, sb.toString(), null, null);
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        messageId = cur.getLong(cur.getColumnIndex("messageId"));
                        sendId = cur.getString(cur.getColumnIndex("sendId"));
                        convId = cur.getString(cur.getColumnIndex("conversationId"));
                        // Stored rows with a matching key are left out of the insert set.
                        if (filteredMap.get(messageId + sendId + convId) != null) {
                            filteredMap.remove(messageId + sendId + convId);
                        }
                        cur.moveToNext();
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            List<Message> insertMsgs = new ArrayList<Message>();
            Iterator<Map.Entry<String, Message>> it2 = filteredMap.entrySet().iterator();
            while (it2.hasNext()) {
                insertMsgs.add(it2.next().getValue());
            }
            insertMsgsToDB(context, insertMsgs, isCloud, selfLid);

            return insertMsgs;
        } else {
            return filteredMsgs;
        }
    }

    /**
     * Same as rmDupSingleMsgs except that a null batch returns null and no timing is logged.
     */
    private static List<Message> rmDupTribeMsgs(List<IMsg> msgSync, Context context, String selfLid,
            String conversationId) {
        if (msgSync != null) {
            MsgPacker msgPacker = new MsgPacker(context, selfLid);
            Map<String, Message> filteredMap = new LinkedHashMap<String, Message>(msgSync.size());
            Message message;
            long messageId;
            String sendId;
            String convId;
            List<Message> resultList = new ArrayList<Message>();
            for (IMsg imsg : msgSync) {
                message = msgPacker.unpackMessage(imsg, imsg.getAuthorName());
                if (message != null) {
                    message.setConversationId(conversationId);
                    messageId = message.getMsgId();
                    sendId = message.getAuthorId();
                    convId = message.getConversationId();
                    filteredMap.put(messageId + sendId + convId, message);
                }
            }

            Iterator<Map.Entry<String, Message>> it = filteredMap.entrySet().iterator();
            while (it.hasNext()) {
                resultList.add(it.next().getValue());
            }
            return resultList;
        } else {
            return null;
        }
    }

    /**
     * Account-level constructor with no conversation arguments: starts the worker, creates both
     * handlers, computes MONTH, then loads the synced timeline and the always-local preference on
     * the worker.
     */
    public CloudMessageManager(Context context, Account ywAccount) {
        super(context, ywAccount);
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
        cloudTimeLineMgr = CloudTimeLineManager.getInstance();
        mPacker = new MsgPacker(context, ywAccount.getLid());
        mConfig = mWxAccount.getInternalConfig();
        setQStatBtime();
        // Loaded off the main thread; later worker tasks run after this one and so see the loaded
        // timeline.
        mThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                mSyncSucTimeLine = cloudTimeLineMgr.getSyncSucTimeLine(mConversationId, mUserId, mContext);
                mIsAlwaysGetFromLocal = mConfig.getBooleanPrefs(mContext,
                        "CloudMessageAlwaysGetFromLocal", false);
            }
        });
    }

    /**
     * Per-conversation constructor. P2P and SHOP keep the peer id converted by
     * AccountUtils.hupanIdToTbId for fetch calls, tribes keep the tribe id, and msgCount sets the
     * page size.
     */
    public CloudMessageManager(String conversationId, Context context, Account account, YWConversationType conversationType,
            long tribeId, String userId, int msgCount) {
        super(context, account, conversationId, conversationType, tribeId);
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
        cloudTimeLineMgr = CloudTimeLineManager.getInstance();
        mPacker = new MsgPacker(context, account.getLid());
        if (mConversationType == YWConversationType.P2P || mConversationType == YWConversationType.SHOP) {
            this.mUid = AccountUtils.hupanIdToTbId(userId);
        } else if (mConversationType == YWConversationType.Tribe) {
            this.mTribeId = tribeId;
        }
        this.mMsgCount = msgCount;
        mConfig = mWxAccount.getInternalConfig();
        setQStatBtime();
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mSyncSucTimeLine = cloudTimeLineMgr.getSyncSucTimeLine(mConversationId, mUserId, mContext);
                mIsAlwaysGetFromLocal = mConfig.getBooleanPrefs(mContext,
                        "CloudMessageAlwaysGetFromLocal", false);
            }
        });
    }

    /**
     * Opening load when the chat appears: the offset becomes current server time in seconds, the
     * edge list is cleared, a page is read with time 0 passed to the base loader and reported as
     * code 16. The offset is not moved to that page, so the next pull starts from the current
     * time.
     */
    private void startGetLocalInitCloudMessage(int requestFlag) {
        mOffsetTime = mWxAccount.getServerTime() / 1000;
        mStartEdgeMessage.clear();
        List<Message> messages = super.getFromLocal(0, mStartEdgeMessage, mMsgCount);
        if (IMChannel.DEBUG)
            WxLog.d(TAG, "开始从本地获取漫游消息！");
        postFinishMessages(16, messages);
    }

    /**
     * Entry point for a page request. Once initManagerCallback accepts it, the work runs on the
     * worker: a user pull sets a 10-second timeout and then reads locally when offline (17), when
     * cloud is off or forced local (33 or 34) or when the tribe is blocked, and otherwise fetches
     * from the server; a non-user call loads the opening page locally.
     */
    public void getCloudMessage(final IWxCallback callback, final AutoCloudChatNotify notify,
            final List<YWMessage> messages, final boolean isBatchSuccess, final String lastLid,
            final boolean isTribeblocked, final boolean isUserAction, final boolean isFristTimeUserActionSuc, final boolean isFast) {
        if (!initManagerCallback(callback, notify, isUserAction))
            return;      
        mThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                mIsBatchSuccess = isBatchSuccess;
                mIsFristTimeUserActionSuc = isFristTimeUserActionSuc;
                mIsUserAction = isUserAction;
                mIsFromMiddle = false;
                mTempOffsetTime = 0;
                // Before the first successful pull, the first message the caller passed is
                // remembered as the restart point for fallbacks.
                if (!mIsFristTimeUserActionSuc && (messages!= null && !messages.isEmpty())) {
                    mTempOffsetTime = messages.get(0).getTime();
                }
                if (isUserAction) {
                    setTimeOut(false, new TimeOutAction(getRequestFlag(), mTempOffsetTime));

                    if (YWChannel.getInstance().getNetWorkState().isNetWorkNull()) {
                        if (!mIsFristTimeUserActionSuc) {
                            mOffsetTime = mTempOffsetTime;
                        }
                        getMessageFromLocal(NetError);
                        return;
                    } else if (!mIsCloudOpen || mIsAlwaysGetFromLocal) {
                        if (!mIsFristTimeUserActionSuc) {
                            mOffsetTime = mTempOffsetTime;
                        }
                        getMessageFromLocal(AlwaysFromLocal);
                        return;
                    } else if (isTribeblocked) {
                        if (!mIsFristTimeUserActionSuc) {
                            mOffsetTime = mTempOffsetTime;
                        }
                        getMessageFromLocal(TribeUnblocked);
                        return;
                    } else {
                        if (mIsFristTimeUserActionSuc) {
                            WxLog.d(TAG, "mIsBatchSuccess = " + mIsBatchSuccess +"第一次下拉成功完成，开始走正常的云端化消息收取逻辑");
                            startGetSyncCloudMessage(getRequestFlag());
                        } else {
                            // Fast mode skips the timeline check and fetches from now down to
                            // MONTH directly.
                            if(isFast) {
                                mOffsetTime = mWxAccount.getServerTime() / 1000;
                                SyncMessage(mOffsetTime, MONTH);
                            } else {
                                WxLog.d(TAG, "mIsBatchSuccess = " + mIsBatchSuccess+"没有开始第一次下拉 || 第一次下拉没成功，设定OffsetTime");
                                // The offset is derived from the caller's messages and the range
                                // returned by getLatestTime, as worked out in setOffsetTime.
                                CloudSyncRequestTimeDuration duration = cloudTimeLineMgr.getLatestTime(mSyncSucTimeLine);
                                mOffsetTime = setOffsetTime(messages == null ? null : new ArrayList<YWMessage>(messages), duration);
                                WxLog.d(TAG, "mNextKey = " + mNextKey + ", mOffsetTime = " + getFormatTime(mOffsetTime));
                                startGetSyncCloudMessage(getRequestFlag());
                            }
                        }
                    }
                } else {
                    WxLog.d(TAG, "mIsBatchSuccess = " + mIsBatchSuccess +"打开聊天窗口，开始从本地获取漫游消息");
                    startGetLocalInitCloudMessage(getRequestFlag());
                }
            }
        });
    }

    /**
     * One step of the sync loop. With local-only paging set it serves a local page; with no synced
     * ranges it fetches from mOffsetTime down to MONTH. Otherwise it reads a local page: if the
     * timeline covers the span from mOffsetTime to that page's first message and the page is full,
     * the page is delivered and the offset moves; an empty page, a short page or a gap sends the
     * loop to fixTimeLineHole.
     */
    private void startGetSyncCloudMessage(int requestFlag) {
        if (IMChannel.DEBUG)
            WxLog.d(TAG, "漫游开启时间：" + getFormatTime(mEgoAccount.getCloudOpenTime()));
        if (isInvalidServerTime) {
            getMessageFromLocal(SuccessLocal);
            WxLog.d(TAG, "超出服务器缓存时间，开始从本地获取消息");
            return;
        }
        if (mSyncSucTimeLine.isEmpty()) {
            SyncMessage(mOffsetTime, MONTH);
        } else {
            List<Message> messages = getFromLocal(mOffsetTime, mStartEdgeMessage, mMsgCount, SuccessCloud);
            if (messages.isEmpty()) {
                // With nothing local, the first empty stretch of the timeline decides where
                // fetching resumes.
                CloudSyncRequestTimeDuration duration = cloudTimeLineMgr.getEmptyTime(mSyncSucTimeLine);
                fixTimeLineHole(duration.getStartTime());
            } else {
                long firstLocalMsgTime = messages.get(0).getTime();
                boolean timeLineEmpty = cloudTimeLineMgr.checkTimeLineEmpty(mSyncSucTimeLine, mOffsetTime, firstLocalMsgTime);
                if (timeLineEmpty && messages.size() >= mMsgCount) {
                    mOffsetTime = messages.get(0).getTime();
                    // Codes follow the SuccessLocal rules of getMessageFromLocal, except that a
                    // full page after the first successful pull is code 1.
                    if(mIsFristTimeUserActionSuc){
                        if(IMChannel.DEBUG)  WxLog.d(TAG, "第一次下拉已经完成过了，走正常的漫游逻辑！");
                        postFinishMessages(1, messages);
                    }else{
                        if(!mIsBatchSuccess){
                            if(IMChannel.DEBUG)  WxLog.d(TAG, "用户第一次下拉，并且batch接口没有调用成功！");
                            postFinishMessages(40, messages);
                        }else if(mIsBatchSuccess && mIsFromMiddle){
                            if(IMChannel.DEBUG)  WxLog.d(TAG, "用户第一次下拉，并且batch接口成功，并且存在向中间查消息的情况！");
                            postFinishMessages(26, messages);
                        }else {
                            if(IMChannel.DEBUG) WxLog.d(TAG, "用户第一次下拉，并且batch接口成功，从最后一条去重加入消息！");
                            postFinishMessages(1, messages);
                        }                     
                    }
                } else {
                    fixTimeLineHole(mOffsetTime);
                }
            }
        }
    }
    
    /**
     * Chooses where paging starts before the first pull has succeeded; it acts only when the batch
     * step succeeded and messages were given, otherwise the current offset is kept. If the synced
     * range reaches the last message's time, the offset stays and mIsFromMiddle is set. If the
     * range ends after the first message, the earliest time at or after its end is used; otherwise
     * the first message's time is used and mIsFromMiddle is cleared.
     */
    private long setOffsetTime(ArrayList<YWMessage> messages, CloudSyncRequestTimeDuration duration) {
        if(messages != null && !messages.isEmpty() && mIsBatchSuccess) {
            long offsetTime = 0;
            long lastTime = messages.get(messages.size() - 1).getTime();
            long globalLastTime = messages.get(0).getTime();
            long filter = 0;
            long temp;
            
            if (duration.getEndTime() >= lastTime){
            
                mIsFromMiddle = true;
                return mOffsetTime;
            } else {
                // Example: range end 1000 and message times 900, 1005, 1010, 1200 give differences
                // -100, 5, 10, 200, so 1005 is chosen; a difference of 0 stops the search at once.
                if(globalLastTime < duration.getEndTime()){
                    // pick the message closest to the end of the latest synced range
                    for(YWMessage msg : messages){
                        temp = msg.getTime() - duration.getEndTime();
                        if(temp == 0){
                            offsetTime = msg.getTime();
                            break;
                        } else if( temp > 0){
                            if(filter == 0){
                                filter = temp;
                                offsetTime = msg.getTime();
                            } else {
                                if(temp < filter){
                                    filter = temp;
                                    offsetTime = msg.getTime();
                                }
                            }
                        }
                    }
                    mIsFromMiddle = true;
                    return offsetTime;
                }else{
                    mIsFromMiddle = false;
                    offsetTime = globalLastTime;                   
                    return offsetTime;
                }
            }
        }
        return mOffsetTime;
    }
    
    /**
     * Mode-aware wrapper over the base loader. Before the first successful pull, a start inside
     * loaded messages or a failed batch makes SuccessLocal, ErrorLocal and SuccessCloud reads pass
     * an empty edge list; mStartEdgeMessage itself is left intact.
     */
    protected List<Message> getFromLocal(long time, List<Message> startEdgeMessages, int msgCount, int type) {
        if(!mIsFristTimeUserActionSuc && (mIsFromMiddle || !mIsBatchSuccess) && (type == SuccessLocal || type == ErrorLocal || type == SuccessCloud)){
            startEdgeMessages = new ArrayList<Message>();
        }
        // Resets the shared offset to the pull's starting message for later reads; this call still
        // uses the time it was given.
        if(!mIsFristTimeUserActionSuc && type == ErrorLocal && mTempOffsetTime != 0){
            mOffsetTime = mTempOffsetTime;
        }
        if(!mIsFristTimeUserActionSuc && mIsFromMiddle && mIsBatchSuccess && type == SuccessCloud){
            startEdgeMessages = new ArrayList<Message>();
        }
        return super.getFromLocal(time, startEdgeMessages, msgCount);
    }

    /**
     * Persists the local-only switch: a closed state makes later requests read locally, and
     * getCloudMessages reloads the saved value before each request.
     */
    @Override
    public void setCloudState(boolean isOpen, IWxCallback callback) {
        mIsAlwaysGetFromLocal = !isOpen;
        mConfig.setBooleanPrefs(mContext, "CloudMessageAlwaysGetFromLocal", mIsAlwaysGetFromLocal);
        WxLog.d(TAG, "setCloudState: mIsAlwaysGetFromLocal = " + mIsAlwaysGetFromLocal);
    }

    @Override
    public void setCloudPassword(String password, IWxCallback callback) {
        // Forwards to setSyncPassword, which cancels the pending timeout and supersedes requests
        // in flight.
        setSyncPassword(password, callback);
    }

    /**
     * Re-reads the persisted local-only switch so the latest saved value applies, then forwards to
     * getCloudMessage.
     */
    @Override
    public void getCloudMessages(final IWxCallback callback, final AutoCloudChatNotify notify,
            final List<YWMessage> messages, final boolean isBatchSuccess, final String stopLid,
            final boolean isTribeblocked, final boolean isUserAction, final boolean isFristTimeUserActionSuc, final boolean isFast) {
        mIsAlwaysGetFromLocal = mConfig.getBooleanPrefs(mContext, "CloudMessageAlwaysGetFromLocal", false);
        WxLog.d(TAG, "getCloudMessages: mIsAlwaysGetFromLocal = " + mIsAlwaysGetFromLocal);
        getCloudMessage(callback, notify, messages, isBatchSuccess, stopLid, isTribeblocked, isUserAction, isFristTimeUserActionSuc, isFast);

    }

    /**
     * Supersedes the running request by bumping the generation, registers the given notifier and
     * callback, and reports 42 when extraInfo equals the no-callback marker, otherwise 21; code 21
     * is delivered without the 500 ms hold.
     */
    @Override
    public void cancelLoadMessage(String extraInfo, Object object, AutoCloudChatNotify notify, IWxCallback result) {
        increaseRequestFlag();
        mPNotify = new WeakReference<AutoCloudChatNotify>(notify);
        mResult = result;
        if(!TextUtils.isEmpty(extraInfo) && extraInfo.equals("CALCEL_LOAD_MESSAGE_WITHOUT_CALLBACK"))
            postFinishMessages(42, null);
        else
            postFinishMessages(21, null);
    }

    /**
     * Drops the notifier and stops the worker's looper; tasks still queued on it are discarded,
     * and later posts to it fail.
     */
    @Override
    public void recycleManager() {
        mPNotify = null;
        if (mThread != null) {
            mThread.quit();
        }
        WxLog.d(TAG, "recycleManager, mPNotify = null");
    }

    /**
     * Asks the server for the cloud sync state over the TCP channel. The request carries the
     * converted own id, server time in seconds, the cloud token and the unique key; a
     * RemoteException while reading these is logged and the request is still sent. In the JSON
     * reply, code 0 passes result.stat to the callback, while other codes and parse errors produce
     * no callback. The callback runs on the thread that delivers the reply.
     */
    @Override
    public void getCloudState(final IWxCallback callback) {
        CloudGetQStatRequest param = new CloudGetQStatRequest();
        String actor = getActor();
        long utcSeconds = mEgoAccount.getServerTime() / 1000;
        param.addActor(actor);
        param.addNow(utcSeconds);
        try {
            param.addToken(mEgoAccount.asInterface().getCloudToken(), utcSeconds, actor);
            param.addKey(mEgoAccount.asInterface().getCloudUniqKey());
        } catch (RemoteException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        
        IWxCallback interpretCallback = new IWxCallback() {

            @Override
            public void onError(int code, String info) {
                callback.onError(code, info);
            }

            @Override
            public void onSuccess(Object... result) {
                String response = (String) result[0];
                try {
                    JSONObject jsonTemp;
                    jsonTemp = new JSONObject(response);
                    if (jsonTemp != null) {
                        int retCode = jsonTemp.getInt("code");
                        if(retCode == 0) {
                            JSONObject resultJson = jsonTemp.getJSONObject("result");
                            String stat = resultJson.getString("stat");
                            callback.onSuccess(stat);
                        }
                    }
                } catch (JSONException e) {
                    return;
                }

            }

            @Override
            public void onProgress(int progress) {

            }
        };
        CloudTcpChannelSocket.request(mEgoAccount, interpretCallback, 8194, param.getRequestParamForTcpChannel());
    }

    /**
     * Own account id converted by AccountUtils.hupanIdToTbId, sent as the actor of cloud state
     * requests.
     */
    protected String getActor() {
        return AccountUtils.hupanIdToTbId(mEgoAccount.getID());
    }
}
