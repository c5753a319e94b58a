/*
 * Packs and unpacks a request holding a list of UserChggroup entries as a single list parameter.
 * Each entry writes itself into this object's output buffer and reads itself from its input
 * buffer, so the entries share the cursor state this class sets up.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;
import java.util.List;

public class CntReqChggroup extends PackData implements ItfPacker {
 public final static int CMD_ID = 0x0200000c;
 
 private List<UserChggroup> groupInfo_;



 //getter  
 public List<UserChggroup> getGroupInfo(){  
     return groupInfo_;  
 }  

 //setter  
 public void setGroupInfo(List<UserChggroup> groupInfo){  
     groupInfo_ = groupInfo;
 }  

 public int size() {
  // The 7 fixed bytes match the count byte, the two tag bytes and the list length; each entry adds
  // its own size(), and the total is then padded to a multiple of 8.
  int size = 7;
  if(groupInfo_ != null) {
   for(int i = 0; i < groupInfo_.size(); i++){
    size += groupInfo_.get(i).size();
   }
  }
  if (size % 8 != 0) size += 8 - size % 8;
  return size;
 }

 private void packBody() {
  setOutCursor(0);
  packByte((byte) (0x1));
  packByte((byte) (0x50));  //0101 0000
  packByte((byte) (0x9));
  // A null list is packed as an empty one, so decoding yields an empty list rather than null.
  if(groupInfo_ == null) {
   packInt(0);
  } else {
   packInt(groupInfo_.size());
   for(int i = 0; i < groupInfo_.size(); i++){
    groupInfo_.get(i).packData(this);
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
   // A length above 10485760 throws, and the catch below turns that exception into its error code;
   // a negative length makes the ArrayList constructor throw, which ends in 7.
   if (length > 10485760)
   {
     throw new PackException(3,"PACK_LENGTH_ERROR"); 
   }
   groupInfo_ = new ArrayList<UserChggroup>(length);
   for (int i = 0; i < length; i++)
   {
    UserChggroup chggroup = new UserChggroup();
    chggroup.unpackData(this);
    groupInfo_.add(chggroup);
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
