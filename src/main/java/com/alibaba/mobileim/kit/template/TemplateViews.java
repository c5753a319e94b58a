package com.alibaba.mobileim.kit.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.WXNetworkImageView;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.sdk.android.R;

import java.util.List;

/**
 * The row all template messages share: the author's head, then a bubble with the template's
 * title, its summary and a content area of the template's own. What the kit cannot draw of a
 * template is told by its title, summary or alternative text.
 */
final class TemplateViews {

    private TemplateViews() {
    }

    /**
     * Views of one template row, kept as the row's tag.
     */
    static class Holder {
        WXNetworkImageView head;
        TextView title;
        TextView summary;
        LinearLayout content;
    }

    static View createRow(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (8 * density);
        row.setPadding(padding, padding, padding, padding);
        Holder holder = new Holder();
        holder.head = new WXNetworkImageView(context);
        int headSize = (int) (40 * density);
        row.addView(holder.head, new LinearLayout.LayoutParams(headSize, headSize));
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(padding, 0, padding, 0);
        holder.title = new TextView(context);
        holder.summary = new TextView(context);
        holder.content = new LinearLayout(context);
        holder.content.setOrientation(LinearLayout.VERTICAL);
        bubble.addView(holder.title);
        bubble.addView(holder.summary);
        bubble.addView(holder.content);
        row.addView(bubble, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setTag(holder);
        return row;
    }

    /**
     * Fills the shared part of a row; null when the row or the position holds no template.
     */
    static TemplateMessage bindRow(View row, List<YWMessage> list, int position, ContactHeadLoadHelper helper,
                                   View.OnLongClickListener contentLongClickListener,
                                   View.OnClickListener headClickListener) {
        if (row == null || !(row.getTag() instanceof Holder) || position < 0 || position >= list.size()
                || !(list.get(position) instanceof TemplateMessage)) {
            return null;
        }
        TemplateMessage message = (TemplateMessage) list.get(position);
        Holder holder = (Holder) row.getTag();
        helper.setHeadView(holder.head, message.getAuthorUserId(), message.getAuthorAppkey(), true);
        holder.head.setTag(message.getAuthorUserId());
        holder.head.setOnClickListener(headClickListener);
        setText(holder.title, message.getTitle());
        // A template with neither title nor summary shows its alternative text.
        setText(holder.summary, TextUtils.isEmpty(message.getTitle()) && TextUtils.isEmpty(message.getSummary())
                ? message.getDegreeText() : message.getSummary());
        holder.content.removeAllViews();
        row.setTag(R.id.chat_msg_tag, message);
        row.setOnLongClickListener(contentLongClickListener);
        return message;
    }

    static Holder holder(View row) {
        return (Holder) row.getTag();
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
