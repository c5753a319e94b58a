/*
 * Plain holder for one contact: id, nickname, a phone MD5 string, an importance value kept as text
 * and a numeric group id. It has no packing code and no checks, so each field keeps exactly what
 * was set and the strings start as null.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

public class ContactInfo 
{
    /**
     * 联系人ID
     */
    private String mContactId;
    /**
     * 昵称
     */
    private String mNickName;
    /**
     * 手机号码的MD5值
     */
    private String mMd5Phone;
    /**
     * 好友重要性
     */
    private String mImportance;
    /**
     * 联系人所在分组ID
     */
    private long mGroupId;
	public String getContactId() {
		return mContactId;
	}
	public void setContactId(String mContactId) {
		this.mContactId = mContactId;
	}
	public String getNickName() {
		return mNickName;
	}
	public void setNickName(String mNickName) {
		this.mNickName = mNickName;
	}
	public String getMd5Phone() {
		return mMd5Phone;
	}
	public void setMd5Phone(String mMd5Phone) {
		this.mMd5Phone = mMd5Phone;
	}
	public String getImportance() {
		return mImportance;
	}
	public void setImportance(String mImportance) {
		this.mImportance = mImportance;
	}
	public long getGroupId() {
		return mGroupId;
	}
	public void setGroupId(long mGroupId) {
		this.mGroupId = mGroupId;
	}
    
}
