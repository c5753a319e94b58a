/*
 * Narrows the ContactHeadLoadHelper constructor to a ChattingDetailAdapter and adds nothing else;
 * all head loading is inherited.
 */
package com.alibaba.mobileim.kit.contact;

import android.app.Activity;

import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;

/**
 * The head loader handed to the chat page's custom message views, so they show heads as the
 * kit's own rows do.
 */
public class YWContactHeadLoadHelper extends ContactHeadLoadHelper {

    public YWContactHeadLoadHelper(Activity context, ChattingDetailAdapter adapter) {
        super(context, adapter);
    }
}
