/*
 * Launches system activities for a photo or an album picture, and routes startActivityForResult
 * through the fragment when one is given, else through the activity. The request code passed in
 * comes back with the result. hasIntentHandler lets callers first check that some installed app
 * can answer an intent.
 */
package com.alibaba.mobileim.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * Starts the system's camera and picture picker for the chat; the result comes back to the
 * fragment when there is one, else to the activity.
 */
public class IMMediaTools {

    public static boolean hasIntentHandler(Activity activity, Intent intent) {
        // queryIntentActivities lists the activities that can take the intent; an empty list means
        // starting it would find no handler.
        return activity != null && intent != null
                && !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Takes a photo into file. */
    public static void startCameraActivity(Activity activity, Fragment fragment, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full picture into this file instead of returning
        // it in the result intent, so the caller reads the file afterwards.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startForResult(activity, fragment, intent, requestCode);
    }

    /** Picks a picture of the album. */
    public static void startAlbumActivity(Activity activity, Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startForResult(activity, fragment, intent, requestCode);
    }

    /**
     * The fragment is preferred so that its own onActivityResult receives the result; with both
     * null nothing is started and no result ever arrives.
     */
    private static void startForResult(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
