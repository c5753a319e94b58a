// Stand-in for the UT mini analytics SDK request signing (not served by any registry): holds the
// app key and secret it is given.
package com.ut.mini.core.sign;

public class UTBaseRequestAuthentication {

    private final String mAppKey;
    private final String mAppSecret;

    public UTBaseRequestAuthentication(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }
}
