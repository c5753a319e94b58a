/*
 * Builds the chat screen in code. onCreateView resolves the conversation from the arguments, lays
 * out the reply bar, a zero-height place holder and the message list in a RelativeLayout, and
 * wires a NormalChattingDetailPresenter, a ChattingDetailAdapter and a ChattingReplayBar around
 * one message list. The presenter's list is the list the adapter shows, and the click listeners
 * find a tapped message's position in it with indexOf. onResume registers the message and custom
 * view listeners and marks the conversation as top and read; onPause undoes each of these, so the
 * two must stay paired. Loader events go through refreshOnUiThread before the adapter is touched.
 */
package com.alibaba.mobileim.kit.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWAccountType;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationCreater;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.refreshlist.PullToRefreshListView;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.widget.ChattingReplayBar;
import com.alibaba.mobileim.lib.model.selfhelpmenu.SelfHelpMenu;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;
import com.alibaba.mobileim.ui.chat.presenter.ICustomViewChangeListener;
import com.alibaba.mobileim.ui.chat.widget.IChattingReply;
import com.alibaba.mobileim.ui.selfhelpmenu.ChattingSelfHelpMenuBar;
import com.alibaba.sdk.android.R;

import java.util.HashMap;
import java.util.List;

/**
 * The chat screen of one conversation: the message list and the reply bar. The arguments name
 * the conversation as YWUIAPI builds them: "conversationType", then "extraUserId" (with
 * "eservicecontact" for a service contact) or "extraTribeId", and the account type.
 */
public class ChattingFragment extends AspectChattingFragment {

    /**
     * Resolved in findConversation from the account type argument; gives the IM core, the top
     * conversation id and the custom view.
     */
    private YWIMKit mKit;
    private YWConversation mConversation;
    private NormalChattingDetailPresenter mPresenter;
    private ChattingDetailAdapter mAdapter;
    private ChattingReplayBar mReplyBar;
    private PullToRefreshListView mListView;
    private View mPlaceHolder;
    private ChattingSelfHelpMenuBar mSelfHelpMenuBar;
    private SelfHelpMenu mSelfHelpMenu;
    private HashMap<String, String> mTribeMembers = new HashMap<String, String>();
    /**
     * Read in onCreateView before any message is loaded, so it holds the count at opening; stays 0
     * when the conversation is not a Conversation.
     */
    private int mUnreadMsgCount;
    /**
     * The same list instance the presenter loaded and the adapter shows; listeners turn a tagged
     * message into its position with indexOf.
     */
    private List<YWMessage> mMessages;

    /**
     * An updated item only redraws the list; a new item also scrolls to the end and marks the
     * conversation read.
     */
    private final IYWMessageListener mMessageListener = new IYWMessageListener() {
        @Override
        public void onItemUpdated() {
            refreshOnUiThread(false);
        }

        @Override
        public void onItemComing() {
            refreshOnUiThread(true);
        }

        @Override
        public void onInputStatus(byte status) {
        }
    };

    /**
     * Reply bar events routed to the presenter. Only the end of typing is sent as an input status,
     * and only when the conversation is a Conversation.
     */
    private final IChattingReply mReply = new IChattingReply() {
        @Override
        public void sendMessage(YWMessage message) {
            mPresenter.sendMessage(message);
        }

        @Override
        public void onPrepareMsg(int type) {
            // The channel has no "typing" state to send, only its end.
        }

        @Override
        public void stopPrepareMsg(int type) {
            if (mConversation instanceof Conversation) {
                ((Conversation) mConversation).sendInputStatus(WXType.WXInpuState.inputStop);
            }
        }

        @Override
        public void onReplyBarClick() {
            mPresenter.scollListToPosition();
        }

        @Override
        public void onSelectPeople() {
            // The kit has no member picker; "@" stays plain text.
        }
    };

    /**
     * Posted through the list view so that it runs after the redraw and scroll already queued on
     * the UI thread.
     */
    private final Runnable mMarkRead = new Runnable() {
        @Override
        public void run() {
            mKit.getIMCore().getConversationManager().markReaded(mConversation);
        }
    };

    /** The app's custom view (YWUIAPI.showCustomView) shows at the top of the chat. */
    private final ICustomViewChangeListener mCustomViewListener = new ICustomViewChangeListener() {
        @Override
        public void onCustumViewShow(View custumView) {
            // Removes any view shown before, so the root holds at most one custom view.
            onCustumViewHide();
            // A view can have only one parent, so it is taken out of its previous one before it is
            // added here.
            if (custumView.getParent() instanceof ViewGroup) {
                ((ViewGroup) custumView.getParent()).removeView(custumView);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pinned to the top of the root; added after the list, it draws over the list.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((ViewGroup) getView()).addView(custumView, params);
            mCustomView = custumView;
        }

        @Override
        public void onCustumViewHide() {
            // Does nothing when no view is shown, so onPause can call it every time.
            if (mCustomView != null) {
                ((ViewGroup) getView()).removeView(mCustomView);
                mCustomView = null;
            }
        }
    };
    /**
     * The custom view currently added to the root, or null.
     */
    private View mCustomView;

    private final View.OnClickListener mResendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The resend button carries its message as its tag; any other tag is ignored.
            if (v.getTag() instanceof YWMessage) {
                mPresenter.resendMsgInternal((YWMessage) v.getTag());
            }
        }
    };

    private final View.OnLongClickListener mContentLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The row's bubble carries its message; a text view in it is found through its parents.
            View view = v;
            // Climbs the parents until it finds a view whose chat_msg_tag is a YWMessage; passing
            // the root ends the walk at null.
            while (view != null && !(view.getTag(R.id.chat_msg_tag) instanceof YWMessage)) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view == null) {
                // No message row found, so the long click stays unconsumed.
                return false;
            }
            // indexOf gives -1 for a message not in the list, and onItemLongClick ignores
            // positions out of range.
            mPresenter.onItemLongClick(mMessages.indexOf(view.getTag(R.id.chat_msg_tag)), null);
            return true;
        }
    };

    private final View.OnClickListener mContentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // as for a long click; a tapped voice message plays, unless the page handles the tap
            View view = v;
            while (view != null && !(view.getTag(R.id.chat_msg_tag) instanceof YWMessage)) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            // Stops when no row is found, or when the inherited onMessageClick returns true
            // because the page took the tap.
            if (view == null || onMessageClick(ChattingFragment.this, (YWMessage) view.getTag(R.id.chat_msg_tag))) {
                return;
            }
            YWMessage message = (YWMessage) view.getTag(R.id.chat_msg_tag);
            // Only sub type 2 plays; a tap on any other message does nothing more here.
            if (message.getSubType() == 2) {
                mAdapter.playAudio(message, view, mMessages.indexOf(message));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are written to below, so a missing bundle is replaced by an empty one
        // first.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        mConversation = findConversation(getArguments());
        // The reply bar reads the conversation id from the arguments.
        getArguments().putString("conversationId", mConversation.getConversationId());
        // The message list fills the screen above the reply bar; the place holder is the empty
        // bottom edge the list sits on while the reply bar is hidden.
        RelativeLayout view = new RelativeLayout(getActivity());
        // Inflated without attaching so that it can get a generated id and its own layout params
        // before it is added.
        View replyBar = inflater.inflate(R.layout.aliwx_chatting_reply_bar, view, false);
        replyBar.setId(View.generateViewId());
        RelativeLayout.LayoutParams replyBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        replyBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.addView(replyBar, replyBarParams);
        mPlaceHolder = new View(getActivity());
        mPlaceHolder.setId(View.generateViewId());
        RelativeLayout.LayoutParams placeHolderParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        placeHolderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.addView(mPlaceHolder, placeHolderParams);
        mListView = new PullToRefreshListView(getActivity());
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list ends where the reply bar starts. View.generateViewId needs API level 17 or
        // later.
        listParams.addRule(RelativeLayout.ABOVE, replyBar.getId());
        view.addView(mListView, listParams);
        // Taken before the messages load and before onResume marks them read, so the unread marker
        // gets the count from opening.
        if (mConversation instanceof Conversation) {
            mUnreadMsgCount = ((Conversation) mConversation).getConversationModel().getUnreadCount();
        }
        mPresenter = new NormalChattingDetailPresenter(getActivity(), mConversation, false);
        // Must come before the adapter is built, because the adapter takes this list.
        mMessages = mPresenter.loadMessage();
        mAdapter = new ChattingDetailAdapter(this, getActivity(), mMessages, mListView, null, null, null, null,
                mResendClickListener, null, mContentClickListener, mContentLongClickListener, mPresenter,
                getActivity().getPackageName(), mConversation);
        mAdapter.setIsSupportShowReadFlag(YWAPI.getYWSDKGlobalConfig().enableMsgReadStatus());
        mListView.setAdapter(mAdapter);
        // Until this call the presenter's refresh and scroll do nothing, because it has no list
        // view or adapter.
        mPresenter.setListView(mListView, mAdapter);
        mReplyBar = new ChattingReplayBar(getActivity(), this, view, mReply, mConversation.getConversationId(), mPresenter);
        mReplyBar.initReplyBar();
        // Opens the chat at its newest message.
        mPresenter.scollListToPosition();
        return view;
    }

    private YWConversation findConversation(Bundle args) {
        // The account type comes from the int argument keyed by the simple name of YWAccountType;
        // when it is missing, the open type is used.
        mKit = YWAPI.getIMKitInstance(YWAccountType.valueOf(
                args.getInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue())));
        YWIMCore core = mKit.getIMCore();
        YWConversationCreater creater = core.getConversationManager().getConversationCreater();
        // Tribe is checked first, so a tribe conversation ignores the user id and service contact
        // arguments.
        if (args.getInt("conversationType") == YWConversationType.Tribe.getValue()) {
            return creater.createTribeConversation(args.getLong("extraTribeId"));
        }
        // A service contact, when given, wins over the plain user id.
        EServiceContact contact = (EServiceContact) args.getSerializable("eservicecontact");
        if (contact != null) {
            return creater.createConversation(contact);
        }
        return creater.createConversationIfNotExist(args.getString("extraUserId"));
    }

    private void refreshOnUiThread(final boolean scroll) {
        // Loader callbacks can arrive after the fragment has left its activity; then there is
        // nothing to refresh.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChangedWithAsyncLoad();
                if (scroll) {
                    mPresenter.scollListToPosition();
                    // a message that comes while the chat is on screen is read, once it is counted
                    mListView.post(mMarkRead);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so loader events reach the fragment only while it is
        // resumed.
        mConversation.getMessageLoader().addMessageListener(mMessageListener);
        mAdapter.notifyDataSetChangedWithAsyncLoad();
        // the chat on screen: its messages are read and pushed ones raise no notification
        mKit.setTopConversationId(mConversation.getConversationId());
        mKit.getIMCore().getConversationManager().markReaded(mConversation);
        mKit.addCustomViewListener(mCustomViewListener);
        // A custom view that is already set when the chat resumes is shown directly.
        if (mKit.getCustomView() != null) {
            mCustomViewListener.onCustumViewShow(mKit.getCustomView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the top conversation set in onResume, so pushes for this chat are no longer
        // treated as on screen.
        mKit.setTopConversationId(null);
        mKit.removeCustomViewListener(mCustomViewListener);
        mCustomViewListener.onCustumViewHide();
        mConversation.getMessageLoader().removeMessageListener(mMessageListener);
        mReplyBar.onPause();
        // Stops any voice message still playing when the chat leaves the screen.
        mAdapter.stopAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover a destroy that happens without onCreateView having run.
        if (mAdapter != null) {
            mAdapter.recycle();
        }
        if (mReplyBar != null) {
            mReplyBar.recycle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results of activities the reply bar started back to it; the reply bar is created
        // in onCreateView.
        mReplyBar.onActivityResult(requestCode, resultCode, data);
    }

    public PullToRefreshListView getMessageListView() {
        return mListView;
    }

    /**
     * What the message list sits above while the reply bar is hidden.
     */
    public View getPlaceHolder() {
        return mPlaceHolder;
    }

    /**
     * The menu bar of a service account's own menu; null when the conversation has none.
     */
    public ChattingSelfHelpMenuBar getChattingSelfHelpMenuBar() {
        return mSelfHelpMenuBar;
    }

    public SelfHelpMenu getSelfHelpMenu() {
        return mSelfHelpMenu;
    }

    /**
     * Hides the reply bar's button that leads to the menu, while the menu shows.
     */
    public void hideSelfHelpMenuNavigation() {
        mReplyBar.hideShowMenuButton();
    }

    /**
     * The tribe nicks of the tribe's members, by long user id.
     */
    public HashMap<String, String> getTribeMembers() {
        return mTribeMembers;
    }

    /**
     * Messages that were unread when the chat opened; the list marks where they begin.
     */
    public int getUnreadMsgCount() {
        return mUnreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        // Replaces the count taken when the chat opened; the list's unread marker reads it through
        // getUnreadMsgCount.
        mUnreadMsgCount = unreadMsgCount;
    }
}
