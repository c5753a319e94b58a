/*
 * Request holding a list of ChgContactInfo entries. Both directions are native, and the setter
 * stores the given list reference itself, null included, without copying it.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class CntReqChgContact implements ItfPacker {
 public final static int CMD_ID = 0x02000003;
 
 private ArrayList<ChgContactInfo> contactList_;

 //getter  
 public ArrayList<ChgContactInfo> getContactList(){  
     return contactList_;  
 }  

 //setter  
 public void setContactList(ArrayList<ChgContactInfo> contactList){  
     contactList_ = contactList;
 }
 @Override
 public native byte[] packData();
 public native int unpackData(byte marshallData[]);
}
