/*
 * An eagerly created singleton holds a synchronized set of contents. isUploading answers false for
 * null and otherwise checks membership, so calls from several threads share one set.
 */
package com.alibaba.mobileim.channel.wantu;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the contents of files whose upload is in progress.
 */
public class WantuManager {

    private static WantuManager sInstance = new WantuManager();

    private final Set<String> mUploading = Collections.synchronizedSet(new HashSet<String>());

    private WantuManager() {
    }

    public static WantuManager getInstance() {
        return sInstance;
    }

    public boolean isUploading(String content) {
        return content != null && mUploading.contains(content);
    }
}
