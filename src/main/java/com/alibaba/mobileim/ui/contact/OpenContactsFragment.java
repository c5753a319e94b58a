package com.alibaba.mobileim.ui.contact;

/**
 * The contacts of an open account.
 */
public class OpenContactsFragment extends ContactsFragment {
}
