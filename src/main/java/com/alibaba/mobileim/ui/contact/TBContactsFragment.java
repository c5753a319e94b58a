package com.alibaba.mobileim.ui.contact;

/**
 * The contacts of a wx account; the account type comes from the arguments, so the list is the same
 * as for open accounts.
 */
public class TBContactsFragment extends ContactsFragment {
}
