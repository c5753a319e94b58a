/*
 * Describes one contact change: a mask, a contact id, a nickname, an importance string and a group
 * id. Instances are collected in CntReqChgContact's list, and each one is serialized by the native
 * packData and unpackData.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ChgContactInfo implements ItfPacker {
 
 private long mask_;
 private String contactId_;
 private String nickName_;
 private String importance_;
 private long groupId_;

 /**
  * Leaves every field at its Java default: zero for the two longs and null for the three strings.
  */
 public ChgContactInfo()
 {
 }

 //getter  
 public long getMask(){  
     return mask_;  
 }  

 //setter  
 public void setMask(long mask){  
     mask_ = mask;
 }

 //getter  
 public String getContactId(){  
     return contactId_;  
 }  

 //setter  
 public void setContactId(String contactId){  
     contactId_ = contactId;
 }

 //getter  
 public String getNickName(){  
     return nickName_;  
 }  

 //setter  
 public void setNickName(String nickName){  
     nickName_ = nickName;
 }

 //getter  
 public String getImportance(){  
     return importance_;  
 }  

 //setter  
 public void setImportance(String importance){  
     importance_ = importance;
 }

 //getter  
 public long getGroupId(){  
     return groupId_;  
 }  

 //setter  
 public void setGroupId(long groupId){  
     groupId_ = groupId;
 }
 @Override
 public native byte[] packData();
 public native int unpackData(byte marshallData[]);
}
