/*
 * Shared helpers for feature tests that need several fresh accounts and a peer speaking the tribe
 * protocol. Each test instance takes a new number from the ACCOUNTS counter for its three names,
 * and account reads the Account of a core. tribeCall and tribePush send tribe requests or wait for
 * tribe notifications on a PeerClient, decoding the bytes into the tribe message types.
 */
package com.alibaba.mobileim;

import static org.junit.Assert.assertEquals;

import com.alibaba.mobileim.channel.itf.mimsc.ImNtfTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.lib.presenter.account.Account;

import org.json.JSONException;
import org.json.JSONObject;

import standin.inet.PeerClient;

/**
 * What the tests of the contacts, tribes, cloud, check code, logs, environment and hot patch share
 * on top of the app's start: the user's Account behind her core (the managers the public
 * services stand on) and the tribe requests and notifications of a peer.
 */
public abstract class CoreJobsTestBase extends YWTestBase {
    /** The accounts of one test: new names in each test, as the process keeps per-account state. */
    protected final String ALICE = "alice" + ACCOUNTS.incrementAndGet();
    /**
     * Field initializers run in declaration order, so BOB reads the number ALICE's initializer
     * just incremented. The fifth test instance gets alice5, bob5 and carol5.
     */
    protected final String BOB = "bob" + ACCOUNTS.get();
    protected final String CAROL = "carol" + ACCOUNTS.get();
    /**
     * Command id of every tribe request sent through the peer.
     */
    protected static final int TRIBE_CMD = 16777473;
    /**
     * Command id that tribePush waits for on the peer.
     */
    protected static final int TRIBE_PUSH = 16908545;
    /**
     * Collection type sent with every tribe request.
     */
    protected static final int OTHER = WXType.MsgCollectionType.Biz_WX_OTHER.getValue();

    /** The logged-in account behind a core. */
    protected static Account account(YWIMCore core) {
        return core.getWxAccount();
    }

    /** A tribe request of the peer, which must succeed; its answer's data. */
    protected static JSONObject tribeCall(PeerClient peer, String operation, String reqData) throws JSONException {
        ImReqTribe req = new ImReqTribe();
        req.setOperation(operation);
        req.setReqData(reqData);
        ImRspTribe rsp = PeerClient.decode(ImRspTribe.class, peer.call(TRIBE_CMD, req, OTHER).data);
        // The response data doubles as the assertion message, so a non-zero retcode shows the
        // server's own text.
        assertEquals(rsp.getRspData(), 0, rsp.getRetcode());
        // The reply data must be a JSON object; a JSONException reaches the test as a failure.
        return new JSONObject(rsp.getRspData());
    }

    /** The next tribe notification pushed to the peer. */
    protected static ImNtfTribe tribePush(PeerClient peer) {
        // awaitPush waits up to WAIT_MS (15 seconds) for a push with this command id.
        return PeerClient.decode(ImNtfTribe.class, peer.awaitPush(TRIBE_PUSH, WAIT_MS).data);
    }
}
