/*
 * Renders chat rows through a ChattingDetailAdapter built over a hand-made message list. It
 * checks, from each row's texts and visible layouts, how author, sub type, time head, links,
 * templates and view recycling decide what the row shows. The second test gives the adapter a page
 * whose custom view type does not fit its declared count and expects getItemViewType to throw.
 * Chat pages come from openChat on bob's chat intent, and the adapter helper pairs each page with
 * a presenter for bob's conversation.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListView;

import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.sdk.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the chat rows rest on: side by author, system tips, time heads, unknown kinds, templates, custom view types. */
public class ChatRowsTest extends KitTestBase {

    @Test
    public void rowsFollowTheAuthorAndTheKindOfEachMessage() {
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        // Message times are in seconds: the six messages sit 100 seconds apart in list order, the
        // first one an hour ago.
        long now = System.currentTimeMillis() / 1000;
        List<YWMessage> messages = new ArrayList<YWMessage>();
        // Only this message has a time head, which appears as the row's first text; the others
        // pass null and show none.
        messages.add(message(longId(bob), 0, "morning", now - 3600, "08:00"));
        // Alice's message lands on the right with the left layout hidden, while bob's land on the
        // left. It is marked as sent before rendering.
        Message sent = message(longId(alice), 0, "hi", now - 3500, null);
        sent.setHasSend(YWMessageType.SendState.sended);
        messages.add(sent);
        // Sub type -3 renders as a system tip inside sysmsg; sub type 99 on the next line renders
        // as the not-supported text.
        messages.add(message(longId(bob), -3, "bob changed his name", now - 3400, null));
        messages.add(message(longId(bob), 99, "?", now - 3300, null));
        messages.add(message(longId(bob), 0, "see http://example.com/a,ok", now - 3200, null));
        TemplateMessage offer = new TemplateMessage();
        offer.setAuthorId(longId(bob));
        offer.setSubType(65);
        offer.setTime(now - 3100);
        // Template id 20003 with sub type 65 is the case whose row shows the title and then the
        // summary.
        offer.setTmpid(20003);
        offer.setTitle("Offer");
        offer.setSummary("20% off");
        messages.add(offer);
        ListView list = chat.getMessageListView();
        // The same fragment serves both as the page that supplies custom view hooks and as the
        // source of the activity and list view.
        ChattingDetailAdapter rows = adapter(chat, messages, chat);

        View first = rows.getView(0, null, list);
        assertTrue(shown(first.findViewById(R.id.left_content_layout), first));
        assertEquals(Arrays.asList("08:00", "morning"), texts(first));
        View own = rows.getView(1, null, list);
        assertTrue(shown(own.findViewById(R.id.right_content_layout), own));
        assertEquals(View.GONE, own.findViewById(R.id.left_content_layout).getVisibility());
        assertEquals(Arrays.asList("hi"), texts(own));
        View tip = rows.getView(2, null, list);
        assertEquals(Arrays.asList("bob changed his name"), texts(tip));
        assertTrue(shown(tip.findViewById(R.id.sysmsg), tip));
        assertEquals(Arrays.asList(app.getString(R.string.aliwx_msg_not_support)), texts(rows.getView(3, null, list)));
        // a link is shown apart from the text around it, which is kept whole
        assertEquals(Arrays.asList("see", "http://example.com/a", ",ok"), texts(rows.getView(4, null, list)));
        // a text template shows its title and summary
        assertEquals(Arrays.asList("Offer", "20% off"), texts(rows.getView(5, null, list)));
        // a recycled row shows the new message only
        assertEquals(Arrays.asList("hi"), texts(rows.getView(1, first, list)));
    }

    /** A chat page that numbers its custom views beyond the count it declares. */
    public static class MiscountingChat extends ChattingFragment {
        @Override
        public int getCustomViewType(YWMessage message) {
            // With a declared count of 1, this type 1 is the one getItemViewType refuses.
            return 1;
        }

        @Override
        public int getCustomViewTypeCount() {
            return 1;
        }
    }

    @Test
    public void customViewTypesMustStayWithinTheirCount() {
        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
        List<YWMessage> messages = new ArrayList<YWMessage>();
        // This sub type 66 message is the only row, and getItemViewType(0) is called on it.
        messages.add(message(longId(bob), 66, "{\"customize\":\"x\"}", System.currentTimeMillis() / 1000, null));
        // MiscountingChat only supplies the custom view type hooks here; the opened chat still
        // provides the activity, list view and presenter.
        ChattingDetailAdapter rows = adapter(new MiscountingChat(), messages, chat);
        // This is the total the adapter reports with the page's declared custom count of 1.
        assertEquals(13, rows.getViewTypeCount());
        try {
            rows.getItemViewType(0);
            fail("a custom view type beyond the count is refused");
        } catch (RuntimeException expected) {
            // the kit tells the app how to number its types
        }
    }

    /**
     * Only the page, activity, messages, list view, presenter, package name and conversation are
     * given; every other constructor argument is left null.
     */
    private ChattingDetailAdapter adapter(AspectChattingFragment page, List<YWMessage> messages, ChattingFragment chat) {
        NormalChattingDetailPresenter presenter = new NormalChattingDetailPresenter(chat.getActivity(),
                kit.getIMCore().getConversationManager().getConversationByUserId(bob), false);
        return new ChattingDetailAdapter(page, chat.getActivity(), messages, chat.getMessageListView(), null, null,
                null, null, null, null, null, null, presenter, app.getPackageName(), presenter.getConversation());
    }

    private static Message message(String author, int subType, String content, long time, String timeHead) {
        Message m = new Message();
        // The message id reuses the time, so the distinct times in the tests keep the ids
        // distinct.
        m.setMsgId(time);
        m.setAuthorId(author);
        m.setSubType(subType);
        m.setContent(content);
        m.setTime(time);
        // A null time head means the row shows no head.
        m.setMessageTimeVisable(timeHead);
        return m;
    }
}
