/*
 * A card-style message with a card id, text, head, audio and image addresses plus an audio
 * duration. The values are stored as plain fields and converted to and from bytes by the native
 * packData and unpackData.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class CardMsg implements ItfPacker {
 
 //可见好友id
 //此字段用户收件箱，表示一封邮件是哪个好友的
 private String cardId_;
 //文字内容
 private String message_;
 //头像地址
 private String headUrl_;
 //语音文件地址
 private String audioUrl_;
 //音频时长
 private int audioTime_;
 //图片地址
 private String imageUrl_;



 //getter  
 public String getCardId(){  
     return cardId_;  
 }  

 //setter  
 public void setCardId(String cardId){  
     cardId_ = cardId;
 }

 //getter  
 public String getMessage(){  
     return message_;  
 }  

 //setter  
 public void setMessage(String message){  
     message_ = message;
 }

 //getter  
 public String getHeadUrl(){  
     return headUrl_;  
 }  

 //setter  
 public void setHeadUrl(String headUrl){  
     headUrl_ = headUrl;
 }

 //getter  
 public String getAudioUrl(){  
     return audioUrl_;  
 }  

 //setter  
 public void setAudioUrl(String audioUrl){  
     audioUrl_ = audioUrl;
 }

 //getter  
 public int getAudioTime(){  
     return audioTime_;  
 }  

 //setter  
 public void setAudioTime(int audioTime){  
     audioTime_ = audioTime;
 }

 //getter  
 public String getImageUrl(){  
     return imageUrl_;  
 }  

 //setter  
 public void setImageUrl(String imageUrl){  
     imageUrl_ = imageUrl;
 }  

 /**
  * The setters store values unchecked, null included, so packData works on whatever values were
  * last set.
  */
 @Override
 public native byte[] packData();

 public native int unpackData(byte marshallData[]);
}
