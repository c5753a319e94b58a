/*
 * Shares one in-memory Bitmap cache keyed by string, every method delegating to an LruCache.
 */
package com.alibaba.tcms.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class IconCacheManager {
    private static final IconCacheManager instance = new IconCacheManager();
    /**
     * Capacity 40 at the default size of one per entry: at most 40 bitmaps, least recently used
     * dropped first.
     */
    private LruCache<String,Bitmap> caches = new LruCache<String,Bitmap>(40);

    private IconCacheManager(){

    }
    public static IconCacheManager getInstance(){
        return instance;
    }

    public void put(String key,Bitmap bitmap){
        caches.put(key,bitmap);
    }

    public void remove(String key){
        caches.remove(key);
    }

    public Bitmap get(String key){
        return caches.get(key);
    }

    public int size(){
        return caches.size();
    }

    public void evictAll(){
        caches.evictAll();
    }
}
