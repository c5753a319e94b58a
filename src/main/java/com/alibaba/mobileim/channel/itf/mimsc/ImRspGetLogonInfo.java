/*
 * Encodes and decodes a response holding a byte return code and a list of LogonSessionInfo
 * entries. Each entry packs and unpacks itself against this object, so entries go into and come
 * out of the same buffer and cursor as the enclosing fields, in list order. size adds each entry's
 * own size before packData allocates the buffer, so the buffer holds the whole list.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;

/**
 * 获取登陆终端列表应答中心实体
 */
public class ImRspGetLogonInfo extends PackData implements ItfPacker{

  public static final int CMD_ID = 0x4010001;
  private byte retcode_;
  private ArrayList<LogonSessionInfo> sessionList_;

  public byte getRetcode() {
    return retcode_;
  }

  public void setRetcode(byte retcode_) {
    this.retcode_ = retcode_;
  }

  public ArrayList<LogonSessionInfo> getSessionList() {
    return sessionList_;
  }

  public void setSessionList(ArrayList<LogonSessionInfo> sessionList_) {
    this.sessionList_ = sessionList_;
  }

  /**
   * 9 fixed bytes plus each entry's size, rounded up to a multiple of 8. With a null or empty
   * list, 9 pads to 16.
   */
  private int size()
  {
      int iLen = 9;
      
      if(sessionList_ != null) {
          for (int i=0;i<sessionList_.size();i++) {
              iLen += sessionList_.get(i).size();
          }
      }
      
      if (iLen%8 != 0) {
          iLen += 8 - iLen%8;
      }
      return iLen;
  }
  
  private void packBody()
  {
      setOutCursor(0);
      packByte((byte)0x2);
      packByte((byte)0x2);
      packByte(retcode_);
      packByte((byte)0x50);
      packByte((byte)0x9);
      // A null list is written as a count of 0, which a reader decodes as an empty list.
      if (sessionList_ == null) {
          packInt(0);
      } else {
          packInt(sessionList_.size());
          for (int i=0;i<sessionList_.size();i++) {
              sessionList_.get(i).packData((PackData)this);
          }
      }       
  }	
  
  public byte[] packData()
  {
      byte[] szBuffer = new byte[size()];
      resetOutBuff(szBuffer);
      packBody();
      return szBuffer;
  }

  private int unpackBody(byte[] body)
  {
    try {  
	    resetInBuff(body);
	    
	    int iMsgLength = unpackByte();
	    if (iMsgLength < 0x02) {
	    	return 0x03;
	    }
	
	    if (unpackFieldType().baseType_ != 0x02) {
	    	return 0x05;
	    }
	    retcode_ = unpackByte();
	    
	    if (unpackFieldType().baseType_ != 0x50) {
	    	return 0x05;
	    }
	    int iSessoinListCount = unpackInt();
	    // A count above 10*1024*1024 throws a PackException with code 3, and the outer handler
	    // returns that code. A negative count makes the ArrayList constructor throw
	    // IllegalArgumentException, which is returned as 7.
	    if (iSessoinListCount > 10*1024*1024) {
            throw new PackException(3, "PACK_LENGTH_ERROR");	    	
	    }
	    // The list is assigned before the entries are read, so if decoding fails partway it keeps
	    // the entries decoded so far.
	    sessionList_ = new ArrayList<LogonSessionInfo>(iSessoinListCount);
	    for ( int i=0; i < iSessoinListCount; i++ )
	    {
	      LogonSessionInfo info = new LogonSessionInfo();
	      info.unpackData((PackData)this);
	      sessionList_.add(info);
	    }
	
	    return 0x00;    
    } catch (PackException e) {
		WxLog.e("WxException", e.getMessage(), e);
		return e.getErrcode();
	} catch (Exception e) {
		WxLog.e("WxException", e.getMessage(), e);
		return 0x07;
	}  
  }

  public int unpackData(byte[] szBody)
  {
      return unpackBody(szBody);
  }  
  
}
