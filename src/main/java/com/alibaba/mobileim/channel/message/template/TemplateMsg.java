/*
 * Holds the fields of a template message on top of MessageItem, exposing them read-only through
 * ITemplateMsg and writable through ITemplatePackerMsg for the code that fills it. Setters store
 * values as given with no checks, and the int fields stay 0 until set. writeToParcel and setParcel
 * form a pair that must stay in step, so the object crosses a Binder call with every field intact.
 */
package com.alibaba.mobileim.channel.message.template;

import android.os.Parcel;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * Template message carried as a MessageItem; its fields are filled by TemplateMsgPacker from the
 * JSON content.
 */
public class TemplateMsg extends MessageItem implements ITemplateMsg, ITemplatePackerMsg {

    private int tmpid;
    private String tmp;
    private String title;
    private String summary;
    private String icon;
    private String groupid;
    private int groupType;
    private String degreeText;
    private String degreeType;
    private int expiretime;
    private String action;
    /**
     * No setter exists for this field; setParcel is the only place that assigns it, so it stays
     * null unless the object was rebuilt from a Parcel that carried a value.
     */
    private String usertrackArgs;
    private String data;
    private String layout;

    /**
     * A public no-argument constructor must stay, since MessageItem.CREATOR creates this class by
     * name.
     */
    public TemplateMsg() {
    }

    /**
     * Passes the id to MessageItem; the template fields stay null or 0 until the setters or
     * setParcel fill them.
     */
    public TemplateMsg(long msgId) {
        super(msgId);
    }

    @Override
    public int getTmpid() {
        return tmpid;
    }

    @Override
    public void setTmpid(int tmpid) {
        this.tmpid = tmpid;
    }

    @Override
    public String getTmp() {
        return tmp;
    }

    @Override
    public void setTmp(String tmp) {
        this.tmp = tmp;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String getGroupid() {
        return groupid;
    }

    @Override
    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    @Override
    public int getGroupType() {
        return groupType;
    }

    @Override
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    @Override
    public String getDegreeText() {
        return degreeText;
    }

    @Override
    public void setDegreeText(String degreeText) {
        this.degreeText = degreeText;
    }

    @Override
    public String getDegreeType() {
        return degreeType;
    }

    @Override
    public void setDegreeType(String degreeType) {
        this.degreeType = degreeType;
    }

    @Override
    public int getExpiretime() {
        return expiretime;
    }

    @Override
    public void setExpiretime(int expiretime) {
        this.expiretime = expiretime;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String getUsertrackArgs() {
        return usertrackArgs;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Template fields are appended after the base fields; setParcel reads them back in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields must go first because setParcel calls super.setParcel before reading any
        // template field; swapping the order would make each side read the other's bytes.
        super.writeToParcel(dest, flags);
        // Ints are written as plain values, so an unset tmpid, groupType or expiretime arrives as
        // 0, while null strings arrive as null.
        dest.writeInt(tmpid);
        dest.writeString(tmp);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(icon);
        dest.writeString(groupid);
        dest.writeInt(groupType);
        dest.writeString(degreeText);
        dest.writeString(degreeType);
        dest.writeInt(expiretime);
        dest.writeString(action);
        dest.writeString(usertrackArgs);
        dest.writeString(data);
        dest.writeString(layout);
    }

    /**
     * Mirror of writeToParcel: after super.setParcel consumes the base part, the template fields
     * are read back in the same order and with the same types. A field added to one method must be
     * added at the same position in the other, or every later read lands on the wrong bytes, for
     * example a readInt taking part of a string.
     */
    @Override
    protected void setParcel(Parcel source) {
        super.setParcel(source);
        tmpid = source.readInt();
        tmp = source.readString();
        title = source.readString();
        summary = source.readString();
        icon = source.readString();
        groupid = source.readString();
        groupType = source.readInt();
        degreeText = source.readString();
        degreeType = source.readString();
        expiretime = source.readInt();
        action = source.readString();
        usertrackArgs = source.readString();
        data = source.readString();
        layout = source.readString();
    }
}
