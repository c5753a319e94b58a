/*
 * Shows the conversation list of one IM kit in a FrameLayout built in code, the kit chosen by the
 * account type in the intent.
 */
package com.alibaba.mobileim.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWAccountType;
import com.alibaba.mobileim.YWIMKit;

/**
 * The conversation list screen of the kit of the account type the intent names.
 */
public class WxConversationActivity extends FragmentActivity {

    private static final String KEY_CONTAINER_ID = "containerId";

    private int mContainerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The same container id after recreation lets the restored fragment find its view.
        mContainerId = savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTAINER_ID)
                ? savedInstanceState.getInt(KEY_CONTAINER_ID) : View.generateViewId();
        container.setId(mContainerId);
        setContentView(container);
        // The kit lookup and fragment add run only on a fresh start; a recreated activity gets its
        // fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The extra's key is the simple class name of YWAccountType; with no extra the open
            // type is used.
            int type = getIntent().getIntExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
            YWIMKit kit = YWAPI.getIMKitInstance(YWAccountType.valueOf(type));
            // With no kit for that type there is nothing to show, so the activity closes without
            // adding a fragment.
            if (kit == null) {
                finish();
                return;
            }
            Fragment fragment = kit.getConversationFragment();
            getSupportFragmentManager().beginTransaction().add(mContainerId, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, mContainerId);
    }
}
