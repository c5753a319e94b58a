/*
 * Holds a snapshot of the registered PatchCallback objects, taken once at construction, plus a
 * context and a key-value map that callers fill in afterwards.
 */
package com.teldevia.hotpatch.patch;

import android.content.Context;

import java.util.HashMap;

public class PatchParam {

    protected final Object[] callbacks;

    public PatchParam(ReadWriteSet<PatchCallback> callbacksSet) {
        this.callbacks = callbacksSet.getSnapshot();
    }

    public Context context;

    public HashMap<String, Object> contentMap;
}
