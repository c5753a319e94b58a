package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.WXNetworkImageView;
import com.alibaba.mobileim.kit.chat.widget.FixedViewFlipper;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.kit.template.AudioViewManager;
import com.alibaba.mobileim.kit.template.AutoReplyViewManager;
import com.alibaba.mobileim.kit.template.FlexGridViewManager;
import com.alibaba.mobileim.kit.template.ImageTextViewManager;
import com.alibaba.mobileim.kit.template.TextViewManager;
import com.alibaba.mobileim.kit.template.WebviewManager;
import com.alibaba.mobileim.kit.viewmanager.GoodsFocusViewManager;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.ui.chat.ChattingCustomMsgHandler;
import com.alibaba.sdk.android.R;
import java.util.List;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements MediaPlayer.OnCompletionListener {
    private Activity context;
    private LayoutInflater inflater;
    private List<YWMessage> list;
    private ContactHeadLoadHelper mHelper;

    private String selfId;
    private ChattingCustomMsgHandler chattingCustomMsgHandler;
    private AspectChattingFragment mfragment;

    private View.OnClickListener headClickListener;
    private View.OnLongClickListener headLongClickListener;
    private View.OnTouchListener touchListener;
    private View.OnTouchListener contentTouchListener;
    private View.OnClickListener reSendmsgClickListener;
    private View.OnClickListener msgRegetClickListener;
    private View.OnClickListener contentClickListener;
    private View.OnLongClickListener contentLongClickListener;

    private WebviewManager mWebviewMgr;
    private FlexGridViewManager mFlexGridManager;
    private AutoReplyViewManager mAutoReplyViewMgr;
    private ImageTextViewManager mImageTextViewManager;
    private TextViewManager mTextMgr;
    private YWConversation mConversation;
    private AudioViewManager mAudioViewManager;
    private GoodsFocusViewManager goodsFocusViewManager;

    /**
     * 创建普通消息convertView
     */
    private View createSimpleConvertView() {
        View convertView = inflater.inflate(R.layout.aliwx_chatting_detail_item, null);
        SimpleViewHolder holder = new SimpleViewHolder();

        holder.leftView = (RelativeLayout) convertView.findViewById(R.id.left_content_layout);
        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "findview by id paddingLeft = " + holder.leftView.getPaddingLeft());
        }
        holder.leftView.setOnTouchListener(touchListener);
        holder.leftView.setOnClickListener(contentClickListener);
        holder.leftView.setOnLongClickListener(contentLongClickListener);

        holder.leftHead = (WXNetworkImageView) convertView.findViewById(R.id.left_head);
        holder.leftHead.setOnClickListener(headClickListener);
        holder.leftHead.setOnLongClickListener(headLongClickListener);

        holder.leftName = (TextView) convertView.findViewById(R.id.left_name);

        holder.leftText = (TextView) convertView.findViewById(R.id.left_text);
        holder.leftText.setOnTouchListener(contentTouchListener);
        holder.leftText.setOnClickListener(contentClickListener);
        holder.leftText.setOnLongClickListener(contentLongClickListener);

        holder.leftViewFlipper = (FixedViewFlipper) convertView.findViewById(R.id.left_audio);
        holder.leftAudioNotPlaying = (ImageView) convertView.findViewById(R.id.left_audio_notplaying);
        holder.leftGifView = convertView.findViewById(R.id.left_gif);
        holder.leftCustomMessage = convertView.findViewById(R.id.left_custom_msg);

        holder.leftAudiounread = convertView.findViewById(R.id.audio_unread);

        holder.sysmsgLayout = convertView.findViewById(R.id.sysmsg);
        holder.sysmsgText = (TextView) convertView.findViewById(R.id.sysmsg_text);

        holder.rightAudioNotPlaying = (ImageView) convertView.findViewById(R.id.right_audio_notplaying);
        holder.centerCustomMessage = convertView.findViewById(R.id.center_custom_msg);

        holder.rightView = (RelativeLayout) convertView.findViewById(R.id.right_content_layout);
        holder.rightView.setOnTouchListener(touchListener);
        holder.rightView.setOnClickListener(contentClickListener);
        holder.rightView.setOnLongClickListener(contentLongClickListener);

        holder.rightHead = (WXNetworkImageView) convertView.findViewById(R.id.right_head);
        holder.rightHead.setOnClickListener(headClickListener);
        holder.rightHead.setOnLongClickListener(headLongClickListener);

        holder.rightText = (TextView) convertView.findViewById(R.id.right_text);
        holder.rightText.setOnTouchListener(contentTouchListener);
        holder.rightText.setOnClickListener(contentClickListener);
        holder.rightText.setOnLongClickListener(contentLongClickListener);

        holder.rightGifView = convertView.findViewById(R.id.right_gif);
        holder.rightImageProgress = convertView.findViewById(R.id.right_image_progress);
        //短视频播放按钮
        holder.rightVideoPlayBtn = convertView.findViewById(R.id.right_iv_play_button_stub);
        holder.rightVideoSizeLayout = convertView.findViewById(R.id.right_iv_size_layout_stub);
        holder.rightVideoUploadProgress = convertView.findViewById(R.id.right_video_upload_progress_stub);
        holder.rightVideoUploadInitProgress = convertView.findViewById(R.id.right_video_upload_init_progress_stub);

        holder.rightCustomMessage = convertView.findViewById(R.id.right_custom_msg);

        holder.line = (ImageView) convertView.findViewById(R.id.line);

        holder.time = (TextView) convertView.findViewById(R.id.show_time);
        holder.firstNewMsgNotify = (TextView) convertView.findViewById(R.id.first_new_msg_notify);

        holder.sendState = convertView.findViewById(R.id.send_state);
        if (reSendmsgClickListener != null) {
            holder.sendState.setOnClickListener(reSendmsgClickListener);
        }

        holder.receiveState = convertView.findViewById(R.id.receive_state);
        if (msgRegetClickListener != null) {
            holder.receiveState.setOnClickListener(msgRegetClickListener);
        }

        holder.unReadCount = (TextView) convertView.findViewById(R.id.msg_unread_count);
        holder.centerCustomMsgUnreadCount = (TextView) convertView.findViewById(R.id.center_custom_msg_unread_count);
        holder.leftAudioLayout = convertView.findViewById(R.id.left_audio_layout);
        holder.rightAudioLayout = convertView.findViewById(R.id.right_audio_layout);

        holder.leftTime = (TextView) holder.leftAudioLayout.findViewById(R.id.audio_left_time);
        holder.rightTime = (TextView) convertView.findViewById(R.id.audio_right_time);
        holder.rightViewFlipper = (FixedViewFlipper) convertView.findViewById(R.id.right_audio);
        holder.downLoadImageProgress = (View) convertView.findViewById(R.id.download_image_progress);

        holder.downLoadAudioProgerss = (ProgressBar) convertView.findViewById(R.id.download_audio_progress);
        holder.downLoadAudioFail = (ImageView) convertView.findViewById(R.id.download_audio_fail);
        holder.downLoadRightAudioProgerss = (ProgressBar) convertView.findViewById(R.id.download_right_audio_progress);
        holder.downLoadRightAudioFail = (ImageView) convertView.findViewById(R.id.download_right_audio_fail);

        holder.sendStateProgress = convertView.findViewById(R.id.send_state_progress);

        findShortVideoViews(convertView, holder);

        convertView.setTag(holder);

        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "return inflateview id paddingLeft = " + holder.leftView.getPaddingLeft());
        }

        return convertView;
    }

    // 1为模板消息webview model,2为模板消息webview,3为模板消息FlexGrid model
    // 4自动回复消息,5为图文混排样式消息(右边图片),6为图文混排样式消息(左边图片),7为图文混排样式消息(无图标),8文本模板消息
    // 9为语音消息模板消息,10为商品关注消息模板,11:点对点不带头像的自定义消息,
    // viewType从12开始都是自定义消息的viewType
    @Override
    public int getItemViewType(int position) {
        // An out-of-range position or a null list falls back to type 0, the simple layout.
        if (list != null && position >= 0 && position < list.size()) {
            YWMessage msg = list.get(position);
            int type = msg.getSubType();

            if (type == 65) {
                if (msg instanceof TemplateMessage) {
                    int tmpid = ((TemplateMessage) msg).getTmpid();
                    if (tmpid == 20002) {
                        return 1;
                    } else if (tmpid == 20001) {
                        return 2;
                    } else if (tmpid == 20014) {
                        return 3;
                    } else if (tmpid == 20013) {
                        return 4;
                    } else if (tmpid == 20011) {
                        return 6;
                    } else if (tmpid == 20010) {
                        return 5;
                    } else if (tmpid == 20012) {
                        return 7;
                    } else if (tmpid == 20006) {
                        return 9;
                    } else if (tmpid == 20003) {
                        return 8;
                    }
                }
            } else if (type == 9) {
                return 10;
            }
            // This branch runs for subtype 65 messages too, because a template id not matched
            // above falls through to here instead of returning.
            if (type == 66
                    || type == 17
                    || type == 8) {
                int customType = mfragment.getCustomViewType(msg);
                if (customType != -1) {
                    // Custom view types are numbered after the 12 built-in types (0 to 11). A
                    // custom value must satisfy 0 <= customType < getViewTypeCount() - 12. For
                    // example, with a type count of 15, custom values 0, 1 and 2 map to 12, 13 and
                    // 14, and a value of 3 throws.
                    if (customType >= (getViewTypeCount() - 12)) {
                        throw new RuntimeException(
                                "自定义viewType的值必须从0开始，依次+1递增，且自定义viewType的个数必须等于typeCount！\n请参考DEMO的ChattingOperationCustomSample文件中的自定义消息view的示例代码并认真阅读示例代码中的注释!");
                    }
                    // The offset keeps custom types clear of the built-in types, so a custom value
                    // of 0 becomes view type 12.
                    return 12 + customType;
                } else if (type != 8) {
                    if (mfragment.getCustomMessageViewWithoutHead(mfragment, msg, mConversation) != null) {
                        return 11;
                    }
                }
            }
            // Subtypes 66 and 17 reach the handler only when the fragment gave neither a custom
            // view type nor a headless view. Any view type the handler returns here has to be
            // counted in its getViewTypeCount.
            if (type == 66
                    || type == 17
                    || type == 56
                    || type == 57
                    || type == -4) {
                if (chattingCustomMsgHandler != null) {
                    return chattingCustomMsgHandler.getItemViewType(msg);
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // This count must cover every value getItemViewType can return, or the list view's
        // recycler gets an out-of-range type. When a handler is present, the fragment's custom
        // type count is not added.
        if (chattingCustomMsgHandler != null) {
            return 12 + chattingCustomMsgHandler.getViewTypeCount();
        }
        return 12 + mfragment.getCustomViewTypeCount();
    }

    // 用于延迟触发加载任务
    private Handler handler = new Handler(Looper.myLooper());

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long start = System.currentTimeMillis();
        // 停止任务并重新计时
        handler.removeCallbacks(loadTaskRunable);
        handler.postDelayed(loadTaskRunable, 1000);

        boolean loadContentSuccess = true;
        // type为getItemViewType返回值
        int originType = getItemViewType(position);
        int type = originType;
        // Without a handler, type 12 and above get no dedicated layout and are drawn as simple
        // messages. originType is still passed on so handleSimpleView can tell them apart.
        if (chattingCustomMsgHandler == null && originType >= 12) {
            type = 0;
        }
        // 系统版本低于Android 6.0时，webview模板消息不复用convertView
        if((type == 1 || type == 2) && Build.VERSION.SDK_INT < 23){
            convertView = mWebviewMgr.createTemplateConvertView(position);
        }
        // convertView为null时按类型创建convertView
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = createSimpleConvertView();
                    break;
                case 1:
                case 2:
                    convertView = mWebviewMgr.createTemplateConvertView(position);
                    break;
                case 3:
                    convertView = mFlexGridManager.createConvertView();
                    break;
                case 4:
                    convertView = mAutoReplyViewMgr.createConvertView();
                    break;
                case 5:
                case 6:
                case 7:
                    convertView = mImageTextViewManager.createConvertView();
                    break;
                case 8:
                    convertView = mTextMgr.createTemplateConvertView();
                    break;
                case 9:
                    convertView = mAudioViewManager.createConvertView();
                    break;
                case 10:
                    convertView = goodsFocusViewManager.createConvertView();
                    break;
                case 11:
                    convertView = createCustomWithoutHeadView();
                    break;
            }
            // A handler-owned type replaces whatever the switch above produced. Its view is
            // created last so that its result wins.
            if (chattingCustomMsgHandler != null && chattingCustomMsgHandler.isCustomViewType(type)) {
                convertView = chattingCustomMsgHandler.createConvertView(type);
            }
        } else {
            // A recycled view with no tag cannot hold the handler's state, so a new custom view is
            // created in its place.
            if (convertView.getTag() == null && chattingCustomMsgHandler != null && chattingCustomMsgHandler.isCustomViewType(type)) {
                convertView = chattingCustomMsgHandler.createConvertView(type);
            }
        }
        WxLog.v("wxperf", "chat getview time1:" + (System.currentTimeMillis() - start));

        // When no view was created for a type outside 0 to 11 and the handler does not own it,
        // convertView stays null. That null is returned unless a content handler reported failure.
        switch (type) {
            case 0:
                handleSimpleView(convertView, position, originType);
                break;
            case 1:
            case 2:
                mWebviewMgr.handleView(convertView, position, mHelper);
                break;
            case 3:
                loadContentSuccess = mFlexGridManager.handleView(convertView, position, mHelper);
                break;
            case 4:
                loadContentSuccess = mAutoReplyViewMgr.handleAutoReplyView(convertView, position, mHelper);
                break;
            case 5:
            case 6:
            case 7:
                loadContentSuccess = mImageTextViewManager.handleImageTextView(convertView, position, mHelper);
                break;
            case 8:
                mTextMgr.handleView(convertView, position, 20003, mHelper);
                break;
            case 9:
                mAudioViewManager.handleAudioView(convertView, position, mHelper);
                break;
            case 10:
                goodsFocusViewManager.handleConvertView(convertView, position);
                break;
            case 11:
                // This case is last in the switch, so it has no break and falls out normally.
                handleCustomWithoutHeadView(convertView, position);
        }
        if (chattingCustomMsgHandler != null && chattingCustomMsgHandler.isCustomViewType(type)) {

            chattingCustomMsgHandler.handleCustomView(convertView, position, mHelper, type);
        }
        WxLog.v("wxperf", "chat getview time2:" + (System.currentTimeMillis() - start));
        // When a manager fails to fill its view, an empty placeholder View is returned instead.
        // The recycled view is not shown half-filled.
        if (loadContentSuccess) {
            return convertView;
        } else {
            return new View(context);
        }
    }

    /**
     * 更新普通消息Item
     *
     * @param convertView item的view
     * @param position    更新的位置
     */
    private void handleSimpleView(View convertView, int position, int viewType) {
        // A recycled view built by another manager carries a different tag. That view is left
        // untouched rather than cast.
        if (!(convertView.getTag() instanceof SimpleViewHolder))
            return;
        SimpleViewHolder holder = (SimpleViewHolder) convertView.getTag();

        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "handleSimpleView paddingLeft = " + holder.leftView.getPaddingLeft());
        }

        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "after setBackgroundResource paddingLeft = " + holder.leftView.getPaddingLeft());
        }

        // Every optional part is hidden first so that nothing from a recycled message stays
        // visible. setVisibility then shows only what this message needs.
        holder.time.setVisibility(View.GONE);
        holder.line.setVisibility(View.GONE);
        holder.leftView.setVisibility(View.GONE);
        holder.rightView.setVisibility(View.GONE);

        holder.sendState.setVisibility(View.GONE);
        holder.leftHead.setVisibility(View.GONE);
        holder.rightHead.setVisibility(View.GONE);
        holder.leftName.setVisibility(View.GONE);
        // These views may be missing from the layout, so they are null-checked before use.
        if (holder.downLoadAudioProgerss != null)
            holder.downLoadAudioProgerss.setVisibility(View.GONE);
        if (holder.downLoadRightAudioProgerss != null)
            holder.downLoadRightAudioProgerss.setVisibility(View.GONE);
        holder.leftAudiounread.setVisibility(View.GONE);
        if (holder.leftAudioNotPlaying != null)
            holder.leftAudioNotPlaying.setVisibility(View.GONE);
        holder.sysmsgLayout.setVisibility(View.GONE);
        if (holder.leftViewFlipper != null)
            holder.leftViewFlipper.setVisibility(View.GONE);
        holder.downLoadImageProgress.setVisibility(View.GONE);
        holder.receiveState.setVisibility(View.GONE);

        // The reset above has already run, so a stale position leaves a blank row rather than old
        // content.
        if (list == null || position >= list.size()) {
            return;
        }
        YWMessage msg = list.get(position);
        if (msg == null) {
            return;
        }
        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "before showMsgTime paddingLeft = " + holder.leftView.getPaddingLeft());
        }
        showMsgTime(position, holder.firstNewMsgNotify, holder.time, holder.line);
        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "after showMsgTime paddingLeft = " + holder.leftView.getPaddingLeft());
        }
        String userId = msg.getAuthorUserId();
        boolean isLeftItem = false;
        // A message with no author id gets neither side shown. It also skips the fragment
        // callbacks below.
        if (userId != null) {
            // The user's own messages have isLeftItem false and are laid out on the right. All
            // other authors go on the left.
            if (TextUtils.equals(userId, selfId)) {
                isLeftItem = false;
                setVisibility(holder, msg, true, position, viewType);
            } else {
                isLeftItem = true;
                setVisibility(holder, msg, false, position, viewType);
            }
        }
        // Fresh list layout params are set on every bind, which gives full width and height that
        // wraps the content.
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(param);

        convertView.setVisibility(View.VISIBLE);

        // 给定一个回调方法：根据需要给会话列表Item的面板view内容赋值，并且根据是左右item调整内容
        if (userId == null || mfragment == null) {
            return;
        }
        if (isLeftItem) {
            RelativeLayout leftItemParentView = holder.leftView;
            mfragment.modifyLeftItemParentViewAfterSetValue(msg, leftItemParentView, mfragment, mConversation);
        } else {
            RelativeLayout rightItemParentView = holder.rightView;
            mfragment.modifyRightItemParentViewAfterSetValue(msg, rightItemParentView, mfragment, mConversation);
        }
    }

}
