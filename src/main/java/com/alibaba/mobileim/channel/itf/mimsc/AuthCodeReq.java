/*
 * Holds a session id, an auth code and a mode byte for a request whose byte encoding and decoding
 * are both native methods, packData and unpackData.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class AuthCodeReq implements ItfPacker {
 
 private String sessionId_;
 private String authCode_;
 private byte mode_;

 public AuthCodeReq()
 {
  // Mode starts at 0 unless setMode is called before packing.
  mode_ = 0x00;
 }

 //getter  
 public String getSessionId(){  
     return sessionId_;  
 }  

 //setter  
 public void setSessionId(String sessionId){  
     sessionId_ = sessionId;
 }

 //getter  
 public String getAuthCode(){  
     return authCode_;  
 }  

 //setter  
 public void setAuthCode(String authCode){  
     authCode_ = authCode;
 }  

 //getter  
 public byte getMode(){  
     return mode_;  
 }  

 //setter  
 public void setMode(byte mode){  
     mode_ = mode;
 }
 @Override
 public native byte[] packData();
 public native int unpackData(byte marshallData[]);
}
