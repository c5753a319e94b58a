/*
 * Plain holder with public mutable fields and no logic; strings start null and ints 0 until the
 * parsing code assigns them.
 */
package com.alibaba.mobileim.channel.message.template;

/**
 * Header of a template message, filled from its "header" JSON object.
 */
public class Business {
    public String mTitle;
    public String mSummary;
    public String mIcon;
    public String mGroupid;
    public int mGroupType;
    public String mDegreeText;
    public String mDegreeType;
    public int mDegradeDefaultType;
    public int mExpTime;
    public String mActionJson;

    public Business() {
    }
}
