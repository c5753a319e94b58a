package com.alibaba.mobileim.kit.chat;

import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.ProgressWheel;
import com.alibaba.mobileim.kit.chat.widget.FixedViewFlipper;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.widget.PhoneNumClickSpan;
import com.alibaba.mobileim.ui.chat.ChattingBubbleStyleHandler;
import com.alibaba.sdk.android.R;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements MediaPlayer.OnCompletionListener{
	private AspectChattingFragment mfragment;
	private Set<YWMessage> fileSet;
	private boolean needAudioAnimation = false;
	private int currentAudioPosition;

	private float scale;
	private YWConversation mConversation;

	private ChattingBubbleStyleHandler chattingBubbleStyleHandler;

	private void setInputStatusContent(SimpleViewHolder holder) {

		holder.leftGifView.getLayoutParams().height = holder.leftView.getLayoutParams().height;
		holder.leftGifView.getLayoutParams().width = holder.leftView.getLayoutParams().width;
		holder.leftGifView.setVisibility(View.VISIBLE);
		holder.downLoadImageProgress.setVisibility(View.GONE);
		holder.leftText.setVisibility(View.GONE);
		holder.leftAudioLayout.setVisibility(View.GONE);
		holder.receiveState.setVisibility(View.GONE);
		((GifView) holder.leftGifView).setImageResource(R.drawable.aliwx_input_status_image);
		holder.downLoadImageProgress.setVisibility(View.GONE);
	}

	private void setGifContent(SimpleViewHolder holder, YWMessage message, boolean self, int position) {
		//设置bubble背景图
		if (chattingBubbleStyleHandler != null) {
			// The style handler goes first, and the fragment's own resource ids below override it
			// when positive. An id of -1 from the fragment then clears the background to
			// transparent. When self is true but the right id is not positive, the else-if can
			// still apply the left background to leftView.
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
		
		if(self&&mfragment.getRightImageMsgBackgroundResId()==-1){
			holder.rightView.setBackgroundColor(0);
		}
		if(!self&&mfragment.getLeftImageMsgBackgroundResId()==-1){
			holder.leftView.setBackgroundColor(0);
		}

		if (self) {

			holder.rightText.setVisibility(View.GONE);
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.rightAudioLayout.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.rightCustomMessage.setVisibility(View.GONE);
			// Each part of the holder starts as a ViewStub and is inflated on first use. The
			// inflated view replaces the field, so later binds reuse it and skip the check.
			if (holder.rightGifView instanceof ViewStub) {
				holder.rightGifView = ((ViewStub) holder.rightGifView).inflate();
			}
			holder.rightGifView.setVisibility(View.VISIBLE);

			if (message.getHasSend() == YWMessageType.SendState.sending) {
				// The progress wheel is set up and tagged with a message only when it is first
				// inflated. A recycled row keeps the tag of the message that inflated it.
				if (holder.rightImageProgress instanceof ViewStub) {
					holder.rightImageProgress = ((ViewStub) holder.rightImageProgress).inflate();
					// Unlike the GIF path, the image path below re-initialises and re-tags the
					// progress view on every bind. That keeps the tag matched to the current
					// message.
					initProgressWheel((ProgressWheel) holder.rightImageProgress);
					holder.rightImageProgress.setTag(message);
				}
				holder.rightImageProgress.setVisibility(View.VISIBLE);
			}
			// The message is added to fileSet so that its file content is tracked, here and in the
			// other branches that add to it.
			fileSet.add(message);
			((GifView) holder.rightGifView).setSelfOtherOrNoEffect(1);
			setGifView((GifView) holder.rightGifView, message, null, holder.sendState, position, null);

		} else {

			holder.receiveState.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			holder.leftText.setVisibility(View.GONE);
			holder.leftAudioLayout.setVisibility(View.GONE);
			holder.leftCustomMessage.setVisibility(View.GONE);
			if (holder.leftGifView instanceof ViewStub) {
				holder.leftGifView = ((ViewStub) holder.leftGifView).inflate();
			}
			if (holder.downLoadImageProgress instanceof ViewStub) {
				holder.downLoadImageProgress = ((ViewStub) holder.downLoadImageProgress).inflate();
				initProgressWheel((ProgressWheel) holder.downLoadImageProgress);
				holder.downLoadImageProgress.setTag(message);
			}
			holder.leftGifView.setVisibility(View.VISIBLE);
			fileSet.add(message);
			((GifView) holder.leftGifView).setSelfOtherOrNoEffect(0);
			setGifView((GifView) holder.leftGifView, message, (ProgressWheel) holder.downLoadImageProgress,
					holder.receiveState, position, holder.leftView);
		}
	}

	private void setAudioContent(SimpleViewHolder holder, YWMessage message, boolean self, int position) {
		//设置bubble背景图
		if (self && mfragment.getRightTextMsgBackgroundResId() > 0) {
			holder.rightView.setBackgroundResource(mfragment.getRightTextMsgBackgroundResId());
		}
		if (!self && mfragment.getLeftTextMsgBackgroundResId() > 0) {
			holder.leftView.setBackgroundResource(mfragment.getLeftTextMsgBackgroundResId());
		}

		YWAudioMessageBody audio = (YWAudioMessageBody) message.getMessageBody();
		int time = audio.getPlayTime();
		// The label is the raw seconds followed by a double-quote mark, for example 12".
		String timeDesc = "" + time + "\"";
		// The label keeps the true length, since timeDesc was built before this clamp. Only the
		// width uses the clamped value, so a 90 s clip reads 90" but is sized like a 60 s clip.
		time = time > 60 ? 60 : time;
		// The fixed 30 dp height is converted to pixels with scale. Adding 0.5 before the int cast
		// rounds to the nearest pixel instead of truncating.
		int height = (int) (30 * scale + 0.5);
		// Bubble width grows linearly with the clip length, which is capped at 60 first. The base
		// is 54 dp and 1.694915254237288 dp is added per second, so a 60 s clip adds about 101.7
		// dp. For example, 10 s at scale 2.0 gives (54 + 16.95) * 2 + 0.5, which is 142 px.
		int width = (int) (scale * (54 + 1.694915254237288 * time) + 0.5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

		checkAndInitAudioFile(message);

		if (self) {
			// All child views of the audio layout are looked up only once, at inflation. Each
			// flipper frame and the idle icon is handed to the fragment for custom images. The
			// last argument is 0 for right (own) and 1 for left (received), and the idle icon gets
			// index childCount.
			if (holder.rightAudioLayout instanceof ViewStub) {
				holder.rightAudioLayout = ((ViewStub) holder.rightAudioLayout).inflate();

				//初始化语音播放相关控件
				holder.downLoadRightAudioFail = (ImageView) holder.rightAudioLayout.findViewById(R.id.download_right_audio_fail);// 下载语音失败时显示图标
				holder.rightTime = (TextView) holder.rightAudioLayout
						.findViewById(R.id.audio_right_time);
				holder.rightViewFlipper = (FixedViewFlipper) holder.rightAudioLayout
						.findViewById(R.id.right_audio);
				holder.downLoadRightAudioProgerss= (ProgressBar) holder.rightAudioLayout
						.findViewById(R.id.download_right_audio_progress);
				holder.rightAudioNotPlaying = (ImageView) holder.rightAudioLayout
						.findViewById(R.id.right_audio_notplaying);
				for(int i = 0; i < holder.rightViewFlipper.getChildCount(); i++){
				  if(holder.rightViewFlipper.getChildAt(i) instanceof ImageView){				
					  mfragment.onSetAudioContentImage((ImageView) holder.rightViewFlipper.getChildAt(i), i, 0);
				  }
			    }
				mfragment.onSetAudioContentImage(holder.rightAudioNotPlaying, holder.rightViewFlipper.getChildCount(), 0);
			}
			
			holder.rightAudioLayout.setLayoutParams(params);
			holder.rightAudioLayout.setVisibility(View.VISIBLE);
			holder.rightText.setVisibility(View.GONE);
			holder.rightTime.setVisibility(View.VISIBLE);
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.rightViewFlipper.setTag(audio.getContent());
			holder.rightTime.setText(timeDesc);
			if (mfragment.getCustomRightTextColorId() > 0) {
				int textColor = mfragment.getResources().getColor(mfragment.getCustomRightTextColorId());
				holder.rightTime.setTextColor(textColor);
			}
			holder.receiveState.setVisibility(View.GONE);
			// Every state indicator is reset to hidden first, because recycled rows may still show
			// the state of an earlier message. The download state below then turns on just one of
			// them.
			holder.downLoadRightAudioFail.setVisibility(View.GONE);// 默认进来就要隐藏
			holder.downLoadRightAudioProgerss.setVisibility(View.GONE);
			holder.rightAudioNotPlaying.setVisibility(View.GONE);
			holder.rightCustomMessage.setVisibility(View.GONE);
			if (audio.getDownloadState() == YWMessageType.DownloadState.init) {
				fileSet.add(message);
				holder.downLoadRightAudioProgerss.setVisibility(View.VISIBLE);
				holder.downLoadRightAudioFail.setVisibility(View.GONE);
			} else if (audio.getDownloadState() == YWMessageType.DownloadState.fail) {
				holder.downLoadRightAudioFail.setVisibility(View.VISIBLE);
			} else {
				// A finished own clip shows the idle icon only while nothing is playing.
				if(!isPlaying()){					
					holder.rightAudioNotPlaying.setVisibility(View.VISIBLE);
				}
			}
			handleAudioView(message, holder.rightViewFlipper, holder.rightAudioNotPlaying);
		} else {

			if (holder.leftAudioLayout instanceof ViewStub) {
				holder.leftAudioLayout = ((ViewStub) holder.leftAudioLayout).inflate();
				//初始化语音播放相关控件
				holder.downLoadAudioProgerss = (ProgressBar) holder.leftAudioLayout.findViewById(R.id.download_audio_progress);// 下载语音时的进度条
				holder.downLoadAudioFail = (ImageView) holder.leftAudioLayout.findViewById(R.id.download_audio_fail);// 下载语音失败时显示图标
				holder.leftAudioNotPlaying = (ImageView) holder.leftAudioLayout.findViewById(R.id.left_audio_notplaying);
				holder.leftViewFlipper = (FixedViewFlipper) holder.leftAudioLayout.findViewById(R.id.left_audio);
				holder.leftTime = (TextView) holder.leftAudioLayout.findViewById(R.id.audio_left_time);
				for(int i = 0; i < holder.leftViewFlipper.getChildCount(); i++){
				  if(holder.leftViewFlipper.getChildAt(i) instanceof ImageView){				
					  mfragment.onSetAudioContentImage((ImageView) holder.leftViewFlipper.getChildAt(i), i, 1);
				  }
			    }
				mfragment.onSetAudioContentImage(holder.leftAudioNotPlaying, holder.leftViewFlipper.getChildCount(), 1);
			}
			
			holder.leftAudioLayout.setLayoutParams(params);
			holder.leftAudioLayout.setVisibility(View.VISIBLE);
			holder.leftTime.setVisibility(View.VISIBLE);
			holder.downLoadAudioProgerss.setVisibility(View.GONE);
			holder.downLoadAudioFail.setVisibility(View.GONE);// 默认进来就要隐藏
			holder.leftText.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);

			holder.leftTime.setText(timeDesc);
			if (mfragment.getCustomLeftTextColorId() > 0) {
				int textColor = mfragment.getResources().getColor(mfragment.getCustomLeftTextColorId());
				holder.leftTime.setTextColor(textColor);
			}
			holder.leftCustomMessage.setVisibility(View.GONE);

			if (audio.getDownloadState() == YWMessageType.DownloadState.init) {
				holder.downLoadAudioProgerss.setVisibility(View.VISIBLE);
				fileSet.add(message);
				holder.receiveState.setVisibility(View.GONE);
				if(IMChannel.DEBUG){
					WxLog.v("VoiceTest", "audio message, add to fileSet");
				}
			} else if (audio.getDownloadState() == YWMessageType.DownloadState.fail) {
				holder.receiveState.setVisibility(View.VISIBLE);
				holder.downLoadAudioFail.setVisibility(View.VISIBLE);
			} else {
				holder.receiveState.setVisibility(View.GONE);
				holder.leftAudioNotPlaying.setVisibility(View.VISIBLE);
				// The unread dot appears only for downloaded received clips not yet marked as
				// read.
				if ( audio.getHasRead() != YWMessageType.ReadState.read) {
					if(holder.leftAudiounread instanceof ViewStub){
						holder.leftAudiounread = ((ViewStub) holder.leftAudiounread).inflate();
					}					
					holder.leftAudiounread.setVisibility(View.VISIBLE);
				} 
				// This is the one-shot hook for the position that should start its animation. The
				// flag is cleared before anything else, so the next bind at this position does not
				// repeat it. The unread dot is hidden and the read state is written to the message
				// and to the DB.
				if(position == currentAudioPosition && needAudioAnimation){
					needAudioAnimation = false;
					// leftAudiounread may still be an uninflated ViewStub here, if the message was
					// already read when this row was first bound. Setting visibility on a stub
					// still works.
					holder.leftAudiounread.setVisibility(View.GONE);
					((YWAudioMessageBody) message.getMessageBody()).setHasRead(YWMessageType.ReadState.read);
					mConversation.getMessageLoader().updateMessageTODB(message);
				}
			}
			handleAudioView(message, holder.leftViewFlipper, holder.leftAudioNotPlaying);
		}
	}

	private void setImageContent(SimpleViewHolder holder, YWMessage message, boolean self, int position) {
		//设置bubble背景图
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
		if(self&&mfragment.getRightImageMsgBackgroundResId()==-1){
			holder.rightView.setBackgroundColor(0);
		}
		if(!self&&mfragment.getLeftImageMsgBackgroundResId()==-1){
			holder.leftView.setBackgroundColor(0);
		}

		if (IMChannel.DEBUG) {
			WxLog.v("ChattingDetailAdapter@PicPadding", "imageview paddingLeft = " + holder.leftView.getPaddingLeft());
		}

		if (self) {
			WxLog.v("ChattingDetailAdapter", "msgId = " + message.getMsgId() + "sendState = " + message.getHasSend());
			if (holder.rightGifView instanceof ViewStub) {
				holder.rightGifView = ((ViewStub) holder.rightGifView).inflate();
			}
			if (holder.rightImageProgress instanceof ViewStub) {
				holder.rightImageProgress = ((ViewStub) holder.rightImageProgress).inflate();
			}
			initProgressWheel((ProgressWheel) holder.rightImageProgress);
			holder.rightImageProgress.setTag(message);
			holder.rightGifView.setTag(((YWImageMessageBody) message.getMessageBody())
					.getOriContent());

			if (message.getHasSend() == YWMessageType.SendState.sending) {
				holder.rightImageProgress.setVisibility(View.VISIBLE);
			} else {
				holder.rightImageProgress.setVisibility(View.GONE);
			}

			holder.rightGifView.setVisibility(View.VISIBLE);
			holder.rightText.setVisibility(View.GONE);
			holder.rightAudioLayout.setVisibility(View.GONE);
			holder.rightCustomMessage.setVisibility(View.GONE);
			((GifView) holder.rightGifView).setSelfOtherOrNoEffect(1);
			setBitmapToImageView(message, (GifView) holder.rightGifView, (ProgressWheel) holder.rightImageProgress,
					holder.sendState, true, position, self);
		} else {
			if (holder.leftGifView instanceof ViewStub) {
				holder.leftGifView = ((ViewStub) holder.leftGifView).inflate();
			}
			if (holder.downLoadImageProgress instanceof ViewStub) {
				holder.downLoadImageProgress = ((ViewStub) holder.downLoadImageProgress).inflate();
			}
			initProgressWheel((ProgressWheel) holder.downLoadImageProgress);
			holder.downLoadImageProgress.setTag(message);
			holder.leftGifView.setVisibility(View.VISIBLE);
			holder.leftGifView.setTag(((YWImageMessageBody) message.getMessageBody()).getOriContent());

			holder.leftText.setVisibility(View.GONE);
			holder.leftAudioLayout.setVisibility(View.GONE);
			holder.receiveState.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			holder.leftCustomMessage.setVisibility(View.GONE);

			((GifView) holder.leftGifView).setSelfOtherOrNoEffect(0);
			if (IMChannel.DEBUG) {
				WxLog.v("ChattingDetailAdapter@OriginalPic", "set left " + (self ? "right" : "left"));
			}
			setBitmapToImageView(message, (GifView) holder.leftGifView, (ProgressWheel) holder.downLoadImageProgress,
					holder.receiveState, true, position, self);
		}
	}

	private void setTextContent(SimpleViewHolder holder, YWMessage message, boolean self, int position) {
		//设置bubble背景图
		if (chattingBubbleStyleHandler != null) {
			if (self && chattingBubbleStyleHandler.getRightTextMsgBackgroundResId() > 0) {
				holder.rightView.setBackgroundResource(chattingBubbleStyleHandler.getRightTextMsgBackgroundResId());
			} else if(chattingBubbleStyleHandler.getLeftTextMsgBackgroundResId() > 0) {
				holder.leftView.setBackgroundResource(chattingBubbleStyleHandler.getLeftTextMsgBackgroundResId());
			}
		}
		if (self && mfragment.getRightTextMsgBackgroundResId() > 0) {
			holder.rightView.setBackgroundResource(mfragment.getRightTextMsgBackgroundResId());
		}
		if (!self && mfragment.getLeftTextMsgBackgroundResId() > 0) {
			holder.leftView.setBackgroundResource(mfragment.getLeftTextMsgBackgroundResId());
		}

		// Messages containing links take the URL layout, and all others take the plain text
		// layout.
		if (containUrlMessage(message)) {//处理包含链接的消息
			showUrlView(holder, message, self, position);
		} else {
			showTextSimpleView(holder, message, self, position);
		}

		// This runs after the URL or plain text is shown, so phone spans are layered onto whatever
		// text those methods set.
		handleNumberClick(holder, message, self);
	}

	private void handleNumberClick(SimpleViewHolder holder, YWMessage message, boolean self) {
		SpannableString ss = null;
		if (self) {
			if (holder.rightText.getText() instanceof SpannableString) {
				ss = (SpannableString) holder.rightText.getText();
			} else {
				ss = new SpannableString(holder.rightText.getText());
			}
		} else {
			if (holder.leftText.getText() instanceof SpannableString) {
				ss = (SpannableString) holder.leftText.getText();
			} else {
				ss = new SpannableString(holder.leftText.getText());
			}
		}
		// The matcher is created before the empty check, but it is only used when the text is
		// non-empty.
		final Matcher matcher = phoneNumPattern.matcher(ss);
		if (!TextUtils.isEmpty(ss)) {
			//判断是否有手机号码或者电话号码
			while (matcher.find()) {
				String group = matcher.group();
				// This drops short matches. A number must have at least 7 characters, counting
				// separators, before it becomes clickable.
				if (!TextUtils.isEmpty(group) && group.length() >= 7) {
					PhoneNumClickSpan phoneSpan = new PhoneNumClickSpan(mfragment, mConversation, self);
					// The span is set on the same SpannableString object when the TextView already
					// holds one. Otherwise it is set on a fresh copy, which is then written back
					// below.
					ss.setSpan(phoneSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			if (self) {
				holder.rightText.setText(ss);
				// LinkMovementMethod is needed, or the click spans get no touch events.
				holder.rightText.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				holder.leftText.setText(ss);
				holder.leftText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	private static final Pattern phoneNumPattern = Patterns.PHONE;
}
