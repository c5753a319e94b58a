/*
 * Every public hook passes its arguments unchanged to one advice object and returns that advice's
 * answer unchanged, so a page follows the bound advice unless a subclass overrides the hook. The
 * advice is chosen once per fragment instance by the field initialiser, during construction:
 * createAdvice reads the class name bound to the chat pointcut, instantiates it reflectively, and
 * falls back to an empty BaseAdvice subclass on any failure. mAdvice is therefore never null and
 * never replaced. The advice gets no reference to the page, which is why many hooks pass the
 * fragment in.
 */
package com.alibaba.mobileim.aop;

import android.content.Intent;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.mobileim.aop.model.GoodsInfo;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.aop.model.YWInputViewPlugin;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.RecordButton;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.kit.contact.YWContactHeadLoadHelper;

import java.util.List;

/**
 * The chat page with its customisation points. Each hook hands on to the advice that AdviceBinder
 * binds to PointCutEnum.CHATTING_FRAGMENT_POINTCUT, created with the page; where none is bound, or
 * the advice leaves a hook alone, the hook returns the value that means "no customisation": 0 (or
 * -1 for a view type) keeps the default resource, null the default view, false lets the kit handle
 * the event, "" keeps the default text. A chat page that customises the kit may also override the
 * hooks it needs.
 */
public abstract class AspectChattingFragment extends Fragment {

    private static final String TAG = "AspectChattingFragment";

    /**
     * Initialised before the constructor body runs, so even the earliest hook call finds an
     * advice; each new instance of the page resolves the binding again.
     */
    private final BaseAdvice mAdvice = createAdvice();

    /**
     * Static and free of page state, so it can run from a field initialiser before the fragment is
     * set up.
     */
    private static BaseAdvice createAdvice() {
        // Read on every construction and not cached here.
        String adviceClassName = AdviceBinder.getAdviceByPointCutName(PointCutEnum.CHATTING_FRAGMENT_POINTCUT);
        if (adviceClassName != null) {
            try {
                // Needs an accessible no-argument constructor; a class that is not a BaseAdvice
                // fails the cast and takes the same fallback as a missing class.
                return (BaseAdvice) Class.forName(adviceClassName).newInstance();
            } catch (Exception e) {
                // Any failure, including one thrown by the advice's constructor, is logged as a
                // warning under the class name and not rethrown.
                WxLog.w(TAG, adviceClassName, e);
            }
        }
        // An anonymous subclass that overrides nothing, so every hook answers with BaseAdvice's
        // own behaviour; this compiles only because BaseAdvice leaves no method abstract.
        return new BaseAdvice() {
        };
    }

    /**
     * Extra async loads of the page, run with the list's own loads once the list settles.
     */
    public void loadAsyncTask() {
    }

    // ---- reply bar ----

    public boolean onlySupportAudio() {
        // Overriding this hook in a subclass changes only this answer; the advice still answers
        // every other hook.
        return mAdvice.onlySupportAudio();
    }

    public boolean needHideVoiceView() {
        return mAdvice.needHideVoiceView();
    }

    public boolean needHideFaceView() {
        return mAdvice.needHideFaceView();
    }

    public int getCustomChattingReplyBarHeight() {
        // Returned without any check or clamp, so whatever number the advice gives reaches the
        // caller as is.
        return mAdvice.getCustomChattingReplyBarHeight();
    }

    public int getCustomChattingInputEditTextHeight() {
        return mAdvice.getCustomChattingInputEditTextHeight();
    }

    public int getExpandViewCheckedBgResId() {
        // Resource ids from the advice are returned unchecked; under the class rule 0 means no
        // customisation.
        return mAdvice.getExpandViewCheckedBgResId();
    }

    public int getExpandViewUnCheckedBgResId() {
        return mAdvice.getExpandViewUnCheckedBgResId();
    }

    public int getFaceViewBgResId() {
        return mAdvice.getFaceViewBgResId();
    }

    public int getVoiceViewBgResId() {
        return mAdvice.getVoiceViewBgResId();
    }

    public int getKeyboardViewBgResId() {
        return mAdvice.getKeyboardViewBgResId();
    }

    public int getSendButtonBgId() {
        return mAdvice.getSendButtonBgId();
    }

    /**
     * Background of the voice button; 0 keeps the default.
     */
    public int getRecordResId(YWConversation conversation) {
        return mAdvice.getRecordResId(conversation);
    }

    /**
     * Background of the face button: 0 keeps the default, a negative value hides the button.
     */
    public int getFastReplyResId(YWConversation conversation) {
        // Unlike the voice button, a negative value matters here: -1 hides the face button, while
        // 0 leaves it as the kit draws it.
        return mAdvice.getFastReplyResId(conversation);
    }

    /**
     * Index (0 voice, 1 input, 2 face, 3 expand) of the plugin hidden while the send button
     * shows; 3 is the default expand button.
     */
    public int getGoneViewWhenSendBtnVisible() {
        // Example: returning 2 hides the face button while the send button shows and leaves the
        // expand button visible; the default 3 hides the expand button instead.
        return mAdvice.getGoneViewWhenSendBtnVisible();
    }

    public boolean onRecordItemClick(Fragment fragment, YWConversation conversation) {
        // True reports the click as handled; false, the answer that means no customisation, leaves
        // it to the kit.
        return mAdvice.onRecordItemClick(fragment, conversation);
    }

    public boolean onFastReplyClick(Fragment fragment, YWConversation conversation) {
        return mAdvice.onFastReplyClick(fragment, conversation);
    }

    public void onCustomDrawRecordButton(Canvas canvas, RecordButton button) {
        mAdvice.onCustomDrawRecordButton(canvas, button);
    }

    /**
     * The reply bar's plugins, in the order given by their indexes; the default keeps them.
     */
    public List<YWInputViewPlugin> adjustCustomInputViewPlugins(Fragment fragment, YWConversation conversation,
                                                                List<YWInputViewPlugin> plugins) {
        // Returns the advice's list as given, neither copied nor sorted here.
        return mAdvice.adjustCustomInputViewPlugins(fragment, conversation, plugins);
    }

    public ReplyBarItem getCustomPhotoReplyBarItem() {
        return mAdvice.getCustomPhotoReplyBarItem();
    }

    public ReplyBarItem getCustomAlbumReplyBarItem() {
        return mAdvice.getCustomAlbumReplyBarItem();
    }

    public boolean showDefaultBarItems(YWConversation conversation) {
        return mAdvice.showDefaultBarItems(conversation);
    }

    /**
     * Items added after the default ones of the expand panel.
     */
    public List<ReplyBarItem> getReplyBarItems(YWConversation conversation) {
        // This form only adds items after the defaults; the two-argument form below can replace
        // the whole list.
        return mAdvice.getReplyBarItems(conversation);
    }

    /**
     * The whole item list of the expand panel, given the default one; null or empty keeps the
     * default list.
     */
    public List<ReplyBarItem> getReplyBarItems(YWConversation conversation, List<ReplyBarItem> defaultItems) {
        // Example: an advice that returns an empty list keeps the default items, so it cannot
        // remove every item this way.
        return mAdvice.getReplyBarItems(conversation, defaultItems);
    }

    public void onReplyBarItemClick(ReplyBarItem item, YWConversation conversation) {
        mAdvice.onReplyBarItemClick(item, conversation);
    }

    /**
     * Handles a result for the reply bar; messages put in messageList are sent. True when handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, List<YWMessage> messageList) {
        // The advice fills messageList in place instead of returning it; the boolean only says
        // whether the result was consumed.
        return mAdvice.onActivityResult(requestCode, resultCode, data, messageList);
    }

    // ---- message list ----

    /**
     * Background of a message bubble: 0 default, -1 transparent, a positive value a drawable.
     */
    public int getMsgBackgroundResId(YWConversation conversation, YWMessage message, boolean self) {
        // Example: -1 for a received text leaves its bubble transparent, while 0 keeps the kit's
        // bubble.
        return mAdvice.getMsgBackgroundResId(conversation, message, self);
    }

    /**
     * The plain left and right getters take no message or conversation, so they cannot vary per
     * chat; the custom and geo getters below take the conversation.
     */
    public int getLeftTextMsgBackgroundResId() {
        return mAdvice.getLeftTextMsgBackgroundResId();
    }

    public int getRightTextMsgBackgroundResId() {
        return mAdvice.getRightTextMsgBackgroundResId();
    }

    public int getLeftImageMsgBackgroundResId() {
        return mAdvice.getLeftImageMsgBackgroundResId();
    }

    public int getRightImageMsgBackgroundResId() {
        return mAdvice.getRightImageMsgBackgroundResId();
    }

    public int getLeftCustomMsgBackgroundResId(YWConversation conversation) {
        return mAdvice.getLeftCustomMsgBackgroundResId(conversation);
    }

    public int getRightCustomMsgBackgroundResId(YWConversation conversation) {
        return mAdvice.getRightCustomMsgBackgroundResId(conversation);
    }

    public int getLeftGeoMsgBackgroundResId(YWConversation conversation) {
        return mAdvice.getLeftGeoMsgBackgroundResId(conversation);
    }

    public int getRightGeoMsgBackgroundResId(YWConversation conversation) {
        return mAdvice.getRightGeoMsgBackgroundResId(conversation);
    }

    public int getCustomLeftTextColorId() {
        return mAdvice.getCustomLeftTextColorId();
    }

    public int getCustomRightTextColorId() {
        return mAdvice.getCustomRightTextColorId();
    }

    public int getCustomLeftLinkTextColorId() {
        return mAdvice.getCustomLeftLinkTextColorId();
    }

    public int getCustomRightLinkTextColorId() {
        return mAdvice.getCustomRightLinkTextColorId();
    }

    /**
     * Colour resource for a text (type 1) or link (type 2) of a sent (self) or received message.
     */
    public int getCustomTextColor(YWConversation conversation, boolean self, int type) {
        // Example: a link in a message this account sent is asked for with self true and type 2.
        return mAdvice.getCustomTextColor(conversation, self, type);
    }

    /**
     * Text of a system tip: null hides the tip, "" keeps the given text.
     */
    public String getSystemMessageContent(AspectChattingFragment fragment, YWConversation conversation, String content) {
        return mAdvice.getSystemMessageContent(fragment, conversation, content);
    }

    public void configureChattingSystemTipsLayout(AspectChattingFragment fragment, ChattingDetailAdapter adapter,
                                                  YWMessage message, YWConversation conversation, View tipsLayout) {
        // Returns nothing, so the advice can act only by changing tipsLayout or the objects passed
        // with it.
        mAdvice.configureChattingSystemTipsLayout(fragment, adapter, message, conversation, tipsLayout);
    }

    /**
     * Time shown above a message: null hides it, "" keeps the given text.
     */
    public String getCustomTimeString(AspectChattingFragment fragment, YWConversation conversation, String time) {
        return mAdvice.getCustomTimeString(fragment, conversation, time);
    }

    /**
     * View type of a custom message, from 0 to getCustomViewTypeCount() - 1; -1 for none.
     */
    public int getCustomViewType(YWMessage message) {
        // Example: when getCustomViewTypeCount returns 2, the valid answers are -1, 0 and 1.
        return mAdvice.getCustomViewType(message);
    }

    public int getCustomViewTypeCount() {
        // Must agree with getCustomViewType; the two are forwarded separately, so nothing here
        // keeps them consistent.
        return mAdvice.getCustomViewTypeCount();
    }

    public View getCustomView(AspectChattingFragment fragment, YWMessage message, View convertView, int viewType,
                              YWContactHeadLoadHelper headLoadHelper) {
        return mAdvice.getCustomView(fragment, message, convertView, viewType, headLoadHelper);
    }

    public View getCustomMessageView(AspectChattingFragment fragment, YWMessage message) {
        return mAdvice.getCustomMessageView(fragment, message);
    }

    public View getCustomMessageViewWithoutHead(AspectChattingFragment fragment, YWMessage message,
                                                YWConversation conversation) {
        return mAdvice.getCustomMessageViewWithoutHead(fragment, message, conversation);
    }

    public View getCustomGeoMessageView(AspectChattingFragment fragment, YWMessage message) {
        return mAdvice.getCustomGeoMessageView(fragment, message);
    }

    public View getCustomUrlView(AspectChattingFragment fragment, YWMessage message, String url,
                                 YWConversation conversation) {
        // Gets the url separately from the message, so the advice does not have to find it in the
        // message again.
        return mAdvice.getCustomUrlView(fragment, message, url, conversation);
    }

    public GoodsInfo getGoodsInfoFromUrl(AspectChattingFragment fragment, YWMessage message, String url,
                                         YWConversation conversation) {
        return mAdvice.getGoodsInfoFromUrl(fragment, message, url, conversation);
    }

    public boolean needHideHead(int customViewType) {
        // Keyed by the custom view type rather than the message, so every row of one type gets the
        // same answer; needHideName works the same way.
        return mAdvice.needHideHead(customViewType);
    }

    public boolean needHideName(int customViewType) {
        return mAdvice.needHideName(customViewType);
    }

    public void modifyLeftItemParentViewAfterSetValue(YWMessage message, RelativeLayout parentView,
                                                      AspectChattingFragment fragment, YWConversation conversation) {
        mAdvice.modifyLeftItemParentViewAfterSetValue(message, parentView, fragment, conversation);
    }

    public void modifyRightItemParentViewAfterSetValue(YWMessage message, RelativeLayout parentView,
                                                       AspectChattingFragment fragment, YWConversation conversation) {
        mAdvice.modifyRightItemParentViewAfterSetValue(message, parentView, fragment, conversation);
    }

    /**
     * Sets the image of one audio animation frame (index) of a sent (0) or received (1) message.
     */
    public void onSetAudioContentImage(ImageView imageView, int index, int direction) {
        // Example: a frame of a received message arrives with direction 1; the advice sets the
        // image on imageView itself, and nothing is returned.
        mAdvice.onSetAudioContentImage(imageView, index, direction);
    }

    public boolean onMessageClick(AspectChattingFragment fragment, YWMessage message) {
        // The custom and geo click hooks below return nothing, so unlike this one they cannot
        // report a click as handled.
        return mAdvice.onMessageClick(fragment, message);
    }

    public boolean onMessageLongClick(AspectChattingFragment fragment, YWMessage message) {
        return mAdvice.onMessageLongClick(fragment, message);
    }

    public void onCustomMessageClick(AspectChattingFragment fragment, YWMessage message) {
        mAdvice.onCustomMessageClick(fragment, message);
    }

    public void onCustomMessageLongClick(AspectChattingFragment fragment, YWMessage message) {
        mAdvice.onCustomMessageLongClick(fragment, message);
    }

    public void onGeoMessageClick(AspectChattingFragment fragment, YWMessage message) {
        mAdvice.onGeoMessageClick(fragment, message);
    }

    public void onGeoMessageLongClick(AspectChattingFragment fragment, YWMessage message) {
        mAdvice.onGeoMessageLongClick(fragment, message);
    }

    public boolean onUrlClick(YWMessage message, String url, YWConversation conversation) {
        // Unlike the other click hooks it takes no fragment; true marks the link click as handled.
        return mAdvice.onUrlClick(message, url, conversation);
    }

    public boolean onBuyGoodsClick(AspectChattingFragment fragment, String itemId, YWConversation conversation) {
        return mAdvice.onBuyGoodsClick(fragment, itemId, conversation);
    }

    /**
     * Whether an audio message plays through the earpiece.
     */
    public boolean useInCallMode(AspectChattingFragment fragment, YWMessage message) {
        // Decided per message, so audio messages within one chat can play through different
        // outputs.
        return mAdvice.useInCallMode(fragment, message);
    }
}
