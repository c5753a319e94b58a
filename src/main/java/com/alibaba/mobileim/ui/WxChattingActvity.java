/*
 * Hosts the chat in a FrameLayout built in code, keeping the container's id across recreation so
 * the fragment restored by the fragment manager lands in the same view.
 */
package com.alibaba.mobileim.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.mobileim.kit.chat.ChattingFragment;

/**
 * The chat screen: a ChattingFragment whose arguments are the extras of the intent YWUIAPI builds
 * (extraUserId or extraTribeId, extraAppKey, conversationType, the account type, ...).
 */
public class WxChattingActvity extends FragmentActivity {

    private int mContainerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // A restored id must be reused: the saved fragment is reattached by container id, and a
        // newly generated id would not match it.
        mContainerId = savedInstanceState != null && savedInstanceState.containsKey("containerId")
                ? savedInstanceState.getInt("containerId") : View.generateViewId();
        container.setId(mContainerId);
        setContentView(container);
        // Only a fresh start adds the fragment; on recreation the fragment manager restores it,
        // and adding another would show two.
        if (savedInstanceState == null) {
            Fragment fragment = new ChattingFragment();
            Bundle extras = getIntent().getExtras();
            // Without extras the fragment still gets an empty Bundle rather than null.
            fragment.setArguments(extras == null ? new Bundle() : extras);
            getSupportFragmentManager().beginTransaction().add(mContainerId, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("containerId", mContainerId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // results of requests the fragment started itself carry its index in the upper bits and
        // reach it through super; those the chat started on the activity are handed on here
        Fragment fragment = getSupportFragmentManager().findFragmentById(mContainerId);
        // For example, requestCode 1 shifts to 0 and is passed on, while 0x10001 shifts to 1 and
        // is left to super.
        if (fragment != null && (requestCode >> 16) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
