/*
 * Builds a single TextView in code, with no layout resource, and shows
 * YWChannel.getSDKVersionInfo's string as the whole screen.
 */
package com.alibaba.mobileim.appmonitor.floatview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.mobileim.YWChannel;

/**
 * Opened from the debug float ball: shows the SDK's build information.
 */
public class FloatViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        info.setText(YWChannel.getSDKVersionInfo());
        setContentView(info);
    }
}
