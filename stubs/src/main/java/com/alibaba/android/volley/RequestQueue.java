// Stand-in for the image-loading fork's RequestQueue (not served by any registry): volley's
// request queue (com.android.volley:volley) does the work.
package com.alibaba.android.volley;

public class RequestQueue extends com.android.volley.RequestQueue {

    public RequestQueue(com.android.volley.Cache cache, com.android.volley.Network network) {
        super(cache, network);
    }
}
