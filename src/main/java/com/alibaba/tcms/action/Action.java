/*
 * Generic over the parsed input type, so each command defines its own input; setContext() hands
 * the command an Android Context.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.ResultReceiver;

/**
 * A command of the push service: parser() turns the command's query text into the input of
 * process(), which sends its reply to the ResultReceiver.
 */
public interface Action<T> {

    boolean checkLogin();

    T parser(String str);

    void process(T input, ResultReceiver resultReceiver);

    void setContext(Context ctx);
}
