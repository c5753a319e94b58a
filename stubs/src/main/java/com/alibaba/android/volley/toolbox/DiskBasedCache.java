// Stand-in for the image-loading fork's DiskBasedCache (not served by any registry): one volley
// DiskBasedCache (com.android.volley:volley) per process, shared by every queue Volley makes.
package com.alibaba.android.volley.toolbox;

import android.content.Context;

import java.io.File;

public class DiskBasedCache extends com.android.volley.toolbox.DiskBasedCache {

    private static final String CACHE_DIR = "volley";

    private static DiskBasedCache sInstance;

    private DiskBasedCache(File rootDirectory) {
        super(rootDirectory);
    }

    /**
     * The shared cache, ready to use (its folder made and read); before any queue was made it
     * lives in the process's temporary (cache) folder.
     */
    public static synchronized DiskBasedCache getInstance() {
        if (sInstance == null) {
            sInstance = new DiskBasedCache(new File(System.getProperty("java.io.tmpdir"), CACHE_DIR));
            sInstance.initialize();
        }
        return sInstance;
    }

    static synchronized DiskBasedCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DiskBasedCache(new File(context.getCacheDir(), CACHE_DIR));
            sInstance.initialize();
        }
        return sInstance;
    }
}
