/*
 * Drives the chat input bar: the voice/keyboard toggle, text box, smiley button, expand button and
 * send button found in the host content view, plus the panels they open. The hide* helpers keep at
 * most one of the keyboard, recorder, smiley panel, expand grid, phrase list and ASR layout on
 * screen. The constructor only stores the host Activity, fragment, presenter and reply callback;
 * initReplyBar must run before any other call because it looks up every view and builds the plugin
 * order. Typed text flows through MyTextWatcher, which also tracks @-mentions in mAtMembers, and
 * is sent by onSendMsg → createTextMessage → reply.sendMessage. Picked pictures, camera shots,
 * short videos and @-picker results come back through onActivityResult, and onPause saves smiley
 * selections and the conversation draft.
 */
package com.alibaba.mobileim.kit.chat.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.aop.model.YWInputViewPlugin;
import com.alibaba.mobileim.appmonitor.tiptool.DensityUtil;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.fundamental.model.TaoGifSmiley;
import com.alibaba.mobileim.fundamental.model.YWIMSmiley;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.NoScrollGridView;
import com.alibaba.mobileim.fundamental.widget.PageControlView;
import com.alibaba.mobileim.fundamental.widget.RecordButton;
import com.alibaba.mobileim.fundamental.widget.RecordButton.CustomDraw;
import com.alibaba.mobileim.fundamental.widget.ViewScroller;
import com.alibaba.mobileim.fundamental.widget.refreshlist.PullToRefreshListView;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.kit.chat.adapter.ExpandPagerAdapter;
import com.alibaba.mobileim.kit.chat.adapter.SmileyPagerAdapter;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.view.CirclePageIndicator;
import com.alibaba.mobileim.kit.common.IMUtility;
import com.alibaba.mobileim.kit.imageviewer.ShowImageActivity;
import com.alibaba.mobileim.kit.widget.WrapContentHeightViewPager;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.selfhelpmenu.MenuItem;
import com.alibaba.mobileim.lib.model.selfhelpmenu.SelfHelpMenu;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;
import com.alibaba.mobileim.ui.chat.widget.ChattingRecordBar;
import com.alibaba.mobileim.ui.chat.widget.IChattingReply;
import com.alibaba.mobileim.ui.common.clipboard.AbstractPasteListener;
import com.alibaba.mobileim.ui.common.clipboard.ClipboardEditText;
import com.alibaba.mobileim.ui.common.clipboard.OnPasteListener;
import com.alibaba.mobileim.ui.common.clipboard.OnPasteSmilyListener;
import com.alibaba.mobileim.ui.multi.common.ImageItem;
import com.alibaba.mobileim.ui.multi.common.ImageLoaderHelper;
import com.alibaba.mobileim.ui.multi.common.PhotoChooseHelper;
import com.alibaba.mobileim.ui.multi.lightservice.MultiPickGalleryActivity;
import com.alibaba.mobileim.ui.selfhelpmenu.ChattingSelfHelpMenu;
import com.alibaba.mobileim.ui.selfhelpmenu.ChattingSelfHelpMenuBar;
import com.alibaba.mobileim.utility.IMFileTools;
import com.alibaba.mobileim.utility.WxImageCache;
import com.alibaba.mobileim.utility.IMImageUtils;
import com.alibaba.mobileim.utility.IMMediaTools;
import com.alibaba.mobileim.utility.NotificationUtils;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.mobileim.utility.ShortVideoKitProcesser;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.priority.WxDefaultExecutor;
import com.alibaba.mobileim.utility.IMPrefsTools;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.wxlib.util.RequestPermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChattingReplayBar implements OnTouchListener, OnPasteSmilyListener,
                                ChattingSelfHelpMenuBar.OnAnimationListener, CustomDraw {
	/**
	 * Extra name read from the @-picker result in onActivityResult under request code 99; it holds
	 * a map of picker keys to YWTribeMember.
	 */
	public static final String AT_MEMBER_MAP = "atMemberMap";
	/**
	 * Preferences key holding the camera output path. onSaveInstanceState writes it and
	 * onRestoreState and the CAMERA_WITH_DATA branch read it back, so the shot can still be found
	 * when imageTempFile was lost while the camera was open.
	 */
	public static final String IMAGE_TEMP_FILE = "imageTempFile";
	private static final String TAG = "ChattingReplayBar";
    private static final String AT_ALL_KEY = "all";  //at全体成员的key,无实际意义
    private static final String AT_ALL_VALUE = "all";

	private static final int PAGE_SMILY_NORMAL = 0;
	private static final int PAGE_SMILY_GIF = 1;
	/**
	 * Request code of the single-photo picker; its result is forwarded to ShowImageActivity with
	 * IMAGE_PHOTO_PICKED_WITH_DATA.
	 */
	@Deprecated
	public static final int PHOTO_PICKED_WITH_DATA = 2;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from each other and from ImageHandler.ImageSender's 3 and 4 and the literals
	 * 618 and 99 checked there.
	 */
	public static final int CAMERA_WITH_DATA = 1;
	public static final int SHORT_VIDEO_CAPATURED_WITH_DATA = 18;
	public static final int MULIT_PIC_CHOOSE_WITH_DATA = 10; // 多图选择
	/**
	 * Seconds: checkIfNeedToShowImageWhichUserMayWantToSend compares epoch seconds with an image's
	 * date added, so a photo added 20 s ago qualifies and one added 40 s ago does not.
	 */
	public static final int TIME_GAP_TO_JUDEGE_IF_WANT_SEND = 30;
	/**
	 * Milliseconds after which the suggested-photo popup hides itself once shown.
	 */
	public static final int HIDE_SEND_PHOTO_WINDOW_DELAY_MILLIS = 30000;

	/**
	 * Receives every built message plus bar-click and typing-state notifications; all sends in
	 * this class go through it.
	 */
	private IChattingReply reply;
	private Activity context;
	//和mAspectFragment相同，只是会有一个强制转换
	private Fragment mFragment;//View的容器
	private AspectChattingFragment mAspectFragment;
	private ChattingFragment fragment;
	private ChattingRecordBar recordBar;
	/**
	 * 用于显示ChattingReplayBar的view
	 */
	private View mContentView;

	/**
	 * Codes for handler messages. Click handlers post them 150 ms after hiding the keyboard, and
	 * showKeyboard, onTouch and the opposite panel's click remove pending ones, so a panel does
	 * not open after the user has moved elsewhere.
	 */
	private static final int EXPAND_SHOW = 2;
	private static final int FACE_SHOW = 5;
	/**
	 * Runs the delayed panel openings, the repeating smiley delete, the popup hide timer and UI
	 * work posted from background threads; it is bound to the thread that builds the bar.
	 */
	public Handler handler = new MyHandler(this);
	/**
	 * Screen width in pixels, read once in the constructor.
	 */
	private int widthpixels;
	/**
	 * Screen height minus 32 dp, e.g. 1920 px at density 3 gives 1920 − 96 = 1824.
	 */
	private int heightpixels;
	/**
	 * Rounding options forwarded to ShowImageActivity, to PicSendThread and to addCache; they are
	 * set after the base init and only read when an image is sent or viewed.
	 */
	private boolean mNeedRoundChattingImage;
	private float mRoundRadiusPixels;
	
	/**
	 * Runs the base init first; the two rounding fields are not read during init, so assigning
	 * them afterwards is enough.
	 */
	public void initReplyBar(boolean needRoundChattingImage, int roundRadiusPixels){
		initReplyBar();
		mNeedRoundChattingImage = needRoundChattingImage;
		mRoundRadiusPixels = roundRadiusPixels;
	}

	@Override
	public void onCustomDrawRecordButton(Canvas canvas, RecordButton button) {
		mAspectFragment.onCustomDrawRecordButton(canvas, button);
		
	}

	/**
	 * Holds the bar through a WeakReference so a delayed EXPAND_SHOW or FACE_SHOW does not keep a
	 * discarded bar reachable; when the bar is gone the message is dropped.
	 */
	private static class MyHandler extends Handler {
		 private final WeakReference<ChattingReplayBar> mReference;

		    public MyHandler(ChattingReplayBar activity) {
		        mReference = new WeakReference<>(activity);
		    }
		    @Override
		    public void handleMessage(android.os.Message msg) {
		        super.handleMessage(msg);
				ChattingReplayBar chatBar = mReference.get();
				switch (msg.what) {
				case EXPAND_SHOW:
				    if(chatBar == null) {
				        return;
				    }
					chatBar.showGridView();
					break;
				case FACE_SHOW:
				    if(chatBar == null) {
	                    return;
	                }
					chatBar.showSmileyView();
					break;
				default:
					break;
				}
		    }
	}

	/**
	 * Only stores references and screen metrics; no view is looked up here. mAspectFragment stays
	 * null unless the fragment is an AspectChattingFragment, and initReplyBar dereferences it
	 * without a check, so callers must pass one.
	 */
	public ChattingReplayBar(Activity context,Fragment fragment,
			View parentView, IChattingReply reply, String key, NormalChattingDetailPresenter presenter) {
		mCacheKey = key;
		this.reply = reply;
		this.mFragment = fragment;//View的容器
		if (mFragment instanceof AspectChattingFragment) { //View的容器
			this.mAspectFragment = (AspectChattingFragment) mFragment;
		}
		smilyManager = IMSmilyCache.getInstance();
		this.context = context;
		this.mContentView = parentView;
		this.mPresenter = presenter;
		// Page name used for the analytics events committed from the menu button.
		pageName = IMUtil.getActivityPageName(context);
		widthpixels = context.getResources().getDisplayMetrics().widthPixels;
		heightpixels = (int) (context.getResources().getDisplayMetrics().heightPixels - 32 * context.getResources()
				.getDisplayMetrics().density);

	}

	public void initReplyBar() {
		// currentTextInput is static, so the chosen mode carries over to later bars; an audio-only
		// host forces record mode here.
		if (mAspectFragment.onlySupportAudio()) {
			currentTextInput = false;
		}

		RecordButton recordButton = (RecordButton) mContentView
				.findViewById(R.id.chat_record);
		ViewStub recordStub = (ViewStub) mContentView.findViewById(R.id.record_dialog_stub);
		recordBar = new ChattingRecordBar(context, recordButton, recordStub,
				reply, this);
		// The three smiley selections are stored per login user, the user id being appended to
		// each key; onPause writes them back.
		selectedGifSmilyPage = IMPrefsTools.getIntPrefs(context,
				"replybar_selected_gif_page" + WXAPI.getInstance().getLoginUserId());
		selectedSmily = IMPrefsTools.getIntPrefs(context,
				"replybar_selected_smily" + WXAPI.getInstance().getLoginUserId());
		selectedSmilyPage = IMPrefsTools.getIntPrefs(context,
				"replybar_selected_smily_page" + WXAPI.getInstance().getLoginUserId());
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		replyBarViewsContainer = (LinearLayout)mContentView.findViewById(R.id.reply_bar_views_container);
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		edittextMaxLines = context.getResources().getInteger(
				R.integer.aliwx_max_chat_inputtext_lines);

		// All later lookups below rely on these views, so the order of the init* calls after this
		// line matters: adjustInputViewPlugin needs the views set by initExpandView, initInputText
		// and initRecordView, and recoverCacheMsg needs mInputText.
		mReplyBarLayout = (View) mContentView.findViewById(R.id.reply_bar_layout);
		mExpandView = (CheckBox) mContentView.findViewById(R.id.reply_bar_expand);
		// Fallback slide distance for the menu show/hide animators when the bar has not been laid
		// out yet and reports height 0.
		defaultHeight = (int) context.getResources().getDimension(R.dimen.aliwx_chatting_reply_bar_height);
		fragment = (ChattingFragment)mAspectFragment;
		
		// A positive custom height is taken as dp and converted in
		// setChattingReplyBarCustomHeight.
		if(needResetChattingReplyBarHeight()){
			setChattingReplyBarCustomHeight(mAspectFragment.getCustomChattingReplyBarHeight());
		}
		
		initExpandView();
		initFaceView();
		

		initInputText();
		initRecordView();
		initSendButton();
		
		showMenuLayout = mReplyBarLayout.findViewById(R.id.reply_bar_show_menu_layout);
		showMenuView = mReplyBarLayout.findViewById(R.id.reply_bar_show_menu);
		showMenuNotify = mReplyBarLayout.findViewById(R.id.reply_bar_menu_notify);
		// The "menu already seen" flag is keyed by the long user id concatenated with the
		// conversation id, so it is per user and per conversation.
		hasShownSelfHelpMenu = IMPrefsTools.getBooleanPrefs(fragment.getActivity(),
				WXAPI.getInstance().getLongLoginUserId() + mPresenter.getConversation().getConversationId());
		hideMenuNotify();
		adjustInputViewPlugin();
		recoverCacheMsg();
		// Applies text or voice mode again after the plugins were reordered and the draft
		// restored, so the send button reflects restored text: with a draft the send button shows,
		// without one the record toggle does.
		if (currentTextInput) {
			hideRecordWindow();
		} else {
			mInputText.setVisibility(View.GONE);
			mInputText.setMaxLines(1);
			recordBar.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.GONE);
			mRecordView.setChecked(true);
		}
		// Initialised here because the background scan started from showGridView uses this helper.
		photoChooseHelper = PhotoChooseHelper.getHelper();
		photoChooseHelper.init(context);

		// Audio-only hosts lose the toggle (INVISIBLE keeps its space), the smiley button and the
		// expand button.
		if (mAspectFragment.onlySupportAudio()) {
			mRecordView.setVisibility(View.INVISIBLE);
			mFaceView.setVisibility(View.GONE);
			mExpandView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 底栏布局调整,采用拓展的方式，有一些功能插件在商机、公共账号里面需要隐藏，例如录音、表情
	 */
	private void adjustInputViewPlugin(){
		// Rebuilds the bar's children from the plugin list: the four defaults are offered to the
		// host, which may return a reordered, extended or reduced list; when it returns items the
		// container is emptied, filled in sorted order with non-hidden views, and the send button
		// is appended last.
		initDefaultItems();
		// The host's return value replaces replyBarItems entirely; a null or empty result keeps
		// the layout from XML and only adjusts the last child's margin.
		List<YWInputViewPlugin> items = mAspectFragment.adjustCustomInputViewPlugins(fragment, mPresenter.getConversation(), replyBarItems);
		replyBarItems = items;
		if(replyBarItems != null && replyBarItems.size() > 0){
			replyBarViewsContainer.removeAllViews();
			// removeAllViews detached the menu button too, so for app id 2 it is put back as the
			// first child before the sorted plugins.
			if(IMChannel.getAppId() == 2){
				showMenuLayout = mReplyBarLayout.findViewById(R.id.reply_bar_show_menu_layout);
				replyBarViewsContainer.addView(showMenuLayout);
			}
			Collections.sort(replyBarItems);
			for(int i=0; i<replyBarItems.size(); i++){
				if(!replyBarItems.get(i).isNeedHide()){
					replyBarViewsContainer.addView(replyBarItems.get(i).getView());
				}
			}

			// The last added plugin gets an 8 dp right margin (24 px at density 3) so it does not
			// touch the send button; its layout params must be MarginLayoutParams.
			View lastView = replyBarViewsContainer.getChildAt(replyBarViewsContainer.getChildCount() - 1);
			LinearLayout.MarginLayoutParams layoutParams = (LinearLayout.MarginLayoutParams) lastView.getLayoutParams();
			layoutParams.rightMargin = DensityUtil.dip2px(context, 8);
			lastView.setLayoutParams(layoutParams);

			// The send button is always appended after the plugins, so it ends up rightmost.
			replyBarViewsContainer.addView(mSendButton);
		}else{
			View lastView = replyBarViewsContainer.getChildAt(replyBarViewsContainer.getChildCount() - 1);
			LinearLayout.MarginLayoutParams layoutParams = (LinearLayout.MarginLayoutParams) lastView.getLayoutParams();
			layoutParams.rightMargin = DensityUtil.dip2px(context, 8);
			lastView.setLayoutParams(layoutParams);
		}
	}

	private void initDefaultItems(){
        // Creates the list lazily and appends the voice, input, face and expand plugins with
        // indexes 0 to 3; these indexes are the same ones getViewFromPluginIndex maps back to
        // views.
        if (replyBarItems == null) {
            replyBarItems = new ArrayList<>();
        }
		YWInputViewPlugin voiceItem = new YWInputViewPlugin(mRecordView, 0);
		voiceItem.setIndex(0);
		YWInputViewPlugin inputItem = new YWInputViewPlugin(replyBarRecordEditViewContainver, 1);
		inputItem.setIndex(1);
		YWInputViewPlugin faceItem = new YWInputViewPlugin(mFaceView, 2);
		faceItem.setIndex(2);
		YWInputViewPlugin expandItem = new YWInputViewPlugin(expandViewContainer, 3);
		expandItem.setIndex(3);
		replyBarItems.add(voiceItem);
		replyBarItems.add(inputItem);
		replyBarItems.add(faceItem);
		replyBarItems.add(expandItem);
	}
	
	/**
	 * 需要新功能小红点提示
	 */	
	private boolean needNewFuncNotify() {
		// True only for app id 2 with a loaded conversation of type P2P or SHOP, or of type Tribe
		// when the "EnableTribeSendShortVideo" preference (default false) is set; it gates the red
		// dot on the expand button and the "new" short-video icon.
		boolean lEnableTribeSendShortVideo = IMPrefsTools.getBooleanPrefs(context, "EnableTribeSendShortVideo", false);
		
		return   (IMChannel.getAppId() == 2) 
				&& mPresenter != null
				&& mPresenter.getConversation() != null
				&& (mPresenter.getConversation().getConversationType().getValue() == YWConversationType.P2P.getValue() 
				|| ((mPresenter.getConversation().getConversationType().getValue() == YWConversationType.SHOP.getValue())
				|| ((mPresenter.getConversation().getConversationType().getValue() == YWConversationType.Tribe.getValue()) && lEnableTribeSendShortVideo)));

	}
	
	/**
	 * @Title: initExpandView
	 * @Description: 初始化功能拓展按钮
	 */	
	private void initExpandView() {
		// The red dot shows until the first click on the expand button writes
		// "ExpandButtonIsOldPref".
		mExpandView = (CheckBox) mContentView.findViewById(R.id.reply_bar_expand);
		expandViewContainer = mContentView.findViewById(R.id.expand_view_container);
		mExpandNewFuncNotifyPoint = (ImageView)mContentView.findViewById(R.id.reply_bar_expand_newfunc);
		mExpandNewFuncNotifyPoint.setVisibility(View.GONE);

		if (needNewFuncNotify()){
			if (!IMPrefsTools.getBooleanPrefs(context, "ExpandButtonIsOldPref")) {
				mExpandNewFuncNotifyPoint.setVisibility(View.VISIBLE);
			} else {
				mExpandNewFuncNotifyPoint.setVisibility(View.GONE);
			}
		}
		
		// A custom background is used only when both resource ids are positive; the state list
		// maps the checked state set to one drawable and the unchecked set to the other.
		if (mAspectFragment.getExpandViewCheckedBgResId() > 0
				&& mAspectFragment.getExpandViewUnCheckedBgResId() > 0) {
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(expandViewBgDrawables[0], context
					.getResources().getDrawable(
							mAspectFragment.getExpandViewCheckedBgResId()));
			stateListDrawable.addState(expandViewBgDrawables[1], context
					.getResources().getDrawable(
							mAspectFragment.getExpandViewUnCheckedBgResId()));
			mExpandView.setBackgroundDrawable(stateListDrawable);
		}
		mExpandView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dot is cleared and the preference written on the first click only; later
				// clicks find the preference already true.
				if (needNewFuncNotify()) {
					if (!IMPrefsTools.getBooleanPrefs(context, "ExpandButtonIsOldPref")) {
						IMPrefsTools.setBooleanPrefs(context, "ExpandButtonIsOldPref", true); 
						mExpandNewFuncNotifyPoint.setVisibility(View.GONE);
					}
				}
				
				// Opening the expand panel forces text mode and puts mCurrentText back into the
				// box, so leaving record mode this way keeps the typed text.
				currentTextInput = true;
				setContentText();
				if (!context.isFinishing()) {
					// CheckBox flips its checked state before onClick runs, so isChecked here is
					// the new state: checked opens the grid, unchecked closes every panel.
					if (mExpandView.isChecked()) {
						hideKeyBoard();
						// A pending smiley-panel opening is cancelled so it cannot appear after
						// the grid.
						handler.removeMessages(FACE_SHOW);
						hideRecordWindow();
						hideSmily();
						hideFaceWindow();
						hideAsrView();
						hidePhraseView();
						// The grid opens 150 ms later through MyHandler, after the keyboard has
						// been asked to hide.
						handler.sendEmptyMessageDelayed(EXPAND_SHOW,150);
						reply.onReplyBarClick();
					} else {
						hideWindow();
					}
				}
			}
		});
	}

	/**
	 * @Title: initRecordView
	 * @Description: 初始化录音按钮
	 */	
	private void initRecordView() {
		// When the host hides the voice view this returns before attaching a listener, so the
		// toggle stays inert.
		mRecordView = (CheckBox) mContentView.findViewById(R.id.reply_bar_record);
		if (mAspectFragment.needHideVoiceView()) {
			mRecordView.setVisibility(View.GONE);
			return;
		}
		// In the state list the checked state (record mode) draws the keyboard background, the
		// host's or the built-in one, and the unchecked state draws the host's voice background.
		if (mAspectFragment.getVoiceViewBgResId() > 0) {
			StateListDrawable stateListDrawable = new StateListDrawable();
			if (mAspectFragment.getKeyboardViewBgResId() > 0) {
				stateListDrawable.addState(
					voiceViewBgDrawables[0],
					context.getResources().getDrawable(
						mAspectFragment.getKeyboardViewBgResId()));
			} else {
				stateListDrawable.addState(voiceViewBgDrawables[0], context.getResources().getDrawable(
						R.drawable.aliwx_reply_bar_keyboard_bg));
			}
			stateListDrawable.addState(voiceViewBgDrawables[1], context
					.getResources().getDrawable(
							mAspectFragment.getVoiceViewBgResId()));
			mRecordView.setBackgroundDrawable(stateListDrawable);
		}

		// A non-zero resource from getRecordResId replaces the whole state list because it is
		// applied afterwards.
		if(mAspectFragment != null) {
            int resId = mAspectFragment.getRecordResId(mPresenter.getConversation());
            if (resId != 0) {
            	mRecordView.setBackgroundResource(resId);
            }
        }

		mRecordView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the host returns true it has handled the click and the layout is left as it
				// is.
				boolean customFlag = false;
				if(mAspectFragment != null) {
                    customFlag = mAspectFragment.onRecordItemClick(mFragment, mPresenter.getConversation());
                }
				
				WxLog.w(TAG, "mRecordView.onClick, customFlag = " + customFlag);
				if(customFlag) {
				    return;
				}
				
				// Checked means record mode: the text box and send button go away, the record bar
				// shows and every panel and the keyboard are closed.
				if (mRecordView.isChecked()) {
					mInputText.setVisibility(View.GONE);
					mSendButton.setVisibility(View.GONE);
					mRecordView.setVisibility(View.VISIBLE);
					expandViewContainer.setVisibility(View.VISIBLE);
					mInputText.setMaxLines(1);
					recordBar.setVisibility(View.VISIBLE);

					hideExpandWindow();
					hideGridView();
					hideSmily();
					hideFaceWindow();
					hideAsrView();
					hidePhraseView();
					hideKeyBoard();
					
					hideKeyBoard();
					currentTextInput = false;
				} else {
					// Unchecked means text mode: the send button shows only when text exists,
					// otherwise the toggle and expand button stay, and the keyboard opens.
					mInputText.setVisibility(View.VISIBLE);
					if (mInputText.getText().length() > 0) {
						mSendButton.setVisibility(View.VISIBLE);
					} else {
						mRecordView.setVisibility(View.VISIBLE);
						mSendButton.setVisibility(View.GONE);
						expandViewContainer.setVisibility(View.VISIBLE);
					}
					mInputText.setMaxLines(ChattingReplayBar.this.edittextMaxLines);
					recordBar.setVisibility(View.GONE);
					currentTextInput = true;
					showKeyboard();
					setContentText();
				}

				// Runs for both modes so the host is told the bar was used.
				reply.onReplyBarClick();
			}
		});
	}

	
	/**
	 * @Title: initFaceView
	 * @Description: 初始化表情按钮
	 */	
	private void initFaceView() {
		// Same background scheme as the record toggle, then host overrides, then a check that
		// hides the button for the feedback account.
		mFaceView = (CheckBox) mContentView.findViewById(R.id.face_button);
		if(mAspectFragment.needHideFaceView()) {
		    mFaceView.setVisibility(View.GONE);
		    return;
		}
		
		if (mAspectFragment.getFaceViewBgResId() > 0) {
			StateListDrawable stateListDrawable = new StateListDrawable();
			if (mAspectFragment.getKeyboardViewBgResId() > 0) {
				stateListDrawable.addState(
					faceViewBgDrawables[0],
					context.getResources().getDrawable(
							mAspectFragment.getKeyboardViewBgResId()));
			} else {
				stateListDrawable.addState(faceViewBgDrawables[0], context.getResources().getDrawable(
						R.drawable.aliwx_reply_bar_keyboard_bg));
			}
			stateListDrawable.addState(faceViewBgDrawables[1], context.getResources().getDrawable(mAspectFragment.getFaceViewBgResId()));
			
			mFaceView.setBackgroundDrawable(stateListDrawable);
		}
		
		if (mAspectFragment != null) {
            int resId = mAspectFragment.getFastReplyResId(mPresenter.getConversation());
            // A positive id from getFastReplyResId replaces the background; a negative one hides
            // the button, but the listener below is still attached.
            if (resId > 0) {
            	mFaceView.setBackgroundResource(resId);
            } else if(resId < 0) {
            	mFaceView.setVisibility(View.GONE);
            }
        }
		
		// The target id comes from the "extraUserId" argument and falls back to the short form of
		// the conversation id; if either matches the stored "FeedbackAccount" the button is hidden
		// and never gets a listener.
		String cvsId = mFragment.getArguments().getString("conversationId");
		String targetId = mFragment.getArguments().getString("extraUserId");
		if(TextUtils.isEmpty(targetId)){//targetId为空时从会话id中取
			targetId = AccountUtils.getShortUserID(cvsId);
		}
		String feedbackAccount = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "FeedbackAccount", "");
		if(!TextUtils.isEmpty(feedbackAccount) && (feedbackAccount.equals(targetId) || feedbackAccount.equals(cvsId))){
			mFaceView.setVisibility(View.GONE);
			return;
		}

		mFaceView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean customFlag = false;
				WxLog.w(TAG, "mFaceView.onClick, mAspectFragment = " + mAspectFragment);
                if(mAspectFragment != null) {
                    // A true return from the host's onFastReplyClick means the click is handled
                    // and nothing below runs.
                    customFlag = mAspectFragment.onFastReplyClick(mFragment, mPresenter.getConversation());
                }
                
                WxLog.w(TAG, "mFaceView.onClick, customFlag = " + customFlag);
                if(customFlag) {
                    return;
                }
				
				currentTextInput = true;
				setContentText();
				if (!context.isFinishing()) {
					// Checked opens the smiley panel 150 ms later after closing the other panels
					// and cancelling a pending grid opening; unchecked closes everything and opens
					// the keyboard.
					if (mFaceView.isChecked()) {
						hideKeyBoard();
						hideRecordWindow();
						hideExpandWindow();
						hideGridView();
						handler.removeMessages(EXPAND_SHOW);
						handler.sendEmptyMessageDelayed(FACE_SHOW, 150);
						reply.onReplyBarClick();
					} else {
						hideWindow();
						showKeyboard();
					}
				}
			}
		});
	}

	public EditText getEditText() {
		return mInputText;
	}
	
	/**
	 * Wires the text box: Ctrl+Enter sending, touch closing panels, the text watcher for typing
	 * state and mentions, image-path paste handling and smiley paste routing.
	 */
	private void initInputText() {
		replyBarRecordEditViewContainver = mContentView.findViewById(R.id.reply_bar_record_layout);
		mInputText = (ClipboardEditText) mContentView
				.findViewById(R.id.chat_inputtext);
		// A positive custom height is treated as dp, like the bar height.
		if(needRestChattingInputEditTextHeight()){
			setChattingInputEditTextCustomHeight(mAspectFragment.getCustomChattingInputEditTextHeight());
		}
		
		mInputText.setOnKeyListener(sendListener);

		OnPasteListener defaultImagePasteListener = new ImageViewerPasteListener(
				context);

		// onTouch in this class returns false, so the box still receives the touch and places its
		// cursor after the panels close.
		mInputText.setOnTouchListener(this);
		mInputText.addTextChangedListener(new MyTextWatcher());

		mInputText.setOnPasteListener(defaultImagePasteListener);
		mInputText.setOnPasteSmilyListener(this);
		mInputText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideWindow();
				reply.onReplyBarClick();
				// With no tracked text the box is reset to an empty string; setText fires
				// MyTextWatcher again.
				if (TextUtils.isEmpty(mCurrentText)) {
					getCurrentEditText().setText("");
				}
			}

		});
	}

	private void initSendButton() {
		// Runs after initRecordView, so mRecordView already exists for the mode switch at the end.
		mSendButton = (Button) mContentView.findViewById(R.id.chat_send);
		// Without a voice toggle the send button is made visible from the start.
		if (mAspectFragment.needHideVoiceView()) {
			mSendButton.setVisibility(View.VISIBLE);
		}
		if (mAspectFragment.getSendButtonBgId() > 0) {
			mSendButton.setBackgroundResource(mAspectFragment
					.getSendButtonBgId());
		}
		mSendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TBSWrapper.commitTBSEvent(IMUtil.getActivityPageName(context), "onSendButtonClick");
				onSendMsg();
			}
		});
		// Applies the initial mode once here; initReplyBar applies it again after the draft is
		// restored.
		if (currentTextInput) {
			hideRecordWindow();
		} else {
			mInputText.setVisibility(View.GONE);
			mInputText.setMaxLines(1);
			recordBar.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.GONE);
			mRecordView.setChecked(true);
		}
	}
	

	/**
	 * Paste handler for text that looks like an image path: it opens the image viewer for that
	 * file instead of inserting the text.
	 */
	private static class ImageViewerPasteListener extends AbstractPasteListener {

		private Activity mContext;

		private ImageViewerPasteListener(Activity context) {
			this.mContext = context;
		}

		/**
		 * Matches either an absolute path without whitespace ending in .gif, .jpg, .png or .bmp,
		 * e.g. "/sdcard/a.JPG" (case is ignored), or any text starting with the app's file path
		 * and a separator; the file path is inserted into the regex as it is.
		 */
		private static final String IMAGE_COPY_PATH_PATTEN = "(^/(\\S)+[.]{1}(gif|jpg|png|bmp)$)|(^"
				+ StorageConstant.getFilePath() + File.separator + "(\\S)+)";

		@Override
		protected boolean checkImages(String content) {
			String regEx_img = IMAGE_COPY_PATH_PATTEN;
			Pattern p_image = Pattern.compile(regEx_img,
					Pattern.CASE_INSENSITIVE);
			java.util.regex.Matcher tt = p_image.matcher(content);
			return tt.find();
		}

		@Override
		protected void processImages(Context context, File file) {
			// Opens the viewer without rounding, using request code 4, the same value as
			// ImageHandler.ImageSender.IMAGE_PHOTO_PICKED_WITH_DATA.
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(context, ShowImageActivity.class);
			intent.setAction("action_show_album");
			intent.putExtra("data", uri);
			intent.putExtra("needRoundChattingImg", false);
			intent.putExtra("roundPixels", 0);
			mContext.startActivityForResult(intent, 4);
		}

	}

	/**
	 * Rebuilds the box from mCurrentText: smileys become image spans, @ names become spans sized
	 * to the box width, and the cursor goes to the end; with empty text only the max-lines limit
	 * is restored.
	 */
	private void setContentText() {

		EditText editText = this.getCurrentEditText();
		mInputText.setMaxLines(edittextMaxLines);
		if (smilyManager != null && !TextUtils.isEmpty(mCurrentText)) {
			CharSequence span = smilyManager.getSmilySpan(context,
					mCurrentText, (int)context.getResources().getDimension(R.dimen.aliwx_smily_column_width));
			if (!TextUtils.isEmpty(span) && span instanceof SpannableStringBuilder) {
				IMUtility.generateAtSpans((SpannableStringBuilder)span, context, 0, mAtMembers, getCurrentEditText().getWidth());
			}
			if (span != null) {
				editText.setText(span);
			} else {
				editText.setText(mCurrentText);
			}

			editText.setSelection(mCurrentText.length());
		}
	}

	/**
	 * Restores the saved draft the same way setContentText renders text; an empty draft clears any
	 * text left in the box, and a missing draft leaves the box untouched.
	 */
	private void recoverCacheMsg() {
		ConversationDraft conversationDraft = (ConversationDraft) mPresenter.getConversation().getConversationDraft();
		if(conversationDraft != null){
			String cache = conversationDraft.getContent();
			if (smilyManager != null && !TextUtils.isEmpty(cache)) {
				CharSequence span = smilyManager.getSmilySpan(context, cache, (int)context.getResources().getDimension(R.dimen.aliwx_smily_column_width));
				if (!TextUtils.isEmpty(span) && span instanceof SpannableStringBuilder) {
					IMUtility.generateAtSpans((SpannableStringBuilder)span, context, 0, mAtMembers, getCurrentEditText().getWidth());
				}
				// Falls back to the plain draft when span generation returns nothing.
				if (span != null && span.length() > 0) {
					getCurrentEditText().setText(span);
				} else if (!TextUtils.isEmpty(cache)) {
					getCurrentEditText().setText(cache);
				}
	
				if (cache.length() > 0) {
					getCurrentEditText().setSelection(cache.length());
				}
			} else {
				if (!TextUtils.isEmpty(getCurrentEditText().getText())) {
					getCurrentEditText().setText("");
				}
			}
		}

	}

	/**
	 * Cancels pending panel openings first so a panel cannot cover the keyboard; the keyboard is
	 * only requested in text mode.
	 */
	private void showKeyboard() {
		handler.removeMessages(EXPAND_SHOW);
		handler.removeMessages(FACE_SHOW);
		if (currentTextInput) {
			mInputText.requestFocus();
			imm.showSoftInput(mInputText, InputMethodManager.SHOW_FORCED);
		}

	}

	public void hideKeyBoard() {
		// Hides the keyboard through whichever view holds focus, then clears focus from the text
		// box as well.
		View view = context.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
		if(mInputText.hasFocus()){
			mInputText.clearFocus();
		}
	}

	private void hideRecordWindow() {
		// Does nothing in record mode, which is why callers that want to leave record mode set
		// currentTextInput first.
		if (currentTextInput) {
			mRecordView.setChecked(false);
			mInputText.setVisibility(View.VISIBLE);
			recordBar.setVisibility(View.GONE);
			mInputText.setMaxLines(edittextMaxLines);
			// With text present the send button replaces the expand container; with no text the
			// record toggle is shown unless the host hides voice.
			if (mInputText.getText().length() > 0){
			    mSendButton.setVisibility(View.VISIBLE);
			    expandViewContainer.setVisibility(View.GONE);
			}
			else {
				mSendButton.setVisibility(View.GONE);
				if(!mAspectFragment.needHideVoiceView()) {
					if (mInputText.getText().length() > 0) {
						mSendButton.setVisibility(View.VISIBLE);
						mRecordView.setVisibility(View.GONE);
					} else {
						mRecordView.setVisibility(View.VISIBLE);
						mSendButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	private void hideFaceWindow() {
		// Unchecks the smiley button and hides the panel if it was ever inflated.
		mFaceView.setChecked(false);
		if (mSmileLayout != null) {
			mSmileLayout.setVisibility(View.GONE);
		}
	}

	private void onSendMsg() {
		// Text consisting only of spaces, newlines, carriage returns and tabs, e.g. " \n\t",
		// counts as empty and shows a toast instead of sending.
		EditText tempEditText = getCurrentEditText();
		String text = tempEditText.getText().toString();
		if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.replace(" ", "")
		        .replace("\n", "").replace("\r", "").replace("\t", ""))) {
			createTextMessage(text);
			// mCurrentText is cleared before setText so the watcher does not see stale text.
			mCurrentText = "";
			tempEditText.setText("");
		} else {
			NotificationUtils.showToast(R.string.aliwx_msg_empty, context);
		}
		// Mention maps are cleared after every attempt, including an empty one.
		mAtMembers.clear();
		atMembersWithNick.clear();
	}

	/**
	 * Result of scanning outgoing text: either @-all, a list of mapped ids, or a list of
	 * uid/displayName maps, depending on the app id; createTextMessage picks the message type from
	 * it.
	 */
	public class AtTarget {
		boolean atAll;
		List<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
		List<String> atMembers = new ArrayList<String>();

		public List<HashMap<String, String>> getAtMembersWithNick() {
			return this.members;
		}

		public List<String> getAtMembers() {
			return atMembers;
		}

		public void setAtAll(Boolean atAll) {
			this.atAll = atAll;
		}
	}

	public AtTarget prepareAtTarget(String text) {
		// Decides who a message mentions: an "@all " token plus the picker's all key wins;
		// otherwise app id 2 parses tokens from the text, and APPID_OPENIM takes every entry of
		// mAtMembers without parsing.
		AtTarget atTarget = new AtTarget();
		//@all
		boolean hasAll = false;
		String rexgString = "@all ";//生成正则表达式
		Pattern pattern = Pattern.compile(rexgString);
		Matcher matcher = pattern.matcher(text);//操作的字符串
		// The loop only records whether at least one "@all " with a trailing space occurs.
		while(matcher.find()){
			hasAll = true;
		}
		if (hasAll && mAtMembers.containsKey(AT_ALL_KEY)) {
			atTarget.setAtAll(true);
		}else if(IMChannel.getAppId() == 2){
			//@某人
			String rexgString2 = "@[^@^ ^\\n]+ ";//生成正则表达式
			Pattern pattern2 = Pattern.compile(rexgString2);
			Matcher matcher2 = pattern2.matcher(text);//操作的字符串
			while(matcher2.find()){
				String substring = text.substring(matcher2.start(), matcher2.end());
				String shortUserId = substring.replace("@", "").replace(" ", "");
				if (mAtMembers.containsKey(shortUserId)) {
					String longUserId = mAtMembers.get(shortUserId);
					atTarget.getAtMembers().add(longUserId);
				}
			}
			WxLog.d(TAG + "@tribe", "atTarget.getAtMembers():" + atTarget.getAtMembers());
		} else if(IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM){
			// Rebuilt from scratch each call: each key becomes uid (short form of the key) and its
			// value becomes displayName.
			atMembersWithNick.clear();
			for (String name : mAtMembers.keySet()) {
				HashMap<String, String> atUserMap = new HashMap<String, String>();
				atUserMap.put("uid", AccountUtils.getShortUserID(name));
				atUserMap.put("displayName", mAtMembers.get(name));
				atMembersWithNick.put(name, atUserMap);

			}
			if (mAtMembers == null || mAtMembers.size() == 0) {
				atMembersWithNick.clear();
			}
			atTarget.getAtMembersWithNick().addAll(atMembersWithNick.values());
			WxLog.d(TAG+"@tribe", "atTarget.getAtMembersWithNick():"+atTarget.getAtMembersWithNick());
		}
		return atTarget;
	}


	/**
	 * Tracks every edit of the box: beforeTextChanged records the old text and whether the edit
	 * reached its end, and afterTextChanged drops deleted mentions, reports typing state, swaps
	 * the send and record/expand controls, and opens the member picker when an "@" is typed.
	 */
	private class MyTextWatcher implements TextWatcher {
		private boolean deleteFromEnd;
		private int oldTextLength;
		private String oldText;
		private boolean firstTimeChange = true;

		public void afterTextChanged(Editable s) {
			final int newTextLength = s.length();
			// Only a shrink that touched the end of the text is inspected: old "hi @Bob " deleted
			// to "hi " gives deleteStr "@Bob ".
			if (newTextLength < oldTextLength && deleteFromEnd) {				
				//删除末尾的字符，此时处理是否为@后的人名
				String deleteStr = oldText.substring(newTextLength, oldTextLength);
				WxLog.d(TAG, "TextWatcher deleteStr:" + deleteStr);
				// Single-character deletions (length 1) are skipped; for "@Bob " the first and
				// last characters are stripped, giving "Bob".
				if (deleteStr != null && deleteStr.length() > 0 
						&& deleteStr.charAt(deleteStr.length() - 1) == ' '
						&& deleteStr.length() > 1) {
					deleteStr = deleteStr.substring(1, deleteStr.length() - 1);
					String deleteKey = "";
					for (Entry<String, String> entry : mAtMembers.entrySet()) {
						// For APPID_OPENIM the name is matched against the nick values, for app id
						// 2 against the keys; the last matching entry is removed from mAtMembers.
						if (IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM
								&& deleteStr.equals(entry.getValue())) {
							deleteKey = entry.getKey();
						}
						if (IMChannel.getAppId() == 2
								&& deleteStr.equals(entry.getKey())) {
							deleteKey = entry.getKey();
						}
					}
					if (!TextUtils.isEmpty(deleteKey)) {
						mAtMembers.remove(deleteKey);
					}
				}
			}
			int oldLength = 0;
			if (!TextUtils.isEmpty(mCurrentText)) {
				oldLength = mCurrentText.length();
			}

			mCurrentText = s.toString();
			// Any text starts the typing indicator, an empty box stops it; both use channel 0.
			if (s.length() > 0) { // 表示正在输入

				reply.onPrepareMsg(0);

			} else if (s.length() == 0) {
				reply.stopPrepareMsg(0);
			}

			// 当对话框中没有文字时，需要隐藏发送按钮
			if (s.length() > 0 && currentTextInput) {
				expandViewContainer.setVisibility(View.GONE);
				// A value other than 3 from getGoneViewWhenSendBtnVisible picks another plugin
				// view to hide while the send button shows, and the expand container stays visible
				// in that case.
				if (mAspectFragment.getGoneViewWhenSendBtnVisible() != 3){//动态的去获取隐藏view的idGONE
					View view = getViewFromPluginIndex(mAspectFragment.getGoneViewWhenSendBtnVisible());
					expandViewContainer.setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
				}
				mSendButton.setVisibility(View.VISIBLE);
			} else if (!mAspectFragment.needHideVoiceView()) {
				expandViewContainer.setVisibility(View.VISIBLE);
				if (mAspectFragment.getGoneViewWhenSendBtnVisible() != 3){
					View view = getViewFromPluginIndex(mAspectFragment.getGoneViewWhenSendBtnVisible());
					view.setVisibility(View.VISIBLE);
				}else if(mRecordView.getVisibility() != View.VISIBLE) {
					mRecordView.setVisibility(View.VISIBLE);
				}
				mSendButton.setVisibility(View.GONE);
			}
			// The very first change only updates visibility, so text set during init never opens
			// the member picker.
			if (firstTimeChange == true) {
				firstTimeChange = false;
				return;
			}
			
			//群聊at某人
			if (oldLength < mCurrentText.length()) {
				if (checkSelectPeople(mCurrentText)
						&& YWAPI.getYWSDKGlobalConfig().enableTheTribeAtRelatedCharacteristic()) {
					reply.onSelectPeople();
				}
			}

		}

		/**
		 * Returns true only when the text ends in "@" and the character before it is not a digit
		 * or an ASCII letter and the "@" did not come from a smiley: "hi @" is true, "a@" and "1@"
		 * are false, and a lone "@" is true because there is no previous character.
		 */
		private boolean checkSelectPeople(String currentText) {
			// 输入"@"时弹出群成员选择窗口；@前是字母或数字、或由表情输入产生时不弹出
			boolean has = true;
			boolean selectPeople = true;
			String strType = null;
			if (TextUtils.isEmpty(currentText) || !currentText.endsWith("@")) {
				has = false;
				return has;
			}
			if (!TextUtils.isEmpty(currentText) && currentText.length() >= 2) {
				strType = currentText.substring(currentText.length() - 2,
						currentText.length() - 1);
			} else {
				return has;
			}

			char c = '1';
			if (!TextUtils.isEmpty(strType)) {
				c = strType.charAt(0);
			}
			if (Character.isDigit(c)) {
				selectPeople = false;
			}
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
				selectPeople = false;
			}
			if (currentText.endsWith("@") && causedBySmilyInput) {
				selectPeople = false;
			}
			// The smiley flag is cleared only on this path, so it still suppresses the next "@"
			// until a check reaches here.
			causedBySmilyInput = false;

			if (selectPeople) {
				has = true;
			} else {
				has = false;
			}

			return has;

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			oldTextLength = s.length();
			oldText = s.toString();
			// Marks edits that reach the end: old "abc" with start 2 and count 1 gives 3 == 3, so
			// deleting the last "c" counts.
			if (start + count == oldTextLength) {
				deleteFromEnd = true;
			} else {
				deleteFromEnd = false;
			}
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}
	
	/**
	 * Maps the index from getGoneViewWhenSendBtnVisible to a view: 0 record toggle, 1 text box, 2
	 * smiley button, 3 or any unknown value the expand button.
	 */
	private View getViewFromPluginIndex(int viewType) {
		switch (viewType){
			case 0:
				return mRecordView;
			case 1:
				return mInputText;
			case 2:
				return mFaceView;
			case 3:
				return mExpandView;
		}
		return mExpandView;
	}
	
	/**
	 * Closes every panel and unchecks their buttons; the record part only has an effect in text
	 * mode.
	 */
	public void hideWindow() {
		hideExpandWindow();
		hideRecordWindow();
		hideGridView();
		hideSmily();
		hideFaceWindow();
		hideAsrView();
		hidePhraseView();
	}

	private void hideExpandWindow() {
		// Unchecking does not fire the click listener, so the grid is hidden explicitly.
		mExpandView.setChecked(false);
		hideGridView();
	}

	class ViewHolder {
		ImageView icon;
		TextView text;
	}

	/**
	 * Adapter over one page's sublist of expand items; each cell shows the item's label and icon.
	 */
	class GridViewAdapter extends BaseAdapter {
		private List<ReplyBarItem> mGridList;

		public GridViewAdapter(List<ReplyBarItem> mGridList) {
			this.mGridList = mGridList;
		}

		@Override
		public int getCount() {
			return mGridList.size();
		}

		@Override
		public Object getItem(int position) {
			return mGridList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions outside the list give id 0; otherwise the id is parsed from the item,
			// which is the value OnGridViewItemClickListener switches on.
			if (position < 0 || position >= mGridList.size()) {
				return 0;
			}
			return Integer.valueOf(mGridList.get(position).getItemId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context,
						R.layout.aliwx_reply_bar_select, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.bar_select_icon);
				holder.text = (TextView) convertView
						.findViewById(R.id.bar_select_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ReplyBarItem item = mGridList.get(position);
			String text = item.getItemLabel();
			Integer imageId = item.getItemImageRes();
			holder.text.setText(text);
			if (needNewFuncNotify()) {
				// The short-video cell is found by comparing its label with the built-in string,
				// so a relabelled item never gets the "new" icon; the icon stays until
				// "ShortVideoIsOldPref" is set.
				if (text.equals(ChattingReplayBar.this.context.getString(R.string.aliwx_reply_bar_video))) {
					if (!IMPrefsTools.getBooleanPrefs(ChattingReplayBar.this.context, "ShortVideoIsOldPref")) {
						holder.icon.setImageResource(R.drawable.aliwx_reply_bar_shortvideo_new);
					} else {
						holder.icon.setImageResource(imageId);
					}
				} else {
					holder.icon.setImageResource(imageId);
				}
			} else {
				holder.icon.setImageResource(imageId);
			}

			return convertView;
		}

	}

	private boolean hidePhraseView() {
		// The phrase list is inflated on first use; once the stub has been inflated it is no
		// longer found by its id, so later lookups use the inflated view's id.
		if (phraseView == null) {
			ViewStub stub = (ViewStub) mContentView
					.findViewById(R.id.phraseListStub);
			if (stub != null) {
				phraseView = stub.inflate();
			} else {
				phraseView = mContentView.findViewById(R.id.phraseList);
			}
		}
		// Returns true only when it actually hid a visible list, which lets hideReplyBar report
		// that it handled the request.
		if (phraseView != null && phraseView.getVisibility() == View.VISIBLE) {
			phraseView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void hideSmily() {
		// Each smiley part is hidden only if it exists, since all of them are created lazily or
		// may be absent from the layout.
		if (radioGroup == null) {
			radioGroup = mContentView.findViewById(R.id.radioGroup);
		}
		if (radioGroup != null) {
			radioGroup.setVisibility(View.GONE);
		}
		if (smilyControl != null && smilyScroller != null
				&& radioGroup != null) {
			smilyControl.setVisibility(View.GONE);
			smilyScroller.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}

		if (gifScroller != null && smilyControl != null && radioGroup != null) {
			gifScroller.setVisibility(View.GONE);
			smilyControl.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}

		if (mSmileLayout == null) {
			mSmileLayout = (ViewGroup) mContentView
					.findViewById(R.id.smile_layout);
		}
		if (mSmileLayout != null) {
			mSmileLayout.setVisibility(View.GONE);
		}

	}

	public static final String ItemImage = "ItemImage";
	public static final String ItemText = "ItemText";
	public static final String ItemId = "id";
	public static final String ItemOrder = "order";

	private List<ReplyBarItem> replyBarItemList;
	/**
	 * Fixed ids of the built-in expand items; OnGridViewItemClickListener switches on them, so
	 * host items need different ids to reach the default branch.
	 */
	private static final int ID_CAMERA = 6001;
	public static final int ID_SHORT_VIDEO = 6003;
	private static final int ID_ALBUM = 6002;
	public static final int REPLY_BAR_ID_INDEX = 6000;
	public static final int CAMERA_ORDER = 1;
	/**
	 * Builds mGridsTotoalList: the camera and album items, host customisation of both, an optional
	 * short-video item, then the host's list either replacing (V1) or extending (V0) the defaults;
	 * feedback conversations keep only camera and album, and items with order 0 or marked hidden
	 * are dropped.
	 */
	private void initGridList(){
		if(mGridsTotoalList == null){
			mGridsTotoalList = new ArrayList<ReplyBarItem>();
		}else{
			mGridsTotoalList.clear();
		}
		List<ReplyBarItem> tempReplyBarItemList = new ArrayList<ReplyBarItem>();//初始化临时变量，优先显示IM的照相等按钮
		List<ReplyBarItem> feedBackReplyBarItemList = new ArrayList<ReplyBarItem>();
		
		ReplyBarItem cameraItem = new ReplyBarItem();
		cameraItem.setItemImageRes(R.drawable.aliwx_reply_bar_camera);
		cameraItem.setItemLabel(context
				.getString(R.string.aliwx_reply_bar_camera));
		if (mAspectFragment.getCustomPhotoReplyBarItem() != null) {
			if (mAspectFragment.getCustomPhotoReplyBarItem().getItemImageRes() > 0) {
				cameraItem.setItemImageRes(mAspectFragment
						.getCustomPhotoReplyBarItem().getItemImageRes());
			}
			if (!TextUtils.isEmpty(mAspectFragment
					.getCustomPhotoReplyBarItem().getItemLabel())) {
				cameraItem.setItemLabel(mAspectFragment
						.getCustomPhotoReplyBarItem().getItemLabel());
			}
		}
		cameraItem.setItemId(ID_CAMERA);
		tempReplyBarItemList.add(cameraItem);

		ReplyBarItem albumItem = new ReplyBarItem();
		albumItem
				.setItemImageRes(R.drawable.aliwx_reply_bar_album);
		albumItem
				.setItemLabel(context
						.getString(R.string.aliwx_reply_bar_album));
		if (mAspectFragment.getCustomAlbumReplyBarItem() != null) {
			if (mAspectFragment.getCustomAlbumReplyBarItem().getItemImageRes() > 0) {
				albumItem.setItemImageRes(mAspectFragment
						.getCustomAlbumReplyBarItem().getItemImageRes());
			}
			if (!TextUtils.isEmpty(mAspectFragment
					.getCustomAlbumReplyBarItem().getItemLabel())) {
				albumItem.setItemLabel(mAspectFragment
						.getCustomAlbumReplyBarItem().getItemLabel());
			}
		}
		albumItem.setItemId(ID_ALBUM);
		tempReplyBarItemList.add(albumItem);

		// Taken before the short-video item is added, so feedback conversations never get it.
		feedBackReplyBarItemList.addAll(tempReplyBarItemList);
		
		
		ShortVideoKitProcesser.addShortVideoItemToReplyBar(mPresenter,context,mAspectFragment,tempReplyBarItemList);

		boolean showDefaultBarItems = true;
		if(mFragment instanceof AspectChattingFragment){
		    AspectChattingFragment aspectFragment = (AspectChattingFragment)mFragment;
		    showDefaultBarItems = aspectFragment.showDefaultBarItems(mPresenter.getConversation());
		}
		// Hidden defaults are not removed here; the filter at the end skips them through
		// isNeedHide.
		if(showDefaultBarItems){
			cameraItem.setNeedHide(false);
			albumItem.setNeedHide(false);
		}else{
			cameraItem.setNeedHide(true);
			albumItem.setNeedHide(true);
		}
		//首先获取V1置顶的
		if(mFragment instanceof AspectChattingFragment){
            AspectChattingFragment aspectFragment = (AspectChattingFragment)mFragment;
		    List<ReplyBarItem> userDefinedreplyToAddBarItemsV0 = aspectFragment.getReplyBarItems(mPresenter.getConversation());
		    List<ReplyBarItem> userDefinedreplyBarItemsV1 = aspectFragment.getReplyBarItems(mPresenter.getConversation(), tempReplyBarItemList);
		    // A non-empty V1 list from the host replaces the defaults wholesale; otherwise the V0
		    // items are appended after them.
		    if(userDefinedreplyBarItemsV1 != null && userDefinedreplyBarItemsV1.size() > 0){
		    	if(userDefinedreplyBarItemsV1 != null && userDefinedreplyBarItemsV1.size() > 0) {
		    		replyBarItemList = userDefinedreplyBarItemsV1;
		    	}else{
		    		replyBarItemList = tempReplyBarItemList;
		    	}
		    }else{
		    	if(userDefinedreplyToAddBarItemsV0 != null) {
		            tempReplyBarItemList.addAll(userDefinedreplyToAddBarItemsV0);
		        }
		        replyBarItemList = tempReplyBarItemList;
		    }
		}
		
		String cvsId = mPresenter.getConversation().getConversationId();
		String feedbackAccount = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "FeedbackAccount", "");
		// The match uses contains, so any conversation id containing the feedback account gets the
		// reduced list, and the host's list object is cleared and refilled in place.
		if (!TextUtils.isEmpty(feedbackAccount) && (cvsId != null) && cvsId.contains(feedbackAccount)) {
			replyBarItemList.clear();
			replyBarItemList.addAll(feedBackReplyBarItemList);
		}

		
		if(replyBarItemList != null && !replyBarItemList.isEmpty()){
			for(ReplyBarItem item : replyBarItemList){
				// The order is parsed as an integer; items need a non-zero order to appear in the
				// grid.
				int order = Integer.valueOf(item.getItemOrder());
				boolean needHide = item.isNeedHide();
				if(order == 0 || needHide){
					continue;
				}
				mGridsTotoalList.add(item);
			}
		}
	}

	private ArrayList<ReplyBarItem> mGridsTotoalList = new ArrayList<ReplyBarItem>();
	/**
	 * Any touch on the text box cancels pending panel openings and closes all panels; returning
	 * false lets the box handle the touch as usual.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		handler.removeMessages(EXPAND_SHOW);
		handler.removeMessages(FACE_SHOW);
		hideWindow();
		hideSmily();
		reply.onReplyBarClick();
		return false;
	}

	private void hideAsrView() {
		// The ASR layout is looked up on each call and hidden only if present.
		View asrView = mContentView.findViewById(R.id.asrLayout);
		if (asrView != null) {
			asrView.setVisibility(View.GONE);
		}

	}

	public void recycle() {
		// Releases the record bar's resources.
		recordBar.recycle();
		if (smileyOuterPager != null && pageChangeListener != null) {
		}

	}

	@Override
	public void onPaste(View v) {
		if (v instanceof ClipboardEditText) {
			WxLog.d(TAG, "current text:" + mInputText.getText());
			ClipboardManager cm = (ClipboardManager) v.getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			boolean hasClip = cm.hasText();
			if (!hasClip) {
				return;
			}
			String content = cm.getText().toString();
			if (TextUtils.isEmpty(content)) {
				return;
			}
			appendTextToInputText(content, mInputText);
		}

	}

	public void stopInputStatus() {
		// Tells the host that typing on channel 0 stopped; the reply callback may be null here.
		if (reply != null) {
			reply.stopPrepareMsg(0);
		}
	}

	private Animator showAnimator;
	private Animator hideAnimator;
	private Interpolator defaultInterpolator;
	private boolean hasShownSelfHelpMenu;
	/**
	 * Looks up the menu bar once and registers this bar as its animation listener only if it is
	 * not already registered.
	 */
	public void setChattingSelfHelpMenuListener() {
		if (menuBar == null) {
			menuBar = fragment.getChattingSelfHelpMenuBar();
		}
		if (menuBar != null && menuBar.getOnAnimationListener() != this) {
			menuBar.setOnAnimationListener(this);
		}
	}

	@Override
	public void onAnimationEnd() {
		if (showAnimator == null) {
			// A height of 0 means the bar has not been laid out yet, so defaultHeight is used and
			// the animator is marked for rebuilding with the real height next time.
			if (mReplyBarLayout.getHeight() == 0) {
				showAnimator = ObjectAnimator.ofFloat(this, "translationY", defaultHeight, 0);
				animatorNeedReNew = true;
			} else {
				showAnimator = ObjectAnimator.ofFloat(this, "translationY",
						mReplyBarLayout.getHeight(), 0);
			}
		} else if (animatorNeedReNew) {
			showAnimator = ObjectAnimator.ofFloat(this, "translationY",
					mReplyBarLayout.getHeight(), 0);
			animatorNeedReNew = false;
		}
		// The listener removes all listeners when the slide ends, so adding a new one on each call
		// does not stack them.
		showAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				changeListAboveAnchor(mReplyBarLayout);
				showAnimator.removeAllListeners();
				if (!hasUpdated) {
					updateSelfHelpMenu();
					hasUpdated = true;
				}
			}
		});
		// The animator was created on this object, so the target must be switched to the layout
		// before starting for translationY to move the bar.
		showAnimator.setTarget(mReplyBarLayout);
		showAnimator.setDuration(menuBar.getDuration());
		if (defaultInterpolator == null) {
			defaultInterpolator = new AccelerateInterpolator();
		}
		showAnimator.setInterpolator(defaultInterpolator);
		showAnimator.start();
		hideMenuNotify();
		mReplyBarLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationStart() {
		// While the menu animates the list is anchored above the placeholder, and panels and
		// keyboard are closed so they do not overlap it.
		changeListAboveAnchor(fragment.getPlaceHolder());
		hideWindow();
		hideKeyBoard();
	}

	/**
	 * GONE anchors the list to the placeholder, hides the bar and marks the menu as seen; VISIBLE
	 * shows the bar and anchors the list to it; either way the menu button is shown and its click
	 * listener rebound.
	 */
	public void setVisibility(int visibility) {
		if (mReplyBarLayout != null) {
			initShowSelfHelpMenuClickListener(showMenuLayout);
			hideMenuNotify();
			hideMenuNotify();
			showMenuLayout.setVisibility(View.VISIBLE);
			if (visibility == View.GONE) {
				changeListAboveAnchor(fragment.getPlaceHolder());
				mReplyBarLayout.setVisibility(visibility);
				saveShowMenuPrefs();
			}
            if (visibility == View.VISIBLE) {
                mReplyBarLayout.setVisibility(visibility);
                changeListAboveAnchor(mReplyBarLayout);
            }
		}
	}

	/**
	 * Prepares the slide-down animator (0 to bar height, or to defaultHeight before layout) and
	 * makes the button start it; when the slide ends the bar is hidden, the menu bar shown, the
	 * menu marked as seen and the host's navigation hidden.
	 */
	private void initShowSelfHelpMenuClickListener(View button) {
		if (menuBar == null) {
			menuBar = fragment.getChattingSelfHelpMenuBar();
		}
		if (hideAnimator == null) {
			if (mReplyBarLayout.getHeight() == 0) {
				hideAnimator = ObjectAnimator.ofFloat(this, "translationY", 0, defaultHeight);
				animatorNeedReNew = true;
			} else {
				hideAnimator = ObjectAnimator.ofFloat(this, "translationY", 0,
						mReplyBarLayout.getHeight());
			}
		} else if (animatorNeedReNew) {
			hideAnimator = ObjectAnimator.ofFloat(this, "translationY", 0,
					mReplyBarLayout.getHeight());
			animatorNeedReNew = false;
		}
		if (defaultInterpolator == null) {
			defaultInterpolator = new AccelerateInterpolator();
		}
		final AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animator) {
				changeListAboveAnchor(fragment.getPlaceHolder());
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				mReplyBarLayout.setVisibility(View.GONE);
				if (menuBar == null) {
					menuBar = fragment.getChattingSelfHelpMenuBar();
				}
				if (mAspectFragment instanceof ChattingFragment) {
					if (menuBar != null) {
						menuBar.show();
						saveShowMenuPrefs();
					}
					((ChattingFragment)mAspectFragment).hideSelfHelpMenuNavigation();
				}
				// Removing listeners at the end means each click adds exactly one listener.
				hideAnimator.removeAllListeners();
			}
		};
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TBSWrapper.commitTBSEvent(pageName, "Chat_Bmenu_Show");
				// menuBar is read here without a null check, so a menu bar must exist when the
				// button is clicked.
				hideAnimator.addListener(animationListener);
				hideAnimator.setTarget(mReplyBarLayout);
				hideAnimator.setInterpolator(defaultInterpolator);
				hideAnimator.setDuration(menuBar.getDuration());
				hideAnimator.start();
			}
		});
	}
	
	private void hideMenuNotify() {
		// Re-reads the per-user, per-conversation flag each time and hides the red notify dot once
		// the menu has been shown.
		hasShownSelfHelpMenu = IMPrefsTools.getBooleanPrefs(fragment.getActivity(),
				WXAPI.getInstance().getLongLoginUserId() + mPresenter.getConversation().getConversationId());
		if (hasShownSelfHelpMenu && showMenuNotify!= null) {
			showMenuNotify.setVisibility(View.GONE);
		}
	}

	private void saveShowMenuPrefs() {
		// Writes the flag only while the cached value is false; the cached field is refreshed by
		// hideMenuNotify, not here.
		if (!hasShownSelfHelpMenu) {
			IMPrefsTools.setBooleanPrefs(fragment.getActivity(),
					WXAPI.getInstance().getLongLoginUserId() + mPresenter.getConversation().getConversationId(), true);
		}
	}

	private boolean needResetChattingReplyBarHeight(){
		// Zero or negative means the XML height is kept.
		return mAspectFragment.getCustomChattingReplyBarHeight() > 0;
	}
	
	private boolean needRestChattingInputEditTextHeight(){
		return mAspectFragment.getCustomChattingInputEditTextHeight() > 0;
	}
	
	/**
	 * Converts the dp height to pixels and makes the bar full width; only RelativeLayout and
	 * LinearLayout params are handled, so under any other parent the bar keeps its size.
	 */
	private void setChattingReplyBarCustomHeight(int height){
		ViewGroup.LayoutParams params = mReplyBarLayout.getLayoutParams();
		if(params instanceof RelativeLayout.LayoutParams){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
			lp.height = DensityUtil.dip2px(context, height);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mReplyBarLayout.setLayoutParams(lp);
		}else if(params instanceof LinearLayout.LayoutParams){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
			lp.height = DensityUtil.dip2px(context, height);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mReplyBarLayout.setLayoutParams(lp);
		}
	}
	
	/**
	 * Same conversion for the text box; under any other parent type its size is left unchanged.
	 */
	private void setChattingInputEditTextCustomHeight(int height){
		ViewGroup.LayoutParams params = mInputText.getLayoutParams();
		if(params instanceof RelativeLayout.LayoutParams){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
			lp.height = DensityUtil.dip2px(context, height);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mInputText.setLayoutParams(lp);
		}else if(params instanceof LinearLayout.LayoutParams){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
			lp.height = DensityUtil.dip2px(context, height);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mInputText.setLayoutParams(lp);
		}
	}
	
	/**
	 * Splits the expand items into pages of eight grid cells in a pager with a dot indicator; the
	 * page count is the ceiling of size/8, e.g. 10 items give 2 pages of 8 and 2, and 0 items give
	 * no pages.
	 */
	private void initExpandGridView() {
		initGridList();
		int pageCount = (mGridsTotoalList.size()) % 8 == 0 ? ((mGridsTotoalList
				.size()) / 8) : ((mGridsTotoalList.size()) / 8 + 1);

		final List<GridView> gridViewPagerData = new ArrayList<GridView>(
				pageCount);
		gridViewList.clear();
		for (int i = 0; i < pageCount; i++) {
			int from = i * 8;
			int to = from + 8;
			if (to > mGridsTotoalList.size()) {
				to = mGridsTotoalList.size();
			}
			// Each page's list is a subList view of mGridsTotoalList, so the pages read the items
			// from that list.
			List<ReplyBarItem> data = mGridsTotoalList.subList(from,
					to);
			NoScrollGridView gridView = (NoScrollGridView) inflator.inflate(
					R.layout.aliwx_chatting_detail_grid, null);
			GridViewAdapter adapter = new GridViewAdapter(data);
			gridView.setAdapter(adapter);
			OnGridViewItemClickListener listener = new OnGridViewItemClickListener(
					data);
			gridView.setOnItemClickListener(listener);
			gridViewPagerData.add(gridView);
			gridViewList.add(gridView);
		}

		ExpandPagerAdapter pagerAdapter = new ExpandPagerAdapter(
				gridViewPagerData);
		// The stub is inflated once; later builds find the already inflated layout by its id.
		if (expandViewLayout == null) {
			ViewStub stub = (ViewStub) mContentView
					.findViewById(R.id.reply_gridview_stub);
			if (stub == null) {
				expandViewLayout = (LinearLayout) mContentView.findViewById(R.id.reply_gridview_expand);
			} else {
				expandViewLayout = (LinearLayout) stub
						.inflate();
			}
			
		}
		expandViewPager = (WrapContentHeightViewPager) expandViewLayout
				.findViewById(R.id.reply_bar_expand_viewpager);
		expandViewPagerIndicator = (CirclePageIndicator) expandViewLayout
				.findViewById(R.id.reply_bar_expand_viewpager_indicator);
		// One page or none needs no indicator.
		if (gridViewPagerData.size() <= 1) {
			expandViewPagerIndicator.setVisibility(View.GONE);
		}
		expandViewPager.setAdapter(pagerAdapter);
		expandViewPagerIndicator.setViewPager(expandViewPager);

	}

	private void showGridView() {
		// The grid is built only on first open, so items reflect the host's answers at that
		// moment; later opens just show it.
		if (expandViewLayout != null) {
			expandViewLayout.setVisibility(View.VISIBLE);
		} else {
			initExpandGridView();
			expandViewLayout.setVisibility(View.VISIBLE);
		}
		// Each opening also looks for a freshly taken photo to suggest.
		checkIfNeedToShowImageWhichUserMayWantToSend();
	}

	private void checkIfNeedToShowImageWhichUserMayWantToSend() {
		// Scans local images on a pool thread because it queries the media buckets; the popup
		// itself is posted back through handler.
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

			@Override
			public void run() {
				photoChooseHelper.getImagesBucketList(true);
				List<ImageItem> localImageItemList = photoChooseHelper
						.getImageItemList();
				long time = System.currentTimeMillis() / 1000;
				if (IMChannel.DEBUG){
					WxLog.d(TAG + "@contact", "time now = " + time);
				}
				if (localImageItemList != null) {
					for (ImageItem item : localImageItemList) {
						if (item != null && item.getImagePath() != null) {
							String imagepath = item.getImagePath();
							if (IMChannel.DEBUG){
								WxLog.d(TAG + "@contact",
										"ImageItem.getDateAdded() = "
												+ item.getDateAdded());
							}
							// Only paths containing "dcim" or "screenshots" after the first
							// character qualify; the return below stops the scan at the first such
							// image whether or not it is suggested.
							if( imagepath.toLowerCase().indexOf("dcim") > 0 || imagepath.toLowerCase().indexOf("screenshots") > 0){
							// Example: now 1000 s, added 980 s gives 20 < 30 and the image is
							// suggested unless it is the one the user last dismissed.
							if (Math.abs(time
									- Long.valueOf(item.getDateAdded())) < TIME_GAP_TO_JUDEGE_IF_WANT_SEND
									&& !item.getImageId()
											.equals(currentWontWantToSendPopupPicId)) {
									doShowImageWhichUserMayWantToSend(item);
							}
							return;
						}
					}
					}
				}
			}

		});

	}

	/**
	 * Posts to handler, loads the thumbnail into the popup and, once loading ends, tags the popup
	 * with the item, fades it in and schedules the automatic hide after 30 s.
	 */
	private void doShowImageWhichUserMayWantToSend(final ImageItem imageItem) {
		WxLog.d(TAG + "@contact", "doShowImageWhichUserMayWantToSend ");
		handler.post(new Runnable() {

			@Override
			public void run() {
				checkOrInitMayWantSendPhotoWindow();
				mImageCache = PhotoChooseHelper.getHelper().getImageCache();
				ImageLoaderHelper.getHelper(context).loadBitmap(imageItem.getImagePath(),
						mPopupPhotoPic, mImageCache, imageItem.getOrientation(), new ImageLoaderHelper.LoadListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onEnd() {
								mPopupPhotoWindow.setTag(imageItem);
								currentShowingPopupPicId = imageItem
										.getImageId();
								showPopupWindow();
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										hidePopupPhotoWindow();
									}
								}, HIDE_SEND_PHOTO_WINDOW_DELAY_MILLIS);
							}
						});
			}
		});

	}

	/**
	 * Inflates the popup and its full-screen cover once and wires them: touching the cover hides
	 * the popup without consuming the touch, and clicking the popup sends the tagged image while
	 * the popup is enabled.
	 */
	private void checkOrInitMayWantSendPhotoWindow() {
		if (mPopupPhotoWindow == null) {
			ViewStub mPopupPhotoWindowStub = (ViewStub) mContentView
					.findViewById(R.id.popup_photo_window_stub);
			mPopupPhotoWindow = (LinearLayout) mPopupPhotoWindowStub.inflate();
			
			ViewStub mPopupPhotoWindowWholeCoverStub = (ViewStub) mContentView
					.findViewById(R.id.popup_window_whole_cover_stub);
			mPopupPhotoWindowWholeCover = mPopupPhotoWindowWholeCoverStub.inflate();
			
			
			
			// Adds 5 dp to each existing padding, e.g. 15 px at density 3.
			int commonPadding = IMUtil.dip2px(context, 5);
			mPopupPhotoWindow.setPadding(
					mPopupPhotoWindow.getPaddingLeft() + commonPadding,
					mPopupPhotoWindow.getPaddingTop() + commonPadding,
					mPopupPhotoWindow.getPaddingRight() + commonPadding,
					mPopupPhotoWindow.getPaddingBottom() + commonPadding);
			
			mPopupPhotoWindowWholeCover.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (IMChannel.DEBUG){
						WxLog.d(TAG + "@contact", "mPopupPhotoWindowWholeCover onTouch! ");
					}
					hidePopupPhotoWindow();
					return false;
				}
			});
			
			mPopupPhotoWindow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is disabled while it fades out, so a click during the fade sends
					// nothing.
					if (mPopupPhotoWindow.isEnabled()) {
						Object tag = v.getTag();
						if (tag instanceof ImageItem) {
							ImageItem lImageItem = (ImageItem) tag;
							String localPath = lImageItem.getImagePath();
							sendMayWantToSendPic(localPath);
							hidePopupPhotoWindow();
						}
					}
				}
			});
			mPopupPhotoText = (TextView) mContentView
					.findViewById(R.id.popup_photo_text);
			mPopupPhotoPic = (ImageView) mContentView
					.findViewById(R.id.popup_photo_pic);
		}

	}

	private void hidePopupPhotoWindow() {//有无动画有个条件是View是否可见，如果控件不显示，没有动画
		// Runs only while the popup is visible and not already fading out, which keeps the 30 s
		// timer and a cover touch from starting two fades.
		if (mPopupPhotoWindow != null
				&& mPopupPhotoWindow.getVisibility() == View.VISIBLE 
				&& !hidingPopupPhotoWindow) {
			if (IMChannel.DEBUG){
				WxLog.d(TAG + "@contact", "hidePopupPhotoWindow ");
			}
			mPopupPhotoWindow.animate().alpha(0f).setDuration(300)
					.setListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							mPopupPhotoWindowWholeCover.setVisibility(View.GONE);
							hidingPopupPhotoWindow = true;
							// Records the shown picture as declined at the start of the fade, so
							// the same picture is not suggested again.
							meansWontWantToSendTheShowingPic();
							mPopupPhotoWindow.setEnabled(false);
							mPopupPhotoWindow.setAlpha(1f);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							hidingPopupPhotoWindow = false;
							mPopupPhotoWindow.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							hidingPopupPhotoWindow = false;
							mPopupPhotoWindow.setVisibility(View.GONE);
						}
					});

		}
	}

	private void showPopupWindow() {
		// Fades the popup in over 300 ms; the start callback shows the cover, enables clicks and
		// makes the popup visible from alpha 0.
		if (mPopupPhotoWindow != null
				) {
			if (IMChannel.DEBUG){
				WxLog.d(TAG + "@contact", "showPopupWindow ");
			}
			mPopupPhotoWindow.animate().alpha(1f).setDuration(300)
					.setListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							mPopupPhotoWindowWholeCover.setVisibility(View.VISIBLE);
							mPopupPhotoWindow.setEnabled(true);
							mPopupPhotoWindow.setAlpha(0f);
							mPopupPhotoWindow.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mPopupPhotoWindow.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							//do nothing
						}
					});
		}
	}

	private void meansWontWantToSendTheShowingPic() {
		// The declined id is static, so it survives across bars.
		currentWontWantToSendPopupPicId = currentShowingPopupPicId;
	}

	private void sendMayWantToSendPic(String localPath) {
		// A suggested photo is sent as a one-item batch with compression on.
		ArrayList<String> pics = new ArrayList<String>();
		pics.add(localPath);
		sendMultiImageMsg(pics, true);
	}

	/**
	 * Mention map in insertion order. For APPID_OPENIM the key is the picker key and the value the
	 * tribe nick; for app id 2 the key is the member's user id and the value the picker key.
	 * addAtTexts writes the value or the key respectively into the text.
	 */
	private LinkedHashMap<String, String> mAtMembers = new LinkedHashMap<String, String>();
	/**
	 * Per-send scratch map rebuilt by prepareAtTarget for APPID_OPENIM and cleared after each
	 * send.
	 */
	private HashMap<String, HashMap<String, String>> atMembersWithNick = new HashMap<String, HashMap<String, String>>();

	private void hideGridView() {
		// Also cancels a pending grid opening, but only once the grid exists.
		if (expandViewLayout != null) {
			handler.removeMessages(EXPAND_SHOW);
			expandViewLayout.setVisibility(View.GONE);
		}
	}

	private Runnable deleteSmilyRunnable = new Runnable() {

		@Override
		public void run() {
			deleteSmily();
			handler.postDelayed(deleteSmilyRunnable, 50);
		}

	};

	private void deleteSmily() {
		// Only a key-down DEL is dispatched, which the box treats as one backspace.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL);
		getCurrentEditText().dispatchKeyEvent(event);
	}

	private EditText getCurrentEditText() {
		EditText editText = null;
		editText = mInputText;
		return editText;
	}

	private void appendTextToInputText(String text, EditText mInputText) {
		// Inserts text at the selection and re-renders the whole box; combined lengths over 1024
		// are refused, e.g. 1000 existing plus 30 pasted.
		if (mInputText != null && smilyManager != null
				&& !TextUtils.isEmpty(text)) {
			String inputText = mInputText.getText().toString();
			int len = inputText.length() + text.length();
			if (len > 1024){
				return;
			}
			int before = mInputText.getSelectionStart();
			int end = mInputText.getSelectionEnd();
			int length = text.length();
			// Replaces the selected range: "abcd" with selection 1..3 and text "X" becomes "aXd",
			// and the cursor goes to 1 + 1 = 2.
			String content = inputText.substring(0, before) + text
					+ inputText.substring(end);
			CharSequence span = smilyManager.getSmilySpan(context, content, (int)context.getResources().getDimension(R.dimen.aliwx_smily_column_width));
			if (!TextUtils.isEmpty(span) && span instanceof SpannableStringBuilder) {
				IMUtility.generateAtSpans((SpannableStringBuilder)span, context, 0, mAtMembers, getCurrentEditText().getWidth());
			}
			if (span != null) {
				mInputText.setText(span);

			} else {
				mInputText.setText(content);
			}
			// The cursor is clamped to the end when the rendered text is shorter than the plain
			// one.
			if (before + length <= mInputText.getText().length()) {
				mInputText.setSelection(before + length);
			} else {
				mInputText.setSelection(mInputText.getText().length());
			}
		}

	}
	
	/**
	 * Camera output file between launching the camera and its result; it is created on a pool
	 * thread and cleared after CAMERA_WITH_DATA is handled.
	 */
	private File imageTempFile;

	/**
	 * Gives the host first chance: if it handles the result, the messages it added to the list are
	 * sent and nothing else runs. Otherwise the request code selects picture, camera, viewer,
	 * short-video, multi-pick or @-picker handling.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		WxLog.i(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
		List<YWMessage> messageList = new ArrayList<YWMessage>();
		if (mAspectFragment.onActivityResult(requestCode, resultCode, data, messageList)) {
		    if(messageList.size() > 0) {
		        for(YWMessage message : messageList) {
		            reply.sendMessage(message);
		        }
		    }
		} else if (requestCode == PHOTO_PICKED_WITH_DATA && data != null) {
			// Forwards the picked picture to the viewer with rounding options; its result returns
			// as IMAGE_PHOTO_PICKED_WITH_DATA.
			Uri uri = data.getData();
			Intent intent = new Intent(context, ShowImageActivity.class);
			intent.putExtra("fragmentType",
					"imageViewer");
			intent.setAction("action_show_album");
			intent.putExtra("data", uri);
			intent.putExtra("needRoundChattingImg", mNeedRoundChattingImage);
			intent.putExtra("roundPixels", mRoundRadiusPixels);
			mFragment.startActivityForResult(intent,
					ImageHandler.ImageSender.IMAGE_PHOTO_PICKED_WITH_DATA);
		} else if (requestCode == CAMERA_WITH_DATA) {

			// The file is rebuilt from preferences when the field was lost while the camera was
			// open.
			if (imageTempFile == null
					&& !TextUtils.isEmpty(IMPrefsTools.getStringPrefs(context,
							ChattingReplayBar.IMAGE_TEMP_FILE))) {
				imageTempFile = new File(
						IMPrefsTools.getStringPrefs(context,
								ChattingReplayBar.IMAGE_TEMP_FILE));
			}
			// Only a successful shot opens the viewer, under request code 618; the file reference
			// and its preference are cleared whether or not the shot succeeded.
			if (imageTempFile != null && resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(context, ShowImageActivity.class);
				intent.putExtra("fragmentType",
						"imageViewer");
				intent.setAction("action_show_photo");
				intent.putExtra("data", imageTempFile.getAbsolutePath());
				intent.putExtra("needRoundChattingImg", mNeedRoundChattingImage);
				intent.putExtra("roundPixels", mRoundRadiusPixels);
				WxLog.i(TAG, "mFragment.startActivityForResult(intent, ImageHandler.ImageSender.IMAGE_CAMERA_WITH_DATA)");
				mFragment.startActivityForResult(intent,
						618);
			}
			imageTempFile = null;
			IMPrefsTools.removePrefs(context,
					ChattingReplayBar.IMAGE_TEMP_FILE);

		} else if (requestCode == ImageHandler.ImageSender.IMAGE_PHOTO_PICKED_WITH_DATA) {
			hideWindow();
			dealWithImage(data);
		} else if (requestCode == ImageHandler.ImageSender.IMAGE_CAMERA_WITH_DATA) {
			dealWithImage(data);
			hideWindow();
		} else if (requestCode == SHORT_VIDEO_CAPATURED_WITH_DATA) {
			if(resultCode == Activity.RESULT_OK){
				ShortVideoKitProcesser.dealWithShortVideoRecordResult(
						data, this, context, reply);
			}
		} else if (requestCode == MULIT_PIC_CHOOSE_WITH_DATA) {
			hideWindow();
			if (resultCode == Activity.RESULT_OK) {
				dealMulitImageMsg(data);
			}
		} else if (requestCode == 618) {
			hideWindow();
			if (resultCode == Activity.RESULT_OK) {
				dealYWMulitImageMsg(data);
			}
		} else if (requestCode == 99 && data != null) {//选人弹出框的
			boolean mAtAll = data.getBooleanExtra("atAll", false);
			if (mAtAll) {
				HashMap<String, String> mAtAllMap = new HashMap<String, String>();
				mAtAllMap.put(AT_ALL_KEY, AT_ALL_VALUE);
				handleAtMembers(mAtAllMap, true);
			} else {
				HashMap<String, YWTribeMember> atMembersMap = (HashMap<String, YWTribeMember>)data
					.getSerializableExtra("atMemberMap");
				if (IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM) {
					WxLog.d(TAG, "atMembersMap:" + atMembersMap);
					if (atMembersMap != null) {
						LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
						for (Entry<String, YWTribeMember> entry : atMembersMap.entrySet()) {
							map.put(entry.getKey(), entry.getValue().getTribeNick());
						}
						handleAtMembers(map, true);
					}
				} else if (IMChannel.getAppId() == 2) {
					LinkedHashMap<String, String> mAtMemberMap = new LinkedHashMap<String, String>();
					if (atMembersMap != null) {
						for (Entry<String, YWTribeMember> entry : atMembersMap.entrySet()) {
							mAtMemberMap.put(entry.getValue().getUserId(),
									entry.getKey());
						}
					}
					handleAtMembers(mAtMemberMap, true);
				}
			}
			// Then the text box gets focus and the keyboard is toggled on so typing continues
			// after the inserted names.
			listScrollToBottom();
            getCurrentEditText().requestFocus();
            InputMethodManager imm = (InputMethodManager) getCurrentEditText().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);//打开输入法
            imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        } 
	}
	
	public void handleAtMsg(String msgContent,HashMap<String, String> atMemberMap){//发现@某人的消息
        // Used when replying to a mention: replaces all tracked mentions with the given map,
        // appends an "@name " for each, re-renders the text and switches to text mode; a null map
        // does nothing.
        if(atMemberMap == null) {
            return;
        }
        mAtMembers.clear();
        mAtMembers.putAll(atMemberMap);
        addAtTexts(atMemberMap, false);
        setContentText();
        currentTextInput = true;
        hideRecordWindow();
	}
	
	/**
	 * Merges picker results: keys already in mAtMembers are dropped. If new names remain they
	 * replace the typed "@" and are appended; if none remain, the last character, normally that
	 * "@", is removed, e.g. "hi @" becomes "hi ".
	 */
	public void handleAtMembers(HashMap<String, String> mAtMemberMap, boolean invokedByInputAt) {
        if(mAtMemberMap != null) {
        	HashMap<String, String> temp = new HashMap<String, String>(mAtMemberMap);
        	for(Map.Entry<String, String> entry : mAtMemberMap.entrySet()) {
        		if(mAtMembers.containsKey(entry.getKey())) {
        			temp.remove(entry.getKey());
        		}
        	}
        	mAtMembers.putAll(temp);
            if (temp.size() > 0) {
            	addAtTexts(temp, invokedByInputAt);
                setContentText();
            }else if(temp.size() == 0 ){
            	EditText editText = getCurrentEditText();
            	CharSequence charSequence = editText.getText();
            	if(charSequence.length() >= 1){
            		charSequence = charSequence.subSequence(0, charSequence.length() - 1);
            	}
            	editText.setText(charSequence);
            	editText.setSelection(charSequence.length());
            }
        }
    }
	
	private void addAtTexts(HashMap<String, String> map, boolean invokedByInputAt) {
        EditText editText = null;
        editText = this.getCurrentEditText();
        mInputText.setMaxLines(edittextMaxLines);
        if(mCurrentText == null) {
            mCurrentText = "";
        }
        if(invokedByInputAt){//如果是@后唤起的请人页
        	if(mCurrentText.length() >= 1 && map.size() > 0) {
        		mCurrentText = mCurrentText.substring(0, mCurrentText.length() - 1);
        	}
        	editText.setText(mCurrentText);
        }
        StringBuilder sb = new StringBuilder(editText.getText());
        for (Entry<String, String> entry : map.entrySet()) {
        	if (IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM) {
        		sb.append("@").append(entry.getValue()).append(" ");
        	} else if (IMChannel.getAppId() == 2) {
        		sb.append("@").append(entry.getKey()).append(" ");
        	}
        }
        // Plain text is set here; callers call setContentText afterwards so the watcher's updated
        // mCurrentText is re-rendered with spans.
        editText.setText(sb.toString());
    }
	



	private void dealMulitImageMsg(Intent intent) {
		if (intent != null) {
			ArrayList<String> pics = intent.getStringArrayListExtra("result_list");
			// Missing extra means compression stays on.
			boolean needCompress = intent.getBooleanExtra("need_compress", true); // 是否需要压缩
			sendMultiImageMsg(pics, needCompress);
		}
	}

	private void dealYWMulitImageMsg(Intent intent) {
		// Every path must be non-null and exist; one bad path aborts the whole batch with a single
		// toast.
		if (intent != null) {
			ArrayList<String> pics = intent.getStringArrayListExtra("result_list");
			if (pics == null || pics.size() == 0) {
				NotificationUtils.showToast("StringArrayListExtra YW_RESULT_LIST is null or empty!", YWChannel.getApplication());
				return;
			}
			for (String ori : pics) {
				if (ori == null) {
					NotificationUtils.showToast(R.string.aliwx_file_read_err, YWChannel.getApplication());
					return;
				}
				File fileOri = new File(ori);
				if (!fileOri.exists()) {
					NotificationUtils.showToast(R.string.aliwx_file_read_err, YWChannel.getApplication());
					return;
				}
			}
			boolean needCompress = intent.getBooleanExtra("need_compress", true); // 是否需要压缩
			sendMultiImageMsg(pics, needCompress);
		}
	}

	/**
	 * Sends each picture through PicSendThread on the HTTP executor; the thread hands each built
	 * message back here and it goes to reply.sendMessage. Null or empty lists are ignored.
	 */
	public void sendMultiImageMsg(ArrayList<String> pics, boolean needCompress) {
		if (pics == null || pics.isEmpty()) {
			return;
		}
		WxDefaultExecutor.getInstance().submitHttp(
				new PicSendThread(pics, context,
            new PicSendThread.MessageSender() {
                @Override
                public void sendPicMessage(YWMessage msg) {
                    reply.sendMessage(msg);
                }
            }).setNeedCompress(needCompress).setThumnailNeedRound(mNeedRoundChattingImage)
            		.setThumnailRoundPixels(mRoundRadiusPixels));
	}

	public void sendImageMsg(String pic) {
		if (TextUtils.isEmpty(pic)) {
			return;
		}
		ArrayList<String> pics = new ArrayList<String>();
		pics.add(pic);
		sendMultiImageMsg(pics, true);
	}

	/**
	 * Stores the scaled bitmap under the compressed path, rounding its corners first when rounding
	 * is on and the radius is above 0.
	 */
	private void addCache(String compressedPath, Bitmap scalebBitmap) {
		WxImageCache wxImageCache = WxImageCache.findOrCreateCache(context,
				StorageConstant.getFilePath());
		if(mNeedRoundChattingImage && mRoundRadiusPixels > 0){
			long time1 = System.currentTimeMillis();
			wxImageCache.putBitmap(compressedPath, 
					IMImageUtils.getRoundBitmap(scalebBitmap, scalebBitmap.getWidth(), scalebBitmap.getHeight(), mRoundRadiusPixels));
			WxLog.d(TAG, "单图浏览Fragment,裁减出圆角的Time Cost："+(System.currentTimeMillis()-time1)+"ms");
		}else{
			wxImageCache.putBitmap(compressedPath, scalebBitmap);
		}

	}

	@Deprecated
	private void dealWithImage(Intent intent) {
		// Requires the original file to exist and, if a compressed path is given, that file too; a
		// message is built only when both paths are present, using the original rectangle's size.
		if (intent != null) {
			String ori = intent
					.getStringExtra(ImageHandler.ImageSender.EXTRA_IMAGE_ORI);
			if (ori == null) {
				NotificationUtils.showToast(R.string.aliwx_file_read_err,YWChannel.getApplication());
				return;
			}
			File fileOri = new File(ori);
			if (!fileOri.exists()) {
				NotificationUtils.showToast(R.string.aliwx_file_read_err,YWChannel.getApplication());
				return;
			}
			String comp = intent
					.getStringExtra(ImageHandler.ImageSender.EXTRA_IMAGE_COMP);
			if (!TextUtils.isEmpty(comp)) {
				File fileComp = new File(comp);
				if (!fileComp.exists()) {
					NotificationUtils.showToast(R.string.aliwx_file_read_err,YWChannel.getApplication());
					return;
				}
			}
			if (!TextUtils.isEmpty(ori) && !TextUtils.isEmpty(comp)) {
				Rect oriRect = (Rect) intent
						.getParcelableExtra(ImageHandler.ImageSender.EXTRA_IMAGE_ORI_REC);
				createImageMsg(ori, comp, intent
						.getStringExtra(ImageHandler.ImageSender.EXTRA_IMAGE_TYPE),
						intent.getIntExtra(ImageHandler.ImageSender.EXTRA_IMAGE_SIZE, 0),
						oriRect);
			}
		}
	}

	/**
	 * Closes the top-most open panel in priority order (smiley scrollers, checked smiley button,
	 * expand grid, smiley control, phrase list) and returns true if it closed one, so a caller can
	 * consume the event.
	 */
	public boolean hideReplyBar() {
		if ((smilyScroller != null && smilyScroller.getVisibility() == View.VISIBLE)
				|| (gifScroller != null && gifScroller.getVisibility() == View.VISIBLE)) {
			hideFaceWindow();
			hideRecordWindow();
			hideSmily();
			return true;
		} else if (mFaceView != null && mFaceView.isChecked()) {
			hideFaceWindow();
			return true;
		} else if (expandViewLayout != null
				&& expandViewLayout.getVisibility() == View.VISIBLE) {
			hideExpandWindow();
			hideKeyBoard();
			return true;
		} else if (smilyControl != null
				&& smilyControl.getVisibility() == View.VISIBLE) {
			hideKeyBoard();
			return true;
		} 
		else if (hidePhraseView()) {
			hideKeyBoard();
			return true;
		}
		return false;
	}

	/**
	 * Static, so text or voice mode is shared by every bar and kept when a new bar is created.
	 */
	private static boolean currentTextInput = true;

	/**
	 * Releases smiley resources, persists the per-user smiley selections and the draft, hides the
	 * keyboard, stops the typing indicator and resets the short-video click guard so the next
	 * click can launch again.
	 */
	public void onPause() {
		if (smilyManager != null) {
			smilyManager.recycle();
		}
		IMPrefsTools.setIntPrefs(context,
						"replybar_selected_gif_page" + WXAPI.getInstance().getLoginUserId(),
				selectedGifSmilyPage);
		IMPrefsTools.setIntPrefs(context,
						"replybar_selected_smily" + WXAPI.getInstance().getLoginUserId(),
				selectedSmily);
		IMPrefsTools.setIntPrefs(context,
						"replybar_selected_smily_page" + WXAPI.getInstance().getLoginUserId(),
				selectedSmilyPage);
		saveConversationDraft();
		hideKeyBoard();
		stopInputStatus();
		ShortVideoKitProcesser.mHasClickedIMVideo = false;
	}

	public void onSaveInstanceState() {
		// Persists the camera file path so the CAMERA_WITH_DATA result can still locate the photo.
		if (imageTempFile != null) {
			IMPrefsTools.setStringPrefs(context,
					ChattingReplayBar.IMAGE_TEMP_FILE,
					imageTempFile.getAbsolutePath());
		}
	}

	public void onRestoreState() {
		// Reloads the camera file path saved by onSaveInstanceState; an empty preference leaves
		// the field unchanged.
		if (!TextUtils.isEmpty(IMPrefsTools.getStringPrefs(context,
				ChattingReplayBar.IMAGE_TEMP_FILE))) {
			imageTempFile = new File(
					IMPrefsTools.getStringPrefs(context,
							ChattingReplayBar.IMAGE_TEMP_FILE));
		}

	}

	private void sendGif(String gifString) {
		// Empty identifiers send nothing.
		if (!TextUtils.isEmpty(gifString)) {
			YWMessage msg = YWMessageChannel.createTBGifMessage(gifString);
			reply.sendMessage(msg);
		}
		
	}

	private void createAudioMessage(String audioPath, int duration) {
		YWMessage msg;
		// The message size is the file length truncated to int, with "amr" as the format.
		File file = new File(audioPath);
		msg = YWMessageChannel.createAudioMessage(audioPath, duration, (int) file.length(), "amr");
        reply.sendMessage(msg);
	}

	private void createTextMessage(String content) {
		YWMessage msg = null;
		// The mention scan decides the message type: @-all first, plain text when nobody is
		// mentioned, then the per-app tribe-at variant.
		AtTarget atTarget = prepareAtTarget(content);
		if(atTarget.atAll){
			msg = YWMessageChannel.createTribeAtMessage(content, null, 2);
			if(msg instanceof Message){
				((Message)msg).setAtFlag(2);
			}
		}else if( atTarget.getAtMembers().size() <= 0 && atTarget.getAtMembersWithNick().size() <= 0 ) {
			msg = YWMessageChannel.createTextMessage(content);
		} else if (IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM) {
			msg = YWMessageChannel.createTribeAtMessageWithNick(content,
					atTarget.getAtMembersWithNick(),
					1);
		} else if (IMChannel.getAppId() == 2) {
			msg = YWMessageChannel.createTribeAtMessageForWangXin(content,
					atTarget.getAtMembers(), 1);
		}
        reply.sendMessage(msg);
        stopInputStatus();
	}

	public void createImageMsg(String ori, String comp, String mimeTyp,
			int mediaSize, Rect oriRect) {
		YWMessage msg = YWMessageChannel.createImageMessag(ori,
				comp, oriRect.width(), oriRect.height(), mediaSize, mimeTyp);
        reply.sendMessage(msg);
	}

    /**
     * Refreshes every expand page so state-dependent icons, such as the short-video "new" icon,
     * are redrawn.
     */
    public void notifyGridViewContentChanged(){
        if(gridViewList != null){
            for(NoScrollGridView gridView : gridViewList){
                if(gridView != null && gridView.getAdapter() != null)
                    ((GridViewAdapter)gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

	private LinearLayout expandViewLayout;
	private WrapContentHeightViewPager expandViewPager;
	private CirclePageIndicator expandViewPagerIndicator;

	private int edittextMaxLines;

	private InputMethodManager imm;

	private IMSmilyCache smilyManager;

	private int selectedSmily;

	private int selectedSmilyPage;

	private int selectedGifSmilyPage;

	private PageControlView smilyControl;

	private ViewScroller smilyScroller;

	private ViewScroller gifScroller;

	private ViewPager smileyOuterPager;

	private SmileyPagerAdapter outerPagerAdapter;

	private LinearLayout outerPagerIndicator;

	private GifView gifSmileyView;

	private LayoutInflater inflator;

	/**
	 * Intent extra names and request codes for the image viewer; 3 and 4 must not collide with the
	 * other request codes handled in onActivityResult.
	 */
	public class ImageHandler {
		public class ImageSender {
			public static final String EXTRA_IMAGE_ORI = "image_ori";
			public static final String EXTRA_IMAGE_COMP = "image_comp";
			public static final String EXTRA_IMAGE_ORI_REC = "image_ori_rect";
			public static final String EXTRA_IMAGE_TYPE = "image_type";
			public static final String EXTRA_IMAGE_SIZE = "image_size";
			public static final int IMAGE_CAMERA_WITH_DATA = 3;
			public static final int IMAGE_PHOTO_PICKED_WITH_DATA = 4;
		}
	}

	/**
	 * Handles taps on expand cells: the item's own listener always wins; otherwise camera, album
	 * and short video run built-in flows after permission checks, and any other id goes to the
	 * host's onReplyBarItemClick.
	 */
	class OnGridViewItemClickListener implements OnItemClickListener {
		private List<ReplyBarItem> mGridList;
		public OnGridViewItemClickListener(List<ReplyBarItem> mGridList){
			this.mGridList = mGridList;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int clickedItemId = (int)id;
			if(mFragment instanceof AspectChattingFragment){
				AspectChattingFragment aspectFragment = (AspectChattingFragment)mFragment;
				if(mGridList == null || mGridList.isEmpty()){
					return;
				}
				ReplyBarItem replyBarItem = mGridList.get(position);
				switch (clickedItemId) {
					case ID_CAMERA: //拍照
						if (replyBarItem.getOnClicklistener() != null) {
							replyBarItem.getOnClicklistener().onClick(view);
						} else {
							RequestPermissionUtil.requestCameraPermission(mFragment, new IWxCallback() {
								@Override
								public void onSuccess(Object... result) {
									long cameraSize = IMUtil.getSDFreeSize();
									// A negative free size skips the check; values from 0 up to 1
									// refuse to start.
									if (cameraSize >= 0 && cameraSize < 2) {
										NotificationUtils.showToast(R.string.aliwx_no_enough_sdcard_size, context);
										return;
									}

									// The image file is created on a pool thread and the camera
									// launched back on handler; without a file a toast asks for
									// storage.
									WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
										@Override
										public void run() {

											imageTempFile = IMFileTools
													.createImageFile(StorageConstant.getFilePath());
											handler.post(new Runnable() {

												@Override
												public void run() {
													if (imageTempFile != null) {
														IMMediaTools.startCameraActivity(context, mFragment, imageTempFile, CAMERA_WITH_DATA);
													} else {
														Toast.makeText(context, R.string.aliwx_insert_sdcard, Toast.LENGTH_SHORT).show();
													}
												}

											});
										}
									});
									// The photo typing indicator (channel 1) starts as soon as
									// permission is granted, before the camera opens.
									reply.onPrepareMsg(1);
								}

								public void onProgress(int i) {

								}

								@Override
								public void onError(int i, String s) {

								}
							});
						}
						break;
					case ID_ALBUM: //从相册选择
						if (replyBarItem.getOnClicklistener() != null) {
							replyBarItem.getOnClicklistener().onClick(view);
						} else {
							RequestPermissionUtil.requestReadSdCardPermission(mFragment, new IWxCallback() {
								@Override
								public void onSuccess(Object... result) {
									long albumFreeSize = IMUtil.getSDFreeSize();
									if (albumFreeSize >= 0 && albumFreeSize < 2) {
										NotificationUtils.showToast(R.string.aliwx_no_enough_sdcard_size, context);
										return;
									}

									Intent picIntent = new Intent(context,
											MultiPickGalleryActivity.class);
									// At most six pictures; the toast shown at the limit embeds
									// the same number.
									int mMaxCount = 6;
									picIntent.putExtra("maxCount",
											mMaxCount);
									picIntent
											.putExtra(
													"max_toast",
													"最多选择" + mMaxCount
															+ "张图片");
									mFragment.startActivityForResult(picIntent,
											MULIT_PIC_CHOOSE_WITH_DATA);
									reply.onPrepareMsg(1);
								}

								public void onProgress(int i) {

								}

								@Override
								public void onError(int i, String s) {

								}
							});

						}
						break;
				case ID_SHORT_VIDEO:
					if (replyBarItem.getOnClicklistener() != null) {
						replyBarItem.getOnClicklistener().onClick(view);
					} else if (!ShortVideoKitProcesser.mHasClickedIMVideo) {
						ShortVideoKitProcesser.mHasClickedIMVideo = true;
						RequestPermissionUtil.requestSDCardCameraAndRecordPermission(
								mFragment, new IWxCallback() {
									@Override
									public void onSuccess(Object... result) {
										ShortVideoKitProcesser.onShortVideoReplyBarItemClick(
												reply, context, mFragment, handler, mPresenter.getConversation());
									}

									public void onProgress(int i) {

									}

									@Override
									public void onError(int i, String s) {

									}
								});
					}
					break;
					default: //其他
						if (replyBarItem.getOnClicklistener() != null) {
							replyBarItem.getOnClicklistener().onClick(view);
						} else {
							aspectFragment.onReplyBarItemClick(
									replyBarItem, mPresenter.getConversation());
						}
						break;
				}}
		}
	}

	/**
	 * Highlights the outer tab under the current scroll position while paging.
	 */
	class OutPagerPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int i, float v, int i1) {
			setOuterIndicatorSelected(i);
		}

		@Override
		public void onPageSelected(int i) {
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}
	}

	class InnerPagerPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(int i) {
			// Stored statically for the preview index calculation in showGifSmileyPopupWindow.
			ChattingReplayBar.selectedInnerPagerIndex = i;
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}
	}


	public static int selectedInnerPagerIndex = 0;

	private void showSmileyView() {
		// Closes the expand grid first, builds the smiley panel on first use and shows it.
		hideGridView();
		hideExpandWindow();
		initSmileyView();
		mSmileLayout.setVisibility(View.VISIBLE);
	}

	private ViewGroup mSmileLayout;

	private View mReplyBarLayout;

	public void initSmileyView() {
		// Built once; later calls reuse the inflated panel.
		if(mSmileLayout == null) {
		    ViewStub smileyStub = (ViewStub)mContentView.findViewById(R.id.smile_layout_stub);
		    mSmileLayout = (ViewGroup)smileyStub.inflate();
		    smileyOuterPager = (ViewPager) mSmileLayout.findViewById(R.id.outer_view_pager);
		    outerPagerIndicator = (LinearLayout) mSmileLayout.findViewById(R.id.horizontal_outer_indicator);
		    initOuterAndInnerPager();
		}
	}

	/**
	 * One outer page per smiley set, each holding its own inner pager and dot indicator, plus a
	 * tab icon (the set's first image) that jumps to the page index when clicked.
	 */
	private void initOuterAndInnerPager() {
		final List<LinearLayout> outerPagerData = new ArrayList<LinearLayout>(smilyManager.getSmileyList().size());
		int viewPagerIndicatorId = -1;
		int smileyImgIndicatorId = -1;
		for(final YWIMSmiley smiley : smilyManager.getSmileyList()) {
			View outerViewPagerItemView = LayoutInflater.from(context).inflate(
					R.layout.aliwx_smiley_detail_layout, null);
			LinearLayout innerLayout = (LinearLayout)outerViewPagerItemView.findViewById(R.id.inner_pager_layout);
			outerPagerData.add(innerLayout);
			ViewPager smileyInnerPager = (ViewPager)outerViewPagerItemView.findViewById(R.id.inner_view_pager);
			CirclePageIndicator innerViewPagerIndicator = (CirclePageIndicator)outerViewPagerItemView.findViewById(R.id.inner_pager_indicator);
			SmileyPagerAdapter innerPagerAdapter = getInnerPagerAdapter(smiley);
			if(innerPagerAdapter != null) {
				smileyInnerPager.setAdapter(innerPagerAdapter);
				innerViewPagerIndicator.setViewPager(smileyInnerPager);
			}
			if(viewPagerIndicatorId == -1) {
				viewPagerIndicatorId = R.layout.aliwx_smiley_indicator_item;
			}
			if(smileyImgIndicatorId == -1) {
				smileyImgIndicatorId = R.id.image;
			}
			final LinearLayout view = (LinearLayout) inflator.inflate(viewPagerIndicatorId, null);
			ImageView image = (ImageView) view.findViewById(smileyImgIndicatorId);
			image.setImageResource(smiley.getSmileyResArray()[0]);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = outerPagerIndicator.indexOfChild(view);
					smileyOuterPager.setCurrentItem(index);
				}
			});
			outerPagerIndicator.addView(view);
		}

		outerPagerAdapter = new SmileyPagerAdapter(outerPagerData);
		smileyOuterPager.setAdapter(outerPagerAdapter);
		pageChangeListener = new OutPagerPageChangeListener();
		smileyOuterPager.setOnPageChangeListener(pageChangeListener);
	}

	private OutPagerPageChangeListener pageChangeListener;

	/**
	 * Lays out one smiley set as pages of rows with horizontalCount cells. Cell ids are global
	 * indexes i*onePageCount+j, and cells past the end stay blank. Example: shortcut set of 3×7
	 * gives 20 per page; 45 smileys give 3 pages, and page 3 holds ids 40–59 with images only on
	 * 40–44. Returns null for an empty set.
	 */
	private SmileyPagerAdapter getInnerPagerAdapter(YWIMSmiley smiley ) {
		int smileyCount = getSmileyCount(smiley);
		int onePageCount = getOnPageSmileyCount(smiley);
		int emojiSmileySize = IMSmilyCache.getInstance().getEmojiSmileySize();
		int imageSmileySize = IMSmilyCache.getInstance().getImageSmileySize();
		int pageCount = 0;
		int gifSmileyItemId = -1;
		int gifSmileyImageId = -1;
		int smileyItemId = -1;
		int smileyImageId = -1;
		int delItemId = -1;
		int delImageId = -1;
		if(smileyCount > 0) {
			if (smileyCount % onePageCount == 0) {
				pageCount = smileyCount / onePageCount;
			} else {
				pageCount = smileyCount / onePageCount + 1;
			}
			List<LinearLayout> innerPagerData = new ArrayList<LinearLayout>();
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			LinearLayout child = null;
			for (int i = 0; i < pageCount; i++) {
				LinearLayout innerItemLayout = new LinearLayout(context);
				innerItemLayout.setOrientation(LinearLayout.VERTICAL);
				innerItemLayout.setWeightSum(smiley.getVerticalCount());
				for (int j = 0; j < onePageCount; j++) {
					// A new row starts every horizontalCount cells.
					if (j % smiley.getHorizontalCount() == 0) {
						child = new LinearLayout(context);
						child.setOrientation(LinearLayout.HORIZONTAL);
						child.setWeightSum(smiley.getHorizontalCount());
					}
					LinearLayout view = null;
					ImageView image = null;
					if(smiley instanceof TaoGifSmiley) {
						if(gifSmileyItemId == -1) {
							gifSmileyItemId = R.layout.aliwx_gif_smily_item;
						}
						view = (LinearLayout) inflator.inflate(gifSmileyItemId, null);
						if(gifSmileyImageId == -1) {
							gifSmileyImageId = R.id.gif;
						}
						image = (ImageView)view.findViewById(gifSmileyImageId);
						
					} else {
						if(smileyItemId == -1) {
							smileyItemId = R.layout.aliwx_smily_item;
						}
						view = (LinearLayout) inflator.inflate(smileyItemId, null);
						if(smileyImageId == -1) {
							smileyImageId = R.id.image;
						}
						image = (ImageView)view.findViewById(smileyImageId);
						if(smiley.getType() == YWIMSmiley.TYPE_SHORTCUT && emojiSmileySize > 0) {
							ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
							layoutParams.width = DensityUtil.dip2px(context, emojiSmileySize);
							layoutParams.height = DensityUtil.dip2px(context, emojiSmileySize);
							image.setLayoutParams(layoutParams);
						}
						if(smiley.getType() == YWIMSmiley.TYPE_IMAGE && imageSmileySize > 0) {
							ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
							layoutParams.width = DensityUtil.dip2px(context, imageSmileySize);
							layoutParams.height = DensityUtil.dip2px(context, imageSmileySize);
							image.setLayoutParams(layoutParams);
						}
					}
					// The id is the cell's global index, which SmileyViewOnTouchListener uses to
					// look up the resource or shortcut; blank cells get ids at or above
					// smileyCount and their taps are ignored.
					view.setId(i * onePageCount + j);
					SmileyViewOnTouchListener smileyViewOnTouchListener = new SmileyViewOnTouchListener(smiley);
					view.setOnTouchListener(smileyViewOnTouchListener);
					view.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							isSmileyItemViewLongClick = true;
							return false;
						}
					});
					if(i * onePageCount + j < smileyCount) {
						image.setImageResource(smiley.getSmileyResArray()[i * onePageCount + j]);
					}
					if (child != null) {
						child.addView(view, childParams);
					}
					// A row is attached to the page when it is started or when the last real
					// smiley lands in it; the parent check keeps it from being added twice.
					if ((j % smiley.getHorizontalCount() == 0 || i * onePageCount + j + 1 == smileyCount) && child.getParent() == null){
						innerItemLayout.addView(child, linearParams);
					}
				}
				// Shortcut pages end with a delete button in the last row, filling the cell that
				// getOnPageSmileyCount reserved.
				if(!(smiley instanceof TaoGifSmiley) && smiley.getType() == YWIMSmiley.TYPE_SHORTCUT) {
					if(delItemId == -1) {
						delItemId = R.layout.aliwx_smily_delete_button;
					}
					View delView = inflator.inflate(delItemId, null);
					if(delImageId == -1) {
						delImageId = R.id.deleteButton;
					}
					Button delBtn = (Button) delView
							.findViewById(delImageId);
					setDelBtnOperationListener(delBtn);
					if (child != null) {
						child.addView(delView, childParams);
					}
				}
				innerPagerData.add(innerItemLayout);
			}
			return new SmileyPagerAdapter(innerPagerData);
		} else {
			return null;
		}
	}

	/**
	 * Cells per page: rows × columns, e.g. 3×7 = 21, minus one for shortcut sets to leave room for
	 * the delete button; unknown types give 0, and getSmileyCount is also 0 for them, so the page
	 * division is never reached.
	 */
	private int getOnPageSmileyCount(YWIMSmiley smiley) {
		if(smiley instanceof TaoGifSmiley) {
			return smiley.getVerticalCount() * smiley.getHorizontalCount();
		} else if(smiley.getType() == YWIMSmiley.TYPE_IMAGE) {
			return smiley.getVerticalCount() * smiley.getHorizontalCount();
		} else if(smiley.getType() == YWIMSmiley.TYPE_SHORTCUT) {
			return smiley.getVerticalCount() * smiley.getHorizontalCount() - 1;
		} else {
			return 0;
		}

	}

	/**
	 * Shortcut sets use the smaller of the image and shortcut counts so every cell has text to
	 * insert, e.g. 100 images and 90 shortcuts give 90; other cases without resources give 0.
	 */
	private int getSmileyCount(YWIMSmiley smiley) {
		if(smiley instanceof TaoGifSmiley) {
			if(smiley.getSmileyResArray() != null) {
				return smiley.getSmileyResArray().length;
			}
		} else if(smiley.getSmileyResArray() != null) {
			if (smiley.getType() == YWIMSmiley.TYPE_SHORTCUT) {
				if (smiley.getShortCuts() != null) {
					return smiley.getSmileyResArray().length < smiley.getShortCuts().length ? smiley.getSmileyResArray().length : smiley.getShortCuts().length;
				}
			} else if (smiley.getType() == YWIMSmiley.TYPE_IMAGE) {
				return smiley.getSmileyResArray().length;
			}
		}
		return 0;
	}

	/**
	 * Set by a long press on a smiley cell and cleared on release; it enables the GIF preview.
	 */
	private boolean isSmileyItemViewLongClick = false;

	/**
	 * The selected tab gets the gray background and the others a transparent one (color 0).
	 */
	private void setOuterIndicatorSelected(int index) {
		int count = outerPagerIndicator.getChildCount();
		for (int i = 0; i < count; i++) {
			if (index == i) {
				View view = outerPagerIndicator.getChildAt(i);
				if(view != null) {
					view.setBackgroundColor(context.getResources().getColor(
							R.color.aliwx_color_gray_03));
				}

			} else {
				View view = outerPagerIndicator.getChildAt(i);
				if(view != null) {
					view.setBackgroundColor(0);
				}
			}
		}
	}

	/**
	 * A press deletes one character at once, a long press starts the 50 ms repeat and release or
	 * cancel stops it; the touch listener returns false so long-press detection still runs.
	 */
	private void setDelBtnOperationListener(View delBtn) {
		delBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						deleteSmily();
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL){
						handler.removeCallbacks(deleteSmilyRunnable);
					}
				}
				return false;
			}
		});
		delBtn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handler.post(deleteSmilyRunnable);
				return false;
			}
		});
	}

	/**
	 * Converts the fragment's menu items into ChattingSelfHelpMenu objects and hands them to the
	 * menu bar; it runs once, after the first slide-up.
	 */
	private void updateSelfHelpMenu() {
		SelfHelpMenu selfHelpMenu = fragment
				.getSelfHelpMenu();
		if (selfHelpMenu != null) {
			ArrayList<ChattingSelfHelpMenu> menuArrayList = new ArrayList<ChattingSelfHelpMenu>(
					selfHelpMenu.getMenuItems().size());
			for (int i = 0; i < selfHelpMenu.getMenuItems().size(); i++) {
				ChattingSelfHelpMenu menu = new ChattingSelfHelpMenu(0,
						(MenuItem) selfHelpMenu.getMenuItems().get(i));
				menuArrayList.add(menu);
			}
			if (menuBar != null) {
				menuBar.setMenuArrayList(menuArrayList);
			}
		}
	}

	public void hideShowMenuButton() {
		if (showMenuLayout != null) {
			if (showMenuLayout.getVisibility() != View.GONE) {
				showMenuLayout.setVisibility(View.GONE);
			}
		}
	}

	public void showShowMenuButton() {
		// Looks up the button lazily, makes sure this bar listens to the menu animation and binds
		// the click to the inner menu view the first time the button is shown.
		if (showMenuLayout == null) {
			showMenuLayout = mReplyBarLayout.findViewById(R.id.reply_bar_show_menu_layout);
		}
		setChattingSelfHelpMenuListener();
		if (showMenuLayout != null && showMenuLayout.getVisibility() != View.VISIBLE) {
			hideMenuNotify();
			showMenuLayout.setVisibility(View.VISIBLE);
			if (showMenuView == null) {
				showMenuView = mReplyBarLayout.findViewById(R.id.reply_bar_show_menu);
			}
			initShowSelfHelpMenuClickListener(showMenuView);
		}
	}

	/**
	 * Rewrites the ABOVE rule in the message list's existing params so the list sits above the
	 * given view; the list's params must be RelativeLayout params.
	 */
	private void changeListAboveAnchor(View view) {
		PullToRefreshListView listView = fragment.getMessageListView();
		RelativeLayout.LayoutParams replyBarParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		replyBarParams.addRule(RelativeLayout.ABOVE, view.getId());
	}


	private PhotoChooseHelper photoChooseHelper;
	private LinearLayout mPopupPhotoWindow;
	private TextView mPopupPhotoText;
	private ImageView mPopupPhotoPic;
	private LruCache<String, Bitmap> mImageCache;
	private String currentShowingPopupPicId = "-1";
	/**
	 * Static: the last declined suggestion is remembered across bars.
	 */
	private static String currentWontWantToSendPopupPicId = "-1";

	private boolean hidingPopupPhotoWindow;



	private RelativeLayout mPopupPhotoWindowParent;

	
	private PopupWindow mPopupWindow;
	private View mPopupPhotoWindowWholeCover;


	/**
	 * State sets for the StateListDrawables: index 0 is checked, index 1 unchecked; the first
	 * matching set wins, so checked must come first.
	 */
	private int[][] faceViewBgDrawables = {
			new int[] {android.R.attr.state_checked },
			new int[] {-android.R.attr.state_checked } };
	private int[][] voiceViewBgDrawables = {
			new int[] {android.R.attr.state_checked },
			new int[] {-android.R.attr.state_checked } };
	private int[][] expandViewBgDrawables = {
			new int[] {android.R.attr.state_checked },
			new int[] {-android.R.attr.state_checked } };




	private ChattingSelfHelpMenuBar menuBar;
	
	private View showMenuLayout;
	private View showMenuView;
	private View showMenuNotify;
	private List<YWInputViewPlugin> replyBarItems;

	/**
	 * Makes updateSelfHelpMenu run only after the first slide-up.
	 */
	private boolean hasUpdated = false;
	private static final int MENU_ANIMATION_DURATION = 150;
	/**
	 * Set when an animator was built with defaultHeight; the next build then uses the measured bar
	 * height and clears it.
	 */
	private boolean animatorNeedReNew;

	private static	final int EXPAND_GRIDVIEW_ITEM_MAX_COUNT = 8;
	private List<NoScrollGridView> gridViewList = new ArrayList<NoScrollGridView>();

	private ImageView mExpandNewFuncNotifyPoint;
	private LinearLayout replyBarViewsContainer;
	private View replyBarRecordEditViewContainver;
	private View expandViewContainer;

	/**
	 * Set just before a smiley shortcut is appended so an "@" inside the shortcut does not open
	 * the member picker; checkSelectPeople clears it.
	 */
	public static boolean causedBySmilyInput;

	private ClipboardEditText mInputText;

	private View phraseView;

	private CheckBox mExpandView;

	private CheckBox mRecordView;

	private CheckBox mFaceView;

	private Button mSendButton;

	private View radioGroup;

	private RadioButton smilyButton;

	private RadioButton gifButton;

	private RadioButton mEmotion;


	private int defaultHeight;

	/**
	 * Last Ctrl key seen; any key other than Ctrl or Enter clears it.
	 */
	private int mKeyCode;

	/**
	 * 监听Ctrl+回车发送消息
	 */
	private OnKeyListener sendListener = new OnKeyListener() {

		@Override
		public boolean onKey(View arg0, int keyCode, KeyEvent event) {
			hidePopupPhotoWindow();
			if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT)) {
				mKeyCode = keyCode;
			}
			if (keyCode != KeyEvent.KEYCODE_ENTER
					&& keyCode != KeyEvent.KEYCODE_CTRL_LEFT
					&& keyCode != KeyEvent.KEYCODE_CTRL_RIGHT)

			{
				mKeyCode = 0;
			}
			if ((mKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || mKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT)
					&& keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				onSendMsg();
				mKeyCode = 0;
				return true;
			}
			return false;
		}
	};

	/**
	 * One per smiley cell: key-down arms it; key-up closes any GIF preview and, if the press
	 * started here and ended inside the cell, sends a GIF, inserts the shortcut text or sends the
	 * image smiley as a picture.
	 */
	class SmileyViewOnTouchListener implements OnTouchListener {
		private YWIMSmiley smiley;
		private int lastResIndex = 0;
		private int smileyCount = 0;
		public SmileyViewOnTouchListener(YWIMSmiley smiley) {
			this.smiley = smiley;
			this.smileyCount = getSmileyCount(smiley);
		}

		boolean isDownPressed = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					isDownPressed = true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Releases the long-press state and lets the pager intercept touches again.
					isSmileyItemViewLongClick = false;
					v.getParent().requestDisallowInterceptTouchEvent(false);
					if(gifSmileyShowWindow != null) {
						if(gifSmileyView != null) {
							gifSmileyView.startPlay();
						}
						gifSmileyShowWindow.dismiss();
						gifSmileyShowWindow = null;
					}
					// Padding cells beyond the real smileys consume the release without doing
					// anything.
					if(v.getId() >= smileyCount) {
						return true;
					}
					if (isDownPressed && isTouchOnView(v, event)) {
						if (smiley instanceof TaoGifSmiley) {
							sendGif(smilyManager.getGifSmilyUrl(v.getId()));
						} else if (smiley.getType() == YWIMSmiley.TYPE_SHORTCUT) {
							causedBySmilyInput = true;
							appendTextToInputText(smiley.getShortCuts()[v.getId()],
									getCurrentEditText());
						} else if (smiley.getType() == YWIMSmiley.TYPE_IMAGE) {
							// Image smileys are written to a file and sent uncompressed as a
							// one-picture batch.
							int resId = smiley.getSmileyResArray()[v.getId()];
							File file = null;
							if ((file = decodeDrawableToFile(resId)) != null
									&& !TextUtils.isEmpty(file.getAbsolutePath())) {
								ArrayList<String> pics = new ArrayList<String>();
								pics.add(file.getAbsolutePath());
								sendMultiImageMsg(pics, false);
							}
						}
					}
					return true;
				}
				default:
					break;
			}
			// Returning false on other actions, including down, lets the long click fire.
			return false;
		}
	}

	private PopupWindow gifSmileyShowWindow;
	private View gifSmileyShowView;

	/**
	 * During a long press on a GIF set, works out which cell is under the finger and shows an
	 * animated preview above it. Example: 2×4 grid, inner page 1, row 1, column 2 gives 8 + 4 + 2
	 * = 14. The preview is replaced only when the index changes.
	 */
	private boolean showGifSmileyPopupWindow(View v, MotionEvent event, YWIMSmiley smiley, SmileyViewOnTouchListener listener) {
		if(isSmileyItemViewLongClick) {
			int resIndex = 0;
			int onePageCount = smiley.getHorizontalCount() * smiley.getVerticalCount();
			v.getParent().requestDisallowInterceptTouchEvent(true);
			View anchor = null;
			if(smiley instanceof TaoGifSmiley) {
				int xIndex =  getTouchViewIndexX(v, event);//x轴序列
				int yIndex  = getTouchViewIndexY(v, event);//y轴序列
				resIndex = onePageCount * ChattingReplayBar.selectedInnerPagerIndex + yIndex * smiley.getHorizontalCount() + xIndex;
				if(resIndex != listener.lastResIndex) {
					listener.lastResIndex = resIndex;
					View parent = ((ViewGroup)v.getParent().getParent()).getChildAt(yIndex);
					if(parent != null) {
						anchor = ((ViewGroup)parent).getChildAt(xIndex);
					}
					if(anchor != null) {
						int touchedItemResId= smiley.getSmileyResArray()[resIndex];
						gifSmileyShowView = inflator.inflate(R.layout.aliwx_gif_smily_show_layout, null);
						gifSmileyView = (GifView) gifSmileyShowView.findViewById(R.id.gif_smiley_show_view);
						gifSmileyView.setImageResource(touchedItemResId);
						gifSmileyView.startPlay();
						if(gifSmileyShowWindow != null) {
							gifSmileyShowWindow.dismiss();
						}
						// The preview is 10 px larger than the cell and shown about two cell
						// heights above it; the last column shifts 10 px left instead of 5.
						gifSmileyShowWindow = new PopupWindow(gifSmileyShowView,
								anchor.getWidth() + 10, anchor.getHeight() + 10);
						if(xIndex == smiley.getHorizontalCount() - 1) {
							gifSmileyShowWindow.showAsDropDown(anchor,-10, - 2 * anchor.getHeight() - 10);
						} else {
							gifSmileyShowWindow.showAsDropDown(anchor, -5, - 2 * anchor.getHeight() - 10);
						}
					} else {
						if(gifSmileyShowWindow != null) {
							gifSmileyShowWindow.dismiss();
							gifSmileyShowWindow =   null;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Column under the finger: the touch x is shifted by the cell's left edge in its row, e.g.
	 * left 200, x 30, width 100 gives 230 / 100 = 2.
	 */
	private int getTouchViewIndexX(View child, MotionEvent event) {
		int revisedX = (int)event.getX() + child.getLeft();
		return revisedX /child.getWidth();
	}

	/**
	 * Row under the finger: the touch y is shifted by the row's index times the cell height, e.g.
	 * row 1, y 20, height 80 gives 100 / 80 = 1; a negative result gives -1.
	 */
	private int getTouchViewIndexY(View child, MotionEvent event) {
		View parent = (View)child.getParent();
		int parentIndexInGrandpa = 0;
		ViewGroup grandpa = (ViewGroup)parent.getParent();
		if(grandpa != null) {
			parentIndexInGrandpa = grandpa.indexOfChild(parent);
		}
		int revisedY = (int)event.getY() + parentIndexInGrandpa * child.getHeight();
		if(revisedY < 0) {
			return -1;
		}
		return revisedY / child.getHeight();
	}

	/**
	 * @Title: isTouchOnView
	 * @Description: 判断 touch事件是否位于某个view上
	 */
	private boolean isTouchOnView(View view, MotionEvent event) {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		left = view.getLeft();
		top = view.getTop();
		right = view.getRight();
		bottom = view.getBottom();
		float x = event.getX();
		float y = event.getY();
		if (x < right - left && x > 0 && y < bottom - top && y > 0) {
			return true;
		} else {
			return false;
		}
	}

	private GridViewAdapter mGridAdapter;

	private String mCurrentText;
	private String mCacheKey;

	private String pageName;

	private NormalChattingDetailPresenter mPresenter;

	/**
	 * Caches the decoded drawable as a PNG named by the resource id under the smiley path; an
	 * existing non-empty file is reused, otherwise it is (re)created and written. PNG output is
	 * lossless, so the quality value has no effect. IOException gives null.
	 */
	private File decodeDrawableToFile( int resId) {
		try {
			File file = new File(StorageConstant.getSmileyPath(), String.valueOf(resId));
			if (file.exists() && file.isFile() && file.length() > 0) {
				return  file;
			}
			if(!file.exists()) {
				file.mkdirs();
				file.createNewFile();
			}
			if (file.isDirectory()) {
				file.delete();
				file.createNewFile();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId,options);
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file;
		} catch (IOException e) {
			WxLog.e(TAG, "decodeDrawableToFile: ", e);
		}
		return null;
	}

	private void saveConversationDraft() {
		// Writes the box text into the conversation draft. A new draft is saved only when
		// non-empty; an existing one is saved when the text changed, and empty text resets its
		// content and time to 0. A save also moves the conversation in the list.
		ConversationDraft conversationDraft = (ConversationDraft) mPresenter.getConversation().getConversationDraft();
		boolean needUpdate = false;
		if (conversationDraft == null) {
			conversationDraft = new ConversationDraft(mInputText.getText().toString(),
					WXAPI.getInstance().getServerTime());
			mPresenter.getConversation().setConversationDraft(conversationDraft);
			if (!TextUtils.isEmpty(conversationDraft.getContent())) {
				needUpdate = true;
			}
		} else {
			if (!mInputText.getText().toString().equals(conversationDraft.getContent())) {
				conversationDraft.setContent(mInputText.getText().toString());
				conversationDraft.setTime(WXAPI.getInstance().getServerTime());
				needUpdate = true;
			}
			if (TextUtils.isEmpty(mInputText.getText().toString())) {
				conversationDraft.setContent("");
				conversationDraft.setTime(0L);
			}
		}
		if (needUpdate) {
			WXAPI.getInstance().getConversationManager()
					.updateConversationPositionInCvsList(mPresenter.getConversation());
			mPresenter.getConversation().saveDraft();
		}
	}

	private void listScrollToBottom() {
		// Delegates to onReplyBarClick on the host.
		if (reply != null) {
			reply.onReplyBarClick();
		}
	}

}
