// Stand-in for the method-hook engine (not served by any registry): no hooks can be placed in this
// JVM, so there is never anything to remove.
package com.teldevia.android.dexposed;

public class XposedBridge {

    public static void unhookAllMethods() {
    }
}
