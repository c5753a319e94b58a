/*
 * A callback contract: the picture fragment hands back its result through onFragmentResult, as an
 * activity result would, and asks its host to remove it.
 */
package com.alibaba.mobileim.ui.common;

import android.content.Intent;

/**
 * An activity hosting a picture fragment: it takes the fragment's result and removes the fragment
 * when it is done.
 */
public interface FragmentListener {

    void onFragmentResult(int requestCode, int resultCode, Intent data);

    void removeImageFragment();
}
