package com.alibaba.mobileim.kit.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.fundamental.widget.WXNetworkImageView;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadFileTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadMessageTaobaoItemTask;
import com.alibaba.mobileim.kit.chat.widget.FixedViewFlipper;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.common.ChattingPlayer;
import com.alibaba.mobileim.kit.template.AudioViewManager;
import com.alibaba.mobileim.kit.template.WebviewManager;
import com.alibaba.mobileim.kit.video.view.CircularProgressDrawable;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.ui.chat.ChattingMsgUrlHandler;
import com.alibaba.mobileim.ui.thridapp.UITransGate;
import com.alibaba.mobileim.utility.IMBitmapCache;
import com.alibaba.mobileim.utility.IMMediaTools;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.mobileim.utility.IMPrefsTools;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements
		MediaPlayer.OnCompletionListener {
	

	private Activity context;
	private List<YWMessage> list;
	private String selfId;
	
	private boolean needAudioAnimation = false;
	private boolean needContinuePlayAudio = false;
	
	private float scale;
	private boolean isPlaySynth = true;
	private int maxVisibleItemCount;

	private Set<String> mTaobaoItems;
	
	private YWMessage mCurrentPlayingMsg;
	private ChattingMsgUrlHandler chattingMsgUrlHandler;
	private AspectChattingFragment mfragment;
	
	private AudioViewManager mAudioViewManager;
	class MyClickSpan extends ClickableSpan{
		private String mUrl;
		private boolean mSecurityFlag;
		private YWMessage mMessage;
		
		public MyClickSpan(String url,boolean securityFlag,YWMessage message){
			mUrl = url;
			mSecurityFlag = securityFlag;
			mMessage = message;
		}
		@Override
		public void onClick(View widget) {			
			// Link click order: the fragment hook first, then the URL handler, then a goods page
			// for WX accounts, and finally any app that can view the URI.
			if (mfragment.onUrlClick(mMessage, mUrl, mPresenter.getConversation())) {
				return;
			}
			if (chattingMsgUrlHandler != null && chattingMsgUrlHandler.onInterceptClick(mUrl, mMessage, context)) {
				return;
			}
			if (WXAPI.getInstance().isWXAccount()) {
				String itemId = AsyncLoadMessageTaobaoItemTask.mMatcher.getItemIDFromUrl(mUrl);
				if (!TextUtils.isEmpty(itemId)) {
					if (UITransGate.ToGoodsInfo(context, "",itemId)) {
						return;
					}
				}
			}
			Uri uri = Uri.parse(mUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (IMMediaTools.hasIntentHandler(context, intent)) {
				context.startActivity(intent);
			}
		}
		
		/**
		 * Left empty so the link keeps the paint's default look.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
		}
		
	}
	
	private void taobaoItemUrlCheck(TextView tv,boolean securityFlag,boolean bSelf,YWMessage message){
		CharSequence text = tv.getText();
		if(text instanceof Spannable){
			int end = text.length();
			SpannableStringBuilder spanStr= new SpannableStringBuilder(tv.getText());
			URLSpan[] urls = spanStr.getSpans(0, end, URLSpan.class);
			if(urls.length == 0){
				return;
			}
			for(URLSpan url : urls){
				String itemUrl = url.getURL();
				// Only http or https links get the click span, but every non-empty URL goes
				// through the image lookup.
				if(itemUrl.contains("http:") || itemUrl.contains("https:")){
					int endPos = spanStr.getSpanEnd(url);
					int startPos = spanStr.getSpanStart(url);
					if(endPos != -1 && startPos != -1){
						MyClickSpan clickSpan = new MyClickSpan(itemUrl, securityFlag, message);
						spanStr.setSpan(clickSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
				
				if(!(TextUtils.isEmpty(itemUrl))){
					Bitmap btmap = bitmapCache.get(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
					if(btmap == null){
						// Images not yet cached are collected in mTaobaoItems, and the span stays
						// text for now.
						mTaobaoItems.add(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
					}else{
						ImageSpan imageSpan = new ImageSpan(context, btmap);
						int startPosition = spanStr.getSpanStart(url);
						if(startPosition != -1 && startPosition != 0){
							// Newlines go around the image unless the span already touches the
							// text edge. Span positions are read again after each insert because
							// the insert moves them.
							spanStr.insert(startPosition, "\n");
						}
						int endPosition = spanStr.getSpanEnd(url);
						if(endPosition != -1 && endPosition != spanStr.length()){
							spanStr.insert(endPosition, "\n");
						}
						int finalStartPos = spanStr.getSpanStart(url);
						int finalEndPos = spanStr.getSpanEnd(url);
						if(finalStartPos != -1 && finalEndPos != -1){
					 		spanStr.setSpan(imageSpan, finalStartPos, finalEndPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 	}
					}
				}
				
			}
			tv.setText(spanStr);
		}
	}
	
	private void showTBItemUrl(TextView tv,boolean securityFlag,boolean bSelf,String itemUrl,YWMessage message){
		SpannableStringBuilder spanStr= new SpannableStringBuilder(tv.getText());
		if(itemUrl.contains("http:") || itemUrl.contains("https:")){
			MyClickSpan clickSpan = new MyClickSpan(itemUrl, securityFlag, message);
			// Assumes the text view shows the URL itself from offset 0, since the span length is
			// taken from the URL.
			spanStr.setSpan(clickSpan, 0, itemUrl.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if(!(TextUtils.isEmpty(itemUrl))){
			Bitmap btmap = bitmapCache.get(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
			if(btmap == null){
				mTaobaoItems.add(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
			}else{
				ImageSpan imageSpan = new ImageSpan(context, btmap);
			
		 		spanStr.setSpan(imageSpan, 0, itemUrl.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		 	
			}
			tv.setText(spanStr);
		}
	}
	private synchronized boolean isPlaySynth() {
		return isPlaySynth;
	}

	private class SimpleViewHolder {
		private RelativeLayout leftView;
		private RelativeLayout rightView;
		private FixedViewFlipper rightViewFlipper;
		private FixedViewFlipper leftViewFlipper;
		private WXNetworkImageView rightHead;
		private WXNetworkImageView leftHead;
		private View rightGifView;
		private View leftGifView;
		private View rightCustomMessage;
		private View leftCustomMessage;
		private View centerCustomMessage;
		
		private TextView rightTime, sysmsgText;
		private View rightImageProgress;
		private View rightAudioLayout, leftAudioLayout;
		private View leftAudiounread;

		private TextView firstNewMsgNotify;
		private View sendState;
		private View receiveState;
		private TextView unReadCount;
		private TextView rightText, leftText;
		private TextView leftName;
		private TextView leftTime, time;
		private ImageView rightAudioNotPlaying;
		private ImageView leftAudioNotPlaying;

		private View downLoadImageProgress;

		private ProgressBar downLoadAudioProgerss;
		private ImageView downLoadAudioFail;

		private ProgressBar downLoadRightAudioProgerss;
		private ImageView downLoadRightAudioFail;

		private View sysmsgLayout;
		private View sendStateProgress;
		private ImageView line;
		private TextView centerCustomMsgUnreadCount;
		private View rightVideoUploadProgress;
		private View rightVideoUploadInitProgress;
		private View rightVideoPlayBtn;
		private View rightVideoSizeLayout;
		private View rightVideoSize;
		
		private View leftVideoDownloadProgress;
		private View leftVideoSizeLayout;
		private View leftVideoSize;
		private View leftVideoPlayBtn;
		
		private CircularProgressDrawable mProgressDrawable;
	}

	private int currentAudioPosition;
	
	private MediaPlayer completePlayer;
	private ChattingPlayer player;
	private ListView listView;
	private YWConversation mConversation;
	private IMBitmapCache bitmapCache;
	private IMSmilyCache smilyManager;
	private NormalChattingDetailPresenter mPresenter;
	private WebviewManager mWebviewMgr;
	// 临时存放发送消息已读的消息集合
	private HashSet<YWMessage> msgSetReallyReaded = new HashSet<YWMessage>();
	// 第一条未读消息，在其上方显示新消息提示
	private YWMessage unreadFirstMsg;

	private void showMsgTime(int position, TextView firstNewMsgNotify, TextView time, ImageView line) {
		YWMessage msg = list.get(position);
		String timeString = null;
		String customTimeString = null;
		int unreadMsgCount = 0;
		if (mfragment instanceof ChattingFragment) {
			unreadMsgCount = ((ChattingFragment) mfragment).getUnreadMsgCount();
		}
		// The first unread message sits at index size minus unread count. Example: 30 messages
		// with 5 unread gives index 25. The count is then reset to 0 so the marker is set only
		// once.
		if (list.size() - unreadMsgCount == position) {
			if (list.size() > 0) {
				firstNewMsgNotify.setVisibility(View.VISIBLE);
				((ChattingFragment) mfragment).setUnreadMsgCount(0);
				unreadFirstMsg = list.get(position);
			}
		} else {
			timeString = ((Message) msg).getMessageTimeVisable();
			if (!TextUtils.isEmpty(timeString)) {
				customTimeString = mfragment.getCustomTimeString(mfragment, mConversation, timeString);
			}
			// A null custom string hides the time. An empty one keeps the default text.
			if (!TextUtils.isEmpty(timeString) && customTimeString != null) {
				if (!TextUtils.isEmpty(customTimeString)) {
					timeString = customTimeString;
				}
				line.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				time.setText(timeString);
				// The first row gets an extra top margin of 20 scaled pixels.
				if (position == 0) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(time.getLayoutParams());
					layoutParams.topMargin = (int) (scale * 20.0F);
					layoutParams.bottomMargin = (int) (scale * 20.0F);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					time.setLayoutParams(layoutParams);
				} else {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(time.getLayoutParams());
					layoutParams.topMargin = 0;
					layoutParams.bottomMargin = (int) (scale * 20.0F);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					time.setLayoutParams(layoutParams);
				}
			} else {
				time.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
				// At position 0 the time stays INVISIBLE with zero height, so its bottom margin
				// still spaces the first row.
				if (position == 0) {
					time.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(time.getLayoutParams());
					layoutParams.height = 0;
					layoutParams.bottomMargin = (int) (scale * 20.0F);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					time.setLayoutParams(layoutParams);
				}
			}
		}
		// The new-message notice stays on unreadFirstMsg after the count is cleared, and the time
		// is laid out below it.
		if (list.get(position).equals(unreadFirstMsg)) {
			firstNewMsgNotify.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(time.getLayoutParams());
			RelativeLayout.LayoutParams firstNewMsgNotifyParams = new RelativeLayout.LayoutParams(firstNewMsgNotify.getLayoutParams());
			firstNewMsgNotifyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			timeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			timeString = ((Message) msg).getMessageTimeVisable();
			if (!TextUtils.isEmpty(timeString)) {
				time.setVisibility(View.VISIBLE);
				time.setText(timeString);
				timeLayoutParams.addRule(RelativeLayout.BELOW, firstNewMsgNotify.getId());
				timeLayoutParams.topMargin = (int) (scale * 10.0F);
				timeLayoutParams.bottomMargin = (int) (scale * 20.0F);
				if (position == 0) {
					firstNewMsgNotifyParams.topMargin = (int) (scale * 20.0F);
				}
				time.setLayoutParams(timeLayoutParams);
				firstNewMsgNotify.setLayoutParams(firstNewMsgNotifyParams);
			} else {
				time.setVisibility(View.INVISIBLE);
				timeLayoutParams.addRule(RelativeLayout.BELOW, firstNewMsgNotify.getId());
				timeLayoutParams.height = 0;
				firstNewMsgNotifyParams.bottomMargin = (int) (scale * 20.0F);
				if (position == 0) {
					firstNewMsgNotifyParams.topMargin = (int) (scale * 20.0F);
				}
				time.setLayoutParams(timeLayoutParams);
				firstNewMsgNotify.setLayoutParams(firstNewMsgNotifyParams);
			}
		} else {
			firstNewMsgNotify.setVisibility(View.GONE);
		}
		// The divider line ends up hidden in every branch.
		line.setVisibility(View.GONE);
	}
	
	public void playAudio(final YWMessage msg, final View view,
			final int position) {
		// Tapping the message that is already playing acts as a toggle and only stops it.
		if (mCurrentPlayingMsg == msg && player.isPlaying()) {
			stopAudio();
			return;
		}
		
		// The previous playback is stopped before mCurrentPlayingMsg changes, so stopAudio clears
		// the old message and refreshes its row.
		stopAudio();
		mCurrentPlayingMsg = msg;
		YWAudioMessageBody audioMessageBody = (YWAudioMessageBody) msg.getMessageBody();
		String authorID = msg.getAuthorUserId();
		
		// This is decided before the read state is changed below; checking afterwards would always
		// see it as read and turn off continuous play.
		if ((audioMessageBody.getHasRead() != YWMessageType.ReadState.read && authorID != null && !TextUtils
				.equals(authorID, selfId))) {
			needContinuePlayAudio = true;
		} else {
			needContinuePlayAudio = false;
		}
		if ((audioMessageBody.getHasRead() != YWMessageType.ReadState.read)) {
			audioMessageBody.setHasRead(YWMessageType.ReadState.read);
			mConversation.getMessageLoader().updateMessageTODB(msg);
			
			View audioUnreadView = view
					.findViewById(R.id.audio_unread);
			// The unread marker may still be an uninflated ViewStub, so it is inflated before it
			// can be hidden.
			if (audioUnreadView instanceof ViewStub) {
				audioUnreadView = ((ViewStub) audioUnreadView).inflate();
			}
			if (audioUnreadView != null) {
				audioUnreadView.setVisibility(View.GONE);
			}
		}
		
		currentAudioPosition = position;

		String bodyContent = msg.getMessageBody().getContent();
		// Content that is not already a local path is treated as a remote address and mapped to
		// its MD5-named file in the storage directory. An empty content is passed on unchanged.
		if (!(TextUtils.isEmpty(bodyContent)) && !bodyContent.startsWith(StorageConstant.getFilePath())) {
			String localFileName = WXUtil.getMD5FileName(bodyContent);
			bodyContent = StorageConstant.getFilePath() + File.separator + localFileName;	
		}
		
		boolean bEarMode = IMPrefsTools.getBooleanPrefs(context,
				"earpiece_mode");
		int AudioStreamType = bEarMode ? ChattingPlayer.EAR_MODE_AUDIO_STREAM_TYPE : ChattingPlayer.UNKNOWN_AUDIO_STREAM_TYPE;
		player.setAudioStreamType( AudioStreamType );
		// Set to false while playing and back to true in onCompletion.
		setPlaySynth(false);
		player.setInCallMode(context, mfragment.useInCallMode(mfragment, msg));
		player.play(bodyContent);
		
		// Only adds the message to the read set when read flags are supported, its read status is
		// 0 and it came from someone else.
		setReadllyReaded(msg);
		
		handleAudioView(msg, view);
	}
	
	public void setReadllyReaded(YWMessage msg){
		if(isSupportShowReadFlag() && msg.getMsgReadStatus() == 0  && !TextUtils.equals(msg.getAuthorUserId(), selfId)){
			msgSetReallyReaded.add(msg);
			doMsgReallyReadedJob();
		}
	}
	
	private void handleAudioView(YWMessage msg, View view) {
		if (msg == null || view == null) {
			return;
		}
		
		ViewFlipper tempViewFlipper;
		ImageView tempImageView;
		if (TextUtils.equals(msg.getAuthorUserId(), selfId)) {
			tempViewFlipper = (ViewFlipper) view.findViewById(R.id.right_audio);
			tempImageView = (ImageView) view.findViewById(R.id.right_audio_notplaying);
		} else {
			tempViewFlipper = (ViewFlipper) view.findViewById(R.id.left_audio);
			tempImageView = (ImageView) view.findViewById(R.id.left_audio_notplaying);
		}
		
		handleAudioView(msg, tempViewFlipper, tempImageView);
	}
	
	private void handleAudioView(YWMessage msg, ViewFlipper viewFlipper, ImageView imageView) {
		if (msg == null || viewFlipper == null || imageView == null) {
			return;
		}
		
		// Row state depends only on whether this message is mCurrentPlayingMsg, so rebinding a
		// recycled row shows the right icon.
		boolean isPlaying = msg.equals(mCurrentPlayingMsg);
		if (isPlaying) {
			viewFlipper.setVisibility(View.VISIBLE);
			viewFlipper.setDisplayedChild(0);
			viewFlipper.startFlipping();
			imageView.setVisibility(View.GONE);
		} else {
			// Resets to the first frame before stopping, so the next start does not begin
			// mid-animation.
			viewFlipper.setDisplayedChild(0);
			viewFlipper.stopFlipping();
			viewFlipper.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 检查已下载的语音文件是否仍在本地，不在则重新下载
	 * @param message 当前消息
	 */
	private void checkAndInitAudioFile(YWMessage message){
		if (message == null || !(message.getMessageBody() instanceof YWAudioMessageBody)) {
			return;
		}
		
		YWAudioMessageBody msgBody = (YWAudioMessageBody) message
				.getMessageBody();
		// Only audio whose download finished is checked; other states are handled by the download
		// path.
		if (msgBody.getDownloadState() != YWMessageType.DownloadState.success) {
			return;
		}

		// From Android M on, the local file is not checked at all without storage write
		// permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = mfragment.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		String bodyContent = message.getMessageBody().getContent();

		if (TextUtils.isEmpty(bodyContent) || bodyContent.startsWith(StorageConstant.getFilePath())) {
			return;
		} else {
			String localFileName = WXUtil.getMD5FileName(bodyContent);
			bodyContent = StorageConstant.getFilePath() + File.separator + localFileName;	
		}
		
		File file = new File(bodyContent);
		// A missing local file resets the download state to init and starts a new load, unless one
		// for the same URL is already running.
		if (!file.exists()) {//本地不存在语音文件，则需要从server下载
			msgBody = (YWAudioMessageBody) message.getMessageBody();
			msgBody.setHasDownload(YWMessageType.DownloadState.init);
			
			String url = message.getMessageBody().getContent();
			if (!AsyncLoadFileTask.isPathInLoading(url)) {
				new AsyncLoadFileTask(this, (Message) message)
	              .execute(url);
			}
			
		}
	}

	public void stopAudio() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			}
		}
		
		if (mAudioViewManager != null) {
			mAudioViewManager.stopAudio();
		}

		// Notifies only when a message was actually playing, to avoid needless redraws.
		if (mCurrentPlayingMsg != null) {
			mCurrentPlayingMsg = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// stopAudio runs before PlayNextNewAudio, so the finished row is cleared before the next
		// one starts.
		setPlaySynth(true);
		stopAudio();

		if (PlayNextNewAudio()) {
			return;
		}

		// 没有可续播的语音时，播放完成提示音
		if (completePlayer == null) {
			// Creation of the completion sound may throw. On failure the field stays null and
			// creation is tried again on the next completion.
			try {
				if (context != null) {
					completePlayer = MediaPlayer.create(context,
							R.raw.aliwx_play_completed);
				}
			} catch (Throwable e) {
				completePlayer = null;
			}
		}
		if (completePlayer != null) {
			completePlayer.setLooping(false);
			completePlayer.start();
		}
	}

	public void recycle() {
		if (player != null) {
			player.recycle();
		}

		if (smilyManager != null) {
			smilyManager.recycle();
		}

		// Unregisters picProgressReceiver through the local broadcast manager; recycle needs a
		// non-null context.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				picProgressReceiver);
		
		if(mWebviewMgr != null){
			mWebviewMgr.clearWebViewCache();
		}
	}

	public boolean isPlaying() {
		return (player != null) ? player.isPlaying() : false;
	}

	// 自动播放下一条未读语音，返回是否开始播放
	private boolean PlayNextNewAudio() {
		// needContinuePlayAudio is true only when the last audio started by playAudio was unread
		// and not sent by the current user.
		if (!needContinuePlayAudio) {
			return false;
		}
		
		int size = getCount();
		// Scans forward only from the message that just finished; earlier unread audio is never
		// picked up.
		for (int i = currentAudioPosition + 1; i < size; i++) {
			YWMessage msg = list.get(i);
			String authorID = msg.getAuthorUserId();
			
			// 2: 语音消息
			if (msg.getSubType() == 2
					&& authorID != null
					&& !TextUtils.equals(authorID, selfId)
					&& ((YWAudioMessageBody) msg.getMessageBody()).getHasRead() != YWMessageType.ReadState.read) {
				// Unread audio that has not finished downloading is skipped instead of ending the
				// scan, so later downloaded messages can still play.
				if (((YWFileMessageBody) msg.getMessageBody())
						.getDownloadState() != YWMessageType.DownloadState.success) {

					continue;
				}

				// List rows are offset by header views, so adapter index i maps to list position i
				// plus the header count.
				int position = i + listView.getHeaderViewsCount();
				
				// Scrolls only when the next unread audio sits past the third-from-last visible
				// row. Example: first visible 10, maxVisibleItemCount 8, so positions above 15 are
				// scrolled into view first.
				if(position > listView.getFirstVisiblePosition() + maxVisibleItemCount - 3){
					listView.setSelection(position);
				}
				
				// getChildAt takes an index relative to the first visible row, not an adapter
				// position, and returns null when the row is off screen.
				View view = listView.getChildAt((position - listView
						.getFirstVisiblePosition()));
				if (view != null) {
					this.playAudio(msg, view, i);
				} else {
					needAudioAnimation = true;
					currentAudioPosition = i;

					setPlaySynth(false);
					player.setInCallMode(context, mfragment.useInCallMode(mfragment, msg));
					// 注意这里不能使用 this.playAudio， 因为该listView此时不显示语音消息
					player.play(msg.getMessageBody().getContent());
				}
				return true;
			}

		}
		return false;
	}

}
