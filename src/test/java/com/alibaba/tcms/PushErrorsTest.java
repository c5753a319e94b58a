package com.alibaba.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.service.TCMSService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import standin.push.PushNative;
import standin.push.PushServer;

/** The codes the push service answers when the network, the server or the request is at fault. */
public class PushErrorsTest extends PushTestBase {

    @Test
    public void withoutNetworkRequestsAnswerCode5() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network before init, requests are answered with 5, the reported status is
        // 0 and no device ever registers with PushServer.
        shadowOf(cm).setActiveNetworkInfo(null);
        XPushManager.getInstance().init(app, listener);
        await("service started", () -> service != null);
        assertEquals(5, offMain(() -> XPushManager.getInstance().setTag("news")).getCode());
        assertEquals(5, offMain(() -> XPushManager.getInstance().getClientId()).getCode());
        assertEquals(0, (int) offMain(() -> VConnManager.getInstance().getTcmsStatus()));
        assertNull(PushServer.onlineDevice());
    }

    @Test
    public void loginFailsWhileTheServerIsDown() {
        initPush();
        PushServer.setReachable(false);
        // The test waits until the status manager reports 4 after the server becomes unreachable;
        // only then is bindAlias expected to return 8.
        await("link lost", () -> TCMSStatusManager.getInstance().getStatus() == 4);
        assertEquals(8, offMain(() -> XPushManager.getInstance().bindAlias("bob")).getCode());

        // The listener is cleared so the awaited onServiceStatus false must come from this login
        // attempt, not from an earlier one.
        listener.clear();
        ServiceChooseHelper.startServiceWithLogin(app, null);
        await("service disabled", () -> listener.has("onServiceStatus", false));
    }

    @Test
    public void aDeviceTheServerForgotRegistersAgainAfterTheNetworkReturns() {
        initPush();
        String device = PushServer.onlineDevice();
        String clientId = (String) listener.last("onClientIdUpdate");
        // The server drops its record of the device, so the client's old registration is no longer
        // valid when it reconnects.
        PushServer.forgetDevices();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each network change is followed by a connectivity broadcast; the link must go down to
        // status 0 before the network is restored.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("link down", () -> PushNative.getStatus(null) == 0);
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        await("logged in again", () -> PushServer.onlineDevice() != null);
        // After reconnecting, the client registers as a different device and gets a new client id,
        // which must equal the last onClientIdUpdate value.
        assertNotEquals(device, PushServer.onlineDevice());
        await("new client id", () -> PushServer.clientId(APP_KEY) != null
                && PushServer.clientId(APP_KEY).equals(listener.last("onClientIdUpdate")));
        assertNotEquals(clientId, listener.last("onClientIdUpdate"));
    }

    @Test
    public void badParametersMalformedAndUnknownCommands() {
        initPush();
        XPushManager push = XPushManager.getInstance();
        // An empty tag or alias is answered with 2.
        assertEquals(2, offMain(() -> push.setTag("")).getCode());
        assertEquals(2, offMain(() -> push.bindAlias("")).getCode());
        // Unsetting a tag that was never set answers the server's ERR_NOT_FOUND code with false as
        // its data.
        TCMResult<Boolean> unset = offMain(() -> push.unsetTag("never-set"));
        assertEquals(PushServer.ERR_NOT_FOUND, unset.getCode());
        assertFalse(unset.getData());

        Object[] malformed = send("xpushnative://xpush/getClientId?not-json");
        // A command whose query is not JSON gets -1 in the first reply slot and 99 in its body.
        assertEquals(-1, malformed[0]);
        assertEquals(99, code(malformed));
        assertEquals(99, code(send("xpushnative://xpush/setDebug?high")));

        // an unknown command gets no answer; the next one still does
        final AtomicBoolean answered = new AtomicBoolean();
        Intent unknown = new Intent(app, TCMSService.class);
        unknown.putExtra("command", "xpushnative://xpush/reboot?");
        // With a null handler, the ResultReceiver calls onReceiveResult directly, so any answer
        // would have set the flag.
        unknown.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answered.set(true);
            }
        });
        app.startService(unknown);
        assertEquals(0, code(send("xpushnative://xpush/getConnectStatus?")));
        assertFalse(answered.get());

        // without the app's meta-data nothing is sent
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("clientsecret");
        // The command count is taken first, so the unchanged count shows that the 98 answer comes
        // without sending anything.
        int sent = commands.size();
        assertEquals(98, offMain(() -> push.setTag("news")).getCode());
        assertEquals(sent, commands.size());
    }

    /**
     * Reads "code" from the JSON string in the reply's second slot; a parse failure fails the test
     * as an AssertionError.
     */
    private static int code(Object[] reply) {
        try {
            return new org.json.JSONObject((String) reply[1]).getInt("code");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
