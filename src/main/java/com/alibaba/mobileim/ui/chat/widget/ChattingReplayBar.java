/*
 * Drives a chat reply bar: text input with smiley and gif panels, a voice mode handed to
 * ChattingRecordBar, and an expand grid holding camera, album and items supplied by an
 * AspectChattingFragment. initReplyBar must run once after construction and before any other
 * method, since it finds every view and wires the listeners. Toggle clicks hide the other panels
 * and post a delayed EXPAND_SHOW or FACE_SHOW to MyHandler, which inflates the grid or smiley
 * pages lazily from ViewStubs. Unsent text outlives the bar in a static cache keyed by cache key
 * plus login user id: onPause saves it and initReplyBar restores it. Picked images come back
 * through onActivityResult, travel via the activity's ImageViewerListener, and end as image
 * messages given to IChattingReply.sendMessage.
 */
package com.alibaba.mobileim.ui.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.fundamental.widget.PageControlView;
import com.alibaba.mobileim.fundamental.widget.RecordButton;
import com.alibaba.mobileim.fundamental.widget.ViewScroller;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.ui.common.clipboard.AbstractPasteListener;
import com.alibaba.mobileim.ui.common.clipboard.ClipboardEditText;
import com.alibaba.mobileim.ui.common.clipboard.OnPasteListener;
import com.alibaba.mobileim.ui.imageviewer.ImageViewerListener;
import com.alibaba.mobileim.utility.IMConstants;
import com.alibaba.mobileim.utility.IMFileTools;
import com.alibaba.mobileim.utility.IMLRUMap;
import com.alibaba.mobileim.utility.IMMediaTools;
import com.alibaba.mobileim.utility.NotificationUtils;
import com.alibaba.mobileim.utility.IMPrefsTools;
import com.alibaba.mobileim.utility.ResourceLoader;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChattingReplayBar implements View.OnTouchListener {

	private static final String TAG = ChattingReplayBar.class.getSimpleName();

	/**
	 * Values of selectedSmily naming the active smiley tab: normal smileys or gifs.
	 */
	private static final int PAGE_SMILY_NORMAL = 0;
	private static final int PAGE_SMILY_GIF = 1;

	/**
	 * Request codes: the first two start the camera and the album. The IMAGE_ ones are passed to
	 * showImageViewerFragment and come back to onActivityResult with the processed image.
	 */
	private static final int CAMERA_WITH_DATA = 1;
	private static final int PHOTO_PICKED_WITH_DATA = 2;
	public static final int IMAGE_CAMERA_WITH_DATA = 3;
	private static final int IMAGE_PHOTO_PICKED_WITH_DATA = 4;

	private IChattingReply reply;
	private final Activity context;
	private final Fragment mFragment;

	private View mContentView;

	private ChattingRecordBar recordBar;
	/**
	 * Shared by every bar instance. Keys are cache key plus login user id, so each chat and
	 * account keeps its own draft. Entries are put in onPause and removed when restored.
	 */
	private static Map<String, String> mCacheMsg = new IMLRUMap(20);
	private NormalChattingDetailPresenter mPresenter;

	/**
	 * Message codes that MyHandler turns into showGridView and showSmilyImage.
	 */
	private static final int EXPAND_SHOW = 2;
	private static final int FACE_SHOW = 5;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the bar. MyHandler
	 * holds the bar only weakly, so pending delayed messages do not keep it alive.
	 */
	private Handler handler = new MyHandler(this);

	private ClipboardEditText mInputText;
	private CheckBox mExpandView;
	private CheckBox mRecordView;
	private CheckBox mFaceView;
	private Button mSendButton;

	// smily
	private ViewScroller smilyScroller, gifScroller;
	private PageControlView smilyControl;
	private View radioGroup;
	private RadioButton smilyButton, gifButton;
	private RadioButton mEmotion;
	private LayoutInflater inflator;
	private InputMethodManager imm;
	/**
	 * Restored whenever text input is shown again, because voice mode drops the field to one line.
	 */
	private int edittextMaxLines;// the max lines of inputText
	private IMSmilyCache smilyManager;
	private ViewGroup mSmileLayout;
	/**
	 * Loaded from per-account prefs in initReplyBar, updated by the tab buttons and the
	 * page-control callback, and written back in onPause.
	 */
	private int selectedSmily;
	private int selectedSmilyPage;
	private int selectedGifSmilyPage;
	/**
	 * Set on a pool thread when the camera is chosen and read in onActivityResult for
	 * CAMERA_WITH_DATA, which then clears it.
	 */
	private File imageTempFile;

	private static class MyHandler extends Handler {
		private final WeakReference<ChattingReplayBar> mReference;

		public MyHandler(ChattingReplayBar activity) {
			mReference = new WeakReference<ChattingReplayBar>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each case re-reads the weak reference and drops the message if the bar is already
			// gone.
			switch (msg.what) {
			case EXPAND_SHOW:
				ChattingReplayBar chatBar = mReference.get();
				if (chatBar == null) {
					return;
				}
				chatBar.showGridView();
				break;
			case FACE_SHOW:
				chatBar = mReference.get();
				if (chatBar == null) {
					return;
				}
				chatBar.showSmilyImage();
				break;
			default:
				break;
			}
		}
	}

	// 默认文字输入
	private static boolean currentTextInput = true;
	private GridView mGridView;
	private GridViewAdapter mGridAdapter;
	/**
	 * Rows of the expand grid, each a map with ItemImage, ItemText and ItemId. Built once, on the
	 * grid's first show.
	 */
	private ArrayList<HashMap<String, Object>> mGridList;

	/**
	 * Mirrors the field after every edit, through MyTextWatcher. setContentText re-renders the
	 * field from it.
	 */
	private String mCurrentText;
	private String mCacheKey;
	@SuppressWarnings("unused")
	private String pageName;

	/**
	 * Only stores its arguments. No view is looked up until initReplyBar runs.
	 */
	public ChattingReplayBar(Activity context, Fragment fragment, View contentView, IChattingReply reply, String cacheKey,
			NormalChattingDetailPresenter presenter) {
		mCacheKey = cacheKey;
		this.reply = reply;
		mFragment = fragment;
		smilyManager = IMSmilyCache.getInstance();
		this.context = context;
		mContentView = contentView;
		mPresenter = presenter;

		pageName = "Chat";
	}

	/**
	 * Builds the recording bar first, because the record toggle and the final mode restore call
	 * into recordBar. Listeners only run on later clicks, so mInputText and mSendButton are found
	 * before any of them fire.
	 */
	public void initReplyBar() {
		// ======record bar begin===
		RecordButton recordButton = (RecordButton) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
				"chat_record"));
		ViewStub recordStub = (ViewStub) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
				"record_dialog_stub"));
		recordBar = new ChattingRecordBar(context, recordButton, recordStub, reply);
		// ======record bar end====

		selectedGifSmilyPage = IMPrefsTools.getIntPrefs(context, "replybar_selected_gif_page"
				+ WXAPI.getInstance().getLoginUserId());
		selectedSmily = IMPrefsTools.getIntPrefs(context, "replybar_selected_smily"
				+ WXAPI.getInstance().getLoginUserId());
		selectedSmilyPage = IMPrefsTools.getIntPrefs(context, "replybar_selected_smily_page"
				+ WXAPI.getInstance().getLoginUserId());

		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		edittextMaxLines = context.getResources().getInteger(
				ResourceLoader.getIdByName(context, "integer", "aliwx_max_chat_inputtext_lines")); // 获取最大行数

		mExpandView = (CheckBox) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
				"reply_bar_expand"));
		mExpandView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The expand toggle always returns to text mode and re-renders the current draft
				// before opening anything.
				currentTextInput = true;
				setContentText();
				if (!context.isFinishing()) {
					// CheckBox toggles before onClick, so isChecked already holds the new state:
					// checked opens, unchecked closes.
					if (mExpandView.isChecked()) {
						hideKeyBoard();
						handler.removeMessages(FACE_SHOW);
						hideRecordWindow();
						hideSmily();
						hideFaceWindow();
						// Any pending FACE_SHOW is dropped first, and the grid appears 150 ms
						// later via MyHandler, so the panel tapped last is the only one that
						// opens.
						handler.sendEmptyMessageDelayed(EXPAND_SHOW, 150);
						reply.onReplyBarClick();
					} else {
						hideWindow();
					}
				}
			}

		});

		mRecordView = (CheckBox) mContentView.findViewById(ResourceLoader.getIdByName(context, "id", "reply_bar_record"));
		mRecordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Voice mode hides the field and send button, keeps the record toggle visible, and
				// shows the hold-to-record button.
				if (mRecordView.isChecked()) {
					mInputText.setVisibility(View.GONE);
					mSendButton.setVisibility(View.GONE);
					mRecordView.setVisibility(View.VISIBLE);
					mInputText.setMaxLines(1);
					recordBar.setVisibility(View.VISIBLE);
					hideWindow();
					hideKeyBoard();
					currentTextInput = false;
				} else {
					// Leaving voice mode shows send only when the field has text, otherwise the
					// record toggle, the same rule MyTextWatcher and hideRecordWindow apply.
					mInputText.setVisibility(View.VISIBLE);
					if (mInputText.getText().length() > 0) {
						mSendButton.setVisibility(View.VISIBLE);
						mRecordView.setVisibility(View.GONE);
					} else {
						mRecordView.setVisibility(View.VISIBLE);
						mSendButton.setVisibility(View.GONE);
					}
					mInputText.setMaxLines(edittextMaxLines);
					recordBar.setVisibility(View.GONE);
					showKeyboard();
					currentTextInput = true;
					setContentText();
				}

				reply.onReplyBarClick();
			}

		});

		mFaceView = (CheckBox) mContentView.findViewById(ResourceLoader.getIdByName(context, "id", "face_button"));
		mFaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				currentTextInput = true;
				setContentText();
				if (!context.isFinishing()) {
					if (mFaceView.isChecked()) {
						hideKeyBoard();
						hideRecordWindow();
						hideExpandWindow();
						hideGridView();
						handler.removeMessages(EXPAND_SHOW);
						// The mirror of the expand toggle: EXPAND_SHOW is dropped and the smiley
						// panel is shown 150 ms later.
						handler.sendEmptyMessageDelayed(FACE_SHOW, 150);
						reply.onReplyBarClick();
					} else {
						hideWindow();
					}
				}
			}

		});

		mInputText = (ClipboardEditText) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
				"chat_inputtext"));
		// The activity must implement ImageViewerListener, or this cast throws ClassCastException
		// while the bar is set up.
		OnPasteListener defaultImagePasteListener = new ImageViewerPasteListener((ImageViewerListener) context);

		mInputText.requestFocus();
		// Touches on the field go to this class's onTouch, which closes panels and returns false,
		// so the field still gets the touch.
		mInputText.setOnTouchListener(this);
		mInputText.addTextChangedListener(new MyTextWatcher());
		mInputText.setOnPasteListener(defaultImagePasteListener);

		// 输入框点击事件监听
		mInputText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideWindow();
				reply.onReplyBarClick();
				// With no draft recorded, the field is set to an empty string on every tap.
				if (TextUtils.isEmpty(mCurrentText)) {
					getCurrentEditText().setText("");
				}
			}

		});

		mSendButton = (Button) mContentView.findViewById(ResourceLoader.getIdByName(context, "id", "chat_send"));
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onSendMsg();
			}

		});
		// The draft is restored before the mode is applied, because hideRecordWindow reads the
		// field's length to choose between the send button and the record toggle.
		recoverCacheMsg();

		// currentTextInput is static, so whether the last bar in any chat was in voice mode
		// carries over to this one.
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
	 * Text pasted into the field that checkImages accepts as an image path opens the image viewer
	 * with the same code as an album pick.
	 */
	private static class ImageViewerPasteListener extends AbstractPasteListener {
		private ImageViewerListener mListener;

		private ImageViewerPasteListener(ImageViewerListener listener) {
			mListener = listener;
		}

		/**
		 * <pre>
		 * 用于匹配图片格式的正则表达式
		 *   1. 路径直接以为gif、jpg、png,bmp结尾
		 *   2. 以IMConstants.rootPath开头
		 * </pre>
		 */
		private static final String IMAGE_COPY_PATH_PATTEN = "(^/(\\S)+[.]{1}(gif|jpg|png|bmp)$)|(^" + IMConstants.rootPath
				+ File.separator + "(\\S)+)";

		@Override
		protected boolean checkImages(String text) {
			// The pattern is case-insensitive and anchored with ^ and $ over the whole text. For
			// example, "/sdcard/a.PNG" matches the first branch, while "a.png" does not, since it
			// must start with "/" and hold no whitespace.
			String regEx_img = IMAGE_COPY_PATH_PATTEN;
			Pattern p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
			Matcher tt = p_image.matcher(text);
			return tt.find();
		}

		@Override
		protected void processImages(Context context, File file) {
			Uri uri = Uri.fromFile(file);

			if (mListener != null) {
				mListener.showImageViewerFragment(IMAGE_PHOTO_PICKED_WITH_DATA, "action_show_album", uri);
			}
		}
	}

	/**
	 * Resets the line limit, then, only when a draft exists, rewrites the field from mCurrentText
	 * with smiley spans and moves the cursor to its end.
	 */
	private void setContentText() {
		EditText editText = getCurrentEditText();
		mInputText.setMaxLines(edittextMaxLines);

		if (smilyManager != null && !TextUtils.isEmpty(mCurrentText)) {
			CharSequence span = smilyManager.getSmilySpan(context, mCurrentText, (int) context.getResources()
					.getDimension(ResourceLoader.getIdByName(context, "dimen", "aliwx_smily_column_width")));
			if (span != null) {
				editText.setText(span);
			} else {
				editText.setText(mCurrentText);
			}
			editText.setSelection(mCurrentText.length());
		}
	}

	private void recoverCacheMsg() {
		// 恢复缓存的未发送文本，并显示其中的表情
		String cache = mCacheMsg.remove(mCacheKey + WXAPI.getInstance().getLoginUserId());
		if (smilyManager != null && cache != null) {
			CharSequence span = smilyManager.getSmilySpan(context, cache, (int) context.getResources()
					.getDimension(ResourceLoader.getIdByName(context, "dimen", "aliwx_smily_column_width")));// 将图文消息转换成SpannableString
			if (span != null) {
				getCurrentEditText().setText(span);
			} else {
				getCurrentEditText().setText(cache);
			}

			getCurrentEditText().setSelection(cache.length());
		}
	}

	/**
	 * Pending panel messages are cancelled so a delayed panel cannot open over the keyboard. The
	 * keyboard is forced only in text mode.
	 */
	private void showKeyboard() {
		handler.removeMessages(EXPAND_SHOW);
		handler.removeMessages(FACE_SHOW);
		if (currentTextInput) {
			mInputText.requestFocus();
			imm.showSoftInput(mInputText, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * 隐藏小键盘
	 */
	public void hideKeyBoard() {
		// Uses the focused view's window token. With nothing focused, the keyboard is left as it
		// is.
		View v = context.getCurrentFocus();
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Puts the text-mode views back but leaves currentTextInput unchanged. Callers set it
	 * themselves.
	 */
	private void hideRecordWindow() {
		mRecordView.setChecked(false);
		mInputText.setVisibility(View.VISIBLE);
		recordBar.setVisibility(View.GONE);
		mInputText.setMaxLines(edittextMaxLines);
		if (mInputText.getText().length() > 0) {
			mSendButton.setVisibility(View.VISIBLE);
			mRecordView.setVisibility(View.GONE);
		} else {
			mRecordView.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.GONE);
		}
	}

	private void hideFaceWindow() {
		mFaceView.setChecked(false);
	}

	/**
	 * Sends only if something remains after removing spaces, newlines, carriage returns and tabs.
	 * "  \n" shows the empty-message toast, while " hi " is sent with its spaces kept. The field
	 * is cleared before sending.
	 */
	private void onSendMsg() {
		EditText tempEditText = getCurrentEditText();
		String text = tempEditText.getText().toString();

		if (!TextUtils.isEmpty(text)
				&& !TextUtils.isEmpty(text.replace(" ", "").replace("\n", "").replace("\r", "").replace("\t", ""))) {
			tempEditText.setText("");
			createTextMessage(text);
		} else {
			NotificationUtils.showToast(ResourceLoader.getIdByName(context, "string", "aliwx_msg_empty"), context);
		}
	}

	/**
	 * On every change, records the text, reports onPrepareMsg(0), and shows send only for
	 * non-empty text in text mode. Otherwise the record toggle shows.
	 */
	private class MyTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			WxLog.d(TAG, "TextWatcher afterTextChanged lin.dev");
			WxLog.d(TAG, "TextWatcher " + s.toString() + " lin.dev");
			mCurrentText = s.toString();
			reply.onPrepareMsg(0);
			if (s.length() > 0 && currentTextInput) {
				mRecordView.setVisibility(View.GONE);
				mSendButton.setVisibility(View.VISIBLE);
			} else {
				mRecordView.setVisibility(View.VISIBLE);
				mSendButton.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			WxLog.d(TAG, "TextWatcher beforeTextChanged lin.dev");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	/**
	 * Unchecks the expand and face toggles and hides the grid and smiley panels. It does not touch
	 * the keyboard or voice mode.
	 */
	public void hideWindow() {
		hideExpandWindow();
		hideGridView();
		hideSmily();
		hideFaceWindow();
	}

	private void hideExpandWindow() {
		mExpandView.setChecked(false);
	}

	class ViewHolder {
		ImageView icon;
		TextView text;
	}

	/**
	 * Adapts mGridList. getItemId returns the row's ItemId, which onItemClick receives as its id:
	 * 3 for camera, 4 for album, and offset ids for extras.
	 */
	class GridViewAdapter extends BaseAdapter {

		public GridViewAdapter() {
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
			return (Integer) (mGridList.get(position).get(ItemId));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard holder reuse: a view is inflated only when no recycled view is given, and
			// its holder rides in the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(context,
						ResourceLoader.getIdByName(context, "layout", "aliwx_reply_bar_select"), null);
				holder.icon = (ImageView) convertView.findViewById(ResourceLoader.getIdByName(context, "id",
						"bar_select_icon"));
				holder.text = (TextView) convertView.findViewById(ResourceLoader.getIdByName(context, "id",
						"bar_select_text"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> map = mGridList.get(position);
			holder.icon.setImageResource((Integer) map.get(ItemImage));
			holder.text.setText((String) map.get(ItemText));

			return convertView;
		}

	}

	private void hideSmily() {
		// Either scroller may still be null because each is built on first display, so each is
		// checked on its own.
		if (smilyControl != null && smilyScroller != null && radioGroup != null) {
			smilyControl.setVisibility(View.GONE);
			smilyScroller.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}
		if (gifScroller != null && smilyControl != null && radioGroup != null) {
			gifScroller.setVisibility(View.GONE);
			smilyControl.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}

		if (mSmileLayout != null) {
			mSmileLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Grid ids for the two built-in items. Extra items are shifted by REPLY_BAR_ID_INDEX, so extra
	 * id 0 becomes 5, clear of 3 and 4 as long as extra ids are not negative.
	 */
	private static final int ID_CAMERA = 3;
	private static final int ID_ALBUM = 4;

	/**
	 * The stub is inflated and the list, extras and adapter built only on the first show. Later
	 * calls just make the grid visible.
	 */
	private void showGridView() {
		if (mGridView == null) {
			ViewStub stub = (ViewStub) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
					"reply_gridview_stub"));
			mGridView = (GridView) stub.inflate();
			mGridList = new ArrayList<HashMap<String, Object>>();
			initGridList();
			mGridAdapter = new GridViewAdapter();
			mGridView.setAdapter(mGridAdapter);

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int myId = (int) id;
					switch (myId) {
					case ID_CAMERA:

						Map<String, String> param1 = new HashMap<String, String>();
						param1.put("Button", "SelectPicture");
						UTWrapper.commitCustomUTEvent(24227, "OpenIM", 0L, param1, "Chat");

						long cameraSize = IMUtil.getSDFreeSize();
						// A free size of 0 or 1 shows the toast and stops. A negative result skips
						// the check.
						if (cameraSize >= 0 && cameraSize < 2) {
							NotificationUtils.showToast(ResourceLoader.getIdByName(context, "string",
									"aliwx_no_enough_sdcard_size"), context);
							return;
						}

						// The temp file is created on a pool thread, and the camera is started
						// back on the handler's thread once it exists. Without a file, the
						// insert-card toast shows instead.
						WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

							@Override
							public void run() {
								imageTempFile = IMFileTools.createImageFile(IMConstants.rootPath);
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (imageTempFile != null) {
											IMMediaTools.startCameraActivity(context, mFragment, imageTempFile,
													CAMERA_WITH_DATA);
										} else {
											Toast.makeText(
													context,
													ResourceLoader.getIdByName(context, "string",
															"aliwx_insert_sdcard"), Toast.LENGTH_SHORT).show();
										}
									}

								});
							}

						});

						// Reported as soon as the camera is requested, before any image exists.
						reply.onPrepareMsg(1);
						break;
					case ID_ALBUM:
						Map<String, String> params = new HashMap<String, String>();
						params.put("Button", "Photo");
						UTWrapper.commitCustomUTEvent(24227, "OpenIM", 0L, params, "Chat");

						long albumFreeSize = IMUtil.getSDFreeSize();
						if (albumFreeSize >= 0 && albumFreeSize < 2) {
							NotificationUtils.showToast(ResourceLoader.getIdByName(context, "string",
									"aliwx_no_enough_sdcard_size"), context);
							return;
						}
						IMMediaTools.startAlbumActivity(context, mFragment, PHOTO_PICKED_WITH_DATA);
						reply.onPrepareMsg(1);
						break;
					default:
						break;
					}
					// 加入扩展点的回调
					if (mFragment instanceof AspectChattingFragment) {
						AspectChattingFragment aspectFragment = (AspectChattingFragment) mFragment;
						if (extraItemMapList != null && !extraItemMapList.isEmpty()) {
							for (HashMap<String, Object> extraItemMap : extraItemMapList) {
								int extraItemId = (Integer) extraItemMap.get(ItemId);
								if (myId == extraItemId) {
									ReplyBarItem item = new ReplyBarItem();
									item.setItemId(extraItemId - REPLY_BAR_ID_INDEX);
									item.setItemImageRes((Integer) extraItemMap.get(ItemImage));
									item.setItemLabel((String) extraItemMap.get(ItemText));
									aspectFragment.onReplyBarItemClick(item, mPresenter.getConversation());
								}
							}
						}
					}
				}

			});
		}

		mGridView.setVisibility(View.VISIBLE);
	}

	private void hideGridView() {
		if (mGridView != null) {
			handler.removeMessages(EXPAND_SHOW);
			mGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the smiley panel and its tab stub once. Non-WX accounts get normal smileys only,
	 * with tabs and page control hidden. WX accounts get both tabs.
	 */
	private void showSmilyImage() {
		hideGridView();
		hideExpandWindow();

		if (mSmileLayout == null) {
			ViewStub smilyStub = (ViewStub) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
					"smile_layout_stub"));
			mSmileLayout = (ViewGroup) smilyStub.inflate();
			smilyControl = (PageControlView) mSmileLayout.findViewById(ResourceLoader.getIdByName(context, "id",
					"scrollerControl"));

			smilyControl.setScrollToScreenCallback(new PageControlView.scrollSreenCallback() {

				@Override
				public void callback(int currentIndex) {
					// The current page is stored for whichever tab is active, so each tab reopens
					// on its own last page.
					if (selectedSmily == PAGE_SMILY_GIF) {
						selectedGifSmilyPage = currentIndex;
					} else {
						selectedSmilyPage = currentIndex;
					}
				}

			});

			ViewStub radioStub = (ViewStub) mContentView.findViewById(ResourceLoader.getIdByName(context, "id",
					"radioGroupStub"));
			radioGroup = radioStub.inflate();

			smilyButton = (RadioButton) radioGroup.findViewById(ResourceLoader.getIdByName(context, "id", "smily_radio"));
			smilyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						setSmilyVisible(View.VISIBLE);
						setGifSmilyVisible(View.GONE);
						// Each tab listener unchecks the other itself, so only one of the two
						// stays checked.
						gifButton.setChecked(false);
						selectedSmily = PAGE_SMILY_NORMAL;
					}
				}
			});

			gifButton = (RadioButton) radioGroup.findViewById(ResourceLoader.getIdByName(context, "id", "gif_radio"));
			gifButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						setGifSmilyVisible(View.VISIBLE);
						setSmilyVisible(View.GONE);
						smilyButton.setChecked(false);
						selectedSmily = PAGE_SMILY_GIF;
					}
				}

			});
		}

		if (!WXAPI.getInstance().isWXAccount()) {
			radioGroup.setVisibility(View.GONE);
			smilyControl.setVisibility(View.GONE);
			smilyButton.setVisibility(View.GONE);
			gifButton.setVisibility(View.GONE);

			setSmilyVisible(View.VISIBLE);
			setGifSmilyVisible(View.GONE);
		} else {
			radioGroup.setVisibility(View.VISIBLE);
			smilyControl.setVisibility(View.VISIBLE);

			// When neither tab is checked yet, checking the saved one fires its listener, which
			// builds and shows that page set. Later shows only reapply visibility.
			if (!smilyButton.isChecked() && !gifButton.isChecked()) {
				if (selectedSmily == PAGE_SMILY_NORMAL) {
					smilyButton.setChecked(true);
				} else {
					gifButton.setChecked(true);
				}
			} else {
				if (gifButton.isChecked()) {
					setSmilyVisible(View.GONE);
					setGifSmilyVisible(View.VISIBLE);
				} else if (smilyButton.isChecked()) {
					setSmilyVisible(View.VISIBLE);
					setGifSmilyVisible(View.GONE);
				}
			}
		}

		if (mEmotion != null) {
			mEmotion.setChecked(true);
		}

		mSmileLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Gif pages are built on the first visible call: 4 columns by 2 rows, 8 per page. With 10
	 * gifs, page one holds items 0–7 in two rows, and page two holds 8–9 in one row of
	 * quarter-width cells.
	 */
	private void setGifSmilyVisible(int visible) {
		if (gifScroller == null && smilyManager != null && visible == View.VISIBLE) {
			gifScroller = (ViewScroller) mSmileLayout.findViewById(ResourceLoader.getIdByName(context, "id",
					"gif_smily_scroller"));
			int horizon = 4;
			int vertical = 2;
			int[] gifFrames = smilyManager.gifResArray;
			if (gifFrames != null) {
				int length = gifFrames.length;

				LinearLayout linear = null;
				LinearLayout child = null;

				// child
				LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				// linear
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				// main
				LinearLayout.LayoutParams mainParms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

				for (int i = 0; i < length; i++) {
					if (i % (horizon * vertical) == 0) {
						linear = new LinearLayout(context);
						linear.setOrientation(LinearLayout.VERTICAL);
						linear.setWeightSum(vertical);
					}

					// A page or row is attached to its parent when its last item arrives, or at
					// the final item. The children added afterwards still land in it, since they
					// share the same object.
					if (i + 1 == length || (i + 1) % (horizon * vertical) == 0) {
						gifScroller.addView(linear, mainParms);
					}

					if (i % horizon == 0) {
						child = new LinearLayout(context);
						child.setOrientation(LinearLayout.HORIZONTAL);
						child.setWeightSum(horizon);
					}

					if ((i + 1) % horizon == 0 || i + 1 == length) {
						linear.addView(child, linearParams);
					}

					LinearLayout l = (LinearLayout) inflator.inflate(
							ResourceLoader.getIdByName(context, "layout", "aliwx_gif_smily_item"), null);
					// The view id is the gif index, which the touch handler uses to look up the
					// gif URL.
					l.setId(i);
					ImageView view = (ImageView) l.findViewById(ResourceLoader.getIdByName(context, "id", "gif"));
					view.setImageResource(gifFrames[i]);
					l.setOnTouchListener(new View.OnTouchListener() {
						private boolean isDownPressed;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							final int action = event.getAction();
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								isDownPressed = true;
								break;

							case MotionEvent.ACTION_UP:
								if (isDownPressed) {
									// send the touched gif
									sendGif(smilyManager.getGifSmilyUrl(v.getId()));
								}
								return true;

							default:
								break;
							}
							return false;
						}
					});
					child.addView(l, childParams);
				}
				int index = 0;
				index = selectedGifSmilyPage;
				
				// Opens on the gif page saved in prefs.
				gifScroller.scrollToScreen(index);
			}
		}

		if (visible == View.VISIBLE) {
			// The one page control follows whichever scroller is being shown.
			smilyControl.bindScrollViewGroup(gifScroller);
		}
		if (gifScroller != null) {
			gifScroller.setVisibility(visible);
		}

	}

	/**
	 * Normal smileys use 7 by 3 cells per page, 20 smileys plus a delete button. delBtnCount
	 * counts finished pages so the row arithmetic skips their delete cells. Page one gets rows of
	 * 7, 7 and 6 plus delete, and item 20 starts a row because (20+1)%7 is 0.
	 */
	private void setSmilyVisible(int visible) {
		if (smilyScroller == null) {
			smilyScroller = (ViewScroller) mSmileLayout.findViewById(ResourceLoader.getIdByName(context, "id",
					"smily_scroller"));
			final String[] meanings = smilyManager.getMeanings();
			final String[] shortCuts = smilyManager.getShortCuts();

			int horizon = 7;
			int vertical = 3;
			int onePageCount = horizon * vertical - 1; // 1 for delete button
			int delBtnCount = 0;
			if (meanings != null && shortCuts != null) {
				int length = shortCuts.length;

				LinearLayout linear = null;
				LinearLayout child = null;
				View delView = null;
				// child
				LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				// delete button params
				LinearLayout.LayoutParams delBtnParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);

				// linear
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				// main
				LinearLayout.LayoutParams mainParms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

				for (int i = 0; i < length; i++) {

					if (i % onePageCount == 0) {
						linear = new LinearLayout(context);
						linear.setOrientation(LinearLayout.VERTICAL);
						linear.setWeightSum(vertical);
					}

					if (i + 1 == length || (i + 1) % onePageCount == 0) {
						smilyScroller.addView(linear, mainParms);
						delBtnCount++;
					}

					if ((i + delBtnCount) % horizon == 0) {
						child = new LinearLayout(context);
						child.setOrientation(LinearLayout.HORIZONTAL);
						child.setWeightSum(horizon);
					}

					if ((i + 1 + delBtnCount) % horizon == 0 || i + 1 == length) {
						linear.addView(child, linearParams);
					}

					LinearLayout view = (LinearLayout) inflator.inflate(
							ResourceLoader.getIdByName(context, "layout", "aliwx_smily_item"), null);
					// The view id is the index into shortCuts that the touch handler inserts.
					view.setId(i);
					ImageView image = (ImageView) view.findViewById(ResourceLoader.getIdByName(context, "id", "image"));
					// smileResArray must have at least as many entries as shortCuts, since both
					// are indexed by i.
					image.setImageResource(smilyManager.smileResArray[i]);
					view.setOnTouchListener(new View.OnTouchListener() {
						private boolean down_pressed;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							final int action = event.getAction();
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								down_pressed = true;
								break;

							case MotionEvent.ACTION_UP:
								if (down_pressed) {
									// append text at cursor
									appendTextToInputText(shortCuts[v.getId()], getCurrentEditText());
									return true;
								}
								break;

							default:
								break;
							}
							return false;
						}
					});
					child.addView(view, childParams);

					if (i + 1 == length || (i + 1) % onePageCount == 0) {
						delView = inflator.inflate(
								ResourceLoader.getIdByName(context, "layout", "aliwx_smily_delete_button"), null);
						Button delBtn = (Button) delView.findViewById(ResourceLoader.getIdByName(context, "id",
								"deleteButton"));
						delBtn.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View arg0, MotionEvent event) {
								if (event != null) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										// A press deletes one character at once. A long press then
										// starts deleteSmilyRunnable, and lifting or cancelling
										// stops it.
										deleteSmily();
									} else if (event.getAction() == MotionEvent.ACTION_UP
											|| event.getAction() == MotionEvent.ACTION_CANCEL) {
										handler.removeCallbacks(deleteSmilyRunnable);
									}
								}
								return false;
							}

						});

						delBtn.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View arg0) {
								handler.post(deleteSmilyRunnable);
								return false;
							}
						});
						child.addView(delView, delBtnParams);
					}
				}
				int index = 0;
				index = selectedSmilyPage;
				
				smilyScroller.scrollToScreen(index);
			}
		}
		if (visible == View.VISIBLE) {
			smilyControl.bindScrollViewGroup(smilyScroller);
		}
		smilyScroller.setVisibility(visible);
	}

	/**
	 * Deletes and reposts itself every 50 ms until the delete button's up or cancel removes it.
	 */
	private Runnable deleteSmilyRunnable = new Runnable() {

		@Override
		public void run() {
			deleteSmily();
			handler.postDelayed(deleteSmilyRunnable, 50);
		}

	};
	public static final String ItemImage = "ItemImage";
	public static final String ItemText = "ItemText";
	public static final String ItemId = "id";
	private ArrayList<HashMap<String, Object>> extraItemMapList;
	/**
	 * Offset added to extra item ids in the grid and removed again before onReplyBarItemClick.
	 */
	public static final int REPLY_BAR_ID_INDEX = 5;

	private void deleteSmily() {
		// 模拟键盘delete键按下
		KeyEvent event = new KeyEvent(MotionEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		getCurrentEditText().dispatchKeyEvent(event);
	}

	/**
	 * The bar has one input field. Every read and write of the draft goes through here.
	 */
	private EditText getCurrentEditText() {
		return mInputText;
	}

	private void appendTextToInputText(String text, EditText mInputText) {
		if (mInputText != null && smilyManager != null && !TextUtils.isEmpty(text)) {
			String inputText = mInputText.getText().toString();
			int len = inputText.length() + text.length();
			// A shortcut is dropped when the result would pass 1024 characters: 1020 typed plus a
			// 6-character shortcut is 1026, so nothing is inserted.
			if (len > 1024) {
				return;
			}

			int before = mInputText.getSelectionStart();
			int end = mInputText.getSelectionEnd();
			int length = text.length();

			// Replaces the current selection with the shortcut and re-renders the whole text with
			// spans. The cursor is put right after the inserted text.
			String content = inputText.substring(0, before) + text + inputText.substring(end);
			CharSequence span = smilyManager.getSmilySpan(context, content, (int) context.getResources().getDimension(
					ResourceLoader.getIdByName(context, "dimen", "aliwx_smily_column_width")));

			if (span != null) {
				mInputText.setText(span);
			} else {
				mInputText.setText(content);
			}
			mInputText.setSelection(before + length);
		}
	}

	/**
	 * Only the request code is checked. The first two codes forward a picked or shot image to the
	 * image viewer, and the IMAGE_ codes carry the viewer's processed result, which becomes an
	 * image message.
	 */
	public void onActivityResult(int requestCode, Intent data) {

		if (requestCode == PHOTO_PICKED_WITH_DATA && data != null) {
			Uri uri = data.getData();
			if (context instanceof ImageViewerListener) {
				ImageViewerListener imageViewerListener = (ImageViewerListener) context;
				imageViewerListener.showImageViewerFragment(IMAGE_PHOTO_PICKED_WITH_DATA, "action_show_album", uri);
			}

		} else if (requestCode == CAMERA_WITH_DATA) {
			if (imageTempFile != null && context instanceof ImageViewerListener) {
				ImageViewerListener imageViewerListener = (ImageViewerListener) context;
				imageViewerListener.showImageViewerFragment(IMAGE_CAMERA_WITH_DATA, "action_show_photo",
						imageTempFile.getAbsolutePath());
			}
			// Cleared whether or not the viewer opened, so a later camera result never reuses an
			// old file.
			imageTempFile = null;
		} else if (requestCode == IMAGE_PHOTO_PICKED_WITH_DATA) {
			hideWindow();
			dealWithImage(data);
		} else if (requestCode == IMAGE_CAMERA_WITH_DATA) {
			dealWithImage(data);
			hideWindow();
		}
	}

	/**
	 * 拍照或者从相册中获取图片处理
	 * 
	 * @param data
	 *            Intent
	 */
	private void dealWithImage(Intent data) {
		if (data != null) {
			String ori = data.getStringExtra("image_ori");
			// Both "image_ori" and "image_comp" extras must be present, because new File(null)
			// throws NullPointerException. A missing file on disk only shows the read-error toast.
			File fileOri = new File(ori);
			if (!fileOri.exists()) {
				// 图片文件不存在时提示读取失败
				NotificationUtils.showToast(
						ResourceLoader.getIdByName(context, "string", "aliwx_file_read_err"), YWChannel.getApplication());
				return;
			}
			String comp = data.getStringExtra("image_comp");
			File fileComp = new File(comp);
			if (!fileComp.exists()) {
				// 图片文件不存在时提示读取失败
				NotificationUtils.showToast(
						ResourceLoader.getIdByName(context, "string", "aliwx_file_read_err"), YWChannel.getApplication());
				return;
			}

			if (!TextUtils.isEmpty(ori) && !TextUtils.isEmpty(comp)) {
				Rect oriRect = data.getParcelableExtra("image_ori_rect");
				// The two rect extras are read under the keys as written. Only the original rect's
				// size reaches the message, and it must be non-null.
				Rect compRect = data.getParcelableExtra("image_comp_rec");
				createImageMsg(ori, comp, data.getStringExtra("image_type"),
						data.getIntExtra("image_size", 0), oriRect, compRect);
			}
		}
	}

	/**
	 * when hideReplyBar is called, if the reply bar has been hided, return
	 * false
	 */
	public boolean hideReplyBar() {
		// Closes one layer per call: the smiley scrollers first, then the grid. With only the page
		// control visible, it just hides the keyboard. It returns false when nothing was open.
		if ((smilyScroller != null && smilyScroller.getVisibility() == View.VISIBLE)
				|| (gifScroller != null && gifScroller.getVisibility() == View.VISIBLE)) {
			hideFaceWindow();
			hideSmily();
			return true;
		}

		if (mGridView != null && mGridView.getVisibility() == View.VISIBLE) {
			hideExpandWindow();
			hideGridView();
			hideKeyBoard();
			return true;
		}

		if (smilyControl != null && smilyControl.getVisibility() == View.VISIBLE) {
			hideKeyBoard();
			return true;
		}

		return false;
	}

	public boolean isPopupWindowShow() {
		if ((mGridView != null && mGridView.getVisibility() == View.VISIBLE)
				|| (mSmileLayout != null && mSmileLayout.getVisibility() == View.VISIBLE)) {
			return true;
		}
		return false;
	}

	/**
	 * Releases smiley resources, saves tab and page per account, and stores the draft under the
	 * same key recoverCacheMsg removes. Even an empty draft is stored.
	 */
	public void onPause() {
		if (smilyManager != null) {
			smilyManager.recycle();
		}

		// 保存表情类型的值
		IMPrefsTools.setIntPrefs(context, "replybar_selected_gif_page" + WXAPI.getInstance().getLoginUserId(),
				selectedGifSmilyPage);
		IMPrefsTools.setIntPrefs(context, "replybar_selected_smily" + WXAPI.getInstance().getLoginUserId(), selectedSmily);
		IMPrefsTools.setIntPrefs(context, "replybar_selected_smily_page" + WXAPI.getInstance().getLoginUserId(),
				selectedSmilyPage);

		mCacheMsg.put(mCacheKey + WXAPI.getInstance().getLoginUserId(), getCurrentEditText().getText().toString());
		hideKeyBoard();
	}

	private void sendGif(String gifUrl) {
		// An empty gif URL sends nothing.
		if (!TextUtils.isEmpty(gifUrl)) {
			YWMessage msg = YWMessageChannel.createTBGifMessage(gifUrl);
			reply.sendMessage(msg);
		}
	}

	@SuppressWarnings("unused")
	private void createAudioMessage(String recordFilePath, int recordTimeSeconds) {
		File recordFile = new File(recordFilePath);
		YWMessage message = YWMessageChannel.createAudioMessage(recordFilePath, recordTimeSeconds,
				(int) recordFile.length(), "amr");
		reply.sendMessage(message);
	}

	private void createTextMessage(String content) {
		YWMessage message = YWMessageChannel.createTextMessage(content);
		// Ends the typing state begun by MyTextWatcher's onPrepareMsg(0) before the text goes out.
		reply.stopPrepareMsg(0);
		reply.sendMessage(message);
	}

	public void createImageMsg(String oriUrl, String localfile, String mimeType, int mediafileSize, Rect oriRect,
			Rect compcompRect) {
		// Width and height come from the original image's rect. compcompRect is not read.
		final YWMessage message = YWMessageChannel.createImageMessag(oriUrl, localfile, oriRect.width(),
				oriRect.height(), mediafileSize, mimeType);
		reply.sendMessage(message);
	}

	private void initGridList() {

		// Camera and album always come first, followed by fragment extras in their given order.
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put(ItemImage, ResourceLoader.getIdByName(context, "drawable", "aliwx_reply_bar_camera"));
		map2.put(ItemText, context.getString(ResourceLoader.getIdByName(context, "string", "aliwx_reply_bar_camera")));
		map2.put(ItemId, ID_CAMERA);
		mGridList.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put(ItemImage, ResourceLoader.getIdByName(context, "drawable", "aliwx_reply_bar_album"));
		map3.put(ItemText, context.getString(ResourceLoader.getIdByName(context, "string", "aliwx_reply_bar_album")));
		map3.put(ItemId, ID_ALBUM);
		mGridList.add(map3);

		// 加入扩展点的回调
		if (mFragment instanceof AspectChattingFragment) {
			AspectChattingFragment aspectFragment = (AspectChattingFragment) mFragment;
			// toItemMaps returns null for a null list, and both this check and the click handler
			// treat null as no extras.
			extraItemMapList = toItemMaps(aspectFragment.getReplyBarItems(mPresenter.getConversation()));
			if (extraItemMapList != null && !extraItemMapList.isEmpty()) {
				mGridList.addAll(extraItemMapList);
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch on the input field cancels pending panel opens, closes all panels and notifies
		// the reply. It returns false, so the field handles the touch normally.
		handler.removeMessages(EXPAND_SHOW);
		handler.removeMessages(FACE_SHOW);
		hideWindow();
		hideSmily();
		reply.onReplyBarClick();
		return false;
	}

	public void recycle() {
		// initReplyBar must have run first, or recordBar is still null.
		recordBar.recycle();
	}

	// The fragment gives its extra items as ReplyBarItems; the grid keeps them as item maps, their
	// ids offset by REPLY_BAR_ID_INDEX as the click handling expects.
	private static ArrayList<HashMap<String, Object>> toItemMaps(List<ReplyBarItem> items) {
		if (items == null) {
			return null;
		}
		ArrayList<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
		for (ReplyBarItem item : items) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(ItemImage, item.getItemImageRes());
			map.put(ItemText, item.getItemLabel());
			map.put(ItemId, item.getItemId() + REPLY_BAR_ID_INDEX);
			maps.add(map);
		}
		return maps;
	}
}
