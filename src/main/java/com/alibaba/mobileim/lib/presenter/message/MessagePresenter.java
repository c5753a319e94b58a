/*
 * Sends chunked P2P and tribe messages through WXMsgSendHandler and turns the handler's callbacks
 * into message state, caller notifications and usage events. Each send wraps the caller's callback
 * in a SendMessageStateNotify, which records the start time, throttles image progress and sets the
 * message's send state on success or failure. The same notifier posts the caller's callback onto
 * the main thread and commits a round-trip event keyed by conversation kind and message sub type.
 * An upload position store is created lazily on the first send and reused by later sends.
 * Separately, an auto-reply request built from a message's JSON content is passed to the socket
 * channel.
 */
package com.alibaba.mobileim.lib.presenter.message;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.IImageMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.upload.UploadDatabasePosition;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePresenter implements IMessagePresenter {
    private static final String TAG = MessagePresenter.class.getSimpleName();
    /**
     * Bound to the main looper, so every caller callback posted through it runs on the UI thread,
     * whatever thread the send handler reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Conversation kinds given to SendMessageStateNotify to choose the event page and event ID.
     */
    private static final int P2P_TYPE = 1;
    private static final int TRIBE_TYPE = 2;
    /**
     * Upload position store handed to every chunk send.
     */
    private ChunkPosition chunkPosition;

    /**
     * Built once from the first account's ID; later calls keep the same store even for a different
     * account.
     */
    private void initChunkPosition(EgoAccount account) {
        if (chunkPosition == null) {
            Application app = IMChannel.getApplication();
            String accountId = account.getID();
            chunkPosition = new UploadDatabasePosition(app, accountId);
        }
    }

    /**
     * 发群消息
     */
    @Override
    public void sendTribeChunkMessage(EgoAccount account, long tribeId, YWMessage message, IWxCallback callback) {
        // Unlike the P2P path, the message is not set to sending here before the handler is
        // called.
        Message m = (Message) message;
        SendMessageStateNotify notify = new SendMessageStateNotify(m, TRIBE_TYPE, callback);
        initChunkPosition(account);

        WXMsgSendHandler.sendTribeChunkMessage(account, chunkPosition, notify, m,
                tribeId, 10);

    }

    @Override
    public void sendP2PChunkMessage(EgoAccount account, String uid, YWMessage message, long sendTime, final IWxCallback callback) {
        Message m = (Message) message;
        //设置发送中状态
        m.setHasSend(YWMessageType.SendState.sending);
        SendMessageStateNotify notify = new SendMessageStateNotify(m, P2P_TYPE, callback);
        initChunkPosition(account);

        // sendTime is narrowed to int before it reaches the handler.
        WXMsgSendHandler.sendP2PChunkMessage(account, chunkPosition, notify, m,
                uid, (int) sendTime);
    }

    @Override
    public void sendAutoReplyRsp(EgoAccount account, YWMessage message, long id, IWxCallback callback) {
        Message wxMessage = (Message) message;
        // With the OpenIM app ID the method returns without sending anything.
        if(IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM){
            return;
        }
        JSONObject orderInfoJson = null;
        try {
            // Content must be a JSON object. Missing fields reach the request as empty strings or
            // null data, and content that fails to parse is only printed, so no request is sent.
            orderInfoJson = new JSONObject(wxMessage.getContent());
            // The request's outcome is only logged.
            SocketChannel.getInstance().reqAutoReply(account, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    WxLog.d(TAG, "reqAutoReply success");
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onError(int code, String info) {
                    WxLog.w(TAG, "reqAutoReply error" + code + "  info:" + info);
                }
            }, orderInfoJson.optString("serviceType"), orderInfoJson.optJSONObject("data"), orderInfoJson.optString("fromId"), orderInfoJson.optString("toId"), (int) id);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Adapter that the send handler calls back on. It moves each caller notification to the main
     * thread through handler.
     */
    private class SendMessageStateNotify implements IWxCallback {
        private YWMessage mMessage;
        private IWxCallback result;
        private long mType;
        /**
         * Taken with elapsedRealtime, so the round trip is not skewed by wall-clock changes.
         */
        private long mSendMsgStartTime;

        public SendMessageStateNotify(YWMessage message, int type, IWxCallback result) {
            mMessage = message;
            this.result = result;
            mType = type;
            mSendMsgStartTime = SystemClock.elapsedRealtime();
        }


        /**
         * Last forwarded progress; starting at -100 lets the first report through. Only image
         * messages are forwarded, and only when progress rises by more than progressStep: from 0,
         * a 3 is dropped and a 5 forwarded, then 9 is dropped and 10 forwarded.
         */
        protected int preProgress = -100;
        private static final int progressStep = 4;
        @Override
        public void onProgress(final int localProgress) {
            WxLog.d(TAG, "progress" + localProgress);
            if ((mMessage instanceof IImageMessage) && ((localProgress - preProgress) > progressStep)) {
                preProgress = localProgress;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // SendMessageStateNotify.this.result names the caller's callback, which a
                        // parameter of the same name hides inside onSuccess.
                        if (SendMessageStateNotify.this.result != null) {
                            SendMessageStateNotify.this.result.onProgress(localProgress);
                        }
                    }
                });
            }
        }

        @Override
        public void onSuccess(Object... result) {
            if (mMessage instanceof Message) {
                final Message message = (Message) mMessage;
                // Exactly one result counts as sent. A null result or any other length leaves the
                // message in init state and reports code 0 with empty text.
                if (result != null && result.length == 1) {
                    message.setHasSend(YWMessageType.SendState.sended);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SendMessageStateNotify.this.result != null) {
                                // The caller receives the message itself, not the handler's
                                // result.
                                SendMessageStateNotify.this.result.onSuccess(mMessage);
                            }
                        }
                    });
                    long roundTripTime = SystemClock.elapsedRealtime() - mSendMsgStartTime;
                    // Only sub types 8, 0, 1, 2 and 4 are recorded. P2P sends go to Page_P2PChat
                    // with event 65106 and tribe sends to Page_TribeChat with 65107, each with
                    // false, the sub type, "1" and the round trip in milliseconds.
                    if (message.getSubType() == 8) {
                        if (mType == P2P_TYPE) {//Page_P2PChat
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                    false, "8", "1", String.valueOf(roundTripTime), null);
                        } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                    false, "8", "1", String.valueOf(roundTripTime), null);
                        }
                    } else if (message.getSubType() == 0) {
                        if (mType == P2P_TYPE) {//Page_P2PChat
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                    false, "0", "1", String.valueOf(roundTripTime), null);
                        } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                    false, "0", "1", String.valueOf(roundTripTime),null);
                        }
                    } else if (message.getSubType() == 1) {
                        if (mType == P2P_TYPE) {//Page_P2PChat
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                    false, "1", "1", String.valueOf(roundTripTime),null);
                        } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                    false, "1", "1", String.valueOf(roundTripTime),null);
                        }
                    } else if (message.getSubType() == 2) {
                        if (mType == P2P_TYPE) {//Page_P2PChat
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                    false, "2", "1", String.valueOf(roundTripTime),null);
                        } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                    false, "2", "1",String.valueOf(roundTripTime),null);
                        }
                    }else if(message.getSubType() == 4){
                        if (mType == P2P_TYPE) {//Page_P2PChat
                            UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                    false, "4", "1", String.valueOf(roundTripTime),null);
                        } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                    false, "4", "1",String.valueOf(roundTripTime),null);
                        }
                    }
                } else {//等同于发送中失败了
                    message.setHasSend(YWMessageType.SendState.init);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SendMessageStateNotify.this.result != null) {
                                SendMessageStateNotify.this.result.onError(0, "");
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onError(final int code, final String info) {
            if (mMessage instanceof Message) {
                final Message message = (Message) mMessage;
                // Any error returns the message to init state, the same state the success path
                // uses for a malformed result.
                message.setHasSend(YWMessageType.SendState.init);
                long roundTripTime = SystemClock.elapsedRealtime() - mSendMsgStartTime;
                // Records the same events as the success path, but with true and "0".
                if (message.getSubType() == 8) {
                    if (mType == P2P_TYPE) {//Page_P2PChat
                        UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                true, "8", "0", String.valueOf(roundTripTime),null);
                    } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                        UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                true, "8", "0", String.valueOf(roundTripTime),null);
                    }
                } else if (message.getSubType() == 0) {
                    if (mType == P2P_TYPE) {//Page_P2PChat
                        UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                true, "0", "0", String.valueOf(roundTripTime),null);
                    } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                        UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                true, "0", "0", String.valueOf(roundTripTime),null);
                    }
                } else if (message.getSubType() == 1) {
                    if (mType == P2P_TYPE) {//Page_P2PChat
                        UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                true, "1", "0", String.valueOf(roundTripTime),null);
                    } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                        UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                true, "1", "0",String.valueOf(roundTripTime),null);
                    }
                } else if (message.getSubType() == 2) {
                    if (mType == P2P_TYPE) {//Page_P2PChat
                        UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                true, "2", "0", String.valueOf(roundTripTime),null);
                    } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                        UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                true, "2", "0",String.valueOf(roundTripTime),null);
                    }
                }else if(message.getSubType() == 4){
                    if (mType == P2P_TYPE) {//Page_P2PChat
                        UTWrapper.commitCustomUTEvent("Page_P2PChat", 65106,
                                true, "4", "0", String.valueOf(roundTripTime),null);
                    } else if (mType == TRIBE_TYPE) {//Page_TribeChat
                        UTWrapper.commitCustomUTEvent("Page_TribeChat", 65107,
                                true, "4", "0",String.valueOf(roundTripTime),null);
                    }
                }
            }

            // Posted even when mMessage is not a Message, passing the handler's code and text
            // unchanged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (SendMessageStateNotify.this.result != null) {
                        SendMessageStateNotify.this.result.onError(code, info);
                    }
                }
            });

        }
    }


}
