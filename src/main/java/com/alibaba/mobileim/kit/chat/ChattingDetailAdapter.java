/*
 * Binds a chat conversation's message list to a ListView, one row per YWMessage. getItemViewType
 * picks each row's kind from the message subtype, the template id and the fragment's custom types.
 * getView reuses or creates the row, then either fills a SimpleViewHolder through handleSimpleView
 * and setVisibility, or hands the row to a template view manager or the custom-message handler;
 * all of these share the same message list and click listeners. Binding only queues slow work into
 * sets (files, item images, goods focus ids, read-status requests), and getView reschedules
 * loadAsyncTask one second after the latest bind to drain them. Voice messages play through one
 * ChattingPlayer that continues to the next unread received voice, and a local broadcast receiver,
 * registered in the constructor and removed in recycle, pushes image and video transfer progress
 * into rows found by URL.
 */
package com.alibaba.mobileim.kit.chat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.android.volley.RequestQueue;
import com.alibaba.android.volley.toolbox.LeftRightImageLoader;
import com.alibaba.android.volley.toolbox.Volley;
import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.aop.model.GoodsInfo;
import com.alibaba.mobileim.appmonitor.floatview.FloatViewActivity;
import com.alibaba.mobileim.appmonitor.tiptool.DensityUtil;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.channel.wantu.WantuManager;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWGeoMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWVideoMessageBody;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.ProgressWheel;
import com.alibaba.mobileim.fundamental.widget.SectorProgressWheel;
import com.alibaba.mobileim.fundamental.widget.WXNetworkImageView;
import com.alibaba.mobileim.gingko.model.goods.GoodsDetailInfo;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadFileTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadFocusImageTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadMessageTaobaoItemTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadMessageTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadTaobaoGoodsFocusTask;
import com.alibaba.mobileim.kit.chat.widget.FixedViewFlipper;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.common.ChattingPlayer;
import com.alibaba.mobileim.kit.common.IMUtility;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.kit.contact.YWContactHeadLoadHelper;
import com.alibaba.mobileim.kit.template.AudioViewManager;
import com.alibaba.mobileim.kit.template.AutoReplyViewManager;
import com.alibaba.mobileim.kit.template.FlexGridViewManager;
import com.alibaba.mobileim.kit.template.ImageTextViewManager;
import com.alibaba.mobileim.kit.template.TextViewManager;
import com.alibaba.mobileim.kit.template.WebviewManager;
import com.alibaba.mobileim.kit.video.view.CircularProgressDrawable;
import com.alibaba.mobileim.kit.viewmanager.GoodsFocusViewManager;
import com.alibaba.mobileim.kit.widget.PhoneNumClickSpan;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;
import com.alibaba.mobileim.lib.presenter.conversation.ITribeConversation;
import com.alibaba.mobileim.ui.chat.ChattingBubbleStyleHandler;
import com.alibaba.mobileim.ui.chat.ChattingCustomMsgHandler;
import com.alibaba.mobileim.ui.chat.ChattingHandlerManager;
import com.alibaba.mobileim.ui.chat.ChattingMsgUrlHandler;
import com.alibaba.mobileim.ui.thridapp.UITransGate;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.WxImageCache;
import com.alibaba.mobileim.utility.IMLRUMap;
import com.alibaba.mobileim.utility.IMMediaTools;
import com.alibaba.mobileim.utility.IMPrefsTools;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMThumbnailUtils;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.wxlib.util.RequestPermissionUtil;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.floattools.FloatViewUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * <p>
 * 消息列表的adapter
 * <p>
 * 描述：该类是聊天界面的消息列表的adapter
 * 
 */
public class ChattingDetailAdapter extends AsyncBaseAdapter implements
		OnCompletionListener {
	private static final String TAG = "ChattingDetailAdapter";
	private Activity context;
	/**
	 * Message list shared by reference with every template view manager and the custom handler.
	 * ListView positions index straight into it, so all of them see the same order and size.
	 */
	private List<YWMessage> list;
	/**
	 * ListView hosting the rows. It is used to scroll to the last row after goods refreshes and to
	 * find a visible row when the next voice message starts automatically.
	 */
	private ListView listView;
	private LayoutInflater inflater;
	/**
	 * Progress wheel per transfer URL. Image rows register under the message content and video
	 * rows under the frame-picture URL in setBitmapToImageView. picProgressReceiver looks wheels
	 * up by the URL carried in each broadcast, and drops the entry when the wheel's tagged message
	 * no longer has that URL.
	 */
	private Map<String, ProgressWheel> imageProgressMap = new HashMap<String, ProgressWheel>();

	/**
	 * These listeners are attached once per new simple row in createSimpleConvertView; the views
	 * find their message or position through the tags set while binding.
	 */
	private OnClickListener headClickListener;
	private OnLongClickListener headLongClickListener;
	private OnTouchListener touchListener;
	private OnTouchListener contentTouchListener;
	private OnClickListener contentClickListener;
	private OnLongClickListener contentLongClickListener;
	/*
	 * 未读按钮
	 */
	private OnClickListener unReadCountClickListener;

	/**
	 * 重发按钮
	 */
	private OnClickListener reSendmsgClickListener;
	/**
	 * Tribe id used for system-message tips only when the conversation is not an
	 * ITribeConversation; it stays 0 when either shorter constructor is used.
	 */
	private long mTribeId;

	/**
	 * 消息补偿按钮
	 */
	private OnClickListener msgRegetClickListener;

	/**
	 * Single voice player for the whole list; init registers this adapter as its completion
	 * listener, so onCompletion drives the automatic continuation.
	 */
	private ChattingPlayer player;
	/**
	 * Keys of item images missing from bitmapCache. They are collected while URL text is bound and
	 * drained by the item-image step of loadAsyncTask; the LinkedHashSet keeps them in insertion
	 * order.
	 */
	private Set<String> mTaobaoItems;
	// 保存要刷新的动画文件
	private Set<YWMessage> fileSet;

	/**
	 * Built-in row kinds occupy view types 0 to 11. getViewTypeCount adds the custom count on top
	 * of this base of 12, and custom types are numbered from 12.
	 */
	public static final int VIEW_TYPE_COUNT = 12;

	/**
	 * Named values for the built-in view types. getItemViewType and getView use the same numbers
	 * as literals, so a change here must be matched there.
	 */
	private static final int ViewType_Simple = 0;
	private static final int ViewType_html = 1;
	private static final int ViewType_url = 2;
	private static final int ViewType_Template_FlexGrid = 3;
	private static final int ViewType_Template_CloudAutoReply = 4;
	private static final int ViewType_Template_ImageTextH = 5;
	private static final int ViewType_Template_ImageTextV = 6;
	private static final int ViewType_Template_ImageTextMulti = 7;
	private static final int ViewType_text = 8;
	private static final int ViewType_Template_Audio = 9;
	private static final int ViewType_Goods_Focus = 10;
	private static final int ViewType_Custom = 11;

	public static final int IM_ORDER_TYPE = 12;

	public static final int IM_ORDER_CHANGE_TYPE = 13;

	public static final int IM_TICKET_TIP = 14;

	/**
	 * Resource ids used as keys for View.setTag(int, Object), so several values can hang on one
	 * view without clashing.
	 */
	public static final int POSITION = R.id.position;
	public static final int TAG_KEY_MESSAGE = R.id.tag_key_message;
	public static final int TAG_KEY_LEFT_OR_RIGHT = R.id.tag_key_left_or_right;
	/**
	 * Side markers: LEFT for received rows, RIGHT for rows sent by the logged-in user.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	/**
	 * Matches the 0.6 factor that disposeGifSie applies when shrinking a large GIF.
	 */
	private static final float GIF_RATIO = 0.6F;
	/**
	 * Defaults that the constructor replaces with ImageMsgPacker's default GIF size. disposeGifSie
	 * only shrinks GIFs larger than twice these in both directions.
	 */
	private int GIF_HEIGHT = 80;
	private int GIF_WIDTH = 80;

	/**
	 * Bitmap cache shared with the goods focus manager and the item-image tasks. Lookups here use
	 * either the item keys built by IMUtil.getSpecialItemUrl or the raw URL.
	 */
	private BitmapCache bitmapCache;

	/**
	 * Player for the completion tone, created lazily in onCompletion the first time no further
	 * voice message follows.
	 */
	private MediaPlayer completePlayer;

	/**
	 * List index of the voice message started last. PlayNextNewAudio searches from the next index,
	 * and setAudioContent compares it with the row being bound.
	 */
	private int currentAudioPosition;
	/**
	 * Set when the next voice started while its row was off screen. The first bind of that row
	 * then clears the unread dot, marks the body read, saves it and resets this flag.
	 */
	private boolean needAudioAnimation = false;
	/**
	 * True only when the message just started was unread and sent by someone else; that is the
	 * condition for moving on to the next unread voice after it ends.
	 */
	private boolean needContinuePlayAudio = false;
	private Bitmap defaultPhoto;
	/**
	 * Screen density, used to turn dp values into pixels; for example 240 dp at density 2 becomes
	 * 480 px.
	 */
	private float scale;
	/**
	 * Playback flag read and written only through synchronized accessors: false from the moment a
	 * voice starts, true once it completes.
	 */
	private boolean isPlaySynth = true;

	/**
	 * Number of rows the list can show at once, set by setMaxVisibleItemCount. It is passed along
	 * when the pending load sets are trimmed, to the head loader and to the smiley GIF cache.
	 */
	private int maxVisibleItemCount;
	/**
	 * Volley request queue behind imageLoader; recycle stops it.
	 */
	private RequestQueue mQueue;
	/**
	 * Image memory cache keyed by the MD5 of an image URL or local path, consulted before any
	 * request is made through imageLoader.
	 */
	private WxImageCache wxImageCache;
	private LeftRightImageLoader imageLoader;
	/**
	 * Loads avatars for rows; loadAsyncTask tells it how many rows are visible before each load.
	 */
	private ContactHeadLoadHelper mHelper;
	/**
	 * Login user id. Any message whose author id equals it is drawn on the right as sent by this
	 * user.
	 */
	private String selfId;
	/**
	 * Smiley and GIF cache that supplies emoticon spans for text and decoded GIF frames; recycle
	 * releases it.
	 */
	private IMSmilyCache smilyManager;
	private NormalChattingDetailPresenter mPresenter;
	/**
	 * Conversation being shown. Its type decides group sender names, read-flag support and text
	 * widths, and its message loader saves state changes.
	 */
	private YWConversation mConversation;

	/**
	 * Optional handlers from ChattingHandlerManager, and every use checks them for null. When the
	 * custom handler is present it takes over the view types from 12 upwards.
	 */
	private ChattingCustomMsgHandler chattingCustomMsgHandler;
	private ChattingBubbleStyleHandler chattingBubbleStyleHandler;
	private ChattingMsgUrlHandler chattingMsgUrlHandler;

	/**
	 * Fragment that supplies the customisation hooks (backgrounds, colours, custom views, click
	 * interception) and receives calls such as loadAsyncTask.
	 */
	private AspectChattingFragment mfragment;
	private WebviewManager mWebviewMgr;
	private FlexGridViewManager mFlexGridManager;
	private AutoReplyViewManager mAutoReplyViewMgr;
	private ImageTextViewManager mImageTextViewManager;
	private AudioViewManager mAudioViewManager;
	private TextViewManager mTextMgr;

	/**
	 * Package of the calling app, passed to UITransGate when a goods buy button is tapped.
	 */
	private String callerPackage;
	// 批量淘宝宝贝
	private Set<String> mTaobaoGoodsFocusIdSet;
	/**
	 * Goods details by id, filled by the focus tasks. GoodsFocusViewManager reads it; init gives
	 * the manager this map and the id set.
	 */
	private Map<String, GoodsDetailInfo> mTaobaoGoodsMap;
	private GoodsFocusViewManager goodsFocusViewManager;

	/**
	 * URL pattern from android.util.Patterns. The matcher, builder and span fields that follow
	 * only hold temporaries inside showUrlView and are overwritten on each use.
	 */
	private Pattern webPattern = Patterns.WEB_URL;
	private Matcher matcher;
	private SpannableStringBuilder spannableStringBuilder;
	private URLSpan urlSpan;
	/**
	 * Message currently playing, or null. handleAudioView animates only the row equal to it;
	 * stopAudio clears it and redraws.
	 */
	private YWMessage mCurrentPlayingMsg;
	/**
	 * Member id to display name map, refreshed from ChattingFragment each time a received group
	 * row is bound.
	 */
	private HashMap<String, String> tribeMembers;
	// 第一条未读消息，在其上方显示新消息提示
	private YWMessage unreadFirstMsg;
	/**
	 * GIF views by message, created with capacity 10 on the first GIF bind. It lets a recycled
	 * GifView stop when its message moves to another view, and lets startPlayGif restart GIFs in a
	 * range.
	 */
	private IMLRUMap<YWMessage, GifView> gifViewLRUMap;
	/**
	 * The caller's switch for read labels; isSupportShowReadFlag also requires a one-to-one
	 * conversation.
	 */
	private boolean mIsSupportShowReadFlag = true;
	private IYWContactService contactService;
	/**
	 * Phone-number pattern from android.util.Patterns, used by handleNumberClick.
	 */
	private static final Pattern phoneNumPattern = Patterns.PHONE;

	/**
	 * Full constructor for group chats. It runs the base constructor, then applies avatar rounding
	 * and stores the unread-count listener and tribe id.
	 */
	public ChattingDetailAdapter(AspectChattingFragment fragment,
			Activity context, List<YWMessage> list, ListView listView,
			OnClickListener headClickListener,
			OnLongClickListener headLongClickListener,
			OnTouchListener touchListener, OnTouchListener contentTouchListener,
			OnClickListener reSendmsgClickListener,
			OnClickListener msgRegetClickListener,
			OnClickListener contentClick,
			OnLongClickListener contentLongClickListener,
			OnClickListener unReadCountClickListener,
			NormalChattingDetailPresenter mPresenter, String callerPackage,
			YWConversation conversation, boolean isRoundImg, float pixels,
			long tribeId) {
		this(fragment, context, list, listView, headClickListener,
				headLongClickListener, touchListener, contentTouchListener,
				reSendmsgClickListener, msgRegetClickListener, contentClick,
				contentLongClickListener, mPresenter, callerPackage,
				conversation);
		// The rounding call must follow the delegation because imageLoader is created in the base
		// constructor.
		imageLoader.setNeedRound(isRoundImg).setRoundPixels(pixels);
		this.unReadCountClickListener = unReadCountClickListener;
		this.mTribeId = tribeId;
	}

	/**
	 * Same as the full constructor but without an unread-count listener or tribe id; rounding is
	 * applied to the loader built by the base constructor.
	 */
	public ChattingDetailAdapter(AspectChattingFragment fragment,
			Activity context, List<YWMessage> list, ListView listView,
			OnClickListener headClickListener,
			OnLongClickListener headLongClickListener,
			OnTouchListener touchListener, OnTouchListener contentTouchListener,
			OnClickListener reSendmsgClickListener,
			OnClickListener msgRegetClickListener,
			OnClickListener contentClick,
			OnLongClickListener contentLongClickListener,
			NormalChattingDetailPresenter mPresenter, String callerPackage,
			YWConversation conversation, boolean isRoundImg, float pixels) {
		this(fragment, context, list, listView, headClickListener,
				headLongClickListener, touchListener, contentTouchListener,
				reSendmsgClickListener, msgRegetClickListener, contentClick,
				contentLongClickListener, mPresenter, callerPackage,
				conversation);
		imageLoader.setNeedRound(isRoundImg).setRoundPixels(pixels);
	}

	/**
	 * Base constructor. It builds one view manager per template kind over the same list and
	 * listeners, reads the optional handlers, stores the fields, runs init, then creates the image
	 * pipeline and registers the progress receiver. The receiver stays registered until recycle,
	 * so every adapter built here needs a matching recycle call.
	 */
	public ChattingDetailAdapter(AspectChattingFragment fragment,
			Activity context, List<YWMessage> list, ListView listView,
			OnClickListener headClickListener,
			OnLongClickListener headLongClickListener,
			OnTouchListener touchListener, OnTouchListener contentTouchListener,
			OnClickListener reSendmsgClickListener,
			OnClickListener msgRegetClickListener,
			OnClickListener contentClick,
			OnLongClickListener contentLongClickListener,
			NormalChattingDetailPresenter mPresenter, String callerPackage,
			YWConversation conversation) {
		mfragment = fragment;
		// The managers get the constructor's list argument, the same object stored in this.list
		// below, so later additions to it show up in every row kind.
		mWebviewMgr = new WebviewManager(fragment, context, list,
				contentLongClickListener, headClickListener,
				reSendmsgClickListener);

		mAutoReplyViewMgr = new AutoReplyViewManager(context, list,
				contentLongClickListener, headClickListener,
				reSendmsgClickListener, mPresenter);

		mFlexGridManager = new FlexGridViewManager(context, list,
				contentLongClickListener, headClickListener,
				reSendmsgClickListener);

		mImageTextViewManager = new ImageTextViewManager(context, list,
				new LinkedHashSet<>(), contentLongClickListener,
				headClickListener, reSendmsgClickListener);

		mTextMgr = new TextViewManager(context, list, contentLongClickListener,
				headClickListener, reSendmsgClickListener);

		mAudioViewManager = new AudioViewManager(context, list, this,
				contentLongClickListener, headClickListener,
				reSendmsgClickListener);

		// Looked up before init runs, because init passes the list and listeners to the
		// custom-message handler when one is registered.
		chattingCustomMsgHandler = ChattingHandlerManager.getInstance()
				.getChattingCustomMsgHandler();
		chattingBubbleStyleHandler = ChattingHandlerManager.getInstance()
				.getChattingBubbleStyleHandler();
		chattingMsgUrlHandler = ChattingHandlerManager.getInstance()
				.getChattingMsgUrlHandler();

		this.list = list;
		this.context = context;
		this.mConversation = conversation;
		scale = context.getResources().getDisplayMetrics().density;

		this.listView = listView;
		this.headClickListener = headClickListener;
		this.headLongClickListener = headLongClickListener;
		this.touchListener = touchListener;
		this.contentTouchListener = contentTouchListener;
		selfId = WXAPI.getInstance().getLoginUserId();
		this.smilyManager = IMSmilyCache.getInstance();
		this.contentClickListener = contentClick;
		this.contentLongClickListener = contentLongClickListener;
		this.reSendmsgClickListener = reSendmsgClickListener;
		this.msgRegetClickListener = msgRegetClickListener;
		this.callerPackage = callerPackage;
		// Called after context, list and listeners are set, since init hands them to the custom
		// handler and the goods manager.
		init(mPresenter);

		ImageMsgPacker imageMsgPacker = new ImageMsgPacker(
				YWChannel.getApplication());
		// Actual GIF reference size; disposeGifSie compares message dimensions with twice these
		// values.
		GIF_WIDTH = imageMsgPacker.getDefaultGifWidth();
		GIF_HEIGHT = imageMsgPacker.getDefaultGifHeight();
		mQueue = Volley.newRequestQueue(YWChannel.getApplication());
		wxImageCache = WxImageCache.findOrCreateCache(context,
				StorageConstant.getFilePath());
		imageLoader = new LeftRightImageLoader(mQueue, wxImageCache);
		// A delay of 0 makes the loader deliver each image response as soon as it arrives instead
		// of grouping responses.
		imageLoader.setBatchedResponseDelay(0);

		mHelper = new ContactHeadLoadHelper(context, this);
		// 监听图片、视频上传下载进度的本地广播
		IntentFilter localIntentFilter = new IntentFilter();
		// Each action has a branch in picProgressReceiver. The local broadcast manager delivers
		// only within this process.
		localIntentFilter.addAction("com.alibaba.mobileim.contentLength");
		localIntentFilter.addAction("com.alibaba.mobileim.currentCount");
		localIntentFilter.addAction("com.alibaba.mobileim.result");
		localIntentFilter.addAction("com.alibaba.mobileim.upload.result");
		localIntentFilter.addAction("com.alibaba.mobileim.progress");
		localIntentFilter.addAction("com.alibaba.mobileim.wx.uploadvideo.progress");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				picProgressReceiver, localIntentFilter);
	}

	/**
	 * Finishes construction: keeps the presenter, initialises the custom handler, caches and
	 * player, requests permissions, and builds the goods focus manager over the shared sets. It
	 * runs before imageLoader and mQueue exist, so nothing here may use them.
	 */
	private void init(NormalChattingDetailPresenter mPresenter) {
		this.mPresenter = mPresenter;
		if (null != chattingCustomMsgHandler) {
			chattingCustomMsgHandler.init(context, list,
					contentLongClickListener, headClickListener);
		}
		bitmapCache = BitmapCache.getInstance(2);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileSet = new LinkedHashSet<YWMessage>();
		// Completion of any clip played by player calls back onCompletion on this adapter.
		player = new ChattingPlayer();
		player.setOnCompletionListener(this);
		mTaobaoItems = new LinkedHashSet<String>();
		// Requests the kit's runtime permissions through the fragment with a null callback, so the
		// result is not observed here.
		RequestPermissionUtil.requestPermissions(mfragment, null);
		// Only debug builds offer the floating monitor, and only while none has been created;
		// permissionCallback builds it once overlay permission is granted.
		if (SysUtil.isDebug()) {
			if (!FloatViewUtil.isCreated) {
				RequestPermissionUtil.requestOverlayPermission(mfragment,
						permissionCallback);
			}
		}
		// Shared with GoodsFocusViewManager. The focus-loading step of loadAsyncTask drains this
		// id set and fills the map.
		mTaobaoGoodsFocusIdSet = new LinkedHashSet<String>();
		mTaobaoGoodsMap = new HashMap<String, GoodsDetailInfo>();
		goodsFocusViewManager = new GoodsFocusViewManager(context, list,
				mTaobaoGoodsMap, mTaobaoGoodsFocusIdSet, bitmapCache,
				goodsTradeClickListener, sendUrlClickListener);
		// Buy-button visibility follows the presenter's setting, read once at construction.
		goodsFocusViewManager.setShowGoodsBuyButton(mPresenter
				.isShowGoodsBuyButton());
	}

	/**
	 * Runs when overlay permission is granted and shows a floating ball whose tap opens
	 * FloatViewActivity. The progress and error callbacks do nothing.
	 */
	private IWxCallback permissionCallback = new IWxCallback() {

		@Override
		public void onSuccess(Object... result) {
			FloatViewUtil.createFloatView(YWChannel.getApplication(),
					R.layout.float_ball, new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent FloatViewActivity = new Intent(
									IMChannel.getApplication(),
									FloatViewActivity.class);
							// NEW_TASK is needed because the activity is started from the
							// application context rather than from an activity. SINGLE_TOP keeps
							// repeated taps from stacking another copy on top of an existing one.
							FloatViewActivity.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							IMChannel.getApplication().startActivity(
									FloatViewActivity);
						}
					});

		}

		public void onProgress(int i) {

		}

		@Override
		public void onError(int i, String s) {

		}
	};

	/**
	 * Runs one second after the latest getView (see loadTaskRunable). Each refresh step drains the
	 * set it reads, so work queued during a scroll burst starts once. The head helper gets the
	 * visible count before loading, and read-status requests queued during binding are flushed
	 * last.
	 */
	@Override
	public void loadAsyncTask() {
		if (IMChannel.DEBUG)
			WxLog.v("VoiceTest", "loadAsyncTask");

		// 准备更新淘宝宝贝
		refreshTaobaoItem();

		// 准备更新聊天中的文件
		refreshFile();

		refreshTaobaoFocus();

		mfragment.loadAsyncTask();

		// The visible count must be set before loadAyncHead so the helper works from the current
		// number of rows on screen.
		mHelper.setMaxVisible(maxVisibleItemCount);
		mHelper.loadAyncHead();
		if (null != mAudioViewManager) {
			mAudioViewManager.refreshAudio();
		}

		doMsgReallyReadedJob();
	}

	// 临时存放发送消息已读的消息集合
	private HashSet<YWMessage> msgSetReallyReaded = new HashSet<YWMessage>();

	/**
	 * Own sent messages whose read status is still 0; their status is fetched from the server.
	 * msgSetReallyReaded holds received messages to be reported as read.
	 */
	private HashSet<YWMessage> msgGetReallyReaded = new HashSet<YWMessage>();

	/**
	 * Sends the two pending sets as separate batches: received messages are reported as read, and
	 * own messages have their read status fetched. Each set is copied to a list and cleared before
	 * the request, so messages queued while a request runs go into the next batch. The list is
	 * redrawn only when the callback's first result is Boolean true.
	 */
	private void doMsgReallyReadedJob() {
		if (!msgSetReallyReaded.isEmpty()) {
			List<YWMessage> newmsgList = new ArrayList<YWMessage>();
			// The copy gives the request its own list while the set is reused for new entries.
			for (YWMessage rmsg : msgSetReallyReaded) {
				newmsgList.add(rmsg);
			}
			msgSetReallyReaded.clear();
			mConversation
					.setMsgReadedStatusToServer(
							newmsgList,
							new com.alibaba.mobileim.channel.event.IWxCallback() {

								@Override
								public void onSuccess(Object... result) {
									// Only a Boolean true result triggers a redraw; other results
									// and errors leave the rows unchanged.
									if (result[0] instanceof Boolean) {
										if ((Boolean) result[0]) {
											// 如果有未读消息从服务器拿到了数据，就要update界面
											notifyDataSetChanged();
										}
									}

								}

								@Override
								public void onError(int code, String info) {

								}

								@Override
								public void onProgress(int progress) {

								}
							});
		}
		// Same batching for own messages whose read state is unknown, through
		// getMsgReadedStatusFromServer.
		if (!msgGetReallyReaded.isEmpty()) {
			List<YWMessage> newmsgList = new ArrayList<YWMessage>();
			for (YWMessage rmsg : msgGetReallyReaded) {
				newmsgList.add(rmsg);
			}
			msgGetReallyReaded.clear();
			mConversation
					.getMsgReadedStatusFromServer(
							newmsgList,
							new com.alibaba.mobileim.channel.event.IWxCallback() {

								@Override
								public void onSuccess(Object... result) {
									if (result[0] instanceof Boolean) {
										if ((Boolean) result[0]) {
											// 如果有未读消息从服务器拿到了数据，就要update界面
											notifyDataSetChanged();
										}
									}

								}

								@Override
								public void onError(int code, String info) {

								}

								@Override
								public void onProgress(int progress) {

								}
							});

		}
	}

	/**
	 * Starts one goods-focus load per pending id. The set first passes through
	 * IMUtil.removeLinkedHashSet with the visible-row count, and is cleared at the end whether or
	 * not anything ran. When a task reports details, the list is rebound and scrolled to its last
	 * row, and the small picture URL is queued and loaded through refreshFocusImage.
	 */
	private void refreshTaobaoFocus() {
		if (mTaobaoGoodsFocusIdSet.size() > 0) {
			IMUtil.removeLinkedHashSet(mTaobaoGoodsFocusIdSet,
					maxVisibleItemCount);
			for (String bigPicUrl : mTaobaoGoodsFocusIdSet) {
				if (null != bigPicUrl && !TextUtils.isEmpty(bigPicUrl)) {
					// A full executor throws RejectedExecutionException; the id is logged and
					// skipped for this round.
					try {
						new AsyncLoadTaobaoGoodsFocusTask(mTaobaoGoodsMap,
								new AsyncLoadTaobaoGoodsFocusTask.OnGoodsRefreshListener() {

									@Override
									public void refresh(GoodsDetailInfo goodsDetailInfo) {
										if (null != ChattingDetailAdapter.this) {
											notifyDataSetChangedWithAsyncLoad();
											// Scrolls to the last row after the refreshed data is
											// bound.
											listView.setSelection(listView.getCount() - 1);
											if (null != goodsDetailInfo
													&& !TextUtils.isEmpty(goodsDetailInfo
															.getSmallPicUrl())) {
												// The set was cleared right after the loop, so when
												// this callback runs it holds only pictures queued
												// by tasks that have finished.
												mTaobaoGoodsFocusIdSet
														.add(goodsDetailInfo
																.getSmallPicUrl());
												refreshFocusImage(mTaobaoGoodsFocusIdSet);
											}
										}
									}
								}).execute(bigPicUrl);
					} catch (RejectedExecutionException exp) {
						WxLog.w(TAG, "refreshTaobaoFocus", exp);
					}
				}
			}
		}
		mTaobaoGoodsFocusIdSet.clear();
	}

	/**
	 * Loads focus images for the given keys, skips any already in flight, and empties the set
	 * afterwards. The limit passed to IMUtil.removeLinkedHashSet is the visible count plus the
	 * set's own size.
	 */
	public void refreshFocusImage(Set<String> set) {
		IMUtil.removeLinkedHashSet(set, maxVisibleItemCount + set.size());
		if (set != null && set.size() > 0) {
			for (String taobaoItemId : set) {
				if (!AsyncLoadFocusImageTask.isPathInLoading(taobaoItemId)) {
					try {
						new AsyncLoadFocusImageTask(bitmapCache,
								ChattingDetailAdapter.this, null)
								.execute(taobaoItemId);
					} catch (RejectedExecutionException exp) {
						WxLog.w(TAG, "refreshFocusImage", exp);
					}
				}
			}
			set.clear();
		}
	}

	/**
	 * Starts an AsyncLoadMessageTask for each pending message in fileSet. It skips nulls, messages
	 * with empty content, messages already loading, and GIF messages whose full-size file the
	 * smiley cache already holds. The set is cleared afterwards; a message that still needs
	 * loading is queued again the next time its row is bound.
	 */
	private void refreshFile() {
		if (IMChannel.DEBUG)
			WxLog.v("VoiceTest", "size = " + fileSet.size());
		if (fileSet.size() > 0) {
			IMUtil.removeLinkedHashSet(fileSet, maxVisibleItemCount);
			for (final YWMessage message : fileSet) {
				if (null == message
						|| TextUtils.isEmpty(message.getMessageBody()
								.getContent())) {
					continue;
				}
				// Subtype 4 is the GIF kind (see setGifContent). containsGif true means its frames
				// are cached, so no load is started.
				if (message.getSubType() == 4
						&& ((YWImageMessageBody) message.getMessageBody())
								.getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE) != null) {
					String filePath = ((YWImageMessageBody) message
							.getMessageBody()).getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE);
					//如果返回true，说明是gif图，不需要异步获取了
					if (smilyManager != null && smilyManager.containsGif(filePath)) {
						continue;
					}
				}
				// isMessageInLoading prevents a second task for a message whose load is still
				// running when the set is drained again.
				if (!AsyncLoadMessageTask.isMessageInLoading(message)) {
					try {
						new AsyncLoadMessageTask(this).execute(message);
					} catch (RejectedExecutionException exp) {
						WxLog.w(TAG, "refreshFile", exp);
					}
				}
			}
			fileSet.clear();
		}
	}

	/**
	 * Starts one item-image task per pending key that is not already loading. The keys are added
	 * by the URL span helpers whenever a cached item bitmap is missing; the set is cleared
	 * afterwards.
	 */
	private void refreshTaobaoItem() {
		if (mTaobaoItems.size() > 0) {
			IMUtil.removeLinkedHashSet(mTaobaoItems, maxVisibleItemCount);
			for (String msg : mTaobaoItems) {
				if (msg != null && !TextUtils.isEmpty(msg)
						&& !AsyncLoadMessageTaobaoItemTask.isPathInLoading(msg)) {
					try {
						AsyncLoadMessageTaobaoItemTask task = new AsyncLoadMessageTaobaoItemTask(
								bitmapCache, this, context);
						task.execute(msg);
					} catch (RejectedExecutionException e) {
						WxLog.w("ChattingDetailAdapter", "refreshTaobaoItem", e);
					}
				}
			}
			mTaobaoItems.clear();
		}
	}


	/**
	 * Binds a simple row. Tags and backgrounds are set first; non-system messages then have their
	 * video parts hidden and their content filled by subtype; read-status labels are updated last.
	 * customViewType is the view type minus 12: negative for built-in types, and it tells the
	 * custom and geo paths whether the fragment supplies a numbered custom view.
	 */
	private void setVisibility(SimpleViewHolder holder, final YWMessage message,
			boolean self, final int position, int viewType) {
		if (IMChannel.DEBUG) {
			WxLog.v("ChattingDetailAdapter@PicPadding", "setVisibility paddingLeft = " + holder.leftView.getPaddingLeft());
		}

		contentCommonInit(holder, message, self, position);

		//自定义消息ViewType-12
		int customViewType = viewType - 12;

        //设置具体的消息内容
		if (message != null) {
			// System messages are drawn entirely by the pretreatment; returning here skips both
			// the content switch and the read-status handling.
			if (commonContentPretreatment(holder, message, self, position)) {
				return;
			}

			int mimeType = message.getSubType();
			if (IMChannel.DEBUG) {
				WxLog.v("ChattingDetailAdapter", "message subtype = " + mimeType);
			}

			// A recycled row may have shown a video, so its play button and size overlay are
			// hidden before any subtype draws.
			hideShortVideoContent(holder);

			// Subtypes handled: 0 text, 1 image, 2 voice, 3 short video, 4 GIF, 8 location,
			// 17/20/52/55/66 custom, 11 typing indicator. Any other subtype shows the "not
			// supported" text.
			switch (mimeType) {
			case 0:
				setTextContent(holder, message, self, position);
				break;
			case 1:
				setImageContent(holder, message, self, position);
				break;
			case 2:
				setAudioContent(holder, message, self, position);
				break;
			case 3:
				setShortVideoContent(holder, message, self, position);
				break;
			case 4:
				setGifContent(holder, message, self, position);
				break;
			case 8:
				setGeoContent(holder, message, self, position, customViewType);
				break;
			case 17:
			case 20:
			case 52:
			case 55:
			case 66:
				setCustomContent(holder, message, self, position, viewType, customViewType);
				break;
			case 11:
				setInputStatusContent(holder);
				break;
			default:
				setDefaultContent(holder, self, position);
				break;
			}
		}

		// Runs after the content, so the read label it shows and the send-state button it hides
		// take precedence over what the content path left.
		handleMsgReallyReaded(message, holder, self, customViewType);
	}

	/**
	 * 初始化部分消息内容
	 * @param holder
	 * @param message
	 * @param self
	 * @param position
	 */
	private void contentCommonInit(SimpleViewHolder holder, final YWMessage message,
			boolean self, final int position) {
		// Tags let the shared listeners attached in createSimpleConvertView resolve the message or
		// position of whichever row they fire on.
		holder.receiveState.setTag(message);

		holder.rightView.setTag(position);
		holder.sendState.setTag(message);
		holder.leftView.setTag(position);
		holder.rightText.setTag(position);
		holder.leftText.setTag(position);

		holder.leftHead.setTag(R.id.imgUrl, position);
		holder.rightHead.setTag(R.id.imgUrl, position);

		holder.unReadCount.setTag(message);
		// Recycled rows may still show a previous row's labels or spinner, so these start hidden
		// and only later steps turn them on.
		holder.unReadCount.setVisibility(View.GONE);
		holder.centerCustomMsgUnreadCount.setTag(message);
		holder.centerCustomMsgUnreadCount.setVisibility(View.GONE);
		holder.sendStateProgress.setVisibility(View.GONE);
		// Background rule: 0, or any value of -2 or less, restores the default bubbles on both
		// sides; -1 makes only this message's side transparent; a positive id is used on this
		// message's side only. For example, resId -1 on a sent message clears the right bubble and
		// leaves the left one as it was.
		int resId = mfragment.getMsgBackgroundResId(mConversation, message, self);
		if (resId == 0 || resId <= -2) {
			holder.leftView.setBackgroundResource(R.drawable.aliwx_comment_l_bg);
			holder.rightView.setBackgroundResource(R.drawable.aliwx_comment_r_bg);
		} else if (resId == -1) {
			if (self) {
				holder.rightView.setBackgroundColor(0);
			} else {
				holder.leftView.setBackgroundColor(0);
			}
		} else {
			if (self) {
				holder.rightView.setBackgroundResource(resId);
			} else {
				holder.leftView.setBackgroundResource(resId);
			}
		}
	}

	/**
	 * 处理系统消息、自身发送消息比较特殊的情况比如重发等，实际不用于显示内容
	 * @param holder
	 * @param message
	 * @param self
	 * @param position
	 * @return 是否已经处理完毕
	 */
	private boolean commonContentPretreatment(SimpleViewHolder holder, final YWMessage message,
			boolean self, final int position) {
		//仅针对于旺信玩法的系统消息的处理
		if (message.getSubType() == -1
				|| message.getSubType() == -3
				|| TribeSystemMsgInfo.isTribeSysMsg(message)) {

			// The callback fires when tribe info needed for the tip text arrives, possibly off the
			// main thread, so the refresh is posted to the main looper before touching the
			// adapter. The kit's chat gives no tribe id to the adapter, so a tribe conversation's
			// own is taken.
			String tipsStr = TribeSystemMsgInfo.getMessageInfo(mConversation instanceof ITribeConversation
					? ((ITribeConversation) mConversation).getTribeId() : mTribeId, message,
					new com.alibaba.mobileim.channel.event.IWxCallback() {

						@Override
						public void onSuccess(Object... arg0) {
							Handler handler = new Handler(
									Looper.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChangedWithAsyncLoad();
								}
							});
						}

						@Override
						public void onError(int arg0, String arg1) {
						}

						@Override
						public void onProgress(int arg0) {
						}
					});

			//自定义系统消息样式(不要语言的替换)
			String custom = mfragment.getSystemMessageContent(mfragment, mConversation, tipsStr);
			// The fragment hook decides the tip. Null hides the system layout, an empty string
			// keeps the default text, and any other string replaces it: "" shows tipsStr, "Joined"
			// shows "Joined".
			if (custom == null) {
				holder.sysmsgLayout.setVisibility(View.GONE);
			}
			else {
				if (!TextUtils.isEmpty(custom))
				{
					tipsStr = custom;
				}
				holder.sysmsgLayout.setVisibility(View.VISIBLE);
				holder.sysmsgText.setText(tipsStr);
			}

			// Lets the fragment restyle the tip layout after its text and visibility are set.
			if(mfragment != null){
				mfragment.configureChattingSystemTipsLayout(mfragment, this, message, mConversation, holder.sysmsgLayout);
			}
			// true tells setVisibility that the row is finished.
			return true;
		}

		holder.receiveState.setTag(message);
		// Sending images (1) and GIFs (4) show progress on their own wheel, so isLoop keeps the
		// generic send spinner hidden for them.
		boolean isLoop=false;
		if (self) {
			holder.rightView.setTag(R.id.chat_msg_tag, message);
			holder.rightView.setTag(R.id.chat_msg_tag_type, 1);
			holder.rightView.setTag(position);
			holder.sendStateProgress.setVisibility(View.GONE);
			holder.sendState.setVisibility(View.GONE);
			// Only the unsent states change the send area here; a sent message whose download
			// failed is handled by the else-if below.
			if (message.getHasSend() == YWMessageType.SendState.init
					|| message.getHasSend() == YWMessageType.SendState.sending
					|| message.getHasSend() == YWMessageType.SendState.failed) {
				switch (message.getHasSend()) {
//注：sending的时候要去后台查询一下，是否真的在发送消息，否则退出应用自身发送状态无法变为false
				case init:
				case failed:

					// The first use inflates the ViewStub and the holder keeps the inflated view,
					// so later binds of this row skip inflation.
					if (holder.sendState instanceof ViewStub)
					{
						holder.sendState = (View) ((ViewStub) holder.sendState).inflate();
					}
					holder.sendState.setOnClickListener(reSendmsgClickListener);
					holder.sendState.setVisibility(View.VISIBLE);
					holder.sendState.setTag(message);
					holder.sendStateProgress.setVisibility(View.GONE);
					break;
				case sending:
					// A message still marked sending that the conversation no longer tracks as
					// sending is passed back to the presenter to be sent again.
					if (((Conversation) mConversation).isSendingMessage(message)) {
						int subType=message.getSubType();
						if(subType==1||subType==4){
							isLoop=true;
						}
						if(!isLoop){
							if (holder.sendStateProgress instanceof ViewStub)
							{
								holder.sendStateProgress = (View) ((ViewStub) holder.sendStateProgress).inflate();
							}
							holder.sendStateProgress.setVisibility(View.VISIBLE);
						}
						holder.sendState.setVisibility(View.GONE);

					}else{
						mPresenter.resendMsgInternal(message);
					}
					break;

				default:
					break;
				}

			} else if ((message.getSubType() == 2
					|| message.getSubType() == 4
					|| message.getSubType() == 1 || message.getSubType() == 3)
					&& ((YWFileMessageBody)message.getMessageBody()).getDownloadState() == YWMessageType.DownloadState.fail) {

				// Sent file messages (voice, image, GIF, video) whose download failed show the
				// state button, tagged with the message for the resend listener.
				holder.sendState.setVisibility(View.VISIBLE);
				holder.sendState.setTag(message);
				holder.sendStateProgress.setVisibility(View.GONE);
			}

			holder.rightView.setVisibility(View.VISIBLE);

			holder.rightHead.setVisibility(View.VISIBLE);
			// Loads the sender's avatar from user id and app key; the tags below give the head
			// listeners the same id and key.
			mHelper.setHeadView(holder.rightHead, selfId,
					message.getAuthorAppkey(), true);
			holder.rightHead.setTag(R.id.itemId, selfId);
			holder.rightHead.setTag(R.id.authorAppKey, message.getAuthorAppkey());
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.leftGifView.setVisibility(View.GONE);
			holder.rightGifView.setVisibility(View.GONE);
			holder.rightImageProgress.setTag(message);
		} else {

			// Received row: the chat_msg tags carry the message and side 0 (left) for the content
			// listeners.
			holder.leftView.setTag(R.id.chat_msg_tag, message);
			holder.leftView.setTag(R.id.chat_msg_tag_type, 0);
			holder.leftView.setTag(position);
			holder.leftView.setVisibility(View.VISIBLE);
			holder.leftHead.setVisibility(View.VISIBLE);
			holder.sendStateProgress.setVisibility(View.GONE);
			holder.sendState.setVisibility(View.GONE);
			holder.leftGifView.setVisibility(View.GONE);
			String userId = message.getAuthorUserId();

			mHelper.setHeadView(holder.leftHead, userId,
					message.getAuthorAppkey(), true);
			holder.leftHead.setTag(R.id.itemId, userId);
			holder.leftHead.setTag(R.id.authorAppKey, message.getAuthorAppkey());

			holder.rightGifView.setVisibility(View.GONE);
			holder.downLoadImageProgress.setTag(message);

			// Group, HJ-group and shop conversations show the sender's name above the bubble.
			if (mConversation != null
					&& (mConversation.getConversationType() == YWConversationType.Tribe
							|| mConversation.getConversationType() == YWConversationType.HJTribe || mConversation
								.getConversationType() == YWConversationType.SHOP)) {
				String authorName = "";
				if(mfragment instanceof ChattingFragment){
					tribeMembers = ((ChattingFragment)mfragment).getTribeMembers();
				}

				IYWContact contact = null;
				// With the showTribeMemberNick preference on (default true), the name comes from
				// the member map and then IMUtility.getTribeShowName. When the preference is off
				// or the result is empty, the child account id derived from the user id is shown.
				if (IMPrefsTools.getBooleanPrefs(
						context, "showTribeMemberNick", true)) {
					if (tribeMembers != null) {
						authorName = tribeMembers.get(message.getAuthorId());
					}
					authorName = IMUtility.getTribeShowName(
							message,
							authorName);
					WxLog.v("ChattingDetailAdapter", "authorName: "
							+ authorName);
				}

				holder.leftName.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(authorName)) {
					holder.leftName.setText(authorName);
				} else {
					String uid = message.getAuthorUserId();
					holder.leftName.setText(AccountUtils.getChildAccountId(uid));
				}
			}
	}

		// false lets setVisibility go on to draw the content.
		return false;
	}

	/**
	 * 默认消息仅显示不支持消息
	 * @param holder
	 * @param self
	 * @param position
	 */
	private void setDefaultContent(SimpleViewHolder holder, boolean self, int position) {
		// Unsupported messages use the text bubble only when the fragment returns a positive
		// resource id.
		if (self
				&& mfragment.getRightTextMsgBackgroundResId() > 0) {
			holder.rightView.setBackgroundResource(mfragment
					.getRightTextMsgBackgroundResId());
		}
		if (!self
				&& mfragment.getLeftTextMsgBackgroundResId() > 0) {
			holder.leftView.setBackgroundResource(mfragment
					.getLeftTextMsgBackgroundResId());
		}

		// A sent unsupported message has every content view hidden, while a received one shows the
		// "not supported" string.
		if (self) {
			holder.rightText.setVisibility(View.GONE);
			holder.rightGifView.setVisibility(View.GONE);
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.rightAudioLayout.setVisibility(View.GONE);
			holder.rightText.setTag(position);
			holder.rightCustomMessage.setVisibility(View.GONE);
		} else {
			holder.leftText.setVisibility(View.VISIBLE);
			holder.leftText.setText(R.string.aliwx_msg_not_support);
			holder.leftText.setTag(position);
			holder.leftGifView.setVisibility(View.GONE);
			holder.leftAudioLayout.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			holder.leftCustomMessage.setVisibility(View.GONE);
		}

	}

	/**
	 * 设置自定义消息
	 * @param holder
	 * @param message
	 * @param self
	 * @param position
	 * @param viewType
	 * @param customViewType
	 */
	private void setCustomContent(final SimpleViewHolder holder,
			final YWMessage message, boolean self, final int position,
			int viewType, final int customViewType) {

		// Draws custom kinds 17, 20, 52, 55 and 66. It picks the centre, right or left custom
		// container, fills it with a numbered custom view or the fragment's ready-made view, and
		// routes clicks through the fragment hooks.
		YWConversation conversation = mPresenter.getConversation();
		// Kinds 66 and 17 take a per-conversation bubble: a positive id sets it, a negative one
		// clears it, and 0 keeps the bubble chosen in contentCommonInit.
		if (message.getSubType() == 66
				|| message.getSubType() == 17) {
			if (self) {
				int resId = mfragment.getRightCustomMsgBackgroundResId(conversation);
				if (resId > 0)
					holder.rightView.setBackgroundResource(resId);
				else if (resId < 0)
					holder.rightView.setBackgroundColor(0);
			} else {
				int resId = mfragment.getLeftCustomMsgBackgroundResId(conversation);
				if (resId > 0)
					holder.leftView.setBackgroundResource(resId);
				else if (resId < 0)
					holder.leftView.setBackgroundColor(0);
			}
		}
		final YWMessage  customMsg = message;

		// A ready-made view from the fragment. When it is null and no numbered custom type
		// applies, the message falls back to plain text.
		View view = mfragment.getCustomMessageView(mfragment, customMsg);
		if (view == null && customViewType < 0) {
			showTextSimpleView(holder, customMsg, self, position);
			return;
		}

		LinearLayout customMessage = null;
		// Custom types that hide heads are drawn in the centre container, with both bubbles, both
		// heads and the unread label hidden.
		if (customViewType >= 0 && mfragment.needHideHead(viewType - 12)) {
			if (holder.centerCustomMessage instanceof ViewStub)
			{
				holder.centerCustomMessage = ((ViewStub) holder.centerCustomMessage).inflate();
			}
			holder.leftView.setVisibility(View.GONE);
			holder.rightView.setVisibility(View.GONE);
			holder.leftHead.setVisibility(View.GONE);
			holder.rightHead.setVisibility(View.GONE);
			holder.unReadCount.setVisibility(View.GONE);
			holder.centerCustomMessage.setVisibility(View.VISIBLE);
			customMessage = (LinearLayout)holder.centerCustomMessage;
		} else if (self) {
			if (holder.rightCustomMessage instanceof ViewStub)
			{
				holder.rightCustomMessage = ((ViewStub) holder.rightCustomMessage).inflate();
			}
			holder.rightCustomMessage.setVisibility(View.VISIBLE);
			holder.rightGifView.setVisibility(View.GONE);
			holder.rightText.setVisibility(View.GONE);
			holder.rightAudioLayout.setVisibility(View.GONE);
			customMessage = (LinearLayout)holder.rightCustomMessage;
		} else {
			if (holder.leftCustomMessage instanceof ViewStub)
			{
				holder.leftCustomMessage = ((ViewStub) holder.leftCustomMessage).inflate();
			}
			holder.leftCustomMessage.setVisibility(View.VISIBLE);
			holder.leftGifView.setVisibility(View.GONE);
			holder.leftText.setVisibility(View.GONE);
			holder.leftAudioLayout.setVisibility(View.GONE);
			holder.receiveState.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			customMessage = (LinearLayout)holder.leftCustomMessage;

			YWCustomMessageBody customMessageBody = (YWCustomMessageBody) message.getMessageBody();
			// A transparent custom message reuses the voice unread dot: the dot is hidden when the
			// body's extra data is Integer 1 and shown for any other value.
			if (customMessageBody.getTransparentFlag() == 1) {
				if (holder.leftAudiounread instanceof ViewStub) {
					holder.leftAudiounread = ((ViewStub) holder.leftAudiounread).inflate();
				}
				Object extraData = message.getMessageBody().getExtraData();
				if (extraData instanceof Integer && (Integer) extraData == 1) {
					if (holder.leftAudiounread != null) {
						holder.leftAudiounread.setVisibility(View.GONE);
					}
				} else {
					if (holder.leftAudiounread != null) {
						holder.leftAudiounread.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// needHideName is asked only for numbered custom types; otherwise the sender name stays as
		// the pretreatment set it.
		if (customViewType >= 0 && mfragment.needHideName(viewType - 12)) {
			holder.leftName.setVisibility(View.GONE);
		}

		// Numbered custom views go through getCustomView with the container's first child as the
		// view to reuse. A returned view is added only when the container is empty, so a reused
		// child is updated in place.
		int type = mfragment.getCustomViewType(customMsg);
		if (type >= 0) {
			YWContactHeadLoadHelper helper = new YWContactHeadLoadHelper(context, this);
			View customView = mfragment.getCustomView(mfragment, customMsg,
					customMessage.getChildAt(0), customViewType,
					helper);
			if (customMessage.getChildAt(0) == null && customView != null) {
				customMessage.addView(customView);
			}
		} else if (view != null) {
			// A view can have only one parent and addView throws if it already has one, so the
			// fragment's view is first removed from wherever it was shown before.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null && parent.getChildCount() > 0){
				parent.removeAllViews();
			}
			customMessage.removeAllViews();
			customMessage.addView(view);
		}

		// The generic message hook runs first; the custom-message hook runs only if it returns
		// false.
		customMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mfragment.onMessageClick(mfragment, customMsg)) {
					mfragment.onCustomMessageClick(mfragment, customMsg);
				}
			}
		});

		// Always returns true, so the long press is consumed even when neither hook acts on it.
		customMessage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				//others可以拦截长按事件处理
				if (!mfragment.onMessageLongClick(mfragment, customMsg)) {
					mfragment.onCustomMessageLongClick(mfragment, customMsg);
				}
				return true;
			}
		});
	}

	/**
	 * 设置地理位置消息
	 * @param holder
	 * @param message
	 * @param self
	 * @param position
	 * @param customViewType
	 */
	private void setGeoContent(final SimpleViewHolder holder,
			final YWMessage message, boolean self, final int position,
			final int customViewType) {

		// Location rows take the fragment's geo bubble on their side when its id is positive;
		// otherwise they keep the bubble chosen earlier.
		YWConversation conversation = mPresenter.getConversation();
		int geoResId = mfragment.getRightGeoMsgBackgroundResId(conversation);
		if (self && geoResId > 0) {
			holder.rightView.setBackgroundResource(geoResId);
		}

		geoResId = mfragment.getLeftGeoMsgBackgroundResId(conversation);
		if (!self && geoResId > 0) {
			holder.leftView.setBackgroundResource(geoResId);
		}

		// With no custom geo view and no numbered custom type, the location is shown as plain text
		// by showTextSimpleView, which uses the saved address.
		View view = mfragment.getCustomGeoMessageView(mfragment, message);
		if (view == null && customViewType < 0) {
			showTextSimpleView(holder, message, self, position);
			return;
		}

		final YWMessage msg = message;

		LinearLayout geoMessage = null;
		if (self) {
			if (holder.rightCustomMessage instanceof ViewStub)
			{
				holder.rightCustomMessage = ((ViewStub) holder.rightCustomMessage).inflate();
			}
			holder.rightCustomMessage.setVisibility(View.VISIBLE);
			holder.rightGifView.setVisibility(View.GONE);
			holder.rightText.setVisibility(View.GONE);
			holder.rightAudioLayout.setVisibility(View.GONE);
			geoMessage = (LinearLayout)holder.rightCustomMessage;
		} else {
			if (holder.leftCustomMessage instanceof ViewStub)
			{
				holder.leftCustomMessage = ((ViewStub) holder.leftCustomMessage).inflate();
			}
			holder.leftCustomMessage.setVisibility(View.VISIBLE);
			holder.leftGifView.setVisibility(View.GONE);
			holder.leftText.setVisibility(View.GONE);
			holder.leftAudioLayout.setVisibility(View.GONE);
			holder.receiveState.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			geoMessage = (LinearLayout)holder.leftCustomMessage;
		}

		// Same reuse rule as custom messages: a numbered type goes through getCustomView and is
		// added only to an empty container; otherwise the fragment's view replaces the container's
		// children.
		if (customViewType >= 0) {
			YWContactHeadLoadHelper helper = new YWContactHeadLoadHelper(context, this);
			View customView = mfragment.getCustomView(mfragment, msg,
					geoMessage.getChildAt(0), customViewType, helper);
			if (geoMessage.getChildAt(0) == null && customView != null) {
				geoMessage.addView(customView);
			}
		} else if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null && parent.getChildCount() > 0){
				parent.removeAllViews();
			}
			geoMessage.removeAllViews();
			geoMessage.addView(view);
		}

		geoMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mfragment.onMessageClick(mfragment, msg)) {
					mfragment.onGeoMessageClick(mfragment, msg);
				}
			}
		});

		geoMessage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (!mfragment.onMessageLongClick(mfragment, msg)) {
					mfragment.onGeoMessageLongClick(mfragment, msg);
				}
				return true;
			}
		});
	}

	/**
	 * Typing indicator: the left GIF view takes the size of the left bubble and shows a fixed
	 * drawable, with every other left content view hidden.
	 */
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

	/**
	 * Draws a GIF message. The style handler's bubble is applied first, a positive fragment id
	 * overrides it, and -1 makes the bubble transparent. The message is queued in fileSet on every
	 * bind, and setGifView then plays cached frames or shows a placeholder and loads the
	 * thumbnail.
	 */
	private void setGifContent(SimpleViewHolder holder, YWMessage message, boolean self, int position) {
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

		if (self) {

			holder.rightText.setVisibility(View.GONE);
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.rightAudioLayout.setVisibility(View.GONE);
			holder.downLoadImageProgress.setVisibility(View.GONE);
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.rightCustomMessage.setVisibility(View.GONE);
			if (holder.rightGifView instanceof ViewStub) {
				holder.rightGifView = ((ViewStub) holder.rightGifView).inflate();
			}
			holder.rightGifView.setVisibility(View.VISIBLE);

			// A GIF still being sent shows a progress wheel, inflated, styled and tagged with the
			// message the first time the stub is replaced.
			if (message.getHasSend() == YWMessageType.SendState.sending) {
				if (holder.rightImageProgress instanceof ViewStub) {
					holder.rightImageProgress = ((ViewStub) holder.rightImageProgress).inflate();
					initProgressWheel((ProgressWheel) holder.rightImageProgress);
					holder.rightImageProgress.setTag(message);
				}
				holder.rightImageProgress.setVisibility(View.VISIBLE);
			}
			// Queued so the next loadAsyncTask loads the file, unless its frames are already in
			// the smiley cache.
			fileSet.add(message);
			((GifView) holder.rightGifView).setSelfOtherOrNoEffect(1);
			// A null bubble argument tells setGifView that the message is the user's own.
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
			// The download wheel is inflated and styled only on its first use in this row.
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

	/**
	 * Draws a voice message. The bubble width grows with duration up to 60 seconds, while the
	 * label shows the real length. At density 2 and 10 seconds the width is (int)(2 × (54 + 1.6949
	 * × 10) + 0.5) = 142 px and the height (int)(2 × 30 + 0.5) = 60 px. A 75-second clip shows 75"
	 * at the 60-second width of 311 px.
	 */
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
		String timeDesc = "" + time + "\"";
		time = time > 60 ? 60 : time;
		int height = (int) (30 * scale + 0.5);
		int width = (int) (scale * (54 + 1.694915254237288 * time) + 0.5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

		// Runs before the state checks below, because it can reset a body whose local file is gone
		// to the init state and start its download.
		checkAndInitAudioFile(message);

		if (self) {
			// On first use the voice layout is inflated and its parts are cached in the holder.
			// The fragment may restyle each animation frame (index i, side 0 for right) and the
			// idle icon, which gets an index equal to the frame count.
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
			holder.downLoadRightAudioFail.setVisibility(View.GONE);// 默认进来就要隐藏
			holder.downLoadRightAudioProgerss.setVisibility(View.GONE);
			holder.rightAudioNotPlaying.setVisibility(View.GONE);
			holder.rightCustomMessage.setVisibility(View.GONE);
			// init queues the download and shows the spinner; fail shows the failure icon;
			// downloaded shows the idle icon unless the player is busy. handleAudioView then
			// decides the animation.
			if (audio.getDownloadState() == YWMessageType.DownloadState.init) {
				fileSet.add(message);
				holder.downLoadRightAudioProgerss.setVisibility(View.VISIBLE);
				holder.downLoadRightAudioFail.setVisibility(View.GONE);
			} else if (audio.getDownloadState() == YWMessageType.DownloadState.fail) {
				holder.downLoadRightAudioFail.setVisibility(View.VISIBLE);
			} else {
				if(!isPlaying()){					
					holder.rightAudioNotPlaying.setVisibility(View.VISIBLE);
				}
			}
			handleAudioView(message, holder.rightViewFlipper, holder.rightAudioNotPlaying);
		} else {

			// Same first-use inflation for the left layout, with side 1 passed to the fragment's
			// image hook.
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

			// Received states: a pending download is queued with its spinner, a failed one shows
			// the receive state and failure icon, and a downloaded one shows the idle icon plus
			// the unread dot when the body is not yet read.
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
				if ( audio.getHasRead() != YWMessageType.ReadState.read) {
					if(holder.leftAudiounread instanceof ViewStub){
						holder.leftAudiounread = ((ViewStub) holder.leftAudiounread).inflate();
					}					
					holder.leftAudiounread.setVisibility(View.VISIBLE);
				} 
				// A voice that PlayNextNewAudio started off screen is marked read on this first
				// bind: its dot is hidden, the body saved and the flag reset, so this happens
				// once.
				if(position == currentAudioPosition && needAudioAnimation){
					needAudioAnimation = false;
					holder.leftAudiounread.setVisibility(View.GONE);
					((YWAudioMessageBody) message.getMessageBody()).setHasRead(YWMessageType.ReadState.read);
					mConversation.getMessageLoader().updateMessageTODB(message);
				}
			}
			handleAudioView(message, holder.leftViewFlipper, holder.leftAudioNotPlaying);
		}
	}

	/**
	 * Draws an image message with the same bubble rules as GIFs, then loads its thumbnail through
	 * setBitmapToImageView with resizing on. The wheel is styled and tagged with the current
	 * message on every bind, because the progress receiver checks that tag.
	 */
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
			// The view is tagged with the full-size image reference, for listeners that act on the
			// row.
			holder.rightGifView.setTag(((YWImageMessageBody) message.getMessageBody())
					.getOriContent());

			// Only a sending image shows the wheel at bind time; otherwise it stays hidden until a
			// progress broadcast makes it visible.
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

	/**
	 * Draws a text message: the style handler's bubble and then the fragment's positive ids, the
	 * content as URL pieces or as plain text with smileys, and finally clickable phone numbers.
	 */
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

		if (containUrlMessage(message)) {//处理包含链接的消息
			showUrlView(holder, message, self, position);
		} else {
			showTextSimpleView(holder, message, self, position);
		}

		// Runs after both paths. For URL messages the text views are hidden, so spans added to
		// them are not seen.
		handleNumberClick(holder, message, self);
	}

	/**
	 * Makes phone numbers in the bound text clickable. The current text is reused when it is
	 * already a SpannableString, so its spans stay. A 5-character match is skipped, while an
	 * 11-character one gets a PhoneNumClickSpan. LinkMovementMethod is set so that clicks reach
	 * the spans.
	 */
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
		final Matcher matcher = phoneNumPattern.matcher(ss);
		if (!TextUtils.isEmpty(ss)) {
			//判断是否有手机号码或者电话号码
			while (matcher.find()) {
				String group = matcher.group();
				if (!TextUtils.isEmpty(group) && group.length() >= 7) {
					PhoneNumClickSpan phoneSpan = new PhoneNumClickSpan(mfragment, mConversation, self);
					ss.setSpan(phoneSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			if (self) {
				holder.rightText.setText(ss);
				holder.rightText.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				holder.leftText.setText(ss);
				holder.leftText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

    /*
     * 处理消息的msg read状态
     */
    private void handleMsgReallyReaded(final YWMessage msg,
            final SimpleViewHolder holder, final boolean self, int customViewType) {
        // Read labels apply only when isSupportShowReadFlag holds, that is in one-to-one chats
        // with the flag on.
        if(!isSupportShowReadFlag() || msg == null) {
            return;
        }
        if(holder.unReadCount != null) {
            holder.unReadCount.setClickable(false);
        }
        // Status 0 queues work for the next flush: own messages have their status fetched;
        // received messages other than voice (2) and video (3) are reported read. Voice is
        // reported through setReadllyReaded when playAudio starts it.
        if(msg.getMsgReadStatus() == 0) {
            if(self) {
                msgGetReallyReaded.add(msg);
            } else if(msg.getSubType() != 2 && msg.getSubType() != 3) {
                msgSetReallyReaded.add(msg);
            }
          
        }

        // The read/unread label appears only for own messages already sent or received, and only
        // when the SDK config enables read status; the send-state button is hidden in its place.
        if (self) {
            if(YWAPI.getYWSDKGlobalConfig().enableMsgReadStatus() && (msg.getHasSend() == YWMessageType.SendState.sended || msg.getHasSend() == YWMessageType.SendState.received)) {
                // Centred custom messages use the centre label and others use the normal one,
                // which is clickable only when the message mentions someone.
                if(customViewType >= 0 && mfragment.needHideHead(customViewType)) {
                    holder.unReadCount.setVisibility(View.GONE);
                    holder.centerCustomMsgUnreadCount.setVisibility(View.VISIBLE);
                    holder.centerCustomMsgUnreadCount.setClickable(false);
                    if (msg.getMsgReadStatus() == 1) {
                        holder.centerCustomMsgUnreadCount.setText("已读");
                    } else {
                        holder.centerCustomMsgUnreadCount.setText("未读");
                    }
                } else {
                    holder.centerCustomMsgUnreadCount.setVisibility(View.GONE);
                    holder.unReadCount.setVisibility(View.VISIBLE);
                    if(msg.getAtFlag() > 0) {
                        holder.unReadCount.setClickable(true);
                    } else {
                        holder.unReadCount.setClickable(false);
                    }
                    if (msg.getMsgReadStatus() == 1) {
                        holder.unReadCount.setText("已读");
                    } else {
                        holder.unReadCount.setText("未读");
                    }
                }
                holder.sendState.setVisibility(View.GONE);
            }
        }
        // Received messages are reported at once; fetches for own messages wait for the next
        // loadAsyncTask.
        if(!msgSetReallyReaded.isEmpty()) {//有待设置已读状态的消息
            doMsgReallyReadedJob();
        }
    
   }
    /**
     * 展示文本消息内容
     */
    private void showTextSimpleView(SimpleViewHolder holder, YWMessage msg,
            boolean self, int position) {
         // Shows text with smiley spans: the content for ordinary messages, the summary for custom
         // kinds 66 and 17, and the saved address for location (8). disposeRightContentLayoutSize
         // sets the text view's maximum width first.
         String text = msg.getMessageBody().getContent();
        String str = msg.getMessageBody().getSummary();

        int height = (int) context.getResources().getDimension(
                R.dimen.aliwx_smily_column_width);
        disposeRightContentLayoutSize(holder,msg,self);
        if (self) {
            if (smilyManager != null) {
                CharSequence span = smilyManager.getSmilySpan(context, text,
                        height, true);
                if (span != null) {
                    if (msg.getSubType() == 66
                            || msg.getSubType() == 17) {
                        span = str;
                    }
                    holder.rightText.setText(span);
                } else {
                    if (msg.getSubType() == 66
                            || msg.getSubType() == 17) {
                        holder.rightText.setText(str);
                    } else {
                        holder.rightText.setText(text);
                    }
                }
            } else {
                if (msg.getSubType() == 66
                        || msg.getSubType() == 17) {
                    holder.rightText.setText(str);
                } else {
                    holder.rightText.setText(text);
                }
            }
            if (msg.getSubType() == 8) { //地理位置消息显示保存的地理位置文案
                holder.rightText.setText(((YWGeoMessageBody)msg.getMessageBody()).getAddress());
            }
            holder.rightText.setTag(position);
            holder.rightText.setVisibility(View.VISIBLE);
            holder.rightGifView.setVisibility(View.GONE);
            holder.rightAudioLayout.setVisibility(View.GONE);
            holder.rightCustomMessage.setVisibility(View.GONE);
            
            WxLog.v("ChattingDetailAdapter","atFlag:"+msg.getAtFlag() + " count:" + (msg.getReadCount()+msg.getUnreadCount()));
            // With the group mention feature on, the unread label shows mention progress. A single
            // mention (flag 1, read plus unread equal to 1) shows a single-person read or unread
            // string. Several mentions with 3 unread show the formatted count with 3. A flag above
            // 0 with both counts 0 shows the see-details string. The label stays hidden while the
            // send button or spinner is visible.
            if (YWAPI.getYWSDKGlobalConfig().enableTheTribeAtRelatedCharacteristic()){
            	final boolean atSinglePerson = msg.getAtFlag() == 1 && (msg.getReadCount()+msg.getUnreadCount())==1;
            	final boolean isNotExistInDB=msg.getAtFlag() > 0 && (msg.getReadCount()+msg.getUnreadCount())==0;
	            if(unReadCountClickListener != null) {
	                holder.unReadCount.setTag(msg);
	                holder.unReadCount.setOnClickListener(unReadCountClickListener);
	            }
	            if(msg.getAtFlag() > 0) {
	                if(holder.sendState.getVisibility() == View.VISIBLE || holder.sendStateProgress.getVisibility() == View.VISIBLE) {
	                    holder.unReadCount.setVisibility(View.GONE);
	                } else {
	                    holder.unReadCount.setVisibility(View.VISIBLE);
	                }
	            } else {
	                holder.unReadCount.setVisibility(View.GONE);
	            }
	            if(msg.getUnreadCount() > 0) {
	            	if (msg.getAtFlag() > 0&&!atSinglePerson){  //@多人且有未读时，显示未读人数
	            		 holder.unReadCount.setText(String.format(context.getResources().getString(R.string.aliwx_at_msg_unread_count),msg.getUnreadCount()));
	            	}
	            	else if (atSinglePerson){ //@一个人且未读
	            		holder.unReadCount.setText(context.getResources().getString(R.string.aliwx_send_at_message_unread));
	            	}
	            } else {
	            	if (msg.getAtFlag() > 0&&!atSinglePerson){ //@多人且全部已读
	            		 holder.unReadCount.setText(context.getResources().getString(R.string.aliwx_send_at_all_message_read));
	            	}
	            	else if (atSinglePerson){
	            		 holder.unReadCount.setText(context.getResources().getString(R.string.aliwx_send_at_message_read));
	            	}
	            	if (isNotExistInDB){//atFlag大于0，但已读未读数都为0
	            		 holder.unReadCount.setText(context.getResources().getString(R.string.aliwx_send_at_message_see_detail));
	            	}
	            }
	            if(holder.unReadCount.getVisibility() == View.VISIBLE) {
	            }
	        } else {
	            if(holder.unReadCount != null)
	                 holder.unReadCount.setVisibility(View.GONE);
	        	
	        }
            // Text colour: the per-conversation colour wins, then the fragment's general right
            // colour; if neither is positive the current colour is left unchanged.
            int customTextColorId = mfragment.getCustomTextColor(mConversation,
                    true, 1);
            if (customTextColorId > 0) {
                int rightTextColor = mfragment.getResources().getColor(
                        customTextColorId);
                holder.rightText.setTextColor(rightTextColor);
            } else if (mfragment.getCustomRightTextColorId() > 0) {
                int rightTextColor = mfragment.getResources().getColor(
                        mfragment.getCustomRightTextColorId());
                holder.rightText.setTextColor(rightTextColor);
            }
        } else {
            if (smilyManager != null) {
                CharSequence span = smilyManager.getSmilySpan(context, text,
                        height, true);
                if (span != null) {
                    if (msg.getSubType() == 66
                            || msg.getSubType() == 17) {
                        span = str;
                    }
                    holder.leftText.setText(span);
                } else {
                    if (msg.getSubType() == 66
                            || msg.getSubType() == 17) {
                        holder.leftText.setText(str);
                    } else {
                        holder.leftText.setText(text);
                    }
                }
            } else {
                if (msg.getSubType() == 66
                        || msg.getSubType() == 17) {
                    holder.leftText.setText(str);
                } else {
                    holder.leftText.setText(text);
                }
            }
            
            if (msg.getSubType() == 8) {//地理位置消息显示保存的地理位置文案
                holder.leftText.setText(((YWGeoMessageBody)msg.getMessageBody()).getAddress());
            }
            boolean securityFlag = false;
            holder.leftText.setTag(position);
            holder.leftText.setVisibility(View.VISIBLE);
            holder.leftAudioLayout.setVisibility(View.GONE);
            holder.downLoadImageProgress.setVisibility(View.GONE);
            holder.leftCustomMessage.setVisibility(View.GONE);
            // Same colour order for received text, using the fragment's left colour as the second
            // choice.
            int customTextColorId = mfragment.getCustomTextColor(mConversation,
                    false, 1);
            
            if (customTextColorId > 0) {
                int leftTextColor = mfragment.getResources().getColor(
                        customTextColorId);
                holder.leftText.setTextColor(leftTextColor);
            } else if (mfragment.getCustomLeftTextColorId() > 0) {
                int leftTextColor = mfragment.getResources().getColor(
                        mfragment.getCustomLeftTextColorId());
                holder.leftText.setTextColor(leftTextColor);
            }
        }
    }
    /**
     * 展示包含 网络URL的消息内容
     */
    private void showUrlView(SimpleViewHolder holder, final YWMessage msg, final boolean self, final int position) {
        // Renders text that contains URLs as a column of views in the side's custom container.
        // getSpiltMessage cuts the text into URL and non-URL pieces. A piece that fully matches
        // WEB_URL becomes, in this order of preference, an item link, a fragment view, a goods
        // bitmap or a plain link; any other piece becomes a text view with smileys and embedded
        // link spans.
        LinearLayout currentCustomMessageView = null;
        // Maximum piece width in dp, multiplied by density; at density 3 it is 720 px.
        int customMessageViewWidth = 240;
        if(self) {
            if (holder.rightCustomMessage instanceof ViewStub) {
                holder.rightCustomMessage = ((ViewStub)holder.rightCustomMessage).inflate();
            }
            holder.rightCustomMessage.setVisibility(View.VISIBLE);
            holder.rightGifView.setVisibility(View.GONE);
            holder.rightText.setVisibility(View.GONE);
            holder.rightAudioLayout.setVisibility(View.GONE);
            currentCustomMessageView = (LinearLayout)holder.rightCustomMessage;
        } else {
            if (holder.leftCustomMessage instanceof ViewStub) {
                holder.leftCustomMessage = ((ViewStub)holder.leftCustomMessage).inflate();
            }
            holder.leftCustomMessage.setVisibility(View.VISIBLE);
            holder.leftGifView.setVisibility(View.GONE);
            holder.leftText.setVisibility(View.GONE);
            holder.leftAudioLayout.setVisibility(View.GONE);
            holder.receiveState.setVisibility(View.GONE);
            holder.downLoadImageProgress.setVisibility(View.GONE);
            currentCustomMessageView = (LinearLayout)holder.leftCustomMessage;
        }
        // Old children are cleared because the container is reused by recycled rows.
        currentCustomMessageView.removeAllViews();
        currentCustomMessageView.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout customMessageView = currentCustomMessageView;

        List<String> urlStringList = getSpiltMessage(msg);
        for(final String itemUrl : urlStringList) {
            boolean hasShow = false;
            matcher = webPattern.matcher(itemUrl.trim());
            if(matcher.matches()) {

                // Recognised item URLs get a text view with a click span and, once the item bitmap
                // is cached, an image span; a missing bitmap is queued for loading.
                if(AsyncLoadMessageTaobaoItemTask.mMatcher.isTaobaoItemUrl(itemUrl)) {

                    TextView urlTextView = new TextView(context);
                    urlTextView.setText(itemUrl);
                    urlTextView.setMaxWidth((int) (customMessageViewWidth * scale));
                    showTBItemUrl(urlTextView, self, self, itemUrl, msg);
                    customMessageView.addView(urlTextView);
                    urlTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The message hook is called first, but onUrlClick runs whatever it
                            // returns.
                            if(!mfragment.onMessageClick(mfragment, msg)) {
                            }
                            mfragment.onUrlClick(msg, itemUrl, mPresenter.getConversation());
                        }
                    });
                    urlTextView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Returns the hook's own result, so an unhandled long press is not
                            // consumed here.
                            return mfragment.onMessageLongClick(mfragment, msg);
                        }
                    });
                    hasShow = true;
                } else {
                    View view = mfragment.getCustomUrlView(mfragment, msg, itemUrl, mPresenter.getConversation());
                    if(view != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        if (parent != null && parent.getChildCount() > 0) {
                            parent.removeAllViews();
                        }
                        customMessageView.addView(view);
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mfragment.onUrlClick(msg, itemUrl, mPresenter.getConversation());
                            }
                        });
                        hasShow = true;
                    } else {
                        // Goods info from the fragment is drawn into a bitmap once and cached
                        // under the URL. The file name is the URL's MD5 name plus "v0", and the
                        // text is white on own messages and black on received ones.
                        GoodsInfo fromUserInput = mfragment.getGoodsInfoFromUrl(mfragment, msg, itemUrl, mPresenter.getConversation());
                        Bitmap bitmap = null;
                        if(fromUserInput != null) {
                            Bitmap image = fromUserInput.getImage();
                            JSONObject goodsInfo = fromUserInput.getGoodsInfo();
                            bitmap = bitmapCache.get(itemUrl);
                            if(bitmap == null) {
                                AsyncLoadMessageTaobaoItemTask task = new AsyncLoadMessageTaobaoItemTask(bitmapCache, this, context);
                                
                                String resultFileName = WXUtil.getMD5FileName(itemUrl) + "v0";
                                int textClor = Color.BLACK;
                                if (self) {
                                    textClor = Color.WHITE;
                                }
                                bitmap = task.createItemBitmap(image, goodsInfo, resultFileName, textClor);
                                bitmapCache.save(itemUrl, bitmap);
                            }
                        }
                        if(bitmap != null) {
                            ImageView iv_url = new ImageView(context);
                            iv_url.setImageBitmap(bitmap);
                            customMessageView.addView(iv_url);
                            hasShow = true;
                        }
                    }
                }
                // Fallback link view. Colours resolve as the per-conversation colour (kind 1 for
                // text, kind 2 for links), then the fragment's side colour, then white for own and
                // black for received messages.
                if(!hasShow) {
                    TextView urlTextView = new TextView(context);
                    if(self) {
                        int customTextColorId = mfragment.getCustomTextColor(mConversation,
                                true, 1);
                        if (customTextColorId > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    customTextColorId);
                            urlTextView.setTextColor(leftTextColor);
                        } else if (mfragment.getCustomRightTextColorId() > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    mfragment.getCustomRightTextColorId());
                            urlTextView.setTextColor(leftTextColor);
                        }else{
                            urlTextView.setTextColor(mfragment.getResources().getColor(R.color.aliwx_white));
                        }
                        
                        customTextColorId = mfragment.getCustomTextColor(mConversation,true, 2);
                        if (customTextColorId > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    customTextColorId);
                            urlTextView.setLinkTextColor(leftTextColor);
                        } else if (mfragment.getCustomRightLinkTextColorId() > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    mfragment.getCustomRightLinkTextColorId());
                            urlTextView.setLinkTextColor(leftTextColor);
                        }else{
                            urlTextView.setLinkTextColor(mfragment.getResources().getColor(R.color.aliwx_white));
                        }
                        
                    } else {
                        int customTextColorId = mfragment.getCustomTextColor(mConversation, false, 1);
                        if (customTextColorId > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    customTextColorId);
                            urlTextView.setTextColor(leftTextColor);
                        } else if (mfragment.getCustomLeftTextColorId() > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    mfragment.getCustomLeftTextColorId());
                            urlTextView.setTextColor(leftTextColor);
                        }else{
                            urlTextView.setTextColor(mfragment.getResources().getColor(R.color.aliwx_black));
                        }
                        
                        customTextColorId = mfragment.getCustomTextColor(mConversation, false, 2);
                        if (customTextColorId > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    customTextColorId);
                            urlTextView.setLinkTextColor(leftTextColor);
                        } else if (mfragment.getCustomLeftLinkTextColorId() > 0) {
                            int leftTextColor = mfragment.getResources().getColor(
                                    mfragment.getCustomLeftLinkTextColorId());
                            urlTextView.setLinkTextColor(leftTextColor);
                        }else{
                            urlTextView.setLinkTextColor(mfragment.getResources().getColor(R.color.aliwx_black));
                        }
                        
                    }

                    // The whole URL becomes one URLSpan. No movement method is set on this view,
                    // so clicks reach the view's own listener.
                    urlSpan = new URLSpan(itemUrl);
                    spannableStringBuilder = new SpannableStringBuilder(itemUrl);
                    spannableStringBuilder.setSpan(urlSpan, 0, itemUrl.length() , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    urlTextView.setText(spannableStringBuilder);
                    urlTextView.setPadding(IMUtil.dip2px(context, 5),
                            IMUtil.dip2px(context, 5),
                            IMUtil.dip2px(context, 5),
                            IMUtil.dip2px(context, 5));
                    urlTextView.setMaxWidth((int) (customMessageViewWidth * scale));

                    urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (int) context.getResources().getDimension(
                                    R.dimen.aliwx_common_text_size));
                    customMessageView.addView(urlTextView);
                    urlTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mfragment.onMessageClick(mfragment, msg)) {
                            }
                            mfragment.onUrlClick(msg, itemUrl, mPresenter.getConversation());
                        }
                    });
                    // Unless the fragment consumes it, the long press goes to the presenter with
                    // the whole container as anchor.
                    urlTextView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!mfragment.onMessageLongClick(mfragment, msg)) {
                                mPresenter.onItemLongClick(position, customMessageView);
                            }
                            return true;
                        }
                    });
                }
            } else {
                // Non-URL piece, with the same text size, padding and maximum width as the link
                // views.
                TextView urlTextView = new TextView(context);
                urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int) context.getResources().getDimension(
                                R.dimen.aliwx_common_text_size));
                urlTextView.setPadding(IMUtil.dip2px(context, 5),
                        IMUtil.dip2px(context, 5),
                        IMUtil.dip2px(context, 5),
                        IMUtil.dip2px(context, 5));
                urlTextView.setMaxWidth((int) (customMessageViewWidth * scale));

                int height = (int) context.getResources().getDimension(
                        R.dimen.aliwx_smily_column_width);
                if (smilyManager != null) {
                    CharSequence span = smilyManager.getSmilySpan(context,
                            itemUrl, height, true);
                    URLSpan tempurlSpan = null;
                    if (span != null) {
                        spannableStringBuilder = new SpannableStringBuilder(span);
                        matcher = webPattern.matcher(span);
                        while (matcher.find()) {
                            tempurlSpan = new URLSpan(spannableStringBuilder.subSequence(matcher.start(), matcher.end()).toString());
                            spannableStringBuilder.setSpan(tempurlSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        urlTextView.setText(spannableStringBuilder);
                    } else {
                          urlTextView.setText(itemUrl);
                    }
                    String url = tempurlSpan == null ? null : tempurlSpan.getURL();
                    final StringBuilder sb =new StringBuilder();
                    if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                        sb.append("http://").append(url);
                    }else{
                        sb.append(url);
                    }
                    urlTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mfragment.onMessageClick(mfragment, msg)) {
                            }
                           if (sb.toString().length() >0 && !sb.toString().equals("null")) {
                             mfragment.onUrlClick(msg, sb.toString(), mPresenter.getConversation());
                           }
                        }
                    });
                    urlTextView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!mfragment.onMessageLongClick(mfragment, msg)) {
                                mPresenter.onItemLongClick(position, customMessageView);
                            }
                            return true;
                        }
                    });
                }
                
                // Text and link colours fall back from the per-conversation colour to the
                // fragment's side colour, then to white for own and black for received messages.
                if(self) {
                    int customTextColorId = mfragment.getCustomTextColor(mConversation,
                            true, 1);
                    if (customTextColorId <= 0) {
                        customTextColorId = mfragment.getCustomRightTextColorId();
                    }
                    if (customTextColorId > 0) {
                        int leftTextColor = mfragment.getResources().getColor(
                                customTextColorId);
                        urlTextView.setTextColor(leftTextColor);
                    } else {
                        urlTextView.setTextColor(mfragment.getResources().getColor(R.color.aliwx_white));
                    } 
                    
                    customTextColorId = mfragment.getCustomTextColor(mConversation,true, 2);
                    if (customTextColorId <= 0) {
                        customTextColorId = mfragment.getCustomRightLinkTextColorId();
                    }
                    if (customTextColorId > 0) {
                        int leftTextColor = mfragment.getResources().getColor(
                                customTextColorId);
                        urlTextView.setLinkTextColor(leftTextColor);
                    } else {
                        urlTextView.setLinkTextColor(mfragment.getResources().getColor(R.color.aliwx_white));
                    }
                }else{
                   int customTextColorId = mfragment.getCustomTextColor(mConversation,
                            false, 1);
                    if (customTextColorId <= 0) {
                        customTextColorId = mfragment.getCustomLeftTextColorId();
                    }
                    if (customTextColorId > 0) {
                        int leftTextColor = mfragment.getResources().getColor(
                                customTextColorId);
                        urlTextView.setTextColor(leftTextColor);
                    } else {
                        urlTextView.setTextColor(mfragment.getResources().getColor(R.color.aliwx_black));
                    } 
                    
                   customTextColorId = mfragment.getCustomTextColor(mConversation,false, 2);
                    if (customTextColorId <= 0) {
                        customTextColorId = mfragment.getCustomLeftLinkTextColorId();
                    }
                    if (customTextColorId > 0) {
                        int leftTextColor = mfragment.getResources().getColor(
                                customTextColorId);
                        urlTextView.setLinkTextColor(leftTextColor);
                    } else {
                        urlTextView.setLinkTextColor(mfragment.getResources().getColor(R.color.aliwx_black));
                    } 
                                    
                }
                
                customMessageView.addView(urlTextView);
            }
        }
    }

	/**
	 * Uses find, so a URL anywhere triggers the URL layout. "see a.com" qualifies even though
	 * getSpiltMessage only splits on http(s) links; the whole text then becomes one non-URL piece
	 * whose link is added as a span.
	 */
	private boolean containUrlMessage(YWMessage message) {
		String content = message.getMessageBody().getContent();
		if (!TextUtils.isEmpty(content) && webPattern.matcher(content).find())
			return true;
		return false;
	}
	
	/**
	 * Maps a remote voice reference to its cached file: storage path, separator, MD5 file name. An
	 * empty value, or one already under the storage path, is returned unchanged.
	 */
	private static String getLocalAudioPath(String content) {
		if (!(TextUtils.isEmpty(content)) && !content.startsWith(StorageConstant.getFilePath())) {
			return StorageConstant.getFilePath() + File.separator + WXUtil.getMD5FileName(content);
		}
		return content;
	}

	private List<String> getSpiltMessage(YWMessage message) {
		List<String> result = new ArrayList<String>();
		String content = message.getMessageBody().getContent();
		String p = "http[s]?:\\/\\/([\\w-]+\\.)+[\\w-]+([\\w\\.\\-/?%:&*=]*)";
		Pattern pt = Pattern.compile(p);
		Matcher m = pt.matcher(content);
		int start = 0;
		int end = 0;
		int lastend = 0;
		boolean isFirst = true;
		while (m.find()) {
			 start = m.start();
			 end = m.end();
			 if (isFirst){
				 isFirst = false;
				 String str = content.substring(0, start);
				 if (str.length() > 0)
					result.add(str.trim());
			 }
			 // lastend above 0 means a previous link has ended, so the text between it and this
			 // link is a piece.
			 if (lastend > 0  && lastend < start){
				 String str = content.substring(lastend, start).trim();
				 if (str.length() > 0)
					 result.add(str);
			 }
			 
			 if (start < end){
				 String str = content.substring(start, end);
				 result.add(str);
			 }
			 lastend = end;
		}
		// Text after the last link, trimmed, becomes the final piece.
		if (lastend > 0){
			String str = content.substring(lastend).trim();
			if (str.length() > 0)
				result.add(str);
		} else if (content.length() > 0){
			result.add(content);
		}
		return result;
	}
	
	/**
	 * Plays a GIF message in movieView; a null bubble layout marks the message as the user's own.
	 * Decoded frames from the smiley cache play at once and mark the body downloaded. Otherwise a
	 * frame resource from the cache may stand in while the file is queued, and
	 * setBitmapToImageView loads the thumbnail without forcing a resize.
	 */
	private void setGifView(GifView movieView, YWMessage msg,
						   ProgressWheel progressBar,
						   View receiveState,
						   int position, RelativeLayout leftLayout) {
		if (movieView == null || msg == null)
			return;
		boolean self = false;
		if (leftLayout != null){
			leftLayout.setVisibility(View.VISIBLE);
		} else {
			self = true;
		}
		if (msg.getMessageBody() instanceof YWImageMessageBody) {
			YWImageMessageBody messageBody = (YWImageMessageBody) msg.getMessageBody();
			String gifString = messageBody.getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE);

			// reset clears the previous message's frames; the URL set next records what this view
			// now shows.
			movieView.reset();
			movieView.setImageUrl(gifString);
			// When the message was last drawn in another GifView, that view is stopped, so a
			// recycled view does not keep animating the old GIF.
			if (null == gifViewLRUMap) {
				gifViewLRUMap = new IMLRUMap<YWMessage, GifView>(10);
			}
			if(!gifViewLRUMap.containsKey(msg)) {
				gifViewLRUMap.put(msg, movieView);
			} else {
				if(gifViewLRUMap.get(msg) != movieView) {
					GifView oldGifView = gifViewLRUMap.put(msg, movieView);
					if (null != oldGifView) {
						oldGifView.stopPlay();
					}
				}
			}
			if (!TextUtils.isEmpty(gifString)) {
				List<GifFrame> frames = smilyManager.getGif(gifString);
				int size[] = disposeGifSie(messageBody);
				int showWidth = size[0];
				int showHeight = size[1];
				if (frames != null) {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					movieView.getLayoutParams().width = showWidth;
					movieView.getLayoutParams().height = showHeight;
					movieView.setVisibility(View.VISIBLE);
					movieView.setFrames(frames);
					movieView.startPlay();
					messageBody.setHasDownload(YWMessageType.DownloadState.success);
				} else {

					movieView.setVisibility(View.VISIBLE);
					// A non-zero frame is a drawable resource shown at the GIF size. Download
					// state is handled only for messages past sending: init queues the file and
					// shows progress, fail hides the state and progress, and a downloaded body is
					// queued again as well.
					int frame = smilyManager.getGifFrame(gifString);
					if (frame != 0) {
						movieView.getLayoutParams().width = showWidth;
						movieView.getLayoutParams().height = showHeight;
						movieView.setImageResource(frame);
						if (msg.getHasSend() != YWMessageType.SendState.init && msg.getHasSend() != YWMessageType.SendState.sending) {
							if (messageBody.getDownloadState() == YWMessageType.DownloadState.init) {
								fileSet.add(msg);
								updateProgressBar(progressBar, messageBody);
								if (receiveState != null)
									receiveState.setVisibility(View.GONE);
							} else if (messageBody.getDownloadState() == YWMessageType.DownloadState.fail) {
								if (receiveState != null){
									receiveState.setVisibility(View.GONE);
									receiveState.setTag(msg);
								}
								if (progressBar != null)
									progressBar.setVisibility(View.GONE);
							} else {
								fileSet.add(msg);
								if (progressBar != null)
									progressBar.setVisibility(View.GONE);
								if (receiveState != null && msg.getHasSend() != YWMessageType.SendState.init)
									receiveState.setVisibility(View.GONE);
							}

						}
					}else {
						WxLog.v("test1", "GIF setBitmapToImageView" + gifString);
					}
					setBitmapToImageView(msg, movieView, progressBar, receiveState, false, position, self);
				}
			} else {
				movieView.setImageBitmap(defaultPhoto);
			}
		} else {
			movieView.setImageBitmap(defaultPhoto);
		}
	}

	/**
	 * Shows the thumbnail of an image (its thumbnail URL) or of a video (its frame picture) and
	 * updates the progress and state views. IMThumbnailUtils resizes the view when asked, or when
	 * real dimensions exist, and the GIF subtype uses disposeGifSie sizes. A memory-cache hit is
	 * drawn at once; a miss goes through imageLoader with side-specific placeholders.
	 */
	private void setBitmapToImageView(YWMessage msg, GifView imageView,
										 ProgressWheel progressBar,
										 View receiveState,
										 boolean reSetImageView, 
										 int position, boolean self) {
		final int type_video = 1;
		final int type_img = 0;
		if (msg == null || imageView == null) {
			return;
		}
		imageView.setEnable(true);
		String url = null;
		YWFileMessageBody tYWFileMessageBody = null;
		int type = 0;
		int width = 0;
		int height = 0;
		
		if (msg.getMessageBody() instanceof YWImageMessageBody) {
			YWImageMessageBody tYWImageMessageBody = (YWImageMessageBody) msg.getMessageBody();
			tYWFileMessageBody = tYWImageMessageBody;
			url = tYWImageMessageBody.getContent(YWEnum.ShowImageResolutionType.THUMNAIL_IMAGE);
			width = tYWImageMessageBody.getWidth();
			height = tYWImageMessageBody.getHeight();
			
			if("gif".equals(((Message)msg).getMimeType())) {
				int size[] = disposeGifSie(tYWImageMessageBody);
				width = size[0];
				height = size[1];
			}
			type = type_img;
			// Registering the wheel under the message content lets picProgressReceiver match
			// broadcasts for this image; video wheels register under the frame URL.
			if(progressBar != null)
				imageProgressMap.put(msg.getContent(), progressBar);
		} else if (msg.getMessageBody() instanceof YWVideoMessageBody) {
			YWVideoMessageBody tYWVideoMessageBody = (YWVideoMessageBody) msg.getMessageBody();
			tYWFileMessageBody = tYWVideoMessageBody;
			url = tYWVideoMessageBody.getFramePic();
			width = tYWVideoMessageBody.getWidth();
			height = tYWVideoMessageBody.getHeight();
			type = type_video;
			if(progressBar != null)
				imageProgressMap.put(url, progressBar);
		}
		
		if (IMChannel.DEBUG) {
			WxLog.v("ChattingDetailAdapter@originalPic", "加载[缩略图] position: " + position + " URL: " + url);
		}
		
		imageView.stopPlay();
		imageView.setImageUrl(url);

		// Equivalent to reSetImageView || (width > 0 && height > 0). IMThumbnailUtils decides the
		// final size, and a non-positive result leaves the view's size unchanged.
		if (reSetImageView || (!reSetImageView && width > 0 && height > 0)) {
			int dimension[] = IMThumbnailUtils.getResizedDimensionOfThumbnailForImageView(width, height);
			if (dimension[0] > 0 && dimension[1] > 0) {
				imageView.getLayoutParams().width = dimension[0];
				imageView.getLayoutParams().height = dimension[1];
			}
		}


		// sub type 4: GIF image, sized like the GIF view
		if (msg.getSubType() == 4) {
			int size[] = disposeGifSie((YWImageMessageBody) msg.getMessageBody());
			imageView.getLayoutParams().width = size[0];
			imageView.getLayoutParams().height = size[1];
		}

        imageView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(url)) {
			WxLog.v("ChattingDetailAdapter","get bitmapCache " + url);
			Message message = (Message)msg;
			String localPath = null;
			// A reference not starting with "http" is a local file and is stored on the message.
			// For a remote one, the stored local path is read back and used as a second cache key
			// when the URL misses.
			if(url != null && !url.startsWith("http")) {
				message.setImageLocalPath(url);
				WxLog.d("test", "localPath1:" + url);
			} else if (url != null) {
				localPath =  message.getImageLocalPath();
			}

			String md5Url = WXUtil.getMD5Value(url);
			Bitmap bitmap = wxImageCache.getBitmapFromMemCache(md5Url);
			if(bitmap == null && localPath != null){
                bitmap = wxImageCache.getBitmapFromMemCache(WXUtil.getMD5Value(localPath));
            }

			if (bitmap != null) {
				// When the last row gets its image from cache, the presenter is asked to scroll
				// the list.
				if(position == list.size()-1)
					mPresenter.scollListToPosition();
				imageView.setImageBitmap(bitmap);
				YWMessageType.DownloadState state = tYWFileMessageBody.getDownloadState();
				// A bitmap found in the cache means the file is available, so a body marked failed
				// is changed to success and saved.
				if (state == YWMessageType.DownloadState.fail){
					tYWFileMessageBody.setHasDownload(YWMessageType.DownloadState.success);
					mConversation.getMessageLoader().updateMessageTODB(msg);
					WxLog.v("test1","DownloadState suc" + url);
				}
			} else {
				try {
					if (type == type_video) {
                        if(self){
                            imageView.setDefaultImageResId(R.drawable.aliwx_default_black_bg);
                            imageView.setErrorImageResId(R.drawable.aliwx_default_black_bg);
                        }else{
                            imageView.setDefaultImageResId(R.drawable.aliwx_default_black_bg);
                            imageView.setErrorImageResId(R.drawable.aliwx_default_black_bg);
                        }
					} else if (type == type_img) {
                        if(self){
                            imageView.setDefaultImageResId(R.drawable.aliwx_default_photo_right);
                            imageView.setErrorImageResId(R.drawable.aliwx_fail_photo_right);
                        }else{
                            imageView.setDefaultImageResId(R.drawable.aliwx_default_photo);
                            imageView.setErrorImageResId(R.drawable.aliwx_fail_photo_left);
                        }
					} 
					
                    imageView.setImageUrl(url, imageLoader);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			YWMessageType.DownloadState state = tYWFileMessageBody.getDownloadState();
			YWMessageType.SendState sendState = msg.getHasSend();
			// State views change only for messages past init and sending. A pending download hides
			// the state view; a failed download hides it and tags it; a finished one hides the
			// wheel and shows the state view only for a failed send.
			if (sendState != YWMessageType.SendState.init && sendState != YWMessageType.SendState.sending ) {
				if(state == YWMessageType.DownloadState.init) {
					if (receiveState != null)
						receiveState.setVisibility(View.GONE);
				} else if (state == YWMessageType.DownloadState.fail){
					if (receiveState != null){
						receiveState.setVisibility(View.GONE);
						receiveState.setTag(msg);
					}
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				} else {
					if (receiveState != null){
						if (sendState == YWMessageType.SendState.failed) {
                            if(receiveState instanceof ViewStub) 
                            	receiveState = ((ViewStub)receiveState).inflate();
							receiveState.setVisibility(View.VISIBLE);
						} else {
                            receiveState.setVisibility(View.GONE);
                        }
					}
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			} else {
                // While the message is sending, the wheel shows the body's stored progress.
                if (sendState == YWMessageType.SendState.sending) {
                	if (progressBar != null) {
                		progressBar.setVisibility(View.VISIBLE);
                		progressBar.setProgress(tYWFileMessageBody.getDownloadProgress());

                	}
                }
			}
		} else {
			// With an empty URL only the placeholders are set and the wheel is hidden.
			imageView.setVisibility(View.VISIBLE);
			try {
                if(self){
                    imageView.setDefaultImageResId(R.drawable.aliwx_default_photo_right);
                    imageView.setErrorImageResId(R.drawable.aliwx_fail_photo_right);
                }else{
                    imageView.setDefaultImageResId(R.drawable.aliwx_default_photo);
                    imageView.setErrorImageResId(R.drawable.aliwx_fail_photo_left);
                }
                imageView.setImageUrl(url, imageLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws an image from the body content. A cached bitmap is sized by IMThumbnailUtils;
	 * otherwise an imageLoader request is made with side placeholders; empty content shows the
	 * side-specific failure image.
	 */
	private void setDefaultImageView(GifView imageView, YWMessage msg, boolean self) {
		String name = msg.getMessageBody().getContent();
		imageView.setImageUrl(name);
		if (!TextUtils.isEmpty(name)) {
			WxLog.v("ChattingDetailAdapter", "get md5 imageview" + name);
			String md5Name = WXUtil.getMD5Value(name);
			Bitmap bitmap = wxImageCache.getBitmapFromMemCache(md5Name);
			imageView.setVisibility(View.VISIBLE);
			if (bitmap != null) {
				IMThumbnailUtils.setImageViewSize(bitmap, imageView);
				imageView.setImageBitmap(bitmap);
			} else {
				// 本地异步加载
				try {
					if(self){
						imageView.setDefaultImageResId(R.drawable.aliwx_default_photo_right);
						imageView.setErrorImageResId(R.drawable.aliwx_fail_photo_right);
					}else{
						imageView.setDefaultImageResId(R.drawable.aliwx_default_photo);
						imageView.setErrorImageResId(R.drawable.aliwx_fail_photo_left);
					}
					imageView.setImageUrl(name, imageLoader);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			if (self)
				imageView.setImageResource(R.drawable.aliwx_fail_photo_right);
            else
            	imageView.setImageResource(R.drawable.aliwx_fail_photo_left);

        }
    }

	/**
	 * The wheel is shown with the stored percentage only while progress is below 100 and the
	 * download is still pending; otherwise it is reset to 0 and hidden. A ViewStub is inflated
	 * first.
	 */
	private final void updateProgressBar(View progressBar, YWFileMessageBody msg) {
		if(progressBar instanceof ViewStub) 
        	progressBar = ((ViewStub)progressBar).inflate();
		if (msg.getDownloadProgress() < 100 && msg.getDownloadState() == YWMessageType.DownloadState.init && progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			((ProgressWheel) progressBar).setProgress(msg.getDownloadProgress());
		} else {
			if (progressBar != null) {
				((ProgressWheel) progressBar).setProgress(0);
				progressBar.setVisibility(View.GONE);
			}
		}
	}
    

	@Override
	public int getCount() {
		if (list != null)
			return list.size();
		else
			return 0;
	}

	/**
	 * Returns null for positions past the end instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		if (list != null && list.size() > position)
			return list.get(position);
		else
			return null;
	}

	/**
	 * The position itself is the id, so ids are not stable when messages are inserted.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Styles a progress wheel with sizes scaled by density; at density 3 the bar is 12 px wide and
	 * the rim 15 px.
	 */
	private void initProgressWheel(ProgressWheel progressBar) {
		progressBar.setBarColor(context.getResources().getColor(
				android.R.color.white));
		progressBar.setBarLength((int) (3 * scale));
		progressBar.setBarWidth((int) (4 * scale));
		progressBar.setRimColor(context.getResources().getColor(
				R.color.aliwx_rim_color));
		progressBar.setRimWidth((int) (5 * scale));
		progressBar.setSpinSpeed((int) (3 * scale));
		progressBar.setText("Click\none of the\nbuttons");
		progressBar.setTextColor(0xFF222222);
		progressBar.setTextSize((int) (14 * scale));
	}

    /**
     * 创建普通消息convertView
     */
    private View createSimpleConvertView() {
        // Inflates the simple row layout once per new row and caches its parts in a
        // SimpleViewHolder stored as the view tag. The shared listeners are attached only here.
        // Many fields start as ViewStubs and are replaced by the inflated view the first time a
        // bind needs them, which is why later code tests instanceof ViewStub.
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

        // Also records the left-side video stubs, which are not looked up above.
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
        // Maps a message to a view type: templates (subtype 65) by template id, subtype 9 to 10,
        // fragment custom types to 12 plus their index, a headless custom view to 11,
        // handler-known subtypes to the handler's type, and everything else to 0. Positions
        // outside the list also give 0.
        if (list != null && position >= 0 && position < list.size()) {
            YWMessage msg = list.get(position);
            int type = msg.getSubType();

            if (type == 65) {
                if (msg instanceof TemplateMessage) {
                    // Template ids: 20002→1, 20001→2, 20014→3, 20013→4, 20011→6, 20010→5, 20012→7,
                    // 20006→9, 20003→8. An unknown id falls through the later checks and ends at
                    // 0.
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
            if (type == 66
                    || type == 17
                    || type == 8) {
                // Custom indexes must run 0, 1, 2, … below getViewTypeCount() - 12. With 2 custom
                // types the allowed values are 0 and 1, and 2 throws the RuntimeException, so a
                // wrong count fails at once.
                int customType = mfragment.getCustomViewType(msg);
                if (customType != -1) {
                    if (customType >= (getViewTypeCount() - 12)) {
                        throw new RuntimeException(
                                "自定义viewType的值必须从0开始，依次+1递增，且自定义viewType的个数必须等于typeCount！\n请参考DEMO的ChattingOperationCustomSample文件中的自定义消息view的示例代码并认真阅读示例代码中的注释!");
                    }
                    return 12 + customType;
                } else if (type != 8) {
                    if (mfragment.getCustomMessageViewWithoutHead(mfragment, msg, mConversation) != null) {
                        return 11;
                    }
                }
            }
            if (type == 66
                    || type == 17
                    || type == 56
                    || type == 57
                    || type == -4) {
                // When no fragment type applied, the custom handler decides the type for subtypes
                // 66, 17, 56, 57 and -4.
                if (chattingCustomMsgHandler != null) {
                    return chattingCustomMsgHandler.getItemViewType(msg);
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * ListView needs every getItemViewType value to stay below this count. When a handler is
     * present, its count replaces the fragment's.
     */
    @Override
    public int getViewTypeCount() {
        if (chattingCustomMsgHandler != null) {
            return 12 + chattingCustomMsgHandler.getViewTypeCount();
        }
        return 12 + mfragment.getCustomViewTypeCount();
    }

    // 用于延迟触发加载任务
    private Handler handler = new Handler(Looper.myLooper());

    // getView re-posts this on each call, so the async loads start 1 s after the list settles.
    private Runnable loadTaskRunable = new Runnable() {
        @Override
        public void run() {
            loadAsyncTask();
        }
    };

    /**
     * Returns the row for a position. Each call resets a one-second timer for loadAsyncTask, then
     * picks or creates the row view by type and binds it. When a template manager reports that its
     * content could not be loaded, an empty View is returned instead.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long start = System.currentTimeMillis();
        // 停止任务并重新计时
        handler.removeCallbacks(loadTaskRunable);
        // getView runs repeatedly while the list scrolls, so the loads start only once binding has
        // paused for 1000 ms.
        handler.postDelayed(loadTaskRunable, 1000);

        boolean loadContentSuccess = true;
        // type为getItemViewType返回值
        int originType = getItemViewType(position);
        int type = originType;
        // Without a custom handler, types 12 and up are drawn as simple rows; originType is still
        // passed on so setVisibility can derive the custom index.
        if (chattingCustomMsgHandler == null && originType >= 12) {
            type = 0;
        }
        // 系统版本低于Android 6.0时，webview模板消息不复用convertView
        if((type == 1 || type == 2) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            // Below Android 6.0, webview template rows are always created fresh instead of reusing
            // convertView.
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
            // Handler-created types replace whatever the switch made.
            if (chattingCustomMsgHandler != null && chattingCustomMsgHandler.isCustomViewType(type)) {
                convertView = chattingCustomMsgHandler.createConvertView(type);
            }
        } else {
            // A reused view without a tag was not built by this path, so the handler creates its
            // own.
            if (convertView.getTag() == null && chattingCustomMsgHandler != null && chattingCustomMsgHandler.isCustomViewType(type)) {
                convertView = chattingCustomMsgHandler.createConvertView(type);
            }
        }
        WxLog.v("wxperf", "chat getview time1:" + (System.currentTimeMillis() - start));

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
                handleCustomWithoutHeadView(convertView, position);
        }
        if (chattingCustomMsgHandler != null && chattingCustomMsgHandler.isCustomViewType(type)) {

            chattingCustomMsgHandler.handleCustomView(convertView, position, mHelper, type);
        }
        WxLog.v("wxperf", "chat getview time2:" + (System.currentTimeMillis() - start));
        // A template that failed to load its content yields a blank View for this position.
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
        // Rows not built by createSimpleConvertView are left untouched.
        if (!(convertView.getTag() instanceof SimpleViewHolder))
            return;
        SimpleViewHolder holder = (SimpleViewHolder) convertView.getTag();

        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "handleSimpleView paddingLeft = " + holder.leftView.getPaddingLeft());
        }

        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "after setBackgroundResource paddingLeft = " + holder.leftView.getPaddingLeft());
        }

        // Everything starts hidden because recycled rows carry the previous message's state; the
        // binding steps turn on only what this message needs.
        holder.time.setVisibility(View.GONE);
        holder.line.setVisibility(View.GONE);
        holder.leftView.setVisibility(View.GONE);
        holder.rightView.setVisibility(View.GONE);

        holder.sendState.setVisibility(View.GONE);
        holder.leftHead.setVisibility(View.GONE);
        holder.rightHead.setVisibility(View.GONE);
        holder.leftName.setVisibility(View.GONE);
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
        // Shows the time header and new-message marker before the content is bound.
        showMsgTime(position, holder.firstNewMsgNotify, holder.time, holder.line);
        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "after showMsgTime paddingLeft = " + holder.leftView.getPaddingLeft());
        }
        String userId = msg.getAuthorUserId();
        boolean isLeftItem = false;
        // The author id decides the side. A message without an author gets no content, but the row
        // is still shown.
        if (userId != null) {
            if (TextUtils.equals(userId, selfId)) {
                isLeftItem = false;
                setVisibility(holder, msg, true, position, viewType);
            } else {
                isLeftItem = true;
                setVisibility(holder, msg, false, position, viewType);
            }
        }
        // The row gets match-parent width and wrap-content height on every bind, since it was
        // inflated without a parent.
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(param);

        convertView.setVisibility(View.VISIBLE);

        // 给定一个回调方法：根据需要给会话列表Item的面板view内容赋值，并且根据是左右item调整内容
        if (userId == null || mfragment == null) {
            return;
        }
        // The fragment hook may adjust the filled bubble on its side.
        if (isLeftItem) {
            RelativeLayout leftItemParentView = holder.leftView;
            mfragment.modifyLeftItemParentViewAfterSetValue(msg, leftItemParentView, mfragment, mConversation);
        } else {
            RelativeLayout rightItemParentView = holder.rightView;
            mfragment.modifyRightItemParentViewAfterSetValue(msg, rightItemParentView, mfragment, mConversation);
        }
    }

	/**
	 * Click span for links in text. The click is offered in turn to the fragment's onUrlClick, the
	 * URL handler and, for an isWXAccount user, UITransGate with the item id; if none takes it,
	 * the URL is opened with ACTION_VIEW. updateDrawState is empty, so the span adds no underline
	 * or link colour.
	 */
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
			// Starting only when some activity can handle the intent avoids
			// ActivityNotFoundException.
			if (IMMediaTools.hasIntentHandler(context, intent)) {
				context.startActivity(intent);
			}
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
		}
		
	}
	
	/**
	 * For each URLSpan in the view's text, adds a click span over the same range when the URL
	 * contains http or https. If the item bitmap is cached, an ImageSpan covers that range on a
	 * line of its own; a missing bitmap's key is queued. Non-Spannable text is left alone.
	 */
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
						mTaobaoItems.add(IMUtil.getSpecialItemUrl(itemUrl, bSelf));
					}else{
						ImageSpan imageSpan = new ImageSpan(context, btmap);
						int startPosition = spanStr.getSpanStart(url);
						if(startPosition != -1 && startPosition != 0){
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
	
	/**
	 * Variant for a view whose text is exactly itemUrl: the click span and any cached image span
	 * cover 0 to the URL's length. The text is set back only when the URL is non-empty.
	 */
	private void showTBItemUrl(TextView tv,boolean securityFlag,boolean bSelf,String itemUrl,YWMessage message){
		SpannableStringBuilder spanStr= new SpannableStringBuilder(tv.getText());
		if(itemUrl.contains("http:") || itemUrl.contains("https:")){
			MyClickSpan clickSpan = new MyClickSpan(itemUrl, securityFlag, message);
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

	/**
	 * Per-row view cache. Fields typed View may hold a ViewStub until first use; code that
	 * inflates one stores the inflated view back here, so the next bind of the same row finds the
	 * real view.
	 */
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
		
		/**
		 * Animated circle for the initial upload wait, created together with the stub inflation
		 * and started or stopped with the view's visibility.
		 */
		private CircularProgressDrawable mProgressDrawable;
	}

	/**
	 * Shows the time header and new-message marker for a simple row. The first unread message sits
	 * at size minus the unread count: 50 messages with 3 unread put it at 47. That row gets the
	 * marker, the count is reset to 0, and the message is remembered so later binds still find it.
	 * Other rows show the message's visible time, possibly replaced by the fragment's string.
	 */
	private void showMsgTime(int position, TextView firstNewMsgNotify, TextView time, ImageView line) {
		YWMessage msg = list.get(position);
		String timeString = null;
		String customTimeString = null;
		int unreadMsgCount = 0;
		if (mfragment instanceof ChattingFragment) {
			unreadMsgCount = ((ChattingFragment) mfragment).getUnreadMsgCount();
		}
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
			// Fragment string: null hides the time, empty keeps the default, anything else
			// replaces it. The first row gets 20 dp above and below, other rows only below.
			if (!TextUtils.isEmpty(timeString) && customTimeString != null) {
				if (!TextUtils.isEmpty(customTimeString)) {
					timeString = customTimeString;
				}
				line.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				time.setText(timeString);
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
				// The first row without a time keeps an invisible zero-height header with 20 dp
				// below it, so the first bubble does not touch the top.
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
		// The remembered first unread message shows the marker on every bind. The time is placed
		// below the marker, or left invisible at zero height when the message has none.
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
		// The divider line ends hidden, whatever the branches above set.
		line.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles or starts voice playback. Tapping the playing message stops it. Otherwise the
	 * previous clip stops and this message becomes current; an unread received voice turns on
	 * continuation; the body is marked read and saved; the stream follows the earpiece preference;
	 * the local file plays; the read receipt is sent; and the row's animation starts.
	 */
	public void playAudio(final YWMessage msg, final View view,
			final int position) {
		if (mCurrentPlayingMsg == msg && player.isPlaying()) {
			stopAudio();
			return;
		}
		
		stopAudio();
		mCurrentPlayingMsg = msg;
		YWAudioMessageBody audioMessageBody = (YWAudioMessageBody) msg.getMessageBody();
		String authorID = msg.getAuthorUserId();
		
		// Continuation follows only when the started voice was unread and not the user's own.
		if ((audioMessageBody.getHasRead() != YWMessageType.ReadState.read && authorID != null && !TextUtils
				.equals(authorID, selfId))) {
			needContinuePlayAudio = true;
		} else {
			needContinuePlayAudio = false;
		}
		if ((audioMessageBody.getHasRead() != YWMessageType.ReadState.read)) {
			audioMessageBody.setHasRead(YWMessageType.ReadState.read);
			mConversation.getMessageLoader().updateMessageTODB(msg);
			
			// The dot is looked up inside the passed row view and inflated first if it is still a
			// stub, so it can be hidden.
			View audioUnreadView = view
					.findViewById(R.id.audio_unread);
			if (audioUnreadView instanceof ViewStub) {
				audioUnreadView = ((ViewStub) audioUnreadView).inflate();
			}
			if (audioUnreadView != null) {
				audioUnreadView.setVisibility(View.GONE);
			}
		}
		
		currentAudioPosition = position;

		String bodyContent = getLocalAudioPath(msg.getMessageBody().getContent());
		
		// The earpiece preference selects the player's earpiece stream type; otherwise the player
		// gets its unknown stream type.
		boolean bEarMode = IMPrefsTools.getBooleanPrefs(context,
				"earpiece_mode");
		int AudioStreamType = bEarMode ? ChattingPlayer.EAR_MODE_AUDIO_STREAM_TYPE : ChattingPlayer.UNKNOWN_AUDIO_STREAM_TYPE;
		player.setAudioStreamType( AudioStreamType );
		setPlaySynth(false);
		player.setInCallMode(context, mfragment.useInCallMode(mfragment, msg));
		player.play(bodyContent);
		
		setReadllyReaded(msg);
		
		handleAudioView(msg, view);
	}
	
	/**
	 * Reports a received message as read at once, only in read-flag conversations and only while
	 * its status is 0.
	 */
	public void setReadllyReaded(YWMessage msg){
		if(isSupportShowReadFlag() && msg.getMsgReadStatus() == 0  && !TextUtils.equals(msg.getAuthorUserId(), selfId)){
			msgSetReallyReaded.add(msg);
			doMsgReallyReadedJob();
		}
	}
	
	/**
	 * Finds the right or left animation views inside the row, depending on whether the author is
	 * the user.
	 */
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
	
	/**
	 * The current message's flipper runs from its first frame with the idle icon hidden; every
	 * other row stops at the first frame and shows the idle icon.
	 */
	private void handleAudioView(YWMessage msg, ViewFlipper viewFlipper, ImageView imageView) {
		if (msg == null || viewFlipper == null || imageView == null) {
			return;
		}
		
		boolean isPlaying = msg.equals(mCurrentPlayingMsg);
		if (isPlaying) {
			viewFlipper.setVisibility(View.VISIBLE);
			viewFlipper.setDisplayedChild(0);
			viewFlipper.startFlipping();
			imageView.setVisibility(View.GONE);
		} else {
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
		// Only downloaded voice bodies are checked. On Android 6.0 and later the check is skipped
		// without storage write permission. A body whose local file (storage path plus MD5 name)
		// is missing goes back to init, and a download starts unless one for the same URL is
		// already running.
		if (message == null || !(message.getMessageBody() instanceof YWAudioMessageBody)) {
			return;
		}
		
		YWAudioMessageBody msgBody = (YWAudioMessageBody) message
				.getMessageBody();
		if (msgBody.getDownloadState() != YWMessageType.DownloadState.success) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = mfragment.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		String bodyContent = message.getMessageBody().getContent();

		// An empty value, or one already under the storage path, is not checked.
		if (TextUtils.isEmpty(bodyContent) || bodyContent.startsWith(StorageConstant.getFilePath())) {
			return;
		} else {
			String localFileName = WXUtil.getMD5FileName(bodyContent);
			bodyContent = StorageConstant.getFilePath() + File.separator + localFileName;	
		}
		
		File file = new File(bodyContent);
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

	/**
	 * Pauses the player and stops template audio too. The list is redrawn only when a message was
	 * marked as playing, so its animation stops.
	 */
	public void stopAudio() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			}
		}
		
		if (mAudioViewManager != null) {
			mAudioViewManager.stopAudio();
		}

		if (mCurrentPlayingMsg != null) {
			mCurrentPlayingMsg = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * Marks playback done, stops, and tries the next unread voice; when nothing follows, plays the
	 * completion tone. If creating the tone player fails it stays null, so the next completion
	 * tries again.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		setPlaySynth(true);
		stopAudio();

		if (PlayNextNewAudio()) {
			return;
		}

		// 没有可续播的语音时，播放完成提示音
		if (completePlayer == null) {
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

	/**
	 * Releases the player, smiley cache, request queue, progress receiver and webview cache. It
	 * must be called once the list is finished with, or the receiver stays registered.
	 */
	public void recycle() {
		if (player != null) {
			player.recycle();
		}

		if (smilyManager != null) {
			smilyManager.recycle();
		}

		if (mQueue != null) {
			mQueue.stop();
		}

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
		// Plays the next unread received voice after currentAudioPosition and returns true when
		// one starts; messages not yet downloaded are skipped. Only reached when the finished
		// voice had set needContinuePlayAudio.
		if (!needContinuePlayAudio) {
			return false;
		}
		
		int size = getCount();
		for (int i = currentAudioPosition + 1; i < size; i++) {
			YWMessage msg = list.get(i);
			String authorID = msg.getAuthorUserId();
			
			// 2: 语音消息
			if (msg.getSubType() == 2
					&& authorID != null
					&& !TextUtils.equals(authorID, selfId)
					&& ((YWAudioMessageBody) msg.getMessageBody()).getHasRead() != YWMessageType.ReadState.read) {
				if (((YWFileMessageBody) msg.getMessageBody())
						.getDownloadState() != YWMessageType.DownloadState.success) {

					continue;
				}

				// List positions count header views, so the header count is added before comparing
				// with visible positions. The list scrolls when the target lies beyond the first
				// visible position plus the visible count minus 3; with 10 first visible and 8
				// visible rows, positions above 15 scroll.
				int position = i + listView.getHeaderViewsCount();
				
				if(position > listView.getFirstVisiblePosition() + maxVisibleItemCount - 3){
					listView.setSelection(position);
				}
				
				// Child index is relative to the first visible position. A visible row goes
				// through playAudio; otherwise the file plays directly and needAudioAnimation
				// makes the later bind mark it read.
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
					player.play(getLocalAudioPath(msg.getMessageBody().getContent()));
				}
				return true;
			}

		}
		return false;
	}

    /**
     * Synchronized write matching isPlaySynth.
     */
    private synchronized void setPlaySynth(boolean isPlaySynth) {
        this.isPlaySynth = isPlaySynth;
    }

    public void setIsScrolled(boolean scrolled) {
    }

    /**
     * Also caps the smiley cache's GIF count at the visible count.
     */
    public void setMaxVisibleItemCount(int maxVisibleItemCount) {
        this.maxVisibleItemCount = maxVisibleItemCount;
        smilyManager.setMaxGifCount(maxVisibleItemCount);
    }

    /**
     * Updates transfer progress from local broadcasts. Download size and byte-count broadcasts
     * fill the wheel registered for the URL, held at 95% until the result broadcast sets 100.
     * Upload progress and result broadcasts update the image wheel of the matching message id, and
     * video upload broadcasts go to handleVideoUploadingNotify. A wheel whose tagged message no
     * longer has this URL has been reused by another row, so its map entry is dropped.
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
                            if (totalLength instanceof String) {
                                int len = Integer.valueOf((String) totalLength);
                                progressBar.setVisibility(View.VISIBLE);
                                // Percentage of bytes received, held at 95 so that only the result
                                // broadcast shows 100. 512 of 1024 gives 50; 1000 of 1024 gives 97
                                // and shows 95.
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
                    // The result broadcast is ignored while the message is still sending.
                    if (sendState == YWMessageType.SendState.sending) {
                        return;
                    }
                    if (iImageMessage != null) {
                        String preUrl = iImageMessage.getMessageBody().getContent();
                        if (url.equals(preUrl)) {
                            // Success sets 100 and saves the body as downloaded. Failure only
                            // changes a pending download to failed and leaves other states
                            // unchanged.
                            if (result) {
                                progressBar.setProgress(100);
                                if (iImageMessage != null) {
                                    ((YWFileMessageBody) iImageMessage.getMessageBody()).setHasDownload(YWMessageType.DownloadState.success);
                                    mConversation.getMessageLoader().updateMessageTODB(iImageMessage);
                                }
                            } else {
                                if (iImageMessage != null) {
                                    if (((YWFileMessageBody) iImageMessage.getMessageBody()).getDownloadState() == YWMessageType.DownloadState.init) {
                                        ((YWFileMessageBody) iImageMessage.getMessageBody()).setHasDownload(YWMessageType.DownloadState.fail);
                                        mConversation.getMessageLoader().updateMessageTODB(iImageMessage);
                                    }
                                }
                            }
                            imageProgressMap.remove(url);
                        } else
                            imageProgressMap.remove(url);
                    }
                    // The wheel is hidden 10 ms after the result is handled.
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
                        if (iImageMessage != null && iImageMessage.getMsgId() == msgId) {
                            String preUrl = null;
                            // Only image messages (subtype 1) compare their content with the
                            // upload URL. Any other subtype leaves preUrl null, so the entry is
                            // dropped.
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

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // A failed upload marks the tagged message's body as failed and saves it when the
                // ids match.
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
                handleVideoUploadingNotify(url, result, percent);
            }
        }
    };

    public ChattingPlayer getChattingPlayer() {
        return player;
    }

    /**
     * Sends a goods link built from the item id held in the view tag, then scrolls to the newest
     * row; an empty id does nothing.
     */
    private View.OnClickListener sendUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String itemId = (String) v.getTag();
            if (TextUtils.isEmpty(itemId)) {
                return;
            }
            String goodsUrl = "http://detail.taobao.com/item.htm?id=" + itemId;
            mPresenter.sendGoodsUrlMessage(goodsUrl);
            listView.setSelection(listView.getCount() - 1);
        }
    };

    /**
     * Opens the goods page for the id tagged on the view, unless the fragment's onBuyGoodsClick
     * consumes the tap. A view tagged as a buy button, when the caller is one particular package,
     * opens the SKU page instead.
     */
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

            if (mfragment.onBuyGoodsClick(mfragment, itemId, mPresenter.getConversation())) {
                return;
            }
            String targetString = null;

            Object tag = v.getTag(R.id.focus_goods_detail_buy);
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

    /*****************************************************************************************************
     * 插件支持 - 自定义消息
     *****************************************************************************************************
     */
    private View createCustomWithoutHeadView() {
        // Row layout for custom messages drawn without head or bubble.
        RelativeLayout layout;
        layout = (RelativeLayout) View
                .inflate(context, R.layout.aliwx_custom_item_without_head, null);
        return layout;
    }

    /**
     * Binds a headless custom row: the fragment's view replaces the layout's children, and clicks
     * go straight to the custom hooks without the generic message hook. When the fragment returns
     * null, the listeners are still set and the old children stay.
     */
    private void handleCustomWithoutHeadView(View convertView, int position) {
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
        if (customView == null) {
            WxLog.v("ChattingDetailAdapter@custom", "handleCustomWithoutHeadView(), mfragment.getCustomMessageViewWithoutHead==null ! ");
            return;
        }

        layout.removeAllViews();
        layout.addView(customView);

    }

    /**
     * Read flags need the caller's flag, a one-to-one conversation and a conversation id that is
     * not a group account.
     */
    private boolean isSupportShowReadFlag() {
        return mIsSupportShowReadFlag && mConversation.getConversationType() == YWConversationType.P2P
                && !AccountUtils.isAliGroupAccount(mConversation.getConversationId());
    }

    /**
     * Maximum text widths: own messages get 235 dp in one-to-one chats and in group messages with
     * a mention, and 250 dp in other group messages; received messages get 250 dp. Other
     * conversation types leave the own width unchanged. At density 2, 235 dp is 470 px.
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
     * Restarts the GIFs whose messages sit at list indexes from start to end inclusive, reloading
     * their frames from the smiley cache. Keys are copied first, so the map can change during the
     * loop; messages no longer in the list get index -1.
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
     * A video is playable only when both the content and the frame picture are http URLs.
     * Otherwise it is uploading if the upload manager reports its content as uploading, and
     * initial if not. Non-video messages count as initial.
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
     * Returns the body only for subtype 3; any other subtype gives null.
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
     * Shows the play button. Own rows also show the send spinner while sending and hide the upload
     * progress, initial circle and state button; received rows hide the receive state.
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
     * Below 100, the sector wheel shows the percentage and the other indicators are hidden. At
     * 100, the wheel is set full and hidden together with the play button.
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
     * Initial upload wait: the initial circle is inflated if needed and started, and everything
     * else is hidden.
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
     * Failed own video: the play button and the send-failed button are shown together, and the
     * progress views are hidden.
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
     * Applies a video upload broadcast to the row last registered for the frame URL, but only
     * while that row's message is still a video with the same frame URL, since the holder may have
     * been reused. "success", "fail" and "doing" show the play button, the failed state or the
     * progress; other statuses do nothing. Entries without a holder or message are removed.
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
     * Frame URL to the latest row and message showing it; setFramePicToImageView fills it and
     * handleVideoUploadingNotify reads it.
     */
    public HashMap<String, VideoInfo> cachedHolders = new HashMap<String, VideoInfo>();

    /**
     * Message and holder pair with chaining setters, so the map value can be built in one
     * expression.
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

    /**
     * Chooses the video state views. A sending message shows the initial circle for statuses 18
     * and 19 and the play button for 17; an init message changes nothing. Otherwise the state
     * button is inflated into the holder if needed and tagged with the message, then the failed
     * view (own failed send) or the play button is shown.
     */
    private void setStateButtonAndOtherView(final YWMessage msg, final SimpleViewHolder holder, View stateButton,
                                            final YWFileMessageBody messageBody, final boolean self) {
        YWMessageType.SendState sendState = msg.getHasSend();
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
            if (stateButton instanceof ViewStub) {
                if (self) {
                    holder.sendState = ((ViewStub) stateButton).inflate();
                } else {
                    holder.receiveState = ((ViewStub) stateButton).inflate();
                }
            }
            if (stateButton != null) {
                stateButton.setTag(msg);
                if (sendState == YWMessageType.SendState.failed && self) {
                    onCanShowFailAndPlayButton(msg, holder);
                } else {
                    onCanShowPlayButton(msg, holder, self);
                }
            }
        }

    }


    /**
     * Sets a video's frame picture. Width is the screen width divided by 2.2 and height keeps the
     * video's aspect ratio: a 1080 px screen and a 640×360 video give 490×275. The holder is
     * registered for upload broadcasts. A cached frame is drawn at once and a failed state is
     * changed to success; otherwise the frame is requested. State views are updated only when a
     * frame URL exists.
     */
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

            imageWidth = (int) (DensityUtil.getScreenWidth() / 2.2f);
            imageHeight = (int) ((double) (imageWidth * height) / width);
        }


        if (IMChannel.DEBUG) {
            WxLog.d("ChattingDetailAdapter@originalPic", "加载[缩略图] position: " + position + " URL: " + framPicRemoteUrl);
        }
        imageView.stopPlay();
        imageView.setImageUrl(framPicRemoteUrl);
        if(holder != null){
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
                if (position == list.size() - 1) {
                    mPresenter.scollListToPosition();
                }
                imageView.setImageBitmap(thumbnail);
                YWMessageType.DownloadState downloadState = ((YWFileMessageBody) videoMessageBody).getDownloadState();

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


    /**
     * Requests the frame picture with the black placeholder and error image on both sides.
     */
    private void setVideoFramePicWithUrl(GifView imageView,boolean self,String framPicRemoteUrl){
        try {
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
     * Runs only while the view is still a stub: builds the circle drawable with a 2 dp margin,
     * inflates the view and sets the drawable, so this happens once per row.
     */
    private void initInitialProgressCircle(Context context, SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress instanceof ViewStub) {
            int margin = DensityUtil.dip2px(context, 2.0f);
            holder.mProgressDrawable = new CircularProgressDrawable(Color.WHITE, margin);
            holder.rightVideoUploadInitProgress = ((ViewStub) holder.rightVideoUploadInitProgress).inflate();
            ((ImageView)holder.rightVideoUploadInitProgress).setImageDrawable(holder.mProgressDrawable);
        }
    }

    /**
     * Starts the animation only when the view is not already shown, so repeated binds do not
     * restart it; isShown also depends on the ancestors' visibility.
     */
    private void showInitialProgressCircle(SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress != null) {
            if(!holder.rightVideoUploadInitProgress.isShown()) {
                holder.mProgressDrawable.start();
                holder.rightVideoUploadInitProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops the animation together with hiding, and only when the view is currently shown.
     */
    private void hideInitialProgressCircle(SimpleViewHolder holder) {
        if (holder.rightVideoUploadInitProgress != null) {
            if(holder.rightVideoUploadInitProgress.isShown()) {
                holder.rightVideoUploadInitProgress.setVisibility(View.GONE);
                holder.mProgressDrawable.stop();
            }
        }
    }

    /**
     * Display size of a GIF. Width and height shrink to 60% only when both exceed twice the
     * reference size. With an 80×80 reference, 400×300 becomes 240×180, while 150×500 keeps its
     * size because its width is not above 160.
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
     * Looks up the video stubs. The right ones repeat lookups made in createSimpleConvertView; the
     * left ones are found only here.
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

    /**
     * Draws a short video. The bubble follows the image rules, send state and spinner are hidden,
     * stubs are inflated on first use and the play button is shown. setFramePicToImageView then
     * sizes and loads the frame and sets the state views. A file-size overlay matching the frame's
     * size appears when the size is known.
     */
    private void setShortVideoContent(final SimpleViewHolder holder, final YWMessage message, final boolean self, final int position) {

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
        if (self && mfragment.getRightImageMsgBackgroundResId() == -1) {
            holder.rightView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (!self && mfragment.getLeftImageMsgBackgroundResId() == -1) {
            holder.leftView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (IMChannel.DEBUG) {
            WxLog.v("ChattingDetailAdapter@PicPadding", "imageview paddingLeft = " + holder.leftView.getPaddingLeft());
        }
        // Cleared first, so setStateButtonAndOtherView starts from hidden state views.
        if (holder.sendState != null) {
            holder.sendState.setVisibility(View.GONE);
        }
        if (holder.sendStateProgress != null) {
            holder.sendStateProgress.setVisibility(View.GONE);
        }


        if (self) {
            WxLog.v("ChattingDetailAdapter", "msgId = " + message.getMsgId() + "sendState = " + message.getHasSend());
            YWMessageBody body;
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
                holder.rightVideoSize = holder.rightVideoSizeLayout.findViewById(R.id.iv_size);
            }
            YWMessageBody videoBody = message.getMessageBody();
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
            setFramePicToImageView(message, (GifView) holder.rightGifView, holder, holder.sendState, true, position, self);
            // The overlay copies the frame view's size, so it must come after
            // setFramePicToImageView, which sets that size.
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
            setFramePicToImageView(message, (GifView) holder.leftGifView, holder, holder.receiveState, true, position, self);
            // Same overlay rule for received videos, sized from the left frame view after
            // setFramePicToImageView.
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
     * Hides every video part a recycled row may show. The null checks cover views that have not
     * been looked up or inflated yet.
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
