// Stand-in for the hot-patch engine (not served by any registry): the type of a patch's callbacks.
package com.teldevia.hotpatch.patch;

public interface PatchCallback {
}
