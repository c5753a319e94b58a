/*
 * Checks the hooks an app shapes the kit with: a ChattingFragment subclass that overrides time
 * text, custom message views, voice button, reply-bar items and taps; the custom banner view and
 * its listeners; a profile callback that gives a row's head picture; and an advice bound to the
 * chat pointcut. It then checks that a task goes only to the last receiver set and which links
 * count as chat links. Global bindings changed by a test are restored before it ends.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWUIAPI;
import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.aop.BaseAdvice;
import com.alibaba.mobileim.aop.PointCutEnum;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.ui.chat.presenter.ICustomViewChangeListener;
import com.alibaba.mobileim.wxadapter.ITaskReceiver;
import com.alibaba.mobileim.wxadapter.TaskReceiverMgr;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.inet.PeerClient;

/** The hooks an app customises the kit by. */
public class HooksTest extends KitTestBase {

    /** An app's chat page: its own time text, custom message view, panel item and taps. */
    public static class AppChat extends ChattingFragment {
        /**
         * Records taps in the order the hooks receive them, for the check at the end of the first
         * test.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public String getCustomTimeString(AspectChattingFragment fragment, YWConversation conversation, String time) {
            // The "at " prefix lets the test tell the hook's time text from the kit's own.
            return "at " + time;
        }

        @Override
        public View getCustomMessageView(AspectChattingFragment fragment, YWMessage message) {
            TextView card = new TextView(getActivity());
            // The card shows the raw body content, so the test finds "card: order 42".
            card.setText("card: " + message.getMessageBody().getContent());
            return card;
        }

        @Override
        public boolean onMessageClick(AspectChattingFragment fragment, YWMessage message) {
            events.add("click " + message.getMessageBody().getContent());
            return true;
        }

        @Override
        public boolean needHideVoiceView() {
            // Returning true hides the record button in the reply bar, as checked after the taps.
            return true;
        }

        @Override
        public List<ReplyBarItem> getReplyBarItems(YWConversation conversation) {
            ReplyBarItem order = new ReplyBarItem();
            // The id is the app's own; the label is what clickPanelItem looks for.
            order.setItemId(7001);
            order.setItemLabel("Order");
            order.setItemImageRes(R.drawable.aliwx_reply_bar_album);
            List<ReplyBarItem> items = new ArrayList<ReplyBarItem>();
            items.add(order);
            return items;
        }

        @Override
        public void onReplyBarItemClick(ReplyBarItem item, YWConversation conversation) {
            events.add("item " + item.getItemLabel());
        }
    }

    @Test
    public void chatPageHooksShapeTheRowsThePanelAndTheTaps() {
        PeerClient other = peer(bob);
        peerSends(other, alice, item(0, "hello alice", null, 0, 0));
        peerSends(other, alice, item(66, "{\"customize\":\"order 42\",\"header\":{\"summary\":\"[order]\"}}", null, 0, 0));
        // read once, so that the first row has its time rather than the new-message mark
        awaitRows(openChat(kit.getChattingActivityIntent(bob)), 2);
        // Waiting for the count to reach 0 confirms the first open read both messages before
        // AppChat is hosted.
        await("read", () -> kit.getUnreadCount() == 0);
        AppChat chat = new AppChat();
        // Reusing the kit fragment's arguments makes AppChat open bob's conversation.
        chat.setArguments(kit.getChattingFragment(bob).getArguments());
        host(chat);
        awaitRows(chat, 2);
        ListView list = chat.getMessageListView();

        View first = row(list, 0);
        assertTrue(((TextView) first.findViewById(R.id.show_time)).getText().toString().startsWith("at "));
        assertTrue(texts(row(list, 1)).contains("card: order 42"));
        // Tapping the bubble calls onMessageClick, which records the first event.
        first.findViewById(R.id.left_content_layout).performClick();
        assertEquals(View.GONE, chat.getView().findViewById(R.id.reply_bar_record).getVisibility());
        clickPanelItem(chat, "Order");
        // The message tap comes before the panel tap, in the order they were made.
        assertEquals(java.util.Arrays.asList("click hello alice", "item Order"), chat.events);
    }

    @Test
    public void customViewShowsInTheOpenChatAndTellsListeners() {
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        List<String> told = new ArrayList<String>();
        ICustomViewChangeListener app = new ICustomViewChangeListener() {
            @Override
            public void onCustumViewShow(View custumView) {
                told.add("show");
            }

            @Override
            public void onCustumViewHide() {
                told.add("hide");
            }
        };
        // Removed at the end of the test so the listener does not hear later shows.
        kit.addCustomViewListener(app);
        TextView banner = new TextView(chat.getActivity());
        banner.setText("today only");

        kit.showCustomView(banner);
        // Shown banners are added to the open chat's root view.
        assertSame(chat.getView(), banner.getParent());
        assertSame(banner, kit.getCustomView());
        kit.hideCustomView();
        // Hiding detaches the banner and clears the kit's current custom view.
        assertNull(banner.getParent());
        assertNull(kit.getCustomView());
        assertEquals(java.util.Arrays.asList("show", "hide"), told);
        kit.removeCustomViewListener(app);
    }

    @Test
    public void appsProfileGivesTheHeadOfAChatRow() throws IOException {
        // An 8 by 8 picture saved as PNG, so its width can later prove the head came from this
        // file.
        File picture = new File(StorageConstant.getFilePath(), "bob-head.png");
        Bitmap head = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            head.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The callback answers only for bob and returns null for any other user.
        kit.getIMCore().getContactManager().setContactProfileCallback(userId -> !bob.equals(userId) ? null : new IYWContact() {
            @Override
            public String getUserId() {
                return bob;
            }

            @Override
            public String getAppKey() {
                return APP_KEY;
            }

            @Override
            public String getShowName() {
                return "Bob";
            }

            @Override
            public String getAvatarPath() {
                return picture.getAbsolutePath();
            }
        });
        // The kit hands out the same callback object the contact manager holds.
        assertSame(kit.getIMCore().getContactManager().getContactProfileCallback(), kit.getProfileCallback());
        PeerClient other = peer(bob);
        peerSends(other, alice, item(0, "hello alice", null, 0, 0));
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        awaitRows(chat, 1);

        ImageView shown = row(chat.getMessageListView(), 0).findViewById(R.id.left_head);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        // Width 8 shows the row's head was decoded from the saved file.
        assertEquals(8, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    /** An advice an app binds to the chat page's pointcut: its own time text, no voice button. */
    public static class AppAdvice extends BaseAdvice {
        @Override
        public String getCustomTimeString(AspectChattingFragment fragment, YWConversation conversation, String time) {
            return "advice " + time;
        }

        @Override
        public boolean needHideVoiceView() {
            return true;
        }
    }

    @Test
    public void bindersAndLinksFollowTheirRules() {
        // a later advice replaces the earlier one, and the chat the kit opens hands its hooks to it
        AdviceBinder.blindAdvice(PointCutEnum.CHATTING_FRAGMENT_POINTCUT, BaseAdviceOne.class);
        AdviceBinder.blindAdvice(PointCutEnum.CHATTING_FRAGMENT_POINTCUT, AppAdvice.class);
        // The binder keeps the advice by class name.
        assertEquals(AppAdvice.class.getName(), AdviceBinder.getAdviceByPointCutName(PointCutEnum.CHATTING_FRAGMENT_POINTCUT));
        try {
            peerSends(peer(bob), alice, item(0, "hello alice", null, 0, 0));
            ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
            awaitRows(chat, 1);
            View first = row(chat.getMessageListView(), 0);
            assertTrue(((TextView) first.findViewById(R.id.show_time)).getText().toString().startsWith("advice "));
            assertEquals(View.GONE, chat.getView().findViewById(R.id.reply_bar_record).getVisibility());
        } finally {
            // Rebinds the empty advice so later chats do not get AppAdvice's hooks.
            AdviceBinder.blindAdvice(PointCutEnum.CHATTING_FRAGMENT_POINTCUT, BaseAdviceOne.class);
        }

        // a task goes to the receiver set last; with none, it is dropped
        List<String> tasks = new ArrayList<String>();
        // Replaced by the next receiver before any task, so "first" is never recorded.
        TaskReceiverMgr.getInstance().setTaskReceiver((id, param, cb) -> tasks.add("first " + id));
        TaskReceiverMgr.getInstance().setTaskReceiver((id, param, cb) -> {
            tasks.add(id + " " + param);
            // Running the callback is what adds "done" after the task entry.
            cb.run();
        });
        TaskReceiverMgr.getInstance().beginTask(ITaskReceiver.FORWARD_MESSAGE_TASKID, "msg", () -> tasks.add("done"));
        // With a null receiver the next task is dropped and its callback never runs.
        TaskReceiverMgr.getInstance().setTaskReceiver(null);
        TaskReceiverMgr.getInstance().beginTask(ITaskReceiver.REFRESH_ONLINE_STATE_TASKID, null, () -> tasks.add("never"));
        // The forwarding task's id shows as 2 and its param as "msg"; nothing from the dropped
        // task is there.
        assertEquals(java.util.Arrays.asList("2 msg", "done"), tasks);

        // links that open a chat with a user, of either shop site
        assertTrue(YWUIAPI.shouldHandleUrlForChatting("http://h5.example.com/ww/chat.htm?nick=" + bob));
        // A shop link with sellerNick counts as well.
        assertTrue(YWUIAPI.shouldHandleUrlForChatting("http://h5.example.com/ww/chatshop?sellerNick=" + bob));
        assertFalse(YWUIAPI.shouldHandleUrlForChatting("http://h5.example.com/ww/chat.htm"));
        assertFalse(YWUIAPI.shouldHandleUrlForChatting("http://h5.example.com/item/chat?nick=" + bob));
        // A non-http link is refused.
        assertFalse(YWUIAPI.shouldHandleUrlForChatting("mailto:" + bob));
    }

    /**
     * An advice with no overrides, bound before and after the test so the pointcut is left with
     * defaults.
     */
    public static class BaseAdviceOne extends BaseAdvice {
    }
}
