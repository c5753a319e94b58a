/*
 * Checks that the numbers of the WXType enums lead back to their constants through valueOf, and
 * that unknown numbers throw WXRuntimeException. It also checks that password, login and network
 * types use the same numbers as YWPwdType, YWLoginState and CommuType. Each test reads a value one
 * way and compares it the other way, so a renumbered constant on either side fails here.
 */
package com.alibaba.mobileim.channel.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;
import com.alibaba.tcms.network.CommuType;

import org.junit.Test;

/** The numbers of these enums are stored, parcelled or passed to the native side and read back. */
public class WXTypeTest {

    @Test
    public void everyValueReadsBackAsItsOwnConstant() {
        // Each constant's number must lead back to that very constant.
        for (WXType.WXCommuType t : WXType.WXCommuType.values()) {
            assertSame(t, WXType.WXCommuType.valueOf(t.getValue()));
        }
        for (WXType.WXEnvType t : WXType.WXEnvType.values()) {
            assertSame(t, WXType.WXEnvType.valueOf(t.getValue()));
        }
        for (WXType.WXInitState t : WXType.WXInitState.values()) {
            assertSame(t, WXType.WXInitState.valueOf(t.getValue()));
        }
        for (WXType.WXOnlineState t : WXType.WXOnlineState.values()) {
            assertSame(t, WXType.WXOnlineState.valueOf(t.getValue()));
        }
        for (WXType.WXPwdType t : WXType.WXPwdType.values()) {
            assertSame(t, WXType.WXPwdType.valueOf(t.getValue()));
        }
        for (WXType.WXTribeMsgType t : WXType.WXTribeMsgType.values()) {
            assertSame(t, WXType.WXTribeMsgType.valueOf(t.getValue()));
        }
        // the two kinds of disconnect share one number
        for (WXType.WXLoginState t : WXType.WXLoginState.values()) {
            // Only the numbers are compared, since for their shared number valueOf gives just one
            // of the two disconnect constants.
            assertEquals(t.getValue(), WXType.WXLoginState.valueOf(t.getValue()).getValue());
        }
    }

    @Test
    public void unknownNumbersAreRefused() {
        try {
            // 0x41 is not a password type number and 1 is not a login state number, so both
            // lookups must throw instead of returning a default.
            WXType.WXPwdType.valueOf(0x41);
            fail();
        } catch (WXRuntimeException expected) {
        }
        try {
            WXType.WXLoginState.valueOf(1);
            fail();
        } catch (WXRuntimeException expected) {
        }
    }

    @Test
    public void passwordTypesTakeTheNumbersOfTheApiPasswordTypes() {
        // Every API password type number must be known here and read back unchanged.
        for (YWPwdType api : YWPwdType.values()) {
            assertEquals(api.getValue(), WXType.WXPwdType.valueOf(api.getValue()).getValue());
        }
        // Fixed numbers pin each password type, so a renumbered constant is caught even if the API
        // enum moves with it.
        assertSame(WXType.WXPwdType.password, WXType.WXPwdType.valueOf(0));
        assertSame(WXType.WXPwdType.token, WXType.WXPwdType.valueOf(1));
        assertSame(WXType.WXPwdType.auth, WXType.WXPwdType.valueOf(0x80));
        assertSame(WXType.WXPwdType.ssoToken, WXType.WXPwdType.valueOf(0x81));
        assertSame(WXType.WXPwdType.openimid, WXType.WXPwdType.valueOf(0x82));
    }

    @Test
    public void loginStatesTakeTheNumbersOfTheApiLoginStates() {
        for (WXType.WXLoginState state : WXType.WXLoginState.values()) {
            // Each state must match the API state of the same name, except the two disconnect
            // states, which both map to YWLoginState.disconnect.
            assertEquals(state.name().startsWith("disconnect") ? YWLoginState.disconnect : YWLoginState.valueOf(state.name()),
                    YWLoginState.valueOf(state.getValue()));
        }
    }

    @Test
    public void networkTypesTakeThePushSideCodes() {
        // Each network type must use the same code as the matching CommuType.
        assertEquals(CommuType.COMMU_NULL.getTypeCode(), WXType.WXCommuType.commu_null.getValue());
        assertEquals(CommuType.COMMU_WIFI.getTypeCode(), WXType.WXCommuType.commu_wifi.getValue());
        assertEquals(CommuType.COMMU_NET.getTypeCode(), WXType.WXCommuType.commu_net.getValue());
        assertEquals(CommuType.COMMU_UNKNOWN.getTypeCode(), WXType.WXCommuType.commu_unknown.getValue());
    }
}
