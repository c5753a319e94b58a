/*
 * Loads the newest cloud messages for a list of recent conversations and reports them to one
 * caller callback. Requests are built on a private worker thread. Results, the pending-reply
 * counter and the final callbacks are handled on the main looper. P2P and shop conversations share
 * one batch request, and each tribe conversation gets its own request. Every reply, good or bad,
 * takes one off the counter. The last reply, an early failure or a two-minute timeout tears down
 * the shared instance, so the next call gets a fresh manager.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.itf.CloudSyncRequestTimeDuration;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.conversation.IConversation;
import com.alibaba.mobileim.lib.presenter.conversation.ITribeConversation;
import com.alibaba.mobileim.lib.presenter.message.MsgPacker;
import com.alibaba.mobileim.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CloudConversationRecentMsgMgr implements ICloudConversationManager {
    private static final String TAG = "CloudConversationRecentMsgMgr";

    /**
     * Returns the shared manager, creating it on first use. After recycleMgr clears it, the next
     * call builds a new one with a new worker thread, and the context and account passed at that
     * point are the ones it keeps.
     */
    public static CloudConversationRecentMsgMgr getInstance(Context context, EgoAccount account) {
        if (mMgr == null) {
            mMgr = new CloudConversationRecentMsgMgr(context, account);
        }
        return mMgr;
    }

    /**
     * Cleared by recycleMgr when a load ends or times out.
     */
    private static CloudConversationRecentMsgMgr mMgr;
    /**
     * The worker handler runs request building and response parsing off the main thread. The UI
     * handler runs all counter updates and caller callbacks on the main looper.
     */
    private HandlerThread mThread;
    private Handler mWorkHandler;
    private Handler mUIHandler;
    /**
     * Non-null while a load is in progress, and loadRecentMessage uses it as a busy flag; recycle
     * sets it back to null.
     */
    private IWxCallback mCallBack;
    private String mUserId;
    private Context mContext;
    private MsgPacker mPacker;
    /** 请求的后台总数量 */
    private int mTotalReqCount = 0;
    /**
     * Server timestamp taken from the P2P batch reply and passed to each onSuccess(timestamp, map,
     * lastTime). It is reset to 0 when a load ends.
     */
    private long mTimeStamp = 0;
    private EgoAccount mAccount;
    /**
     * Load type of the current request, set in loadMsgs; the request methods only log it.
     */
    private int type;

    /**
     * Times from elapsedRealtime taken when each request type is sent, so the callbacks can report
     * how long the request took.
     */
    private long mSyncBatchP2PMessagesTime;
    private long mSyncTribeMessagesTime;

    private CloudConversationRecentMsgMgr(Context context, EgoAccount account) {
        type = 0;
        mThread = new HandlerThread("CloudRecentMsgMgr");
        mContext = context;
        // The thread must be started before getLooper, because the worker handler needs its
        // looper.
        mThread.start();
        mWorkHandler = new Handler(mThread.getLooper());
        mUIHandler = new Handler(mContext.getMainLooper());
        mUserId = account.getID();
        mAccount = account;
        mPacker = new MsgPacker(mContext, mUserId);
    }

    /**
     * Completion path for one tribe conversation. It delivers a one-entry map, or an empty map
     * when the id or list is null, then checks whether this was the last outstanding reply. When
     * the count reaches 0 it sends the final onSuccess(), cancels the timeout, resets the state
     * and recycles the manager.
     */
    private void updateResult(final String conversationId, final List<Message> msglist, final String lastTime) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, List<Message>> msgMap = new HashMap<String, List<Message>>();
                // 成功回来的会话数量
                mTotalReqCount -= 1;
                if (conversationId != null && msglist != null) {
                    msgMap.put(conversationId, msglist);
                }
                if (mCallBack != null) {
                    mCallBack.onSuccess(mTimeStamp, msgMap, lastTime);
                }
                //全部返回，则通知结束
                if (mTotalReqCount == 0 && mCallBack != null) {
                    WxLog.d("", "sync.dev 批量请求消息全部结束 成功");
                    mCallBack.onSuccess();
                    // Removing the timeout keeps it from recycling a manager that is already done.
                    mUIHandler.removeCallbacks(mTimeOutRunnable);
                    mTimeStamp = 0;
                    mTotalReqCount = 0;
                    recycleMgr();
                }
            }
        });
    }

    /**
     * Completion path for the P2P batch. It subtracts one for the whole batch, because
     * setReqCount counted the P2P batch once. An empty map still counts but is not delivered.
     */
    private void updateResult(final Map<String, List<Message>> msgMap) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTotalReqCount -= 1;
                LogHelper.d("im@roaming", "[Roaming-updateResult]cloud conversation mTotalReqCount ="+mTotalReqCount);
                if (mCallBack != null && msgMap != null && !msgMap.isEmpty()) {
                    mCallBack.onSuccess(mTimeStamp, msgMap, "");
                }
                //全部返回，则通知结束
                if (mTotalReqCount <= 0 && mCallBack != null) {
                    LogHelper.i("im@roaming", "[Roaming-updateResult]漫游最近联系人消息全部成功结束 !");
                    LogHelper.d("im@roaming", "[Roaming-updateResult]cloud conversation recent msg success!");

                    WxLog.d("", "sync.dev 批量请求消息全部结束 成功");
                    mCallBack.onSuccess();
                    mUIHandler.removeCallbacks(mTimeOutRunnable);
                    mTimeStamp = 0;
                    mTotalReqCount = 0;
                    recycleMgr();
                }
            }
        });
    }

    /**
     * A failed reply still counts toward completion. Code 4 is the P2P batch and code 5 a tribe
     * request. Each failure calls onError, and when the last reply arrives the load ends with
     * onSuccess(message) instead of onSuccess().
     */
    private void updateResultOnError(final int errorCode, final String message) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTotalReqCount -= 1;
                if (mCallBack != null) {
                    String msg = "";
                    if (errorCode == 4)
                        msg = "P2P_batch 接口失败";
                    else if (errorCode == 5)
                        msg = "tribe_fast 接口失败";
                    LogHelper.i("im@roaming", "[Roaming-updateResultOnError]漫游最近联系人消息失败 ! 错误码：" + errorCode + " 错误信息：" + msg);
                    mCallBack.onError(errorCode, msg);
                }
                //全部返回，则通知结束
                if (mTotalReqCount == 0 && mCallBack != null) {
                    LogHelper.i("im@roaming", "[Roaming-updateResultOnError]漫游最近联系人消息部分失败 !");
                    // The message argument is the user id for P2P failures or the conversation id
                    // for tribe failures.
                    mCallBack.onSuccess(message);
                    mUIHandler.removeCallbacks(mTimeOutRunnable);
                    mTimeStamp = 0;
                    mTotalReqCount = 0;
                    recycleMgr();
                }
            }
        });
    }

    /**
     * Posted for 120000 ms, which is two minutes, on the main looper. It only recycles the manager
     * and does not call the caller back.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            recycleMgr();
        }
    };

    /**
     * Ends a load before any reply is counted. Code 3, no conversations to load, is reported as
     * onSuccess(message); any other code goes to onError. Either way the timeout is cancelled and
     * the manager recycled.
     */
    private void finishReqOnError(final int code, final String message) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // 3: 没有可漫游的会话
                if (code == 3) {
                    if (mCallBack != null) {
                        mCallBack.onSuccess(message);
                    }
                } else {
                    if (mCallBack != null) {
                        mCallBack.onError(code, message);
                    }
                }
                mUIHandler.removeCallbacks(mTimeOutRunnable);
                mTimeStamp = 0;
                mTotalReqCount = 0;
                recycleMgr();
            }
        });
    }

    /**
     * Starts a load unless one is already running. A second call while mCallBack is set only gets
     * onProgress(50) sent to the first caller's callback; the new cb is ignored. The list is
     * sorted and requested on the worker thread.
     */
    @Override
    public void loadRecentMessage(final int loadMsgType, List<YWConversation> conversationList, IWxCallback cb) {
        LogHelper.d("im@roaming", "[Roaming-loadRecentMessage]start load conversationlist recent msg  loadMsgType== " + loadMsgType);
        // The busy check uses mCallBack, so a running load is never replaced by a second caller.
        if (mCallBack != null) {
            mCallBack.onProgress(50);
            return;
        } else {
            mCallBack = cb;
            mCallBack.onProgress(0);
        }
        if (conversationList == null || conversationList.isEmpty()) {
            LogHelper.i("im@roaming", "[Roaming-loadRecentMessage]漫游失败 会话为空");
            LogHelper.d("im@roaming", "[Roaming-loadRecentMessage]no conversation load recent msg");
            finishReqOnError(3, null);
            return;
        }
        // Copies the list so that later changes to the caller's list do not affect the worker
        // thread.
        final List<YWConversation> csvCopyList = new ArrayList<YWConversation>(conversationList);
        mUIHandler.postDelayed(mTimeOutRunnable, 120000L);
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.i("im@roaming", "[Roaming-loadRecentMessage]开始漫游最近会话列表的最新消息，每个会话批量取20条");
                LogHelper.d("im@roaming", "[Roaming-loadRecentMessage]conversation list size=" + csvCopyList.size() + " start load msgs") ;
                int code = loadMsgs(loadMsgType, csvCopyList);
                // 6: 请求已发出
                if (code != 6) {
                    LogHelper.d("im@roaming", "[Roaming-loadRecentMessage]load msg error code=" + code) ;
                    LogHelper.i("im@roaming", "[Roaming-loadRecentMessage]漫游失败 错误码 =" + code);
                    finishReqOnError(code, null);
                }
            }
        });
    }

    /**
     * Adds the conversation only for load types 0 and 1. For any other type nothing is added, so
     * loadMsgs sees empty lists and returns 3.
     */
    private void addConversationByType(int loadMsgType, List<YWConversation> tribeList,
            YWConversation convesation) {
        if (tribeList == null) {
            return;
        }
        switch (loadMsgType) {
        case 0:
            tribeList.add(convesation);
            break;
        //全量加载最新消息
        case 1:
            tribeList.add(convesation);
            break;
        default:
            break;
        }
    }

    /**
     * Splits the conversations into a P2P list, for P2P and SHOP types, and a tribe list, for
     * Tribe types that implement ITribeConversation; other types are dropped. It returns 3 when
     * nothing is left and 6 after both request kinds are sent.
     */
    private int loadMsgs(int type, List<YWConversation> csvList) {
        if (csvList == null) {
            return 3;
        }
        WxLog.d("myg", "csvList = " + csvList.size());
        List<YWConversation> p2pList = new ArrayList<YWConversation>();
        List<YWConversation> tribeList = new ArrayList<YWConversation>();
        for (YWConversation csv : csvList) {
            YWConversationType conversationType = ((IConversation) csv).getConversationType();
            LogHelper.d("im@roaming", "[Roaming-loadMsgs]conversation type=" + conversationType.toString() + " unread_type=" + type);
            switch (conversationType) {
            case P2P:
            case SHOP:
                addConversationByType(type, p2pList, csv);
                break;
            case Tribe:
                if (csv instanceof ITribeConversation)
                    addConversationByType(type, tribeList, csv);
                break;
            default:
                break;
            }
        }
        int tribeSize = tribeList.size();
        int p2pSize = p2pList.size();
        LogHelper.d("im@roaming", "[Roaming-loadMsgs]P2Psize = "+p2pSize+", TribeSize = "+tribeSize);
        if (p2pSize + tribeSize == 0) {
            return 3;
        }
        // One reply is expected for the whole P2P batch plus one per tribe. For example, 3 P2P and
        // 2 tribe conversations give 1 + 2 = 3. This post reaches the main looper before any
        // request is sent, so it is queued ahead of every result post.
        setReqCount((p2pSize > 0 ? 1 : 0) + tribeSize);
        this.type = type;
        loadP2PBatchMessage(p2pList);
        loadTribeFastMessage(tribeList);
        return 6;
    }

    /**
     * Runs on the main looper, like every decrement, so the counter is only ever changed on one
     * thread.
     */
    private void setReqCount(final int P2PSize) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTotalReqCount = P2PSize;
                mTimeStamp = 0;
            }
        });
    }

    /**
     * Sends one tribe request per conversation for up to 20 messages, reaching back from now to a
     * start time in seconds. The replies go to TribleMessageCallback.
     */
    private void loadTribeFastMessage(List<YWConversation> tribeList) {
        if (tribeList == null || tribeList.isEmpty()) {
            return;
        }

        LogHelper.d("im@roaming", "[Roaming-loadTribeFastMessage]loadTribeFastMessage type = " + type);
        Map<String, Long> reqTimeMap = new HashMap<String, Long>();
        mSyncTribeMessagesTime = SystemClock.elapsedRealtime();
        for (final YWConversation csv : tribeList) {
            String conversatonId = csv.getConversationId();
            long endTime = System.currentTimeMillis() / 1000;
            // 最多回溯30天
            long startTime = endTime - 2592000L;
            List<CloudSyncRequestTimeDuration> durationList = CloudTimeLineManager.getInstance().getSyncSucTimeLine(conversatonId, mUserId, mContext);
            if (!durationList.isEmpty() &&  durationList.get(0).getStartTime() > startTime) {
                startTime = durationList.get(0).getStartTime();
                LogHelper.d("im@roaming","[Roaming-loadTribeFastMessage]loadTribeFastMessage conversatonId" + conversatonId +"btime = " + startTime);
            }
            reqTimeMap.put(conversatonId, startTime);
            // The request end time, which is now, is passed as the callback's first constructor
            // argument, and the start time as its second.
            if (csv instanceof ITribeConversation)
                HttpChannel.getInstance().syncTribeMessages(mAccount, ((ITribeConversation) csv).getTribeId(), endTime, startTime, 20, null, false, new TribleMessageCallback(endTime, startTime, conversatonId));
        }

    }

    /**
     *
     * @param p2pList
     *            单聊会话
     */
    private void loadP2PBatchMessage(List<YWConversation> p2pList) {

        if (p2pList == null || p2pList.isEmpty()) {
            return;
        }

        LogHelper.d("im@roaming", "[Roaming-loadP2PBatchMessage]loadP2PBatchMessage type = " + type);
        // At most 40 P2P conversations go into one batch request, with both load types. Any beyond
        // that are not requested; the batch counts as one reply in setReqCount.
        final int maxCount = type == 1 ? 40 : 40;
        int size = 0;
        //键是会话id，值是截止时间
        Map<String, Long> reqReqTimeMap = new HashMap<String, Long>();
        int p2PListSize = p2pList.size();

        // The loop stops once size reaches maxCount or the list ends.
        for (int i = 0; i < p2PListSize && size != maxCount; i++) {
            String conversatonId = ((IConversation) p2pList.get(i)).getConversationId();
            // 最多回溯30天
            long startTime = System.currentTimeMillis() / 1000 - 2592000L;
            List<CloudSyncRequestTimeDuration> cycleDuration = CloudTimeLineManager.getInstance().getSyncSucTimeLine(conversatonId, mUserId, mContext);
            if (cycleDuration != null && !cycleDuration.isEmpty() && cycleDuration.get(0).getStartTime() > startTime) {
                startTime = cycleDuration.get(0).getStartTime();
            }
            // Hupan-style ids are turned into the other account id form before becoming request
            // keys. P2PMessageCallback matches reply keys against these keys and turns them back.
            if (AccountUtils.isCnhHupanUserId(conversatonId)) {
                conversatonId = AccountUtils.hupanIdToTbId(conversatonId);
            }
            reqReqTimeMap.put(conversatonId, startTime);
            size++;
        }

        // Taken right before the single batch call, so it times the round trip of that request.
        mSyncBatchP2PMessagesTime = SystemClock.elapsedRealtime();
        HttpChannel.getInstance().syncBatchP2PMessages(mAccount, reqReqTimeMap, 20, new P2PMessageCallback(reqReqTimeMap));
    }

    /**
     * Handles the single P2P batch reply. It parses on the worker thread, stores all messages in
     * one transaction, binds the sync ranges without writing files, and reports the stored
     * messages through updateResult(Map).
     */
    private class P2PMessageCallback implements IWxCallback {
        private Map<String, Long> mReqTimeMap;//请求时间

        public P2PMessageCallback(Map<String, Long> reqTimeMap) {
            mReqTimeMap = reqTimeMap;
        }

        @Override
        public void onSuccess(final Object... result) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    long timeNow = System.currentTimeMillis();
                    try {
                        // A valid reply has four items: a timestamp, a map from user id to
                        // messages, a label map, and a fourth item not read here. Anything else is
                        // treated as a P2P failure.
                        if (result != null && result.length == 4) {
                            // 时间戳
                            mTimeStamp = (Long) result[0];
                            Map<String, List<IMsg>> aliIdMsgMap = new HashMap<String, List<IMsg>>();//阿里id,list消息列表
                            Map<String, List<CloudSyncRequestTimeDuration>> aliIdTimeMap = new HashMap<String, List<CloudSyncRequestTimeDuration>>();//阿里id,cycle
                            Map<String, List<IMsg>> userIdMsgMap = (Map<String, List<IMsg>>) result[1];//用户id,list
                            Map<String, String> labelMap = (Map<String, String>) result[2];//用户id,label
                            //用户消息map为空,直接回调上层
                            if (userIdMsgMap == null || userIdMsgMap.isEmpty()) {
                                // An empty reply still counts as the P2P batch's single reply,
                                // through the per-conversation path with null values.
                                updateResult(null, null, null);
                            }
                            //用户消息不为空
                            else {
                                //遍历map
                                Set<Entry<String, List<IMsg>>> set = userIdMsgMap.entrySet();
                                for (Iterator<Entry<String, List<IMsg>>> iterator = set.iterator(); iterator.hasNext();) {
                                    Entry<String, List<IMsg>> entry = iterator.next();
                                    String userId = entry.getKey();
                                    List<IMsg> msgList = entry.getValue();
                                    // Only reply entries whose key was requested are kept; other
                                    // keys are skipped.
                                    if (mReqTimeMap.containsKey(userId)) {
                                        String label = "";
                                        if (labelMap != null && labelMap.containsKey(userId)) {
                                            label = labelMap.get(userId);
                                        }
                                        String conversationId = mReqTimeMap.containsKey(userId) ? userId : label;
                                        // Turns the key back into the hupan form used as the local
                                        // conversation id, so the stored messages and range line
                                        // up with the conversation.
                                        if (AccountUtils.isCnTaobaoUserId(conversationId)) {
                                            conversationId = AccountUtils.tbIdToHupanId(conversationId);
                                        }
                                        aliIdMsgMap.put(conversationId, msgList);
                                        // The map value, the request's start time, is passed as
                                        // bindTimeLine's endTime. The false flag skips writing
                                        // files, because the messages are stored together below.
                                        List<CloudSyncRequestTimeDuration> timeList = bindTimeLine(true, mTimeStamp, mReqTimeMap.get(userId),
                                                                                                    msgList, conversationId, false);
                                        aliIdTimeMap.put(conversationId, timeList);// 绑定时间线并且不写文件
                                    }
                                }
                            }
                            // 缓存消息
                            Map<String, List<Message>> result = CloudMessageManager.InsertMsgsWithOneTransaction(mContext, aliIdMsgMap, null, mUserId);
                            // When the reply was empty, updateResult(null, null, null) above has
                            // already counted this reply, so this guard keeps it from being
                            // counted twice.
                            if (userIdMsgMap != null && !userIdMsgMap.isEmpty()) {
                                updateResult(result);
                            }
                            UTWrapper.commitCustomUTEvent("Page_SessionList", 65118, false, null, "1", String.valueOf(SystemClock.elapsedRealtime()-mSyncBatchP2PMessagesTime), null);
                        } else {
                            // 拉取消息失败
                            updateResultOnError(4, mUserId);
                            UTWrapper.commitCustomUTEvent("Page_SessionList", 65118, true, null, "0", String.valueOf(SystemClock.elapsedRealtime()-mSyncBatchP2PMessagesTime), null);
                        }
                    } catch (Throwable e) {
                        WxLog.d(CloudConversationRecentMsgMgr.TAG, e.getMessage());
                        updateResultOnError(4, mUserId);
                        UTWrapper.commitCustomUTEvent("Page_SessionList", 65118, true, null, "0", String.valueOf(SystemClock.elapsedRealtime()-mSyncBatchP2PMessagesTime), null);
                    }
                    WxLog.d("P2PMessageCallback ", (System.currentTimeMillis() - timeNow) + "");
                }
            });
        }

        @Override
        public void onError(int errorCode, String message) {
            // Failure reported directly by the channel. The error code is only sent to the event,
            // and the caller always sees code 4.
            updateResultOnError(4, mUserId);
            long timeElapsed = SystemClock.elapsedRealtime()-mSyncBatchP2PMessagesTime;
            Map<String, String> errors = new HashMap<String, String>();
            errors.put("code", String.valueOf(errorCode));
            UTWrapper.commitCustomUTEvent("Page_SessionList", 65118, true, null, "0", String.valueOf(timeElapsed), errors);
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    /**
     *
     * @param isP2P 是否是单聊
     * @param timeStamp 服务器时间
     * @param endTime 终止时间
     * @param msgList 消息列表
     * @param conversationId 会话id
     * @param writeFile 是否写入文件
     * @return List<CloudSyncRequestTimeDuration>
     */
    private List<CloudSyncRequestTimeDuration> bindTimeLine(boolean isP2P, long timeStamp, long endTime, List<IMsg> msgList,
                                                            String conversationId, boolean writeFile) {
        // Merges a newly synced range into the conversation's stored timeline. The range runs from
        // timeStamp to either the time of the last message in the list or endTime. It can also
        // store the messages and write the timeline file, and it marks auto-sync as done for the
        // conversation.
        List<CloudSyncRequestTimeDuration> timeLine = CloudTimeLineManager.getInstance().getSyncSucTimeLine(conversationId, mUserId, mContext);
        long lastTime = 0;
        int size = 0;
        // When the list has 20 or more messages, which is the page size asked for, the range ends
        // at the last message's time. For example, 20 messages whose last time is T give timeStamp
        // to T. With fewer messages, such as 5, the range runs to endTime.
        if (msgList != null && !msgList.isEmpty() && msgList.size() >= 20) {
            lastTime = msgList.get(msgList.size()-1).getTime();
            size = msgList.size();
        } else {
            lastTime = endTime;
        }
        WxLog.d("bindTimeLine", conversationId+"sync.dev 合并时间 startTime == "+ timeStamp + " endTime == "+ lastTime + " list.size() == " + size);
        CloudTimeLineManager.getInstance().bindTime(timeLine, timeStamp, lastTime);
        // Only the tribe path passes true here. The P2P path stores its messages in one
        // transaction in the caller.
        if (writeFile) {
            if (isP2P)
                CloudMessageManager.InsertCloudSingleMessage(msgList, mContext, conversationId, mUserId, true, true);
            else
                CloudMessageManager.InsertCloudTribeMessage(msgList, mContext, conversationId, mUserId, true);
            CloudTimeLineManager.getInstance().writeTimeLineFile(conversationId, timeLine, mUserId, mContext);
        }
        AutoSyncInfo.setAutoSyncSuccess(conversationId);
        return timeLine;
    }

    /**
     * Handles one tribe conversation's reply. It unpacks the messages, binds and writes the synced
     * range and the messages, and then counts the reply through updateResult(conversationId, list,
     * lastTime).
     */
    class TribleMessageCallback implements IWxCallback {

        private long mStartTime = 0;
        private long mEndTime = 0;
        private String mConverstationId = null;

        /**
         * The first argument is stored as mStartTime and passed to bindTimeLine as its timeStamp.
         * The second is stored as mEndTime and passed as its endTime.
         */
        public TribleMessageCallback(long starttime, long endtime, String conversationId) {
            mStartTime = starttime;
            mEndTime = endtime;
            mConverstationId = conversationId;
        }

        @Override
        public void onSuccess(final Object... result) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A valid reply has two items, the message list and an update-time string.
                    // Anything else is counted as a tribe failure with code 5.
                    if (result != null && result.length == 2) {
                        // 消息结构
                        List<IMsg> msgList = (List<IMsg>) result[0];
                        String lastTime = (String) result[1];//更新时间
                        //解析消息
                        List<Message> imList = unpackCloudMsg(msgList);
                        // 消息同步成功区间存储
                        bindTimeLine(false, mStartTime, mEndTime, msgList, mConverstationId, true);//绑定时间线

                        updateResult(mConverstationId, imList, lastTime);
                        UTWrapper.commitCustomUTEvent("Page_SessionList", 65119, false, null, "1", String.valueOf(SystemClock.elapsedRealtime() - mSyncTribeMessagesTime), null);
                    } else {
                        updateResultOnError(5, mConverstationId);
                        UTWrapper.commitCustomUTEvent("Page_SessionList", 65119, true, null, "0", String.valueOf(SystemClock.elapsedRealtime() - mSyncTribeMessagesTime), null);
                    }
                }
            });
        }

        @Override
        public void onError(int errorCode, String message) {
            updateResultOnError(5, mConverstationId);
            UTWrapper.commitCustomUTEvent("Page_SessionList", 65119, true, null, "0", String.valueOf(SystemClock.elapsedRealtime() - mSyncTribeMessagesTime), null);
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    /**
     * Converts server messages with MsgPacker and marks each one as read. Messages that fail to
     * unpack are dropped, and a null or empty input gives an empty list.
     */
    @SuppressWarnings("unused")
    private List<Message> unpackCloudMsg(List<IMsg> imList) {

        List<Message> messages = new ArrayList<Message>();
        List<Message> retMessages = new ArrayList<Message>();
        if (imList != null && imList.size() > 0) {
            Message message;
            for (IMsg imsg : imList) {
                if ((message = mPacker.unpackMessage(imsg, null)) != null) {
                    // 默认标记成已读
                    message.setHasRead(YWMessageType.ReadState.read);
                    messages.add(message);
                    retMessages.add(message);
                }
            }
        }
        return retMessages;
    }

    /**
     * Static so the timeout runnable and the completion paths can end the shared instance. Setting
     * mMgr to null makes getInstance build a fresh manager next time.
     */
    private static void recycleMgr() {
        if (mMgr != null) {
            WxLog.d("recycleMgr", "sync.dev 回收同步最近消息管理器");
            mMgr.recycle();
            mMgr = null;
        }
    }

    /**
     * Clearing the callback lets a new load begin, and quitting the thread stops the worker
     * looper. Posts made after this to the worker handler will not run.
     */
    private void recycle() {
        mCallBack = null;
        if (mThread != null) {
            mThread.quit();
        }
  }
}
