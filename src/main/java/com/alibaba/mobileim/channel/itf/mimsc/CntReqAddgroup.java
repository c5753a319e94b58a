/*
 * Packs and unpacks a request carrying a group name and a parent id with the PackData helpers: a
 * parameter count, then a tagged string and a tagged long.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class CntReqAddgroup extends PackData implements ItfPacker {
 public final static int CMD_ID = 0x0200000b;
 
 //小组名称
 private String groupName_;
 private long parentId_;



 //getter  
 public String getGroupName(){  
     return groupName_;  
 }  

 //setter  
 public void setGroupName(String groupName){  
     groupName_ = groupName;
 }

 //getter  
 public long getParentId(){  
     return parentId_;  
 }  

 //setter  
 public void setParentId(long parentId){  
     parentId_ = parentId;
 }  

 public int size() {
  // 15 fixed bytes plus the name's stringLen, padded to a multiple of 8; a name with stringLen 6
  // gives 21, which rounds up to 24.
  int size = 15 + stringLen(groupName_);
  if (size % 8 != 0) size += 8 - size % 8;
  return size;
 }

 private void packBody() {
  setOutCursor(0);
  // This is the parameter count of 2, not a type tag; the decoder reads it back as paramCount.
  packByte((byte) (0x2));
  packByte((byte) (0x40));
  packString(groupName_);
  packByte((byte) (0x7));
  packLong(parentId_);
 }

 @Override
 public byte[] packData()  {
  byte[] data = new byte[size()];
  resetOutBuff(data);
  packBody();
  return data;
 }

 private int unpackBody(byte data[])
 {
  byte paramCount;

  try {
   resetInBuff(data);
   paramCount = unpackByte();

   // Both fields are required; fewer than two parameters returns 3, and a wrong tag before either
   // field returns 5.
   if(paramCount<2)
   {
    return 3; 
   }

   if (unpackFieldType().baseType_ != 0x40)
   {
    return 5;
   }
   groupName_ = unpackString();

   if (unpackFieldType().baseType_ != 0x7)
   {
    return 5;
   }
   parentId_ = unpackLong();

  } catch (PackException e) {
   e.printStackTrace();
   return e.getErrcode();
  } catch (Exception e1) {
   e1.printStackTrace();
   return 7;
  }

  return 0;
 }

 @Override
 public int unpackData(byte data[]) {

  return unpackBody(data);
 }
}
