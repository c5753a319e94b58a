package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.channel.wantu.WantuManager;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWVideoMessageBody;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.ProgressWheel;
import com.alibaba.mobileim.fundamental.widget.SectorProgressWheel;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.common.ChattingPlayer;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.ui.thridapp.UITransGate;
import com.alibaba.mobileim.utility.IMLRUMap;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.sdk.android.R;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements
        MediaPlayer.OnCompletionListener {

    private IMSmilyCache smilyManager;
    private List<YWMessage> list;
    private float scale;
    private Activity context;
    private boolean isPlaySynth = true;

    private synchronized void setPlaySynth(boolean isPlaySynth) {
        this.isPlaySynth = isPlaySynth;
    }

    private Map<String, ProgressWheel> imageProgressMap = new HashMap<String, ProgressWheel>();
    private ChattingPlayer player;
    private int maxVisibleItemCount;
    private ListView listView;
    private NormalChattingDetailPresenter mPresenter;
    private YWConversation mConversation;
    private IMLRUMap<YWMessage, GifView> gifViewLRUMap;

    public void setIsScrolled(boolean scrolled) {
    }

    public void setMaxVisibleItemCount(int maxVisibleItemCount) {
        this.maxVisibleItemCount = maxVisibleItemCount;
        smilyManager.setMaxGifCount(maxVisibleItemCount);
    }

    /**
     * Receives image download, image upload and video upload broadcasts and updates the progress
     * wheel registered for each URL in imageProgressMap.
     */
    private BroadcastReceiver picProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.alibaba.mobileim.contentLength".equals(intent.getAction())) {
                String url = intent.getStringExtra("url");
                String length = intent.getStringExtra("length");
                final ProgressWheel progressBar = imageProgressMap.get(url);
                if (progressBar != null) {
                    YWMessage iImageMessage = (YWMessage) progressBar.getTag();
                    if (iImageMessage != null) {
                        String preUrl = iImageMessage.getMessageBody().getContent();
                        // The wheel may have been recycled for another message since it was
                        // registered; if the tagged message no longer has this URL, the stale
                        // mapping is dropped instead of updating the wrong row.
                        if (url.equals(preUrl))
                            progressBar.setLength(length);
                        else
                            imageProgressMap.remove(url);
                    }
                }
            } else if ("com.alibaba.mobileim.currentCount".equals(intent.getAction())) {
                String url = intent.getStringExtra("url");
                int count = intent.getIntExtra("count", -1);
                final ProgressWheel progressBar = imageProgressMap.get(url);
                if (progressBar != null) {
                    YWMessage iImageMessage = (YWMessage) progressBar.getTag();
                    if (iImageMessage != null) {
                        String preUrl = iImageMessage.getMessageBody().getContent();
                        if (url.equals(preUrl)) {
                            Object totalLength = progressBar.getLength();
                            // Progress is drawn only after a "contentLength" broadcast has stored
                            // the total as a String on the wheel; count events that arrive before
                            // it are ignored.
                            if (totalLength instanceof String) {
                                int len = Integer.valueOf((String) totalLength);
                                progressBar.setVisibility(View.VISIBLE);
                                // Percent of the announced total length, e.g. 3000 of 4000 bytes
                                // gives 75. Capped at 95 so the wheel only reaches 100 when the
                                // "result" broadcast confirms success.
                                int progress = (int) (100.0 * count / len);
                                if (progress >= 95)
                                    progress = 95;
                                progressBar.setProgress(progress);
                            }
                        } else
                            imageProgressMap.remove(url);
                    }
                }
            } else if ("com.alibaba.mobileim.result".equals(intent.getAction())) {
                String url = intent.getStringExtra("url");
                final boolean result = intent.getBooleanExtra("result", false);
                final ProgressWheel progressBar = imageProgressMap.get(url);
                if (progressBar != null) {
                    YWMessage iImageMessage = (YWMessage) progressBar.getTag();
                    YWMessageType.SendState sendState = iImageMessage.getHasSend();
                    // While the message is still being sent, download results for its URL are
                    // ignored and the wheel is left as it is.
                    if (sendState == YWMessageType.SendState.sending) {
                        return;
                    }
                    if (iImageMessage != null) {
                        String preUrl = iImageMessage.getMessageBody().getContent();
                        if (url.equals(preUrl)) {
                            if (result) {
                                progressBar.setProgress(100);
                                if (iImageMessage != null) {
                                    ((YWFileMessageBody) iImageMessage.getMessageBody()).setHasDownload(YWMessageType.DownloadState.success);
                                    mConversation.getMessageLoader().updateMessageTODB(iImageMessage);
                                }
                            } else {
                                if (iImageMessage != null) {
                                    // A failed download is recorded only if the state is still
                                    // init, so a message already marked success or fail keeps that
                                    // state.
                                    if (((YWFileMessageBody) iImageMessage.getMessageBody()).getDownloadState() == YWMessageType.DownloadState.init) {
                                        ((YWFileMessageBody) iImageMessage.getMessageBody()).setHasDownload(YWMessageType.DownloadState.fail);
                                        mConversation.getMessageLoader().updateMessageTODB(iImageMessage);
                                    }
                                }
                            }
                            // The mapping is removed once a result arrives, so later broadcasts
                            // for this URL no longer reach this wheel.
                            imageProgressMap.remove(url);
                        } else
                            imageProgressMap.remove(url);
                    }
                    // Hidden after a short delay so the final progress value is applied before the
                    // wheel disappears.
                    progressBar.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 10);
                }
            } else if ("com.alibaba.mobileim.progress".equals(intent.getAction())) {
                String url = intent.getStringExtra("upload_url");
                int progress = intent.getIntExtra("upload_progress", 0);
                long msgId = intent.getLongExtra("upload_msg_id", 0);
                final ProgressWheel progressBar = imageProgressMap.get(url);
                if (progressBar != null) {
                    Object msg = progressBar.getTag();
                    if (msg instanceof YWMessage) {
                        YWMessage iImageMessage = (YWMessage) msg;
                        // The URL alone is not enough here; the message id must also match, since
                        // an upload broadcast belongs to one specific message.
                        if (iImageMessage != null && iImageMessage.getMsgId() == msgId) {
                            String preUrl = null;
                            // Only subtype 1 supplies a URL to compare; for any other subtype
                            // preUrl stays null, the check fails and the mapping is removed.
                            if (iImageMessage.getSubType() == 1)
                                preUrl = iImageMessage.getContent();
                            if (url.equals(preUrl)) {
                                ((Message) msg).setDownloadProgress(progress);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                            } else
                                imageProgressMap.remove(url);
                        }
                    }
                }
            } else if ("com.alibaba.mobileim.upload.result".equals(intent.getAction())) {
                String url = intent.getStringExtra("upload_url");
                boolean uploadResult = intent.getBooleanExtra("upload_result", false);
                long msgId = intent.getLongExtra("upload_msg_id", 0);
                final ProgressWheel progressBar = imageProgressMap.get(url);

                // The upload wheel is hidden on every upload result, success or failure; only a
                // failure also changes the stored download state.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (!uploadResult && progressBar != null) {
                    final Object tagObject = progressBar.getTag();
                    if (tagObject instanceof Message) {
                        Message msg = (Message) tagObject;
                        if (msg != null && msgId == msg.getMsgId()) {
                            msg.setHasDownload(YWMessageType.DownloadState.fail);
                            mConversation.getMessageLoader().updateMessageTODB(msg);
                        }
                    }
                }

            } else if ("com.alibaba.mobileim.wx.uploadvideo.progress".equals(intent.getAction())) {
                String url = intent.getStringExtra("upload_url");
                String result = intent.getStringExtra("upload_video_status");
                long msgId = intent.getLongExtra("upload_msg_id", 0);
                int percent = intent.getIntExtra("upload_progress", 0);
                // The video broadcast is routed by URL through cachedHolders rather than
                // imageProgressMap; the message id it carries is not used.
                handleVideoUploadingNotify(url, result, percent);
            }
        }
    };

    public ChattingPlayer getChattingPlayer() {
        return player;
    }

    private View.OnClickListener sendUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String itemId = (String) v.getTag();
            if (TextUtils.isEmpty(itemId)) {
                return;
            }
            // Builds the item page URL from the tagged item id and sends it as a message, then
            // scrolls to the last row so the new message is visible.
            String goodsUrl = "http://detail.taobao.com/item.htm?id=" + itemId;
            mPresenter.sendGoodsUrlMessage(goodsUrl);
            listView.setSelection(listView.getCount() - 1);
        }
    };

    private String callerPackage;
    private View.OnClickListener goodsTradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Object itemObj = v.getTag(R.id.focus_goods_item_layout);
            if (itemObj == null) {
                return;
            }
            String itemId = (String) itemObj;
            if (TextUtils.isEmpty(itemId)) {
                return;
            }

            // The fragment gets the first chance to handle the buy click; a true return skips the
            // default navigation.
            if (mfragment.onBuyGoodsClick(mfragment, itemId, mPresenter.getConversation())) {
                return;
            }
            String targetString = null;

            Object tag = v.getTag(R.id.focus_goods_detail_buy);
            // The SKU page is opened only when the buy tag is set and the caller package is
            // "com.tmall.wireless"; every other click opens the goods info page.
            if (tag != null && callerPackage != null && callerPackage.equals("com.tmall.wireless")) {
                if (UITransGate.ToTmallSKU(context, callerPackage, itemId))
                    targetString = "goto=" + UITransGate.getToAppTag(context);
            } else {
                if (UITransGate.ToGoodsInfo(context, callerPackage, itemId)) {
                    targetString = "goto=" + UITransGate.getToAppTag(context);
                }
            }

            if (TextUtils.isEmpty(targetString))
                return;

        }
    };
    private AspectChattingFragment mfragment;

    /*****************************************************************************************************
     * 插件支持 - 自定义消息
     *****************************************************************************************************
     */
    private View createCustomWithoutHeadView() {
        RelativeLayout layout;
        layout = (RelativeLayout) View
                .inflate(context, R.layout.aliwx_custom_item_without_head, null);
        return layout;
    }

    private void handleCustomWithoutHeadView(View convertView, int position) {
        // The position may be past the end of the list, for example after the list has shrunk, so
        // such rows are left unchanged.
        if (list == null || list.size() <= position) { //进行越界判断
            return;
        }
        final YWMessage message = list.get(position);
        View customView = mfragment.getCustomMessageViewWithoutHead(mfragment, message, mConversation);
        RelativeLayout layout = (RelativeLayout) convertView;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mfragment.onCustomMessageClick(mfragment, message);
            }
        });
        layout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mfragment.onCustomMessageLongClick(mfragment, message);
                return true;
            }
        });
        // The click listeners are attached even when no custom view is supplied, so the row still
        // reports clicks and long clicks.
        if (customView == null) {
            WxLog.v("ChattingDetailAdapter@custom", "handleCustomWithoutHeadView(), mfragment.getCustomMessageViewWithoutHead==null ! ");
            return;
        }

        layout.removeAllViews();
        layout.addView(customView);

    }

    private boolean mIsSupportShowReadFlag = true;
    /**
     * Read flags are shown only in P2P conversations whose id is not an AliGroup account, and only
     * while the switch is on.
     */
    private boolean isSupportShowReadFlag() {
        return mIsSupportShowReadFlag && mConversation.getConversationType() == YWConversationType.P2P
                && !AccountUtils.isAliGroupAccount(mConversation.getConversationId());
    }

    /**
     * Maximum bubble widths are in dp scaled by the screen density, e.g. 235 * 2.0 = 470 px.
     * Self-sent text in a Tribe conversation uses 235 when the message has an at flag and 250
     * otherwise; P2P always uses 235.
     */
    private void disposeRightContentLayoutSize(SimpleViewHolder holder, YWMessage message, boolean isSelfFlag) {
        if (isSelfFlag) {
            YWConversation conversation = mConversation;
            if (conversation.getConversationType() == YWConversationType.Tribe) {   //群
                if (message.getAtFlag() > 0) {
                    holder.rightText.setMaxWidth((int) (235 * scale));
                } else {
                    holder.rightText.setMaxWidth((int) (250 * scale));
                }
            } else if (conversation.getConversationType() == YWConversationType.P2P) {  //点对点
                holder.rightText.setMaxWidth((int) (235 * scale));
            }
        } else {
            holder.leftText.setMaxWidth((int) (250 * scale));
        }
    }

    /**
     * start and end are inclusive list positions. The key set is copied first so the LRU map can
     * change while frames are loaded. Messages no longer in the list get index -1 and are skipped.
     */
    public void startPlayGif(int start, int end) {
        if (gifViewLRUMap == null)
            return;
        Set<YWMessage> keySet = new HashSet<YWMessage>(gifViewLRUMap.keySet());
        YWMessage message = null;
        GifView gifView = null;
        Object messageBody = null;
        int index = -1;
        for (Iterator<YWMessage> iterator = keySet.iterator(); iterator.hasNext(); ) {
            message = iterator.next();
            index = list.indexOf(message);
            if (index < start || index > end)
                continue;
            gifView = gifViewLRUMap.get(message);
            if (gifView != null) {
                messageBody = message.getMessageBody();
                if (messageBody instanceof YWImageMessageBody) {
                    YWImageMessageBody imageBody = (YWImageMessageBody) messageBody;
                    String gifString = imageBody.getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE);
                    gifView.setFrames(smilyManager.getGif(gifString));
                    if (!gifView.isPlaying())
                        gifView.startPlay();
                }
            }
        }
    }

    public void stopPlayGif() {
    }

    /*
     * 短视频相关
     */
    public class SVS {
        public final static int CAN_SHOW_PLAY_BUTTON = 17;
        public final static int CAN_SHOW_INIT = 18;
        public final static int CAN_SHOW_UPLOADING = 19;
    }

    public void setIsSupportShowReadFlag(boolean isSupportShowReadFlag) {
        mIsSupportShowReadFlag = isSupportShowReadFlag;
    }

    /**
     * A video counts as complete only when both the video content and the frame picture are http
     * URLs. Until then it is either uploading or in the initial state, and the initial state is
     * also returned for non-video messages.
     */
    public int getShortVideoStatus(YWMessage msg) {

        YWVideoMessageBody body = getVideoMsgBody(msg);
        if (body != null) {
            if (body.getContent() == null || !body.getContent().startsWith("http")
                    || null == body.getFramePic() || !body.getFramePic().startsWith("http")) {  // 只要缩略图和 视频 没有全部上来，就是初始状态

                if (WantuManager.getInstance().isUploading(body.getContent())) {
                    return SVS.CAN_SHOW_UPLOADING;
                } else {
                    return SVS.CAN_SHOW_INIT;
                }
            } else
                return SVS.CAN_SHOW_PLAY_BUTTON;
        }
        // 默认，返回 初始化状态
        return SVS.CAN_SHOW_INIT;
    }

    /**
     * Returns the body only for subtype 3 messages; any other subtype gives null.
     */
    public YWVideoMessageBody getVideoMsgBody(YWMessage mssg) {
        if (mssg.getSubType() == 3) {
            YWVideoMessageBody msgObj = (YWVideoMessageBody) mssg.getMessageBody();
            if (msgObj != null) {
                return msgObj;
            }
        }
        return null;
    }

    /**
     * ViewStubs are inflated on first use and the inflated view replaces the stub in the holder,
     * so later calls work on the real view.
     */
    public void onCanShowPlayButton(YWMessage msg, SimpleViewHolder holder, boolean isSelfSend) {
        if (isSelfSend) {
            if (holder.rightVideoPlayBtn instanceof ViewStub)
                holder.rightVideoPlayBtn = ((ViewStub) holder.rightVideoPlayBtn).inflate();
            holder.rightVideoPlayBtn.setVisibility(View.VISIBLE);
            //发送中时显示发送进度，否则隐藏
            if(msg.getHasSend() == YWMessageType.SendState.sending){
                holder.sendStateProgress.setVisibility(View.VISIBLE);
            }else{
                holder.sendStateProgress.setVisibility(View.GONE);
            }
            setGoneSafely(holder.rightVideoUploadProgress);
            hideInitialProgressCircle(holder);
            holder.sendState.setVisibility(View.GONE);// 不显示三种状态
        } else {
            holder.leftVideoPlayBtn.setVisibility(View.VISIBLE);
            holder.receiveState.setVisibility(View.GONE); // 不需要显示三种状态

        }
    }

    public void setGoneSafely(View v){
        if(v != null){
            v.setVisibility(View.GONE);
        }
    }

    public void setVisiableSafely(View v){
        if(v != null){
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below 100 the sector wheel shows the upload percent. At 100 the wheel is set full and then
     * hidden, and so is the send state progress, leaving the row without upload indicators.
     */
    public void onCanShowUploading(YWMessage msg, SimpleViewHolder holder, int percent) {
        if (percent < 100) { // 显示进度，非100
            ((SectorProgressWheel) holder.rightVideoUploadProgress).setProgress(percent);
            setVisiableSafely(holder.rightVideoUploadProgress);
            holder.sendStateProgress.setVisibility(View.GONE);
            holder.rightVideoPlayBtn.setVisibility(View.GONE);
            hideInitialProgressCircle(holder);
            holder.sendState.setVisibility(View.GONE);
        } else { // 显示100%的进度
            holder.sendStateProgress.setVisibility(View.VISIBLE);//展示发送状态原型环形进度条
            holder.sendStateProgress.setVisibility(View.GONE);

            ((SectorProgressWheel) holder.rightVideoUploadProgress).setProgress(100.0F);
            setGoneSafely(holder.rightVideoUploadProgress);
            holder.rightVideoPlayBtn.setVisibility(View.GONE);
            hideInitialProgressCircle(holder);
            holder.sendState.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the initial progress circle and hides the play button, the upload wheel and the send
     * states while nothing has been uploaded yet.
     */
    public void onCanShowInit(YWMessage msg, SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress instanceof ViewStub)
            holder.rightVideoUploadInitProgress = ((ViewStub) holder.rightVideoUploadInitProgress).inflate();
        setVisiableSafely(holder.rightVideoUploadInitProgress);
        holder.rightVideoPlayBtn.setVisibility(View.GONE);//不显示播放按钮！
        holder.sendStateProgress.setVisibility(View.GONE);
        setGoneSafely(holder.rightVideoUploadProgress);
        showInitialProgressCircle(holder);
        holder.sendState.setVisibility(View.GONE);
    }

    /**
     * Used after a failed upload: the play button stays usable and the send failure indicator is
     * shown next to it.
     */
    public void onCanShowFailAndPlayButton(YWMessage msg, SimpleViewHolder holder) {
        if (holder.rightVideoPlayBtn instanceof ViewStub)
            holder.rightVideoPlayBtn = ((ViewStub) holder.rightVideoPlayBtn).inflate();
        holder.rightVideoPlayBtn.setVisibility(View.VISIBLE);//显示播放按钮！
        holder.sendState.setVisibility(View.VISIBLE);//显示 SEND失败按钮！
        holder.sendStateProgress.setVisibility(View.GONE);//不显示 SEND失败三个旋转的圆圈
        setGoneSafely(holder.rightVideoUploadProgress);
        hideInitialProgressCircle(holder);
        holder.receiveState.setVisibility(View.GONE);
    }


    /**
     * A broadcast is applied only while the cached message is still a video whose frame picture
     * equals the broadcast URL. An entry without a holder or a message is removed from the cache.
     */
    public void handleVideoUploadingNotify(String picUrl, String result, int percent){
        VideoInfo v = cachedHolders.get(picUrl);
        if (v != null) {
            if (v.holder != null && v.msg != null) {
                if(v.msg.getSubType() == 3){
                    if(((YWVideoMessageBody)v.msg.getMessageBody()).getFramePic() != null
                            && ((YWVideoMessageBody)v.msg.getMessageBody()).getFramePic().equals(picUrl)){
                        if (IMChannel.DEBUG) {
                            WxLog.d("ChattingDetailAdapter@sv", "valid broadcast , url = " + v.msg.getContent()+ "; bc url = " + picUrl + "; "+percent + "; "+result);
                        }
                        if("success".equals(result)){
                            onCanShowPlayButton(v.msg, v.holder, true);
                        }else if("fail".equals(result)){
                            onCanShowFailAndPlayButton(v.msg, v.holder);
                        }else if("doing".equals(result)){
                            onCanShowUploading(v.msg, v.holder, percent);
                        }
                    }else{
                        if (IMChannel.DEBUG) {
                            WxLog.d("ChattingDetailAdapter@sv", "valid broadcast but has got new url ; new url = "+((YWVideoMessageBody)v.msg.getMessageBody()!=null && ((YWVideoMessageBody)v.msg.getMessageBody()).getFramePic()!=null ? ((YWVideoMessageBody)v.msg.getMessageBody()).getFramePic() : "")+"; bc url = "+picUrl + "; "+percent + "; "+result);
                        }
                    }
                }else{
                    if (IMChannel.DEBUG) {
                        WxLog.d("ChattingDetailAdapter@sv", "valid broadcast but has wrong msgType ; the type is "+v.msg.getSubType());
                    }
                }
            } else {
            	cachedHolders.remove(picUrl);
            }
        } else {
            if (IMChannel.DEBUG) {
                WxLog.d("ChattingDetailAdapter@sv", "invalid broadcast ; "+picUrl+"; "+percent +";"+result);
            }
        }
    }

    /**
     * Maps a video frame picture URL to the row showing it, so upload broadcasts can reach the
     * right holder.
     */
    public HashMap<String, VideoInfo> cachedHolders = new HashMap<String, VideoInfo>();

    /**
     * Pairs a video message with the view holder showing it; the setters return this so they can
     * be chained.
     */
    public class VideoInfo {
        public YWMessage msg;
        public SimpleViewHolder holder;

        public VideoInfo setMsg(YWMessage msg) {
            this.msg = msg;
            return this;
        }

        public VideoInfo setHolder(SimpleViewHolder holder) {
            this.holder = holder;
            return this;
        }
    }
}
