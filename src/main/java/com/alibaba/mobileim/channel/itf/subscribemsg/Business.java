/*
 * A plain holder whose public fields the parsing code fills directly; numbers start at 0 and
 * strings at null.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

/**
 * Business header of a subscription message, filled from its "BIZ" JSON object.
 */
public class Business {
    public int mTmpId;
    public String mTitle;
    public String mSummary;
    public String mBizType;
    public String mIcon;
    public int mBizMode;
    public String mActionJson;
    public int mExpTime;
    public String mItemId;
    public String mBody;

    public Business() {
    }
}
