/*
 * Encodes and decodes a request naming a site, an app id and requested data, plus a need-response
 * flag and a try count, using the PackData cursor helpers. packData sizes a buffer, points the
 * output cursor at it and writes a parameter count followed by a type tag before each value.
 * unpackData reads the same layout back and returns 0 on success or a nonzero error code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class CascReqSiteApp extends PackData implements ItfPacker {
 public final static int CMD_ID = 0x12000601;
 
 //申请者所属站点
 private String site_;
 //申请者的appid
 private String appid_;
 //要求对方返回的数据
 private String reqData_;
 //是否需要返回，默认1为需要返回，0为不需要返回
 private byte needRsp_;
 //尝试次数，默认为2次
 private byte tryTimes_;

 /**
  * Defaults are a wanted response (1) and two tries; decoding keeps them when the peer sends only
  * the three strings.
  */
 public CascReqSiteApp()
 {
  needRsp_ = 0x01;
  tryTimes_ = 0x02;
 }

 //getter  
 public String getSite(){  
     return site_;  
 }  

 //setter  
 public void setSite(String site){  
     site_ = site;
 }

 //getter  
 public String getAppid(){  
     return appid_;  
 }  

 //setter  
 public void setAppid(String appid){  
     appid_ = appid;
 }

 //getter  
 public String getReqData(){  
     return reqData_;  
 }  

 //setter  
 public void setReqData(String reqData){  
     reqData_ = reqData;
 }

 //getter  
 public byte getNeedRsp(){  
     return needRsp_;  
 }  

 //setter  
 public void setNeedRsp(byte needRsp){  
     needRsp_ = needRsp;
 }

 //getter  
 public byte getTryTimes(){  
     return tryTimes_;  
 }  

 //setter  
 public void setTryTimes(byte tryTimes){  
     tryTimes_ = tryTimes;
 }  

 public int size() {
  // 20 fixed bytes plus each string's stringLen, rounded up to a multiple of 8; for example
  // 20+5+3+0 = 28 becomes 32.
  int size = 20 + stringLen(site_) + stringLen(appid_) + stringLen(reqData_);
  if (size % 8 != 0) size += 8 - size % 8;
  return size;
 }

 private void packBody() {
  setOutCursor(0);
  // The encoder always declares all five fields, although the decoder accepts as few as three.
  packByte((byte) 5);//parameter count
  packByte((byte) (0x40));
  packString(site_);
  packByte((byte) (0x40));
  packString(appid_);
  packByte((byte) (0x40));
  packString(reqData_);
  packByte((byte) (0x2));
  packByte(needRsp_);
  packByte((byte) (0x2));
  packByte(tryTimes_);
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

   // Only the three strings are mandatory; a count below three returns 3 before anything else is
   // read.
   if(paramCount<3)
   {
    return 3; 
   }

   if (unpackFieldType().baseType_ != 0x40)
   {
    return 5;
   }
   site_ = unpackString();

   if (unpackFieldType().baseType_ != 0x40)
   {
    return 5;
   }
   appid_ = unpackString();

   if (unpackFieldType().baseType_ != 0x40)
   {
    return 5;
   }
   reqData_ = unpackString();

   // A short count, or a PackException while reading the two trailing bytes, still counts as
   // success and keeps the defaults for whatever was not read.
   try {
    if(paramCount<4){
     return 0;
    }
    if (unpackFieldType().baseType_ != 0x2)
    {
     return 5;
    }
    needRsp_ = unpackByte();

    if(paramCount<5){
     return 0;
    }
    if (unpackFieldType().baseType_ != 0x2)
    {
     return 5;
    }
    tryTimes_ = unpackByte();
   } catch (PackException e2) {
    return 0;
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
