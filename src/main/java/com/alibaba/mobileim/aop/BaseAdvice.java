/*
 * Gathers every chat-page hook as an overridable method with a neutral default, so an advice
 * subclass overrides only the hooks it needs and inherits the rest. The hooks fall into two
 * groups: the reply bar (input area, buttons, expand panel, plugin views) and the message list
 * (bubble backgrounds, text colours, custom item views, clicks). The class holds no state, so
 * hooks may be called in any order and any number of times. Resource and size hooks default to 0,
 * view and item hooks to null, and click hooks to false.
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
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.RecordButton;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.kit.contact.YWContactHeadLoadHelper;

import java.util.List;

/**
 * Base of the advice classes that AdviceBinder binds to a pointcut: the hooks the chat page
 * (AspectChattingFragment, which tells what each value means) hands on to the advice, each
 * returning the value that means "no customisation". An advice overrides the hooks it needs; it
 * needs a public constructor without arguments.
 */
public abstract class BaseAdvice {

    // ---- reply bar ----

    public boolean onlySupportAudio() {
        return false;
    }

    public boolean needHideVoiceView() {
        return false;
    }

    public boolean needHideFaceView() {
        return false;
    }

    /**
     * As for every size and resource hook below, 0 is the neutral answer, so an override that
     * still returns 0 changes nothing.
     */
    public int getCustomChattingReplyBarHeight() {
        return 0;
    }

    public int getCustomChattingInputEditTextHeight() {
        return 0;
    }

    public int getExpandViewCheckedBgResId() {
        return 0;
    }

    public int getExpandViewUnCheckedBgResId() {
        return 0;
    }

    public int getFaceViewBgResId() {
        return 0;
    }

    public int getVoiceViewBgResId() {
        return 0;
    }

    public int getKeyboardViewBgResId() {
        return 0;
    }

    public int getSendButtonBgId() {
        return 0;
    }

    /**
     * The conversation lets one advice give different icons to different chats; the default
     * ignores it and returns 0.
     */
    public int getRecordResId(YWConversation conversation) {
        return 0;
    }

    public int getFastReplyResId(YWConversation conversation) {
        return 0;
    }

    /**
     * Unlike the other int hooks, the neutral value here is 3, not 0, so an override that wants
     * the default in some cases should return 3 or call super.
     */
    public int getGoneViewWhenSendBtnVisible() {
        return 3;
    }

    /**
     * Both click hooks default to false, which leaves the kit's own handling of the record and
     * fast-reply items in place.
     */
    public boolean onRecordItemClick(Fragment fragment, YWConversation conversation) {
        return false;
    }

    public boolean onFastReplyClick(Fragment fragment, YWConversation conversation) {
        return false;
    }

    public void onCustomDrawRecordButton(Canvas canvas, RecordButton button) {
    }

    /**
     * Returns the very list it was given, so by default the plugin views keep their indexes and
     * hidden flags; an override may reorder, hide or add entries and returns the list to use.
     */
    public List<YWInputViewPlugin> adjustCustomInputViewPlugins(Fragment fragment, YWConversation conversation,
                                                                List<YWInputViewPlugin> plugins) {
        return plugins;
    }

    /**
     * Null for both the photo and the album item means the kit's own item is kept.
     */
    public ReplyBarItem getCustomPhotoReplyBarItem() {
        return null;
    }

    public ReplyBarItem getCustomAlbumReplyBarItem() {
        return null;
    }

    /**
     * True keeps the kit's default items in the expand panel.
     */
    public boolean showDefaultBarItems(YWConversation conversation) {
        return true;
    }

    public List<ReplyBarItem> getReplyBarItems(YWConversation conversation) {
        return null;
    }

    /**
     * Both overloads return null, the no-customisation answer; this one also receives the default
     * items, so an override can edit and return that list instead of building its own.
     */
    public List<ReplyBarItem> getReplyBarItems(YWConversation conversation, List<ReplyBarItem> defaultItems) {
        return null;
    }

    public void onReplyBarItemClick(ReplyBarItem item, YWConversation conversation) {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data, List<YWMessage> messageList) {
        return false;
    }

    // ---- message list ----

    public int getMsgBackgroundResId(YWConversation conversation, YWMessage message, boolean self) {
        // This general per-message hook takes the conversation, the message and whether self sent
        // it; the left and right hooks below cover text, image, custom and geo messages
        // separately, and all of them default to 0.
        return 0;
    }

    public int getLeftTextMsgBackgroundResId() {
        return 0;
    }

    public int getRightTextMsgBackgroundResId() {
        return 0;
    }

    public int getLeftImageMsgBackgroundResId() {
        return 0;
    }

    public int getRightImageMsgBackgroundResId() {
        return 0;
    }

    public int getLeftCustomMsgBackgroundResId(YWConversation conversation) {
        return 0;
    }

    public int getRightCustomMsgBackgroundResId(YWConversation conversation) {
        return 0;
    }

    public int getLeftGeoMsgBackgroundResId(YWConversation conversation) {
        return 0;
    }

    public int getRightGeoMsgBackgroundResId(YWConversation conversation) {
        return 0;
    }

    public int getCustomLeftTextColorId() {
        return 0;
    }

    public int getCustomRightTextColorId() {
        return 0;
    }

    public int getCustomLeftLinkTextColorId() {
        return 0;
    }

    public int getCustomRightLinkTextColorId() {
        return 0;
    }

    /**
     * The type argument is taken as the caller gives it; the default ignores all three arguments
     * and returns 0.
     */
    public int getCustomTextColor(YWConversation conversation, boolean self, int type) {
        return 0;
    }

    public String getSystemMessageContent(AspectChattingFragment fragment, YWConversation conversation, String content) {
        return "";
    }

    public void configureChattingSystemTipsLayout(AspectChattingFragment fragment, ChattingDetailAdapter adapter,
                                                  YWMessage message, YWConversation conversation, View tipsLayout) {
    }

    public String getCustomTimeString(AspectChattingFragment fragment, YWConversation conversation, String time) {
        return "";
    }

    /**
     * The neutral answer here is -1, not 0, paired with a type count of 0 below; an advice that
     * adds view types changes both.
     */
    public int getCustomViewType(YWMessage message) {
        return -1;
    }

    public int getCustomViewTypeCount() {
        return 0;
    }

    /**
     * convertView and viewType follow the adapter pattern of reusing a recycled row; the default
     * returns null, so the kit builds the view.
     */
    public View getCustomView(AspectChattingFragment fragment, YWMessage message, View convertView, int viewType,
                              YWContactHeadLoadHelper headLoadHelper) {
        return null;
    }

    public View getCustomMessageView(AspectChattingFragment fragment, YWMessage message) {
        return null;
    }

    public View getCustomMessageViewWithoutHead(AspectChattingFragment fragment, YWMessage message,
                                                YWConversation conversation) {
        return null;
    }

    public View getCustomGeoMessageView(AspectChattingFragment fragment, YWMessage message) {
        return null;
    }

    public View getCustomUrlView(AspectChattingFragment fragment, YWMessage message, String url,
                                 YWConversation conversation) {
        return null;
    }

    public GoodsInfo getGoodsInfoFromUrl(AspectChattingFragment fragment, YWMessage message, String url,
                                         YWConversation conversation) {
        return null;
    }

    /**
     * Keyed by the custom view type from getCustomViewType; false keeps the head and the name
     * shown.
     */
    public boolean needHideHead(int customViewType) {
        return false;
    }

    public boolean needHideName(int customViewType) {
        return false;
    }

    public void modifyLeftItemParentViewAfterSetValue(YWMessage message, RelativeLayout parentView,
                                                      AspectChattingFragment fragment, YWConversation conversation) {
    }

    public void modifyRightItemParentViewAfterSetValue(YWMessage message, RelativeLayout parentView,
                                                       AspectChattingFragment fragment, YWConversation conversation) {
    }

    public void onSetAudioContentImage(ImageView imageView, int index, int direction) {
    }

    /**
     * False leaves the click or long click to the kit; the custom and geo variants below return
     * nothing and are empty by default.
     */
    public boolean onMessageClick(AspectChattingFragment fragment, YWMessage message) {
        return false;
    }

    public boolean onMessageLongClick(AspectChattingFragment fragment, YWMessage message) {
        return false;
    }

    public void onCustomMessageClick(AspectChattingFragment fragment, YWMessage message) {
    }

    public void onCustomMessageLongClick(AspectChattingFragment fragment, YWMessage message) {
    }

    public void onGeoMessageClick(AspectChattingFragment fragment, YWMessage message) {
    }

    public void onGeoMessageLongClick(AspectChattingFragment fragment, YWMessage message) {
    }

    public boolean onUrlClick(YWMessage message, String url, YWConversation conversation) {
        return false;
    }

    public boolean onBuyGoodsClick(AspectChattingFragment fragment, String itemId, YWConversation conversation) {
        return false;
    }

    public boolean useInCallMode(AspectChattingFragment fragment, YWMessage message) {
        return false;
    }
}
