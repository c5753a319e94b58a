// Stand-in for the sign-in SDK (not served by any registry): a signed-in user's session.
package com.alibaba.sdk.android.session.model;

public interface Session {

    String getUserId();
}
