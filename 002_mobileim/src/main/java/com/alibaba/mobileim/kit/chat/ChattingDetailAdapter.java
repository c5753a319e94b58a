package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ListView;

import com.alibaba.android.volley.RequestQueue;
import com.alibaba.android.volley.toolbox.LeftRightImageLoader;
import com.alibaba.android.volley.toolbox.Volley;
import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.appmonitor.floatview.FloatViewActivity;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.ProgressWheel;
import com.alibaba.mobileim.gingko.model.goods.GoodsDetailInfo;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadFocusImageTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadMessageTask;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadTaobaoGoodsFocusTask;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.common.ChattingPlayer;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.kit.template.AudioViewManager;
import com.alibaba.mobileim.kit.template.AutoReplyViewManager;
import com.alibaba.mobileim.kit.template.FlexGridViewManager;
import com.alibaba.mobileim.kit.template.ImageTextViewManager;
import com.alibaba.mobileim.kit.template.TextViewManager;
import com.alibaba.mobileim.kit.template.WebviewManager;
import com.alibaba.mobileim.kit.viewmanager.GoodsFocusViewManager;
import com.alibaba.mobileim.ui.chat.ChattingBubbleStyleHandler;
import com.alibaba.mobileim.ui.chat.ChattingCustomMsgHandler;
import com.alibaba.mobileim.ui.chat.ChattingHandlerManager;
import com.alibaba.mobileim.ui.chat.ChattingMsgUrlHandler;
import com.alibaba.mobileim.utility.IMBitmapCache;
import com.alibaba.mobileim.utility.IMImageCache;
import com.alibaba.mobileim.utility.IMLRUMap;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.wxlib.util.RequestPermissionUtil;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.floattools.FloatViewUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements
		OnCompletionListener {
	private static final String TAG = "ChattingDetailAdapter";
	private Activity context;
	private List<YWMessage> list;
	private ListView listView;
	private LayoutInflater inflater;
	private Map<String, ProgressWheel> imageProgressMap = new HashMap<String, ProgressWheel>();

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
	private long mTribeId;

	/**
	 * 消息补偿按钮
	 */
	private OnClickListener msgRegetClickListener;

	private ChattingPlayer player;
	private Set<String> mTaobaoItems;
	// 保存要刷新的动画文件
	private Set<YWMessage> fileSet;

	/**
	 * Matches the twelve ViewType_ constants below, numbered 0 to 11; adding a view type means
	 * raising this count too.
	 */
	public static final int VIEW_TYPE_COUNT = 12;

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

	/**
	 * These three values start at 12, just past the ViewType_ range 0..11.
	 */
	public static final int IM_ORDER_TYPE = 12;

	public static final int IM_ORDER_CHANGE_TYPE = 13;

	public static final int IM_TICKET_TIP = 14;

	public static final int POSITION = R.id.position;
	public static final int TAG_KEY_MESSAGE = R.id.tag_key_message;
	public static final int TAG_KEY_LEFT_OR_RIGHT = R.id.tag_key_left_or_right;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	private static final float GIF_RATIO = 0.6F;
	/**
	 * Defaults only; the constructor replaces both with ImageMsgPacker's default gif size.
	 */
	private int GIF_HEIGHT = 80;
	private int GIF_WIDTH = 80;

	private IMBitmapCache bitmapCache;

	private MediaPlayer completePlayer;

	private int currentAudioPosition;
	private boolean needAudioAnimation = false;
	private boolean needContinuePlayAudio = false;
	private Bitmap defaultPhoto;
	private float scale;
	private boolean isPlaySynth = true;

	private int maxVisibleItemCount;
	private RequestQueue mQueue;
	private IMImageCache wxImageCache;
	private LeftRightImageLoader imageLoader;
	private ContactHeadLoadHelper mHelper;
	private String selfId;
	private IMSmilyCache smilyManager;
	private NormalChattingDetailPresenter mPresenter;
	private YWConversation mConversation;

	private ChattingCustomMsgHandler chattingCustomMsgHandler;
	private ChattingBubbleStyleHandler chattingBubbleStyleHandler;
	private ChattingMsgUrlHandler chattingMsgUrlHandler;

	private AspectChattingFragment mfragment;
	private WebviewManager mWebviewMgr;
	private FlexGridViewManager mFlexGridManager;
	private AutoReplyViewManager mAutoReplyViewMgr;
	private ImageTextViewManager mImageTextViewManager;
	private AudioViewManager mAudioViewManager;
	private TextViewManager mTextMgr;

	private String callerPackage;
	// 批量淘宝宝贝
	private Set<String> mTaobaoGoodsFocusIdSet;
	private Map<String, GoodsDetailInfo> mTaobaoGoodsMap;
	private GoodsFocusViewManager goodsFocusViewManager;

	private Pattern webPattern = Patterns.WEB_URL;
	private Matcher matcher;
	private SpannableStringBuilder spannableStringBuilder;
	private URLSpan urlSpan;
	private YWMessage mCurrentPlayingMsg;
	private HashMap<String, String> tribeMembers;
	private YWMessage unreadFirstMsg;
	private IMLRUMap<YWMessage, GifView> gifViewLRUMap;
	private boolean mIsSupportShowReadFlag = true;
	private IYWContactService contactService;
	private static final Pattern phoneNumPattern = Patterns.PHONE;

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
		// The delegated constructor creates imageLoader, so the rounding settings can only be
		// applied after this call returns.
		this(fragment, context, list, listView, headClickListener,
				headLongClickListener, touchListener, contentTouchListener,
				reSendmsgClickListener, msgRegetClickListener, contentClick,
				contentLongClickListener, mPresenter, callerPackage,
				conversation);
		// The unread-count listener and tribe id are set only by this constructor; the other two
		// leave them unset.
		imageLoader.setNeedRound(isRoundImg).setRoundPixels(pixels);
		this.unReadCountClickListener = unReadCountClickListener;
		this.mTribeId = tribeId;
	}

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
		// Same as above: imageLoader exists only once the delegated constructor has run.
		imageLoader.setNeedRound(isRoundImg).setRoundPixels(pixels);
	}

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
		// Must be set first, because init() passes mfragment to the permission requests.
		mfragment = fragment;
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

		// The handlers are fetched before init() runs, because init() uses
		// chattingCustomMsgHandler when it is non-null.
		chattingCustomMsgHandler = ChattingHandlerManager.getInstance()
				.getChattingCustomMsgHandler();
		chattingBubbleStyleHandler = ChattingHandlerManager.getInstance()
				.getChattingBubbleStyleHandler();
		chattingMsgUrlHandler = ChattingHandlerManager.getInstance()
				.getChattingMsgUrlHandler();

		// Every field that init() reads (list, context and the listeners) is assigned above the
		// init() call, so keep new ones above it too.
		this.list = list;
		this.context = context;
		this.mConversation = conversation;
		// Screen density, for converting dp sizes to pixels.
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
		init(mPresenter);

		ImageMsgPacker imageMsgPacker = new ImageMsgPacker(
				YWChannel.getApplication());
		GIF_WIDTH = imageMsgPacker.getDefaultGifWidth();
		GIF_HEIGHT = imageMsgPacker.getDefaultGifHeight();
		mQueue = Volley.newRequestQueue(YWChannel.getApplication());
		wxImageCache = IMImageCache.findOrCreateCache(context,
				StorageConstant.getFilePath());
		imageLoader = new LeftRightImageLoader(mQueue, wxImageCache);
		// A delay of 0 delivers each image response as soon as it arrives, instead of grouping it
		// with later ones.
		imageLoader.setBatchedResponseDelay(0);

		mHelper = new ContactHeadLoadHelper(context, this);
		// 监听图片、视频上传下载进度的本地广播
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.alibaba.mobileim.contentLength");
		localIntentFilter.addAction("com.alibaba.mobileim.currentCount");
		localIntentFilter.addAction("com.alibaba.mobileim.result");
		localIntentFilter.addAction("com.alibaba.mobileim.upload.result");
		localIntentFilter.addAction("com.alibaba.mobileim.progress");
		localIntentFilter.addAction("com.alibaba.mobileim.wx.uploadvideo.progress");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				picProgressReceiver, localIntentFilter);
	}

	private void init(NormalChattingDetailPresenter mPresenter) {
		this.mPresenter = mPresenter;
		if (null != chattingCustomMsgHandler) {
			chattingCustomMsgHandler.init(context, list,
					contentLongClickListener, headClickListener);
		}
		bitmapCache = IMBitmapCache.getInstance(2);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileSet = new LinkedHashSet<YWMessage>();
		player = new ChattingPlayer();
		player.setOnCompletionListener(this);
		mTaobaoItems = new LinkedHashSet<String>();
		RequestPermissionUtil.requestPermissions(mfragment, null);
		// The overlay permission is requested only in debug builds, and only while no float view
		// exists, so the float ball is created at most once.
		if (SysUtil.isDebug()) {
			if (!FloatViewUtil.isCreated) {
				RequestPermissionUtil.requestOverlayPermission(mfragment,
						permissionCallback);
			}
		}
		mTaobaoGoodsFocusIdSet = new LinkedHashSet<String>();
		mTaobaoGoodsMap = new HashMap<String, GoodsDetailInfo>();
		goodsFocusViewManager = new GoodsFocusViewManager(context, list,
				mTaobaoGoodsMap, mTaobaoGoodsFocusIdSet, bitmapCache,
				goodsTradeClickListener, sendUrlClickListener);
		goodsFocusViewManager.setShowGoodsBuyButton(mPresenter
				.isShowGoodsBuyButton());
	}

	private IWxCallback permissionCallback = new IWxCallback() {

		@Override
		public void onSuccess(Object... result) {
			// Runs only after the overlay permission is granted; tapping the ball opens
			// FloatViewActivity.
			FloatViewUtil.createFloatView(YWChannel.getApplication(),
					R.layout.float_ball, new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent FloatViewActivity = new Intent(
									IMChannel.getApplication(),
									FloatViewActivity.class);
							// NEW_TASK is required because the activity is started from the
							// application context. SINGLE_TOP stops repeated taps from stacking
							// copies.
							FloatViewActivity.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							IMChannel.getApplication().startActivity(
									FloatViewActivity);
						}
					});

		}

		// Progress and errors from the permission request are ignored; without the permission, no
		// float view is created.
		public void onProgress(int i) {

		}

		@Override
		public void onError(int i, String s) {

		}
	};

	/**
	 * Runs the pending async loads in this order: goods items, files, goods focus, then the
	 * fragment's own loads, then contact heads with the current visible count, then audio, and
	 * last the read-status sync.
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

		mHelper.setMaxVisible(maxVisibleItemCount);
		mHelper.loadAyncHead();
		if (null != mAudioViewManager) {
			mAudioViewManager.refreshAudio();
		}

		doMsgReallyReadedJob();
	}

	private HashSet<YWMessage> msgSetReallyReaded = new HashSet<YWMessage>();

	private HashSet<YWMessage> msgGetReallyReaded = new HashSet<YWMessage>();

	/**
	 * Each set is copied into a list and cleared before its server call, so messages added while
	 * the call is pending go into the next batch. A batch is cleared even if the call fails, and
	 * is not sent again.
	 */
	private void doMsgReallyReadedJob() {
		if (!msgSetReallyReaded.isEmpty()) {
			List<YWMessage> newmsgList = new ArrayList<YWMessage>();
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
									// The list is redrawn only when result[0] is Boolean true; any
									// other result, and every error, leaves it as it is.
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
		// Same batching as above, but this one fetches read status from the server instead of
		// sending it.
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
	 * The id set is first trimmed against maxVisibleItemCount so that only about a screenful is
	 * loaded. It is always cleared at the end, including entries whose task was rejected.
	 */
	private void refreshTaobaoFocus() {
		if (mTaobaoGoodsFocusIdSet.size() > 0) {
			IMUtil.removeLinkedHashSet(mTaobaoGoodsFocusIdSet,
					maxVisibleItemCount);
			for (String bigPicUrl : mTaobaoGoodsFocusIdSet) {
				if (null != bigPicUrl && !TextUtils.isEmpty(bigPicUrl)) {
					try {
						// A RejectedExecutionException, when the task executor refuses work, is
						// logged and that item is skipped. The item is not retried unless it is
						// added again.
						new AsyncLoadTaobaoGoodsFocusTask(mTaobaoGoodsMap,
								new AsyncLoadTaobaoGoodsFocusTask.OnGoodsRefreshListener() {

									@Override
									public void refresh(GoodsDetailInfo goodsDetailInfo) {
										if (null != ChattingDetailAdapter.this) {
											notifyDataSetChangedWithAsyncLoad();
											// After new goods data arrives, the list is scrolled
											// to its last row.
											listView.setSelection(listView.getCount() - 1);
											if (null != goodsDetailInfo
													&& !TextUtils.isEmpty(goodsDetailInfo
															.getSmallPicUrl())) {
												// The goods' small picture URL is put back into the
												// same set and handed to refreshFocusImage, which
												// loads it and then clears the set.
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

	public void refreshFocusImage(Set<String> set) {
		// The bound adds the set's own size to the visible count. For example, 10 visible rows and
		// 3 queued paths give 13.
		IMUtil.removeLinkedHashSet(set, maxVisibleItemCount + set.size());
		if (set != null && set.size() > 0) {
			for (String taobaoItemId : set) {
				// A path whose load is already running is skipped, so a repeated refresh does not
				// start duplicate tasks for it.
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
			// The set is cleared only when it was non-empty; rejected or skipped paths are dropped
			// along with the rest.
			set.clear();
		}
	}

	private void refreshFile() {
		if (IMChannel.DEBUG)
			WxLog.v("VoiceTest", "size = " + fileSet.size());
		if (fileSet.size() > 0) {
			// Only about maxVisibleItemCount messages are kept, so each pass starts loading at
			// most roughly one screen of files.
			IMUtil.removeLinkedHashSet(fileSet, maxVisibleItemCount);
			for (final YWMessage message : fileSet) {
				// Null messages and messages with empty content are skipped; nothing is loaded for
				// them.
				if (null == message
						|| TextUtils.isEmpty(message.getMessageBody()
								.getContent())) {
					continue;
				}
				// Sub-type 4 is treated as an image here: the body is cast to YWImageMessageBody,
				// so only image messages may carry this sub-type.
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
				// A message that already has a load in progress is not queued again. A rejected
				// task is logged and the message is dropped when the set is cleared.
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

}
