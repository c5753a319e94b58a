/*
 * Public mutable fields filled from a reply; fileMd5 and patchVersion describe the patch found at
 * url.
 */
package com.teldevia.updatecenter.hotpatch;

/**
 * Patch query reply: retcode 0 keep the local patch, 1 a new patch at url, 2 drop the patch.
 */
public class HotPatchInfo {

    public int retcode;

    public String url;

    public String fileMd5;

    public int patchVersion;
}
