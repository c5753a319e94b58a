/*
 * Fetches the media of one chat message on a background thread and refreshes the list when done.
 * For subtype 4 messages it decodes the file saved under IMConstants.rootPath, named by the MD5 of
 * the original-content URL, into GIF frames cached in IMSmilyCache. For subtype 2 it marks the
 * audio body downloaded when its file already exists. Otherwise, when the URL is valid, it starts
 * a download through the WXAPI file manager with itself as callback: onSuccess repeats the frame
 * decoding and onProgress feeds a throttled list refresh, while the static inLoadPaths set keeps
 * one task per message.
 */
package com.alibaba.mobileim.ui.chat.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.URLUtil;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.fundamental.graphic.GifDecoder;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMConstants;
import com.alibaba.mobileim.utility.IMFileTools;
import com.alibaba.mobileim.utility.IMSmilyCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class AsyncLoadMessageTask extends AsyncTask<YWMessage, Integer, Void> implements IWxCallback {
	/**
	 * Messages with a task in progress, matched by YWMessage equality; they are marked by
	 * isMessageInLoading and cleared in onPostExecute.
	 */
	protected static Set<YWMessage> inLoadPaths = new HashSet<YWMessage>(8);
	private static final String TAG = AsyncLoadMessageTask.class.getSimpleName();
	protected int preProgress;
	/**
	 * Progress must rise more than this many units above preProgress before the list is refreshed.
	 */
	protected static int progressStep = 10;
	private YWMessage message;
	private IMSmilyCache mSmilyCache;
	private AsyncBaseAdapter adapter;

	public AsyncLoadMessageTask(AsyncBaseAdapter adapter) {
		this.adapter = adapter;
		mSmilyCache = IMSmilyCache.getInstance();
	}

	@Override
	public void onSuccess(Object... result) {
		// After a download only subtype 4 messages need more work, namely decoding the saved file
		// into frames; other subtypes end here.
		String url = message.getMessageBody().getContent();
		if (message.getSubType() == 4) {
			url = ((YWImageMessageBody) message.getMessageBody()).getOriContent();
		}
		String md5Name = WXUtil.getMD5FileName(url);
		if (message.getSubType() == 4) {
			enCodeGif(url, md5Name);
		}
	}

	/**
	 * Caches the frames for url in IMSmilyCache and returns true when the saved file decodes as
	 * GIF frames. Otherwise it falls back to a still bitmap decoded from the same name, wrapped as
	 * a single frame with delay 50. Returns false when neither works, which in doInBackground
	 * leads to a download.
	 */
	private boolean enCodeGif(String url, String md5Name) {
		InputStream in = WXFileTools.readFile(IMConstants.rootPath + File.separator + md5Name);
		List<GifFrame> gifFrames = getGifFrame(in);
		if (gifFrames != null && gifFrames.size() > 0) {
			if (mSmilyCache != null) {
				mSmilyCache.saveGif(url, gifFrames);
			}
			return true;
		} else {
			Bitmap bitmap = IMFileTools.decodeBitmap(md5Name);
			if (bitmap != null) {
				gifFrames = new Vector<GifFrame>();
				gifFrames.add(new GifFrame(bitmap, 50));
				if (mSmilyCache != null) {
					mSmilyCache.saveGif(url, gifFrames);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onError(int code, String info) {
	}

	@Override
	public void onProgress(int progress) {
		publishProgress(progress);
	}

	@Override
	protected Void doInBackground(YWMessage... params) {
		if (params != null && params.length == 1) {
			this.message = params[0];
			String url = message.getMessageBody().getContent();
			if (message.getSubType() == 4) {
				url = ((YWImageMessageBody) message.getMessageBody()).getOriContent();
			}
			String md5Name = WXUtil.getMD5FileName(url);
			if ("mounted".equals(Environment.getExternalStorageState())) {
				// A cached GIF or an existing audio file ends the task without any network access.
				if (message.getSubType() == 4) {
					if (enCodeGif(url, md5Name)) {
						return null;
					}
				} else if(message.getSubType() == 2){
					File file = new File(IMConstants.rootPath,md5Name);
					if(file.exists()){
						((YWAudioMessageBody)message.getMessageBody()).setHasDownload(YWMessageType.DownloadState.success);
						return null;
					}
				}
			}
			// Nothing is downloaded for a string that URLUtil.isValidUrl rejects.
			if(!URLUtil.isValidUrl(url))
				return null;
			WXAPI.getInstance().getFileManager().downloadFile(message,IMConstants.rootPath, md5Name, this);
		}
		return null;

	}

	/**
	 * Decodes the stream and always closes it; returns null for a null stream or when the
	 * decoder's frame list is null.
	 */
	private List<GifFrame> getGifFrame(InputStream in) {
		List<GifFrame> gifFrames = null;
		if (in != null) {
			GifDecoder decoder = new GifDecoder();
			try {
				decoder.read(in);
				gifFrames = decoder.getFrames();
			} catch (OutOfMemoryError e) {
				// On running out of memory, only the first decoded frame is kept: the loop
				// recycles the bitmaps of all later frames, stopping at index 1, and the
				// BitmapCache is cleared to free space.
				WxLog.e(TAG, e.getMessage(), e);
				WxLog.w(TAG, e);
				gifFrames = decoder.getFrames();
				if (gifFrames != null) {
					int size = gifFrames.size();
					for (int i = size - 1; i > 0; i--) {
						GifFrame frame = gifFrames.remove(i);
						if (frame != null && frame.getImage() != null)
							frame.getImage().recycle();
					}
				}
				BitmapCache.clearCache();
			}
			try {
				in.close();
			} catch (IOException e) {
				WxLog.w(TAG, e);
			}
		}
		if (gifFrames != null) {
			// If no frame has a nonzero delay, every frame gets 50, e.g. three frames of 0 become
			// three of 50; an empty list passes this check and is returned unchanged.
			boolean isAllZero = true;
			for (GifFrame frame : gifFrames) {
				if (frame.getDelay() != 0) {
					isAllZero = false;
					break;
				}
			}
			if (isAllZero) {
				for (GifFrame frame : gifFrames) {
					frame.setDelay(50);
				}
			}
			return gifFrames;
		} else {
			return gifFrames;
		}

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Clearing the mark lets a later isMessageInLoading call start a new task for this
		// message.
		inLoadPaths.remove(message);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns false and marks the message on the first call, then true until onPostExecute clears
	 * it; start a task only when this returns false.
	 */
	public static boolean isMessageInLoading(YWMessage path) {
		if (inLoadPaths.contains(path)) {
			return true;
		}
		inLoadPaths.add(path);
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values.length == 1) {
			int progress = values[0];
			// E.g. with progressStep 10 and preProgress 0, a progress of 15 refreshes the list and
			// 8 does not.
			if (progress - preProgress > progressStep && adapter != null) {
				WxLog.d(TAG, "onProgressUpdate" + progress);
				adapter.notifyDataSetChanged();
			}
		}
		super.onProgressUpdate(values);
	}

}
