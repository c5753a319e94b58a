/*
 * Outgoing request carrying a black id, a flag byte and a message. Packing is native, and
 * unpackData reads nothing and always returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class CntReqAddblack implements ItfPacker {
 public final static int CMD_ID = 0x02000009;
 
 private String blackId_;
 private byte flag_;
 private String msg_;

 public CntReqAddblack()
 {
  // A flag of 0 and an empty, non-null message are sent unless the setters are called first.
  flag_ = 0x00;
  msg_ = "";
 }

 //getter  
 public String getBlackId(){  
     return blackId_;  
 }  

 //setter  
 public void setBlackId(String blackId){  
     blackId_ = blackId;
 }

 //getter  
 public byte getFlag(){  
     return flag_;  
 }  

 //setter  
 public void setFlag(byte flag){  
     flag_ = flag;
 }

 //getter  
 public String getMsg(){  
     return msg_;  
 }  

 //setter  
 public void setMsg(String msg){  
     msg_ = msg;
 }
 @Override
 public native byte[] packData();

 @Override
 public int unpackData(byte marshallData[]) {
  return 0;
 }
}
