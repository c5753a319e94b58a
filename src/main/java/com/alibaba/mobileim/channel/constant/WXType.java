/*
 * Groups the channel's enums, each constant tied to a fixed int, byte or long code. Every
 * valueOf(int) scans values() in declaration order and returns the first constant whose code
 * matches, so a duplicated code resolves to the constant declared earlier. Byte-coded enums keep
 * their codes within byte range. WXTribeOperation travels by name instead of by code, and
 * WxOrderStatus is a class, not an enum, that accepts any code.
 */
package com.alibaba.mobileim.channel.constant;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;

/**
 * Enums shared by the channel layer. Every getValue() is the number that goes on the wire or
 * through a Parcel, and valueOf(int) maps it back; an unlisted number throws WXRuntimeException.
 */
public class WXType {

    private WXType() {
    }

    /**
     * Message collections a binder joins; 0 means no collection.
     */
    public enum MsgCollectionType {
        /**
         * Codes start at 1 and there is no valueOf, so a 0 from elsewhere is never turned into a
         * constant here.
         */
        Biz_WW_P2P(1),
        Biz_WX_P2P(2),
        Biz_PAMSG_P2P(3),
        Biz_WX_OTHER(4);

        private final int value;

        MsgCollectionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Add-contact request type, sent as a byte and echoed in the answer.
     */
    public enum WXAddContactType {
        /**
         * Only one constant exists, so every add-contact request built from this enum carries type
         * 0.
         */
        normal((byte) 0);

        private final byte value;

        WXAddContactType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Token kinds 1 to 3, sent as a byte; with no valueOf, codes are only written, never parsed
     * back through this enum.
     */
    public enum WXAppTokenType {
        webToken((byte) 1),
        signToken((byte) 2),
        cloudSync((byte) 3);

        private final byte value;

        WXAppTokenType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Data network kinds, numbered like the push side's CommuType codes.
     */
    public enum WXCommuType {
        commu_null(0),
        commu_wifi(1),
        commu_net(2),
        commu_wap(3),
        commu_unknown(7);

        private final int value;

        WXCommuType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 4 to 6 are not listed, so valueOf(4) reaches the throw; values() returns a fresh
         * array on each call, so every lookup copies the five constants.
         */
        public static WXCommuType valueOf(int value) {
            for (WXCommuType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new WXRuntimeException("bad WXCommuType value:" + value);
        }
    }

    public enum WXDevType {
        androidphone((byte) 8);

        private final byte value;

        WXDevType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Server environments; the first five use the same codes as TcmsEnvType. The stored debug
     * domain defaults to 0, which is online.
     */
    public enum WXEnvType {
        online(0),
        test(1),
        pre(2),
        daily(3),
        sandbox(4),
        onlineReallot(5),
        dailyReallot(6);

        private final int value;

        WXEnvType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Example: a stored domain of 2 returns pre, while 7 or a negative number throws instead
         * of falling back to online.
         */
        public static WXEnvType valueOf(int value) {
            for (WXEnvType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new WXRuntimeException("bad WXEnvType value:" + value);
        }
    }

    public enum WXInitState {
        idle(0),
        success(1);

        private final int value;

        WXInitState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0 and 1 map; any other state code throws.
         */
        public static WXInitState valueOf(int value) {
            for (WXInitState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            throw new WXRuntimeException("bad WXInitState value:" + value);
        }
    }

    /**
     * Typing status; 0 stops the peer's typing indicator.
     */
    public enum WXInpuState {
        inputStop(0);

        private final int value;

        WXInpuState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Action of a nearby-contact search.
     */
    public enum WXLatentContactType {
        search(1);

        private final int value;

        WXLatentContactType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Same numbering as YWLoginState (1 unused); both kinds of forced disconnect are 5, so
     * valueOf(5) gives disconnect_user.
     */
    public enum WXLoginState {
        idle(0),
        logining(2),
        success(3),
        fail(4),
        disconnect_user(5),
        disconnect_sys(5);

        private final int value;

        WXLoginState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The loop returns the first match, so disconnect_user wins for 5 only because it is
         * declared above disconnect_sys, and reordering them flips the answer. A round trip of
         * disconnect_sys through getValue and valueOf comes back as disconnect_user, and
         * valueOf(1) throws.
         */
        public static WXLoginState valueOf(int value) {
            for (WXLoginState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            throw new WXRuntimeException("bad WXLoginState value:" + value);
        }
    }

    public enum WXMsgState {
        received(1);

        private final int value;

        WXMsgState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Own online state; PC status data "0" is offline and "1" is online.
     */
    public enum WXOnlineState {
        offline((byte) 0),
        online((byte) 1);

        private final byte value;

        WXOnlineState(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Takes a byte, so a caller holding an int code must cast it; 0 and 1 map, and every other
         * byte throws.
         */
        public static WXOnlineState valueOf(byte value) {
            for (WXOnlineState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            throw new WXRuntimeException("bad WXOnlineState value:" + value);
        }
    }

    /**
     * Plugin message kinds; the value is also the type of the plugin ack.
     */
    public enum WXPluginMsgType {
        /**
         * Codes 4 to 6 and 24, with gaps; there is no valueOf, so an ack type is only written from
         * getValue.
         */
        plugin_msg(4),
        operation_msg(5),
        operation_off_msg(6),
        system_msg(24);

        private final int value;

        WXPluginMsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Password types, numbered like YWPwdType so that valueOf takes a YWPwdType value:
     * 0 to 3 plain, 0x40 range free open accounts, 0x80 range authorised logins.
     */
    public enum WXPwdType {
        password(0),
        token(1),
        trust_token(2),
        openimToken(3),
        /**
         * 0x40 is 64 and 0x42 is 66; 0x41 is not listed, so valueOf(65) throws.
         */
        freeopenim(0x40),
        freeopenimtoken(0x42),
        /**
         * 0x80 is 128, held as an int, so it does not wrap to -128 as a byte would; 0x81 and 0x82
         * follow as 129 and 130.
         */
        auth(0x80),
        ssoToken(0x81),
        openimid(0x82);

        private final int value;

        WXPwdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static WXPwdType valueOf(int value) {
            for (WXPwdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new WXRuntimeException("bad WXPwdType value:" + value);
        }
    }

    /**
     * System events sent to IWXSysListener.
     */
    public enum WXSysEventType {
        net_state(0),
        net_strength(1),
        account_login(2),
        account_logout(3),
        service_state(4);

        private final int value;

        WXSysEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Tribe message types on the wire; the content types share the local subtype numbers and the
     * system types are also the subtype of a tribe system message.
     */
    public enum WXTribeMsgType {
        normal(0),
        image(1),
        audio(2),
        shareTransparent(9),
        custom(17),
        sysAdd2Tribe(101),
        sysQuitTribe(102),
        sysDelMember(103),
        sysCloseTribe(104),
        sysManagerChanged(105),
        sysTribeInfoChanged(106),
        updateMemberNick(107);

        private final int value;

        WXTribeMsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Content codes have gaps (3 to 8 and 10 to 16 are unlisted) and the system codes run from
         * 101 to 107, so valueOf(3) or valueOf(100) throws.
         */
        public static WXTribeMsgType valueOf(int value) {
            for (WXTribeMsgType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new WXRuntimeException("bad WXTribeMsgType value:" + value);
        }
    }

    /**
     * Tribe operations; they go on the wire as name() and come back through valueOf.
     */
    public enum WXTribeOperation {
        /**
         * Each constant's name() is its wire form, so renaming one changes what is sent;
         * Enum.valueOf(String) is case-sensitive and throws IllegalArgumentException, not
         * WXRuntimeException, on an unknown name.
         */
        getTribeList,
        getTribeInfo,
        getMembers,
        sendTribeMsg,
        inviteTribe,
        onInviteTribe,
        tribeMsg,
        tribeAck,
        PCOnlineStatusNotify
    }

    /**
     * Contact change mask: which fields the server applies. SocketChannel.chgContact fills the
     * nick name only.
     */
    public enum WxContactOperate {
        /**
         * Only the 1L bit is defined, so a mask built from this enum carries just the nick-name
         * bit.
         */
        nickName(1L);

        private final long value;

        WxContactOperate(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Order status as pushed by the server.
     */
    public static class WxOrderStatus {
        private final int value;

        private WxOrderStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Wraps any int without checking and builds a new object on every call; equals is not
         * overridden, so two statuses with the same code are unequal as objects and must be
         * compared by getValue().
         */
        public static WxOrderStatus valueOf(int value) {
            return new WxOrderStatus(value);
        }
    }
}
