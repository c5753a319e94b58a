/*
 * A plain holder for a template message's fields, on top of the shared message columns. Both
 * constructors only run the Message constructors, so every template field starts at null or 0
 * until its setter is called. Readers such as the template view managers must treat title,
 * summary, icon and tmp as possibly empty. Setters store values as given, with no checks or
 * conversion.
 */
package com.alibaba.mobileim.lib.model.message;

import android.database.Cursor;

import com.alibaba.mobileim.channel.message.template.ITemplateMsg;
import com.alibaba.mobileim.channel.message.template.ITemplatePackerMsg;

/**
 * Template message (sub type 65). Only the base columns are stored; the template fields are
 * filled by TemplateMsgPacker from the blob or the content.
 */
public class TemplateMessage extends Message implements ITemplateMsg, ITemplatePackerMsg {

    /**
     * Fixes the serialization version of this class, so it does not change when members are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The web manager treats 20001 as a url in mTmp and every other id as html.
     */
    private int mTmpid;
    /**
     * The template body: a url or html for web templates, read by the web manager.
     */
    private String mTmp;
    private String mTitle;
    private String mSummary;
    /**
     * The icon url, fetched and cached by the picture-and-text manager when it is not empty.
     */
    private String mIcon;
    private String mGroupid;
    private int mGroupType;
    /**
     * Shown in place of the summary when both title and summary are empty.
     */
    private String mDegreeText;
    private String mDegreeType;
    private int mExpiretime;
    private String mAction;
    private String mUsertrackArgs;
    private String mData;
    private String mLayout;

    public TemplateMessage() {
        super();
    }

    public TemplateMessage(Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getTmpid() {
        return mTmpid;
    }

    @Override
    public void setTmpid(int tmpid) {
        mTmpid = tmpid;
    }

    @Override
    public String getTmp() {
        return mTmp;
    }

    @Override
    public void setTmp(String tmp) {
        mTmp = tmp;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getSummary() {
        return mSummary;
    }

    @Override
    public void setSummary(String summary) {
        mSummary = summary;
    }

    @Override
    public String getIcon() {
        return mIcon;
    }

    @Override
    public void setIcon(String icon) {
        mIcon = icon;
    }

    @Override
    public String getGroupid() {
        return mGroupid;
    }

    @Override
    public void setGroupid(String groupid) {
        mGroupid = groupid;
    }

    @Override
    public int getGroupType() {
        return mGroupType;
    }

    @Override
    public void setGroupType(int groupType) {
        mGroupType = groupType;
    }

    @Override
    public String getDegreeText() {
        return mDegreeText;
    }

    @Override
    public void setDegreeText(String degreeText) {
        mDegreeText = degreeText;
    }

    @Override
    public String getDegreeType() {
        return mDegreeType;
    }

    @Override
    public void setDegreeType(String degreeType) {
        mDegreeType = degreeType;
    }

    @Override
    public int getExpiretime() {
        return mExpiretime;
    }

    @Override
    public void setExpiretime(int expiretime) {
        mExpiretime = expiretime;
    }

    @Override
    public String getAction() {
        return mAction;
    }

    @Override
    public void setAction(String action) {
        mAction = action;
    }

    @Override
    public String getUsertrackArgs() {
        return mUsertrackArgs;
    }

    public void setUsertrackArgs(String usertrackArgs) {
        mUsertrackArgs = usertrackArgs;
    }

    @Override
    public String getData() {
        return mData;
    }

    @Override
    public void setData(String data) {
        mData = data;
    }

    @Override
    public String getLayout() {
        return mLayout;
    }

    @Override
    public void setLayout(String layout) {
        mLayout = layout;
    }
}
