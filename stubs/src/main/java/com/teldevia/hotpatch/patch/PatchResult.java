// Stand-in for the hot-patch engine (not served by any registry): the outcome of loading a patch.
package com.teldevia.hotpatch.patch;

public class PatchResult {

    private final boolean mSuccess;
    private final String mErrorInfo;
    private final Throwable mThrowable;

    public PatchResult(boolean success, String errorInfo, Throwable throwable) {
        mSuccess = success;
        mErrorInfo = errorInfo;
        mThrowable = throwable;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }

    public Throwable getThrowbale() {
        return mThrowable;
    }
}
