/*
 * Hosts one ImageViewerFragment in the content area, passing it the launching action and the
 * "data" extra, and turns the fragment's result into this Activity's result. When the fragment
 * asks to be removed, the Activity finishes.
 */
package com.alibaba.mobileim.kit.imageviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alibaba.mobileim.ui.common.FragmentListener;
import com.alibaba.mobileim.ui.imageviewer.ImageViewerFragment;

import java.util.ArrayList;

/**
 * Shows a picture before it is sent: an album picture (action_show_album, a Uri in "data") or a
 * photo just taken (action_show_photo, a path in "data"). Confirming returns the picture: the
 * image extras of ImageViewerFragment, and its path in "result_list" for multi-picture senders.
 */
public class ShowImageActivity extends FragmentActivity implements FragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding a second one is skipped.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        Bundle args = new Bundle();
        args.putString(ImageViewerFragment.ACTION, intent.getAction());
        // Album launches carry a Uri parcelable; every other action reads "data" as a path string.
        if (ImageViewerFragment.ACTION_SHOW_ALBUM.equals(intent.getAction())) {
            args.putParcelable(ImageViewerFragment.EXTRA_DATA, (Uri) intent.getParcelableExtra("data"));
        } else {
            args.putString(ImageViewerFragment.EXTRA_DATA, intent.getStringExtra("data"));
        }
        ImageViewerFragment fragment = ImageViewerFragment.newInstance();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only a result that has the picture path is extended: that path becomes a one-entry
        // "result_list" with compression requested.
        if (data != null && data.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_ORI) != null) {
            ArrayList<String> pics = new ArrayList<String>();
            pics.add(data.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_ORI));
            data.putStringArrayListExtra("result_list", pics);
            data.putExtra("need_compress", true);
        }
        // A null result is reported as a cancel whatever resultCode says; setResult only records
        // it, and the Activity closes when removeImageFragment is called.
        setResult(data == null ? RESULT_CANCELED : resultCode, data);
    }

    @Override
    public void removeImageFragment() {
        finish();
    }
}
