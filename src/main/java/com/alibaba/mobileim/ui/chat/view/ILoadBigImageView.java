/*
 * Callbacks for a large-image loader: it hands back either a decoded bitmap or GIF frames with
 * their raw bytes, reports download progress, and reports failure with the download URL.
 */
package com.alibaba.mobileim.ui.chat.view;

import android.graphics.Bitmap;

import com.alibaba.mobileim.fundamental.graphic.GifFrame;

import java.util.List;

public interface ILoadBigImageView {
	/**
	 * 加载图片
	 * @param bitmap
	 */
	public void onLoadImage(Bitmap bitmap,String filePath);
	/**
	 * 加载gif显示
	 */
	public void onLoadGif( List<GifFrame> gifframes, byte[] data,String filePath);
	/**
	 * 显示进度条
	 * @param progress
	 */
	public  void notfiyProgress(int progress, String from);
	/**
	 * 失败降级
	 */
	public void notifyError(String downLoadUrl);
}
