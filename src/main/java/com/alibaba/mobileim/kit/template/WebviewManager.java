/*
 * Binds web template rows. createTemplateConvertView builds a shared template row with its own
 * WebView in the content area and remembers every WebView it made. handleView refills the shared
 * part and loads the template into that WebView. clearWebViewCache clears the cache of all
 * remembered WebViews. Web content shows only in rows from createTemplateConvertView; other rows
 * get just head, title and summary.
 */
package com.alibaba.mobileim.kit.template;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of web template messages: template id 20002 carries html, 20001 the url of a page; either
 * is shown in a web view under the title and summary.
 */
public class WebviewManager {

    private static final int TEMPLATE_URL = 20001;

    private Activity mContext;
    private List<YWMessage> mList;
    private View.OnLongClickListener mContentLongClickListener;
    private View.OnClickListener mHeadClickListener;
    /**
     * Grows by one for each row created and is not trimmed here, so it lists every WebView this
     * manager made.
     */
    private List<WebView> mWebViews = new ArrayList<WebView>();

    public WebviewManager(AspectChattingFragment fragment, Activity context, List<YWMessage> list,
                          View.OnLongClickListener contentLongClickListener,
                          View.OnClickListener headClickListener, View.OnClickListener resendClickListener) {
        mContext = context;
        mList = list;
        mContentLongClickListener = contentLongClickListener;
        mHeadClickListener = headClickListener;
    }

    /**
     * A row with its own web view; position is the message the row is first made for.
     */
    public View createTemplateConvertView(int position) {
        View row = TemplateViews.createRow(mContext);
        WebView webView = new WebView(mContext);
        LinearLayout content = TemplateViews.holder(row).content;
        content.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mWebViews.add(webView);
        return row;
    }

    public void handleView(View convertView, int position, ContactHeadLoadHelper helper) {
        LinearLayout content = TemplateViews.holder(convertView).content;
        // The WebView is picked up first, while it is still the content area's first child; after
        // binding it could no longer be found.
        WebView webView = content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView
                ? (WebView) content.getChildAt(0) : null;
        TemplateMessage message = TemplateViews.bindRow(convertView, mList, position, helper,
                mContentLongClickListener, mHeadClickListener);
        if (message == null || webView == null) {
            return;
        }
        // bindRow empties the content area; the row's web view goes back in.
        content.addView(webView);
        String tmp = message.getTmp();
        // An empty template hides the WebView instead of loading nothing, so a page left from a
        // recycled row does not stay visible.
        if (TextUtils.isEmpty(tmp)) {
            webView.setVisibility(View.GONE);
            return;
        }
        webView.setVisibility(View.VISIBLE);
        // Any template id other than 20001 is treated as html and loaded with no base url as UTF-8
        // text.
        if (message.getTmpid() == TEMPLATE_URL) {
            webView.loadUrl(tmp);
        } else {
            webView.loadDataWithBaseURL(null, tmp, "text/html", "utf-8", null);
        }
    }

    public void clearWebViewCache() {
        for (WebView webView : mWebViews) {
            webView.clearCache(true);
        }
    }
}
