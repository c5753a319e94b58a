// Stand-in for the image-loading fork's Cache (not served by any registry): its Entry is volley's
// cache entry (com.android.volley:volley), so entries go straight into volley's caches.
package com.alibaba.android.volley;

public interface Cache {

    class Entry extends com.android.volley.Cache.Entry {
    }
}
