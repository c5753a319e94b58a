package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import com.alibaba.android.volley.toolbox.LeftRightImageLoader;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWFileMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWVideoMessageBody;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.fundamental.widget.ProgressWheel;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.utility.IMImageCache;
import com.alibaba.mobileim.utility.IMLRUMap;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IMThumbnailUtils;
import com.alibaba.sdk.android.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChattingDetailAdapter extends AsyncBaseAdapter implements MediaPlayer.OnCompletionListener{
	private NormalChattingDetailPresenter mPresenter;
	private List<YWMessage> list;
	private Bitmap defaultPhoto;
	private LeftRightImageLoader imageLoader;
	private IMImageCache wxImageCache;
	private Activity context;

	
	private YWConversation mConversation;
	private Set<YWMessage> fileSet;
	private IMSmilyCache smilyManager;
	private float scale;
	private Map<String, ProgressWheel> imageProgressMap = new HashMap<String, ProgressWheel>();
	private IMLRUMap<YWMessage, GifView> gifViewLRUMap;
	private Pattern webPattern = Patterns.WEB_URL;  

	/**
	 * Uses the platform's WEB_URL pattern, which differs from the http/https-only pattern used for
	 * splitting. A message may therefore count as containing a URL yet split into a single text
	 * piece.
	 */
	private boolean containUrlMessage(YWMessage message) {
		String content = message.getMessageBody().getContent();
		if (!TextUtils.isEmpty(content) && webPattern.matcher(content).find())
			return true;
		return false;
	}
	
	/**
	 * Splits the content into alternating plain-text and URL pieces, in order. URL pieces are kept
	 * as matched; text pieces are trimmed. Content with no match comes back as a single piece, and
	 * empty content gives an empty list.
	 */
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
		// Each match adds, in order, the text between the previous match and this one, then the
		// URL itself. Once the loop ends, lastend holds the end of the last match, or 0 if nothing
		// matched.
		while (m.find()) {
			 start = m.start();
			 end = m.end();
			 // The text before the first URL is handled only once. It is skipped when the URL
			 // starts at index 0.
			 if (isFirst){
				 isFirst = false;
				 String str = content.substring(0, start);
				 if (str.length() > 0)
					result.add(str.trim());
			 }
			 if (lastend > 0  && lastend < start){
				 String str = content.substring(lastend+1, start);
				 if (str.length() > 0)
					 result.add(str.trim());
			 }
			 
			 if (start < end){
				 String str = content.substring(start, end);
				 result.add(str);
			 }
			 lastend = end;
		}
		// A lastend of 0 means no URL was found, so the whole content is returned unchanged as one
		// piece.
		if (lastend > 0  && lastend+1 <content.length()){
			String str = content.substring(lastend+1);
			result.add(str.trim());
		} else if (lastend == 0 && content.length() > 0){
			result.add(content);
		}
		return result;
	}
	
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

			movieView.reset();
			movieView.setImageUrl(gifString);
			if (null == gifViewLRUMap) {
				// The map is created lazily and holds at most 10 message-to-view bindings.
				gifViewLRUMap = new IMLRUMap<YWMessage, GifView>(10);
			}
			// Only one GifView may stay bound to a message. When a recycled row rebinds the
			// message to a different view, the old view is stopped, so two views never animate the
			// same GIF.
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
				// Decoded frames are already cached, so the GIF plays straight away and the body
				// is marked as downloaded. Without cached frames, a static frame or thumbnail is
				// shown through setBitmapToImageView instead.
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
					int frame = smilyManager.getGifFrame(gifString);
					// A result of 0 means no static frame resource is available, so only the
					// thumbnail path below sets the content.
					if (frame != 0) {
						movieView.getLayoutParams().width = showWidth;
						movieView.getLayoutParams().height = showHeight;
						movieView.setImageResource(frame);
						// Download state only matters for messages that have left the sending
						// stages. Messages still in init or sending keep their current indicators.
						if (msg.getHasSend() != YWMessageType.SendState.init && msg.getHasSend() != YWMessageType.SendState.sending) {
							if (messageBody.getDownloadState() == YWMessageType.DownloadState.init) {
								// Messages in fileSet are tracked for download. Failed downloads
								// are left out and are tagged on receiveState instead.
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
	 * Binds a thumbnail for an image or video message. A memory-cache hit is shown synchronously;
	 * otherwise the image is loaded through imageLoader with placeholders chosen by media type and
	 * side. The send and download indicators are then updated.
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
			
			// GIF images use the same display size as setGifView, so the bubble does not resize
			// when it switches between thumbnail and animation.
			if("gif".equals(((Message)msg).getMimeType())) {
				int size[] = disposeGifSie(tYWImageMessageBody);
				width = size[0];
				height = size[1];
			}
			type = type_img;
			// Image progress wheels are keyed by message content, but video wheels are keyed by
			// frame picture URL. Any lookup must use the matching key.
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

		// Resizing from the body's own dimensions happens only when both are positive, unless
		// reSetImageView forces it.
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
			// A URL without an http prefix is treated as a local path and stored on the message.
			// For remote URLs, the stored local path is kept as a second cache key.
			if(url != null && !url.startsWith("http")) {
				message.setImageLocalPath(url);
				WxLog.d("test", "localPath1:" + url);
			} else if (url != null) {
				localPath =  message.getImageLocalPath();
			}

			String md5Url = WXUtil.getMD5Value(url);
			Bitmap bitmap = wxImageCache.getBitmapFromMemCache(md5Url);
			// The memory cache is keyed by the MD5 of the URL. If the remote key misses, the MD5
			// of the local path is tried, so a just-sent image can be found under either key.
			if(bitmap == null && localPath != null){
                bitmap = wxImageCache.getBitmapFromMemCache(WXUtil.getMD5Value(localPath));
            }

			if (bitmap != null) {
				// When the last row shows a cached bitmap, the presenter scrolls the list so that
				// the now-sized bubble stays in view.
				if(position == list.size()-1)
					mPresenter.scollListToPosition();
				imageView.setImageBitmap(bitmap);
				YWMessageType.DownloadState state = tYWFileMessageBody.getDownloadState();
				// A bitmap in the cache proves the image is available, so a stored fail state is
				// corrected to success and saved to the database.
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
			// tYWFileMessageBody is null for bodies that are neither image nor video. This block
			// relies on the URL having been set only in those two branches.
			YWMessageType.DownloadState state = tYWFileMessageBody.getDownloadState();
			YWMessageType.SendState sendState = msg.getHasSend();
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
                            // The failure indicator may still be an uninflated ViewStub. It is
                            // inflated only when it must be shown.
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
                if (sendState == YWMessageType.SendState.sending) {
                	if (progressBar != null) {
                		progressBar.setVisibility(View.VISIBLE);
                		progressBar.setProgress(tYWFileMessageBody.getDownloadProgress());

                	}
                }
			}
		} else {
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
	 * Shows the image named by the body content from the memory cache, or loads it asynchronously.
	 * An empty name shows the side-specific failure image.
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
	 * A ViewStub passed here is inflated before use. The wheel is shown only while a download is
	 * in the init state and below 100; otherwise it is reset to 0 and hidden.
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

	@Override
	public Object getItem(int position) {
		// A position past the end returns null instead of throwing. Negative positions are not
		// checked.
		if (list != null && list.size() > position)
			return list.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Sizes are multiplied by scale to turn dp-like units into pixels. For example, with scale 2.0
	 * the rim is 10 pixels and the text size is 28.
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
}
