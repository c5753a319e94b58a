/*
 * Keeps up to four process-wide LRU bitmap caches, one per cache type, each built lazily by
 * getInstance and sized as a fraction of the VM heap limit. Each instance registers itself with
 * WxMemoryManager so it can report its byte usage and empty itself on low memory. clearCache
 * empties every existing cache, while recycleCache also drops them so the next getInstance builds
 * fresh ones. A separate pair of default head bitmaps, one circular and one grayscale, is decoded
 * once and shared.
 */
package com.alibaba.mobileim.utility;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alibaba.mobileim.YWChannel;

/**
 * 头像图片缓存
 *
 */
public class BitmapCache implements WxMemoryManager.MemoryManagerListener{
	private static final int HEAD_CACHE = 1;
	public static final int IMAGE_CACHE = 2;
	public static final int CIRCLE_HEAD_CACHE = 4;
	private static BitmapCache headCache;  //头像news、文字消息用的头像   缓存
    private static BitmapCache imageCache;
    private static BitmapCache circleHeadCache;
	private static BitmapCache anonymousCache;
	/**
	 * Only returned by getCacheType; changing it does not move the instance to another singleton
	 * slot or listener key.
	 */
	private int mCacheType;
	public int getCacheType() {
		return mCacheType;
	}
	public void setCacheType(int mCacheType) {
		this.mCacheType = mCacheType;
	}
	private LruCache<String, Bitmap> mBitmaps;
	
	/**
	 * Any type other than 1, 2 or 4, such as 3, falls to the default branch and shares the
	 * anonymous cache. Sizes are in bytes: with a 256 MB heap limit, the head, image and anonymous
	 * caches each hold 8 MB and the circle head cache holds 16 MB.
	 */
	public synchronized static BitmapCache getInstance(final int type){
		switch (type) {
		case HEAD_CACHE:
			if (null == headCache) {
				int maxMemory = (int) Runtime.getRuntime().maxMemory();
				// Use 1/32th of the available memory for this memory cache.
				int cacheSize = maxMemory / 32;
				headCache = new BitmapCache(cacheSize,type);
			}
			return headCache;
		case IMAGE_CACHE:
			if (null == imageCache) {
				int maxMemory = (int) Runtime.getRuntime().maxMemory();
				// Use 1/32th of the available memory for this memory cache.
				int cacheSize = maxMemory / 32;
				imageCache = new BitmapCache(cacheSize,type);
			}
			return imageCache;
		case CIRCLE_HEAD_CACHE:
			if (null == circleHeadCache) {
				int maxMemory = (int) Runtime.getRuntime().maxMemory();
				// Use 1/16th of the available memory for this memory cache.
				int cacheSize = maxMemory / 16;
				circleHeadCache = new BitmapCache(cacheSize,type);
			}
			return circleHeadCache;
		default:
			if (null == anonymousCache) {
				int maxMemory = (int) Runtime.getRuntime().maxMemory();
				// Use 1/32th of the available memory for this memory cache.
				int cacheSize = maxMemory / 32;
				anonymousCache = new BitmapCache(cacheSize,type);
			}
			return anonymousCache;
		}
	}

	public synchronized static void clearCache() {
		if (headCache != null) {
			headCache.clear();
		}
		if (imageCache != null) {
			imageCache.clear();
		}
		if (anonymousCache != null) {
			anonymousCache.clear();
        }
        if (circleHeadCache != null) {
            circleHeadCache.clear();
        }
	}

	private BitmapCache(int memCacheSize,int cacheType) {
		// sizeOf returns bytes so the byte budget from getInstance applies; older SDKs lack
		// getByteCount, so row bytes times height gives the same figure.
		mBitmaps = new LruCache<String, Bitmap>(memCacheSize) {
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
		// The key includes the type, e.g. "BitmapCache4", so each cache registers under its own
		// name.
		WxMemoryManager.getInstance().addListener("BitmapCache"+cacheType, this);
		mCacheType = cacheType;
	}

	public synchronized void save(String name,Bitmap bitmap){
		// Empty names and null bitmaps are ignored; saving under an existing name replaces the old
		// bitmap.
		if (!TextUtils.isEmpty(name) && bitmap != null) {
			mBitmaps.put(name, bitmap);
		}
	}
	
	public synchronized Bitmap get(String name) {
		if (!TextUtils.isEmpty(name)) {
			return mBitmaps.get(name);
		}
		return null;
	}
	
	private synchronized void clear(){
		mBitmaps.evictAll();
	}
	
	private static volatile Bitmap defaultHead;
    private static volatile Bitmap offlineDefaultHead;
    private static volatile Object myLock = new Object();
	public static Bitmap getDefaultHead(boolean isOnline) {
        // Double-checked under myLock so concurrent callers decode the resource only once; the
        // volatile fields make the finished bitmaps visible to the unlocked first check.
        if(defaultHead==null || offlineDefaultHead==null){
            synchronized (myLock){
                if (null == defaultHead) {
                    Bitmap b = BitmapFactory.decodeResource(
                            YWChannel.getApplication().getResources(),
                            com.alibaba.mobileim.utility.ResourceLoader.getIdByName(
                                    YWChannel.getApplication(), "drawable",
                                    "aliwx_head_default"));
                    if (b != null) {
                        // Crops to a circle whose radius is half the width; the decoded source is
                        // recycled because only the circular copy is kept.
                        defaultHead = IMImageUtils.getCircleBitmap(b, b.getWidth() / 2);
                        b.recycle();
                    }
                }
                // The offline head is a grayscale copy of the online one, so it can only be built
                // once defaultHead exists; if decoding fails both stay null, null is returned and
                // the next call tries again.
                if (null==offlineDefaultHead && null!=defaultHead){
                    offlineDefaultHead = IMImageUtils.toGrayscale(defaultHead);
                }
            }
        }

        if(isOnline){
            return defaultHead;
        }else{
            return offlineDefaultHead;
        }
	}

	@Override
	public synchronized int onGetMemory() {
		// LruCache.size() sums the sizeOf values, so this is the number of bytes held, not the
		// bitmap count.
		if (mBitmaps != null) {
			return mBitmaps.size();
		} else {
			return 0;
		}
	}

	@Override
	public synchronized void onLowMemory() {
		if (mBitmaps != null) {
			mBitmaps.evictAll();
		}
	}

    public synchronized static void recycleCache() {
        clearCache();
        // Nulling after clearing makes the next getInstance build a new cache, which registers
        // again with WxMemoryManager.
        headCache = null;
        imageCache = null;
        anonymousCache = null;
        circleHeadCache = null;
    }
}
