/*
 * Checks that choosing the pre-release environment before init takes effect only in a debuggable
 * build. The debug test sets the flag, prepares the environment, checks the stored preference and
 * the environment object, then inits and checks the channel's environment type and API domain. The
 * release test clears the flag and expects every step to stay online. Both tests change
 * process-wide environment state, which the @After method puts back.
 */
package com.alibaba.mobileim.env;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.PreEnv;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.env.YWEnvManager;
import com.alibaba.tcms.env.YWEnvType;

import org.junit.After;
import org.junit.Test;

/**
 * Environment job: a debug build switches the environment before the app's start, and
 * the channel starts in it. (The pre-release environment: its start calls only host names the
 * test hosts file points here.)
 */
public class EnvJobsTest extends CoreJobsTestBase {

    /**
     * The environment lives in a singleton that outlasts the test, so resetting it to online keeps
     * one test's choice from leaking into the next.
     */
    @After
    public void backOnline() {
        EnvManager.getInstance().setEnvType(TcmsEnvType.ONLINE);
    }

    @Test
    public void debugBuildStartsTheChannelInTheChosenEnvironment() {
        // prepare reads FLAG_DEBUGGABLE, so the bit must be set before that call; OR-ing sets only
        // this bit and keeps the app's other flags.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        YWEnvManager.prepare(app, YWEnvType.PRE);
        assertEquals(YWEnvType.PRE, YWEnvManager.getEnv());
        // The -1 default tells "never stored" apart from any stored ordinal, which is 0 or more.
        assertEquals(TcmsEnvType.PRE.ordinal(), PreferenceManager.getDefaultSharedPreferences(app).getInt("TCMS_ENV", -1));
        assertEquals(PreEnv.class, EnvManager.getInstance().getEnv().getClass());

        // init must follow prepare, since the channel takes its environment type and domain from
        // what prepare chose.
        YWAPI.init(app, APP_KEY);
        assertEquals(WXType.WXEnvType.pre, IMChannel.getEnvType());
        assertEquals("http://pre.wxapi.taobao.com/", HttpChannel.getWxapiDomain());
        assertEquals(true, IMChannel.DEBUG);
    }

    // ---- the rule the environment job rests on ----

    @Test
    public void releaseBuildKeepsTheOnlineEnvironment() {
        // AND with the complement clears only the debuggable bit.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        YWEnvManager.prepare(app, YWEnvType.PRE);
        assertEquals(YWEnvType.ONLINE, YWEnvManager.getEnv());
        // Still -1 proves prepare wrote nothing to the preferences in a release build.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("TCMS_ENV", -1));
        YWAPI.init(app, APP_KEY);
        assertEquals(WXType.WXEnvType.online, IMChannel.getEnvType());
        assertEquals("http://wxapi.taobao.com/", HttpChannel.getWxapiDomain());
    }
}
