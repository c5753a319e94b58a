/*
 * Stub receives each incoming call in onTransact, unpacks the arguments from the Parcel and
 * invokes the matching method, while Proxy does the reverse for a binder that lives in another
 * process. Fields travel without names, so the Proxy's write order and the Stub's read order must
 * match exactly, and each method keeps a fixed transaction code. Methods with a boolean result
 * send it back as an int after the no-exception marker. Every proxy call is synchronous, so the
 * sending thread blocks until the handler on the other side returns.
 */
package com.alibaba.mobileim.channel.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendItem;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.itf.mimsc.UserChggroup;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;

import java.util.List;
import java.util.Map;

/**
 * Binder listener through which the channel service hands login state and pushed data (messages,
 * plugins, contacts, rooms, tribes, read times) to the account that logged in.
 */
public interface IIChannelListener extends IInterface {

    /**
     * Code 1; seven strings and the linkInfos array, then one long, and any null string or array
     * arrives as null on the other side.
     */
    void loginSuccess(String session, String egoId, String[] linkInfos, String selfIp, String serverAddress,
            String webVersionToken, String defaultSaveWwUrl, String webVersionUrl,
            long openFilePvt) throws RemoteException;

    /**
     * Code 2; errCode is the only int among the four strings and travels second.
     */
    void loginFail(String userName, int errCode, String ip, String webVersionToken,
            String webVersionUrl) throws RemoteException;

    /**
     * Code 3; carries only the interface token, no arguments.
     */
    void reconnLoginSuccess() throws RemoteException;

    /**
     * Code 4; has no arguments, but is still synchronous, so the sender waits for the handler to
     * return.
     */
    void doLogining() throws RemoteException;

    /**
     * Code 5; token-only like doLogining.
     */
    void logout() throws RemoteException;

    /**
     * Code 6; the reason travels as a single byte ahead of the two strings.
     */
    void logonKickedOff(byte kickedReason, String deviceNick, String sessionId) throws RemoteException;

    /**
     * Code 7; four strings sent and read in declaration order.
     */
    void onUpdateData(String userId, String appKey, String key, String value) throws RemoteException;

    /**
     * Code 8; three ints in the order appId, devicePlatform, status.
     */
    void onOtherPlatformLoginStateChange(int appId, int devicePlatform, int status) throws RemoteException;

    /**
     * Code 9; status is a byte, sent before the conversation id.
     */
    void onInputStatus(byte status, String conversationId) throws RemoteException;

    /**
     * Code 10; both bDing and the boolean result travel as ints, 1 for true and 0 for false.
     */
    boolean onPushMessage(String conversationId, List<MessageItem> msgItems, int msgCollectionType, String uuid,
            boolean bDing) throws RemoteException;

    /**
     * Code 11; the raw Map goes through writeMap, so every key and value must be of a type Parcel
     * can marshal.
     */
    boolean onPushMessages(Map msgItemsMap, int offlineMsg, String uuid, boolean bDing) throws RemoteException;

    /**
     * Code 12; same layout as onPushMessage without the collection-type int.
     */
    boolean onPushPublicMessage(String msgAccountId, List<MessageItem> msgItems, String uuid,
            boolean bDing) throws RemoteException;

    /**
     * Code 13; map form of onPushPublicMessage, also returning a boolean.
     */
    boolean onPushPublicMessages(Map msgItemsMap, String uuid, boolean bDing) throws RemoteException;

    /**
     * Code 14; item may be null, because a presence flag precedes it on the wire.
     */
    boolean onPushSyncContactMsg(String uuid, MessageItem item, boolean bDing) throws RemoteException;

    /**
     * Code 15; plugin may be null and is flagged the same way as the item of onPushSyncContactMsg.
     */
    boolean onPushPlugin(NotifyPlugin plugin, int msgCollectionType, String uuid, boolean bDing) throws RemoteException;

    /**
     * Code 16; list form of onPushPlugin, sent as a typed list.
     */
    boolean onPushPlugins(List<NotifyPlugin> plugins, int msgCollectionType, String uuid,
            boolean bDing) throws RemoteException;

    /**
     * Code 17; status byte first, then four strings and bDing.
     */
    boolean onContactNotify(byte status, String egoId, String appKey, String applyEgoId, String applyText,
            boolean bDing) throws RemoteException;

    /**
     * Code 18; returns nothing, so the reply holds only the exception marker.
     */
    void onRecommendFriend(List<FriendRecommendItem> msgItems, String uuid, boolean bDing) throws RemoteException;

    /**
     * Code 19; topMark is a long sent after the typed list.
     */
    void onNtfGroupOperate(int type, List<UserChggroup> infos, long topMark) throws RemoteException;

    /**
     * Code 20; kickTime and roomId are two longs sent in that order, followed by the member list.
     */
    boolean onCreateRoom(String userId, String appKey, long kickTime, long roomId,
            List<RoomUserInfo> members) throws RemoteException;

    /**
     * Code 21; single-room notice with no result.
     */
    void onRoomMessageNotify(String roomId, String appKey, boolean bDing) throws RemoteException;

    /**
     * Code 22; room ids go as a string list, and unlike the single-room form it returns a boolean.
     */
    boolean onRoomsMessageNotify(List<String> roomIds, String appKey, boolean bDing) throws RemoteException;

    /**
     * Code 23; eight arguments, with status a byte and roleMask a long between the strings.
     */
    void onRoomMemberChange(String roomId, String appKey, String memberUserId, String memberAppKey, byte status,
            long roleMask, String comment, boolean bDing) throws RemoteException;

    /**
     * Code 24; upper is an int and num a long.
     */
    void onOfflineMessageMore(int upper, long num) throws RemoteException;

    /**
     * Code 25; token-only, with no arguments.
     */
    void onFinishPushOfflineMsg() throws RemoteException;

    /**
     * Code 26; tribeId long first, five strings, then bDing.
     */
    boolean onTribeInvite(long tribeId, String applyMsg, String inviterId, String inviterAppKey, String tribeName,
            String accessCode, boolean bDing) throws RemoteException;

    /**
     * Code 27; keyed by a tribe id long, unlike the string conversation id of onPushMessage.
     */
    boolean onTribeMessage(long tribeId, List<MessageItem> msgItems, String uuid, boolean bDing) throws RemoteException;

    /**
     * Code 28; same wire layout as onTribeMessage, told apart only by its code.
     */
    boolean onTribeSysMessage(long tribeId, List<MessageItem> msgItems, String uuid,
            boolean bDing) throws RemoteException;

    /**
     * Code 29; msgType and subType are ints between the nick strings and the message text.
     */
    boolean onOtherTribeMsg(String nickFrom, String nickTo, int msgType, int subType, String message,
            boolean bDing) throws RemoteException;

    /**
     * Code 30; minMsgId is an int, not a long.
     */
    void onMessageReadTime(String conversationId, int minMsgId) throws RemoteException;

    /**
     * Code 31; batch form of read times carrying bDing.
     */
    void onMessageReadTimes(List<ReadTimeItem> items, boolean bDing) throws RemoteException;

    /**
     * Code 32; item may be null, guarded by a presence flag.
     */
    void onMessageReadTimeNotify(ReadTimeItem item) throws RemoteException;

    /**
     * Code 33; ec is an int that follows the list.
     */
    void onMessageReadTimeRsp(List<ReadTimeItem> items, int ec) throws RemoteException;

    /**
     * Code 34; tribe id as long, minMsgId as int.
     */
    void onTribeMessageReadTime(long tribeId, int minMsgId) throws RemoteException;

    /**
     * Code 35; same layout as onMessageReadTimes.
     */
    void onTribeMessageReadTimes(List<ReadTimeItem> items, boolean bDing) throws RemoteException;

    /**
     * Code 36; same layout as onMessageReadTime, keyed by nickId.
     */
    void onPubMessageReadTime(String nickId, int minMsgId) throws RemoteException;

    /**
     * Code 37; same layout as onMessageReadTimes.
     */
    void onPubMessageReadTimes(List<ReadTimeItem> items, boolean bDing) throws RemoteException;

    /**
     * Code 38; msgIds is one string rather than a list.
     */
    void onMsgFilter(long id, String msgIds) throws RemoteException;

    /**
     * Code 39; msgIds here is a string list, unlike onMsgFilter.
     */
    void onMsgSecurity(long conversationId, String msgInfo, List<String> msgIds, int type) throws RemoteException;

    /**
     * Code 40; one long followed by two strings.
     */
    void onNeedAuthCheck(long serviceNo, String nick, String authUrl) throws RemoteException;

    /**
     * Code 41; long, string and int in that order.
     */
    void onOrderStatusChange(long fromId, String userId, int orderStatus) throws RemoteException;

    /**
     * Code 42; param may be null and otherwise travels as a whole Bundle.
     */
    void onNtfEsSysMsg(int type, Bundle param) throws RemoteException;

    /**
     * Base of the listener object (MessageDispatcher) passed with the login parameters.
     */
    public static abstract class Stub extends Binder implements IIChannelListener {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface in
         * every case below; both processes must use the identical string or each call fails with
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.alibaba.mobileim.channel.service.IIChannelListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so loginSuccess is 1 and
         * onNtfEsSysMsg is 42. They follow declaration order; inserting a method shifts every
         * later code, so both processes must be built from the same list.
         */
        static final int TRANSACTION_loginSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_loginFail = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reconnLoginSuccess = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_doLogining = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_logonKickedOff = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onUpdateData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onOtherPlatformLoginStateChange = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onInputStatus = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onPushMessage = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onPushMessages = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onPushPublicMessage = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onPushPublicMessages = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onPushSyncContactMsg = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_onPushPlugin = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_onPushPlugins = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_onContactNotify = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_onRecommendFriend = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_onNtfGroupOperate = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_onCreateRoom = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_onRoomMessageNotify = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_onRoomsMessageNotify = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_onRoomMemberChange = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_onOfflineMessageMore = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_onFinishPushOfflineMsg = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_onTribeInvite = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_onTribeMessage = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_onTribeSysMessage = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_onOtherTribeMsg = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_onMessageReadTime = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_onMessageReadTimes = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_onMessageReadTimeNotify = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_onMessageReadTimeRsp = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_onTribeMessageReadTime = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_onTribeMessageReadTimes = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_onPubMessageReadTime = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_onPubMessageReadTimes = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_onMsgFilter = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_onMsgSecurity = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_onNeedAuthCheck = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_onOrderStatusChange = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_onNtfEsSysMsg = IBinder.FIRST_CALL_TRANSACTION + 41;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface in the same process finds
         * it and asInterface can skip the proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this is the object itself; a remote binder gets a Proxy.
         */
        public static IIChannelListener asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before calling through
            // it.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Local hit: calls then go straight to the Java object with no parcelling, so the
            // handler receives the caller's own list, map and item instances.
            if (iin instanceof IIChannelListener) {
                return (IIChannelListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread of the receiving process. Each case checks the token, reads
         * arguments in the exact order the Proxy wrote them, calls the handler, writes the
         * no-exception marker and then any boolean result as an int. Returning true tells Binder
         * the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's descriptor query without checking a token, since that query
            // carries none.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_loginSuccess: {
                // Throws SecurityException if the first token is not DESCRIPTOR, so a parcel built
                // for another interface is never read as these arguments.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                // createStringArray returns null when the proxy wrote a null array, so the handler
                // must accept a null linkInfos.
                String[] _arg2 = data.createStringArray();
                String _arg3 = data.readString();
                String _arg4 = data.readString();
                String _arg5 = data.readString();
                String _arg6 = data.readString();
                String _arg7 = data.readString();
                // The long is read last because the proxy writes it last; reading it earlier would
                // shift every string after it.
                long _arg8 = data.readLong();
                loginSuccess(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_loginFail: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // errCode sits between userName and ip, matching the proxy's write order.
                int _arg1 = data.readInt();
                String _arg2 = data.readString();
                String _arg3 = data.readString();
                String _arg4 = data.readString();
                loginFail(_arg0, _arg1, _arg2, _arg3, _arg4);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_reconnLoginSuccess: {
                data.enforceInterface(DESCRIPTOR);
                // Nothing to read after the token; the code alone names the event.
                reconnLoginSuccess();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_doLogining: {
                data.enforceInterface(DESCRIPTOR);
                // Same token-only layout as reconnLoginSuccess.
                doLogining();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_logout: {
                data.enforceInterface(DESCRIPTOR);
                // Token-only as well; the reply carries just the exception marker.
                logout();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_logonKickedOff: {
                data.enforceInterface(DESCRIPTOR);
                // The reason comes first as a byte, then deviceNick and sessionId.
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                String _arg2 = data.readString();
                logonKickedOff(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onUpdateData: {
                data.enforceInterface(DESCRIPTOR);
                // Strings are read in declaration order: userId, appKey, key, value.
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                String _arg2 = data.readString();
                String _arg3 = data.readString();
                onUpdateData(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onOtherPlatformLoginStateChange: {
                data.enforceInterface(DESCRIPTOR);
                // Three ints in the order appId, devicePlatform, status.
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                onOtherPlatformLoginStateChange(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onInputStatus: {
                data.enforceInterface(DESCRIPTOR);
                // The status byte is read before the conversation id string.
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                onInputStatus(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPushMessage: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // Each element is rebuilt through MessageItem.CREATOR; a null list written by the
                // proxy arrives here as null rather than empty.
                List<MessageItem> _arg1 = data.createTypedArrayList(MessageItem.CREATOR);
                // The collection type comes between the list and uuid, which onPushPublicMessage
                // lacks.
                int _arg2 = data.readInt();
                String _arg3 = data.readString();
                // Booleans travel as ints, and any non-zero value reads as true.
                boolean _arg4 = 0 != data.readInt();
                boolean _result = onPushMessage(_arg0, _arg1, _arg2, _arg3, _arg4);
                reply.writeNoException();
                // The result is written after the no-exception marker because the proxy reads it
                // only once readException has returned.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onPushMessages: {
                data.enforceInterface(DESCRIPTOR);
                // Map values are unmarshalled with the class loader of the concrete listener
                // class, so every value class must be visible to that loader.
                Map _arg0 = data.readHashMap(getClass().getClassLoader());
                // offlineMsg stays a plain int here, unlike bDing, which is decoded to a boolean.
                int _arg1 = data.readInt();
                String _arg2 = data.readString();
                boolean _arg3 = 0 != data.readInt();
                boolean _result = onPushMessages(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onPushPublicMessage: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // Same list handling as onPushMessage, but with no collection-type int between the
                // list and uuid.
                List<MessageItem> _arg1 = data.createTypedArrayList(MessageItem.CREATOR);
                String _arg2 = data.readString();
                boolean _arg3 = 0 != data.readInt();
                boolean _result = onPushPublicMessage(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onPushPublicMessages: {
                data.enforceInterface(DESCRIPTOR);
                // Map read as in onPushMessages, with no offline int after it.
                Map _arg0 = data.readHashMap(getClass().getClassLoader());
                String _arg1 = data.readString();
                boolean _arg2 = 0 != data.readInt();
                boolean _result = onPushPublicMessages(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onPushSyncContactMsg: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // A leading int says whether an item follows; 0 means the proxy sent null and
                // nothing is unmarshalled.
                MessageItem _arg1 = 0 != data.readInt() ? MessageItem.CREATOR.createFromParcel(data) : null;
                boolean _arg2 = 0 != data.readInt();
                boolean _result = onPushSyncContactMsg(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onPushPlugin: {
                data.enforceInterface(DESCRIPTOR);
                // Same presence flag as onPushSyncContactMsg, read before the collection type.
                NotifyPlugin _arg0 = 0 != data.readInt() ? NotifyPlugin.CREATOR.createFromParcel(data) : null;
                int _arg1 = data.readInt();
                String _arg2 = data.readString();
                boolean _arg3 = 0 != data.readInt();
                boolean _result = onPushPlugin(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onPushPlugins: {
                data.enforceInterface(DESCRIPTOR);
                // Plugins are rebuilt through NotifyPlugin.CREATOR; a null list arrives as null.
                List<NotifyPlugin> _arg0 = data.createTypedArrayList(NotifyPlugin.CREATOR);
                int _arg1 = data.readInt();
                String _arg2 = data.readString();
                boolean _arg3 = 0 != data.readInt();
                boolean _result = onPushPlugins(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onContactNotify: {
                data.enforceInterface(DESCRIPTOR);
                // Status byte first, then egoId, appKey, applyEgoId and applyText.
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                String _arg2 = data.readString();
                String _arg3 = data.readString();
                String _arg4 = data.readString();
                boolean _arg5 = 0 != data.readInt();
                boolean _result = onContactNotify(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onRecommendFriend: {
                data.enforceInterface(DESCRIPTOR);
                // Recommendations are rebuilt through FriendRecommendItem.CREATOR; this method has
                // no result to write.
                List<FriendRecommendItem> _arg0 = data.createTypedArrayList(FriendRecommendItem.CREATOR);
                String _arg1 = data.readString();
                boolean _arg2 = 0 != data.readInt();
                onRecommendFriend(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onNtfGroupOperate: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                // The list sits between the type int and the topMark long.
                List<UserChggroup> _arg1 = data.createTypedArrayList(UserChggroup.CREATOR);
                long _arg2 = data.readLong();
                onNtfGroupOperate(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onCreateRoom: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                // kickTime is read before roomId, matching the proxy's order; both are plain
                // longs, so a swap would go unnoticed.
                long _arg2 = data.readLong();
                long _arg3 = data.readLong();
                // Members come last, rebuilt through RoomUserInfo.CREATOR.
                List<RoomUserInfo> _arg4 = data.createTypedArrayList(RoomUserInfo.CREATOR);
                boolean _result = onCreateRoom(_arg0, _arg1, _arg2, _arg3, _arg4);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onRoomMessageNotify: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                // No result follows: the reply holds only the exception marker.
                boolean _arg2 = 0 != data.readInt();
                onRoomMessageNotify(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onRoomsMessageNotify: {
                data.enforceInterface(DESCRIPTOR);
                // createStringArrayList mirrors writeStringList and yields null for a null list.
                List<String> _arg0 = data.createStringArrayList();
                String _arg1 = data.readString();
                boolean _arg2 = 0 != data.readInt();
                boolean _result = onRoomsMessageNotify(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onRoomMemberChange: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                String _arg2 = data.readString();
                String _arg3 = data.readString();
                // The status byte and roleMask long sit between the four strings and the comment.
                byte _arg4 = data.readByte();
                long _arg5 = data.readLong();
                String _arg6 = data.readString();
                boolean _arg7 = 0 != data.readInt();
                onRoomMemberChange(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onOfflineMessageMore: {
                data.enforceInterface(DESCRIPTOR);
                // upper is read as an int, then num as a long.
                int _arg0 = data.readInt();
                long _arg1 = data.readLong();
                onOfflineMessageMore(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onFinishPushOfflineMsg: {
                data.enforceInterface(DESCRIPTOR);
                // Token-only call with nothing to unpack.
                onFinishPushOfflineMsg();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTribeInvite: {
                data.enforceInterface(DESCRIPTOR);
                // tribeId long comes first, then five strings and bDing.
                long _arg0 = data.readLong();
                String _arg1 = data.readString();
                String _arg2 = data.readString();
                String _arg3 = data.readString();
                String _arg4 = data.readString();
                String _arg5 = data.readString();
                boolean _arg6 = 0 != data.readInt();
                boolean _result = onTribeInvite(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onTribeMessage: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Messages are rebuilt through MessageItem.CREATOR, after the tribe id long.
                List<MessageItem> _arg1 = data.createTypedArrayList(MessageItem.CREATOR);
                String _arg2 = data.readString();
                boolean _arg3 = 0 != data.readInt();
                boolean _result = onTribeMessage(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onTribeSysMessage: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Same layout as onTribeMessage; only the code differs.
                List<MessageItem> _arg1 = data.createTypedArrayList(MessageItem.CREATOR);
                String _arg2 = data.readString();
                boolean _arg3 = 0 != data.readInt();
                boolean _result = onTribeSysMessage(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onOtherTribeMsg: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                // msgType and subType are two ints after the nick strings.
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                String _arg4 = data.readString();
                boolean _arg5 = 0 != data.readInt();
                boolean _result = onOtherTribeMsg(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_onMessageReadTime: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // minMsgId is read as an int after the conversation id.
                int _arg1 = data.readInt();
                onMessageReadTime(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onMessageReadTimes: {
                data.enforceInterface(DESCRIPTOR);
                // Read-time items are rebuilt through ReadTimeItem.CREATOR.
                List<ReadTimeItem> _arg0 = data.createTypedArrayList(ReadTimeItem.CREATOR);
                boolean _arg1 = 0 != data.readInt();
                onMessageReadTimes(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onMessageReadTimeNotify: {
                data.enforceInterface(DESCRIPTOR);
                // Presence flag first; 0 hands null to the handler.
                ReadTimeItem _arg0 = 0 != data.readInt() ? ReadTimeItem.CREATOR.createFromParcel(data) : null;
                onMessageReadTimeNotify(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onMessageReadTimeRsp: {
                data.enforceInterface(DESCRIPTOR);
                List<ReadTimeItem> _arg0 = data.createTypedArrayList(ReadTimeItem.CREATOR);
                // ec is read after the list.
                int _arg1 = data.readInt();
                onMessageReadTimeRsp(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTribeMessageReadTime: {
                data.enforceInterface(DESCRIPTOR);
                // tribeId long, then minMsgId int.
                long _arg0 = data.readLong();
                int _arg1 = data.readInt();
                onTribeMessageReadTime(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTribeMessageReadTimes: {
                data.enforceInterface(DESCRIPTOR);
                // Same layout as onMessageReadTimes.
                List<ReadTimeItem> _arg0 = data.createTypedArrayList(ReadTimeItem.CREATOR);
                boolean _arg1 = 0 != data.readInt();
                onTribeMessageReadTimes(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPubMessageReadTime: {
                data.enforceInterface(DESCRIPTOR);
                // Keyed by the nickId string, then minMsgId int.
                String _arg0 = data.readString();
                int _arg1 = data.readInt();
                onPubMessageReadTime(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPubMessageReadTimes: {
                data.enforceInterface(DESCRIPTOR);
                // Same layout as onMessageReadTimes.
                List<ReadTimeItem> _arg0 = data.createTypedArrayList(ReadTimeItem.CREATOR);
                boolean _arg1 = 0 != data.readInt();
                onPubMessageReadTimes(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onMsgFilter: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // msgIds arrives as one string, not a list.
                String _arg1 = data.readString();
                onMsgFilter(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onMsgSecurity: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                String _arg1 = data.readString();
                // Here msgIds is a string list, read between msgInfo and type.
                List<String> _arg2 = data.createStringArrayList();
                int _arg3 = data.readInt();
                onMsgSecurity(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onNeedAuthCheck: {
                data.enforceInterface(DESCRIPTOR);
                // serviceNo long, then nick and authUrl.
                long _arg0 = data.readLong();
                String _arg1 = data.readString();
                String _arg2 = data.readString();
                onNeedAuthCheck(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onOrderStatusChange: {
                data.enforceInterface(DESCRIPTOR);
                // fromId long, userId string, orderStatus int.
                long _arg0 = data.readLong();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                onOrderStatusChange(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onNtfEsSysMsg: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                // The Bundle is present only if the flag is non-zero, and is then rebuilt through
                // Bundle.CREATOR.
                Bundle _arg1 = 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
                onNtfEsSysMsg(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            }
            // Any other code goes to Binder, which returns false for codes it does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used only when the listener lives in another process; every method marshals its
         * arguments, calls transact and unmarshals the reply.
         */
        private static class Proxy implements IIChannelListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, so passing this proxy on again sends that same
                // binder rather than wrapping it twice.
                return mRemote;
            }

            @Override
            public void loginSuccess(String session, String egoId, String[] linkInfos, String selfIp,
                    String serverAddress, String webVersionToken, String defaultSaveWwUrl, String webVersionUrl,
                    long openFilePvt) throws RemoteException {
                // Parcels come from a shared pool and must go back through recycle, which the
                // finally block does on every path.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first because the Stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(session);
                    _data.writeString(egoId);
                    // writeStringArray accepts null and marks it so the Stub's createStringArray
                    // returns null.
                    _data.writeStringArray(linkInfos);
                    _data.writeString(selfIp);
                    _data.writeString(serverAddress);
                    _data.writeString(webVersionToken);
                    _data.writeString(defaultSaveWwUrl);
                    _data.writeString(webVersionUrl);
                    _data.writeLong(openFilePvt);
                    // Flags 0 make the call synchronous: this thread blocks until the listener's
                    // loginSuccess returns.
                    mRemote.transact(Stub.TRANSACTION_loginSuccess, _data, _reply, 0);
                    // Rethrows an exception the receiving side wrote into the reply, so a handler
                    // failure surfaces here as that exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void loginFail(String userName, int errCode, String ip, String webVersionToken,
                    String webVersionUrl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order userName, errCode, ip, token, url must match the Stub's
                    // reads exactly.
                    _data.writeString(userName);
                    _data.writeInt(errCode);
                    _data.writeString(ip);
                    _data.writeString(webVersionToken);
                    _data.writeString(webVersionUrl);
                    mRemote.transact(Stub.TRANSACTION_loginFail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reconnLoginSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the transaction code alone names the event.
                    mRemote.transact(Stub.TRANSACTION_reconnLoginSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void doLogining() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks like every other proxy call even though nothing is returned.
                    mRemote.transact(Stub.TRANSACTION_doLogining, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Token-only, synchronous call.
                    mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logonKickedOff(byte kickedReason, String deviceNick, String sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The reason goes as a single byte, read back with readByte.
                    _data.writeByte(kickedReason);
                    _data.writeString(deviceNick);
                    _data.writeString(sessionId);
                    mRemote.transact(Stub.TRANSACTION_logonKickedOff, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUpdateData(String userId, String appKey, String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    _data.writeString(appKey);
                    _data.writeString(key);
                    // The four strings are written in declaration order and read back the same
                    // way.
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_onUpdateData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOtherPlatformLoginStateChange(int appId, int devicePlatform,
                    int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Three ints, appId first.
                    _data.writeInt(appId);
                    _data.writeInt(devicePlatform);
                    _data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_onOtherPlatformLoginStateChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onInputStatus(byte status, String conversationId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The byte goes first, then the conversation id.
                    _data.writeByte(status);
                    _data.writeString(conversationId);
                    mRemote.transact(Stub.TRANSACTION_onInputStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushMessage(String conversationId, List<MessageItem> msgItems, int msgCollectionType,
                    String uuid, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(conversationId);
                    // writeTypedList calls each item's writeToParcel, so a subclass such as
                    // TemplateMsg appends its own fields; a null list is written as a marker the
                    // Stub reads back as null.
                    _data.writeTypedList(msgItems);
                    _data.writeInt(msgCollectionType);
                    _data.writeString(uuid);
                    // The boolean is encoded as 1 or 0 because the Stub decodes it with a non-zero
                    // test.
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushMessage, _data, _reply, 0);
                    _reply.readException();
                    // The result int is read only after readException, matching the Stub writing
                    // it after the no-exception marker.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushMessages(Map msgItemsMap, int offlineMsg, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeMap marshals each entry with writeValue, so a key or value of a type
                    // Parcel cannot handle makes this call throw before anything is sent.
                    _data.writeMap(msgItemsMap);
                    _data.writeInt(offlineMsg);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushMessages, _data, _reply, 0);
                    _reply.readException();
                    // Non-zero means true.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushPublicMessage(String msgAccountId, List<MessageItem> msgItems, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msgAccountId);
                    // Same list marshalling as onPushMessage, without the collection-type int.
                    _data.writeTypedList(msgItems);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushPublicMessage, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushPublicMessages(Map msgItemsMap, String uuid, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The map is marshalled as in onPushMessages, with the same type limits.
                    _data.writeMap(msgItemsMap);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushPublicMessages, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushSyncContactMsg(String uuid, MessageItem item, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuid);
                    // Presence flag first: 1 followed by the item's fields, or 0 alone for null,
                    // which the Stub mirrors.
                    if (item != null) {
                        _data.writeInt(1);
                        item.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushSyncContactMsg, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushPlugin(NotifyPlugin plugin, int msgCollectionType, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same null handling as onPushSyncContactMsg, before the collection type.
                    if (plugin != null) {
                        _data.writeInt(1);
                        plugin.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(msgCollectionType);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushPlugin, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onPushPlugins(List<NotifyPlugin> plugins, int msgCollectionType, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Typed list of plugins, each written by its own writeToParcel.
                    _data.writeTypedList(plugins);
                    _data.writeInt(msgCollectionType);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPushPlugins, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onContactNotify(byte status, String egoId, String appKey, String applyEgoId,
                    String applyText, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Status byte first, mirrored by readByte in the Stub.
                    _data.writeByte(status);
                    _data.writeString(egoId);
                    _data.writeString(appKey);
                    _data.writeString(applyEgoId);
                    _data.writeString(applyText);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onContactNotify, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRecommendFriend(List<FriendRecommendItem> msgItems, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No result is read back; the reply holds only the exception marker.
                    _data.writeTypedList(msgItems);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onRecommendFriend, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNtfGroupOperate(int type, List<UserChggroup> infos, long topMark) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // The list goes between the type int and topMark.
                    _data.writeTypedList(infos);
                    _data.writeLong(topMark);
                    mRemote.transact(Stub.TRANSACTION_onNtfGroupOperate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onCreateRoom(String userId, String appKey, long kickTime, long roomId,
                    List<RoomUserInfo> members) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    _data.writeString(appKey);
                    // kickTime before roomId; swapping them here alone would silently swap the
                    // values on the other side.
                    _data.writeLong(kickTime);
                    _data.writeLong(roomId);
                    _data.writeTypedList(members);
                    mRemote.transact(Stub.TRANSACTION_onCreateRoom, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRoomMessageNotify(String roomId, String appKey, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(roomId);
                    _data.writeString(appKey);
                    // bDing as 1 or 0; no result follows.
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onRoomMessageNotify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onRoomsMessageNotify(List<String> roomIds, String appKey,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringList pairs with createStringArrayList on the Stub side.
                    _data.writeStringList(roomIds);
                    _data.writeString(appKey);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onRoomsMessageNotify, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRoomMemberChange(String roomId, String appKey, String memberUserId, String memberAppKey,
                    byte status, long roleMask, String comment, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(roomId);
                    _data.writeString(appKey);
                    _data.writeString(memberUserId);
                    _data.writeString(memberAppKey);
                    // The status byte and roleMask long follow the four strings.
                    _data.writeByte(status);
                    _data.writeLong(roleMask);
                    _data.writeString(comment);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onRoomMemberChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOfflineMessageMore(int upper, long num) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // upper as an int, num as a long.
                    _data.writeInt(upper);
                    _data.writeLong(num);
                    mRemote.transact(Stub.TRANSACTION_onOfflineMessageMore, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFinishPushOfflineMsg() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Token-only call.
                    mRemote.transact(Stub.TRANSACTION_onFinishPushOfflineMsg, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onTribeInvite(long tribeId, String applyMsg, String inviterId, String inviterAppKey,
                    String tribeName, String accessCode, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The tribeId long goes first.
                    _data.writeLong(tribeId);
                    _data.writeString(applyMsg);
                    _data.writeString(inviterId);
                    _data.writeString(inviterAppKey);
                    _data.writeString(tribeName);
                    _data.writeString(accessCode);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onTribeInvite, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onTribeMessage(long tribeId, List<MessageItem> msgItems, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(tribeId);
                    // Messages follow the tribe id, each through its own writeToParcel.
                    _data.writeTypedList(msgItems);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onTribeMessage, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onTribeSysMessage(long tribeId, List<MessageItem> msgItems, String uuid,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(tribeId);
                    // Same payload as onTribeMessage; only the transaction code differs.
                    _data.writeTypedList(msgItems);
                    _data.writeString(uuid);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onTribeSysMessage, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean onOtherTribeMsg(String nickFrom, String nickTo, int msgType, int subType, String message,
                    boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(nickFrom);
                    _data.writeString(nickTo);
                    // msgType and subType as two ints.
                    _data.writeInt(msgType);
                    _data.writeInt(subType);
                    _data.writeString(message);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onOtherTribeMsg, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessageReadTime(String conversationId, int minMsgId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(conversationId);
                    // minMsgId as an int.
                    _data.writeInt(minMsgId);
                    mRemote.transact(Stub.TRANSACTION_onMessageReadTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessageReadTimes(List<ReadTimeItem> items, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Items are written with ReadTimeItem's writeToParcel.
                    _data.writeTypedList(items);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onMessageReadTimes, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessageReadTimeNotify(ReadTimeItem item) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag then the item, or 0 alone for null.
                    if (item != null) {
                        _data.writeInt(1);
                        item.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessageReadTimeNotify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessageReadTimeRsp(List<ReadTimeItem> items, int ec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(items);
                    // ec goes after the list.
                    _data.writeInt(ec);
                    mRemote.transact(Stub.TRANSACTION_onMessageReadTimeRsp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTribeMessageReadTime(long tribeId, int minMsgId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // tribeId long, then minMsgId int.
                    _data.writeLong(tribeId);
                    _data.writeInt(minMsgId);
                    mRemote.transact(Stub.TRANSACTION_onTribeMessageReadTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTribeMessageReadTimes(List<ReadTimeItem> items, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as onMessageReadTimes.
                    _data.writeTypedList(items);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onTribeMessageReadTimes, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPubMessageReadTime(String nickId, int minMsgId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // nickId string, then minMsgId int.
                    _data.writeString(nickId);
                    _data.writeInt(minMsgId);
                    mRemote.transact(Stub.TRANSACTION_onPubMessageReadTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPubMessageReadTimes(List<ReadTimeItem> items, boolean bDing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as onMessageReadTimes.
                    _data.writeTypedList(items);
                    _data.writeInt(bDing ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPubMessageReadTimes, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMsgFilter(long id, String msgIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    // msgIds as a single string.
                    _data.writeString(msgIds);
                    mRemote.transact(Stub.TRANSACTION_onMsgFilter, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMsgSecurity(long conversationId, String msgInfo, List<String> msgIds,
                    int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(conversationId);
                    _data.writeString(msgInfo);
                    // msgIds as a string list between msgInfo and type.
                    _data.writeStringList(msgIds);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_onMsgSecurity, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNeedAuthCheck(long serviceNo, String nick, String authUrl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The serviceNo long goes first.
                    _data.writeLong(serviceNo);
                    _data.writeString(nick);
                    _data.writeString(authUrl);
                    mRemote.transact(Stub.TRANSACTION_onNeedAuthCheck, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOrderStatusChange(long fromId, String userId, int orderStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // fromId long, then userId and the orderStatus int.
                    _data.writeLong(fromId);
                    _data.writeString(userId);
                    _data.writeInt(orderStatus);
                    mRemote.transact(Stub.TRANSACTION_onOrderStatusChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNtfEsSysMsg(int type, Bundle param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // Flag 1 then the whole Bundle, or 0 alone for null.
                    if (param != null) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onNtfEsSysMsg, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled even if transact throws, so a failed call does not leak pooled
                    // parcels.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
