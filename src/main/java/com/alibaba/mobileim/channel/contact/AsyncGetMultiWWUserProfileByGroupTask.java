/*
 * Fetches profiles for a list of user ids in batches of 20 and merges them into one map. run()
 * reads the ids through a weak reference and builds a comma-joined "uids" parameter for each page.
 * It posts each page through HttpChannel.syncPostRequest, wrapped in an HttpPostWebTokenCallback
 * whose inner callback either adds the parsed contacts to the shared contactsMap or sets isFail.
 * When the loop ends, the listener gets onSuccess with the merged map unless a page reported an
 * error; otherwise it gets onError(6, "").
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.http.HttpPostWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpTokenManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncGetMultiWWUserProfileByGroupTask implements Runnable {

    private IWxCallback mListener;
    /**
     * Only weakly held, so the list can be collected before run() executes; run() then reports
     * onError(6, "") instead of fetching.
     */
    private WeakReference<List<String>> mUsersReference;
    private EgoAccount mEgoAccount;

    /**
     * Set by any page's onError; once set, run() sends onError instead of the merged map. It is
     * volatile so a write made from the callback's thread is seen here.
     */
    private volatile boolean isFail = false;

    private static final int PAGE_COUNT = 20;

    public AsyncGetMultiWWUserProfileByGroupTask(EgoAccount account, List<String> users, IWxCallback listener) {
        mUsersReference = new WeakReference<List<String>>(users);
        mListener = listener;
        mEgoAccount = account;
    }

    @Override
    public void run() {
        if (mUsersReference != null) {
            List<String> users = mUsersReference.get();
            if (users == null || users.size() == 0) {
                if(mListener != null)mListener.onError(6, "");
                return;
            }

            int userCount = users.size();
            //如果小于PAGE_COUNT,则不分组
            int i = 0;
            // Page index: the inner loop stops at (count + 1) * PAGE_COUNT. For example, 45 ids
            // are sent as indices 0-19, 20-39 and 40-44.
            int count = 0;
            final Map<String, IProfileContact> contactsMap = new HashMap<String, IProfileContact>();
            while (i < userCount) {
                StringBuilder uidSb = new StringBuilder();

                // i is not reset between pages, so each page continues where the previous one
                // stopped; every id is followed by a comma, giving "a,b,".
                for (; i < userCount && i < (count + 1) * PAGE_COUNT; i++) {
                    uidSb.append(users.get(i)).append(",");
                }

                String uids = uidSb.toString();
                if (uids.length() > 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uids", uids);
                    params.put("userId", mEgoAccount.getEgoId());
                    // The web token is read again for every page rather than once per run.
                    params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(mEgoAccount));
                    String url = HttpChannel.getWxapiDomain() + "api/profile/getUserList.json?";
                    HttpPostWebTokenCallback cb = new HttpPostWebTokenCallback(mEgoAccount, url, params, new IWxCallback() {

                        @Override
                        public void onSuccess(Object... result) {
                            ContactListPacker mPacker = new ContactListPacker();
                            String resultStr = (String) result[0];
                            // A page whose JSON fails to parse adds nothing but does not set
                            // isFail, so its ids are simply missing from the result.
                            if (mPacker.unpackData(resultStr) == 0) {
                                Map<String, IProfileContact> contacts = mPacker.getContacts();
                                // Pages share one map, so an id returned by two pages keeps the
                                // later page's contact.
                                contactsMap.putAll(contacts);
                            }
                        }

                        @Override
                        public void onError(int code, String info) {
                            isFail = true;
                        }

                        @Override
                        public void onProgress(int progress) {
                        }

                    });
                    HttpChannel.getInstance().syncPostRequest(url, params, null, cb);

                }
                count++;

            }

            if(!isFail && mListener != null){
                mListener.onSuccess(contactsMap);
                return;
            }
        }

        // Reached when the weak reference itself is null or a page failed; with a null listener
        // nothing is reported at all.
        if(mListener != null)mListener.onError(6, "");
    }
}
