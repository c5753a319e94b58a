/*
 * Gates the hot-patch engine on the runtime by reading the java.vm.version property. A version
 * starting with "1.", such as "1.6.0", is accepted; ART reports "2.x" and is refused, as is a
 * missing property.
 */
package com.teldevia.hotpatch.util;

import android.content.Context;

/**
 * Device checks of the hot-patch engine.
 */
public class HotPatchUtils {

    /**
     * The engine hooks methods of the Dalvik VM, so only a Dalvik runtime (VM version 1.x) is
     * supported.
     */
    public static boolean isDeviceSupport(Context context) {
        String vmVersion = System.getProperty("java.vm.version");
        return vmVersion != null && vmVersion.startsWith("1.");
    }
}
