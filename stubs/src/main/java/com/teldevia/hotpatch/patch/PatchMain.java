// Stand-in for the hot-patch engine (not served by any registry): there is no hook engine in this
// JVM, so every load fails and says so.
package com.teldevia.hotpatch.patch;

import android.content.Context;

import java.util.HashMap;

public class PatchMain {

    public static PatchResult load(Context context, String patchFile, HashMap<String, Object> contentMap) {
        String error = "no hook engine is available in this JVM, patch not loaded: " + patchFile;
        return new PatchResult(false, error, new UnsupportedOperationException(error));
    }
}
