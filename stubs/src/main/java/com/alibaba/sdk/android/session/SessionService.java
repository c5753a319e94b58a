// Stand-in for the sign-in SDK (not served by any registry): the session service the app hands in.
package com.alibaba.sdk.android.session;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.model.Session;

public interface SessionService {

    Result<Session> getSession();

    Result<String> getSId();

    void refreshSId();
}
