/*
 * A callback contract the host activity implements. The caller picks the overload by what it has,
 * a uri or a path, and matches the returned result to its call by requestCode.
 */
package com.alibaba.mobileim.ui.imageviewer;

import android.net.Uri;

/**
 * An activity that shows a picture before it is sent, in the picture viewer fragment: the action
 * is "action_show_album" (a picture of the album, by uri) or "action_show_photo" (a photo just
 * taken, by path); the result comes back with requestCode.
 */
public interface ImageViewerListener {

    void showImageViewerFragment(int requestCode, String action, Uri uri);

    void showImageViewerFragment(int requestCode, String action, String path);
}
