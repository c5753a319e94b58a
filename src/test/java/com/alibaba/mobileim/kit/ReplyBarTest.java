/*
 * Exercises the chat screen's reply bar end to end. Each test opens a chat with a new peer and
 * acts on the bar as a user would: typing, the send button, the expand and smiley panels, the
 * record button and a failed message's mark. It then checks what the PeerClient receives or what
 * the message list shows. Activities the chat starts for a result are not run as other apps;
 * nextStarted picks the started intent, the test plays the other app's part, and the result goes
 * back through the shadow activity. Reflection reaches the reply bar's MediaRecorder, so the test
 * can fill the recording file itself.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.gingko.model.tribe.WXTribeMember;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.kit.imageviewer.ShowImageActivity;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.mobileim.ui.multi.lightservice.MultiPickGalleryActivity;
import com.alibaba.mobileim.utility.ResourceLoader;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/** The chat screen's reply bar, from the user's taps to the peer. */
public class ReplyBarTest extends KitTestBase {
    /**
     * The send command's number, given to ImServer here to choose which call fails.
     */
    private static final int SEND_IM_MESSAGE = 16777249;

    @Test
    public void textGoesOutWithTheSendButtonAndCtrlEnterAndEndsTyping() {
        PeerClient other = peer(bob);
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        EditText input = chat.getView().findViewById(R.id.chat_inputtext);
        View send = chat.getView().findViewById(R.id.chat_send);

        input.setText("hi bob");
        // The send button must become visible once the input holds text.
        assertEquals("the send button shows for a text", View.VISIBLE, send.getVisibility());
        send.performClick();
        assertEquals("hi bob", text(peerReceives(other)));
        // The input status is checked only after the message has been read, and the input must be
        // empty after sending.
        assertTrue("typing ended", peerSeesInputStatus(other));
        assertEquals("", input.getText().toString());
        // Row 0 is the sent message; its right-hand content layout marks it as the user's own.
        View row = row(chat.getMessageListView(), 0);
        assertTrue("sent on the right", shown(row.findViewById(R.id.right_content_layout), row));
        assertTrue(texts(row).contains("hi bob"));

        input.setText("second");
        // Ctrl pressed, then Enter, sends without the button; both are key-down events only.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("second", text(peerReceives(other)));
    }

    @Test
    public void draftIsKeptWhenTheChatPausesAndShownWhenItOpensAgain() {
        ActivityController<WxChattingActvity> first = start(WxChattingActvity.class, kit.getChattingActivityIntent(bob));
        ChattingFragment chat = (ChattingFragment) first.get().getSupportFragmentManager().getFragments().get(0);
        ((EditText) chat.getView().findViewById(R.id.chat_inputtext)).setText("half a thought");
        // Destroying the chat screen is what stores the draft, which is then read from bob's
        // conversation.
        first.pause().stop().destroy();

        ConversationDraft draft = (ConversationDraft) kit.getIMCore().getConversationManager()
                .getConversationByUserId(bob).getConversationDraft();
        assertEquals("half a thought", draft.getContent());
        ChattingFragment again = openChat(kit.getChattingActivityIntent(bob));
        // A new chat screen for the same peer puts the draft back into its input.
        assertEquals("half a thought", ((EditText) again.getView().findViewById(R.id.chat_inputtext)).getText().toString());
    }

    @Test
    public void cameraItemTakesAPhotoThatIsShownAndSent() throws IOException {
        PeerClient other = peer(bob);
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        Activity screen = chat.getActivity();
        // The label comes from the kit's string resource, so the match holds in any locale.
        clickPanelItem(chat, getString(R.string.aliwx_reply_bar_camera));

        // the camera app: it writes the photo where it is told
        ShadowActivity.IntentForResult camera = nextStarted(screen, MediaStore.ACTION_IMAGE_CAPTURE);
        // The kit hands the camera a content Uri from MediaStoreStandIn; fileOf maps it back to
        // the file, and the test writes a 40 by 30 JPEG there as the camera would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(MediaStoreStandIn.fileOf(output));
        // Returns RESULT_OK to the chat on the camera's behalf; the chat then starts the photo
        // viewer.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        // the photo is shown before it is sent; the user confirms it
        ShadowActivity.IntentForResult show = nextStarted(screen, "action_show_photo");
        // Robolectric does not launch started activities, so the test starts the viewer itself
        // from the chat's intent.
        ActivityController<ShowImageActivity> viewer = start(ShowImageActivity.class, show.intent);
        View confirm = viewer.get().findViewById(ResourceLoader.getIdByName(app, "id", "confirm"));
        // Waits until the viewer shows the photo and has not finished, so confirm acts on a
        // prepared image.
        await("photo prepared", () -> !viewer.get().isFinishing() && imageShown(viewer.get()));
        confirm.performClick();
        assertTrue(viewer.get().isFinishing());
        // Passes the viewer's result code and intent to the chat as its activity result.
        shadowOf(screen).receiveResult(show.intent, shadowOf(viewer.get()).getResultCode(),
                shadowOf(viewer.get()).getResultIntent());

        MsgItem image = peerReceives(other);
        // The peer gets the photo as sub type 1, with an http URL as its data rather than a local
        // path.
        assertEquals(1, image.getSubType());
        assertTrue("uploaded to the file server: " + text(image), text(image).startsWith("http://"));
        awaitRows(chat, 1);
    }

    @Test
    public void albumAndShortVideoItemsHandOnToTheirActivities() throws IOException {
        // a camera app that records videos is installed
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new android.content.pm.ActivityInfo();
        recorder.activityInfo.packageName = "camera.app";
        recorder.activityInfo.name = "camera.app.Record";
        // Registers an activity for ACTION_VIDEO_CAPTURE, so the package manager resolves a video
        // recorder for the kit.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), recorder);
        PeerClient other = peer(bob);
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        Activity screen = chat.getActivity();

        clickPanelItem(chat, getString(R.string.aliwx_reply_bar_album));
        // A null action accepts the first started intent that has a component, here the kit's own
        // gallery.
        ShadowActivity.IntentForResult gallery = nextStarted(screen, null);
        assertEquals(MultiPickGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        File picture = new File(StorageConstant.getFilePath(), "picked.jpg");
        writePicture(picture);
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(picture.getAbsolutePath());
        // The gallery's answer is a list of picked paths plus need_compress; the picture then
        // reaches the peer as sub type 1.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("result_list", picked).putExtra("need_compress", true));
        assertEquals(1, peerReceives(other).getSubType());

        clickPanelItem(chat, getString(R.string.aliwx_reply_bar_video));
        ShadowActivity.IntentForResult video = nextStarted(screen, MediaStore.ACTION_VIDEO_CAPTURE);
        // The video intent must ask for a 10 second duration limit.
        assertEquals(10, video.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    }

    @Test
    public void smileyPanelTypesASmileyAndSendsAGifSmiley() {
        PeerClient other = peer(bob);
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        EditText input = chat.getView().findViewById(R.id.chat_inputtext);
        // Opens the smiley panel and runs the looper for 200 ms, so its pages are laid out.
        chat.getView().findViewById(R.id.face_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Tapping item 1 of the page whose items show R.id.image types that smiley's code into the
        // input.
        tap(smiley(chat.getView(), R.id.image, 1));
        assertEquals("[wink]", input.getText().toString());
        // Item 0 of the gif page is sent at once, as sub type 4, with the gif's file name in its
        // data.
        tap(smiley(chat.getView(), R.id.gif, 0));
        MsgItem gif = peerReceives(other);
        assertEquals(4, gif.getSubType());
        assertTrue(text(gif), text(gif).contains("wave.gif"));
    }

    @Test
    public void atMentionInATribeNamesTheMember() throws Exception {
        PeerClient other = peer(bob);
        long tribeId = peerCreatesTribe(other, "hikers", alice);
        ChattingFragment chat = openChat(kit.getTribeChattingActivityIntent(tribeId));
        EditText input = chat.getView().findViewById(R.id.chat_inputtext);

        // the app's member picker answers the "@" the user typed
        input.setText("@");
        // The "@" was typed first; the member map handed back through onActivityResult is keyed by
        // long id and must turn it into "@" plus the tribe nick and a space.
        WXTribeMember member = new WXTribeMember(longId(bob));
        member.setTribeNick("Bobby");
        HashMap<String, WXTribeMember> members = new HashMap<String, WXTribeMember>();
        members.put(longId(bob), member);
        chat.onActivityResult(99, Activity.RESULT_OK, new Intent().putExtra("atMemberMap", members));
        assertEquals("@Bobby ", input.getText().toString());

        input.append("lunch?");
        chat.getView().findViewById(R.id.chat_send).performClick();
        // The sent message is the last item in the list.
        YWMessage sent = (YWMessage) adapter(chat.getMessageListView()).getItem(adapter(chat.getMessageListView()).getCount() - 1);
        assertEquals("@Bobby lunch?", sent.getMessageBody().getContent());
        // The mention sets the message's at flag to 1, and its unread count is 1.
        assertEquals(1, sent.getAtFlag());
        assertTrue(sent.getUnreadCount() == 1);
    }

    @Test
    public void recordedVoiceIsSentAndPlaysWhenTapped() throws IOException {
        PeerClient other = peer(bob);
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        View root = chat.getView();
        // The record button switches the bar to hold-to-talk, which shows chat_record.
        root.findViewById(R.id.reply_bar_record).performClick();
        View hold = root.findViewById(R.id.chat_record);
        assertEquals(View.VISIBLE, hold.getVisibility());

        long down = SystemClock.uptimeMillis();
        // The recorder's output path is read right after the touch-down event.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // the microphone: the recorder's output file gets the sound
        File recording = new File(shadowOf(recorder(chat)).getOutputPath());
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // Writes ten bytes beginning with the AMR file marker into the recorder's output file
            // as the microphone's sound.
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0, 0, 0, 0});
        }
        long pressed = System.currentTimeMillis();
        // Holds for at least 1100 ms of wall-clock time, which the peer receives as a play time of
        // 1.
        await("held a second", () -> System.currentTimeMillis() - pressed >= 1100);
        // The up event keeps the down event's start time, so both belong to one press.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        MsgItem voice = peerReceives(other);
        assertEquals(2, voice.getSubType());
        assertEquals(1, voice.getPlayTime());
        awaitRows(chat, 1);

        // a tap on the voice message plays its file
        ListView list = chat.getMessageListView();
        String content = ((YWMessage) adapter(list).getItem(0)).getMessageBody().getContent();
        // The content is either a path already under the kit's file directory or a name that is
        // mapped to the file named by WXUtil.getMD5FileName in that directory.
        String file = content.startsWith(StorageConstant.getFilePath()) ? content
                : StorageConstant.getFilePath() + File.separator + WXUtil.getMD5FileName(content);
        // Gives the shadow media player a 1000 ms duration and no preparation delay for that file,
        // so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Tapping the content of a freshly built row must start playback, and the adapter must
        // report it as playing.
        row(list, 0).findViewById(R.id.right_content_layout).performClick();
        ChattingDetailAdapter rows = (ChattingDetailAdapter) adapter(list);
        assertTrue("playing", rows.isPlaying());
        // stopAudio must clear the adapter's playing state.
        rows.stopAudio();
        assertTrue(!rows.isPlaying());
    }

    @Test
    public void failedMessageIsSentAgainFromItsRow() {
        PeerClient other = peer(bob);
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        // The next send fails with a timeout, so the message stays in the init state and its row
        // shows the failed mark.
        ImServer.failNext(SEND_IM_MESSAGE, ImServer.ERR_TIMEOUT);
        ((EditText) chat.getView().findViewById(R.id.chat_inputtext)).setText("are you there");
        chat.getView().findViewById(R.id.chat_send).performClick();
        ListView list = chat.getMessageListView();
        await("send failed", () -> adapter(list).getCount() == 1
                && ((YWMessage) adapter(list).getItem(0)).getHasSend() == YWMessageType.SendState.init);

        View row = row(list, 0);
        View resend = row.findViewById(R.id.send_state);
        assertTrue("the failed mark shows", shown(resend, row));
        // Tapping the mark sends the same message again: the list keeps one row, which must reach
        // the sended state.
        resend.performClick();
        assertEquals("are you there", text(peerReceives(other)));
        await("sent", () -> ((YWMessage) adapter(list).getItem(0)).getHasSend() == YWMessageType.SendState.sended);
        assertEquals(1, adapter(list).getCount());
    }

    /** The item of the smiley panel with this index, of the page whose items show a picture with this id. */
    private static View smiley(View root, int pictureId, int index) {
        View[] found = new View[1];
        // Waits until the item exists and has a width, because tap aims at the middle of the view.
        await("smiley " + index, () -> (found[0] = findSmiley(root, pictureId, index)) != null && found[0].getWidth() > 0);
        return found[0];
    }

    private static View findSmiley(View view, int pictureId, int index) {
        // Matches a ViewGroup whose id equals the index and which contains a view with the picture
        // id; on these pages the view ids double as positions.
        if (view.getId() == index && view instanceof ViewGroup && view.findViewById(pictureId) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSmiley(((ViewGroup) view).getChildAt(i), pictureId, index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up in the middle of the view. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Taps the view's center, with the up event 50 ms after the down.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The next activity the screen started for a result with this action (any, for null). */
    private static ShadowActivity.IntentForResult nextStarted(Activity screen, String action) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        await("activity started for " + action, () -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            // A null action accepts any intent with a component; otherwise the action must match.
            // Each intent examined is removed from the shadow's queue, so a non-matching intent is
            // skipped for good.
            if (next != null && (action == null ? next.intent.getComponent() != null : action.equals(next.intent.getAction()))) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean imageShown(Activity viewer) {
        View image = viewer.findViewById(ResourceLoader.getIdByName(viewer, "id", "image"));
        // Stays false until the viewer's image view has a drawable.
        return image instanceof ImageView && ((ImageView) image).getDrawable() != null;
    }

    private static void writePicture(File file) throws IOException {
        // A 40 by 30 bitmap, written as a JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The media recorder the chat's reply bar runs while the record button is held. */
    private static MediaRecorder recorder(ChattingFragment chat) {
        try {
            // Walks private fields in turn: the fragment's mReplyBar, its recordBar, then that
            // bar's mRecorder. A missing field fails the test with an AssertionError.
            Object replyBar = field(chat, "mReplyBar");
            return (MediaRecorder) field(field(replyBar, "recordBar"), "mRecorder");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
