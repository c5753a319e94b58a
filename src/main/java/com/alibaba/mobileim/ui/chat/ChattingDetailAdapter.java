/*
 * Binds a list of chat messages to ListView rows, choosing for each message between a built-in
 * bubble layout, three template view managers and an optional custom-message handler. getView
 * picks a view type, creates or reuses a row, and binds it. Binding the built-in layout queues
 * audio or gif files and item images that are not yet available, and loadAsyncTask later hands
 * them to background tasks. Image download and upload progress arrives through local broadcasts
 * registered in the constructor and is matched to the ProgressWheel recorded for each URL. Audio
 * runs through one shared ChattingPlayer, whose completion callback can chain into the next unread
 * incoming clip; recycle releases the player, the receiver and the Volley queue.
 */
package com.alibaba.mobileim.ui.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alibaba.android.volley.RequestQueue;
import com.alibaba.android.volley.toolbox.ImageLoader;
import com.alibaba.android.volley.toolbox.Volley;
import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactProfileCallback;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.ProgressWheel;
import com.alibaba.mobileim.fundamental.widget.WXNetworkImageView;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.ui.thridapp.UITransGate;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.ui.chat.task.AsyncLoadMessageTaobaoItemTask;
import com.alibaba.mobileim.ui.chat.task.AsyncLoadMessageTask;
import com.alibaba.mobileim.kit.common.ChattingPlayer;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.kit.template.AutoReplyViewManager;
import com.alibaba.mobileim.kit.template.FlexGridViewManager;
import com.alibaba.mobileim.kit.template.WebviewManager;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMConstants;
import com.alibaba.mobileim.utility.IMMediaTools;
import com.alibaba.mobileim.utility.ResourceLoader;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMThumbnailUtils;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.mobileim.utility.WxImageCache;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * 聊天详细信息适配器
 * 
 */
public class ChattingDetailAdapter extends AsyncBaseAdapter implements MediaPlayer.OnCompletionListener{
	private static final String TAG = ChattingDetailAdapter.class.getSimpleName();
	/**
	 * Base number of view types reported to the ListView; getViewTypeCount adds the custom
	 * handler's own count on top, so the total also covers any type that handler returns from
	 * getItemViewType.
	 */
	public static final int VIEW_TYPE_COUNT = 10;
	private static final int ViewType_Simple = 0;
	private static final int ViewType_html = 1;
	private static final int ViewType_url = 2;
	private static final int ViewType_Template_FlexGrid = 3;
	private static final int ViewType_Template_CloudAutoReply = 4;
	/**
	 * Message list shared by reference with the three template managers and the custom handler, so
	 * all of them index the same positions as this adapter.
	 */
	private List<YWMessage> list;
	/**
	 * Login user id; a message whose author equals it is drawn on the right side, and every other
	 * author on the left.
	 */
	private String selfId;
	private Activity context;
	private LayoutInflater inflater;
	private View.OnClickListener headClickListener;
	private View.OnTouchListener touchListener;
	private View.OnClickListener reSendmsgClickListener;
	private View.OnClickListener msgRegetClickListener;
	private BitmapCache bitmapCache;
	private IMSmilyCache smilyManager;
	private View.OnClickListener contentClickListener;
	private View.OnLongClickListener contentLongClickListener;
	private ListView listView;
	private ChattingPlayer player;
	private ViewFlipper currentViewFlipper;
	private ImageView currentImageView;
	/**
	 * Number of rows visible at once, set through setMaxVisibleItemCount; refreshFile,
	 * refreshTaobaoItem, the avatar helper and the auto-play scroll threshold in PlayNextNewAudio
	 * all read it.
	 */
	private int maxVisibleItemCount;
	private ContactHeadLoadHelper mHelper;
	/**
	 * Display density, used to turn dp values into pixels; for example 30 dp becomes 60 px when
	 * density is 2.
	 */
	private float scale;
	private Bitmap defaultPhoto;
	/**
	 * The initial 80 is overwritten in the constructor by ImageMsgPacker's default gif size; used
	 * for gif views and for images bound without a usable size.
	 */
	private int gifWIDTH = 80;
	private int gifHEIGHT = 80;
	private RequestQueue mQueue;
	private WxImageCache wxImageCache;
	private ImageLoader imageLoader;
	/**
	 * Item-image keys, built by IMUtil.getSpecialItemUrl, whose bitmap was missing from
	 * bitmapCache during a bind; refreshTaobaoItem drains them. LinkedHashSet keeps insertion
	 * order and ignores a repeated key.
	 */
	private Set<String> mTaobaoItems;
	/**
	 * Audio and gif messages found not yet downloaded while binding; refreshFile starts one load
	 * task per entry and then clears the set.
	 */
	private Set<YWMessage> fileSet;
	/**
	 * Maps a message content URL to the ProgressWheel last bound for it; picProgressReceiver
	 * re-checks the wheel's tagged message because the same wheel may since have been rebound to
	 * another message.
	 */
	private Map<String, ProgressWheel> imageProgressMap = new HashMap<String, ProgressWheel>();
	private NormalChattingDetailPresenter mPresenter;
	/**
	 * Set when auto-play starts a clip whose row is off screen; the next bind of row
	 * currentAudioPosition consumes it and starts the flipping animation there.
	 */
	private boolean needAudioAnimation = false;
	/**
	 * List index, without ListView header rows, of the clip most recently started;
	 * PlayNextNewAudio scans forward from it.
	 */
	private int currentAudioPosition;
	/**
	 * True only when the last tapped clip was unread and from another user; PlayNextNewAudio
	 * returns at once when it is false.
	 */
	private boolean needContinuePlayAudio = false;
	/**
	 * Player for the completion sound, created on first need in onCompletion and reused
	 * afterwards.
	 */
	private MediaPlayer completePlayer;
	/**
	 * False while a clip started by this adapter is playing, so onCompletion knows to play the
	 * completion sound; set back to true after every completion.
	 */
	private boolean isPlaySynth = true;
	private YWConversation mConversation;
	private ChattingCustomMsgHandler chattingCustomMsgHandler;
	private ChattingBubbleStyleHandler chattingBubbleStyleHandler;
	private ChattingMsgUrlHandler chattingMsgUrlHandler;
    /**
     * Gets the first chance to handle link clicks in MyClickSpan.onClick.
     */
    private AspectChattingFragment mfragment;
    
    private WebviewManager mWebviewMgr;
    private FlexGridViewManager mFlexGridManager;
    private AutoReplyViewManager mAutoReplyViewMgr;
	/**
	 * Builds the template managers, reads the optional handlers from ChattingHandlerManager (each
	 * may be null and is checked before use), prepares image loading and registers
	 * picProgressReceiver, which stays registered until recycle is called.
	 */
	public ChattingDetailAdapter(AspectChattingFragment fragment, Activity context, List<YWMessage> list, ListView listView,
			View.OnClickListener headClickListener, View.OnTouchListener touchListener,
			View.OnClickListener reSendmsgClickListener, View.OnClickListener msgRegetClickListener,
			View.OnClickListener contentClick, View.OnLongClickListener contentLongClickListener, NormalChattingDetailPresenter presenter,
			String callerPackage, YWConversation conversation) {
		mfragment = fragment;
		mWebviewMgr = new WebviewManager(fragment, context, list, contentLongClickListener, headClickListener, reSendmsgClickListener);
		mAutoReplyViewMgr = new AutoReplyViewManager(context, list, contentLongClickListener, headClickListener, reSendmsgClickListener, presenter);
		mFlexGridManager = new FlexGridViewManager(context, list, contentLongClickListener, headClickListener, reSendmsgClickListener);
		chattingCustomMsgHandler = ChattingHandlerManager.getInstance().getChattingCustomMsgHandler();
		chattingBubbleStyleHandler = ChattingHandlerManager.getInstance().getChattingBubbleStyleHandler();
        chattingMsgUrlHandler = ChattingHandlerManager.getInstance().getChattingMsgUrlHandler();
		this.list = list;
		this.context = context;
		this.mConversation = conversation;
		scale = context.getResources().getDisplayMetrics().density;

		this.listView = listView;
		this.headClickListener = headClickListener;
		this.touchListener = touchListener;
		selfId = WXAPI.getInstance().getLoginUserId();
		smilyManager = IMSmilyCache.getInstance();
		contentClickListener = contentClick;
		this.contentLongClickListener = contentLongClickListener;
		this.reSendmsgClickListener = reSendmsgClickListener;
		this.msgRegetClickListener = msgRegetClickListener;
		// init runs after the handler fields are assigned because it checks
		// chattingCustomMsgHandler before initialising it.
		init(presenter);
		ImageMsgPacker imageMsgPacker = new ImageMsgPacker(YWChannel.getApplication());
		// Default gif dimensions come from ImageMsgPacker and replace the initial field values
		// before any row is bound.
		gifWIDTH = imageMsgPacker.getDefaultGifWidth();
		gifHEIGHT = imageMsgPacker.getDefaultGifHeight();
		// Each adapter owns its own Volley queue; the ImageLoader reads from and fills
		// wxImageCache, the same cache setBitmapToImageView checks first.
		mQueue = Volley.newRequestQueue(YWChannel.getApplication());
		wxImageCache = WxImageCache.findOrCreateCache(context, IMConstants.rootPath);
		imageLoader = new ImageLoader(mQueue, wxImageCache);
		// A zero batch delay makes ImageLoader deliver each finished image at once instead of
		// grouping responses together.
		imageLoader.setBatchedResponseDelay(0);
		
		// Loads avatars for the head views; loadAsyncTask hands it maxVisibleItemCount before each
		// load pass.
		mHelper = new ContactHeadLoadHelper(this.context , this);
        // Download broadcasts (contentLength, currentCount, result) carry the URL in "url"; upload
        // broadcasts (progress, upload.result) carry "upload_url" plus the message id.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alibaba.mobileim.contentLength");
        filter.addAction("com.alibaba.mobileim.currentCount");
        filter.addAction("com.alibaba.mobileim.result");
        filter.addAction("com.alibaba.mobileim.upload.result");
        filter.addAction("com.alibaba.mobileim.progress");
        LocalBroadcastManager.getInstance(context).registerReceiver(picProgressReceiver, filter);
	}

	private void init(NormalChattingDetailPresenter presenter) {
		this.mPresenter = presenter;
		if (null != chattingCustomMsgHandler) {
			ChattingHandlerManager.getInstance().getChattingCustomMsgHandler().init(context, list, contentLongClickListener, headClickListener);
		}
		// Cache of item images looked up by taobaoItemUrlCheck and filled by
		// AsyncLoadMessageTaobaoItemTask.
		this.bitmapCache = BitmapCache.getInstance(2);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileSet = new LinkedHashSet<YWMessage>();
		player = new ChattingPlayer();
		// Completion of any clip played through this player ends in onCompletion.
		player.setOnCompletionListener(this);
		mTaobaoItems = new LinkedHashSet<String>();
		// Without mounted external storage the adapter still works; the user only gets a short
		// toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(context, ResourceLoader.getIdByName(context, "string", "aliwx_insert_sdcard"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Drains the queues filled by the most recent binds: item images first, then file downloads,
	 * then avatars through mHelper. getView only queues work, so rows bound before this call keep
	 * their spinners or placeholders until the started tasks finish.
	 */
	@Override
	public void loadAsyncTask() {
		refreshTaobaoItem();
		refreshFile();
		mHelper.setMaxVisible(maxVisibleItemCount);
		mHelper.loadAyncHead();
	}

	/**
	 * Passes the queue and maxVisibleItemCount to IMUtil.removeLinkedHashSet before starting
	 * tasks, then starts one AsyncLoadMessageTask per message that has content and is not already
	 * loading. A RejectedExecutionException is logged and that message skipped; the set is cleared
	 * either way, so a skipped message is queued again only when its row is bound again.
	 */
	private void refreshFile() {
		if (fileSet.size() > 0) {
			IMUtil.removeLinkedHashSet(fileSet, maxVisibleItemCount);
			for (YWMessage msg : fileSet) {
				if (msg == null || TextUtils.isEmpty(msg.getMessageBody().getContent())) {
					continue;
				}
				if (AsyncLoadMessageTask.isMessageInLoading(msg)) {
					continue;
				}
				try {
					new AsyncLoadMessageTask(this).execute(msg);
				} catch (RejectedExecutionException e) {
					WxLog.w(TAG, e);
				}
			}
			fileSet.clear();
		}
	}

	/**
	 * Same pattern as refreshFile for item-image keys: entries that are empty or already loading
	 * are skipped, each other one starts an AsyncLoadMessageTaobaoItemTask, and the set is always
	 * cleared at the end.
	 */
	private void refreshTaobaoItem() {
		if (mTaobaoItems.size() > 0) {
			IMUtil.removeLinkedHashSet(mTaobaoItems, maxVisibleItemCount);
			for (String msg : mTaobaoItems) {
				if (msg == null || TextUtils.isEmpty(msg)) {
					continue;
				}
				if (AsyncLoadMessageTaobaoItemTask.isPathInLoading(msg)) {
					continue;
				}
				try {
					new AsyncLoadMessageTaobaoItemTask(bitmapCache, this, context).execute(msg);
				} catch (RejectedExecutionException e) {
					WxLog.w(TAG, e);
				}
			}
			mTaobaoItems.clear();
		}
	}

	/**
	 * Binds one built-in row to a message after handleSimpleView has hidden its parts. It tags the
	 * clickable views with the message or position so the shared listeners can find their item,
	 * fills the side chosen by self, then shows content by message subtype.
	 */
	private void setVisibility(SimpleViewHolder simpleViewHolder, YWMessage message, boolean self, int position) {
		simpleViewHolder.receiveState.setTag(message);
		simpleViewHolder.rightView.setTag(position);
		simpleViewHolder.sendState.setTag(message);
		simpleViewHolder.leftView.setTag(position);
		// 需要一直能点击操作的一些view，在显示和隐藏的时候不要去设置visibility，防止views被复用的情况下，无法点击
		simpleViewHolder.rightText.setTag(position);
		simpleViewHolder.leftText.setTag(position);
		// Image and gif views start disabled with playback stopped, since a recycled row may still
		// be animating the previous message's gif; setBitmapToImageView enables the view again.
		simpleViewHolder.rightImageView.setEnable(false);
		simpleViewHolder.leftGifView.setEnable(false);
		simpleViewHolder.leftGifView.stopPlay();
		simpleViewHolder.rightGifView.stopPlay();
		simpleViewHolder.rightGifView.setEnable(false);

		if (message != null) {
			// Subtype 0xffffffff (int -1) or -3 shows only the system text and returns before
			// either bubble is made visible.
			if (message.getSubType() == 0xffffffff || message.getSubType() == -3) {
				simpleViewHolder.sysmsg.setVisibility(View.VISIBLE);
				simpleViewHolder.sysmsg.setText(message.getMessageBody().getContent());
				return;
			}
			simpleViewHolder.receiveState.setTag(message);
			if (self) {
				simpleViewHolder.rightView.setTag(position);
				simpleViewHolder.sendStateProgress.setVisibility(View.GONE);
				simpleViewHolder.sendState.setVisibility(View.GONE);
				// Outgoing messages: init shows the resend control sendState, tagged with the
				// message; sending shows the overlay progress only for subtypes 0 and 2, while
				// image and gif rows drive their own wheels further down.
				if (message.getHasSend() == YWMessageType.SendState.init || message.getHasSend() == YWMessageType.SendState.sending) {// 未发送成功或正在发送
					switch (message.getHasSend()) {
					case init:
						simpleViewHolder.sendState.setVisibility(View.VISIBLE);
						simpleViewHolder.sendState.setTag(message);
						simpleViewHolder.sendStateProgress.setVisibility(View.GONE);
						break;
					case sending:
						int mimeType = message.getSubType();
						if (mimeType == 0 || mimeType == 2)
							simpleViewHolder.sendStateProgress.setVisibility(View.VISIBLE);
						else
							simpleViewHolder.sendStateProgress.setVisibility(View.GONE);
						simpleViewHolder.sendState.setVisibility(View.GONE);
						break;
					}
				} else {
					// 处理文件下载失败
					if ((message.getSubType() == 2 || message.getSubType() == 4 || message.getSubType() == 1)
							&& ((YWFileMessageBody) message.getMessageBody()).getDownloadState() == YWMessageType.DownloadState.fail) {
						// For a sent message of subtype 1, 2 or 4 whose body reports a failed
						// download, sendState is shown again; the cast to YWFileMessageBody relies
						// on these subtypes carrying file bodies.
						simpleViewHolder.sendState.setVisibility(View.VISIBLE);
						simpleViewHolder.sendState.setTag(message);
						simpleViewHolder.sendStateProgress.setVisibility(View.GONE);
					}
				}
				simpleViewHolder.rightView.setVisibility(View.VISIBLE);
				simpleViewHolder.rightHead.setVisibility(View.VISIBLE);
				// The avatar comes through mHelper, and the user id is also stored on the head
				// view under a fixed resource key.
				mHelper.setHeadView(simpleViewHolder.rightHead ,selfId, "", false);
				simpleViewHolder.rightHead.setTag(2131361918, selfId);
				simpleViewHolder.rightImageProgress.setVisibility(View.GONE);
				simpleViewHolder.leftGifView.setVisibility(View.GONE);
				simpleViewHolder.rightGifView.setVisibility(View.GONE);
				// The outgoing image wheel carries the message as its tag; picProgressReceiver
				// compares that message's content with each broadcast URL.
				simpleViewHolder.rightImageProgress.setTag(message);
			} else {
				simpleViewHolder.leftView.setTag(position);
				simpleViewHolder.leftView.setVisibility(View.VISIBLE);
				simpleViewHolder.leftHead.setVisibility(View.VISIBLE);
				simpleViewHolder.sendStateProgress.setVisibility(View.GONE);
				simpleViewHolder.sendState.setVisibility(View.GONE);
				simpleViewHolder.leftGifView.setVisibility(View.GONE);
				String userId = message.getAuthorUserId();
				mHelper.setHeadView(simpleViewHolder.leftHead ,userId, "", false);
				simpleViewHolder.leftHead.setTag(2131361918, userId);
				simpleViewHolder.rightGifView.setVisibility(View.GONE);
				// Incoming counterpart of the tag on rightImageProgress, used by the same URL
				// check in picProgressReceiver.
				simpleViewHolder.downLoadImageProgress.setTag(message);
				
				// Only shop and tribe conversations show an author name. It comes from the app's
				// profile callback, then the SDK contact; when no callback is set or neither
				// yields a name, the child account id derived from the author id is shown.
				if(mConversation != null && 
						(mConversation.getConversationType() == YWConversationType.SHOP
						|| mConversation.getConversationType() == YWConversationType.Tribe)) {
					String authorName = "";
					IYWContactProfileCallback callback = WXAPI.getInstance().getContactProfileCallback();
					if(callback != null) {
						IYWContact contact = callback.onFetchContactInfo(message.getAuthorUserId());
						if(contact == null) {
							contact = WXAPI.getInstance().getWXIMContact(message.getAuthorUserId());
						}
						if(contact != null) {
							authorName = contact.getShowName();
						}
					}
					simpleViewHolder.leftName.setVisibility(View.VISIBLE);
					if(!TextUtils.isEmpty(authorName)) {
						simpleViewHolder.leftName.setText(authorName);
					}else {
						simpleViewHolder.leftName.setText(AccountUtils.getChildAccountId(message.getAuthorUserId()));
					}
				}
			}

			// Subtypes 0, 8, 17 and 66 share the text path; 2 is treated as audio, 1 as an image
			// and 4 as a gif, matching the body casts in each case.
			int mimeType = message.getSubType();
			switch (mimeType) {
			case 0:
			case 8:
			case 17:
			case 66: {
				// A bubble style handler may replace the default text background; a resource id of
				// 0 or less keeps the default drawable.
				if (chattingBubbleStyleHandler != null) {
					if (self && chattingBubbleStyleHandler.getRightTextMsgBackgroundResId() > 0) {
						simpleViewHolder.rightView.setBackgroundResource(chattingBubbleStyleHandler.getRightTextMsgBackgroundResId());
					} else if (chattingBubbleStyleHandler.getLeftTextMsgBackgroundResId() > 0) {
						simpleViewHolder.leftView.setBackgroundResource(chattingBubbleStyleHandler.getLeftTextMsgBackgroundResId());
					}
				}
				showTextSimpleView(simpleViewHolder, message, self, position);
			}
				break;
			case 2:
				YWAudioMessageBody aMessage = (YWAudioMessageBody) message.getMessageBody();
				int time = aMessage.getPlayTime();
				String timeDesc = "" + time + "\"";
				// Bubble width grows with clip length capped at 60 seconds: width = (54 + t * 100
				// / 59) dp, rounded. For t = 10 at density 2 this is (54 + 16.95) * 2 + 0.5,
				// giving 142 px; t = 90 is clamped to 60 and gives 311 px, while the label still
				// reads 90".
				time = (time > 60 ? 60 : time);
				// Height is fixed at 30 dp, e.g. 60 px at density 2.
				int height = (int) (30 * scale + 0.5);
				int width = (int) ((54 + time * 100 / (double) (60 - 1)) * scale + 0.5);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				if (self) {
					simpleViewHolder.rightAudioLayout.setLayoutParams(params);
					simpleViewHolder.rightAudioLayout.setVisibility(View.VISIBLE);
					simpleViewHolder.rightText.setVisibility(View.GONE);
					simpleViewHolder.rightTime.setVisibility(View.VISIBLE);
					simpleViewHolder.rightImageView.setVisibility(View.GONE);
					simpleViewHolder.rightImageProgress.setVisibility(View.GONE);
					simpleViewHolder.rightAudio.setTag(aMessage.getContent());
					simpleViewHolder.rightTime.setText(timeDesc);
					simpleViewHolder.receiveState.setVisibility(View.GONE);
					simpleViewHolder.downLoadRightAudioFail.setVisibility(View.GONE);
					simpleViewHolder.downLoadRightAudioProgerss.setVisibility(View.GONE);
					simpleViewHolder.rightAudioNotPlaying.setVisibility(View.GONE);
					// Download state init means the file is not local yet: the message is queued
					// for refreshFile and a spinner shown; fail shows the fail icon; otherwise the
					// still speaker icon appears unless the player is busy with any clip.
					if (aMessage.getDownloadState() == YWMessageType.DownloadState.init) {
						fileSet.add(message);
						simpleViewHolder.downLoadRightAudioProgerss.setVisibility(View.VISIBLE);
						simpleViewHolder.downLoadRightAudioFail.setVisibility(View.GONE);
					} else if (aMessage.getDownloadState() == YWMessageType.DownloadState.fail) {
						simpleViewHolder.downLoadRightAudioFail.setVisibility(View.VISIBLE);
					} else {
						if (!isPlaying())
							simpleViewHolder.rightAudioNotPlaying.setVisibility(View.VISIBLE);
					}
				} else {
					simpleViewHolder.leftAudioLayout.setLayoutParams(params);
					simpleViewHolder.leftAudioLayout.setVisibility(View.VISIBLE);
					simpleViewHolder.leftTime.setVisibility(View.VISIBLE);
					simpleViewHolder.downLoadAudioProgerss.setVisibility(View.GONE);
					simpleViewHolder.downLoadAudioFail.setVisibility(View.GONE);
					simpleViewHolder.leftText.setVisibility(View.GONE);
					simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
					simpleViewHolder.leftTime.setText(timeDesc);
					// Incoming audio follows the same states, except that a failed download also
					// shows receiveState, whose listener is msgRegetClickListener.
					if (aMessage.getDownloadState() == YWMessageType.DownloadState.init) {
						simpleViewHolder.downLoadAudioProgerss.setVisibility(View.VISIBLE);
						fileSet.add(message);
						simpleViewHolder.receiveState.setVisibility(View.GONE);
					} else if (aMessage.getDownloadState() == YWMessageType.DownloadState.fail) {
						simpleViewHolder.receiveState.setVisibility(View.VISIBLE);
						simpleViewHolder.downLoadAudioFail.setVisibility(View.VISIBLE);
					} else {
						simpleViewHolder.receiveState.setVisibility(View.GONE);
						simpleViewHolder.leftAudioNotPlaying.setVisibility(View.VISIBLE);
						// The unread dot stays until playAudio or the auto-play branch below marks
						// the body read.
						if (aMessage.getHasRead() != YWMessageType.ReadState.read) {
							simpleViewHolder.leftAudiounread.setVisibility(View.VISIBLE);
						}
						// When PlayNextNewAudio started this clip while its row was off screen,
						// the first bind of that position starts the animation here, clears the
						// flag so later binds do not restart it, marks the clip read and writes
						// that to the database.
						if (position == currentAudioPosition && needAudioAnimation) {
							needAudioAnimation = false;
							currentImageView = simpleViewHolder.leftAudioNotPlaying;
							currentViewFlipper = simpleViewHolder.leftViewFlipper;
							currentViewFlipper.setVisibility(View.VISIBLE);
							currentImageView.setVisibility(View.GONE);
							currentViewFlipper.startFlipping();
							simpleViewHolder.leftAudiounread.setVisibility(View.GONE);
							((YWAudioMessageBody) message.getMessageBody()).setHasRead(YWMessageType.ReadState.read);
							mConversation.getMessageLoader().updateMessageTODB(message);
						}
					}
				}
				break;
			case 1:
				if (chattingBubbleStyleHandler != null) {
					if (self && chattingBubbleStyleHandler.getRightImageMsgBackgroundResId() > 0) {
						simpleViewHolder.rightView.setBackgroundResource(chattingBubbleStyleHandler.getRightImageMsgBackgroundResId());
					} else if (chattingBubbleStyleHandler.getLeftImageMsgBackgroundResId() > 0) {
						simpleViewHolder.leftView.setBackgroundResource(chattingBubbleStyleHandler.getLeftImageMsgBackgroundResId());
					}
				}
				if (self) {
					// The original-content URL of the image is kept as the image view's tag.
					simpleViewHolder.rightImageView.setTag(((YWImageMessageBody) message.getMessageBody()).getOriContent());
					if (message.getHasSend() == YWMessageType.SendState.sending)
						simpleViewHolder.rightImageProgress.setVisibility(View.VISIBLE);
					simpleViewHolder.rightImageView.setVisibility(View.VISIBLE);
					simpleViewHolder.rightText.setVisibility(View.GONE);
					simpleViewHolder.rightAudioLayout.setVisibility(View.GONE);
					// Passing reSetImageView true makes setBitmapToImageView size the view from
					// the body's width and height.
					setBitmapToImageView(message, simpleViewHolder.rightImageView, simpleViewHolder.rightImageProgress, simpleViewHolder.sendState,
							true, position, self);
				} else {
					simpleViewHolder.leftGifView.setVisibility(View.GONE);
					simpleViewHolder.leftGifView.setTag(((YWImageMessageBody) message.getMessageBody()).getOriContent());
					simpleViewHolder.leftText.setVisibility(View.GONE);
					simpleViewHolder.leftAudioLayout.setVisibility(View.GONE);
					simpleViewHolder.receiveState.setVisibility(View.GONE);
					simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
					setBitmapToImageView(message, simpleViewHolder.leftGifView, simpleViewHolder.downLoadImageProgress, simpleViewHolder.receiveState,
							true, position, self);
				}
				break;
			// Outgoing gifs pass no layout, which setGifView reads as self; incoming ones pass
			// leftView, which it makes visible.
			case 4:
				if (self) {
					simpleViewHolder.rightText.setVisibility(View.GONE);
					simpleViewHolder.rightImageView.setVisibility(View.GONE);
					simpleViewHolder.rightImageProgress.setVisibility(View.GONE);
					simpleViewHolder.rightAudioLayout.setVisibility(View.GONE);
					simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
					simpleViewHolder.rightImageProgress.setVisibility(View.GONE);
					simpleViewHolder.rightGifView.setVisibility(View.VISIBLE);
					if (message.getHasSend() == YWMessageType.SendState.sending)
						simpleViewHolder.rightImageProgress.setVisibility(View.VISIBLE);
					setGifView(simpleViewHolder.rightGifView, message, null, simpleViewHolder.sendState, position, null);
				} else {
					simpleViewHolder.receiveState.setVisibility(View.GONE);
					simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
					simpleViewHolder.leftText.setVisibility(View.GONE);
					simpleViewHolder.leftAudioLayout.setVisibility(View.GONE);
					simpleViewHolder.leftGifView.setVisibility(View.VISIBLE);
					setGifView(simpleViewHolder.leftGifView, message, simpleViewHolder.downLoadImageProgress, simpleViewHolder.receiveState, position,
							simpleViewHolder.leftView);
				}
				break;
			// Unknown subtypes show a not-supported notice on incoming rows and leave outgoing
			// rows empty.
			default:
				if (self) {
					simpleViewHolder.rightText.setVisibility(View.GONE);
					simpleViewHolder.rightImageView.setVisibility(View.GONE);
					simpleViewHolder.rightImageProgress.setVisibility(View.GONE);
					simpleViewHolder.rightAudioLayout.setVisibility(View.GONE);
					simpleViewHolder.rightText.setTag(position);
				} else {
					simpleViewHolder.leftText.setVisibility(View.VISIBLE);
					simpleViewHolder.leftText.setText(ResourceLoader.getIdByName(context, "string", "aliwx_msg_not_support"));
					simpleViewHolder.leftText.setTag(position);
					simpleViewHolder.leftGifView.setVisibility(View.GONE);
					simpleViewHolder.leftAudioLayout.setVisibility(View.GONE);
					simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
				}
				break;
			}

		}
	}

	/**
	 * Sets the bubble text, using smily spans from IMSmilyCache when available. Subtypes 0x42 and
	 * 0x11 (66 and 17, the same ones getItemViewType offers to the custom handler) show the body
	 * summary instead of the content, even when a smily span was built. taobaoItemUrlCheck then
	 * rewrites links in the text as displayed.
	 */
	private void showTextSimpleView(SimpleViewHolder simpleViewHolder, YWMessage message, boolean self, int position) {
		String content = message.getMessageBody().getContent();
		String customMsg = message.getMessageBody().getSummary();
		// Smily images are sized to the aliwx_smily_column_width dimension, converted to pixels.
		int bound = (int) (context.getResources().getDimension(ResourceLoader.getIdByName(context, "dimen", "aliwx_smily_column_width")));

		if (self) {
			if (smilyManager != null) {

				CharSequence spannableStringBuilder = smilyManager.getSmilySpan(context, content, bound, true);
				if (spannableStringBuilder != null) {
					// 设置自定义消息
					if (message.getSubType() == 0x42 || message.getSubType() == 0x11)
						spannableStringBuilder = customMsg;
					simpleViewHolder.rightText.setText(spannableStringBuilder);
				} else if (message.getSubType() == 0x42 || message.getSubType() == 0x11)
					simpleViewHolder.rightText.setText(customMsg);
				else
					simpleViewHolder.rightText.setText(content);
			} else {
				if (message.getSubType() == 0x42 || message.getSubType() == 0x11)
					simpleViewHolder.rightText.setText(customMsg);
				else
					simpleViewHolder.rightText.setText(content);
			}

			// The outgoing side passes true as the security flag and the incoming side false; the
			// value is stored in each MyClickSpan created for the text.
			taobaoItemUrlCheck(simpleViewHolder.rightText, true, self, message);
			simpleViewHolder.rightText.setTag(position);
			simpleViewHolder.rightText.setVisibility(View.VISIBLE);
			simpleViewHolder.rightImageView.setVisibility(View.GONE);
			simpleViewHolder.rightAudioLayout.setVisibility(View.GONE);
		} else {
			if (smilyManager != null) {

				CharSequence spannableStringBuilder = smilyManager.getSmilySpan(context, content, bound, true);

				if (spannableStringBuilder != null) {
					// 设置自定义消息
					if (message.getSubType() == 0x42 || message.getSubType() == 0x11)
						spannableStringBuilder = customMsg;
					simpleViewHolder.leftText.setText(spannableStringBuilder);
				} else if (message.getSubType() == 0x42 || message.getSubType() == 0x11)
					simpleViewHolder.leftText.setText(customMsg);
				else
					simpleViewHolder.leftText.setText(content);
			} else {
				if (message.getSubType() == 0x42 || message.getSubType() == 0x11)
					simpleViewHolder.leftText.setText(customMsg);
				else
					simpleViewHolder.leftText.setText(content);
			}
			
			boolean securityFlag = false;
			taobaoItemUrlCheck(simpleViewHolder.leftText, securityFlag, self, message);
			simpleViewHolder.leftText.setTag(position);

			simpleViewHolder.leftText.setVisibility(View.VISIBLE);
			simpleViewHolder.leftAudioLayout.setVisibility(View.GONE);
			simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a gif message in movieView. Frames already in IMSmilyCache play at once at the default
	 * gif size. Otherwise a nonzero first-frame resource from getGifFrame is shown as a still
	 * image, and the download state decides whether the message is queued; a zero result hands the
	 * message to setBitmapToImageView without resizing from the body.
	 */
	private void setGifView(final GifView movieView, final YWMessage msg, ProgressWheel progressBar, View receiveState, int position,
			RelativeLayout leftLayout) {

		if (movieView == null || msg == null)
			return;

		boolean self = false;
		if (leftLayout != null) {
			leftLayout.setVisibility(View.VISIBLE);
		} else {
			self = true;
		}

		YWImageMessageBody messageBody = ((YWImageMessageBody) msg.getMessageBody());
		String gifString = messageBody.getOriContent();
		// The view is reset before use because it may still hold another message's frames.
		movieView.reset();
		movieView.setImageUrl(gifString);
		if (!TextUtils.isEmpty(gifString)) {
			List<GifFrame> frames = smilyManager.getGif(gifString);
			if (frames != null) {
				movieView.getLayoutParams().width = gifWIDTH;
				movieView.getLayoutParams().height = gifHEIGHT;
				movieView.setVisibility(View.VISIBLE);
				movieView.setFrames(frames);
				movieView.startPlay();
				// The success state is set on the in-memory body only; it is not written to the
				// database here.
				messageBody.setHasDownload(YWMessageType.DownloadState.success);
			} else {
				movieView.setVisibility(View.VISIBLE);
				int firstFrame = smilyManager.getGifFrame(gifString);
				if (firstFrame == 0) {
					WxLog.d("test1", "GIF setBitmapToImageView" + gifString);
					setBitmapToImageView(msg, movieView, progressBar, receiveState, false, position, self);
				} else {
					movieView.getLayoutParams().width = gifWIDTH;
					movieView.getLayoutParams().height = gifHEIGHT;
					movieView.setImageResource(firstFrame);

					YWMessageType.SendState sendState = msg.getHasSend();
					// Download handling applies only once the message has left the init and
					// sending states, so a message still being sent is never queued for download
					// here.
					if (sendState != YWMessageType.SendState.init && sendState != YWMessageType.SendState.sending) {
						// gif收发的状态
						YWMessageType.DownloadState state = messageBody.getDownloadState();
						// init queues the message and shows its progress; fail hides both
						// indicators; any other state also queues the message, and refreshFile
						// then skips it only when it has no content or is already loading.
						if (state == YWMessageType.DownloadState.init) {
							fileSet.add(msg);
							updateProgressBar(progressBar, messageBody);
							if (receiveState != null) {
								receiveState.setVisibility(View.GONE);
							}
						} else if (state == YWMessageType.DownloadState.fail) {
							if (receiveState != null) {
								receiveState.setVisibility(View.GONE);
								receiveState.setTag(msg);
							}

							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						} else {
							fileSet.add(msg);
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							if (receiveState != null && msg.getHasSend() != YWMessageType.SendState.init) {
								receiveState.setVisibility(View.GONE);
							}
						}
					}
				}

			}
		} else {
			movieView.setImageBitmap(defaultPhoto);
		}
	}

	/**
	 * Shows an image message, from wxImageCache's memory cache when the MD5 of the content is
	 * found there, else through Volley with side-specific placeholder and error drawables. The
	 * progress wheel is recorded under the content URL so broadcasts can reach it. Afterwards the
	 * send and download state set the indicators.
	 */
	private void setBitmapToImageView(YWMessage msg, GifView imageView, ProgressWheel progressBar, View receiveState, boolean reSetImageView,
			int position, boolean self) {
		if (msg == null || imageView == null) {
			return;
		}

		imageView.setEnable(true);
		YWImageMessageBody messageBody = (YWImageMessageBody) msg.getMessageBody();
		String name = msg.getMessageBody().getContent();
		imageView.setImageUrl(name);
		if (progressBar != null) {
			imageProgressMap.put(name, progressBar);
		}

		// 外界可能会设置imageView的大小，xml里写死了的，所以要在这里set一下ip发过来的大小
		if (reSetImageView || (!reSetImageView && messageBody.getWidth() > 0 && messageBody.getHeight() > 0)) {// 图片大小不对时，需要重新setSize
			int width = messageBody.getWidth();
			int height = messageBody.getHeight();
			int[] resizedDimension = IMThumbnailUtils.getResizedDimension(width, height);

			if (resizedDimension[0] > 0 && resizedDimension[1] > 0) {
				imageView.getLayoutParams().width = resizedDimension[0];
				imageView.getLayoutParams().height = resizedDimension[1];
			}
		} else {
			if (!reSetImageView) {
				imageView.getLayoutParams().width = gifWIDTH;
				imageView.getLayoutParams().height = gifHEIGHT;
			}
		}

		imageView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(name)) {
			WxLog.d(TAG, "get bitmapCache" + name);
			String md5Name = WXUtil.getMD5Value(name);
			Bitmap memBitmap = wxImageCache.getBitmapFromMemCache(md5Name);
			if (memBitmap != null) {

				// On the last row a cached bitmap triggers the presenter's scroll call once the
				// image is available.
				if (position == list.size() - 1) {
					mPresenter.scollListToPosition();
				}
				imageView.setImageBitmap(memBitmap);

				// A bitmap in cache shows the image is available, so a body stored as failed is
				// upgraded to success and persisted.
				YWMessageType.DownloadState state = messageBody.getDownloadState();
				if (state == YWMessageType.DownloadState.fail) {
					messageBody.setHasDownload(YWMessageType.DownloadState.success);
					mConversation.getMessageLoader().updateMessageTODB(msg);
					WxLog.d("test1", "DownloadState suc" + name);
				}
			} else {
					try {
						if (self) {
							imageView.setDefaultImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_default_photo_right"));  
                            imageView.setErrorImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_right"));  
						} else {
							imageView.setDefaultImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_default_photo"));  
                            imageView.setErrorImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_left"));  
						}
						imageView.setImageUrl(name, imageLoader);
					} catch (Exception e) {
						e.printStackTrace();
					}

			}

			YWMessageType.DownloadState state = messageBody.getDownloadState();
			YWMessageType.SendState sendState = msg.getHasSend();
			// Only init and sending are pre-send states; for every other state each branch hides
			// receiveState, and the fail branch also tags it with the message.
			if (sendState != YWMessageType.SendState.init && sendState != YWMessageType.SendState.sending) {
				// gif收发的状态
				if (state == YWMessageType.DownloadState.init) {
					if (receiveState != null) {
						receiveState.setVisibility(View.GONE);
					}
				} else if (state == YWMessageType.DownloadState.fail) {
					if (receiveState != null) {
						receiveState.setVisibility(View.GONE);
						receiveState.setTag(msg);
					}
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				} else {
					if (receiveState != null) {
						receiveState.setVisibility(View.GONE);
					}
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			} else if (sendState == YWMessageType.SendState.sending) {
				// While sending, the wheel shows the body's stored progress; picProgressReceiver
				// updates it later from upload broadcasts.
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(messageBody.getDownloadProgress());
				}
			}
		} else {
			// With empty content the view still gets its placeholder and is passed to ImageLoader,
			// and the progress wheel is hidden.
			imageView.setVisibility(View.VISIBLE);
			try {
				if (self) {
					imageView.setDefaultImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_default_photo_right"));  
                    imageView.setErrorImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_right"));  
				} else {
					imageView.setDefaultImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_default_photo"));  
                    imageView.setErrorImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_left"));  
				}
				imageView.setImageUrl(name, imageLoader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
	}

	private void setDefaultImageView(final GifView imageView, final YWMessage msg, boolean self) {
		String name = msg.getMessageBody().getContent();
		imageView.setImageUrl(name);
		if (!TextUtils.isEmpty(name)) {
			WxLog.d(TAG, "get md5 imageview" + name);
			String md5Name = WXUtil.getMD5Value(name);
			Bitmap memBitmap = wxImageCache.getBitmapFromMemCache(md5Name);
			imageView.setVisibility(View.VISIBLE);
			if (memBitmap != null) {
				IMThumbnailUtils.setImageViewSize(memBitmap, imageView);
				imageView.setImageBitmap(memBitmap);
			} else {
				try {
					if (self) {
						imageView.setDefaultImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_default_photo_right"));  
	                    imageView.setErrorImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_right"));  
					} else {
						imageView.setDefaultImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_default_photo"));  
	                    imageView.setErrorImageResId(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_left"));  
					}
					imageView.setImageUrl(name, imageLoader);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (self)
				imageView.setImageResource(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_right"));
			else
				imageView.setImageResource(ResourceLoader.getIdByName(context, "drawable", "aliwx_fail_photo_left"));
		}

	}

	/**
	 * 更新进度条的进度
	 * 
	 * @param msg
	 */
	private final void updateProgressBar(ProgressWheel progressBar, YWFileMessageBody msg) {
		// Shows the wheel only while the body is still in init state and below 100 percent; in any
		// other case the wheel is reset to 0 and hidden, so a recycled wheel does not keep an old
		// value.
		if (null != progressBar && msg.getDownloadProgress() < 100 && msg.getDownloadState() == YWMessageType.DownloadState.init) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(msg.getDownloadProgress());
		} else {
			if (progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		if (list != null)
			return list.size();
		return 0;
	}

	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing.
		if (list != null && list.size() > position)
			return list.get(position);
		return null;
	}

	public long getItemId(int position) {
		// The id is the position itself, so it changes when messages are inserted above.
		return position;
	}

	/**
	 * Sizes are dp scaled by density: at density 2 the bar is 6 px long and 8 px wide, the rim 10
	 * px, the spin speed 6 and the text 28 px.
	 */
	private void initProgressWheel(ProgressWheel progressWheel) {
		progressWheel.setBarColor(context.getResources().getColor(android.R.color.white));
		progressWheel.setBarLength((int) (3 * scale));
		progressWheel.setBarWidth((int) (4 * scale));

		progressWheel.setRimColor(context.getResources().getColor(ResourceLoader.getIdByName(context, "color", "aliwx_rim_color")));
		progressWheel.setRimWidth((int) (5 * scale));
		progressWheel.setSpinSpeed((int) (3 * scale));
		progressWheel.setText("Click\none of the\nbuttons");
		progressWheel.setTextColor(0xff222222);
		progressWheel.setTextSize((int) (14 * scale));
	}

	/**
	 * Inflates the built-in row, stores its views in a SimpleViewHolder kept as the row's tag, and
	 * attaches the shared listeners once; later binds only change tags, content and visibility.
	 * The resend and reget listeners are attached only when they were supplied.
	 */
	private View createSimpleConvertView() {
		View convertView = inflater.inflate(ResourceLoader.getIdByName(context, "layout", "aliwx_chatting_detail_item"), null);
		SimpleViewHolder simpleViewHolder = new SimpleViewHolder();
		simpleViewHolder.leftView = (RelativeLayout) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_content_layout"));
		simpleViewHolder.leftView.setOnClickListener(contentClickListener);
		simpleViewHolder.leftView.setOnLongClickListener(contentLongClickListener);

		simpleViewHolder.leftHead = (WXNetworkImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_head"));
		simpleViewHolder.leftHead.setOnClickListener(headClickListener);
		simpleViewHolder.leftName = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_name"));

		simpleViewHolder.leftText = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_text"));
		simpleViewHolder.leftText.setOnTouchListener(touchListener);
		simpleViewHolder.leftText.setOnLongClickListener(contentLongClickListener);
		simpleViewHolder.leftViewFlipper = (ViewFlipper) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_audio"));
		simpleViewHolder.leftAudioNotPlaying = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_audio_notplaying"));
		
		simpleViewHolder.leftGifView = (GifView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_gif"));
		simpleViewHolder.leftAudiounread = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "audio_unread"));
		simpleViewHolder.sysmsg = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "sysmsg"));

		simpleViewHolder.rightAudioNotPlaying = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_audio_notplaying"));
		simpleViewHolder.rightView = (RelativeLayout) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_content_layout"));
		simpleViewHolder.rightView.setOnClickListener(contentClickListener);
		simpleViewHolder.rightView.setOnLongClickListener(contentLongClickListener);
		simpleViewHolder.rightHead = (WXNetworkImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_head"));
		simpleViewHolder.rightHead.setOnClickListener(headClickListener);

		simpleViewHolder.rightText = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_text"));
		simpleViewHolder.rightText.setOnTouchListener(touchListener);
		simpleViewHolder.rightText.setOnLongClickListener(contentLongClickListener);
		simpleViewHolder.rightImageView = (GifView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_image"));
		simpleViewHolder.rightGifView = (GifView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_gif"));
		simpleViewHolder.rightImageProgress = (ProgressWheel) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_image_progress"));

		// Both image wheels get the same style through initProgressWheel; the outgoing one starts
		// hidden.
		initProgressWheel(simpleViewHolder.rightImageProgress);

		simpleViewHolder.rightImageProgress.setVisibility(View.GONE);

		simpleViewHolder.line = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "line"));
		simpleViewHolder.time = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "show_time"));
		simpleViewHolder.sendState = (View) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "send_state"));

		if (reSendmsgClickListener != null) {
			simpleViewHolder.sendState.setOnClickListener(reSendmsgClickListener);
		}

		simpleViewHolder.receiveState = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "receive_state"));
		if (msgRegetClickListener != null) {
			simpleViewHolder.receiveState.setOnClickListener(msgRegetClickListener);
		}

		simpleViewHolder.leftAudioLayout = (RelativeLayout) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_audio_layout"));
		simpleViewHolder.rightAudioLayout = (RelativeLayout) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_audio_layout"));

		// leftTime is looked up inside leftAudioLayout, while the other views are searched from
		// the whole row.
		simpleViewHolder.leftTime = (TextView) simpleViewHolder.leftAudioLayout.findViewById(ResourceLoader.getIdByName(context, "id", "audio_left_time"));
		simpleViewHolder.rightTime = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "audio_right_time"));
		simpleViewHolder.rightAudio = (ViewFlipper) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_audio"));

		simpleViewHolder.downLoadImageProgress = (ProgressWheel) convertView.findViewById(ResourceLoader.getIdByName(context, "id",
				"download_image_progress"));
		initProgressWheel(simpleViewHolder.downLoadImageProgress);

		simpleViewHolder.downLoadAudioProgerss = (ProgressBar) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "download_audio_progress"));

		simpleViewHolder.downLoadAudioFail = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "download_audio_fail"));

		simpleViewHolder.downLoadRightAudioProgerss = (ProgressBar) convertView.findViewById(ResourceLoader.getIdByName(context, "id",
				"download_right_audio_progress"));

		simpleViewHolder.downLoadRightAudioFail = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "download_right_audio_fail"));

		simpleViewHolder.sendStateProgress = (RelativeLayout) convertView.findViewById(ResourceLoader.getIdByName(context, "id", "send_state_progress"));
		
		simpleViewHolder.leftFrom = (TextView)convertView.findViewById(ResourceLoader.getIdByName(context, "id", "left_from"));
		simpleViewHolder.rightFrom = (TextView)convertView.findViewById(ResourceLoader.getIdByName(context, "id", "right_from"));

		convertView.setTag(simpleViewHolder);
		
		return convertView;
	}

	/**
	 * Subtypes 66 and 17 use the custom handler's view type when one is set. A subtype 65
	 * TemplateMessage maps template ids 20002, 20001, 20014 and 20013 to the html, url, flex grid
	 * and auto-reply types. Everything else, including an unknown template id or an out-of-range
	 * position, is ViewType_Simple.
	 */
	@Override
	public int getItemViewType(int position) {
		if (list != null && position >= 0 && position < list.size()) {
			YWMessage msg = list.get(position);
			if (msg.getSubType() == 66 || msg.getSubType() == 17) {
				if (chattingCustomMsgHandler != null) {
					return ChattingHandlerManager.getInstance().getChattingCustomMsgHandler().getItemViewType(msg);
				}
			}
			
			if(msg.getSubType() == 65 && msg instanceof TemplateMessage) {
				TemplateMessage tmpMsg = (TemplateMessage)msg;
				int tmpid = tmpMsg.getTmpid();
				if(tmpid == 20002) {
					return ViewType_html;
				}else if(tmpid == 20001) {
					return ViewType_url;
				}else if(tmpid == 20014) {
					return ViewType_Template_FlexGrid;
				}else if(tmpid == 20013) {
					return 	ViewType_Template_CloudAutoReply;		
				}
			}
			return ViewType_Simple;
		}
		return ViewType_Simple;
	}

	/**
	 * For example, a custom handler reporting 3 types gives 13.
	 */
	public int getViewTypeCount() {
		int ret = VIEW_TYPE_COUNT;
		if (null != chattingCustomMsgHandler) {
			ret += chattingCustomMsgHandler.getViewTypeCount();
		}
		return ret;
	}

	/**
	 * Creates a row only when convertView is null, using the manager for the type, and lets the
	 * custom handler replace it for its own types; then binds through the same owner. ListView
	 * recycles rows per view type, so a reused convertView matches the type. If a template or
	 * custom bind reports failure, a blank View is returned instead of the row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		boolean loadContentSuccess = true;
		if (convertView == null) {
			switch (type) {
			case ViewType_Simple:
				convertView = createSimpleConvertView();
				break;
			case ViewType_html:
			case ViewType_url:
				convertView = mWebviewMgr.createTemplateConvertView(position);
				break;
			case ViewType_Template_FlexGrid:
				convertView = mFlexGridManager.createConvertView();
				break;
			case ViewType_Template_CloudAutoReply:
				convertView = mAutoReplyViewMgr.createConvertView();
				break;
			default:
				break;
			}
			if (null != chattingCustomMsgHandler && chattingCustomMsgHandler.isCustomViewType(type)) {
				convertView = chattingCustomMsgHandler.createConvertView(type);
			}
		}

		switch (type) {
		case ViewType_Simple:
			handleSimpleView(convertView, position);
			break;
		case ViewType_html:
		case ViewType_url:
			mWebviewMgr.handleView(convertView, position, mHelper);
			break;
		case ViewType_Template_FlexGrid:
			loadContentSuccess = mFlexGridManager.handleView(convertView, position, mHelper);
			break;
		case ViewType_Template_CloudAutoReply:
			loadContentSuccess = mAutoReplyViewMgr.handleAutoReplyView(convertView, position, mHelper);
			break;
		default:
			break;
		}

		if (null != chattingCustomMsgHandler && chattingCustomMsgHandler.isCustomViewType(type)) {
			loadContentSuccess = ChattingHandlerManager.getInstance().getChattingCustomMsgHandler().handleCustomView(convertView, position, mHelper, type);
		}

		if (loadContentSuccess) {
			return convertView;
		} else {	
			return new View(context);
		}
	}

	/* 处理单条简单单聊ui */
	private void handleSimpleView(View convertView, int position) {
		// Returns without binding when the row was not built by createSimpleConvertView.
		if (!(convertView.getTag() instanceof SimpleViewHolder)) {
			return;
		}

		SimpleViewHolder simpleViewHolder = (SimpleViewHolder) convertView.getTag();
		// The default bubble drawables are restored only when either side has no background at
		// all.
		if (simpleViewHolder.leftView.getBackground() == null || simpleViewHolder.rightView.getBackground() == null) {
			simpleViewHolder.leftView.setBackgroundResource(ResourceLoader.getIdByName(context, "drawable", "aliwx_comment_l_bg"));
			simpleViewHolder.rightView.setBackgroundResource(ResourceLoader.getIdByName(context, "drawable", "aliwx_comment_r_bg"));
		}
		// Every optional part is hidden first because the row may be recycled from another
		// message; setVisibility then shows only what this message needs.
		simpleViewHolder.leftView.setVisibility(View.GONE);
		simpleViewHolder.rightView.setVisibility(View.GONE);
		simpleViewHolder.line.setVisibility(View.GONE);
		simpleViewHolder.time.setVisibility(View.GONE);
		simpleViewHolder.sendState.setVisibility(View.GONE);
		simpleViewHolder.leftHead.setVisibility(View.GONE);
		simpleViewHolder.rightHead.setVisibility(View.GONE);
		simpleViewHolder.leftName.setVisibility(View.GONE);
		simpleViewHolder.downLoadAudioProgerss.setVisibility(View.GONE);
		simpleViewHolder.downLoadRightAudioProgerss.setVisibility(View.GONE);
		simpleViewHolder.leftAudiounread.setVisibility(View.GONE);
		simpleViewHolder.leftAudioNotPlaying.setVisibility(View.GONE);
		simpleViewHolder.sysmsg.setVisibility(View.GONE);
		simpleViewHolder.leftViewFlipper.setVisibility(View.GONE);
		simpleViewHolder.downLoadImageProgress.setVisibility(View.GONE);
		simpleViewHolder.receiveState.setVisibility(View.GONE);
		simpleViewHolder.leftFrom.setVisibility(View.GONE);
		simpleViewHolder.rightFrom.setVisibility(View.GONE);
		if (list != null && position < list.size()) {
			YWMessage msg = list.get(position);
			if (msg != null) {
				showMsgTime(position, simpleViewHolder.time, simpleViewHolder.line);
				String userId = ((YWMessage) msg).getAuthorUserId();
				// A message with a null author id gets only its time row; neither bubble is bound.
				if (userId != null)
					if (TextUtils.equals(userId, selfId)) {
						setVisibility(simpleViewHolder, (YWMessage) msg, true, position);
					} else {
						setVisibility(simpleViewHolder, (YWMessage) msg, false, position);
					}
				// The row is given full width and content height each bind.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(param);
				convertView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * 显示消息时间
	 * 
	 * @param position
	 *            ：当前消息的position
	 * @param time
	 *            ：时间textView
	 * @param line
	 *            ：分割线ImageView,已弃用
	 */
	private void showMsgTime(int position, TextView time, ImageView line) {
		// The list item is cast to Message to read its prepared time string; a null or empty
		// string hides the time. The first row gets a 12 dp top margin and every other row 0, with
		// 14 dp below in both cases; the divider line ends hidden in every case.
		YWMessage msg = list.get(position);
		String timeString = null;
		if ((timeString = ((Message) msg).getMessageTimeVisable()) == null || TextUtils.isEmpty(timeString)) {
			time.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
			time.setVisibility(View.VISIBLE);
			time.setText(timeString);

			if (position == 0) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(time.getLayoutParams());
				layoutParams.topMargin = (int) (12 * scale);
				layoutParams.bottomMargin = (int) (14 * scale);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				time.setLayoutParams(layoutParams);
			} else {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(time.getLayoutParams());
				layoutParams.topMargin = (int) (0 * scale);
				layoutParams.bottomMargin = (int) (14 * scale);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				time.setLayoutParams(layoutParams);
			}

		}
		line.setVisibility(View.GONE);
	}

	/**
	 * Per-row holder of the views found in createSimpleConvertView, so binding avoids repeated
	 * lookups.
	 */
	private class SimpleViewHolder {
		private RelativeLayout rightView, leftView;
		private RelativeLayout leftAudioLayout, rightAudioLayout;
		private RelativeLayout sendStateProgress;
		private ProgressWheel rightImageProgress;
		private ProgressWheel downLoadImageProgress;
		private ProgressBar downLoadAudioProgerss;
		private ProgressBar downLoadRightAudioProgerss;
		private WXNetworkImageView leftHead, rightHead;
		private TextView leftName;
		private GifView rightImageView;
		private GifView leftGifView, rightGifView;
		private TextView leftText, rightText;
		private TextView sysmsg;
		private ImageView leftAudioNotPlaying;
		private ImageView rightAudioNotPlaying;
		private ViewFlipper leftViewFlipper;
		private ViewFlipper rightAudio;
		private View sendState;
		private TextView receiveState;
		private ImageView line;
		private TextView time;
		private ImageView leftAudiounread;
		private ImageView downLoadAudioFail;
		private ImageView downLoadRightAudioFail;
		private TextView leftTime, rightTime;
		private TextView leftFrom,rightFrom;
	}

	/**
	 * 播放录音
	 * 
	 * @param msg
	 *            ：当前聊天语音消息msg
	 * @param view
	 *            ：当前语音消息的view
	 * @param position
	 *            ：当前消息的position
	 */
	public void playAudio(YWMessage msg, View view, int position) {
		YWAudioMessageBody audioBody = (YWAudioMessageBody) msg.getMessageBody();
		String authorID = msg.getAuthorUserId();
		// Auto-continue is armed only when the tapped clip is unread and from another user;
		// PlayNextNewAudio reads this flag after the clip completes.
		if (audioBody.getHasRead() != YWMessageType.ReadState.read && authorID != null && !TextUtils.equals(authorID, selfId)) {
			needContinuePlayAudio = true;
		} else {
			needContinuePlayAudio = false;
		}
		// Marking read is persisted at once, and the unread dot inside the tapped row is hidden.
		if (audioBody.getHasRead() != YWMessageType.ReadState.read) {
			audioBody.setHasRead(YWMessageType.ReadState.read);
			mConversation.getMessageLoader().updateMessageTODB(msg);
			ImageView imageView = (ImageView) view.findViewById(ResourceLoader.getIdByName(context, "id", "audio_unread"));
			if (imageView != null)
				imageView.setVisibility(View.GONE);
		}
		currentAudioPosition = position;
		// Remote content is mapped to its cached file under the local root before playing.
		String path = getLocalAudioPath(msg.getMessageBody().getContent());

		ViewFlipper tempViewFlipper = null;
		ImageView tempImageView = null;
		// The animation and still icon are taken from the tapped row, on the right side for the
		// user's own clip and the left side otherwise.
		if (TextUtils.equals(msg.getAuthorUserId(), selfId)) {
			tempViewFlipper = (ViewFlipper) view.findViewById(ResourceLoader.getIdByName(context, "id", "right_audio"));
			tempImageView = (ImageView) view.findViewById(ResourceLoader.getIdByName(context, "id", "right_audio_notplaying"));
		} else {
			tempViewFlipper = (ViewFlipper) view.findViewById(ResourceLoader.getIdByName(context, "id", "left_audio"));
			tempImageView = (ImageView) view.findViewById(ResourceLoader.getIdByName(context, "id", "left_audio_notplaying"));
		}

		// If a clip is playing, its animation is reset and the player paused; a tap on a different
		// row then starts the new clip, while a tap on the same row only stops it, acting as a
		// toggle. The pause happens only when an animation view is recorded.
		if (player.isPlaying()) {
			if (currentViewFlipper != null) {
				currentViewFlipper.stopFlipping();
				currentViewFlipper.setDisplayedChild(0);
				currentViewFlipper.setVisibility(View.GONE);
				if (currentImageView != null)
					currentImageView.setVisibility(View.VISIBLE);
				player.pause();
			}
			if (tempViewFlipper != currentViewFlipper) {
				currentViewFlipper = tempViewFlipper;
				currentViewFlipper.setVisibility(View.VISIBLE);
				currentViewFlipper.startFlipping();

				if (tempImageView != currentImageView) {
					currentImageView = tempImageView;
					currentImageView.setVisibility(View.GONE);
				}

				// Clearing isPlaySynth before play makes onCompletion play the completion sound
				// for this clip.
				setPlaySynth(false);
				player.play(path);
			}
		} else {
			currentViewFlipper = tempViewFlipper;
			currentImageView = tempImageView;
			currentViewFlipper.setVisibility(View.VISIBLE);
			currentImageView.setVisibility(View.GONE);
			currentViewFlipper.startFlipping();

			setPlaySynth(false);
			player.play(path);
		}

	}

	/**
	 * Applies the same reset as playAudio: animation back to its first child and hidden, still
	 * icon shown, player paused; nothing happens unless a clip is playing and an animation view is
	 * recorded.
	 */
	public void stopAudio() {
		if (player != null && player.isPlaying()) {
			if (currentViewFlipper != null) {
				currentViewFlipper.stopFlipping();
				currentViewFlipper.setDisplayedChild(0);
				currentViewFlipper.setVisibility(View.GONE);
				if (currentImageView != null)
					currentImageView.setVisibility(View.VISIBLE);
				player.pause();
			}
		}
	}

	/**
	 * 隐藏图标，播放语音播放完毕音效
	 * 
	 * @param mp
	 */
	public void onCompletion(MediaPlayer mp) {
		// The completion sound plays only when isPlaySynth is false and the animation was still
		// flipping. Setting the flag back to true before PlayNextNewAudio means a later completion
		// without a new play call stays silent.
		if (currentViewFlipper != null) {
			currentViewFlipper.setVisibility(View.GONE);
		}
		if (currentImageView != null)
			currentImageView.setVisibility(View.VISIBLE);
		if (!isPlaySynth() && currentViewFlipper != null && currentViewFlipper.isFlipping()) {
			currentViewFlipper.stopFlipping();
			currentViewFlipper.setDisplayedChild(0);
			if (null == completePlayer && context != null)
				completePlayer = MediaPlayer.create(context, ResourceLoader.getIdByName(context, "raw", "aliwx_play_completed"));
			if (null != completePlayer) {
				completePlayer.setLooping(false);
				completePlayer.start();
			}
		}
		setPlaySynth(true);
		PlayNextNewAudio();
	}

	/**
	 * 回收播放器和smilyManager，并注销图片进度广播
	 */
	public void recycle() {
		// Removing the receiver here ends progress updates into imageProgressMap; the player, the
		// smily cache and the Volley queue are released too.
		if (player != null) {
			player.recycle();
		}
		if (smilyManager != null) {
			smilyManager.recycle();
		}
        LocalBroadcastManager.getInstance(context).unregisterReceiver(picProgressReceiver);
		if (mQueue != null) {
			mQueue.stop();
		}
	}
	
	/**
	 * Paths not already under the local root are mapped to the cached file name, which is the MD5
	 * file name of the content inside IMConstants.rootPath.
	 */
	private static String getLocalAudioPath(String path) {
		// For example, a remote URL becomes rootPath, the separator, then WXUtil.getMD5FileName of
		// the URL; an empty or already local path is returned unchanged.
		if (!TextUtils.isEmpty(path) && !path.startsWith(IMConstants.rootPath)) {
			return IMConstants.rootPath + File.separator + WXUtil.getMD5FileName(path);
		}
		return path;
	}

	public ChattingPlayer getChattingPlayer() {
		return player;
	}

	/**
	 * Releases only the smily and gif cache; the audio player and the receiver stay active.
	 */
	public void recycleGif() {
		if (smilyManager != null) {
			smilyManager.recycle();
		}
	}

	public boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}
	
	/**
	 * 自动播放下一条未读的语音消息
	 */
	private void PlayNextNewAudio() {
		// Scans forward from currentAudioPosition for the first incoming subtype 2 clip that is
		// unread and downloaded, starts it, and returns. The list index is shifted by header rows
		// to a ListView position; beyond firstVisible + maxVisibleItemCount - 3 the list jumps
		// there. With one header, i = 20, first visible 10 and 8 visible rows: 21 > 15, so
		// setSelection(21) runs.
		int count = getCount();
		if (!needContinuePlayAudio) {
			return;
		}
		for (int i = currentAudioPosition + 1; i < count; i++) {
			YWMessage msg = list.get(i);
			String authorId = msg.getAuthorUserId();
			if (msg.getSubType() == 2 && authorId != null && !TextUtils.equals(authorId, selfId)) {
				if (((YWAudioMessageBody) msg.getMessageBody()).getHasRead() != YWMessageType.ReadState.read
						&& ((YWFileMessageBody) msg.getMessageBody()).getDownloadState() == YWMessageType.DownloadState.success) {

					int postionInListView = i + listView.getHeaderViewsCount();
					if (postionInListView > listView.getFirstVisiblePosition() + maxVisibleItemCount - 3) {
						listView.setSelection(postionInListView);
					}

					// When the row view exists, playAudio drives it; otherwise the clip plays
					// directly, needContinuePlayAudio stays set so the chain goes on, and
					// needAudioAnimation lets setVisibility start the animation when that row is
					// bound.
					View view = listView.getChildAt(postionInListView - listView.getFirstVisiblePosition());
					if (view != null) {
						playAudio(msg, view, i);
					} else {
						needAudioAnimation = true;
						currentAudioPosition = i;
						setPlaySynth(false);
						player.play(getLocalAudioPath(msg.getMessageBody().getContent()));
					}
					return;
				}
			}
		}
	}

	/**
	 * Each branch looks up the wheel for the broadcast URL and acts only if the wheel's tagged
	 * message still has that URL as its content; a mismatch means the wheel was rebound, so the
	 * stale map entry is dropped.
	 */
	private BroadcastReceiver picProgressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The total length arrives as a string and is stored on the wheel for the currentCount
			// branch to divide by.
			if ("com.alibaba.mobileim.contentLength".equals(intent.getAction())) {
				final String url = intent.getStringExtra("url");
				String length = intent.getStringExtra("length");
				
				WxLog.d("test1", url + " " + length);
				final ProgressWheel progressBar = imageProgressMap.get(url);
				if (progressBar != null) {
					YWMessage iImageMessage = (YWMessage) progressBar.getTag();
					if (iImageMessage != null) {
						String preUrl = iImageMessage.getMessageBody().getContent();
						if (url.equals(preUrl)) {
							progressBar.setLength(length);
						} else {
							imageProgressMap.remove(url);
						}
					}
				}
			} else if ("com.alibaba.mobileim.currentCount".equals(intent.getAction())) {
				final String url = intent.getStringExtra("url");
				int count = intent.getIntExtra("count", -1);
				WxLog.d("test1", url + " " + count);
				final ProgressWheel progressBar = imageProgressMap.get(url);
				if (progressBar != null) {
					YWMessage iImageMessage = (YWMessage) progressBar.getTag();
					if (iImageMessage != null) {
						String preUrl = iImageMessage.getMessageBody().getContent();
						if (url.equals(preUrl)) {
							Object totalLength = progressBar.getLength();
							if (totalLength instanceof String) {
								int len = Integer.valueOf((String) totalLength);
								progressBar.setVisibility(View.VISIBLE);
								// Percentage of bytes received over the stored length, capped at
								// 95 so only the result broadcast shows 100: 512 of 2048 gives 25,
								// while 2000 of 2048 gives 97 and is shown as 95.
								int progress = (int) (100.0 * count / len);
								progress = progress >= 95 ? 95 : progress;
								progressBar.setProgress(progress);
							}
						} else {
							imageProgressMap.remove(url);
						}
					}
				}
			} else if ("com.alibaba.mobileim.result".equals(intent.getAction())) {
				// Success sets the wheel to 100 and persists the downloaded state; failure
				// persists fail only if the body was still in init. The map entry is removed in
				// both cases and the wheel is hidden 10 ms later.
				final String url = intent.getStringExtra("url");
				boolean result = intent.getBooleanExtra("result", false);

				WxLog.d("test1", url + " " + result);
				final ProgressWheel progressBar = imageProgressMap.get(url);
				if (progressBar != null) {
					YWMessage iImageMessage = (YWMessage) progressBar.getTag();
					YWMessageType.SendState sendState = iImageMessage.getHasSend();
					if (sendState == YWMessageType.SendState.sending) {
						// 直接返回,而不是不处理,免得消失了
						return;
					}
					if (iImageMessage != null) {
						String preUrl = iImageMessage.getMessageBody().getContent();
						if (url.equals(preUrl)) {
							if (result) {
								progressBar.setProgress(100);
								if (iImageMessage != null) {
									((YWFileMessageBody)iImageMessage.getMessageBody()).setHasDownload(YWMessageType.DownloadState.success);
									mConversation.getMessageLoader().updateMessageTODB(iImageMessage);
								}
							} else {
								if (iImageMessage != null && ((YWFileMessageBody)iImageMessage.getMessageBody()).getDownloadState() == YWMessageType.DownloadState.init) {
								    ((YWFileMessageBody)iImageMessage.getMessageBody()).setHasDownload(YWMessageType.DownloadState.fail);
								    mConversation.getMessageLoader().updateMessageTODB(iImageMessage);
								}
							}
							imageProgressMap.remove(url);
						} else {
							imageProgressMap.remove(url);
						}
					}
					progressBar.postDelayed(new Runnable() {

						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					}, 10);
				}

			}else if ("com.alibaba.mobileim.progress".equals(intent.getAction())) {
				// Upload progress is matched on message id as well as URL and is written to both
				// the Message and the wheel.
				final String url = intent.getStringExtra("upload_url");
				int progress = intent.getIntExtra("upload_progress", 0);
				long msgId = intent.getLongExtra("upload_msg_id", 0);
				
				WxLog.d("test1", url + " " + progress);
				final ProgressWheel progressBar = imageProgressMap.get(url);
				if (progressBar != null) {
					Object msg = progressBar.getTag();
					if (msg instanceof YWMessage) {
						YWMessage iImageMessage = (YWMessage)msg;
						if (iImageMessage != null && iImageMessage.getMsgId() == msgId) {
							 String preUrl = iImageMessage.getMessageBody().getContent();
							 if (url.equals(preUrl)) {
								 progressBar.setVisibility(View.VISIBLE);
								 ((Message) msg).setDownloadProgress(progress);
							     progressBar.setProgress(progress);
							 } else {
								 imageProgressMap.remove(url);
							 }
						}
					}
					
				}
			}else if ("com.alibaba.mobileim.upload.result".equals(intent.getAction())) {
				// The wheel is hidden whatever the outcome; on failure the tagged Message is
				// marked fail and persisted when its id matches the broadcast.
				final String url = intent.getStringExtra("upload_url");
				boolean uploadResult = intent.getBooleanExtra("upload_result", false);
				long msgId = intent.getLongExtra("upload_msg_id", 0);
				
				WxLog.d("test1", url + " " + uploadResult);
				final ProgressWheel progressBar = imageProgressMap.get(url);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (!uploadResult && progressBar != null) {
					Object tagObject = progressBar.getTag();
					if (tagObject instanceof Message) {
						final Message msg = (Message)tagObject;
						if (msg != null && msgId == msg.getMsgId()) {
							((Message) msg).setHasDownload(YWMessageType.DownloadState.fail);
							mConversation.getMessageLoader().updateMessageTODB(msg);
						}
					}
				}
			}
		}
	};

	/**
	 * Runs only on span-carrying text that holds URLSpans. Each link containing "http:" gets a
	 * MyClickSpan over the same range. For WX accounts each link also gets an item image: a cached
	 * bitmap is drawn over the link, while a missing one queues its key for refreshTaobaoItem so a
	 * later bind can show it.
	 */
	private void taobaoItemUrlCheck(final TextView tv, boolean securityFlag, boolean bSelf, final YWMessage message) {
		CharSequence text = tv.getText();
		if (!(text instanceof Spannable)) {
			return;
		}

		int end = text.length();
		SpannableStringBuilder spanStr = new SpannableStringBuilder(tv.getText());
		URLSpan[] urls = spanStr.getSpans(0, end, URLSpan.class);
		if (urls.length == 0) {
			return;
		}

		for (URLSpan url : urls) {
			String itemUrl = url.getURL();

			// process url click
			if (itemUrl.contains("http:")) {
				// A span position of -1 means the span is no longer attached, so no click span is
				// added for it.
				int endPos = spanStr.getSpanEnd(url);
				int startPos = spanStr.getSpanStart(url);
				if (endPos != -1 && startPos != -1) {
					MyClickSpan clickSpan = new MyClickSpan(itemUrl, securityFlag, message);
					spanStr.setSpan(clickSpan, startPos, endPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			// process taobao item bitmap insert
			if (!TextUtils.isEmpty(itemUrl) && WXAPI.getInstance().isWXAccount()) {
				// The cache key depends on both the URL and the side of the message, so the same
				// link may need two images.
				Bitmap itemImage = bitmapCache.get(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
				if (itemImage == null) {
					mTaobaoItems.add(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
				} else {
					ImageSpan imageSpan = new ImageSpan(context, itemImage);
					int startPosition = spanStr.getSpanStart(url);
					// Newlines are inserted before and after the link unless it already starts or
					// ends the text, so the image sits on its own line; the span bounds are read
					// again after each insert because inserting shifts them.
					if (startPosition != -1 && startPosition != 0) {
						spanStr.insert(startPosition, "\n");
					}
					int endPosition = spanStr.getSpanEnd(url);
					if (endPosition != -1 && endPosition != spanStr.length()) {
						spanStr.insert(endPosition, "\n");
					}
					int finalStartPos = spanStr.getSpanStart(url);
					int finalEndPos = spanStr.getSpanEnd(url);
					if (finalStartPos != -1 && finalEndPos != -1) {
						spanStr.setSpan(imageSpan, finalStartPos, finalEndPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		tv.setText(spanStr);
	}

	/**
	 * Link span whose click tries, in order, the fragment's onUrlClick, the optional url handler,
	 * and for WX accounts an item-id match that opens UITransGate's webview; a true result or a
	 * match ends the chain. Otherwise it opens the URL with ACTION_VIEW only if some activity can
	 * handle it.
	 */
	class MyClickSpan extends ClickableSpan {
		private String mUrl;
		private boolean mSecurityFlag;
        private YWMessage mMessage;

        public MyClickSpan(String url, boolean securityFlag, YWMessage message) {
			mUrl = url;
			mSecurityFlag = securityFlag;
            mMessage = message;
		}

		@Override
		public void onClick(View widget) {
            if (mfragment.onUrlClick(mMessage, mUrl, mPresenter.getConversation())) {
                return;
            }
            if (chattingMsgUrlHandler != null) {
                if (chattingMsgUrlHandler.onInterceptClick(mUrl, mMessage, context)) {
                    return;
                }
            }
            if (WXAPI.getInstance().isWXAccount()) {
                String taobaoId = AsyncLoadMessageTaobaoItemTask.mMatcher.getItemIDFromUrl(mUrl);
                if (!TextUtils.isEmpty(taobaoId)) {
                    UITransGate.ToWebview(context, mUrl);
                    return;
                }
            }

			Uri uri = Uri.parse(mUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (IMMediaTools.hasIntentHandler(context, intent)) {
				context.startActivity(intent);
			}
		}

		/**
		 * The empty override keeps the text paint unchanged, so the link gets none of the colour
		 * or underline ClickableSpan draws by default.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
		}
	};

	/**
	 * isPlaySynth is read and written only through these synchronized accessors, which lock on the
	 * adapter.
	 */
	private synchronized boolean isPlaySynth() {
		return isPlaySynth;
	}

	private synchronized void setPlaySynth(boolean isPlaySynth) {
		this.isPlaySynth = isPlaySynth;
	}

	/**
	 * The value is read by loadAsyncTask and PlayNextNewAudio and is also passed to
	 * IMSmilyCache.setMaxGifCount.
	 */
	public void setMaxVisibleItemCount(int maxVisibleItemCount) {
		this.maxVisibleItemCount = maxVisibleItemCount;
		smilyManager.setMaxGifCount(maxVisibleItemCount);
	}

	public void setIsScrolled(boolean isScrolled) {
	}

}
