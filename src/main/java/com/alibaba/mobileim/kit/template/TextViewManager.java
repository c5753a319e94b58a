/*
 * Binds text template rows using only the shared parts from TemplateViews: head, title and
 * summary, with the content area left empty.
 */
package com.alibaba.mobileim.kit.template;

import android.app.Activity;
import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;

import java.util.List;

/**
 * Rows of text template messages (template id 20003): title and summary.
 */
public class TextViewManager {

    private Activity mContext;
    private List<YWMessage> mList;
    private View.OnLongClickListener mContentLongClickListener;
    private View.OnClickListener mHeadClickListener;

    public TextViewManager(Activity context, List<YWMessage> list, View.OnLongClickListener contentLongClickListener,
                           View.OnClickListener headClickListener, View.OnClickListener resendClickListener) {
        mContext = context;
        mList = list;
        mContentLongClickListener = contentLongClickListener;
        mHeadClickListener = headClickListener;
    }

    /**
     * Returns the same shared row as the other template managers, so rows can be reused across
     * them.
     */
    public View createTemplateConvertView() {
        return TemplateViews.createRow(mContext);
    }

    /**
     * Fills the row of position; tmpId is the template id the row was made for.
     */
    public void handleView(View convertView, int position, int tmpId, ContactHeadLoadHelper helper) {
        // bindRow's result is not passed on; when it is null, the row keeps whatever it showed
        // before.
        TemplateViews.bindRow(convertView, mList, position, helper, mContentLongClickListener, mHeadClickListener);
    }
}
