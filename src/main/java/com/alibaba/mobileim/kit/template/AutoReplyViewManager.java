/*
 * A thin adapter for one template kind. It holds the chat's message list and two listeners, and
 * passes both row creation and binding to TemplateViews, so its rows look and behave like the
 * other template rows. The row that handleAutoReplyView fills must come from createConvertView or
 * another TemplateViews row.
 */
package com.alibaba.mobileim.kit.template;

import android.app.Activity;
import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;

import java.util.List;

/**
 * Rows of automatic reply template messages (template id 20013), told by their title and summary.
 */
public class AutoReplyViewManager {

    private Activity mContext;
    private List<YWMessage> mList;
    private View.OnLongClickListener mContentLongClickListener;
    private View.OnClickListener mHeadClickListener;

    public AutoReplyViewManager(Activity context, List<YWMessage> list, View.OnLongClickListener contentLongClickListener,
                                View.OnClickListener headClickListener, View.OnClickListener resendClickListener,
                                NormalChattingDetailPresenter presenter) {
        mContext = context;
        mList = list;
        mContentLongClickListener = contentLongClickListener;
        mHeadClickListener = headClickListener;
    }

    public View createConvertView() {
        return TemplateViews.createRow(mContext);
    }

    /**
     * False when the row cannot show the message at position.
     */
    public boolean handleAutoReplyView(View convertView, int position, ContactHeadLoadHelper helper) {
        // Returns true once head, title and summary are filled. It returns false for a row whose
        // tag is not a template Holder, for a position outside the list, or for a message that is
        // not a template.
        return TemplateViews.bindRow(convertView, mList, position, helper, mContentLongClickListener,
                mHeadClickListener) != null;
    }
}
