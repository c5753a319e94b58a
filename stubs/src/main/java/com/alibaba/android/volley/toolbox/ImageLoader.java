// Stand-in for the image-loading fork's ImageLoader (not served by any registry): volley's
// ImageLoader (com.android.volley:volley) loads, caches and batches the images.
package com.alibaba.android.volley.toolbox;

import com.alibaba.android.volley.RequestQueue;

public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    public interface ImageCache extends com.android.volley.toolbox.ImageLoader.ImageCache {
    }

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
