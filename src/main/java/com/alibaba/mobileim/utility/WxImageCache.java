package com.alibaba.mobileim.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alibaba.android.volley.toolbox.ImageLoader;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 头像图片纯内存缓存
 *
 */
public class WxImageCache implements ImageLoader.ImageCache,WxMemoryManager.MemoryManagerListener {

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Fixed at class load: one twelfth of the heap limit, in bytes, since sizeOf returns bytes.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory()/12);

	private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;


	private static class ImageCacheParams {
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;

		/**
		 * The name is accepted but not used; every params object has the same size and enablement.
		 */
		private ImageCacheParams(String uniqueName) {
		}
	}
	

	
	private static WxImageCache imageCache;
	/**
	 * Constructor that takes in the context and an {@link ImageCacheParams}
	 * object.
	 * 
	 * @param context
	 *            The context to use
	 * @param cacheParams
	 *            The cache parameters to use to initialize the cache
	 */
	public WxImageCache(Context context, ImageCacheParams cacheParams) {
		init(context, cacheParams);
	}
	
	public WxImageCache(Context context, String uniqueName){
		init(context, new ImageCacheParams(uniqueName));
	}
	
	/**
	 * Return the shared cache, creating it on first use.
	 * 
	 * @param context
	 * @param uniqueName
	 * @return
	 */
	public static WxImageCache findOrCreateCache(Context context ,String uniqueName) {
		return findOrCreateCache(context, new ImageCacheParams(uniqueName));
	}
	
	private static synchronized WxImageCache findOrCreateCache(
			Context context, ImageCacheParams cacheParams) {
		// The first caller's params win; later calls get the existing instance whatever name they
		// pass.
		if(imageCache == null){
			imageCache = new WxImageCache(context, cacheParams);
		}
		return imageCache;
	}

	/**
	 * Initialize the cache, providing all parameters.
	 * 
	 * @param cacheParams
	 *            The cache parameters to initialize the cache
	 */
	private void init(Context context, ImageCacheParams cacheParams) {

		// When disabled, mMemoryCache stays null: lookups and puts become no-ops, but clearCaches,
		// onGetMemory and onLowMemory dereference it.
		if (cacheParams.memoryCacheEnabled) {

			mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize){

				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					int size = 0;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
						size = bitmap.getRowBytes() * bitmap.getHeight();
					} else {
						size = bitmap.getByteCount();
					}
					return size;
				}
			};
			
		}
		// One fixed listener name for every instance, so a second constructed instance registers
		// under the same key.
		WxMemoryManager.getInstance().addListener("WxImageCache", this);
	}

	/**
	 * Get from memory cache.
	 * 
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The bitmap if found in cache, null otherwise
	 */
	public Bitmap getBitmapFromMemCache(String data) {
		if (mMemoryCache != null) {
			
			final Bitmap memBitmap = mMemoryCache.get(data);
			if (memBitmap != null) {
				return memBitmap;
			}
		}
		return null;
	}

	/**
	 * Remove all the images in memory cache.
	 * 
	 */
	public void clearCaches() {
		mMemoryCache.evictAll();
	}
	@Override
	public Bitmap getBitmap(String url){
		// Entries are keyed by the MD5 of the URL, so putBitmap, getBitmap and removeBitmap must
		// all hash the same way.
		String md5Name = WXUtil.getMD5Value(url);

		final Bitmap memBitmap = getBitmapFromMemCache(md5Name);
		if (memBitmap != null) {
			return memBitmap;
		}
		WxLog.d("test1", "bitmap memory cache not hit");
		
		return null;
	}
	@Override
	public void putBitmap(String url, Bitmap bitmap){
		String md5Name = WXUtil.getMD5Value(url);
		if(md5Name == null || bitmap == null){
			return;
		}
		if (mMemoryCache != null) {
			// An existing entry is kept, not replaced, so the first bitmap stored for a URL stays
			// until evicted or removed.
			final Bitmap memBitmap = mMemoryCache.get(md5Name);
			if (memBitmap == null) {
				mMemoryCache.put(md5Name, bitmap);
			}
		}
	}
	
	public void removeBitmap(String key){
		// Empty keys are skipped before hashing.
		if(TextUtils.isEmpty(key)){
			return;
		}
		String md5Name = WXUtil.getMD5Value(key);
		if(mMemoryCache != null){
			mMemoryCache.remove(md5Name);
		}
	}

	@Override
	public synchronized int onGetMemory() {
		return mMemoryCache.size();
	}

	@Override
	public synchronized void onLowMemory() {
		mMemoryCache.evictAll();
	}
}
