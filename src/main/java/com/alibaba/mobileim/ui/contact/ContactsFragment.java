/*
 * Builds a list of chat partners each time the fragment resumes. onCreateView picks the kit from
 * the account type in the arguments, refresh walks that kit's conversation list, and a tap looks
 * up the user id at the same position. mUserIds and the adapter are filled in step, so a list
 * position is also an index into mUserIds. They must always be cleared and added to together.
 */
package com.alibaba.mobileim.ui.contact;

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
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts of the kit's account (the account type comes from the arguments): the people of
 * its one-to-one conversations, by show name; a tap opens the chat with one.
 */
public class ContactsFragment extends Fragment {

    private YWIMKit mKit;
    private ArrayAdapter<String> mAdapter;
    /**
     * Parallel to the adapter's rows: row i shows a name for mUserIds.get(i).
     */
    private final List<String> mUserIds = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, or no type in them, the open account type is used.
        int type = getArguments() == null ? YWAccountType.open.getValue()
                : getArguments().getInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        mKit = YWAPI.getIMKitInstance(YWAccountType.valueOf(type));
        ListView listView = new ListView(getActivity());
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The kit may give no intent; then the tap does nothing.
                Intent intent = mKit.getChattingActivityIntent(mUserIds.get(position));
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView has made the adapter, so the list follows
        // conversations added or removed meanwhile.
        refresh();
    }

    private void refresh() {
        mUserIds.clear();
        mAdapter.clear();
        // Without a kit the list stays empty.
        if (mKit == null) {
            return;
        }
        for (YWConversation conversation : mKit.getIMCore().getConversationManager().getConversationList()) {
            if (conversation.getConversationType() != YWConversationType.P2P) {
                continue;
            }
            String userId = AccountUtils.getShortUserID(conversation.getConversationId());
            // Several conversations can give the same short id; only the first adds a row, which
            // keeps rows and ids aligned.
            if (TextUtils.isEmpty(userId) || mUserIds.contains(userId)) {
                continue;
            }
            IYWContact contact = mKit.getIMCore().getContactManager().getWXIMContact(userId);
            String name = contact == null ? null : contact.getShowName();
            mUserIds.add(userId);
            // A contact with no show name, or no contact found, is listed under its user id.
            mAdapter.add(TextUtils.isEmpty(name) ? userId : name);
        }
    }
}
