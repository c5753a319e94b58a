package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.aop.model.GoodsInfo;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWGeoMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.task.AsyncLoadMessageTaobaoItemTask;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.utility.IMBitmapCache;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;
import java.util.HashSet;
import java.util.List;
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
public class ChattingDetailAdapter extends AsyncBaseAdapter implements MediaPlayer.OnCompletionListener {
    private IMBitmapCache bitmapCache;

    private IMSmilyCache smilyManager;

    private Activity context;

    private View.OnClickListener unReadCountClickListener;

    private float scale;

    private NormalChattingDetailPresenter mPresenter;

    private YWConversation mConversation;

    private AspectChattingFragment mfragment;
    
    private Pattern webPattern = Patterns.WEB_URL;
    
    private Matcher matcher;
    
    private SpannableStringBuilder spannableStringBuilder;
    
    private URLSpan urlSpan;
    private HashSet<YWMessage> msgSetReallyReaded = new HashSet<YWMessage>();
    private HashSet<YWMessage> msgGetReallyReaded = new HashSet<YWMessage>();
    
    /*
     * 处理消息的msg read状态
     */
    private void handleMsgReallyReaded(final YWMessage msg,
            final SimpleViewHolder holder, final boolean self, int customViewType) {
        // Read flags are handled only when the conversation supports showing them; a null message
        // is ignored. Both checks run before the holder is touched.
        if(!isSupportShowReadFlag() || msg == null) {
            return;
        }
        if(holder.unReadCount != null) {
            holder.unReadCount.setClickable(false);
        }
        // Only messages whose read status is still 0 are queued. Own messages go to the "get" set
        // so their status can be fetched. Received messages go to the "set" set so they can be
        // marked read, except sub types 2 and 3, which are never queued. Both sets are HashSets,
        // so a row that is bound again does not add a duplicate entry.
        if(msg.getMsgReadStatus() == 0) {
            if(self) {
                msgGetReallyReaded.add(msg);
            } else if(msg.getSubType() != 2 && msg.getSubType() != 3) {
                msgSetReallyReaded.add(msg);
            }
          
        }

        if (self) {
            // The read or unread label replaces the send-state icon only when the global
            // read-status switch is on and the message is in the sended or received state.
            // Messages that are still sending or have failed keep their send-state icon.
            if(YWAPI.getYWSDKGlobalConfig().enableMsgReadStatus() && (msg.getHasSend() == YWMessageType.SendState.sended || msg.getHasSend() == YWMessageType.SendState.received)) {
                // A negative customViewType means the message is not a custom view, so
                // needHideHead is never asked. Custom views with a hidden head show the label in
                // the centered view instead of unReadCount, and only one of the two is made
                // visible.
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
                    // unReadCount is clickable only for messages with an at flag. Rows are
                    // recycled, so the clickable state is reset here every time.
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
        // Pending messages are flushed on every bind. Nothing is done when no received message
        // needs marking.
        if(!msgSetReallyReaded.isEmpty()) {//有待设置已读状态的消息
            doMsgReallyReadedJob();
        }
    
   }
    /**
     * 展示文本消息内容
     */
    private void showTextSimpleView(SimpleViewHolder holder, YWMessage msg,
            boolean self, int position) {
         // content is the raw body text and summary is the display text. Sub types 66 and 17
         // always show the summary, and this holds whether or not smiley parsing ran.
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
                    // The smiley span is built but then dropped for sub types 66 and 17, so these
                    // messages never show smiley images.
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
            // This runs after the text has been set, so geo messages (sub type 8) always end up
            // showing the saved address. The cast assumes every sub type 8 body is a
            // YWGeoMessageBody.
            if (msg.getSubType() == 8) { //地理位置消息显示保存的地理位置文案
                holder.rightText.setText(((YWGeoMessageBody)msg.getMessageBody()).getAddress());
            }
            holder.rightText.setTag(position);
            holder.rightText.setVisibility(View.VISIBLE);
            holder.rightGifView.setVisibility(View.GONE);
            holder.rightAudioLayout.setVisibility(View.GONE);
            holder.rightCustomMessage.setVisibility(View.GONE);
            
            WxLog.v("ChattingDetailAdapter","atFlag:"+msg.getAtFlag() + " count:" + (msg.getReadCount()+msg.getUnreadCount()));
            // These two flags depend on readCount plus unreadCount. atSinglePerson is true when
            // the at flag is 1 and the total is exactly one reader. isNotExistInDB is true when
            // the at flag is positive but both counts are 0. For example, at flag 1 with read 0
            // and unread 1 gives the single person "unread" text, while at flag 2 with unread 3
            // gives the count format.
            if (YWAPI.getYWSDKGlobalConfig().enableTheTribeAtRelatedCharacteristic()){
            	final boolean atSinglePerson = msg.getAtFlag() == 1 && (msg.getReadCount()+msg.getUnreadCount())==1;
            	final boolean isNotExistInDB=msg.getAtFlag() > 0 && (msg.getReadCount()+msg.getUnreadCount())==0;
	            if(unReadCountClickListener != null) {
	                holder.unReadCount.setTag(msg);
	                holder.unReadCount.setOnClickListener(unReadCountClickListener);
	            }
	            if(msg.getAtFlag() > 0) {
	                // The at label is hidden while the send-state icon or its progress bar is
	                // visible, so the two never overlap.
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
	            	// This check comes last so that it overrides the "read" text set above
	            	// whenever both counts are 0.
	            	if (isNotExistInDB){//atFlag大于0，但已读未读数都为0
	            		 holder.unReadCount.setText(context.getResources().getString(R.string.aliwx_send_at_message_see_detail));
	            	}
	            }
	            if(holder.unReadCount.getVisibility() == View.VISIBLE) {
	            }
	        } else {
	            // Views are recycled, so the label must be hidden explicitly when the tribe at
	            // feature is off.
	            if(holder.unReadCount != null)
	                 holder.unReadCount.setVisibility(View.GONE);
	        	
	        }
            // Colour precedence: the per-conversation colour (type 1 means text colour) is used
            // first, then the fragment's global right-side colour. If neither is positive, the
            // view's existing colour is kept.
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
            int customTextColorId = mfragment.getCustomTextColor(mConversation,
                    false, 1);
            
            // The received side uses the same precedence with the left-side colour ids. With no
            // custom colour the previous colour is left unchanged.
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
        LinearLayout currentCustomMessageView = null;
        // The width is in dp and is converted with scale. For example, with a scale of 2.0 the max
        // width is 480 px.
        int customMessageViewWidth = 240;
        if(self) {
            // The custom message area starts as a ViewStub and is inflated on first use. The
            // holder field is then replaced, so later binds reuse the inflated layout. The cast to
            // LinearLayout assumes the stub inflates to one.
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
        // The container is cleared first because recycled rows would otherwise keep the views from
        // earlier messages.
        currentCustomMessageView.removeAllViews();
        currentCustomMessageView.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout customMessageView = currentCustomMessageView;

        List<String> urlStringList = getSpiltMessage(msg);
        for(final String itemUrl : urlStringList) {
            boolean hasShow = false;
            // Each split segment is tested as a whole against the web URL pattern after trimming.
            // Segments that do not match are rendered as text with any URLs inside them linked.
            matcher = webPattern.matcher(itemUrl.trim());
            if(matcher.matches()) {

                // Taobao item URLs take priority over any custom URL view supplied by the
                // fragment.
                if(AsyncLoadMessageTaobaoItemTask.mMatcher.isTaobaoItemUrl(itemUrl)) {

                    TextView urlTextView = new TextView(context);
                    urlTextView.setText(itemUrl);
                    urlTextView.setMaxWidth((int) (customMessageViewWidth * scale));
                    showTBItemUrl(urlTextView, self, self, itemUrl, msg);
                    customMessageView.addView(urlTextView);
                    urlTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(!mfragment.onMessageClick(mfragment, msg)) {
                            }
                            mfragment.onUrlClick(msg, itemUrl, mPresenter.getConversation());
                        }
                    });
                    urlTextView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            return mfragment.onMessageLongClick(mfragment, msg);
                        }
                    });
                    hasShow = true;
                } else {
                    View view = mfragment.getCustomUrlView(mfragment, msg, itemUrl, mPresenter.getConversation());
                    if(view != null) {
                        // A view returned by the fragment may still be attached to another parent.
                        // Adding a view that already has a parent throws an exception, so the old
                        // parent's children are removed first.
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
                        // The fallback renders goods info as a bitmap, cached by URL. The bitmap
                        // is built and saved only on a cache miss, with white text for sent
                        // messages and black for received ones.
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
                // If no item view, custom view or goods bitmap was produced, the URL is shown as a
                // plain link.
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
                        
                        // Type 2 asks for the link colour. The fallbacks are the same as for text
                        // colour, with white on the sent side and black on the received side as
                        // the final defaults.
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

                    urlSpan = new URLSpan(itemUrl);
                    spannableStringBuilder = new SpannableStringBuilder(itemUrl);
                    // The span covers the whole URL string, so a tap anywhere on the text follows
                    // the link.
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
                    urlTextView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The long click is always consumed. The presenter's default menu is
                            // shown only when the fragment does not handle it.
                            if (!mfragment.onMessageLongClick(mfragment, msg)) {
                                mPresenter.onItemLongClick(position, customMessageView);
                            }
                            return true;
                        }
                    });
                }
            } else {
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
                        // The pattern is run over the smiley-expanded text, and every match gets
                        // its own URLSpan. tempurlSpan ends up holding the last match, which is
                        // the only URL the click handler will open.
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
                
                if(self) {
                    int customTextColorId = mfragment.getCustomTextColor(mConversation,
                            true, 1);
                    // A non-positive per-conversation colour falls back to the global id, and then
                    // to the side's default colour. Non-URL text therefore always gets an explicit
                    // colour, even on recycled views.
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
                
                // This view is added even when smilyManager is null. In that case it has no text
                // and no click handlers.
                customMessageView.addView(urlTextView);
            }
        }
    }
}
