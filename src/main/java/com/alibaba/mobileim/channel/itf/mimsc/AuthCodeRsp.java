/*
 * Carries a session id and an auth code as a response object; packing and unpacking are both
 * native methods, and the Java side only stores the two values through its getters and setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class AuthCodeRsp implements ItfPacker {
 
 private String sessionId_;
 private String authCode_;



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

 @Override
 public native byte[] packData();

 public native int unpackData(byte marshallData[]);
}
