/*
 * Builds a plain ListView whose rows are strings made from the kit's conversations, keeping
 * mConversations in the same order as the adapter so that a tapped position maps straight back to
 * its conversation. It listens to the conversation manager only between onResume and onPause. It
 * reloads the whole list on each update, and once on every resume to catch changes made while
 * paused. A tap turns the conversation into a tribe or single chat intent from the kit and starts
 * it.
 */
package com.alibaba.mobileim.kit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWAccountType;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list of the kit's account (open accounts): each conversation with its name and
 * latest message, newest first; a tap opens its chat.
 */
public class OpenConversationFragment extends Fragment {

    private YWIMKit mKit;
    private ListView mListView;
    private List<YWConversation> mConversations = new ArrayList<YWConversation>();
    private ArrayAdapter<String> mAdapter;

    /**
     * The reload is posted to the UI thread because it changes the adapter; once the fragment is
     * detached, getActivity is null and the update is dropped.
     */
    private final IYWConversationListener mConversationListener = new IYWConversationListener() {
        @Override
        public void onItemUpdated() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The account type is read as an int under the simple name of YWAccountType; with no
        // arguments or no such key, it falls back to open.
        int type = getArguments() == null ? YWAccountType.open.getValue()
                : getArguments().getInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        mKit = YWAPI.getIMKitInstance(YWAccountType.valueOf(type));
        mListView = new ListView(getActivity());
        // Each row is one string shown in text1 of the two-line layout, so the name and the latest
        // message share that view, split by a newline.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(mConversations.get(position));
            }
        });
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mKit != null) {
            mKit.getIMCore().getConversationManager().addConversationListener(mConversationListener);
        }
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mKit != null) {
            mKit.getIMCore().getConversationManager().removeConversationListener(mConversationListener);
        }
    }

    private void refresh() {
        // Both lists are cleared together and refilled in the same order; a null kit leaves the
        // list empty, so no item can be clicked.
        mConversations.clear();
        mAdapter.clear();
        if (mKit == null) {
            return;
        }
        YWConversationManager manager = mKit.getIMCore().getConversationManager();
        mConversations.addAll(manager.getConversationList());
        for (YWConversation conversation : mConversations) {
            String name = conversation.getConversationId();
            // The conversation id is the fallback label when the conversation has no non-empty
            // name.
            if (conversation instanceof Conversation && !TextUtils.isEmpty(((Conversation) conversation).getConversationName())) {
                name = ((Conversation) conversation).getConversationName();
            }
            String latest = conversation instanceof Conversation ? ((Conversation) conversation).getLatestContent() : null;
            mAdapter.add(TextUtils.isEmpty(latest) ? name : name + "\n" + latest);
        }
    }

    private void openChat(YWConversation conversation) {
        Intent intent;
        String conversationId = conversation.getConversationId();
        if (conversation.getConversationType() == YWConversationType.Tribe) {
            // A tribe conversation id is expected to be the word tribe followed by digits, e.g.
            // tribe12345 gives tribe id 12345.
            String tribeId = conversationId.replaceFirst("tribe", "");
            // isDigitsOnly returns true for an empty string, so the empty check keeps parseLong
            // from failing; any other id opens nothing.
            if (!TextUtils.isDigitsOnly(tribeId) || TextUtils.isEmpty(tribeId)) {
                return;
            }
            intent = mKit.getTribeChattingActivityIntent(Long.parseLong(tribeId));
        } else {
            intent = mKit.getChattingActivityIntent(AccountUtils.getShortUserID(conversationId));
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
