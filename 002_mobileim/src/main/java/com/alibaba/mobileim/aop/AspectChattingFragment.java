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
 * The chat page with its customisation points. Each hook returns the value that means "no
 * customisation": 0 (or -1 for a view type) keeps the default resource, null the default view,
 * false lets the kit handle the event, "" keeps the default text. A chat page that customises the
 * kit overrides the hooks it needs.
 */
public abstract class AspectChattingFragment extends Fragment {

    /**
     * Extra async loads of the page, run with the list's own loads once the list settles.
     */
    public void loadAsyncTask() {
    }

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
     * Background of the voice button; 0 keeps the default.
     */
    public int getRecordResId(YWConversation conversation) {
        return 0;
    }

    /**
     * Background of the face button: 0 keeps the default, a negative value hides the button.
     */
    public int getFastReplyResId(YWConversation conversation) {
        return 0;
    }

    /**
     * Index (0 voice, 1 input, 2 face, 3 expand) of the plugin hidden while the send button
     * shows; 3 is the default expand button.
     */
    public int getGoneViewWhenSendBtnVisible() {
        return 3;
    }

    public boolean onRecordItemClick(Fragment fragment, YWConversation conversation) {
        return false;
    }

    public boolean onFastReplyClick(Fragment fragment, YWConversation conversation) {
        return false;
    }

    public void onCustomDrawRecordButton(Canvas canvas, RecordButton button) {
    }

    /**
     * The reply bar's plugins, in the order given by their indexes; the default keeps them.
     */
    public List<YWInputViewPlugin> adjustCustomInputViewPlugins(Fragment fragment, YWConversation conversation,
                                                                List<YWInputViewPlugin> plugins) {
        return plugins;
    }

    public ReplyBarItem getCustomPhotoReplyBarItem() {
        return null;
    }

    public ReplyBarItem getCustomAlbumReplyBarItem() {
        return null;
    }

    public boolean showDefaultBarItems(YWConversation conversation) {
        return true;
    }

    /**
     * Items added after the default ones of the expand panel.
     */
    public List<ReplyBarItem> getReplyBarItems(YWConversation conversation) {
        return null;
    }

    /**
     * The whole item list of the expand panel, given the default one; null or empty keeps the
     * default list.
     */
    public List<ReplyBarItem> getReplyBarItems(YWConversation conversation, List<ReplyBarItem> defaultItems) {
        return null;
    }

    public void onReplyBarItemClick(ReplyBarItem item, YWConversation conversation) {
    }

    /**
     * Handles a result for the reply bar; messages put in messageList are sent. True when handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, List<YWMessage> messageList) {
        return false;
    }

    // ---- message list ----

    /**
     * Background of a message bubble: 0 default, -1 transparent, a positive value a drawable.
     */
    public int getMsgBackgroundResId(YWConversation conversation, YWMessage message, boolean self) {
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
     * Colour resource for a text (type 1) or link (type 2) of a sent (self) or received message.
     */
    public int getCustomTextColor(YWConversation conversation, boolean self, int type) {
        return 0;
    }

    /**
     * Text of a system tip: null hides the tip, "" keeps the given text.
     */
    public String getSystemMessageContent(AspectChattingFragment fragment, YWConversation conversation, String content) {
        return "";
    }

    public void configureChattingSystemTipsLayout(AspectChattingFragment fragment, ChattingDetailAdapter adapter,
                                                  YWMessage message, YWConversation conversation, View tipsLayout) {
    }

    /**
     * Time shown above a message: null hides it, "" keeps the given text.
     */
    public String getCustomTimeString(AspectChattingFragment fragment, YWConversation conversation, String time) {
        return "";
    }

    /**
     * View type of a custom message, from 0 to getCustomViewTypeCount() - 1; -1 for none.
     */
    public int getCustomViewType(YWMessage message) {
        return -1;
    }

    public int getCustomViewTypeCount() {
        return 0;
    }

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

    /**
     * Sets the image of one audio animation frame (index) of a sent (0) or received (1) message.
     */
    public void onSetAudioContentImage(ImageView imageView, int index, int direction) {
    }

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

    /**
     * Whether an audio message plays through the earpiece.
     */
    public boolean useInCallMode(AspectChattingFragment fragment, YWMessage message) {
        return false;
    }
}
