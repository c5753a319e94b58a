/*
 * Base class for the kit's Robolectric tests. Before each test it reports a mounted SD card with
 * free space, grants the kit's runtime permissions and registers MediaStoreStandIn. It also clears
 * the SDK's static kit map and logs a new account in; after each test it destroys every screen it
 * started and logs out. Subclasses use its helpers in three groups: starting and hosting kit
 * screens, reading what those screens show, and acting as the peer through a PeerClient. As the
 * peer, the helpers send P2P and tribe requests and decode the pushes the server forwards. Every
 * screen opened through start goes into one list that stopKit walks, so tests need not close
 * screens themselves.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWTestBase;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.sdk.android.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.inet.PeerClient;

/**
 * The kit as an app uses it: YWAPI.getIMKitInstance() for a fresh process (no kit of an earlier
 * test), its account logged in; the peer is an account on another device (the channel takes one
 * logged-in account per process). Screens are started from the kit's intents and closed at the end.
 */
public abstract class KitTestBase extends YWTestBase {
    /**
     * The collection type that peerSends passes with every P2P send.
     */
    protected static final int P2P = WXType.MsgCollectionType.Biz_WW_P2P.getValue();
    /** The push of a P2P message to an account (what the peer gets of alice's messages). */
    protected static final int MSG_PUSH = 16908304;
    /**
     * Command numbers of the peer's requests, passed unchanged to PeerClient.call.
     */
    private static final int SEND_IM_MESSAGE = 16777249;
    private static final int TRIBE_REQUEST = 16777473;
    /**
     * Message ids start at the current time and only grow, so each message a peer sends in this
     * process gets an id unlike any earlier one.
     */
    private static final AtomicLong MSG_IDS = new AtomicLong(System.currentTimeMillis());

    /**
     * The kit's account and the peer, new ones for each test: the SDK keeps its database for the
     * whole process, so an account of an earlier test would still have its messages.
     */
    protected final String alice = "alice" + ACCOUNTS.incrementAndGet();
    /**
     * bob reads the counter that alice's initializer has just incremented, so both share one
     * number (for example alice5 and bob5). Field initializers run in order, so bob must stay
     * declared after alice.
     */
    protected final String bob = "bob" + ACCOUNTS.get();
    protected YWIMKit kit;
    /**
     * Holds every controller that start builds, in the order the test started them; stopKit walks
     * this list to close the screens still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void startKit() throws Exception {
        // the device: an SD card with room, and the user granted the kit's permissions
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the storage directory's StatFs with 100000 blocks, 50000 free and 50000
        // available, so the kit's free-space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaStoreStandIn under the media store's authority, so the kit's calls to
        // that authority reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Clears YWAPI's static kit map by reflection before getIMKitInstance runs, so the test
        // gets a new kit rather than one an earlier test in this process left in the map.
        Field kits = YWAPI.class.getDeclaredField("mIMKitMap");
        kits.setAccessible(true);
        ((Map<?, ?>) kits.get(null)).clear();
        kit = YWAPI.getIMKitInstance();
        login(kit.getIMCore(), alice, PW);
    }

    @After
    public void stopKit() {
        // Screens a test has already destroyed are skipped; the rest go through pause, stop and
        // destroy in lifecycle order.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Logs out only when the core is not idle, so a test that logged out by itself is left
        // alone.
        if (kit.getIMCore().getLoginState() != YWLoginState.idle) {
            ok(cb -> kit.getIMCore().getLoginService().logout(cb));
        }
    }

    /** Starts an activity of the kit from its intent, up to resumed; closed at the end of the test. */
    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Robolectric's setup drives the activity through create, start, post-create, resume and
        // visible before the controller is recorded.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Opens the chat screen from the kit's intent and returns its chat fragment. */
    protected ChattingFragment openChat(Intent intent) {
        // Assumes the chat activity's first fragment is the chat fragment; the cast fails if it is
        // not.
        return (ChattingFragment) start(WxChattingActvity.class, intent).get()
                .getSupportFragmentManager().getFragments().get(0);
    }

    /** Shows a fragment of the kit in an app's own activity. */
    protected <T extends Fragment> T host(T fragment) {
        // A plain FragmentActivity plays the part of the app's own screen; because it is opened
        // through start, stopKit closes it.
        FragmentActivity activity = start(FragmentActivity.class, new Intent()).get();
        // commitNow runs the add transaction at once instead of posting it; the wait below still
        // allows for the fragment's view to be created later.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await("fragment view", () -> fragment.getView() != null);
        return fragment;
    }

    /** The adapter of a list (without its header and footer views). */
    protected static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter,
        // whose positions count the headers too; unwrapping it makes position 0 the first message.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The row of the message list at this position, made by the list's adapter. */
    protected static View row(ListView list, int position) {
        // Builds a new row with no view to reuse, so the result is not the row the list has
        // attached on screen.
        return adapter(list).getView(position, null, list);
    }

    /** Waits until the chat shows this many messages. */
    protected static void awaitRows(ChattingFragment chat, int count) {
        // Counts items of the unwrapped adapter, so header and footer views are never counted.
        await(count + " rows", () -> adapter(chat.getMessageListView()).getCount() == count);
    }

    /** The texts of the visible text views of a view tree, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // A view that is not VISIBLE cuts off its whole subtree; TextViews with empty text are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Whether a view and all its parents up to root are shown. */
    protected static boolean shown(View view, View root) {
        // Walks up through parents that are Views. It returns false at the first view that is not
        // VISIBLE and true on reaching root. If it runs out of View parents before reaching root,
        // the view also counts as shown.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (v == root) {
                return true;
            }
        }
        return true;
    }

    /** Opens the reply bar's expand panel and taps the item with this label. */
    protected static void clickPanelItem(ChattingFragment chat, String label) {
        View expand = chat.getView().findViewById(R.id.reply_bar_expand);
        // The expand button is a CheckBox; clicking it while checked would toggle the panel off,
        // so the button is clicked only when unchecked.
        if (!((CheckBox) expand).isChecked()) {
            expand.performClick();
        }
        // Runs 200 ms of the main looper's posted work, so the panel is laid out and shown before
        // the grid is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        GridView grid = shownGrid(chat.getView());
        assertNotNull("expand panel", grid);
        ListAdapter items = grid.getAdapter();
        // Builds each grid item fresh and compares its bar_select_text label; performItemClick
        // then reaches the grid's item-click listener with the matching position and id.
        for (int i = 0; i < items.getCount(); i++) {
            View item = items.getView(i, null, grid);
            if (label.equals(((TextView) item.findViewById(R.id.bar_select_text)).getText().toString())) {
                grid.performItemClick(item, i, items.getItemId(i));
                return;
            }
        }
        // If no item carries the label, the test fails with that label in the message.
        throw new AssertionError("no panel item " + label);
    }

    private static GridView shownGrid(View view) {
        // isShown also checks every ancestor, so a grid inside a hidden panel is passed over; the
        // first shown grid in depth-first order is returned.
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = shownGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** A message item as an app on the other device sends it: sub type, data, url, size, play time. */
    protected static MsgItem item(int subType, String data, String url, int fileSize, int playTime) {
        MsgItem item = new MsgItem();
        // The sub type is cast to a byte, so values outside -128..127 wrap around; the tests use
        // small values such as 0 for text.
        item.setSubType((byte) subType);
        // The data is encoded as UTF-8, the same charset text() decodes with.
        item.setData(data.getBytes(StandardCharsets.UTF_8));
        // The url is set only when one is given; plain texts pass null.
        if (url != null) {
            item.setUrl(url);
        }
        item.setFileSize(fileSize);
        item.setPlayTime(playTime);
        return item;
    }

    /** The peer sends one P2P message of this item to an account of this app. */
    protected static void peerSends(PeerClient peer, String toUserId, MsgItem item) {
        ArrayList<MsgItem> items = new ArrayList<MsgItem>();
        items.add(item);
        MessageBody body = new MessageBody();
        body.setMessageList(items);
        ImReqSendimmessage req = new ImReqSendimmessage(WXConstant.APPID.APPID_OPENIM);
        req.setTargetId(longId(toUserId));
        // Message type 0 matches what peerReceives accepts as a message; peerSeesInputStatus takes
        // type 1 as an input status.
        req.setType((byte) 1);
        req.setMsgType((byte) 0);
        // Each send takes a new id from MSG_IDS.
        req.setMsgId(MSG_IDS.incrementAndGet());
        req.setNickName(peer.userId());
        req.setMessage(body.packData());
        // Fails the test at once if the server does not accept the call.
        assertTrue(peer.call(SEND_IM_MESSAGE, req, P2P).ok);
    }

    /**
     * The next P2P message (not an input status) that comes to the peer, waiting with the main
     * looper running: its first item.
     */
    protected static MsgItem peerReceives(PeerClient peer) {
        MsgItem[] got = new MsgItem[1];
        // Each poll waits up to 10, in awaitPush's units, for one push. Pushes of another message
        // type are read and dropped, so an input status arriving before the message does not end
        // the wait.
        await("message to the peer", () -> {
            PeerClient.Push push = peer.awaitPush(MSG_PUSH, 10);
            if (push != null) {
                ImNtfImmessage ntf = PeerClient.decode(ImNtfImmessage.class, push.data);
                if (ntf.getMsgType() == 0) {
                    // Only the body's first item is returned; peerSends always sends exactly one
                    // item.
                    got[0] = PeerClient.decode(MessageBody.class, ntf.getMessage()).getMessageList().get(0);
                }
            }
            return got[0] != null;
        });
        return got[0];
    }

    /** Whether an input status (the end of typing) comes to the peer, waiting with the main looper running. */
    protected static boolean peerSeesInputStatus(PeerClient peer) {
        boolean[] got = new boolean[1];
        await("input status to the peer", () -> {
            PeerClient.Push push = peer.awaitPush(MSG_PUSH, 10);
            // Any push that is not an input status, a real message included, makes the poll false
            // and is consumed. An input status that peerReceives already dropped is lost to this
            // wait, so tests read the message first and the status after it.
            got[0] = push != null && PeerClient.decode(ImNtfImmessage.class, push.data).getMsgType() == 1;
            return got[0];
        });
        return got[0];
    }

    /** The text of a message item. */
    protected static String text(MsgItem item) {
        // Decodes the data as UTF-8, matching the encoding that item() uses.
        return new String(item.getData(), StandardCharsets.UTF_8);
    }

    /** The peer creates a tribe with these accounts of this app as members; returns its id. */
    protected static long peerCreatesTribe(PeerClient peer, String name, String... members) throws JSONException {
        JSONArray list = new JSONArray();
        for (String m : members) {
            // Each member is listed by its long id under "uid".
            list.put(new JSONObject().put("uid", longId(m)));
        }
        // The new tribe's id comes back under "tid" in the response JSON.
        return tribeCall(peer, "create", new JSONObject().put("name", name).put("members", list)).getLong("tid");
    }

    /** The peer sends a text message to a tribe. */
    protected static void peerSendsToTribe(PeerClient peer, long tribeId, String text) throws JSONException {
        tribeCall(peer, "sendTribeMsg", new JSONObject().put("tid", tribeId).put("msgType", 0).put("msgContent", text));
    }

    /**
     * The device's media store as far as an app targeting an older SDK meets it: a file Uri handed
     * to another app (the camera's output) is scanned into a content Uri standing for that file.
     */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Holds the scanned files in order. A file's index in this list is the last path segment
         * of its content Uri, so ids count from 0 and are never reused. The list is static, shared
         * by every provider instance, and guarded by its own monitor.
         */
        private static final List<File> FILES = new ArrayList<File>();

        /** The file a content Uri of the media store stands for (where the camera writes). */
        static File fileOf(Uri uri) {
            synchronized (FILES) {
                // Parses the Uri's last path segment back into a list index; a Uri this provider
                // never handed out fails with a parse or index exception.
                return FILES.get(Integer.parseInt(uri.getLastPathSegment()));
            }
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only "scan_file" with a non-null path gets an answer; any other call returns null.
            if (!"scan_file".equals(method) || arg == null) {
                return null;
            }
            int id;
            synchronized (FILES) {
                FILES.add(new File(arg));
                // The add and the size read happen under one lock, so two concurrent scans cannot
                // get the same id; for example, the first scan gets id 0 and a Uri ending in
                // /external/file/0.
                id = FILES.size() - 1;
            }
            Bundle out = new Bundle();
            // The content Uri is returned under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + id));
            return out;
        }

        @Override
        public boolean onCreate() {
            // There is nothing to set up; returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries, types, inserts, deletes and updates are never served: they return null,
            // null, null, 0 and 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static JSONObject tribeCall(PeerClient peer, String operation, JSONObject data) throws JSONException {
        // Every tribe operation uses the same request type: the operation name plus its data as a
        // JSON string.
        ImReqTribe req = new ImReqTribe();
        req.setOperation(operation);
        req.setReqData(data.toString());
        // Sent under the Biz_WX_OTHER collection type rather than P2P.
        PeerClient.Response r = peer.call(TRIBE_REQUEST, req, WXType.MsgCollectionType.Biz_WX_OTHER.getValue());
        // The transport call must succeed first, and then the tribe service's return code must be
        // 0; either failure names the operation.
        assertTrue(operation, r.ok);
        ImRspTribe rsp = PeerClient.decode(ImRspTribe.class, r.data);
        assertTrue(operation + " refused: " + rsp.getRetcode(), rsp.getRetcode() == 0);
        // Returns the response data parsed as JSON, so callers can read fields such as "tid".
        return new JSONObject(rsp.getRspData());
    }
}
