package com.alibaba.mobileim.kit;

/**
 * The conversation list for wx accounts; the account type comes from the arguments as for open
 * accounts, so the list is the same.
 */
public class TBConversationFragment extends OpenConversationFragment {
}
