/*
 * Encodes and decodes a reply holding a result byte followed by the site, the app id, the original
 * request data and the returned data. packData writes a count of 5 and a type tag before each
 * value into a buffer sized by size(). unpackBody requires all five parameters and checks every
 * tag, returning 0 on success.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class CascRspSiteApp extends PackData implements ItfPacker {
 public final static int CMD_ID = 0x12010601;
 
 //处理结果，0为成功，非0为错误代码
 private byte retcode_;
 //申请者所属站点
 private String site_;
 //申请者的appid
 private String appid_;
 //要求对方返回的数据
 private String reqData_;
 //回应时对方返回的数据
 private String rspData_;



 //getter  
 public byte getRetcode(){  
     return retcode_;  
 }  

 //setter  
 public void setRetcode(byte retcode){  
     retcode_ = retcode;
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
 public String getRspData(){  
     return rspData_;  
 }  

 //setter  
 public void setRspData(String rspData){  
     rspData_ = rspData;
 }  

 public int size() {
  // 23 fixed bytes plus the four stringLen values, padded up to a multiple of 8; for example
  // 23+4+6+0+0 = 33 rounds up to 40.
  int size = 23 + stringLen(site_) + stringLen(appid_) + stringLen(reqData_) + stringLen(rspData_);
  if (size % 8 != 0) size += 8 - size % 8;
  return size;
 }

 private void packBody() {
  setOutCursor(0);
  packByte((byte) 5);//parameter count
  packByte((byte) (0x2));
  packByte(retcode_);
  packByte((byte) (0x40));
  packString(site_);
  packByte((byte) (0x40));
  packString(appid_);
  packByte((byte) (0x40));
  packString(reqData_);
  packByte((byte) (0x40));
  packString(rspData_);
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

   // Unlike the request, every field is mandatory here; a count below 5 returns 3 before anything
   // is read.
   if(paramCount<5)
   {
    return 3; 
   }

   // Each value must follow its expected tag, 0x2 for the byte and 0x40 for strings; a mismatch
   // returns 5 and leaves the later fields as they were.
   if (unpackFieldType().baseType_ != 0x2)
   {
    return 5;
   }
   retcode_ = unpackByte();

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

   if (unpackFieldType().baseType_ != 0x40)
   {
    return 5;
   }
   rspData_ = unpackString();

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
