/*
 * Packs and unpacks a request holding a list of long group ids as one list parameter. The layout
 * is a count byte of 1, a list tag, an element tag, the list length and then each id.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;
import java.util.List;

public class CntReqDelgroup extends PackData implements ItfPacker {
 public final static int CMD_ID = 0x0200000d;

 private List<Long> groupId_;

 //getter  
 public List<Long> getGroupId() {  
  return groupId_;  
 }  

 //setter  
 public void setGroupId(List<Long> groupId) {  
  groupId_ = groupId;  
 }  

 public int size() {
  // 7 fixed bytes plus 8 per id, padded to a multiple of 8; three ids give 7+24 = 31, which rounds
  // up to 32.
  int size = 7;
  if(groupId_ != null) {
   size += groupId_.size() * 8;
  }
  if (size % 8 != 0) size += 8 - size % 8;
  return size;
 }

 private void packBody() {
  setOutCursor(0);
  packByte((byte) (0x1));
  packByte((byte) (0x50));  //0101 0000
  packByte((byte) (0x7));
  // A null list is written as length 0, so the decoder yields an empty list rather than null.
  if(groupId_ == null) {
   packInt(0);
  } else {
   packInt(groupId_.size());
   for(int i = 0; i < groupId_.size(); i++){
    packLong(groupId_.get(i));
   }
  }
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

   if(paramCount<1)
   {
    return 3; 
   }

   if (unpackFieldType().baseType_ != 0x50)
   {
    return 5;
   }
   int length = unpackInt();
   // A length above 10485760 throws and comes back as that exception's error code; a negative
   // length fails in the ArrayList constructor and returns 7.
   if (length > 10485760)
   {
    throw new PackException(3,"PACK_LENGTH_ERROR"); 
   }
   groupId_ = new ArrayList<Long>(length);
   for (int i = 0; i < length; i++)
   {
    groupId_.add(unpackLong());
   }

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
