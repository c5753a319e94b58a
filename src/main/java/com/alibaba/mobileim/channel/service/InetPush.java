/*
 * Decodes server pushes and responses by command id and turns them into messages, plugin notices,
 * read times, tribe events, room events and login states for an IIChannelListener. doAction is the
 * entry point: it switches on cmdId and, for message notifications, on the inner message type. It
 * hands message bodies to unpackMessage and getMessageFromMsgItemList, offline pages to
 * handleOfflineMsg and unpackOfflineMsg, tribe data to notifyTribeMsg and unpackTribeMessages, and
 * read receipts to getReadTimeItem. Many paths then send an acknowledgement through
 * InetIO.asyncCall. The decoding and ack paths read wxContext, imageService and the current
 * conversation id, so the setters have to run before packets are handled.
 */
package com.alibaba.mobileim.channel.service;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendList;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfCommon;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfEsSysMsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfForcedisconnect;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfOperationtip;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspEhelpChgSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspEhelpGetSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetLogonInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspReadTimes;
import com.alibaba.mobileim.channel.itf.mimsc.Inputstatus;
import com.alibaba.mobileim.channel.itf.mimsc.LogonSessionInfo;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgAck;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.itf.mimsc.MsgStatus;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyContactOperate;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyGroupOperate;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyMessage;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPluginAck;
import com.alibaba.mobileim.channel.itf.mimsc.ReadTimes;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsMessage;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfMessage;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfUsersts;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomInfo;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;
import com.alibaba.mobileim.channel.itf.subscribemsg.NotifyMsg;
import com.alibaba.mobileim.channel.itf.subscribemsg.SubscribeMsg;
import com.alibaba.mobileim.channel.itf.tribe.PushInviteTribePacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeAudioMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeCustomMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeImageMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeNormalMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeShareMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.PushTribeSysMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.TribeAckPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;
import com.alibaba.mobileim.channel.message.card.CardMessagPacker;
import com.alibaba.mobileim.channel.message.card.CardMessageItem;
import com.alibaba.mobileim.channel.message.card.ICardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.profilecard.ProfileMessageItem;
import com.alibaba.mobileim.channel.message.pub.IPubPackerMessage;
import com.alibaba.mobileim.channel.message.pub.PubMessagePacker;
import com.alibaba.mobileim.channel.message.pub.PublicPlatMsg;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.message.template.ITemplatePackerMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.Base64;
import com.alibaba.mobileim.channel.util.SocketTrafficStatsUtil;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器发送过来的推到类，包含所有推的内容
 * doAction中包含所有的case,之后都根据这个来解析
 */
public class InetPush {

    private static final String TAG = InetPush.class.getSimpleName();
    /**
     * Gives the account id through getId(appId). That id is the uid in plugin acks, the author of
     * type 16 messages, and the reference for telling your own messages from others' when security
     * tips are expanded. forceDisconnect also writes the login state here.
     */
    private WXContextDefault wxContext;
    /**
     * Can stay null. generateImagePreViewUrl then leaves the preview size and URL unchanged. The
     * tribe image, public-platform and template packers receive it as given.
     */
    private IImageMsgPacker imageService;
    /**
     * Null until setCurrentConversationId runs. It is read only in the type 0/16 message path,
     * where a match with the sender's main account overrides the dingdong flag.
     */
    private String mConversationId; // 当前打开的会话
    /**
     * Contact ids that start with this prefix are tribe ids. replaceFirst strips the prefix to get
     * the numeric tribe id, so "chntribe42" becomes "42".
     */
    private static final String TRIBE_ID_PREFIX = "chntribe";

    public InetPush() {
    }

    /**
     * Stores the context without a check. forceDisconnect, the ack methods and the security-tip
     * expansion call it directly, so it has to be set before those paths run.
     */
    public void setWXConetxt(WXContextDefault wxContext) {
        this.wxContext = wxContext;
    }

    public void setImagePacker(IImageMsgPacker imageService) {
        WxLog.d(TAG, "setImagePacker " + imageService);
        this.imageService = imageService;
    }

    /**
     * Set from outside whenever the open conversation changes. doAction compares it with
     * AccountUtils.equalAccount against the main account of each incoming sender.
     */
    public void setCurrentConversationId(String conversationId) {
        mConversationId = conversationId;
    }

    /**
     * Handles a kick-off notice. It unpacks ImNtfForcedisconnect, resets InetIO, records the login
     * state by type (0 gives disconnect_user, any other value gives disconnect_sys), and then
     * passes type, ip and remark to logonKickedOff. If unpacking fails it returns before the
     * reset, so the connection and login state stay as they were.
     */
    void forceDisconnect(final IIChannelListener listener, byte[] data, int appId) {
        WxLog.d(TAG, "force disconnect");
        final ImNtfForcedisconnect imNtfForcedisconnect = new ImNtfForcedisconnect();
        int ret = imNtfForcedisconnect.unpackData(data);
        if (ret != 0) {
            WxLog.w(TAG, "unpack offline fail", new RuntimeException());
            return;
        }

        // The reset comes before the state change and the listener call. A RemoteException from
        // the listener, which is only logged, therefore cannot keep the IO layer running after a
        // kick-off.
        InetIO.getInstance().reset();
        try {

            if (imNtfForcedisconnect.getType() == 0) {
                wxContext.setLoginState(WXType.WXLoginState.disconnect_user.getValue());
            } else {
                wxContext.setLoginState(WXType.WXLoginState.disconnect_sys.getValue());
            }

            if (listener != null) {
                listener.logonKickedOff(imNtfForcedisconnect.getType(), imNtfForcedisconnect.getIp(),
                        imNtfForcedisconnect.getRemark());
            }
        } catch (RemoteException e) {
            WxLog.w(TAG, appId + " is not notifyed forceDisconnect.", e);
        }
    }

    /**
     * Handles one incoming packet. uuid joins cmdId and httpParam as decimal text, so cmdId 12
     * with httpParam 345 gives "12345", and it goes to the listeners with each delivery.
     * isDingDong may be rewritten inside a branch before the listener sees it. A RemoteException
     * from any listener call is caught only at the end, so it abandons the rest of the branch,
     * including an ack that would follow the callback.
     */
    void doAction(IIChannelListener listener, int appId, int bizId, int cmdId, byte[] data, long httpParam,
            boolean isDingDong) {
        String uuid = "" + cmdId + httpParam;
        WxLog.d(TAG, "InetPush:doAction, cmdid" + cmdId + "appId+" + appId + " bizId:" + bizId + "dingdong:"
                + isDingDong + " uuid" + uuid);
        // Traffic is counted from the raw byte length before any decoding, so it includes packets
        // that later fail to unpack.
        if (data != null) {
            SocketTrafficStatsUtil.addResponseSize(cmdId, data.length);
        }
        try {
            switch (cmdId) {
                // Instant-message notification. The inner msg type picks the sub-branch. An unpack
                // failure or an empty sender id drops the packet with no callback and no ack.
                case 16908304: {
                    WxLog.i(TAG, "msg coming!");
                    final ImNtfImmessage imNtfImmessage = new ImNtfImmessage();
                    int ret = imNtfImmessage.unpackData(data);
                    if (ret != 0) {
                        WxLog.w(TAG, "unpack msg fail", new RuntimeException());
                        break;
                    }
                    WxLog.i(TAG, "msg coming! msg type" + imNtfImmessage.getMsgType());
                    // imid keeps the sender id as received. The acks below are addressed to this
                    // raw id, while the listeners get the converted id from getSendId().
                    String imid = imNtfImmessage.getSendId();
                    if (TextUtils.isEmpty(imid))
                        break;
                    // Sender ids are converted to the hupan form for every type except 21. Type 21
                    // needs the raw id so getSubMsgID can parse it.
                    if (imNtfImmessage.getMsgType() != 21)
                        imNtfImmessage.setSendId(AccountUtils.tbIdToHupanId(imid));
                    switch (imNtfImmessage.getMsgType()) {

                        case 0:
                        case 16: {
                            // The whole list is delivered, but only the first item's msgId is
                            // acked. Items are numbered from the notification's msgId, so that is
                            // the acked id unless an earlier sub-message used an id and was then
                            // dropped.
                            List<MessageItem> messageItemList = unpackMessage(imNtfImmessage, appId);

                            if (messageItemList != null && messageItemList.size() > 0) {
                                MessageItem messageItem = messageItemList.get(0);
                                boolean doaction_return = false;
                                // The public-account test runs on the raw id, and the callback
                                // still gets the converted sender id.
                                if (AccountUtils.isCnPublicUserId(imid)) {//公众号的消息
                                    if (listener != null) {
                                        boolean action_return = listener.onPushPublicMessage(imNtfImmessage.getSendId(),
                                                messageItemList, uuid, isDingDong);
                                        doaction_return = doaction_return || action_return;
                                    }
                                } else {
                                    if (listener != null) {
                                        // In wx-service mode, when the sender's main account
                                        // equals the open conversation, the caller's dingdong is
                                        // replaced by an appId rule: true for appId 2 and false
                                        // for every other appId.
                                        if(InetIOService.isWxService()
                                                && AccountUtils.equalAccount(mConversationId,AccountUtils.getMainAccouintId(imNtfImmessage.getSendId()))){
                                            WxLog.i("ChannelStrategy", "在线分发策略校正:收到旺信正在聊天好友的消息，则始终让旺信提醒. appId=" + appId);
                                            if(appId==2){
                                                isDingDong=true;
                                            }else{
                                                isDingDong=false;
                                            }
                                        }
                                        boolean action_return = listener.onPushMessage(imNtfImmessage.getSendId(),
                                                messageItemList, bizId, uuid, isDingDong);
                                        doaction_return = doaction_return || action_return;
                                    }
                                }
                                //doaction_return true代表分发消息成功，false代表分发消息失败
                                int errorCode = doaction_return ? 0 : 1;
                                // The ack is sent even with no listener registered, and then it
                                // carries errorCode 1.
                                ackP2PMessage(messageItem.getMsgId(), imid, appId, bizId, (byte) errorCode);
                            }
                            break;
                        }
                        // Typing status. The body is decoded as Inputstatus without checking the
                        // unpack result, and no ack is sent for this type.
                        case 1: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            final Inputstatus inputstatus = new Inputstatus();
                            inputstatus.unpackData(inputs);
                            WxLog.d(TAG, "doaction inputStatus" + inputstatus.getInputStatus());
                            if (listener != null) {
                                listener.onInputStatus(inputstatus.getInputStatus(), imNtfImmessage.getSendId());
                            }
                            break;
                        }
                        // Type 3 is accepted and dropped, with no callback and no ack.
                        case 3:
                            break;
                        // Plugin message. An extra flag of 2 on plugin id 1 turns dingdong off for
                        // this delivery only. The ack reuses the decoded plugin id and item id,
                        // with the account id from wxContext.getId(appId) as uid.
                        case 4: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            final NotifyPlugin pluginMsg = new NotifyPlugin();
                            pluginMsg.unpackData(inputs);
                            int eFlag2 = pluginMsg.getExtraFlag();
                            WxLog.d(TAG, "ImNtfImmessage flag:" + eFlag2 + ",dingdong:" + isDingDong + " eFlag="
                                    + eFlag2);
                            if (eFlag2 == 2 && pluginMsg.getPluginid() == 1)
                                isDingDong = false;
                            boolean doaction_return = false;
                            if (listener != null) {
                                boolean action_return = false;
                                action_return = listener.onPushPlugin(pluginMsg,
                                        WXType.WXPluginMsgType.plugin_msg.getValue(), uuid, isDingDong);
                                doaction_return = doaction_return || action_return;
                            }
                            //doaction_return true代表分发消息成功，false代表分发消息失败
                            int errorCode = doaction_return ? 0 : 1;
                            ackPluginMessage(WXType.WXPluginMsgType.plugin_msg, imNtfImmessage.getMsgId(),
                                    pluginMsg.getPluginid(), pluginMsg.getItemid(), imid,wxContext.getId(appId),appId,bizId,(byte)errorCode);
                            break;
                        }
                        // Decodes the same NotifyPlugin body as type 4, but delivers and acks it
                        // as operation_msg and skips the dingdong adjustment.
                        case 5: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            final NotifyPlugin sys_tip = new NotifyPlugin();
                            sys_tip.unpackData(inputs);
                            boolean doaction_return = false;
                            if (listener != null) {
                                boolean action_return = listener.onPushPlugin(sys_tip,
                                        WXType.WXPluginMsgType.operation_msg.getValue(), uuid, isDingDong);
                                doaction_return = doaction_return || action_return;
                            }
                            //doaction_return true代表分发消息成功，false代表分发消息失败
                            int errorCode = doaction_return ? 0 : 1;
                            ackPluginMessage(WXType.WXPluginMsgType.operation_msg, imNtfImmessage.getMsgId(),
                                    sys_tip.getPluginid(), sys_tip.getItemid(), imid,wxContext.getId(appId),appId,bizId,(byte)errorCode);
                            break;
                        }
                        // Order-status notice. Only NotifyMessage type 1 is read, as JSON holding
                        // message_content with order_id, seller_nick and order_status. The seller
                        // nick goes through addCnhHupanPrefix before the callback. A missing key
                        // raises JSONException, which is logged. No ack is sent.
                        case 6: {
                            NotifyMessage notifyMsg = new NotifyMessage();
                            if (notifyMsg.unpackData(imNtfImmessage.getMessage()) == 0) {
                                String msg = notifyMsg.getMessage();
                                if (notifyMsg.getType() == 1) {
                                    try {
                                        JSONObject j = new JSONObject(msg);
                                        j = j.getJSONObject("message_content");
                                        long orderId = j.getLong("order_id");
                                        String peerId = j.getString("seller_nick");
                                        peerId = AccountUtils.addCnhHupanPrefix(peerId);
                                        int status = j.getInt("order_status");
                                        if (listener != null) {
                                            listener.onOrderStatusChange(orderId, peerId, status);
                                        }
                                    } catch (JSONException e) {
                                        WxLog.e("WxException", e.getMessage(), e);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // Handled like type 5: delivered and acked as operation_msg, with no
                        // dingdong adjustment.
                        case 8: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            final NotifyPlugin user_msg = new NotifyPlugin();
                            user_msg.unpackData(inputs);
                            boolean doaction_return = false;
                            if (listener != null) {
                                boolean action_return = listener.onPushPlugin(user_msg, WXType.WXPluginMsgType.operation_msg.getValue(),uuid,isDingDong);
                                doaction_return = doaction_return || action_return;
                            }
                            //doaction_return true代表分发消息成功，false代表分发消息失败
                            int errorCode = doaction_return ? 0 : 1;
                            ackPluginMessage(WXType.WXPluginMsgType.operation_msg, imNtfImmessage.getMsgId(),
                                    user_msg.getPluginid(), user_msg.getItemid(), imid,wxContext.getId(appId),appId,bizId,(byte)errorCode);
                            break;
                        }
                        // Subscription message. The body is text that SubscribeMsg.toNotifyPlugin
                        // turns into a NotifyPlugin. The number for the plugin id comes from the
                        // raw sender id through getSubMsgID. If that number does not parse, the
                        // packet is dropped with no ack.
                        case 21: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            final NotifyPlugin NotifyPlugin = SubscribeMsg.toNotifyPlugin(new String(inputs));
                            String pluginStr = AccountUtils.getSubMsgID(imNtfImmessage.getSendId());
                            final int localid;
                            try {
                                localid = Integer.parseInt(pluginStr);
                            } catch (NumberFormatException e) {
                                WxLog.e(TAG, "received a bad format submsg.");
                                break;
                            }
                            int type = WXType.WXPluginMsgType.plugin_msg.getValue();
                            // A local id of 0 marks a silent subscription message, which is sent
                            // as operation_msg. Any other id is mapped through getLocalSubmsgId
                            // and sent as plugin_msg.
                            if (localid == 0) {// 订阅号的静默消息
                                type = WXType.WXPluginMsgType.operation_msg.getValue();
                                NotifyPlugin.setPluginid(localid);
                            } else {
                                NotifyPlugin.setPluginid(SubscribeMsg.getLocalSubmsgId(localid));
                            }
                            // The notify time is the notification's send time. It is set before
                            // delivery so that the listener and the ack see the same plugin data.
                            NotifyPlugin.setNotifyTime(imNtfImmessage.getSendTime());
                            int eFlag1 = NotifyPlugin.getExtraFlag();
                            WxLog.d(TAG, "ImNtfImmessage flag:" + eFlag1 + ",dingdong:" + isDingDong + " eFlag="
                                    + eFlag1);
                            // This test reads the plugin id after the rewrite above. For non-zero
                            // local ids it therefore matches only when getLocalSubmsgId returns 1.
                            if (eFlag1 == 2 && NotifyPlugin.getPluginid() == 1)
                                isDingDong = false;
                            boolean doaction_return = false;
                            if (listener != null) {
                                boolean action_return = listener.onPushPlugin(NotifyPlugin,type, uuid,isDingDong);
                                doaction_return = doaction_return || action_return;
                            }
                            //doaction_return true代表分发消息成功，false代表分发消息失败
                            int errorCode = doaction_return ? 0 : 1;
                            // The ack kind is always plugin_msg, even when local id 0 made the
                            // delivery operation_msg. The plugin id acked is the rewritten one.
                            ackPluginMessage(WXType.WXPluginMsgType.plugin_msg, imNtfImmessage.getMsgId(),
                                    NotifyPlugin.getPluginid(), NotifyPlugin.getItemid(), imid,wxContext.getId(appId),appId,bizId,(byte)errorCode);
                            break;
                        }
                        // System notice. Only senders whose getPluginMsgID result is "wxdese" are
                        // delivered and acked. Other senders, and bodies that toSystemNotifyPlugin
                        // rejects, are dropped with no ack. The ack carries plugin id -1 and item
                        // id "0".
                        case 24: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            String subscribeMsg = new String(inputs);
                            WxLog.d(TAG, subscribeMsg);
                            final NotifyPlugin systemMsg = NotifyMsg.toSystemNotifyPlugin(subscribeMsg);
                            if (systemMsg == null) {
                                break;
                            }
                            String pluginStr = AccountUtils.getPluginMsgID(imNtfImmessage.getSendId());
                            if (pluginStr.equals("wxdese")) {// 系统消息
                                int type = WXType.WXPluginMsgType.system_msg.getValue();
                                boolean doaction_return = false;
                                if (listener != null) {
                                    boolean action_return = listener.onPushPlugin(systemMsg, type, uuid, isDingDong);
                                    doaction_return = doaction_return || action_return;
                                }
                                //doaction_return true代表分发消息成功，false代表分发消息失败
                                int errorCode = doaction_return ? 0 : 1;
                                ackPluginMessage(WXType.WXPluginMsgType.system_msg, imNtfImmessage.getMsgId(),
                                        -1L, "0", imid,wxContext.getId(appId),appId,bizId,(byte)errorCode);
                            }
                            break;
                        }
                        // Template message. Validity starts true and is cleared when msgSubType is
                        // present and is not 65, or when toNotifyPlugin returns null. A JSON parse
                        // failure on its own is only logged and does not clear it, since
                        // toNotifyPlugin decides next.
                        case 25: {
                            byte[] inputs = imNtfImmessage.getMessage();
                            String subscribeMsg = new String(inputs);
                            boolean templateMsgValid = true;
                            if (subscribeMsg != null) {
                                try {
                                    JSONObject s = new JSONObject(subscribeMsg);
                                    if(s.has("msgSubType")){
                                        int subType = s.getInt("msgSubType");
                                        if(subType!=65){
                                            templateMsgValid = false;
                                            WxLog.e(TAG, "msgSubType!=65的消息已被丢掉");
                                        }
                                    }
                                } catch (JSONException e) {
                                    WxLog.e("WxException", e.getMessage(), e);
                                }
                            }
                            final NotifyPlugin templateMsg = TemplateMsgPacker.toNotifyPlugin(subscribeMsg,
                                    imNtfImmessage.getMsgId());
                            if (templateMsg == null) {
                                templateMsgValid = false;
                            }
                            int bizType = 0;
                            if (templateMsg != null) {
                                bizType = templateMsg.getPluginType();
                            }
                            if (templateMsgValid) {
                                // Only plugin types 3 and 4 are delivered. Everything else is
                                // still acked, but with error code 1.
                                if (!(bizType >= 3 && bizType <= 4)) {
                                    templateMsgValid = false;
                                    WxLog.e(TAG, "biztype=" + bizType + "的消息已被丢掉");
                                }
                            }
                            if (templateMsgValid) {
                                // A template id that does not parse leaves the case with no ack.
                                // The invalid cases above are still acked, with 1.
                                String pluginStr = AccountUtils.getTemplateMsgID(imNtfImmessage.getSendId());
                                int localid1;
                                try {
                                    localid1 = Integer.parseInt(pluginStr);
                                } catch (NumberFormatException e) {
                                    WxLog.e(TAG, "received a bad format submsg.");
                                    break;
                                }
                                templateMsg.setPluginid(localid1);
                                int type = WXType.WXPluginMsgType.plugin_msg.getValue();
                                // bizType 4 maps the id through getLocalSubmsgId and is delivered
                                // as plugin_msg. bizType 3 keeps the parsed id and is delivered as
                                // operation_msg. The ack below uses plugin_msg in both cases.
                                if (bizType == 4) {
                                    templateMsg.setPluginid(SubscribeMsg.getLocalSubmsgId(localid1));
                                } else if (bizType == 3) {
                                    type = WXType.WXPluginMsgType.operation_msg.getValue();
                                    templateMsg.setPluginid(localid1);
                                }
                                templateMsg.setNotifyTime(imNtfImmessage.getSendTime());
                                if (listener != null) {
                                    // A listener's return value replaces validity, so a refused
                                    // delivery is acked with 1. With no listener, a valid message
                                    // is acked with 0.
                                    templateMsgValid = listener.onPushPlugin(templateMsg, type, uuid, isDingDong);
                                }
                            }
                            // 消息有效且分发成功（或无监听）时ackResult为0，否则为1
                            int errorCode = templateMsgValid ? 0 : 1;
                            // When toNotifyPlugin returned null, no ack is sent.
                            if (templateMsg != null) {
                                ackPluginMessage(WXType.WXPluginMsgType.plugin_msg, imNtfImmessage.getMsgId(),
                                        templateMsg.getPluginid(), templateMsg.getItemid(), imid,wxContext.getId(appId),appId,bizId,(byte)errorCode);
                            }
                            break;
                        }
                        // Contact-sync marker. No body is decoded. A bare MessageItem with the
                        // notification id and send time is passed with false as the last argument.
                        // The null test runs on the id after tbIdToHupanId, because type 17 was
                        // converted above.
                        case 17: {
                            String contact = imNtfImmessage.getSendId();
                            if (contact != null && listener != null) {
                                MessageItem messItem = new MessageItem(imNtfImmessage.getMsgId());
                                messItem.setTime(imNtfImmessage.getSendTime());
                                listener.onPushSyncContactMsg(contact, messItem, false);
                            }
                            break;
                        }
                        // Unknown inner types are logged with a stack trace, and no callback or
                        // ack follows.
                        default: {
                            WxLog.w(TAG, "ImNtfImmessage type unknown" + imNtfImmessage.getMsgType(),
                                    new RuntimeException());
                            break;
                        }
                    }
                    break;
                }
                // Offline-message response. ChannelStrategy.ifDingdongOfOfflineMsg first picks
                // dingdong from the raw bytes. handleOfflineMsg then decodes and delivers the page
                // and sends the offline ack itself.
                case 16777245: {
                    WxLog.i(TAG, "ImReqOfflinemsg coming");
                    if (data == null) {
                        TBSWrapper.commitTBSEvent(24215, "unpackData", "ImRspOfflinemsg");
                        break;
                    }
                    isDingDong = ChannelStrategy.ifDingdongOfOfflineMsg(data, appId, bizId, isDingDong);
                    boolean action_return = handleOfflineMsg(listener, data, appId, bizId, uuid, isDingDong);
                    // If offline handling delivered nothing, empty message maps are still pushed,
                    // so listeners waiting on this batch are released. onFinishPushOfflineMsg
                    // always follows whenever a listener exists.
                    if (!action_return && listener != null) {
                        // The fallback reads the whole response again as a NotifyPlugin only to
                        // get extraFlag and the plugin id for the dingdong rule. The result of
                        // that unpack is not checked.
                        NotifyPlugin psuh = new NotifyPlugin();
                        psuh.unpackData(data);
                        int eFlag = psuh.getExtraFlag();
                        WxLog.d(TAG, "ImReqOfflinemsg flag:" + eFlag + ",dingdong:" + isDingDong);
                        if (eFlag == 2 && psuh.getPluginid() == 1)
                            isDingDong = false;
                        listener.onPushMessages(new HashMap<String, List<MessageItem>>(), bizId, uuid, isDingDong);
                        listener.onPushPublicMessages(new HashMap<String, List<MessageItem>>(), uuid, isDingDong);
                    }
                    if (listener != null)
                        listener.onFinishPushOfflineMsg();
                    break;
                }

                // Read-times response. Each entry is sorted into a tribe, public or p2p list by
                // its contact id. onMessageReadTimeRsp first gets every entry together with the
                // retcode. Then each list goes to its own callback with the flag retcode == 0.
                case 16777745: {
                    WxLog.i(TAG, "ImReqReadTimes coming!");
                    if (data == null) {
                        TBSWrapper.commitTBSEvent(24215, "unpackData", "ImRspReadTimes");
                        break;
                    }
                    ImRspReadTimes imRspOntimelyMsg = new ImRspReadTimes();
                    int ret = imRspOntimelyMsg.unpackData(data);
                    if (ret == 0) {
                        List<ReadTimes> mReadTimesList = imRspOntimelyMsg.getReadTimesList();
                        if (mReadTimesList != null) {
                            List<ReadTimeItem> tribeReadTimeItems = new ArrayList<>();
                            List<ReadTimeItem> p2pReadTimeItems = new ArrayList<>();
                            List<ReadTimeItem> pubReadTimeItems = new ArrayList<>();
                            ReadTimeItem readTimeItem;
                            for (ReadTimes readTimes : mReadTimesList) {
                                if (readTimes != null) {
                                    String msgSendId = readTimes.getContact();
                                    // Tribe ids are found by prefix, and public ids by
                                    // isCnPublicUserId on the raw contact. All other entries count
                                    // as p2p, including ids that getReadTimeItem converts with
                                    // tbIdToHupanId.
                                    if(msgSendId.startsWith(TRIBE_ID_PREFIX)){
                                        readTimeItem = getReadTimeItem(readTimes, appId);
                                        if (readTimeItem != null){
                                            tribeReadTimeItems.add(readTimeItem);
                                            if(readTimeItem.getLastMsgItem()!=null){
                                                // The tribe entry's msgId is rewritten to the
                                                // decoded last message's id before
                                                // getReadTimeItemList runs over the same list below,
                                                // so the aggregate response carries those ids.
                                                readTimes.setMsgId(readTimeItem.getLastMsgItem().getMsgId());
                                            }
                                        }

                                    }
                                    else if (AccountUtils.isCnPublicUserId(msgSendId)) {
                                        readTimeItem = getReadTimeItem(readTimes, appId);
                                        if (readTimeItem != null)
                                            pubReadTimeItems.add(readTimeItem);
                                    }else{
                                        readTimeItem = getReadTimeItem(readTimes, appId);
                                        if (readTimeItem != null)
                                            p2pReadTimeItems.add(readTimeItem);
                                    }
                                }
                            }
                            // getReadTimeItemList calls getReadTimeItem again for every entry. The
                            // ReadTimeItem objects in this aggregate list are therefore separate
                            // from those in the three per-kind lists, and their last messages are
                            // decoded a second time.
                            if (listener != null)
                                listener.onMessageReadTimeRsp(getReadTimeItemList(imRspOntimelyMsg.getReadTimesList(),
                                        appId), imRspOntimelyMsg.getRetcode());
                            if (listener != null) {
                                listener.onMessageReadTimes(p2pReadTimeItems, imRspOntimelyMsg.getRetcode() == 0);
                                listener.onTribeMessageReadTimes(tribeReadTimeItems,
                                        imRspOntimelyMsg.getRetcode() == 0);
                                listener.onPubMessageReadTimes(pubReadTimeItems, imRspOntimelyMsg.getRetcode() == 0);
                            }

                        }
                    }
                    break;
                }
                // Read notice. The decoded entry first goes to onMessageReadTimeNotify. The same
                // entry is then routed by contact kind to the tribe, public or p2p read-time
                // callback with its timestamp.
                case 16908818: {
                    WxLog.i(TAG, "ImNtfMessageRead coming!");
                    ImNtfMessageRead imNtfMessageRead = new ImNtfMessageRead();
                    int ret = imNtfMessageRead.unpackData(data);
                    if (ret == 0) {
                        ReadTimeItem readTimeItem = getReadTimeItem(imNtfMessageRead.getReadTimes(), appId);
                        if (readTimeItem != null && listener != null)
                            listener.onMessageReadTimeNotify(readTimeItem);
                        ReadTimes mReadTime = imNtfMessageRead.getReadTimes();
                        if (mReadTime != null) {
                            String mContact = mReadTime.getContact();
                            int timeStamp = mReadTime.getTimestamp();
                            if (!TextUtils.isEmpty(mContact)) {
                                if (mContact.startsWith(TRIBE_ID_PREFIX)) {
                                    // The tribe callback fires only when what remains after the
                                    // prefix is all digits. "chntribe123" reports tribe 123, and a
                                    // remainder with letters is dropped.
                                    String tribeId = mContact.replaceFirst(TRIBE_ID_PREFIX, "");
                                    if (TextUtils.isDigitsOnly(tribeId)) {
                                        if (listener != null)
                                            listener.onTribeMessageReadTime(Long.valueOf(tribeId), timeStamp);
                                    }
                                } else if (AccountUtils.isCnPublicUserId(mContact)) {
                                    if (listener != null)
                                        listener.onPubMessageReadTime(mContact, timeStamp);
                                } else {
                                    // Only ids that isCnTaobaoUserId accepts are converted. Other
                                    // p2p contacts reach onMessageReadTime unchanged.
                                    if (AccountUtils.isCnTaobaoUserId(mContact)) {
                                        mContact = AccountUtils.tbIdToHupanId(mContact);
                                    }
                                    if (listener != null)
                                        listener.onMessageReadTime(mContact, timeStamp);
                                }
                            }else{
                                // An empty or null contact still reaches onMessageReadTime, passed
                                // as it is, together with the timestamp.
                                if (listener != null)
                                    listener.onMessageReadTime(mContact, timeStamp);
                            }
                        }
                    }
                    break;
                }
                // Operation tip. The outer msg type chooses how the inner bytes are decoded, and
                // data is reassigned to those inner bytes. No sub-branch sends an ack.
                case 16908331: {
                    WxLog.i(TAG, "ImNtfOperationtip msg coming!");
                    final ImNtfOperationtip imNtfOperationtip = new ImNtfOperationtip();
                    int ret = imNtfOperationtip.unpackData(data);
                    if (ret != 0) {
                        WxLog.w(TAG, "ImNtfOperationtip unpack fail", new RuntimeException());
                        break;
                    }
                    byte type = imNtfOperationtip.getMsgType();
                    data = imNtfOperationtip.getMessage();
                    WxLog.i(TAG, "ImNtfOperationtip msg type" + type);
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            // Contact operation. The unpack result is not checked, and the
                            // callback gets the operation type, peer, peer name and message.
                            NotifyContactOperate operate = new NotifyContactOperate();
                            operate.unpackData(data);
                            if (listener != null)
                                listener.onContactNotify(operate.getOptype(), operate.getPeerId(),
                                        operate.getPeerName(), operate.getMessage(), uuid, isDingDong);
                            break;
                        case 2: {
                            // Uses the same dingdong rule as plugin messages: extra flag 2 on
                            // plugin id 1 silences this delivery. The listener's return value is
                            // ignored, because nothing is acked here.
                            final NotifyPlugin pluginOpMsg = new NotifyPlugin();
                            pluginOpMsg.unpackData(data);
                            int eFlag = pluginOpMsg.getExtraFlag();
                            WxLog.d(TAG, "ImNtfOperationtip flag:" + eFlag + ",dingdong:" + isDingDong + " eFlag="
                                    + eFlag);
                            if (eFlag == 2 && pluginOpMsg.getPluginid() == 1)
                                isDingDong = false;
                            if (listener != null) {
                                listener.onPushPlugin(pluginOpMsg, WXType.WXPluginMsgType.plugin_msg.getValue(), uuid,isDingDong);
                            }
                        }
                            break;

                        case 3: {
                            FriendRecommendList friendRecommendList = new FriendRecommendList();
                            friendRecommendList.unpackData(data);
                            if (listener != null)
                                listener.onRecommendFriend(friendRecommendList.getItems(), uuid, isDingDong);
                            break;
                        }
                        case 4: {
                            // This body unpacks from a PackData buffer and reports problems by
                            // throwing PackException, not through a return code. A failure is
                            // logged and no callback follows.
                            final NotifyGroupOperate impNotifyGroupOperate = new NotifyGroupOperate();
                            PackData packData = new PackData();
                            packData.resetInBuff(data);
                            try {
                                impNotifyGroupOperate.unpackData(packData);
                                if (listener != null)
                                    listener.onNtfGroupOperate(impNotifyGroupOperate.getOptype(),
                                            impNotifyGroupOperate.getGroupInfo(), impNotifyGroupOperate.getTimestamp());
                            } catch (PackException e) {
                                WxLog.e(TAG, "", e);
                            }
                            break;
                        }
                        default: {
                            WxLog.w(TAG, "ImNtfOperationtip type unknown" + type, new RuntimeException());
                            break;
                        }
                    }
                    break;
                }
                case 16908545: {
                    // Tribe notification. The operation name and string data go to notifyTribeMsg,
                    // which sends its own ack. Its boolean result is not used here.
                    WxLog.i(TAG, "ImNtfTribe coming!");
                    final ImNtfTribe imNtfTribeBody = new ImNtfTribe();
                    int ret = imNtfTribeBody.unpackData(data);
                    if (ret != 0) {
                        WxLog.w(TAG, "ImNtfTribe unpack fail", new RuntimeException());
                        break;
                    }
                    notifyTribeMsg(listener, imNtfTribeBody.getOperation(), imNtfTribeBody.getData(), appId, bizId,
                            uuid, isDingDong);
                    break;
                }
                // Logon-info response. Each session in the list goes to handleLogonSessionInfo in
                // list order, giving one listener call per session.
                case 67108865: {
                    WxLog.i(TAG, "ImReqGetLogonInfo coming!");
                    if (data == null) {
                        TBSWrapper.commitTBSEvent(24215, "unpackData", "ImRspGetLogonInfo");
                        break;
                    }
                    ImRspGetLogonInfo imRspGetLogonInfo = new ImRspGetLogonInfo();
                    int ret = imRspGetLogonInfo.unpackData(data);
                    if (ret == 0) {
                        List<LogonSessionInfo> list = imRspGetLogonInfo.getSessionList();
                        // An empty or null session list is only logged.
                        if (list == null || list.size() <= 0) {
                            WxLog.e(TAG, "ImReqGetLogonInfo infoList error infoList=" + list);
                        } else {
                            for (LogonSessionInfo info : list) {
                                handleLogonSessionInfo(listener, info);
                            }
                        }
                    } else {
                        WxLog.e(TAG, "unpackData ImRspGetLogonInfo error");
                    }
                    break;
                }
                // Common notification keyed by an operation string that is compared without regard
                // to case. message_filter and message_security carry JSON with msgid and optional
                // tips. need_auth_check carries sessionid, msgid and toid. A packet without msgid
                // produces no callback.
                case 16908353: {
                    WxLog.i(TAG, "ImNtfCommon coming!");
                    if (data == null)
                        break;
                    try {
                        ImNtfCommon ntfImNtfCommon = new ImNtfCommon();
                        int ret = ntfImNtfCommon.unpackData(data);
                        if (ret == 0) {
                            if (ntfImNtfCommon.getOperation().equalsIgnoreCase("message_filter")
                                    || ntfImNtfCommon.getOperation().equalsIgnoreCase("message_security")) {
                                JSONObject jsonObject = new JSONObject(ntfImNtfCommon.getData());
                                if (jsonObject != null) {
                                    if (jsonObject.has("msgid")) {
                                        long msgid = jsonObject.optLong("msgid");
                                        List<String> tipList = parseSecurityTips(jsonObject);
                                        if (listener != null) {
                                            // A filter notice that carries tips is reported
                                            // through onMsgSecurity with level 1, and one without
                                            // tips through onMsgFilter. A security notice always
                                            // uses level 2, even when its tip list is empty. All
                                            // three calls use wxContext.getId(0) as the account.
                                            if (ntfImNtfCommon.getOperation().equalsIgnoreCase("message_filter")) {
                                                if (tipList.size() > 0) {
                                                    listener.onMsgSecurity(msgid, wxContext.getId(0),
                                                            tipList, 1);
                                                } else {
                                                    listener.onMsgFilter(msgid, wxContext.getId(0));
                                                }
                                            } else
                                                listener.onMsgSecurity(msgid, wxContext.getId(0), tipList,
                                                        2);
                                        }
                                    }
                                }
                            }
                            if (ntfImNtfCommon.getOperation().equalsIgnoreCase("need_auth_check")) {
                                JSONObject jsonObject = new JSONObject(ntfImNtfCommon.getData());
                                if (jsonObject != null) {
                                    if (jsonObject.has("sessionid") && jsonObject.has("msgid")
                                            && jsonObject.has("toid")) {
                                        String sessionid = jsonObject.optString("sessionid");
                                        long msgid = jsonObject.optLong("msgid");
                                        String taobaoId = jsonObject.optString("toid");
                                        // toid is converted with tbIdToHupanId. The callback runs
                                        // only when the converted id is non-null.
                                        String peerId = AccountUtils.tbIdToHupanId(taobaoId);
                                        if (listener != null && peerId != null && sessionid != null)
                                            listener.onNeedAuthCheck(msgid, peerId, sessionid);
                                    }
                                }
                            }

                        } else {
                            WxLog.e(TAG, "unpackData ImNtfCommon error");
                        }
                    } catch (JSONException e) {
                        WxLog.w(TAG, e);
                    } catch (Exception e) {
                        WxLog.e(TAG, e.toString());
                    }
                    break;

                }
                // Service notice. Each info entry is copied key by key into a Bundle, which is
                // passed with the packet's type. A missing or empty info map drops the packet.
                case 16908355: {// 服务号notify
                    ImNtfEsSysMsg esspush = new ImNtfEsSysMsg();
                    int ret = esspush.unpackData(data);
                    if (ret != 0) {
                        WxLog.e(TAG, "ImNtfEsSysMsg unpackData err");
                        break;
                    }
                    Map<String, String> infolist = esspush.getInfo();
                    if (infolist == null || infolist.isEmpty()) {
                        WxLog.e(TAG, "ImNtfEsSysMsg getInfo is err");
                        break;
                    }
                    Iterator<Map.Entry<String, String>> _infoIt = infolist.entrySet().iterator();
                    Bundle bundle = new Bundle();
                    while (_infoIt.hasNext()) {
                        Map.Entry<String, String> _info = _infoIt.next();
                        bundle.putString(_info.getKey(), _info.getValue());
                    }
                    try {
                        listener.onNtfEsSysMsg(esspush.getType(), bundle);
                    } catch (RemoteException e) {
                    }
                    break;
                }
                // Get-service-mode response. Unpack errors and non-zero retcodes are only logged.
                // On success, timestamp and onService go as decimal strings under type 0, the same
                // Bundle shape that the change-mode reply and ResponseFail send.
                case 16777345: {
                    // 获取服务状态
                    ImRspEhelpGetSrvMode srvMode = new ImRspEhelpGetSrvMode();
                    int ret = srvMode.unpackData(data);
                    if (ret != 0) {
                        WxLog.e(TAG, "ImRspEhelpGetSrvMode unpackData err");
                        break;
                    }
                    if (srvMode.getRetcode() != 0) {
                        WxLog.e(TAG, "ImRspEhelpGetSrvMode retcode err=" + srvMode.getRetcode());
                        break;
                    }
                    long timestamp = srvMode.getTimestamp();
                    long onService = srvMode.getOnServer();
                    Bundle param = new Bundle();
                    param.putString("timestamp", timestamp + "");
                    param.putString("onService", onService + "");
                    try {
                        listener.onNtfEsSysMsg(0, param);
                    } catch (RemoteException e) {

                    }
                    break;
                }
                // Change-mode response. A non-zero retcode is still reported, with timestamp 0 and
                // E_SERVICE_STATUS_ERR as onService, so the listener gets an answer in either
                // case. Only an unpack failure ends the branch without a callback.
                case 16777332: {
                    // 切换服务状态
                    ImRspEhelpChgSrvMode srvMode = new ImRspEhelpChgSrvMode();
                    int ret = srvMode.unpackData(data);
                    if (ret != 0) {
                        WxLog.e(TAG, "ImRspEhelpChgSrvMode unpackData err");
                        break;
                    }
                    long timestamp = 0;
                    long onService = 0;
                    if (srvMode.getRetcode() != 0) {
                        WxLog.e(TAG, "ImRspEhelpChgSrvMode retcode err=" + srvMode.getRetcode());
                        onService = WXConstant.E_SERVICE_STATUS.E_SERVICE_STATUS_ERR;
                    } else {
                        timestamp = srvMode.getTimestamp();
                        onService = srvMode.getOnServer();
                    }
                    Bundle param = new Bundle();
                    param.putString("timestamp", timestamp + "");
                    param.putString("onService", onService + "");
                    try {
                        listener.onNtfEsSysMsg(0, param);
                    } catch (RemoteException e) {

                    }
                    break;
                }
                // Room creation. Passes room id, creator and the RoomInfo member times, message
                // times and member list to onCreateRoom.
                case 218234881: {
                    WxLog.i(TAG, "MpcsNtfCreateroom msg coming!");
                    final MpcsNtfCreateroom mpcsNtfCreateroom = new MpcsNtfCreateroom();
                    int errCode = mpcsNtfCreateroom.unpackData(data);
                    if (errCode != 0) {
                        WxLog.w(TAG, "MpcsNtfCreateroom unpack fail", new RuntimeException());
                        break;
                    }
                    RoomInfo rInfo = mpcsNtfCreateroom.getInfo();
                    if (listener != null)
                        listener.onCreateRoom(mpcsNtfCreateroom.getRoomId(), mpcsNtfCreateroom.getCreater(),
                                rInfo.getMemberTimes(), rInfo.getMsgTimes(), rInfo.getMemberList());
                    break;
                }
                // Room message notice. Only msg type 0 reaches onRoomMessageNotify, and only the
                // room id is passed, not the message itself.
                case 218234885: {
                    WxLog.i(TAG, "MpcsNtfMessage coming!");
                    final MpcsNtfMessage mpcsNtfMessage = new MpcsNtfMessage();
                    int errCode = mpcsNtfMessage.unpackData(data);
                    if (errCode != 0) {
                        WxLog.w(TAG, "MpcsNtfMessage unpack fail", new RuntimeException());
                        break;
                    }
                    if (mpcsNtfMessage.getMsgType() == 0) {
                        if (listener != null)
                            listener.onRoomMessageNotify(mpcsNtfMessage.getRoomId(), uuid, isDingDong);
                    }
                    break;
                }
                // Room member change. Every field of MpcsNtfUsersts goes to one onRoomMemberChange
                // call with uuid and dingdong.
                case 218235137: {
                    WxLog.i(TAG, "MpcsNtfUsersts coming!");
                    final MpcsNtfUsersts mpcsNtfUsersts = new MpcsNtfUsersts();
                    int errCode = mpcsNtfUsersts.unpackData(data);
                    if (errCode != 0) {
                        WxLog.w(TAG, "MpcsNtfUsersts unpack fail", new RuntimeException());
                        break;
                    }
                    if (listener != null)
                        listener.onRoomMemberChange(mpcsNtfUsersts.getRoomId(), mpcsNtfUsersts.getNickName(),
                                mpcsNtfUsersts.getFromId(), mpcsNtfUsersts.getInviter(), mpcsNtfUsersts.getType(),
                                mpcsNtfUsersts.getMemberTimes(), uuid, isDingDong);
                    break;
                }
                default: {
                    WxLog.w(TAG, "doAction cmd unknown" + cmdId);
                    break;
                }
            }
        } catch (DeadObjectException e) {
            WxLog.w(TAG, e);
        } catch (RemoteException e) {
            WxLog.w(TAG, e);
        }
    }

    /**
     * Collects the non-empty ntf_msg strings from the objects in the tips array, in array order.
     * With no tips key the list is empty. Entries that are not objects or lack ntf_msg are
     * skipped, so [{"ntf_msg":"a"},{},3] gives ["a"].
     */
    private List<String> parseSecurityTips(JSONObject jsonObject) {
        List<String> tipList=new ArrayList<>();
        String tip=null;
        if(jsonObject.has("tips")){
            JSONObject ntfObject=null;
            JSONArray tipArray=jsonObject.optJSONArray("tips");
            for(int i=0;i<tipArray.length();i++){
                ntfObject=tipArray.optJSONObject(i);
                if(ntfObject!=null&&ntfObject.has("ntf_msg")){
                    tip=ntfObject.optString("ntf_msg");
                    if(!WXUtil.isEmpty(tip)){
                        tipList.add(tip);
                    }

                }
            }
        }
        return tipList;
    }

    /**
     * Maps the operation name onto WXTribeOperation by exact enum name. Unknown names, and a null
     * name (Enum.valueOf throws NullPointerException for it), return false with no ack. The result
     * counts as delivery success for the offline path. Acks go through ackTribeMessage.
     */
    private boolean notifyTribeMsg(IIChannelListener listener, String operation, String data, int appId, int bizId,
            String uuid, boolean dingdong) throws RemoteException {
        WXType.WXTribeOperation enumOp = null;
        try {
            enumOp = Enum.valueOf(WXType.WXTribeOperation.class, operation);
        } catch (IllegalArgumentException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        if (IMChannel.DEBUG)
            WxLog.d(TAG, "notifyTribeMsg:" + data + " operation=" + operation);
        // For app id 100, only the PC online-status operation is handled. Every other tribe
        // operation is refused before it is unpacked.
        if (IMChannel.getAppId() == 100 && !WXType.WXTribeOperation.PCOnlineStatusNotify.equals(enumOp)) {
            WxLog.i(TAG, "notifyTribeMsg return false");
            return false;
        }
        // Invite. The invite data is unpacked before the listener is checked. With no listener, or
        // when the listener returns false, nothing is acked and false is returned.
        if (WXType.WXTribeOperation.inviteTribe.equals(enumOp)) {
            PushInviteTribePacker pushInviteTribePacker = new PushInviteTribePacker();
            pushInviteTribePacker.unpackData(data);
            boolean ret = false;
            if (listener != null) {
                boolean retTribeInvite = listener.onTribeInvite(pushInviteTribePacker.getTid(),
                        pushInviteTribePacker.getName(), pushInviteTribePacker.getManager(),
                        pushInviteTribePacker.getRecommender(), pushInviteTribePacker.getValidatecode(), uuid,
                        dingdong);
                // Only the listener's result decides the ack. The invite is acked with the
                // tribeAck request only after the listener accepts it.
                if (!ret) {
                    ret = retTribeInvite;
                }
            }
            if (ret) {
                ackTribeMessage(WXType.WXTribeOperation.inviteTribe.name(), pushInviteTribePacker.getAckId(), appId, bizId);
                return true;
            } else {
                WxLog.w(TAG, "listener is null");
                return false;
            }
        } else if (WXType.WXTribeOperation.tribeMsg.equals(enumOp)) {
            // The envelope is unpacked here for tid and ackId, and again inside
            // unpackTribeMessages for its message array. Ordinary items and system items go to
            // separate callbacks, and both are made whenever a listener exists.
            PushTribeMsgPacker packer = new PushTribeMsgPacker();
            packer.unpackData(data);
            long tid = packer.getTid();
            String ackId = packer.getAckId();
            boolean ret = false;
            List<MessageItem> tribeMsglist = new ArrayList<MessageItem>();
            List<MessageItem> tribeSysMsglist = new ArrayList<MessageItem>();
            unpackTribeMessages(enumOp, data, tribeMsglist, tribeSysMsglist, appId);
            if (listener != null) {
                boolean retTribeMessage = listener.onTribeMessage(tid, tribeMsglist, uuid, dingdong);
                boolean retTribeSysMessage = listener.onTribeSysMessage(tid, tribeSysMsglist, uuid, dingdong);
                // Because ret starts false, the two guarded ORs amount to retTribeMessage ||
                // retTribeSysMessage, so either callback's success acks the batch.
                if (!ret) {
                    ret |= retTribeMessage;
                }
                if (!ret) {
                    ret |= retTribeSysMessage;
                }
            }

            if (ret) {
                ackTribeMessage(WXType.WXTribeOperation.tribeMsg.name(), ackId, appId, bizId);
                return true;
            } else {
                return false;
            }
        } else if (WXType.WXTribeOperation.PCOnlineStatusNotify.equals(enumOp)) {
            byte onlineState = WXType.WXOnlineState.online.getValue();
            // Data of "0" means offline and "1" means online; any other value is rejected. The
            // state is reported as a session with appId 6 and devtype 0.
            if ("0".equals(data)) {
                onlineState = WXType.WXOnlineState.offline.getValue();
            } else if ("1".equals(data)) {
                onlineState = WXType.WXOnlineState.online.getValue();
            } else {
                return false;
            }
            // The state goes through handleLogonSessionInfo, the same path as logon-info
            // responses. true is returned whether or not a listener exists.
            LogonSessionInfo logonSessionInfo = new LogonSessionInfo();
            logonSessionInfo.setDevtype((byte) 0);
            logonSessionInfo.setAppId((byte) 6);
            logonSessionInfo.setStatus(onlineState);
            handleLogonSessionInfo(listener, logonSessionInfo);
            return true;
        } else {
            try {
                JSONObject obj = new JSONObject(data);
                // Operations not handled above are acked whenever their JSON carries an ackId,
                // whether or not a listener exists. JSON errors are ignored.
                if (obj.has("ackId")) {
                    ackTribeMessage(operation, obj.getString("ackId"), appId, bizId);
                }
            } catch (Exception e) {

            }

            // Any other operation goes to onOtherTribeMsg as raw JSON text. The return value only
            // reflects whether a listener exists, not what it answered.
            if (listener != null) {
                listener.onOtherTribeMsg(operation, data, appId, bizId, uuid, dingdong);
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Decodes the message array of a tribeMsg JSON envelope into MessageItems, each marked with
     * the envelope's offline flag. Ordinary items are appended to messageItems and the six system
     * types to systemItems, and either list may be null to discard that kind. An element that
     * throws JSONException is logged and skipped while later elements continue. Only tribeMsg is
     * accepted. Empty JSON or a null op returns with the lists untouched.
     */
    private void unpackTribeMessages(WXType.WXTribeOperation op, String jsonstr, List<MessageItem> messageItems,
            List<MessageItem> systemItems, int appId) {
        if (TextUtils.isEmpty(jsonstr) || op == null)
            return;
        if (!WXType.WXTribeOperation.tribeMsg.equals(op)) {
            WxLog.e(TAG, "unpackTribeMessages illegal operations");
            return;
        }

        PushTribeMsgPacker packer = new PushTribeMsgPacker();
        packer.unpackData(jsonstr);
        List<MessageItem> messageItemList1;
        long tid = packer.getTid();
        JSONArray jsonArray = packer.getMsgArray();
        if (jsonArray == null)
            return;
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                int msgType = obj.getInt("msgType");
                String extData = obj.optString("extData");
                if (msgType == WXType.WXTribeMsgType.image.getValue()) {
                    // The image packer needs the image service, the current account id and the
                    // tribe id. It produces a single item rather than a list.
                    PushTribeImageMsgPacker imageMsgPacker = new PushTribeImageMsgPacker(imageService,
                            wxContext.getId(appId), tid);
                    imageMsgPacker.unpackData(obj.toString());
                    MessageItem item = imageMsgPacker.getMsgItem();
                    item.setIsOffile(packer.getIsOfflineMsg());
                    unpackClientDate(item, extData);

                    if (messageItems != null)
                        messageItems.add(item);
                } else if (msgType == WXType.WXTribeMsgType.sysAdd2Tribe.getValue()
                        || msgType == WXType.WXTribeMsgType.sysCloseTribe.getValue()
                        || msgType == WXType.WXTribeMsgType.sysDelMember.getValue()
                        || msgType == WXType.WXTribeMsgType.sysQuitTribe.getValue()
                        || msgType == WXType.WXTribeMsgType.sysManagerChanged.getValue()
                        || msgType == WXType.WXTribeMsgType.sysTribeInfoChanged.getValue()) {
                    // System items skip unpackClientDate, so their from field stays unset.
                    PushTribeSysMsgPacker sysMsgPacker = new PushTribeSysMsgPacker(msgType);
                    sysMsgPacker.unpackData(obj.toString());
                    MessageItem item = sysMsgPacker.getMsgItem();
                    item.setIsOffile(packer.getIsOfflineMsg());
                    if (systemItems != null)
                        systemItems.add(item);//系统消息单独放入systemItems
                } else if (msgType == WXType.WXTribeMsgType.shareTransparent.getValue()) {
                    WxLog.d(TAG, "tribe shareTransparent");
                    PushTribeShareMsgPacker shareMsgPacker = new PushTribeShareMsgPacker();
                    shareMsgPacker.unpackData(obj.toString());
                    messageItemList1 = shareMsgPacker.getMsgItems();
                    for (MessageItem item : messageItemList1) {
                        item.setIsOffile(packer.getIsOfflineMsg());
                        unpackClientDate(item, extData);
                    }
                    if (messageItems != null)
                        messageItems.addAll(messageItemList1);
                } else if (msgType == WXType.WXTribeMsgType.audio.getValue()) {
                    WxLog.d(TAG, "tribe audio msg");
                    PushTribeAudioMsgPacker audioMsgPacker = new PushTribeAudioMsgPacker();
                    audioMsgPacker.unpackData(obj.toString());
                    messageItemList1 = audioMsgPacker.getMsgItems();
                    for (MessageItem item : messageItemList1) {
                        item.setIsOffile(packer.getIsOfflineMsg());
                        unpackClientDate(item, extData);
                    }
                    if (messageItems != null)
                        messageItems.addAll(messageItemList1);
                } else if (msgType == WXType.WXTribeMsgType.custom.getValue()) {
                    WxLog.d(TAG, "tribe custom msg");
                    PushTribeCustomMsgPacker customMsgPacker = new PushTribeCustomMsgPacker();
                    customMsgPacker.unpackData(obj.toString());
                    messageItemList1 = customMsgPacker.getMsgItems();
                    for (MessageItem item : messageItemList1) {
                        item.setIsOffile(packer.getIsOfflineMsg());
                        unpackClientDate(item, extData);
                    }
                    if (messageItems != null)
                        messageItems.addAll(messageItemList1);
                } else if (msgType == WXType.WXTribeMsgType.normal.getValue()) {
                    // Normal text elements from other authors with subType 0 and security tips get
                    // extra subType -3 tip items. Unlike getMessageFromMsgItemList, these tips are
                    // appended after all of the element's messages, not placed right after their
                    // source.
                    PushTribeNormalMsgPacker normalMsgPacker = new PushTribeNormalMsgPacker();
                    normalMsgPacker.unpackData(obj.toString());
                    messageItemList1 = normalMsgPacker.getMsgItems();
                    List<MessageItem> filterMessageList=new ArrayList<>();
                    for (MessageItem item : messageItemList1) {
                        item.setIsOffile(packer.getIsOfflineMsg());
                        unpackClientDate(item, extData);
                        if(!item.getAuthorId().equals(wxContext.getId(0))
                                &&item.getSubType()==0&&item.getSecurityTips()!=null
                                &&item.getSecurityTips().size()>0){
                            List<String> tipList=item.getSecurityTips();
                            for(int j=0;j<tipList.size();j++){
                                // Tip items here reuse ids derived from the source message:
                                // msgId+1, msgId+2 and so on. For example, source 500 with two
                                // tips gives 501 and 502, which can clash with the ids of
                                // neighbouring messages.
                                MessageItem tipItem=new MessageItem(item.getMsgId()+j+1);
                                tipItem.setTime(item.getTime());
                                tipItem.setAuthorId(item.getAuthorId());
                                tipItem.setAuthorName(item.getAuthorName());
                                tipItem.setSubType(-3);
                                tipItem.setContent(tipList.get(j));
                                filterMessageList.add(tipItem);
                            }
                        }
                    }
                    if(filterMessageList!=null&&filterMessageList.size()>0){
                        messageItemList1.addAll(filterMessageList);
                    }
                    if (messageItems != null)
                        messageItems.addAll(messageItemList1);
                } else {
                    WxLog.e(TAG, "unpackTribeMessages unknow msgType=" + msgType);
                }
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }

    }

    /**
     * Copies the from field of the client extension JSON onto the item. Empty text is ignored, and
     * bad JSON is logged and leaves the item unchanged.
     */
    private void unpackClientDate(MessageItem item, String cli_ext) {
        if (!TextUtils.isEmpty(cli_ext)) {
            try {
                JSONObject obj = new JSONObject(cli_ext);
                if (obj.has("from")) {
                    item.setFrom(obj.optString("from"));
                }
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
    }
    /**
     * Reads the server extension JSON. security is set only when present, but the tips are always
     * replaced through parseSecurityTips, which gives an empty list when tips is missing.
     * getMessageFromMsgItemList calls this only for subType 0.
     */
    private void unpackServerData(MessageItem item, String srv_ext) {
        if (!TextUtils.isEmpty(srv_ext)) {
            try {
                JSONObject obj = new JSONObject(srv_ext);
                if (obj != null){
                    if(obj.has("security"))
                    item.setSecurity(obj.optInt("security"));
                    item.setSecurityTips(parseSecurityTips(obj));
                }
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
    }
    /**
     * Passes one session's appId, device type and status to onOtherPlatformLoginStateChange. Null
     * info is ignored, and a RemoteException is logged here, so callers never see it.
     */
    private void handleLogonSessionInfo(IIChannelListener listener, LogonSessionInfo info) {
        if (info != null) {
            try {
                if (listener != null) {
                    listener.onOtherPlatformLoginStateChange(info.getAppId(), info.getDevtype(), info.getStatus());
                } else
                    WxLog.e(TAG, "handleLogonSessionInfo service is null");
            } catch (RemoteException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
    }

    /**
     * Turns room messages of type 0 into items through getMessageFromMsgItemList, with no author
     * name and offline false. Null entries and other types are skipped. Each message's items are
     * numbered from that message's own msgId, and the messages list itself has to be non-null.
     */
    public List<IMsg> unpackRoomMessage(List<MpcsMessage> messages) {
        List<IMsg> msglist = new ArrayList<IMsg>();
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            MpcsMessage message = messages.get(i);
            if (message == null)
                continue;
            if (message.getType() == 0) {
                final MessageBody messageBody = new MessageBody();
                messageBody.unpackData(message.getMessage());
                msglist.addAll(getMessageFromMsgItemList(message.getMsgId(), message.getSendTime(),
                        message.getFromId(), null, messageBody.getMessageList(), false));
            }
        }
        return msglist;
    }

    /**
     * 把MsgItem列表解析成MessageItem列表，每条消息的msgId从传入的msgId开始依次递增
     */
    private List<MessageItem> getMessageFromMsgItemList(long msgId, long time, String authorId, String authorName,
            List<MsgItem> msgList, boolean isOffline) {
        // msgId is bumped once for every MessageItem that gets built, and again for each
        // security-tip item. For example, a first id of 100 with two sub-messages, where the first
        // carries one tip, gives ids 100, 101 (tip) and 102.
        List<MessageItem> mess = new ArrayList<MessageItem>();
        if (msgList == null) {
            return mess;
        }
        //存在非文本子消息时，跳过内容为空白的子消息
        boolean contentTrim = false;
        // Pre-scan: one non-text sub-message anywhere in the list enables the blank-skip below. An
        // image plus a whitespace-only text therefore yields only the image item, while a
        // whitespace-only text on its own is kept.
        for (final MsgItem msgItem : msgList) {
            if (msgItem != null) {
                if (msgItem.getSubType() != 0) {
                    contentTrim = true;
                    break;
                }
            }
        }
        for (final MsgItem msgItem : msgList) {
            MessageItem na = null;
            if (msgItem == null || msgItem.getData() == null) {
                continue;
            }
            // Sub-messages without bit 0 of receiverFlag set are skipped for this receiver.
            if ((msgItem.getReceiverFlag() & 1) != 1) {
                continue;
            }
            // Content is built from the raw bytes with the platform default charset.
            String content = new String(msgItem.getData());
            if (contentTrim && isEmptyContent(content)) {
                WxLog.d(TAG, "content trim");
                continue;
            }
            byte subType = msgItem.getSubType();
            // The subtype picks the item subclass so the packers below can cast it to their
            // interfaces. The id is used up here whether or not the item survives later.
            if (subType == 20) {
                na = new CardMessageItem(msgId++);
            } else if (subType == 13) {
                na = new PublicPlatMsg(msgId++);
            } else if (subType == 65) {
                na = new TemplateMsg(msgId++);
            } else if (subType == 52) {
                na = new ProfileMessageItem(msgId++);
            } else if (subType == 55) {
                na = new ShareMsg(msgId++);
            } else {
                na = new MessageItem(msgId++);
            }
            na.setTime(time);
            na.setAuthorId(authorId);
            na.setAuthorName(authorName);
            na.setSubType(msgItem.getSubType());
            na.setImagePreviewUrl(msgItem.getUrl());
            na.setPlayTime(msgItem.getPlayTime());
            na.setFileSize(msgItem.getFileSize());
            na.setContent(content);
            // The raw bytes are kept as the blob. The packers below clear it with setBlob(null)
            // only after a successful unpack.
            na.setBlob(msgItem.getData());
            unpackClientDate(na, msgItem.getCliExtData());
            if (subType == 0) {
                unpackServerData(na,msgItem.getSrvExtData());
            }
            switch (subType) {
                // 图片消息
                case 1: {
                    // Image subtypes 1 and 4 use the content text as the URL from which
                    // generateImagePreViewUrl reads the width and height.
                    na.setContent(content);
                    generateImagePreViewUrl(na, content, false);
                    break;
                }
                case 4: {
                    generateImagePreViewUrl(na, content, false);
                    break;
                }
                // 按尺寸裁剪缩略图地址
                case 6: {
                    // Subtype 6 uses the item URL, and only when it starts with http. The true
                    // flag makes generateImagePreViewUrl crop the preview to the computed size.
                    String imgurl = msgItem.getUrl();
                    if (!TextUtils.isEmpty(imgurl) && imgurl.startsWith("http")) {
                        generateImagePreViewUrl(na, imgurl, true);
                    }
                    break;
                }
                case 7: {
                    // 旺旺图片，内容是含md5和origfile的json
                    String md5;
                    String origUrl;
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(content);
                        md5 = jo.getString("md5");
                        // origfile is URL-decoded and passed through checkHttpUrl before it
                        // replaces the content.
                        origUrl = WXUtil.checkHttpUrl(URLDecoder.decode(jo.getString("origfile")));
                    } catch (JSONException e) {
                        WxLog.w(TAG, "ww image json", e);
                        WxLog.e("WxException", e.getMessage(), e);
                        // Badly formed JSON in a subType 7 item skips the whole sub-message. Its
                        // msgId has already been consumed, which leaves a gap in the id sequence.
                        continue;
                    }

                    // When both values are present, the content becomes the original-file URL, the
                    // preview is sized from it, and the md5 is stored on the item.
                    if (md5 != null && origUrl != null) {
                        na.setContent(origUrl);
                        generateImagePreViewUrl(na, origUrl, false);
                        na.setMd5(md5);
                    }
                    break;
                }
                // 解析经纬度消息
                case 8:
                    // Location subtype. convertGeoMsg fills the item's location data from the
                    // content text.
                    WXUtil.convertGeoMsg(content, na);
                    break;

                case 13:
                    // Public-platform messages are unpacked from the content text with the image
                    // service. Only a zero result drops the raw blob.
                    PubMessagePacker pubMessagePacker = new PubMessagePacker((IPubPackerMessage) na, imageService);
                    int ret = pubMessagePacker.unpackData(content);
                    if (ret == 0)
                        na.setBlob(null);
                    break;
                case 20:
                    byte[] subBlob = msgItem.getData();
                    // Card messages unpack from the raw bytes rather than the decoded text.
                    CardMessagPacker cardpacker = new CardMessagPacker((ICardPackerMessage) na);
                    ret = cardpacker.unpackData(subBlob);
                    if (ret == 0) {
                        na.setBlob(null);
                    }
                    break;
                case 65:
                    TemplateMsgPacker templatePacker = new TemplateMsgPacker((ITemplatePackerMsg) na, imageService);
                    ret = templatePacker.unpackData(content);
                    if (ret == 0) {
                        na.setBlob(null);
                    } else {
                        // A template message that fails to unpack becomes null and is left out of
                        // the list. Every other subType is added even when its packer returns an
                        // error, and in that case it keeps its raw blob.
                        na = null;
                    }
                    break;
                case 52:
                    ProfileCardMessagePacker profilepacker = new ProfileCardMessagePacker(
                            (IProfileCardPackerMessage) na);
                    ret = profilepacker.unpackData(content);
                    if (ret == 0) {
                        na.setBlob(null);
                    }
                    break;
                case 55:
                    ShareMsgPacker shareMsgPacker = new ShareMsgPacker((ISharePackerMsg) na);
                    ret = shareMsgPacker.unpackData(content);
                    if (ret == 0) {
                        na.setBlob(null);
                    }
                    break;
            }
            if (subType == 65) {
                if (na != null) {
                    mess.add(na);
                }
            } else {
                mess.add(na);
            }
            try {
                // Security tips are expanded into separate subType -3 items only for text messages
                // (subType 0) from other authors. Each tip item follows its source message and
                // takes the next msgId.
                if(!authorId.equals(wxContext.getId(0))
                        &&subType==0&&na.getSecurityTips()!=null
                        &&na.getSecurityTips().size()>0){
                    List<String> tipList=na.getSecurityTips();
                    for(int j=0;j<tipList.size();j++){
                        MessageItem tipItem=new MessageItem(msgId++);
                        tipItem.setTime(time);
                        tipItem.setAuthorId(authorId);
                        tipItem.setAuthorName(authorName);
                        tipItem.setSubType(-3);
                        tipItem.setContent(tipList.get(j));
                        mess.add(tipItem);
                    }
                }
            } catch (Exception e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
        return mess;
    }

    /**
     * Decodes the body bytes of a message notification into items. With no body it returns null,
     * which callers check before reading the list.
     */
    private List<MessageItem> unpackMessage(ImNtfImmessage imNtfImmessage, int appId) {
        byte[] inputleft = imNtfImmessage.getMessage();
        if (inputleft == null)
            return null;
        MessageBody body = new MessageBody();
        body.unpackData(inputleft);
        // Type 16 bodies are attributed to this account, using wxContext.getId(appId) as the
        // author, and not to the sender.
        if (imNtfImmessage.getMsgType() == 16) {
            return getMessageFromMsgItemList(imNtfImmessage.getMsgId(), imNtfImmessage.getSendTime(),
                    (String) wxContext.getId(appId), imNtfImmessage.getNickName(), body.getMessageList(), false);
        }
        return getMessageFromMsgItemList(imNtfImmessage.getMsgId(), imNtfImmessage.getSendTime(),
                imNtfImmessage.getSendId(), imNtfImmessage.getNickName(), body.getMessageList(), false);
    }

    /**
     * Sizes and rewrites an item's preview URL. The width and height query values of url give a
     * predefined rect, and imageService.getPreImageSize returns the size to use. That size is
     * stored on the item and appended to the preview URL. Without an image service the item is
     * left as it was.
     */
    private void generateImagePreViewUrl(MessageItem na, String url, boolean isCropUrl) {
        WxLog.d(TAG, "generateImagePreViewUrl " + imageService);
        if (imageService != null) {
            Rect predfinedSize = generateImageSize(url);
            try {
                Rect result = imageService.getPreImageSize(predfinedSize);
                na.setWidth(result.width());
                na.setHeight(result.height());
                // The base is the preview URL already on the item, which came from
                // msgItem.getUrl(), not the url argument, except for the private-download case
                // below.
                String oldImageUrl = WXUtil.checkHttpUrl(na.getImagePreUrl());
                // For private-download URLs, the passed url replaces the item's stored preview URL
                // as the base.
                if(url.startsWith("http")&&url.contains("mobileimweb/fileupload/downloadPriFile.do")){
                    oldImageUrl = url;
                }
                if (isCropUrl && !TextUtils.isEmpty(oldImageUrl)) {
                    oldImageUrl = WXUtil.cropImagePreUrl(oldImageUrl, result.width(), result.height());
                }
                // A base with no query gets a ? first, so the size pairs always follow one. A base
                // x.jpg sized 120x80 ends as x.jpg?&thumb_width=120&thumb_height=80, and a.jpg?k=v
                // ends as a.jpg?k=v&thumb_width=120&thumb_height=80.
                if (oldImageUrl.indexOf("?") == -1) {
                    oldImageUrl += "?";
                }
                oldImageUrl += "&thumb_width=" + result.width() + "&thumb_height=" + result.height();
                na.setImagePreviewUrl(oldImageUrl);
            } catch (RemoteException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
    }

    /**
     * Decodes one page of offline messages from rsp_data and groups the elements by kind. P2P and
     * public messages are keyed by peer, plugin items split into plugin_msg and operation_off_msg
     * lists, and there are separate groups for system notices, room ids, contact operations and
     * timeline markers. Tribe and room-create elements are delivered inside the loop, everything
     * else after it. The method returns whether any callback reported success.
     */
    private boolean unpackOfflineMsg(IIChannelListener listener, JSONObject jsonObject, long lastTime, int appId,
            int bizId, String uuid, boolean dingdong) {
        if (IMChannel.DEBUG)
            WxLog.d(TAG, "unpackOfflineMsg" + jsonObject);
        // Stays true only while every message element is type 0/16 with items that pass
        // isBiz_WW_P2P. Elements of types 17, 21, 24 and 25 leave it as it is, and types 1, 2, 4,
        // 5, 6 and 8 clear it.
        boolean isPartnerMsg = true;
        try {
            int ret = jsonObject.getInt("retcode");
            if (ret != 0) {
                WxLog.w(TAG, "offline json ret=" + ret);
                return false;
            }
            if (!jsonObject.has("rsp_data")) {
                return false;
            }
            JSONArray offlineMsgArray = jsonObject.getJSONArray("rsp_data");
            if (offlineMsgArray == null) {
                return false;
            }
            // 所有消息的bizId都是Biz_PAMSG_P2P时为true
            boolean isWpWithBaType = true;
            Map<String, List<MessageItem>> contactMsgs = new LinkedHashMap<String, List<MessageItem>>();
            Map<String, List<MessageItem>> publicMsg = new LinkedHashMap<String, List<MessageItem>>();
            Map<String, List<MessageItem>> contactTimeLineMsgs = new LinkedHashMap<String, List<MessageItem>>();
            // pamsgList is delivered as plugin_msg and pamsgofflineList as operation_off_msg after
            // the loop.
            List pamsgList = new ArrayList<>();
            List pamsgofflineList = new ArrayList<>();
            List systemMsg = new ArrayList<>();
            Set<String> roomIds = new HashSet<String>();
            List<Object> friendList = new ArrayList<Object>();
            // Keyed by peer, so a later contact operation from the same peer replaces an earlier
            // one. Because the loop runs downward, the one that survives is from the lowest array
            // index.
            Map<String, NotifyContactOperate> op_map = new HashMap<String, NotifyContactOperate>();
            boolean doaction_return = false;
            offlineLoop:
            for (int i = offlineMsgArray.length() - 1; i >= 0; i--) {
                JSONObject jsonData = offlineMsgArray.optJSONObject(i);
                if (null == jsonData)
                    continue;
                // data, loginId, gmtSend, msgType and msgId are required. A missing key throws
                // JSONException, which ends the whole page with false before any delivery after
                // the loop or any ack.
                String rspData = jsonData.getString("data");
                String uid = null;
                if (jsonData.has("nickname")) {
                    uid = jsonData.getString("nickname");
                }
                if (uid != null) {
                    // nickname and loginId arrive as Base64 text. Each is decoded with the package
                    // Base64 helper and turned into a string with the default charset.
                    byte[] binData = Base64.decode(uid, android.util.Base64.DEFAULT);
                    uid = new String(binData);
                }
                if (jsonData.has("bizId")) {
                    // bizId is overwritten by each element that carries one, so the acks and
                    // callbacks after the loop use the bizId of the last element processed, which
                    // is index 0.
                    bizId = jsonData.getInt("bizId");
                    if (bizId != WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue())
                        isWpWithBaType = false;
                }
                String peerId = jsonData.getString("loginId");
                if (peerId != null) {
                    byte[] binData = Base64.decode(peerId, android.util.Base64.DEFAULT);
                    peerId = new String(binData);
                }
                long gmtSend = jsonData.getLong("gmtSend");
                int msgType = jsonData.getInt("msgType");
                long msgId = jsonData.getLong("msgId");
                if (msgType == 17) {
                    // Timeline markers carry no body, only an id and a time. removeContactSyncMsgs
                    // later keeps only the newest marker across all peers.
                    String publicId = AccountUtils.tbIdToHupanId(peerId);
                    List<MessageItem> tmpMsgList = contactTimeLineMsgs.get(publicId);
                    List<MessageItem> timeLineMessages = new ArrayList<MessageItem>();
                    MessageItem tmpMessageItem = new MessageItem(msgId);
                    // gmtSend is in milliseconds while message times are in seconds. For example,
                    // 1500000000123 becomes 1500000000.
                    tmpMessageItem.setTime(gmtSend / 1000);
                    timeLineMessages.add(tmpMessageItem);
                    if (tmpMsgList != null) {
                        tmpMsgList.addAll(timeLineMessages);
                    } else {
                        contactTimeLineMsgs.put(publicId, timeLineMessages);
                    }
                } else {
                    byte[] msgDataByte;
                    try {
                        //消息数据是base64编码的，需要先解码
                        msgDataByte = Base64.decode(rspData, android.util.Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        WxLog.e("WxException", e.getMessage(), e);
                        continue;
                    }
                    WxLog.d(TAG, "msgType" + msgType);
                    switch (msgType) {
                        case 0:
                        case 16: {
                            // The peer is converted before choosing between the public and contact
                            // maps. isCnPublicUserId therefore sees the converted id here, while
                            // doAction's online path tests the raw one.
                            peerId = AccountUtils.tbIdToHupanId(peerId);
                            MessageBody messageBody = new MessageBody();
                            messageBody.unpackData(msgDataByte);
                            // Items are numbered from the element's msgId, and their time is
                            // gmtSend in seconds.
                            List<MessageItem> mlist = getMessageFromMsgItemList(msgId, gmtSend / 1000, peerId, uid,
                                    messageBody.getMessageList(), true);
                            for (MessageItem mi : mlist) {
                                mi.setIsOffile(true);
                                if (isPartnerMsg && !ChannelStrategy.isBiz_WW_P2P(mi.getSubType())) {
                                    isPartnerMsg = false;
                                }
                            }
                            List<MessageItem> mMsgItems;
                            if (AccountUtils.isCnPublicUserId(peerId)) {
                                mMsgItems = publicMsg.get(peerId);
                                if (mMsgItems != null) {
                                    mMsgItems.addAll(mlist);
                                } else {
                                    publicMsg.put(peerId, mlist);
                                }
                            } else {
                                mMsgItems = contactMsgs.get(peerId);
                                if (mMsgItems != null) {
                                    mMsgItems.addAll(mlist);
                                } else {
                                    contactMsgs.put(peerId, mlist);
                                }
                            }
                            break;
                        }
                        case 21: {
                            // Follows the same id rules as the online type 21 path. Silent items
                            // (local id 0) go to the operation_off_msg list and the rest to
                            // plugin_msg. Nothing is acked per element.
                            NotifyPlugin pNotifyPlu = SubscribeMsg.toNotifyPlugin(new String(msgDataByte));
                            String bzid = AccountUtils.getSubMsgID(peerId);
                            int localid;
                            try {
                                localid = Integer.parseInt(bzid);
                            } catch (NumberFormatException e) {
                                WxLog.e(TAG, "received a bad format submsg.");
                                // A sub-message id that cannot be parsed skips only this element;
                                // elements at lower indices are still read.
                                continue offlineLoop;
                            }
                            pNotifyPlu.setNotifyTime((int) (gmtSend / 1000));
                            if (localid == 0) {
                                pNotifyPlu.setPluginid(localid);
                                if (pamsgofflineList != null) {
                                    pamsgofflineList.add(pNotifyPlu);
                                }
                            } else {
                                pNotifyPlu.setPluginid(SubscribeMsg.getLocalSubmsgId(localid));
                                if (pamsgList != null) {
                                    pamsgList.add(pNotifyPlu);
                                }
                            }
                            break;
                        }
                        case 25: {
                            // Uses the same validity rules as the online template path, but
                            // invalid items are dropped silently instead of acked with 1. bizType
                            // 4 goes to pamsgList with a mapped id, and bizType 3 to
                            // pamsgofflineList with the parsed id.
                            boolean templateMsgValid = true;
                            int bizType = 0;
                            String msgdata = new String(msgDataByte);
                            if (msgdata != null) {
                                JSONObject s = null;
                                try {
                                    s = new JSONObject(msgdata);
                                    if(s.has("msgSubType")){
                                        int subType = s.getInt("msgSubType");
                                        if(subType!=65){
                                            templateMsgValid = false;
                                            WxLog.e(TAG, "msgSubType!=65的消息已被丢掉");
                                        }
                                    }

                                } catch (JSONException e) {
                                    WxLog.e("WxException", e.getMessage(), e);
                                }
                            }
                            NotifyPlugin pNotifyPlu = TemplateMsgPacker.toNotifyPlugin(msgdata, msgId);
                            if (pNotifyPlu == null) {
                                templateMsgValid = false;
                            }
                            if (pNotifyPlu != null) {
                                bizType = pNotifyPlu.getPluginType();
                            }

                            if (templateMsgValid) {
                                if (bizType >= 3 && bizType <= 4) {

                                } else {
                                    templateMsgValid = false;
                                    WxLog.e(TAG, "biztype=" + bizType + "的消息已被丢掉");
                                }
                            }
                            if (templateMsgValid) {
                                String bzid = AccountUtils.getTemplateMsgID(peerId);
                                int localid1 = 0;
                                try {
                                    localid1 = Integer.parseInt(bzid);
                                } catch (NumberFormatException e) {
                                    WxLog.e(TAG, "received a bad format submsg.");
                                    continue offlineLoop;
                                }
                                pNotifyPlu.setPluginid(localid1);
                                pNotifyPlu.setNotifyTime((int) (gmtSend / 1000));
                                if (bizType == 4) {
                                    pNotifyPlu.setPluginid(SubscribeMsg.getLocalSubmsgId(localid1));
                                    if (pamsgList != null) {
                                        pamsgList.add(pNotifyPlu);
                                    }
                                } else if (bizType == 3) {
                                    pNotifyPlu.setPluginid(localid1);
                                    if (pamsgofflineList != null) {
                                        pamsgofflineList.add(pNotifyPlu);
                                    }
                                }
                            }
                            break;
                        }
                        case 4: {
                            isPartnerMsg = false;
                            // Plugin elements are unpacked straight from the bytes. Unlike types
                            // 21, 24 and 25 they get no notify time from gmtSend.
                            NotifyPlugin pNotifyPlu = new NotifyPlugin();
                            pNotifyPlu.unpackData(msgDataByte);
                            if (pamsgList != null) {
                                pamsgList.add(pNotifyPlu);
                            }
                            break;
                        }
                        case 8: {
                            isPartnerMsg = false;
                            NotifyPlugin pNotifyPlu = new NotifyPlugin();
                            pNotifyPlu.unpackData(msgDataByte);
                            if (pamsgofflineList != null) {
                                pamsgofflineList.add(pNotifyPlu);
                            }
                            break;
                        }
                        case 2: {
                            // 多人聊天室的离线消息
                            isPartnerMsg = false;
                            // jsonData now points at the room payload. Every room element's peer
                            // id is collected for onRoomsMessageNotify, and type 1 elements also
                            // call onCreateRoom at once, with message times 0. A missing key here
                            // aborts the whole page.
                            jsonData = new JSONObject(new String(msgDataByte));
                            int msgtype = jsonData.getInt("type");
                            roomIds.add(peerId);
                            if (msgtype == 1) {
                                String creater = jsonData.getString("creater");
                                int memberTime = jsonData.getInt("memberTimes");
                                JSONArray userArray = jsonData.getJSONArray("memberList");
                                List<RoomUserInfo> users = new ArrayList<RoomUserInfo>();
                                if (userArray != null) {
                                    int userSize = userArray.length();
                                    for (int j = 0; j < userSize; j++) {
                                        JSONObject userinfoJson = userArray.optJSONObject(j);
                                        if (userinfoJson != null) {
                                            String userId = userinfoJson.getString("userid");
                                            String nikeName = userinfoJson.getString("nickname");
                                            RoomUserInfo roomInfo = new RoomUserInfo();
                                            roomInfo.setUserId(userId);
                                            roomInfo.setNickName(nikeName);
                                            users.add(roomInfo);
                                        }
                                    }
                                }
                                if (listener != null) {// 创建房间回调
                                    if (listener.onCreateRoom(peerId, creater, memberTime, 0L, users)) {
                                        doaction_return = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 5: {
                            // 好友推荐
                            isPartnerMsg = false;
                            FriendRecommendList friendRecommendList = new FriendRecommendList();
                            friendRecommendList.unpackData(msgDataByte);
                            friendList.addAll(friendRecommendList.getItems());
                            break;
                        }
                        case 1: {
                            isPartnerMsg = false;
                            // Contact operations are held in op_map and delivered after the loop,
                            // one call per peer.
                            NotifyContactOperate contactOperate = new NotifyContactOperate();
                            contactOperate.unpackData(msgDataByte);
                            op_map.put(peerId, contactOperate);
                            break;
                        }
                        case 6: {
                            // 群消息
                            isPartnerMsg = false;
                            JSONObject tribeJson = new JSONObject(new String(msgDataByte));
                            String operation = tribeJson.getString("operation");
                            String opData = tribeJson.getString("opData");
                            boolean tribeDingdong;
                            // The tribe dingdong ignores the caller's flag and is true only for
                            // appId 2. The tribe element is delivered and acked at once through
                            // notifyTribeMsg.
                            if (appId == 2) {
                                tribeDingdong = true;
                            } else {
                                tribeDingdong = false;
                            }
                            // Each tribe element replaces doaction_return instead of OR-ing into
                            // it, so a later failed tribe delivery can clear success recorded by
                            // an earlier element.
                            doaction_return = notifyTribeMsg(listener, operation, opData, appId, bizId, uuid,
                                    tribeDingdong);
                            break;
                        }
                        case 24: {
                            // 系统消息，比如访客
                            NotifyPlugin notifyPlu = NotifyMsg.toSystemNotifyPlugin(new String(msgDataByte));
                            if (notifyPlu == null) {
                                break;
                            }
                            notifyPlu.setNotifyTime((int) (gmtSend / 1000));
                            String sysnoticeId = AccountUtils.getPluginMsgID(peerId);
                            if (sysnoticeId.equals("wxdese") && systemMsg != null) { // 系统消息
                                systemMsg.add(notifyPlu);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            boolean result = false;
            boolean ackGet2 = false;
            // Each callback below runs even after an earlier one returns false, and any success
            // sets doaction_return. With no listener none of them runs and result stays false.
            if (listener != null) {
                // A batch that holds anything other than plain partner P2P messages always
                // overrides the caller's dingdong: true only for appId 2, false otherwise.
                if (!isPartnerMsg) {
                    if (appId != 2) {
                        dingdong = false;
                    } else {
                        dingdong = true;
                    }
                }
                if (listener.onPushMessages(contactMsgs, bizId, uuid, dingdong)) {
                    doaction_return = true;
                }
                if (listener.onPushPublicMessages(publicMsg, uuid, dingdong)) {
                    doaction_return = true;
                }
                if (listener.onPushPlugins(pamsgList, WXType.WXPluginMsgType.plugin_msg.getValue(), uuid, dingdong)) {
                    doaction_return = true;
                }
                if (listener.onPushPlugins(pamsgofflineList, WXType.WXPluginMsgType.operation_off_msg.getValue(),
                        uuid, dingdong)) {
                    doaction_return = true;
                }
                if (listener.onPushPlugins(systemMsg, WXType.WXPluginMsgType.system_msg.getValue(), uuid, dingdong)) {
                    doaction_return = true;
                }
                ArrayList<String> roomStrings = new ArrayList<String>(roomIds);
                if (listener.onRoomsMessageNotify(roomStrings, uuid, dingdong)) {
                    doaction_return = true;
                }
                // removeContactSyncMsgs cuts contactTimeLineMsgs down in place to the single
                // newest marker and returns its peer. Only that marker is delivered, with true as
                // the last argument.
                String maxId = removeContactSyncMsgs(contactTimeLineMsgs);
                if (maxId != null) {
                    List<MessageItem> tlist = contactTimeLineMsgs.get(maxId);
                    if (tlist != null && !tlist.isEmpty()
                            && listener.onPushSyncContactMsg(maxId, tlist.get(0), true)) {
                        doaction_return = true;
                    }
                }
                Iterator<Map.Entry<String, NotifyContactOperate>> iterator = op_map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, NotifyContactOperate> item = iterator.next();
                    NotifyContactOperate contactOperate = item.getValue();
                    boolean tmp_re = listener.onContactNotify(contactOperate.getOptype(), contactOperate.getPeerId(),
                            contactOperate.getPeerName(), contactOperate.getMessage(), uuid, dingdong);
                    if (tmp_re) {
                        doaction_return = true;
                    }
                }
                result = doaction_return;
            }
            // The ackGet confirmation is sent only when some callback reported success and every
            // element's bizId was Biz_PAMSG_P2P. ackGet2 is never set to true in this method, so
            // the second branch cannot run.
            if (result && isWpWithBaType) {
                ackOfflineMsg(lastTime, appId, bizId, "ackGet");
            }
            if (ackGet2 && !isWpWithBaType) {
                ackOfflineMsg(lastTime, appId, bizId, "ackGet2");
            }
            return result;
        } catch (JSONException e) {
            WxLog.w(TAG, e);
            WxLog.e("WxException", e.getMessage(), e);
            return false;
        } catch (RemoteException e) {
            WxLog.w(TAG, e);
            WxLog.e("WxException", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 找出时间线消息中时间最新的一条，移除其余消息，返回该消息的联系人
     */
    private String removeContactSyncMsgs(Map<String, List<MessageItem>> contactSyncMsgs) {
        WxLog.d(TAG, "yiqiu.wang removeContactSyncMsgs");
        if (contactSyncMsgs == null || contactSyncMsgs.isEmpty()) {
            return null;
        }
        long maxTimeStamp = 0L;
        MessageItem lastMessage = null;
        String lastContact = null;
        // Holds copies of each peer's list. The second pass can then remove from the original
        // lists while it iterates the copies, without a ConcurrentModificationException.
        Map<String, List<MessageItem>> remainSyncMsgs = new HashMap<String, List<MessageItem>>();
        Iterator<Map.Entry<String, List<MessageItem>>> iterator = contactSyncMsgs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<MessageItem>> item = iterator.next();
            List<MessageItem> items = item.getValue();
            List<MessageItem> remainItems = new ArrayList<MessageItem>();
            Iterator<MessageItem> messageItemIterator = items.iterator();
            while (messageItemIterator.hasNext()) {
                MessageItem messageItem = messageItemIterator.next();
                remainItems.add(messageItem);
                if (maxTimeStamp < messageItem.getTime()) {
                    maxTimeStamp = messageItem.getTime();
                    lastContact = item.getKey();
                    lastMessage = messageItem;
                }
            }
            if (!remainItems.isEmpty()) {
                remainSyncMsgs.put(item.getKey(), remainItems);
            }
        }
        // This map is empty only when every peer list was empty. lastContact is then still null.
        if (remainSyncMsgs.isEmpty()) {
            return lastContact;
        }
        iterator = remainSyncMsgs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<MessageItem>> item = iterator.next();
            List<MessageItem> items = item.getValue();
            String contact = item.getKey();
            Iterator<MessageItem> messageItemIterator = items.iterator();
            while (messageItemIterator.hasNext()) {
                MessageItem messageItem = messageItemIterator.next();
                List<MessageItem> remainItems = contactSyncMsgs.get(contact);
                // Only the chosen lastMessage survives. A contact whose list ends up empty is
                // dropped from the map, so the caller's later lookup by maxId finds just that one
                // item.
                if (!messageItem.equals(lastMessage)) {
                    remainItems.remove(messageItem);
                    WxLog.d(TAG, "yiqiu.wang remove " + messageItem.getContent() + " " + messageItem.getAuthorId());
                }
                if (remainItems.isEmpty()) {
                    contactSyncMsgs.remove(contact);
                    break;
                }
            }
        }
        WxLog.d(TAG, "yiqiu.wang lastMessage" + lastMessage.getContent() + " " + lastMessage.getAuthorId());
        WxLog.d(TAG, "yiqiu.wang removeContactSyncMsgs over");
        return lastContact;
    }

    /**
     * True for null, or for text made only of spaces, newlines, carriage returns and tabs, so "
     * \n\t" counts as empty. Other whitespace, such as a non-breaking space, is not removed and
     * counts as content.
     */
    private boolean isEmptyContent(String content) {
        if (content == null) {
            return true;
        }
        content = content.replace(" ", "");
        content = content.replace("\n", "");
        content = content.replace("\r", "");
        content = content.replace("\t", "");
        if (content.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds a received-state receipt for one p2p message. MsgStatus(received) is packed into a
     * MsgAck of type 0 carrying ackResult (0 delivered, 1 not), which is wrapped in an
     * ImReqSendimmessage to the raw sender id with the original msgId.
     */
    private void ackP2PMessage(long msgId, String peerid, int appId, int bizId, byte ackResult) {
        MsgStatus status = new MsgStatus();
        status.setStatus(WXType.WXMsgState.received.getValue());
        byte[] ack_data = status.packData();
        MsgAck msgAck = new MsgAck();
        msgAck.setType((byte) 0);
        msgAck.setMessage(ack_data);
        msgAck.setAckResult(ackResult);
        ack_data = packAckMsg(msgAck);
        ImReqSendimmessage sendmessage = new ImReqSendimmessage(appId);
        sendmessage.setMsgId(msgId);
        sendmessage.setTargetId(peerid);
        sendmessage.setType((byte) 0);
        sendmessage.setMsgType((byte) 18);
        sendmessage.setMessage(ack_data);
        byte[] data = sendmessage.packData();
        // The receipt is sent asynchronously as message type 18 under command 16777249, and the
        // code does not wait for a reply.
        InetIO.getInstance().asyncCall(16777249, data, 10, appId, bizId, 1, null);
        WxLog.i(TAG, "reqConfirmMessage invalid");
    }

    private byte[] packAckMsg(MsgAck ack) {
        return ack.packData();
    }

    /**
     * Uses the same envelope as ackP2PMessage. Here the MsgAck type is the plugin message kind and
     * the payload is a NotifyPluginAck with item id, plugin id and uid. The long pluginId is
     * narrowed to int, and -1 stays -1.
     */
    private void ackPluginMessage(WXType.WXPluginMsgType pluginMsgType, long msgId, long pluginId, String itemId,
            String targetId, String uid, int appId,int bizId,byte errorCode) {
        NotifyPluginAck notifyPluginAck = new NotifyPluginAck();
        notifyPluginAck.setItemid(itemId);
        notifyPluginAck.setPluginid((int) pluginId);
        notifyPluginAck.setUid(uid);
        byte[] ack_data = notifyPluginAck.packData();
        MsgAck msgAck = new MsgAck();
        msgAck.setType((byte) pluginMsgType.getValue());
        msgAck.setMessage(ack_data);
        msgAck.setAckResult(errorCode);
        ack_data = packAckMsg(msgAck);
        ImReqSendimmessage sendmessage = new ImReqSendimmessage(appId);
        sendmessage.setMsgId(msgId);
        sendmessage.setTargetId(targetId);
        sendmessage.setType((byte) 0);
        sendmessage.setMsgType((byte) 18);
        sendmessage.setMessage(ack_data);
        byte[] data = sendmessage.packData();
        InetIO.getInstance().asyncCall(16777249, data, 10, appId, bizId, 1, null);
        WxLog.i(TAG, "ackPluginMessage invalid");
    }

    /**
     * Acknowledges a tribe push with a tribeAck request whose data names the acknowledged
     * operation and its ackId. It is sent asynchronously under command 16777473.
     */
    private void ackTribeMessage(String operation, String ackId, int appId, int bizId) {
        TribeAckPacker ackPacker = new TribeAckPacker();
        ackPacker.setAck2operation(operation);
        ackPacker.setAckId(ackId);
        ImReqTribe imReqTribe = new ImReqTribe();
        imReqTribe.setOperation(WXType.WXTribeOperation.tribeAck.name());
        imReqTribe.setReqData(ackPacker.packData());
        byte[] data = imReqTribe.packData();
        InetIO.getInstance().asyncCall(16777473, data, 10, appId, bizId, 1, null);
        WxLog.i(TAG, "reqAckTribeMsg");
    }

    /**
     * Confirms an offline page with an ImReqOfflinemsg carrying the given operation (ackGet or
     * ackGet2). It is sent under the same command, 16777245, that the offline responses arrive on.
     * If the JSON cannot be built, the request still goes out with empty request data.
     */
    private void ackOfflineMsg(long lastTime, int appId, int bizId, String operation) {
        WxLog.i(TAG, "ackOfflineMsg lastTime:" + lastTime);
        String data = "";
        JSONObject json = new JSONObject();
        try {
            // count 0 and the domain list go with lastMsgTime so the server can confirm everything
            // up to that time for the given bizIds.
            json.put("lastMsgTime", String.valueOf(lastTime));
            json.put("count", "0");
            // Only the single bizId passed in is listed, as text.
            json.put("bizIds", String.valueOf(bizId));
            json.put("domain", "tb,cn,en");//淘宝、阿里国内、阿里国际
            data = json.toString();
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        ImReqOfflinemsg iro = new ImReqOfflinemsg();
        iro.setReqData(data);
        iro.setOperation(operation);
        byte[] data_bs = iro.packData();
        InetIO.getInstance().asyncCall(16777245, data_bs, 10, appId, bizId, 1, null);
        WxLog.i(TAG, "reqOfflineMsg");
    }

    private Rect generateImageSize(String url) {
        // right and bottom start at -1 and mean "size unknown". A value is replaced only when the
        // URL has exactly one "?" and a width= or height= pair whose value is all digits. For
        // example, "a?width=200&height=100" gives the rect (0,0,200,100).
        Rect predfinedSize = new Rect(0, 0, -1, -1);
        if (TextUtils.isEmpty(url)) {
            return predfinedSize;
        }
        String reg = "\\?";
        // split takes a regex, so ? is escaped. A URL with a second ? gives three parts and keeps
        // the -1 size, so "a?width=1?x" is ignored.
        String[] splits = url.split(reg);
        if (splits == null || splits.length != 2)
            return predfinedSize;
        String query = splits[1];
        if (query == null) {
            return predfinedSize;

        }
        String[] argSplits = query.split("&");
        if (argSplits == null || argSplits.length <= 0) {
            return predfinedSize;
        }
        for (String eachArg : argSplits) {
            if (eachArg == null)
                continue;
            // A pair with an empty value or an extra = fails the length check: "width=" splits
            // into one part and "width=1=2" into three.
            String[] kvs = eachArg.split("=");
            if (kvs == null) {
                continue;
            }
            if (kvs.length == 2) {
                if (kvs[0].equals("width") && TextUtils.isDigitsOnly(kvs[1])) {
                    predfinedSize.right = Integer.parseInt(kvs[1]);
                } else if (kvs[0].equals("height") && TextUtils.isDigitsOnly(kvs[1])) {
                    predfinedSize.bottom = Integer.parseInt(kvs[1]);
                }
            }
        }
        return predfinedSize;
    }

    /**
     * Unpacks the offline response and accepts only retcode 0 with operation get or get2. rsp_data
     * must then be JSON with leftCount and lastTime, or the page is rejected with false. The
     * return value is unpackOfflineMsg's result, which doAction uses to decide on its empty-batch
     * fallback.
     */
    private boolean handleOfflineMsg(IIChannelListener listener, byte[] data, int appId, int bizId, String uuid,
            boolean dingdong) {
        if (data == null)
            return false;
        ImRspOfflinemsg imRspOfflinmsg = new ImRspOfflinemsg();
        int ret = imRspOfflinmsg.unpackData(data);
        if (ret != 0) {
            WxLog.w(TAG, "ImReqOfflinemsg unpack fail", new RuntimeException());
            return false;
        }
        if (imRspOfflinmsg.getRetcode() != 0 || TextUtils.isEmpty(imRspOfflinmsg.getOperations())) {
            WxLog.w(TAG, "imRspOfflinmsg retcode fail" + imRspOfflinmsg.getRetcode() + "opreation"
                    + imRspOfflinmsg.getOperations(), new RuntimeException());
            return false;
        }
        if ("get".equals(imRspOfflinmsg.getOperations()) || "get2".equals(imRspOfflinmsg.getOperations())) {
            if (!TextUtils.isEmpty(imRspOfflinmsg.getRspData())) {
                String rspData = imRspOfflinmsg.getRspData();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(rspData);
                    int left = jsonObject.getInt("leftCount");
                    long lastTime = jsonObject.getLong("lastTime");
                    // lastTime goes along so that unpackOfflineMsg can send it in the ackGet
                    // confirmation.
                    boolean ret1 = unpackOfflineMsg(listener, jsonObject, lastTime, appId, bizId, uuid, dingdong);

                    // A positive leftCount asks the upper layer to fetch the next page from
                    // lastTime. The current page has already been handed to the listeners.
                    if (left > 0) {// 回调上层，继续拉取消息
                        if (listener != null) {
                            listener.onOfflineMessageMore(left, lastTime);
                        }
                    }
                    return ret1;
                } catch (JSONException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                    return false;
                } catch (RemoteException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Converts a ReadTimes entry. Tribe ids lose the prefix and are flagged as tribe, ids that
     * isCnTaobaoUserId accepts are converted, and others are kept as they are. An empty contact
     * leaves the item's contact unset. It returns null only for a null entry.
     */
    private ReadTimeItem getReadTimeItem(ReadTimes times, int appId) {
        if (times == null)
            return null;
        ReadTimeItem item = new ReadTimeItem();
        String id = times.getContact();
        if (!TextUtils.isEmpty(id)) {
            if (id.startsWith(TRIBE_ID_PREFIX)) {
                item.setContact(id.replaceFirst(TRIBE_ID_PREFIX, ""));
                item.setIsTribe(true);
            } else if (AccountUtils.isCnTaobaoUserId(id)) {
                item.setContact(AccountUtils.tbIdToHupanId(id));
            } else {
                item.setContact(id);
            }
        }
        item.setLastMsgTime(times.getLastmsgTime());
        item.setMsgCount(times.getMsgCount());
        item.setTimeStamp(times.getTimestamp());
        // Tribe entries decode their last message as tribe JSON. P2P and public contacts decode it
        // as a binary message body. Other contacts get no last message.
        if (item.isTribe()&&times.getLastMessage()!=null) {
            item.setLastMsgItem(unpackTribeReadTimeMessage(times, appId));
        }else if(AccountUtils.isSupportP2PImAccount(item.getContact())||AccountUtils.isCnPublicUserId(item.getContact())){
            item.setLastMsgItem(unpackReadTimeMessage(times, appId));
        }
        return item;
    }


    /**
     * Wraps the entry's last-message bytes in a new ImNtfImmessage and decodes them through
     * unpackMessage, keeping only the first item. The msg type is never set here, and the send
     * time is narrowed to int. It returns null when there is no body or nothing decodes.
     */
    private MessageItem unpackReadTimeMessage(ReadTimes times, int appId) {
        ImNtfImmessage imNtfImmessage =new ImNtfImmessage();
        String id = times.getContact();
        if (!TextUtils.isEmpty(id)) {
            if (id.startsWith(TRIBE_ID_PREFIX)) {
                id = id.replaceFirst(TRIBE_ID_PREFIX, "");
            } else if (AccountUtils.isCnTaobaoUserId(id)) {
                id = AccountUtils.tbIdToHupanId(id);
            }
        }
        imNtfImmessage.setMessage(times.getLastMessage());
        imNtfImmessage.setSendTime((int)times.getLastmsgTime());
        imNtfImmessage.setSendId(id);
        imNtfImmessage.setMsgId(times.getMsgId());
        List<MessageItem> messageList=unpackMessage(imNtfImmessage,appId);
        if(messageList!=null&&messageList.size()>0){
            return messageList.get(0);
        }
        return null;
    }

    /**
     * A null list gives an empty list. Null entries are left out, because getReadTimeItem returns
     * null for them.
     */
    private List<ReadTimeItem> getReadTimeItemList(List<ReadTimes> mList, int appId) {
        List<ReadTimeItem> rList = new ArrayList<ReadTimeItem>();
        if (mList == null)
            return rList;
        for (ReadTimes times : mList) {
            ReadTimeItem mItem = getReadTimeItem(times, appId);
            if (mItem != null) {
                rList.add(mItem);
            }
        }
        return rList;
    }

    /**
     * Decodes the last-message bytes as tribeMsg JSON and discards system items by passing a null
     * list. It returns the first ordinary item, or null. getReadTimeItem calls it only when
     * getLastMessage() is non-null.
     */
    private MessageItem unpackTribeReadTimeMessage(ReadTimes times,int appId) {
        List<MessageItem> messageItems = new ArrayList<MessageItem>();
        unpackTribeMessages(WXType.WXTribeOperation.tribeMsg,new String(times.getLastMessage()), messageItems, null, appId);
        if(messageItems.size()>0){
            return messageItems.get(0);
        }
        return null;
    }


    /**
     * Handles a failed request by command id. Only 16777332 leads to a callback, and bizId and
     * data are not read.
     */
    public void ResponseFail(IIChannelListener listener, int cmdId, int bizId, byte[] data) {
        switch (cmdId) {
            // A failed service-mode switch is reported to the listener like a successful reply,
            // with timestamp 0 and the error status, so the UI always gets an answer.
            case 16777332: {// 切换服务状态失败
                Bundle param = new Bundle();
                param.putString("timestamp", "0");
                param.putString("onService", WXConstant.E_SERVICE_STATUS.E_SERVICE_STATUS_ERR + "");
                try {
                    listener.onNtfEsSysMsg(0, param);
                } catch (RemoteException e) {

                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
