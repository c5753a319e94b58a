/*
 * Response with a result code, a black id and a timestamp, which only the native unpackData fills.
 * packData produces no bytes here.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class CntRspAddblack implements ItfPacker {
 public final static int CMD_ID = 0x02010009;
 
 private int retcode_;
 private String blackId_;
 private int timestamp_;

 //getter  
 public int getRetcode(){  
     return retcode_;  
 }  

 //setter  
 public void setRetcode(int retcode){  
     retcode_ = retcode;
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
 public int getTimestamp(){  
     return timestamp_;  
 }  

 //setter  
 public void setTimestamp(int timestamp){  
     timestamp_ = timestamp;
 }
 @Override
 public byte[] packData()
 {
  // Returns null rather than an empty array, so a caller that packs this object gets no bytes
  // back.
  return null;
 }

 public native int unpackData(byte marshallData[]);
}
