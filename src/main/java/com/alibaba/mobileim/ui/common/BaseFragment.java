package com.alibaba.mobileim.ui.common;

import android.support.v4.app.Fragment;

/**
 * A screen fragment of the kit that its activity tells when it is shown and when back is pressed.
 */
public abstract class BaseFragment extends Fragment {

    /** The fragment has come to the front. */
    public abstract void onShow();

    /** Back was pressed while the fragment shows; true when the fragment dealt with it. */
    public abstract boolean onBackPressed();
}
