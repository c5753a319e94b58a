package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.android.volley.toolbox.LeftRightImageLoader;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.appmonitor.tiptool.DensityUtil;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWVideoMessageBody;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.video.view.CircularProgressDrawable;
import com.alibaba.mobileim.ui.chat.ChattingBubbleStyleHandler;
import com.alibaba.mobileim.utility.IMImageCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;
import java.util.HashMap;
import java.util.List;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements MediaPlayer.OnCompletionListener {

    private List<YWMessage> list;
    private Activity context;
    private AspectChattingFragment mfragment;
    private NormalChattingDetailPresenter mPresenter;
    private ChattingBubbleStyleHandler chattingBubbleStyleHandler;
    private IMImageCache wxImageCache;

    private int GIF_WIDTH = 80;
    private int GIF_HEIGHT = 80;

    private YWConversation mConversation;


    private LeftRightImageLoader imageLoader;

    public HashMap<String, VideoInfo> cachedHolders = new HashMap<String, VideoInfo>();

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

    private void setStateButtonAndOtherView(final YWMessage msg, final SimpleViewHolder holder, View stateButton,
                                            final YWFileMessageBody messageBody, final boolean self) {
        YWMessageType.SendState sendState = msg.getHasSend();
        // A message in the init state gets no state view. In the sending state only statuses 17,
        // 18 and 19 change anything. Any other status leaves the views as they were.
        if (sendState == YWMessageType.SendState.init || sendState == YWMessageType.SendState.sending) {
            if (sendState == YWMessageType.SendState.sending) {
                // status codes returned by getShortVideoStatus
                int status = getShortVideoStatus(msg);
                switch (status) {
                    case 18:
                        onCanShowInit(msg, holder);
                        break;
                    case 19:
                        onCanShowInit(msg, holder);
                        break;
                    case 17:
                        onCanShowPlayButton(msg, holder, self);
                        break;
                }
            }
        } else {
            // The stub is inflated once, and the holder field is replaced by the real view, so
            // later binds of this holder skip the inflate.
            if (stateButton instanceof ViewStub) {
                if (self) {
                    holder.sendState = ((ViewStub) stateButton).inflate();
                } else {
                    holder.receiveState = ((ViewStub) stateButton).inflate();
                }
            }
            if (stateButton != null) {
                stateButton.setTag(msg);
                // A failed message gets the fail-and-play controls only on the sender's own side.
                // Received messages always get the plain play button.
                if (sendState == YWMessageType.SendState.failed && self) {
                    onCanShowFailAndPlayButton(msg, holder);
                } else {
                    onCanShowPlayButton(msg, holder, self);
                }
            }
        }

    }


    private void  setFramePicToImageView(YWMessage msg, GifView imageView, SimpleViewHolder holder, View downloadStateView,
                                         boolean reSetImageView, int position, boolean self) {
        if (msg == null || imageView == null) {
            return;
        }

        imageView.setEnable(true);
        YWMessageBody body = msg.getMessageBody();
        String framPicRemoteUrl = null;
        int imageWidth = 0;
        int imageHeight = 0;
        YWVideoMessageBody videoMessageBody = null;
        if (body instanceof YWVideoMessageBody) {
            videoMessageBody = (YWVideoMessageBody) body;
            framPicRemoteUrl = videoMessageBody.getFramePic();
            int width = videoMessageBody.getWidth();
            int height = videoMessageBody.getHeight();

            // The thumbnail width is always screen width / 2.2, whatever the video size. Non-video
            // bodies keep 0x0.
            imageWidth = (int) (DensityUtil.getScreenWidth() / 2.2f);
            // Height keeps the video's aspect ratio at the fixed width. With a screen width of
            // 1080, imageWidth is (int)(1080 / 2.2) = 490, and a 640x480 video gives (int)(490 *
            // 480 / 640.0) = 367. The divide is done in double, so a width of 0 gives Infinity (or
            // NaN when height is also 0) rather than an exception, and the int cast then clamps
            // it.
            imageHeight = (int) ((double) (imageWidth * height) / width);
        }


        if (IMChannel.DEBUG) {
            WxLog.d("ChattingDetailAdapter@originalPic", "加载[缩略图] position: " + position + " URL: " + framPicRemoteUrl);
        }
        imageView.stopPlay();
        // The URL is set first without a loader. The call with the loader happens only in
        // setVideoFramePicWithUrl, when the bitmap is not in the memory cache.
        imageView.setImageUrl(framPicRemoteUrl);
        if(holder != null){
            // Entries are keyed by frame URL, so a later bind of the same URL replaces the earlier
            // entry. A null URL is a legal HashMap key. This class never removes entries.
            cachedHolders.put(framPicRemoteUrl, new VideoInfo().setMsg(msg).setHolder(holder));
        }
        imageView.getLayoutParams().width = imageWidth;
        imageView.getLayoutParams().height = imageHeight;
        imageView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(framPicRemoteUrl)) {
            WxLog.d("ChattingDetailAdapter", "get bitmapCache " + framPicRemoteUrl);
            String key = WXUtil.getMD5Value(framPicRemoteUrl);
            Bitmap thumbnail = wxImageCache.getBitmapFromMemCache(key);
            if (thumbnail != null) {
                // When the last row gets its thumbnail synchronously, the list is scrolled again
                // because the row's height has just changed.
                if (position == list.size() - 1) {
                    mPresenter.scollListToPosition();
                }
                imageView.setImageBitmap(thumbnail);
                // This branch is reached only when framPicRemoteUrl is non-empty, and that is set
                // only when the body is a YWVideoMessageBody, so videoMessageBody is non-null
                // here.
                YWMessageType.DownloadState downloadState = ((YWFileMessageBody) videoMessageBody).getDownloadState();

                // A frame picture already in the memory cache counts as downloaded, so a stale
                // failed state is rewritten to success and saved. This keeps the row from showing
                // a failure for an image it already displays.
                if (downloadState == YWMessageType.DownloadState.fail) {
                    ((YWFileMessageBody) videoMessageBody).setHasDownload(YWMessageType.DownloadState.success);

                    mConversation.getMessageLoader().updateMessageTODB(msg);
                    WxLog.d("test1", "DownloadState suc" + framPicRemoteUrl);
                }
            } else {
                setVideoFramePicWithUrl(imageView,self, framPicRemoteUrl);
            }

            setStateButtonAndOtherView(msg, holder, downloadStateView, (YWFileMessageBody) videoMessageBody, self);
        } else {
            setVideoFramePicWithUrl(imageView,self,framPicRemoteUrl);
        }
    }


    private void setVideoFramePicWithUrl(GifView imageView,boolean self,String framPicRemoteUrl){
        try {
            // Both sides currently use the same black placeholder for loading and errors.
            if(self){imageView.setDefaultImageResId(R.drawable.aliwx_default_black_bg);
                imageView.setErrorImageResId(R.drawable.aliwx_default_black_bg);
            }else{
                imageView.setDefaultImageResId(R.drawable.aliwx_default_black_bg);
                imageView.setErrorImageResId(R.drawable.aliwx_default_black_bg);
            }
            imageView.setImageUrl(framPicRemoteUrl, imageLoader);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This runs only while the view is still a stub. The drawable is created before inflation and
     * attached to the inflated ImageView, so mProgressDrawable and the view are set together.
     */
    private void initInitialProgressCircle(Context context, SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress instanceof ViewStub) {
            int margin = DensityUtil.dip2px(context, 2.0f);
            holder.mProgressDrawable = new CircularProgressDrawable(Color.WHITE, margin);
            holder.rightVideoUploadInitProgress = ((ViewStub) holder.rightVideoUploadInitProgress).inflate();
            ((ImageView)holder.rightVideoUploadInitProgress).setImageDrawable(holder.mProgressDrawable);
        }
    }

    private void showInitialProgressCircle(SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress != null) {
            // The isShown check keeps an already visible circle from restarting its animation.
            if(!holder.rightVideoUploadInitProgress.isShown()) {
                holder.mProgressDrawable.start();
                holder.rightVideoUploadInitProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideInitialProgressCircle(SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress != null) {
            // Hiding and stopping happen only if the circle is currently shown, so stop is not
            // called on a drawable that never started.
            if(holder.rightVideoUploadInitProgress.isShown()) {
                holder.rightVideoUploadInitProgress.setVisibility(View.GONE);
                holder.mProgressDrawable.stop();
            }
        }
    }

    /**
     * A GIF is scaled to 60% only when both sides exceed twice the minimum (160). For example,
     * 400x300 becomes 240x180. Smaller images keep their own size.
     */
    private int[] disposeGifSie(YWImageMessageBody imageMessageBody) {
        int wh[] = new int[2];
        wh[0] = imageMessageBody.getWidth();
        wh[1] = imageMessageBody.getHeight();
        int newWidth = -1;
        int newHeight = -1;
        if (imageMessageBody.getHeight() > GIF_HEIGHT * 2
                && imageMessageBody.getWidth() > GIF_WIDTH * 2) {
            newWidth = (int) (imageMessageBody.getWidth() * 0.6f);
            newHeight = (int) (imageMessageBody.getHeight() * 0.6f);
            // Scaled sizes below the 80x80 minimum fall back to the original dimensions.
            if (newHeight >= GIF_HEIGHT && newWidth >= GIF_WIDTH) {
                wh[0] = newWidth;
                wh[1] = newHeight;
            } else {
                wh[0] = imageMessageBody.getWidth();
                wh[1] = imageMessageBody.getHeight();
            }
        }
        return wh;
    }

    /**
     * These fields start out holding ViewStubs. Callers inflate them on first use and store the
     * inflated view back in the same field.
     */
    private void findShortVideoViews(View view, SimpleViewHolder holder) {
        holder.rightVideoPlayBtn = view.findViewById(R.id.right_iv_play_button_stub);
        holder.rightVideoSizeLayout = view.findViewById(R.id.right_iv_size_layout_stub);
        holder.rightVideoUploadProgress = view.findViewById(R.id.right_video_upload_progress_stub);
        holder.rightVideoUploadInitProgress = view.findViewById(R.id.right_video_upload_init_progress_stub);
        holder.leftVideoPlayBtn = view.findViewById(R.id.left_iv_play_button_stub);
        holder.leftVideoSizeLayout = view.findViewById(R.id.left_iv_size_layout_stub);
        holder.leftVideoDownloadProgress = view.findViewById(R.id.left_video_download_progress_stub);
    }

    private void setShortVideoContent(final SimpleViewHolder holder, final YWMessage message, final boolean self, final int position) {

        // Bubble handler backgrounds are applied first. The fragment settings below run afterwards
        // and override them. When self is true but no right resource is set, the else-if applies
        // the left background to leftView.
        if (chattingBubbleStyleHandler != null) {
            if (self && chattingBubbleStyleHandler.getRightImageMsgBackgroundResId() > 0) {
                holder.rightView.setBackgroundResource(chattingBubbleStyleHandler.getRightImageMsgBackgroundResId());
            } else if (chattingBubbleStyleHandler.getLeftImageMsgBackgroundResId() > 0) {
                holder.leftView.setBackgroundResource(chattingBubbleStyleHandler.getLeftImageMsgBackgroundResId());
            }
        }

        if (self && mfragment.getRightImageMsgBackgroundResId() > 0) {
            holder.rightView.setBackgroundResource(mfragment.getRightImageMsgBackgroundResId());
        }
        if (!self && mfragment.getLeftImageMsgBackgroundResId() > 0) {
            holder.leftView.setBackgroundResource(mfragment.getLeftImageMsgBackgroundResId());
        }
        // A fragment value of -1 means no bubble, and the background is cleared to transparent.
        if (self && mfragment.getRightImageMsgBackgroundResId() == -1) {
            holder.rightView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (!self && mfragment.getLeftImageMsgBackgroundResId() == -1) {
            holder.leftView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "imageview paddingLeft = " + holder.leftView.getPaddingLeft());
        }
        if (holder.sendState != null) {
            holder.sendState.setVisibility(View.GONE);
        }
        if (holder.sendStateProgress != null) {
            holder.sendStateProgress.setVisibility(View.GONE);
        }


        if (self) {
            WxLog.v("ChattingDetailAdapter", "msgId = " + message.getMsgId() + "sendState = " + message.getHasSend());
            YWMessageBody body;
            // Stubs are inflated lazily on the first video bind of this holder. After that the
            // fields hold real views, so the instanceof checks fail and nothing is inflated again.
            if (holder.rightGifView instanceof ViewStub) {
                holder.rightGifView = ((ViewStub) holder.rightGifView).inflate();
                holder.rightGifView.setVisibility(View.VISIBLE);
            }
            if(holder.rightVideoUploadInitProgress instanceof  ViewStub){
                initInitialProgressCircle(context,holder);
            }
            if (holder.rightVideoUploadProgress instanceof ViewStub) {
                holder.rightVideoUploadProgress = ((ViewStub) holder.rightVideoUploadProgress).inflate();
            }
            if(holder.rightVideoPlayBtn instanceof ViewStub) {
                holder.rightVideoPlayBtn = ((ViewStub) holder.rightVideoPlayBtn).inflate();
            }
            if(holder.rightVideoSizeLayout instanceof ViewStub) {
                holder.rightVideoSizeLayout = ((ViewStub) holder.rightVideoSizeLayout).inflate();
                // rightVideoSize is looked up only when the layout is inflated. The text view is
                // found once and reused.
                holder.rightVideoSize = holder.rightVideoSizeLayout.findViewById(R.id.iv_size);
            }
            YWMessageBody videoBody = message.getMessageBody();
            // The tag holds the frame picture URL, and the cast assumes this method is called only
            // for video messages.
            holder.rightGifView.setTag(((YWVideoMessageBody) videoBody).getFramePic());
            holder.rightGifView.setVisibility(View.VISIBLE);
            holder.rightVideoPlayBtn.setVisibility(View.VISIBLE);
            holder.rightText.setVisibility(View.GONE);
            holder.rightAudioLayout.setVisibility(View.GONE);
            holder.rightCustomMessage.setVisibility(View.GONE);
            holder.rightVideoSize.setVisibility(View.GONE);
            holder.rightVideoSizeLayout.setVisibility(View.GONE);

            holder.rightImageProgress.setVisibility(View.GONE);
            body = message.getMessageBody();
            int fileSize = 0;
            if (body instanceof YWVideoMessageBody) {
                YWVideoMessageBody fileMessageBody = (YWVideoMessageBody) body;
                fileSize = fileMessageBody.getFileSize();
            }
            ((GifView) holder.rightGifView).setSelfOtherOrNoEffect(1);
            // This must run before the size overlay is sized, because the overlay copies the width
            // and height written to the GIF view's layout params here.
            setFramePicToImageView(message, (GifView) holder.rightGifView, holder, holder.sendState, true, position, self);
            // The size overlay is shown only for a positive file size. It matches the thumbnail's
            // dimensions so it covers the frame.
            if (fileSize > 0) {
                holder.rightVideoSizeLayout.getLayoutParams().width = holder.rightGifView.getLayoutParams().width;
                holder.rightVideoSizeLayout.getLayoutParams().height = holder.rightGifView.getLayoutParams().height;
                holder.rightVideoSizeLayout.setVisibility(View.VISIBLE);
                ((TextView)holder.rightVideoSize).setText(IMUtil.bytes2KOrM(fileSize, 1, 1));
                holder.rightVideoSize.setVisibility(View.VISIBLE);
            } else {
                holder.rightVideoSizeLayout.setVisibility(View.GONE);
                holder.rightVideoSize.setVisibility(View.GONE);
            }

        } else {

            if (holder.leftGifView instanceof ViewStub) {
                holder.leftGifView = ((ViewStub) holder.leftGifView).inflate();
                holder.leftGifView.setVisibility(View.VISIBLE);
            }

            if (holder.leftVideoPlayBtn instanceof ViewStub) {
                holder.leftVideoPlayBtn = ((ViewStub) holder.leftVideoPlayBtn).inflate();
            }

            if (holder.leftVideoSizeLayout instanceof ViewStub) {
                holder.leftVideoSizeLayout = ((ViewStub) holder.leftVideoSizeLayout).inflate();
                holder.leftVideoSize = holder.leftVideoSizeLayout.findViewById(R.id.iv_size);
            }

            holder.leftGifView.setVisibility(View.VISIBLE);
            YWMessageBody videoMessageBody = message.getMessageBody();
            holder.leftGifView.setTag(((YWVideoMessageBody) videoMessageBody).getFramePic());
            holder.leftVideoPlayBtn.setVisibility(View.VISIBLE);
            holder.leftText.setVisibility(View.GONE);
            holder.leftVideoSizeLayout.setVisibility(View.GONE);
            holder.leftVideoSize.setVisibility(View.GONE);
            holder.leftAudioLayout.setVisibility(View.GONE);
            // receiveState is dereferenced without a null check, unlike sendState above.
            holder.receiveState.setVisibility(View.GONE);
            holder.downLoadImageProgress.setVisibility(View.GONE);

            holder.leftCustomMessage.setVisibility(View.GONE);
            YWMessageBody body = message.getMessageBody();
            int fileSize = 0;
            if (body instanceof YWVideoMessageBody) {
                YWVideoMessageBody fileMessageBody = (YWVideoMessageBody) body;
                fileSize = fileMessageBody.getFileSize();
            }
            ((GifView) holder.leftGifView).setSelfOtherOrNoEffect(0);
            if (IMChannel.DEBUG) {
                WxLog.v("ChattingDetailAdapter@OriginalPic", "set left " + (self ? "right" : "left"));
            }
            // For received messages receiveState is passed as the state view. On first bind it may
            // still be a stub, which setStateButtonAndOtherView inflates.
            setFramePicToImageView(message, (GifView) holder.leftGifView, holder, holder.receiveState, true, position, self);
            if (fileSize > 0) {

                holder.leftVideoSizeLayout.getLayoutParams().width = holder.leftGifView.getLayoutParams().width;
                holder.leftVideoSizeLayout.getLayoutParams().height = holder.leftGifView.getLayoutParams().height;
                holder.leftVideoSizeLayout.setVisibility(View.VISIBLE);
                ((TextView) holder.leftVideoSize).setText(IMUtil.bytes2KOrM(fileSize, 1, 1));
                holder.leftVideoSize.setVisibility(View.VISIBLE);
            } else {
                holder.leftVideoSizeLayout.setVisibility(View.GONE);
                holder.leftVideoSize.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Every view is null-checked because the short-video views are looked up only for rows that
     * have shown a video.
     */
    private void hideShortVideoContent(SimpleViewHolder holder) {
        if (holder.leftVideoSize != null) {
            holder.leftVideoSize.setVisibility(View.GONE);
        }
        if (holder.leftVideoSizeLayout != null) {
            holder.leftVideoSizeLayout.setVisibility(View.GONE);
        }
        if (holder.leftVideoPlayBtn != null) {
            holder.leftVideoPlayBtn.setVisibility(View.GONE);
        }

        if (holder.rightVideoSize != null) {
            holder.rightVideoSize.setVisibility(View.GONE);
        }
        if (holder.rightVideoSizeLayout != null) {
            holder.rightVideoSizeLayout.setVisibility(View.GONE);
        }
        if (holder.rightVideoPlayBtn != null) {
            holder.rightVideoPlayBtn.setVisibility(View.GONE);
        }
        if (holder.rightVideoUploadProgress != null) {
            holder.rightVideoUploadProgress.setVisibility(View.GONE);
        }
        if (holder.rightVideoUploadInitProgress != null) {
            holder.rightVideoUploadInitProgress.setVisibility(View.GONE);
        }
    }
}
