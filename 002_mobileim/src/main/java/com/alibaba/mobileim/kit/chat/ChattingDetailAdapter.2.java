package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadMessageTaobaoItemTask;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.kit.common.IMUtility;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.kit.contact.YWContactHeadLoadHelper;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;
import com.alibaba.mobileim.utility.IMBitmapCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;
import com.alibaba.mobileim.utility.IMPrefsTools;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements
		MediaPlayer.OnCompletionListener {

	private Activity context;
	private NormalChattingDetailPresenter mPresenter;
	private ContactHeadLoadHelper mHelper;

	private YWConversation mConversation;

	private View.OnClickListener reSendmsgClickListener;

	private String selfId;
	private int maxVisibleItemCount;
	private IMBitmapCache bitmapCache;

	private Set<String> mTaobaoItems;
	private AspectChattingFragment mfragment;
	private long mTribeId;
	private HashMap<String, String>  tribeMembers;

	private void refreshTaobaoItem() {
		// Only the most recent maxVisibleItemCount entries are kept before loading, and the set is
		// cleared afterwards so each item is requested once per refresh.
		if (mTaobaoItems.size() > 0) {
			IMUtil.removeLinkedHashSet(mTaobaoItems, maxVisibleItemCount);
			for (String msg : mTaobaoItems) {
				// Paths already being loaded are skipped to avoid duplicate tasks for the same
				// item.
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
			if (commonContentPretreatment(holder, message, self, position)) {
				return;
			}

			int mimeType = message.getSubType();
			if (IMChannel.DEBUG) {
				WxLog.v("ChattingDetailAdapter", "message subtype = " + mimeType);
			}

			// The short-video views are reset first because recycled rows may still show a video
			// from a previous message.
			hideShortVideoContent(holder);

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

		// This runs even for null messages and system tips; pretreatment returns early only from
		// the content switch, not from this call.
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
		// Resetting tags, unread counts and progress on every bind prevents state from a recycled
		// row leaking into this one.
		holder.receiveState.setTag(message);

		holder.rightView.setTag(position);
		holder.sendState.setTag(message);
		holder.leftView.setTag(position);
		holder.rightText.setTag(position);
		holder.leftText.setTag(position);

		holder.leftHead.setTag(R.id.imgUrl, position);
		holder.rightHead.setTag(R.id.imgUrl, position);

		holder.unReadCount.setTag(message);
		holder.unReadCount.setVisibility(View.GONE);
		holder.centerCustomMsgUnreadCount.setTag(message);
		holder.centerCustomMsgUnreadCount.setVisibility(View.GONE);
		holder.sendStateProgress.setVisibility(View.GONE);
		int resId = mfragment.getMsgBackgroundResId(mConversation, message, self);
		// A background id of 0 or any value of -2 or below means use the default bubbles, -1 means
		// a transparent bubble on the sender's side, and a positive value is a drawable resource.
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
				|| message.getSubType() == -3) {

			// The callback fires when tribe info needed for the tip text arrives, possibly off the
			// main thread, so the refresh is posted to the main looper before touching the
			// adapter.
			String tipsStr = TribeSystemMsgInfo.getMessageInfo(mTribeId, message,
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
			// A null custom text hides the system-message row entirely; an empty string keeps the
			// default tip text but still shows the row.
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

			if(mfragment != null){
				mfragment.configureChattingSystemTipsLayout(mfragment, this, message, mConversation, holder.sysmsgLayout);
			}
			// Returning true tells setVisibility that the row is fully bound as a system tip and
			// no content switch should run.
			return true;
		}

		holder.receiveState.setTag(message);
		boolean isLoop=false;
		if (self) {
			holder.rightView.setTag(R.id.chat_msg_tag, message);
			// The rightView tag keyed by chat_msg_tag_type is 1 for own messages and 0 for others
			// (see the left branch), so click handlers can tell the side without re-checking the
			// author.
			holder.rightView.setTag(R.id.chat_msg_tag_type, 1);
			holder.rightView.setTag(position);
			holder.sendStateProgress.setVisibility(View.GONE);
			holder.sendState.setVisibility(View.GONE);
			if (message.getHasSend() == YWMessageType.SendState.init
					|| message.getHasSend() == YWMessageType.SendState.sending
					|| message.getHasSend() == YWMessageType.SendState.failed) {
				switch (message.getHasSend()) {
//注：sending的时候要去后台查询一下，是否真的在发送消息，否则退出应用自身发送状态无法变为false
				case init:
				case failed:

					// Send-state views start as ViewStub placeholders and are inflated on first
					// use; the holder field is replaced by the inflated view so later binds skip
					// the inflate and the instanceof checks.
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
					// A message left in the sending state is only trusted if the conversation
					// still reports it as in flight; otherwise it is resent here, so a send
					// interrupted by leaving the app does not stay stuck showing progress.
					if (((Conversation) mConversation).isSendingMessage(message)) {
						int subType=message.getSubType();
						// Image (1) and GIF (4) sends get no spinner here, since isLoop suppresses
						// the progress view for those subtypes.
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

				holder.sendState.setVisibility(View.VISIBLE);
				holder.sendState.setTag(message);
				holder.sendStateProgress.setVisibility(View.GONE);
			}

			holder.rightView.setVisibility(View.VISIBLE);

			holder.rightHead.setVisibility(View.VISIBLE);
			mHelper.setHeadView(holder.rightHead, selfId,
					message.getAuthorAppkey(), true);
			holder.rightHead.setTag(R.id.itemId, selfId);
			holder.rightHead.setTag(R.id.authorAppKey, message.getAuthorAppkey());
			holder.rightImageProgress.setVisibility(View.GONE);
			holder.leftGifView.setVisibility(View.GONE);
			holder.rightGifView.setVisibility(View.GONE);
			holder.rightImageProgress.setTag(message);
		} else {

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

			if (mConversation != null
					&& (mConversation.getConversationType() == YWConversationType.Tribe
							|| mConversation.getConversationType() == YWConversationType.HJTribe || mConversation
								.getConversationType() == YWConversationType.SHOP)) {
				String authorName = "";
				if(mfragment instanceof ChattingFragment){
					// The member nickname map is refreshed from the fragment on every bind, so it
					// reflects the latest tribe members.
					tribeMembers = ((ChattingFragment)mfragment).getTribeMembers();
				}

				IYWContact contact = null;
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

				// When no nickname is found or nick display is off, the author's user id passed
				// through getChildAccountId is shown instead.
				if (!TextUtils.isEmpty(authorName)) {
					holder.leftName.setText(authorName);
				} else {
					String uid = message.getAuthorUserId();
					holder.leftName.setText(AccountUtils.getChildAccountId(uid));
				}
			}
	}

		return false;
	}

	/**
	 * 默认消息仅显示不支持消息
	 * @param holder
	 * @param self
	 * @param position
	 */
	private void setDefaultContent(SimpleViewHolder holder, boolean self, int position) {
		// Positive ids only override the bubble; zero or negative keeps what contentCommonInit
		// set.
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

		if (self) {
			// Own unsupported messages hide all content views, while received ones show a "not
			// supported" text.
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

		YWConversation conversation = mPresenter.getConversation();
		// Only subtypes 66 and 17 take the custom-message background; a positive id sets a
		// drawable, a negative id makes it transparent, and 0 leaves it unchanged.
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

		View view = mfragment.getCustomMessageView(mfragment, customMsg);
		// With no custom view from the fragment and no custom view type, the message falls back to
		// the plain text layout.
		if (view == null && customViewType < 0) {
			showTextSimpleView(holder, customMsg, self, position);
			return;
		}

		LinearLayout customMessage = null;
		// Centered custom messages hide both bubbles, heads and the unread count, and render in
		// the centre container instead.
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
			// For transparent custom messages, extraData equal to Integer 1 hides the unread dot;
			// any other value shows it.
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

		if (customViewType >= 0 && mfragment.needHideName(viewType - 12)) {
			holder.leftName.setVisibility(View.GONE);
		}

		int type = mfragment.getCustomViewType(customMsg);
		// A non-negative type means the fragment supplies a recyclable view: the existing first
		// child is passed in for reuse, and a new view is added only when the container is empty.
		if (type >= 0) {
			YWContactHeadLoadHelper helper = new YWContactHeadLoadHelper(context, this);
			View customView = mfragment.getCustomView(mfragment, customMsg,
					customMessage.getChildAt(0), customViewType,
					helper);
			if (customMessage.getChildAt(0) == null && customView != null) {
				customMessage.addView(customView);
			}
		} else if (view != null) {
			// A view can have only one parent, so it is detached from any previous container
			// before being added here.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null && parent.getChildCount() > 0){
				parent.removeAllViews();
			}
			customMessage.removeAllViews();
			customMessage.addView(view);
		}

		customMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The generic click handler gets the first chance; the custom handler runs only
				// when it returns false.
				if (!mfragment.onMessageClick(mfragment, customMsg)) {
					mfragment.onCustomMessageClick(mfragment, customMsg);
				}
			}
		});

		customMessage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				//others可以拦截长按事件处理
				if (!mfragment.onMessageLongClick(mfragment, customMsg)) {
					mfragment.onCustomMessageLongClick(mfragment, customMsg);
				}
				// Returning true consumes the long press so the row's own long-click handling does
				// not also fire.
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

		YWConversation conversation = mPresenter.getConversation();
		int geoResId = mfragment.getRightGeoMsgBackgroundResId(conversation);
		if (self && geoResId > 0) {
			holder.rightView.setBackgroundResource(geoResId);
		}

		geoResId = mfragment.getLeftGeoMsgBackgroundResId(conversation);
		if (!self && geoResId > 0) {
			holder.leftView.setBackgroundResource(geoResId);
		}

		View view = mfragment.getCustomGeoMessageView(mfragment, message);
		// As with custom messages, a missing geo view and no custom type falls back to the text
		// layout.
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

		// Unlike custom messages, geo messages reuse a fragment-supplied view whenever
		// customViewType is non-negative, without asking for a separate custom type.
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

}
