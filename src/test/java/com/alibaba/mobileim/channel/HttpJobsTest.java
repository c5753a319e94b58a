/*
 * Runs HttpChannel's HTTP jobs end to end against the local HttpStandIn server. Each test first
 * logs in over the socket set up by SocketChannelTestBase, which supplies the tokens the HTTP
 * calls need. It then sends jobs through the blocking ok, error and all helpers and checks the
 * JSON or parsed objects that come back. Every test starts with the server started and reset, and
 * ends by switching cloud calls back to TCP, because cloudOverHttp turns that static flag off. The
 * last group forces server errors, truncated replies and calls made before login, and checks the
 * codes the callbacks report.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.channel.account.AccountSubMsgPacker;
import com.alibaba.mobileim.channel.account.ProfileAccount;
import com.alibaba.mobileim.channel.account.SubMsgConfig;
import com.alibaba.mobileim.channel.cloud.common.CloudJsonNameConst;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.contact.IOnlineContact;
import com.alibaba.mobileim.channel.contact.IProfileContact;
import com.alibaba.mobileim.channel.contact.ProfileContact;
import com.alibaba.mobileim.channel.contact.TicketApplyVO;
import com.alibaba.mobileim.channel.contact.TicketInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.http.HttpGetWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpTokenManager;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.upload.Position;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.http.HttpStandIn;
import standin.inet.ImServer;
import standin.inet.PeerClient;

/**
 * The HTTP jobs of the channel (HttpChannel and the cloud callbacks) against the stand-in HTTP
 * server; the web, sign and cloud tokens come from the IM stand-in over the logged-in socket.
 */
public class HttpJobsTest extends SocketChannelTestBase {
    /**
     * Collection type value for one-to-one messages, passed with peer texts in cloudOverHttp.
     */
    private static final int P2P = WXType.MsgCollectionType.Biz_WW_P2P.getValue();
    private static final String CAROL = "cnhhupancarol";
    private final HttpChannel http = HttpChannel.getInstance();

    @Before
    public void startHttp() {
        HttpStandIn.start();
        // Reset after start so that profiles, queued failures and bonuses left by an earlier test
        // are gone.
        HttpStandIn.reset();
    }

    @After
    public void tcpCloud() {
        // sUseTcp is static, so restoring it after each test keeps cloudOverHttp's switch from
        // reaching later tests.
        CloudJsonNameConst.sUseTcp = true;
    }

    @Test
    public void ownProfileSetAndGet() throws Exception {
        login();
        // ok() blocks until each answer arrives, so every setter has finished on the server before
        // the profile is read back.
        ok(cb -> http.setProfileNickName(ego, "Alice A", cb));
        // The self description comes back with its tags stripped: "hello all".
        ok(cb -> http.setSignatures(ego, "hello <b>all</b>", cb));
        ok(cb -> http.setGender(ego, 0, cb));
        // The region read back is "浙江 杭州": neither the first part nor the null fourth part
        // appears.
        ok(cb -> http.setAddress(ego, "中国", "浙江", "杭州", null, cb));
        ok(cb -> http.setProfileCardBackground(ego, "bg-7", cb));
        // The reply's data carries verify_flag 1 for the true passed here.
        String verify = ok(cb -> http.setContactVerify(ego, true, cb));
        assertEquals(1, new JSONObject(verify).getJSONObject("data").getInt("verify_flag"));
        byte[] image = bytes(3000);
        String face = file("face.png", image);
        // The returned avatar URL is fetched raw below and must give back the uploaded bytes
        // exactly.
        String avatar = ok(cb -> http.setProfileAvatar(ego, face, cb));

        ProfileAccount me = ok(cb -> http.asyncGetAccountProfile(ego, cb));
        assertEquals("Alice A", me.getProfileName());
        assertEquals("hello all", me.getSelfDesc());
        assertEquals(0, me.getGender());
        assertEquals("浙江 杭州", me.getRegion());
        assertEquals("bg-7", me.getBgImg());
        assertEquals(avatar, me.getAvatarUrl());
        assertArrayEquals(image, http.syncGetRequest(avatar, null));
    }

    @Test
    public void contactsProfilesAndOnlineStatus() {
        // Carol logs in and then out, while Bob stays logged in. The expected online statuses, 0
        // for Bob and 1 for Carol, tell the two apart.
        peer(CAROL).logout();
        peer(BOB);
        login();
        // the tasks hold the id lists weakly: keep them until the answers are in
        List<String> ids = Arrays.asList(BOB, CAROL, "cnhhupannobody");
        // Three ids but only two profiles: cnhhupannobody has none, so the map leaves it out.
        Map<String, IProfileContact> list = ok(cb -> http.asyncGetContactProfileList(ego, ids, cb));
        assertEquals(2, list.size());
        assertEquals("carol", list.get(CAROL).getProfileName());
        ProfileContact bob = ok(cb -> http.asyncContactProfile(ego, BOB, cb));
        assertEquals("bob", bob.getProfileName());
        ProfileContact bobDetail = ok(cb -> http.asyncUserProfile(ego, BOB, cb));
        assertEquals("bob", bobDetail.getProfileName());
        Map<String, IOnlineContact> online = ok(cb -> http.asyncContactOnlineInfo(ego, ids, cb));
        // Keys come from the same ids list the task was given.
        assertEquals(0, online.get(ids.get(0)).getOnlineStatus());
        assertEquals(1, online.get(ids.get(1)).getOnlineStatus());
    }

    @Test
    public void uploadsChunkedResumeAndDownloads() throws Exception {
        login();
        byte[] picture = bytes(5000);
        MessageItem image = image(file("pic.jpg", picture));
        // A single-shot upload: the reply's preview URL points at a thumbnail, and its content URL
        // downloads the same bytes.
        MessageItem sent = ok(cb -> http.uploadFile(ego, BOB, image, false, cb));
        assertTrue(sent.getImagePreUrl().contains("getThumbnail"));
        assertArrayEquals(picture, http.downloadFile(ego, sent.getContent(), null));

        MessageItem tribeImage = ok(cb -> http.uploadTribeImage(ego, image, 9, cb));
        assertNotNull(tribeImage.getSsession());
        assertArrayEquals(picture, http.downloadFile(ego, tribeImage.getContent(), null));
        // The gif upload takes the already uploaded URL as its content, not a local path.
        MessageItem gif = image(sent.getContent());
        MessageItem doll = ok(cb -> http.uploadTribeGif(ego, gif, 9, cb));
        assertArrayEquals(picture, http.downloadFile(ego, doll.getContent(), null));

        // 150 KiB is 153600 bytes, which is three chunks if chunks are 64 KiB: 65536 + 65536 +
        // 22528.
        byte[] big = bytes(150 * 1024);
        MessageItem chunked = image(file("big.jpg", big));
        Positions positions = new Positions();
        // With 1 as the second argument, the first chunk goes through and the next gets 503. The
        // job reports 255 and leaves the saved point at 65536, the end of the first chunk.
        HttpStandIn.failNext("/ul", 1, 503);
        assertEquals(255, error(cb -> http.uploadChunkFile(ego, BOB, chunked, false, positions, cb)));
        assertEquals(64 * 1024, positions.saved.position);
        // The second call reaches the saved point through fetchPosition, sends the rest and
        // deletes the point, which leaves saved null.
        MessageItem done = ok(cb -> http.uploadChunkFile(ego, BOB, chunked, false, positions, cb));
        assertNull(positions.saved);
        assertArrayEquals(big, http.downloadFile(ego, done.getContent(), null));
    }

    @Test
    public void subscriptions() throws Exception {
        // The list comes back ordered 2, 1, 3, which is the order of the fifth argument (1, 2, 3).
        HttpStandIn.addSubscriptionType(1, 0, "parcels", "where they are", 2, true, true);
        HttpStandIn.addSubscriptionType(2, 0, "system", "notices", 1, false, true);
        HttpStandIn.addSubscriptionType(3, 1, "returns", "parcels sent back", 3, true, false);
        login();
        List<SubMsgConfig> before = configs(ok(cb -> http.asyncGetSubMsgInfo(ego, cb)));
        assertEquals(Arrays.asList(2, 1, 3), ids(before));
        assertTrue(before.get(0).isNew && before.get(1).isSubscribed && !before.get(2).isSubscribed);

        ok(cb -> http.asyncSubscribeSubMsgConfig(ego, 3, cb));
        ok(cb -> http.asyncUnSubscribeSubMsgConfig(ego, 1, cb));
        // Type 2 cannot be unsubscribed: the server answers 403, and type 2 stays subscribed.
        assertEquals(403, error(cb -> http.asyncUnSubscribeSubMsgConfig(ego, 2, cb)));
        List<SubMsgConfig> after = configs(ok(cb -> http.asyncGetSubMsgInfo(ego, cb)));
        // The second read is expected to have cleared the new mark of the first entry, and to show
        // 1 unsubscribed and 3 subscribed.
        assertFalse(after.get(0).isNew || after.get(1).isSubscribed || !after.get(2).isSubscribed);
        assertTrue(after.get(0).isSubscribed);
    }

    @Test
    public void tribeBlockPcOnlineSettingsAndHotBuy() throws Exception {
        login();
        String blocked = ok(cb -> http.blockTribeMessage(ego, 77, cb));
        // Blocking answers tribe_value 0 and unblocking answers 1.
        assertEquals(0, new JSONObject(blocked).getJSONObject("data").getInt("tribe_value"));
        String received = ok(cb -> http.unBlockTribeMessage(ego, 77, cb));
        assertEquals(1, new JSONObject(received).getJSONObject("data").getInt("tribe_value"));

        ok(cb -> http.setNotifyMsgWhenPCOnline(ego, false, cb));
        ok(cb -> http.setPushMsgWhenPCOnline(ego, true, cb));
        // The local flags are set opposite to what was sent, so only the profile read below can
        // make the assertions pass: it has to copy the server's values into ego.
        ego.setNotifyMsgWhenPCWWOnline(true);
        ego.setPushMsgWhenPCWWOnline(false);
        ok(cb -> http.asyncGetAccountProfile(ego, cb));
        assertFalse(ego.isNotifyMsgWhenPCWWOnline());
        assertTrue(ego.isPushMsgWhenPCWWOnline());

        String hotBuy = ok(cb -> http.setHotBuyStatus(ego, 1, cb));
        assertEquals(1, new JSONObject(hotBuy).getJSONObject("data").getInt("settingValue"));
    }

    @Test
    public void tokenRequestsChildAccountsAndBonus() throws Exception {
        // A child account of cnhhupanshop is online and the main account is logged out, so the
        // first redirect below finds the child.
        PeerClient shopKid = peer("cnhhupanshop:kid");
        peer("cnhhupanshop").logout();
        login();
        String url = HttpChannel.getWxapiDomain() + "api/user/getUser.json?";
        Map<String, String> own = new HashMap<String, String>();
        own.put("userId", ego.getEgoId());
        // An empty uid together with userId set to the own id asks for one's own user record,
        // whose data carries settings.
        own.put("uid", "");
        String profile = ok(cb -> http.asyncGetRequest(url, own, new HttpGetWebTokenCallback(ego, url, own, cb)));
        assertTrue(new JSONObject(profile).getJSONObject("data").has("settings"));
        Map<String, String> list = new HashMap<String, String>();
        list.put("uids", ALICE + "," + BOB + ",");
        // syncPostRequest is called directly, so the web token is fetched from HttpTokenManager
        // and put into the parameters by hand.
        list.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(ego));
        list.put("userId", ego.getEgoId());
        byte[] users = http.syncPostRequest(HttpChannel.getWxapiDomain() + "api/profile/getUserList.json", list);
        assertEquals("cntaobaoalice", new JSONObject(new String(users, StandardCharsets.UTF_8)).getJSONArray("data")
                .getJSONObject(0).getString("user_nick"));

        // With the child online the answer is "shop:kid". After it logs out, the one-argument call
        // answers "shop", and a shop without accounts fails with 255.
        assertEquals("shop:kid", ok(cb -> http.asyncRedirectChildAccount(ALICE, "cnhhupanshop", cb)));
        shopKid.logout();
        assertEquals("shop", ok(cb -> http.asyncRedirectChildAccount("cnhhupanshop", cb)));
        assertEquals(255, error(cb -> http.asyncRedirectChildAccount(ALICE, "cnhhupannoshop", cb)));

        HttpStandIn.offerBonus("cnhhupanshop", 501, 500, 10000, 0, 1L << 40, 1);
        TicketInfo offered = ok(cb -> http.asyncGetBonusInfo(ego, "cnhhupanshop", cb));
        assertEquals(1, offered.ticketNum);
        // The first apply for ticket 501 gets code 200. Applying again is refused with 403, after
        // which drawedNum reads 1.
        TicketApplyVO applied = ok(cb -> http.asyncApplyBonus(ego, "cnhhupanshop", "501", cb));
        assertEquals(200, applied.code);
        assertEquals(403, error(cb -> http.asyncApplyBonus(ego, "cnhhupanshop", "501", cb)));
        assertEquals(1, ((TicketInfo) ok(cb -> http.asyncGetBonusInfo(ego, "cnhhupanshop", cb))).drawedNum);
    }

    @Test
    public void cloudOverHttp() throws Exception {
        // Cloud jobs go over HTTP in this test only; tcpCloud switches them back.
        CloudJsonNameConst.sUseTcp = false;
        PeerClient bob = peer(BOB);
        login();
        assertTrue(bob.sendText(ALICE, "hi alice", 42, P2P).ok);
        ok(cb -> channel.sendP2PMessage(ego, cb, text("hi bob"), BOB, TIMEOUT));
        ImRspTribe created = ok(cb -> channel.doTribeOperation(ego, cb, "create", "{\"name\":\"hikers\"}", null));
        // The new tribe's id is read from the JSON of the create reply.
        long tid = new JSONObject(created.getRspData()).getLong("tid");
        ok(cb -> channel.sendTribeMessage(ego, cb, tid, text("hi hikers"), TIMEOUT));

        Object[] recent = all(cb -> http.getLatestContacts(ego, 10, false, 0, cb));
        // recent[0] is the list of recent contacts, holding only Bob, and recent[1] must be a
        // positive number.
        assertEquals(1, ((List<?>) recent[0]).size());
        assertTrue((Long) recent[1] > 0);
        assertEquals(Boolean.TRUE, ok(cb -> http.enableMessageCloudSync(ego, cb, true)));
        ImServer.setCloudPassword(ALICE, "sync-pw");
        all(cb -> http.verifyMessageSyncPwd(ego, "sync-pw", cb));
        // Server time in seconds plus one minute, so the sync window ends after every message just
        // sent.
        long now = ego.getServerTime() / 1000 + 60;
        List<IMsg> p2p = ok(cb -> http.syncP2PMessages(ego, BOB, now, 0, 10, null, true, cb));
        // Newest first: Alice's reply was sent after Bob's text.
        assertEquals(Arrays.asList("hi bob", "hi alice"), contents(p2p));
        List<IMsg> tribe = ok(cb -> http.syncTribeMessages(ego, tid, now, 0, 10, null, true, cb));
        assertEquals(Arrays.asList("hi hikers"), contents(tribe));
        // A room with no messages gives null, not an empty list.
        assertNull(ok(cb -> http.syncGroupMessages(ego, "room-1", now, 0, 10, null, true, cb)));
        Object[] batch = all(cb -> http.syncBatchP2PMessages(ego, Collections.singletonMap(BOB, 0L), 10, cb));
        // batch[1] maps the contact key to its two P2P messages.
        assertEquals(2, ((List<?>) ((Map<?, ?>) batch[1]).get("cntaobaobob")).size());

        all(cb -> http.delLatestShopContact(ego, "cnhhupanshop", cb));
        all(cb -> http.delLatestContact(ego, Arrays.asList(BOB), cb));
        // After both deletions the recent list is empty.
        assertEquals(0, ((List<?>) all(cb -> http.getLatestContacts(ego, 10, false, 0, cb))[0]).size());
    }

    // ---- the error paths the jobs rest on ----

    @Test
    public void httpErrorIsRetriedOnceThenReported() {
        login();
        // A single 500 is retried and the profile still arrives. Two failures in a row reach the
        // callback as code 500.
        HttpStandIn.failNext("/api/user/getUser.json", 0, 500);
        assertNotNull(ok(cb -> http.asyncGetAccountProfile(ego, cb)));
        HttpStandIn.failNext("/api/user/getUser.json", 0, 500);
        HttpStandIn.failNext("/api/user/getUser.json", 0, 500);
        assertEquals(500, error(cb -> http.asyncGetAccountProfile(ego, cb)));
    }

    @Test
    public void badJsonIsAnError() {
        peer(BOB);
        login();
        // The next reply is cut short, and the job reports code 11 through onError.
        HttpStandIn.truncateNext("/api/profile/getUserInfo.json");
        assertEquals(11, error(cb -> http.asyncContactProfile(ego, BOB, cb)));
    }

    @Test
    public void withoutTokenTheRequestFailsAfterOneRefresh() {
        // Before login there is no token. The call fails with 255 after one refresh attempt, and
        // the same call succeeds once logged in.
        assertEquals(255, error(cb -> http.setProfileNickName(ego, "nobody", cb)));
        login();
        ok(cb -> http.setProfileNickName(ego, "somebody", cb));
    }

    // ---- helpers ----

    /** Sends a request and returns all values of its success result. */
    private static Object[] all(Request request) {
        // A one-slot array lets the anonymous callback store the values. It stays null on error,
        // which the assertion below turns into a failure.
        Object[][] result = new Object[1][];
        CountDownLatch done = new CountDownLatch(1);
        request.send(new IWxCallback() {
            @Override
            public void onSuccess(Object... values) {
                result[0] = values;
                done.countDown();
            }

            @Override
            public void onError(int code, String info) {
                done.countDown();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // await runs the main looper, so callbacks posted there are delivered while waiting.
        await("answer", () -> done.getCount() == 0);
        assertNotNull("request failed", result[0]);
        return result[0];
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    private String file(String name, byte[] data) throws IOException {
        // Kept in the app cache dir; a second call with the same name overwrites the file.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getAbsolutePath();
    }

    private static MessageItem image(String content) {
        // Built on text(), so the content is the local path or URL, marked as subtype 1, jpg, 40
        // by 30.
        MessageItem m = text(content);
        m.setSubType(1);
        m.setMimeType("jpg");
        m.setWidth(40);
        m.setHeight(30);
        return m;
    }

    private static List<SubMsgConfig> configs(String data) {
        AccountSubMsgPacker packer = new AccountSubMsgPacker();
        // unpackData must return 0; otherwise the test fails before any config is read.
        assertEquals(0, packer.unpackData(data));
        return packer.getSubMsgConfigs();
    }

    private static List<Integer> ids(List<SubMsgConfig> configs) {
        Integer[] ids = new Integer[configs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = configs.get(i).id;
        }
        return Arrays.asList(ids);
    }

    private static List<String> contents(List<IMsg> msgs) {
        String[] texts = new String[msgs.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = msgs.get(i).getContent();
        }
        return Arrays.asList(texts);
    }

    /** Resume points kept in memory, as the app's database would keep them. */
    private static final class Positions implements ChunkPosition {
        /**
         * volatile because the upload job writes it and the test thread reads it, possibly on
         * different threads.
         */
        volatile Position saved;

        @Override
        public Position fetchPosition(File localFile) {
            // Returns the point only for the same absolute path. There is one slot, so saving for
            // a second file replaces the first.
            return saved != null && localFile.getAbsolutePath().equals(saved.filePath) ? saved : null;
        }

        @Override
        public boolean savePosition(Position position) {
            saved = position;
            return true;
        }

        @Override
        public boolean updatePosition(Position position) {
            saved = position;
            return true;
        }

        @Override
        public boolean deletePosition(String fileId) {
            // Ignores fileId, because clearing the single slot is enough for one upload at a time.
            saved = null;
            return true;
        }
    }
}
