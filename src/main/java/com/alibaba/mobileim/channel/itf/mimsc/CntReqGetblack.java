/*
 * Outgoing request with a timestamp, a count, a requested count and a version. Packing is native,
 * and unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class CntReqGetblack implements ItfPacker {
 public final static int CMD_ID = 0x02000008;
 
 private int timestamp_;
 private int count_;
 private int reqCount_;
 private int version_;

 public CntReqGetblack()
 {
  // Unset fields default to a request count of 100 and a version of 1; timestamp and count start
  // at 0 as Java defaults.
  reqCount_ = 100;
  version_ = 1;
 }

 //getter  
 public int getTimestamp(){  
     return timestamp_;  
 }  

 //setter  
 public void setTimestamp(int timestamp){  
     timestamp_ = timestamp;
 }

 //getter  
 public int getCount(){  
     return count_;  
 }  

 //setter  
 public void setCount(int count){  
     count_ = count;
 }

 //getter  
 public int getReqCount(){  
     return reqCount_;  
 }  

 //setter  
 public void setReqCount(int reqCount){  
     reqCount_ = reqCount;
 }

 //getter  
 public int getVersion(){  
     return version_;  
 }  

 //setter  
 public void setVersion(int version){  
     version_ = version;
 }
 @Override
 public native byte[] packData();

 @Override
 public int unpackData(byte marshallData[]) {
  return 0;
 }
}
