/*
 * Outgoing request with a black id, an int flag and a message. packData is native, and unpackData
 * reads nothing and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class CntReqDelblack implements ItfPacker {
 public final static int CMD_ID = 0x0200000a;
 
 private String blackId_;
 private int flag_;
 private String msg_;

 public CntReqDelblack()
 {
  // A flag of 0 and an empty, non-null message are the defaults sent if no setter runs.
  flag_ = 0;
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
 public int getFlag(){  
     return flag_;  
 }  

 //setter  
 public void setFlag(int flag){  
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
